// Stand-in for the native P2P session library: sessions by UID to the in-process stand-in
// cameras of StandInCamera.
package com.tutk.IOTC;

public class IOTCAPIs {

	public static int IOTC_Initialize2(int port) {
		return 0;
	}

	public static synchronized int IOTC_Get_SessionID() {
		synchronized (StandInCamera.class) {
			return StandInCamera.nextSessionId++;
		}
	}

	/** The session id once connected; -19 when no camera has the UID. */
	public static int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
		synchronized (StandInCamera.class) {
			StandInCamera camera = StandInCamera.cameras.get(uid);
			if (camera == null) return -19;
			StandInCamera.sessions.put(sid, camera);
			return sid;
		}
	}

	public static int IOTC_Connect_Stop_BySID(int sid) {
		return 0;
	}

	/** 0 while the camera is there, -23 once it went away. */
	public static int IOTC_Session_Check(int sid, St_SInfo info) {
		StandInCamera camera = camera(sid);
		if (camera == null) return -14;
		if (camera.gone) return -23;
		info.Mode = 0;
		return 0;
	}

	public static int IOTC_Session_Get_Free_Channel(int sid) {
		StandInCamera camera = camera(sid);
		return camera == null || camera.gone ? -14 : camera.freeChannel(sid);
	}

	public static int IOTC_Session_Channel_OFF(int sid, int ch) {
		return 0;
	}

	public static void IOTC_Session_Close(int sid) {
		synchronized (StandInCamera.class) {
			StandInCamera.sessions.remove(sid);
			for (StandInCamera.Channel channel : StandInCamera.avIndexes.values()) {
				if (channel.sid == sid) channel.closed = true;
			}
		}
	}

	static StandInCamera camera(int sid) {
		synchronized (StandInCamera.class) {
			return StandInCamera.sessions.get(sid);
		}
	}
}
