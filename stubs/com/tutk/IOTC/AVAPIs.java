// Stand-in for the native AV library: AV channels over the sessions of IOTCAPIs, carrying IO
// controls, video, audio and file chunks between the client and the in-process StandInCamera.
package com.tutk.IOTC;

import java.util.concurrent.TimeUnit;

/**
 * Each call finds its channel through channel(avIndex), which hides closed channels, and then
 * reads or fills that StandInCamera.Channel's queues. avClientExit, avServExit and
 * avSendIOCtrlExit do nothing in this stub. In the native library, these calls cut short a pending
 * avClientStart, avServStart or avSendIOCtrl on another thread.
 */
public class AVAPIs {

	public static final int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20001;
	public static final int AV_ER_MEM_INSUFF = -20003;
	public static final int AV_ER_WRONG_VIEWACCorPWD = -20009;
	public static final int AV_ER_INVALID_SID = -20010;
	public static final int AV_ER_TIMEOUT = -20011;
	public static final int AV_ER_DATA_NOREADY = -20012;
	public static final int AV_ER_INCOMPLETE_FRAME = -20013;
	public static final int AV_ER_LOSED_THIS_FRAME = -20014;
	public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;
	public static final int AV_ER_REMOTE_TIMEOUT_DISCONNECT = -20016;

	public static int avInitialize(int maxChannels) {
		return maxChannels;
	}

	/**
	 * Opens channel ch of the session: the camera's password must match, except on a transfer
	 * channel that the camera gave for a download. servType gets bit 0x1000 (ADPCM talk audio).
	 */
	public static int avClientStart2(int sid, String account, String password, int timeoutSec, int[] servType,
			int ch, int[] resend) {
		StandInCamera camera = IOTCAPIs.camera(sid);
		if (camera == null || camera.gone) return AV_ER_INVALID_SID;
		boolean transfer;
		synchronized (camera) {
			transfer = camera.transferChannels.containsValue(ch);
		}
		if (!transfer && !camera.password.equals(password)) return AV_ER_WRONG_VIEWACCorPWD;
		servType[0] = 0x1000;
		resend[0] = 0;
		return StandInCamera.open(sid, ch);
	}

	public static void avClientStop(int avIndex) {
		synchronized (StandInCamera.class) {
			StandInCamera.Channel channel = StandInCamera.avIndexes.remove(avIndex);
			if (channel != null) channel.closed = true;
		}
	}

	public static void avClientExit(int sid, int ch) {
	}

	public static int avSendIOCtrl(int avIndex, int type, byte[] buf, int len) {
		StandInCamera.Channel channel = channel(avIndex);
		if (channel == null) return AV_ER_INVALID_SID;
		if (channel.camera.gone) return AV_ER_REMOTE_TIMEOUT_DISCONNECT;
		byte[] data = new byte[len];
		System.arraycopy(buf, 0, data, 0, len);
		channel.camera.receive(channel, type, data);
		return 0;
	}

	public static int avSendIOCtrlExit(int avIndex) {
		return 0;
	}

	/** The size of the next IO control from the camera, or AV_ER_TIMEOUT after timeoutMs. */
	public static int avRecvIOCtrl(int avIndex, int[] type, byte[] buf, int maxLen, int timeoutMs) {
		StandInCamera.Channel channel = channel(avIndex);
		if (channel == null) return AV_ER_INVALID_SID;
		if (channel.camera.gone) return AV_ER_SESSION_CLOSE_BY_REMOTE;
		StandInCamera.IOCtrl ioCtrl;
		try {
			ioCtrl = channel.ioCtrls.poll(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return AV_ER_TIMEOUT;
		}
		if (ioCtrl == null) return AV_ER_TIMEOUT;
		if (ioCtrl.data.length > maxLen) return AV_ER_BUFPARA_MAXSIZE_INSUFF;
		type[0] = ioCtrl.type;
		System.arraycopy(ioCtrl.data, 0, buf, 0, ioCtrl.data.length);
		return ioCtrl.data.length;
	}

	public static void avClientCleanVideoBuf(int avIndex) {
		StandInCamera.Channel channel = channel(avIndex);
		if (channel != null) channel.video.clear();
	}

	public static int avRecvFrameData2(int avIndex, byte[] buf, int bufLen, int[] outBufSize, int[] outFrmSize,
			byte[] info, int infoLen, int[] outInfoSize, int[] frameNo) {
		StandInCamera.Channel channel = channel(avIndex);
		if (channel == null) return AV_ER_INVALID_SID;
		if (channel.camera.gone) return AV_ER_SESSION_CLOSE_BY_REMOTE;
		StandInCamera.Frame frame = channel.video.peek();
		if (frame == null) return AV_ER_DATA_NOREADY;
		if (frame.data.length > bufLen) return AV_ER_BUFPARA_MAXSIZE_INSUFF;
		channel.video.poll();
		System.arraycopy(frame.data, 0, buf, 0, frame.data.length);
		System.arraycopy(frame.info, 0, info, 0, Math.min(infoLen, frame.info.length));
		outBufSize[0] = frame.data.length;
		outFrmSize[0] = frame.data.length;
		outInfoSize[0] = frame.info.length;
		frameNo[0] = frame.no;
		return frame.data.length;
	}

	public static int avRecvAudioData(int avIndex, byte[] buf, int bufLen, byte[] info, int infoLen, int[] frameNo) {
		StandInCamera.Channel channel = channel(avIndex);
		if (channel == null) return AV_ER_INVALID_SID;
		if (channel.camera.gone) return AV_ER_SESSION_CLOSE_BY_REMOTE;
		StandInCamera.Frame frame = channel.audio.poll();
		if (frame == null) return AV_ER_DATA_NOREADY;
		int len = Math.min(bufLen, frame.data.length);
		System.arraycopy(frame.data, 0, buf, 0, len);
		System.arraycopy(frame.info, 0, info, 0, Math.min(infoLen, frame.info.length));
		frameNo[0] = frame.no;
		return len;
	}

	/** The client's speaker server on channel ch: the camera takes the talk audio sent to it. */
	public static int avServStart(int sid, byte[] account, byte[] password, int timeoutSec, int servType, int ch) {
		StandInCamera camera = IOTCAPIs.camera(sid);
		if (camera == null || camera.gone) return AV_ER_INVALID_SID;
		return StandInCamera.open(sid, ch);
	}

	public static void avServExit(int sid, int ch) {
	}

	public static void avServStop(int avIndex) {
		avClientStop(avIndex);
	}

	public static int avSendAudioData(int avIndex, byte[] data, int len, byte[] info, int infoLen) {
		StandInCamera.Channel channel = channel(avIndex);
		if (channel == null) return AV_ER_INVALID_SID;
		synchronized (channel.camera.talkAudio) {
			channel.camera.talkAudio.write(data, 0, len);
		}
		return 0;
	}

	static StandInCamera.Channel channel(int avIndex) {
		synchronized (StandInCamera.class) {
			StandInCamera.Channel channel = StandInCamera.avIndexes.get(avIndex);
			return channel == null || channel.closed ? null : channel;
		}
	}
}
