/*
 * Opens the AV client channel for one session on its own thread. It waits for camera.sessionId,
 * reports status code 1 to the listeners, and calls avClientStart2 with the session's uid,
 * password and channel. On success it stores the AV index and service type in the session, reports
 * code 2 and ends. Timeouts report code 6 and retry at once, a wrong account or password reports
 * code 5 and ends, and other failures retry after up to 1 s.
 */
package com.tutk.IOTC;

import com.tutk.Logger.Glog;

final class StartDevThread extends Thread {

	private Camera camera = null;
	private CameraSession session = null;
	private volatile boolean running = true;
	/**
	 * Used only for the pause between retries. stopThread() notifies it so that the pause ends
	 * early.
	 */
	private Object lock = new Object();

    public StartDevThread(Camera camera, CameraSession session) {
        this.camera = camera;
        this.session = session;
    }

    public void stopThread() {
        running = false;
        
        if(camera.sessionId >= 0) {
        	Glog.I("IOTCamera", "avClientExit("+camera.sessionId+", "+session.getChannel()+")");
        	AVAPIs.avClientExit(camera.sessionId, session.getChannel());
        }
        synchronized (lock) {
        	// Wakes a retry pause so that run() sees running cleared without waiting the full
        	// second.
        	lock.notify();
        }
    }

    @Override
    public void run() {

        int sessionID = -1;
        
        while (running) {
        	
        	if(camera.sessionId < 0) {
        		try {
        			synchronized (camera.connectedLock) {
        				camera.connectedLock.wait(100);
        			}
        		} 
        		catch (Exception e) {
        			e.printStackTrace();
        		}
        		continue;
            }
        	
        	// Reported before every attempt, including retries.
        	for(int j = 0; j < camera.listeners.size(); j++) {
    			IRegisterIOTCListener listener = camera.listeners.get(j);
    			listener.receiveChannelInfo(camera, session.getChannel(), 1);
    		}

            int[] serviceType = {-1};
            sessionID = AVAPIs.avClientStart2(camera.sessionId, session.getUid(), session.getPassword(), 30, serviceType, session.getChannel(), camera.resendFlag);
            // camera.clientStartResult receives the raw result, which is negative on failure.
            camera.clientStartResult = sessionID;
            long servType = serviceType[0];
            
            if(sessionID < 0) {
            	// No pause before the next attempt in this case.
            	if(sessionID == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT || sessionID == AVAPIs.AV_ER_TIMEOUT) {
            		for(int j = 0; j < camera.listeners.size(); j++) {
            			IRegisterIOTCListener listener = camera.listeners.get(j);
            			listener.receiveChannelInfo(camera, session.getChannel(), 6);
            		}
            	}
            	else if(sessionID == AVAPIs.AV_ER_WRONG_VIEWACCorPWD) {
            		for(int j = 0; j < camera.listeners.size(); j++) {
            			IRegisterIOTCListener listener = camera.listeners.get(j);
            			listener.receiveChannelInfo(camera, session.getChannel(), 5);
            		}
            		// Stops retrying, and the session's AV index stays unset.
            		break;
            	}
            	else {
	            	try {
	            		synchronized (lock) {
	            			lock.wait(1000);
	            		}
	                } 
	            	catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            	continue;
            	}
            }
            else {
                // After this, session.getAvIndex() is non-negative, which releases the wait loops
                // in the video and IO-control threads.
                session.setAvIndex(sessionID);
                session.setAvServiceType(servType);
                
                for(int j = 0; j < camera.listeners.size(); j++) {
        			IRegisterIOTCListener listener = camera.listeners.get(j);
        			listener.receiveChannelInfo(camera, session.getChannel(), 2);
        		}
                break;
            }
        }

        Glog.I("IOTCamera", "===ThreadStartDev exit===");
    }
}
