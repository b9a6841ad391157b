package com.tutk.IOTC;

import com.tutk.Logger.Glog;

/**
 * Drains the session.a queue, sending each entry as an IO control on session.c().
 */
final class SendIOCtrlThread extends Thread {

	private Camera camera = null;
	private b session = null;
	private boolean running = false;

    public SendIOCtrlThread(Camera camera, b session) {
        this.camera = camera;
        this.session = session;
    }

    public void stopThread() {
        running = false;
        if(session.c() >= 0) {
            Glog.I("IOTCamera", "avSendIOCtrlExit("+session.c()+")");
            AVAPIs.avSendIOCtrlExit(session.c());
        }
    }
 
    @Override
    public void run() {
        running = true;
        int nResult = 0;
        // Waits in 1 s steps on camera.c until both ids are valid. Clearing running here skips the
        // initial control.
        while (running && (camera.h < 0 || session.c() < 0)) {
        	try {
        		synchronized (camera.c) {
        			camera.c.wait(1000);
        		}
        	} 
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }

        // A type-255 control carrying a zero int is sent once, before queued controls.
        if(running && camera.h >= 0 && session.c() >= 0) {
        	nResult = AVAPIs.avSendIOCtrl(session.c(), 255,
        			Packet.intToByteArray_Little(0), 4);
	        Glog.I("IOTCamera", "avSendIOCtrl("+session.c()+", 0x"+Integer.toHexString(255)
	        		+", "+Camera.a(Packet.intToByteArray_Little(0), 4)+")");
        }
        
        while (running) {
        	if(camera.h >= 0 && session.c() >= 0) {
            	if(!session.a.a() ) {
	            	Camera.IOCtrlQueue.IOCtrlSet ioCtrl = session.a.b();
	            	if (running && ioCtrl != null) {
		            	nResult = AVAPIs.avSendIOCtrl(session.c(), ioCtrl.IOCtrlType, 
		            			ioCtrl.IOCtrlBuf, ioCtrl.IOCtrlBuf.length);
		            	// A failed send is logged and dropped, not retried.
		            	if(nResult >= 0) {
			            	Glog.I("IOTCamera", "avSendIOCtrl("+session.c()+", 0x"+Integer.toHexString(ioCtrl.IOCtrlType)
			            			+", "+Camera.a(ioCtrl.IOCtrlBuf, ioCtrl.IOCtrlBuf.length)+")");
		            	}
		            	else {
		            		Glog.I("IOTCamera", "avSendIOCtrl failed : "+nResult);
		            	}
	            	}
	            	// Keep sending without a pause while the queue has entries.
	            	continue;
            	}
        	}
        	
        	try {
        		// The thread sleeps only when the queue is empty or an id is invalid.
        		Thread.sleep(50);
        	} 
        	catch (InterruptedException e) {
        		e.printStackTrace();
        	}
        }
 
        Glog.I("IOTCamera", "===ThreadSendIOCtrl exit===");
    }
}
