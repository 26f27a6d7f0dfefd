// Stand-in for the pen SDK's pen/eraser settings listener
// (com.samsung.spensdk.applistener.SettingStrokeChangeListener).
package com.samsung.spensdk.applistener;

public interface SettingStrokeChangeListener {
	void onStrokeWidthChanged(int width);

	void onStrokeStyleChanged(int style);

	void onStrokeColorChanged(int color);

	void onClearAll(boolean clearAllCompleted);

	void onStrokeAlphaChanged(int alpha);

	void onEraserWidthChanged(int width);
}
