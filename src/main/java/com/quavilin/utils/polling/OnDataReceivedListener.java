/*
 * Receives one batch of updates of the given type.
 */
package com.quavilin.utils.polling;

public interface OnDataReceivedListener<DataType> {
	void onDataReceived(DataType updates);
}
