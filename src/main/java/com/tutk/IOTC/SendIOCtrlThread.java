/*
 * Sends the session's queued IO controls on its own thread. run() waits until the camera session
 * and the session's AV index are valid, sends one initial control, then keeps taking entries from
 * session.ioCtrlQueue and sending them on that index. Other code, such as the video thread, only
 * enqueues, and this thread makes the avSendIOCtrl calls for those entries. stopThread() clears
 * running and calls avSendIOCtrlExit on the index.
 */
package com.tutk.IOTC;

import com.tutk.Logger.Glog;

/**
 * Drains the session's IO-control queue, sending each entry as an IO control on its AV index.
 */
final class SendIOCtrlThread extends Thread {

	private Camera camera = null;
	private CameraSession session = null;
	private volatile boolean running = true;

    public SendIOCtrlThread(Camera camera, CameraSession session) {
        this.camera = camera;
        this.session = session;
    }

    public void stopThread() {
        running = false;
        if(session.getAvIndex() >= 0) {
            Glog.I("IOTCamera", "avSendIOCtrlExit("+session.getAvIndex()+")");
            AVAPIs.avSendIOCtrlExit(session.getAvIndex());
        }
    }
 
    @Override
    public void run() {
        int nResult = 0;
        // Waits in 1 s steps on camera.connectedLock until both ids are valid. Clearing running here skips the
        // initial control.
        while (running && (camera.sessionId < 0 || session.getAvIndex() < 0)) {
        	try {
        		synchronized (camera.connectedLock) {
        			camera.connectedLock.wait(1000);
        		}
        	} 
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }

        if(running && camera.sessionId >= 0 && session.getAvIndex() >= 0) {
        	// The initial control is type 255 with a four-byte little-endian zero, and its result
        	// is not checked.
        	nResult = AVAPIs.avSendIOCtrl(session.getAvIndex(), 255,
        			Packet.intToByteArray_Little(0), 4);
	        Glog.I("IOTCamera", "avSendIOCtrl("+session.getAvIndex()+", 0x"+Integer.toHexString(255)
	        		+", "+Camera.getHex(Packet.intToByteArray_Little(0), 4)+")");
        }
        
        while (running) {
        	if(camera.sessionId >= 0 && session.getAvIndex() >= 0) {
            	if(!session.ioCtrlQueue.isEmpty() ) {
	            	Camera.IOCtrlQueue.IOCtrlSet ioCtrl = session.ioCtrlQueue.Dequeue();
	            	// An entry taken after stopThread() is discarded without being sent.
	            	if (running && ioCtrl != null) {
		            	nResult = AVAPIs.avSendIOCtrl(session.getAvIndex(), ioCtrl.IOCtrlType, 
		            			ioCtrl.IOCtrlBuf, ioCtrl.IOCtrlBuf.length);
		            	if(nResult >= 0) {
			            	Glog.I("IOTCamera", "avSendIOCtrl("+session.getAvIndex()+", 0x"+Integer.toHexString(ioCtrl.IOCtrlType)
			            			+", "+Camera.getHex(ioCtrl.IOCtrlBuf, ioCtrl.IOCtrlBuf.length)+")");
		            	}
		            	else {
		            		// A failed send is logged, and the entry is not queued again.
		            		Glog.I("IOTCamera", "avSendIOCtrl failed : "+nResult);
		            	}
	            	}
	            	// Keep sending without a pause while the queue has entries.
	            	continue;
            	}
        	}
        	
        	// The 50 ms pause happens only when the queue is empty or the ids are not yet valid.
        	try {
        		Thread.sleep(50);
        	} 
        	catch (InterruptedException e) {
        		e.printStackTrace();
        	}
        }
 
        Glog.I("IOTCamera", "===ThreadSendIOCtrl exit===");
    }
}
