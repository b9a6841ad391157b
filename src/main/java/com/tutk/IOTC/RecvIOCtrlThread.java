package com.tutk.IOTC;

import com.tutk.Logger.Glog;

/**
 * Receives the IO controls that the camera sends on the session's AV index and hands each one
 * to the listeners' receiveIOCtrlData with its type and bytes.
 */
final class RecvIOCtrlThread extends Thread {

	private Camera camera = null;
	private CameraSession session = null;
	private volatile boolean running = true;

	public RecvIOCtrlThread(Camera camera, CameraSession session) {
		this.camera = camera;
		this.session = session;
	}

	public void stopThread() {
		running = false;
	}

	@Override
	public void run() {
		while (running && (camera.sessionId < 0 || session.getAvIndex() < 0)) {
			try {
				synchronized (camera.connectedLock) {
					camera.connectedLock.wait(100);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		int[] ioCtrlType = new int[1];
		byte[] ioCtrlBuf = new byte[1024];
		while (running) {
			// Waits up to 500 ms for a control; a closed AV index ends the loop.
			int nRet = AVAPIs.avRecvIOCtrl(session.getAvIndex(), ioCtrlType, ioCtrlBuf, ioCtrlBuf.length, 500);
			if (nRet >= 0) {
				byte[] data = new byte[nRet];
				System.arraycopy(ioCtrlBuf, 0, data, 0, nRet);
				Glog.I("IOTCamera", "avRecvIOCtrl(" + session.getAvIndex() + ", 0x" + Integer.toHexString(ioCtrlType[0])
						+ ", " + Camera.getHex(data, nRet) + ")");
				for (int j = 0; j < camera.listeners.size(); j++) {
					IRegisterIOTCListener listener = camera.listeners.get(j);
					listener.receiveIOCtrlData(camera, session.getChannel(), ioCtrlType[0], data);
				}
			}
			else if (nRet != AVAPIs.AV_ER_TIMEOUT) {
				break;
			}
		}

		Glog.I("IOTCamera", "===ThreadRecvIOCtrl exit===");
	}
}
