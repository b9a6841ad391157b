package com.tutk.IOTC;

/**
 * Receives the chunks of a file fetched through SingleDownloadManager, then its end.
 */
public interface SingelDownloadListener {

	void getDownload(byte[] data, int size, boolean isStart, boolean isEnd);

	void getFinish(String path);
}
