/*
 * Callback for reporting an integer progress along with a value.
 */
package com.tool.util;

public interface IDownloadPublisher<E> {
	public void publishProgress(int progress, E value);
}
