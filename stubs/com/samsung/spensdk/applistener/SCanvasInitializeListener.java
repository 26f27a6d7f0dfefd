// Stand-in for the pen SDK's canvas-ready listener
// (com.samsung.spensdk.applistener.SCanvasInitializeListener).
package com.samsung.spensdk.applistener;

public interface SCanvasInitializeListener {
	void onInitialized();
}
