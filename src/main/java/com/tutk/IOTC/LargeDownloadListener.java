package com.tutk.IOTC;

/**
 * Receives the chunks of a file that LargeDownloadManager downloads, and the end of each file.
 */
public interface LargeDownloadListener {

	void getDownload(byte[] data, int size, boolean isStart, boolean isEnd);

	void getFinish(String path);
}
