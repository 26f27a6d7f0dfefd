// Stand-in for the pen SDK's undo/redo history listener
// (com.samsung.spensdk.applistener.HistoryUpdateListener).
package com.samsung.spensdk.applistener;

public interface HistoryUpdateListener {
	void onHistoryChanged(boolean undoable, boolean redoable);
}
