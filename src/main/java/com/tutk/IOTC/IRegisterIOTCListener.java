/*
 * Camera calls these on its own threads; for example, startShow's thread calls
 * receiveFrameDataForMediaCodec for each frame. An implementer that touches views must move the
 * work to the main thread, as MainActivity does.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

/**
 * What a camera reports to the objects registered with it.
 */
public interface IRegisterIOTCListener {

	void receiveFrameData(Camera camera, int avChannel, Bitmap bmp);

	void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFormat, byte[] extraData, boolean audioFlag, int extraDataLength);

	void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount);

	void receiveSessionInfo(Camera camera, int resultCode);

	void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

	void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);
}
