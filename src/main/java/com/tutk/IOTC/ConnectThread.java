/*
 * Connects the camera to its device by UID on a background thread. It retries until a session ID
 * is obtained, the error is final, or stopConnect is called. Each attempt first reports code 1 to
 * every listener. Success stores camera.sessionId, reports 2 and notifies camera.connectedLock to
 * release the status checker. Transient errors retry after one second or after a growing back-off.
 * Errors -36 and -37 report 7, other errors report 8, and both end the thread.
 */
package com.tutk.IOTC;

import com.tutk.Logger.Glog;

final class ConnectThread extends Thread
{

    /**
     * Modes 0 and 1 run the same connect steps; any other mode makes run return after the first
     * code-1 report.
     */
    public ConnectThread(Camera c, int mode)
    {
        this.mode = -1;
        running = true;
        lock = new Object();
        camera = c;
        this.mode = mode;
    }

    public final void stopConnect()
    {
        running = false;
        // pendingSessionId holds a SID from allocation until the connect call returns, so this
        // aborts that blocking call instead of waiting for it.
        if(camera.pendingSessionId >= 0)
            IOTCAPIs.IOTC_Connect_Stop_BySID(camera.pendingSessionId);
        synchronized(lock)
        {
            lock.notify();
        }
    }

    public final void run()
    {
        int retryCount = 0;

        while(running && camera.sessionId < 0) {
            for(int i = 0; i < camera.listeners.size(); i++)
                camera.listeners.get(i).receiveSessionInfo(camera, 1);

            if(mode == 0) {
                camera.pendingSessionId = IOTCAPIs.IOTC_Get_SessionID();
                Glog.I("IOTCamera", "IOTC_Get_SessionID SID = " + camera.pendingSessionId);
                if(camera.pendingSessionId >= 0) {

                    // The SID stays in pendingSessionId during this blocking call so stopConnect
                    // can abort it; it goes back to -1 once the call returns.
                    camera.sessionId = IOTCAPIs.IOTC_Connect_ByUID_Parallel(camera.uid, camera.pendingSessionId);
                    camera.pendingSessionId = -1;
                }
            } else {
                if(mode != 1)
                    return;
                camera.pendingSessionId = IOTCAPIs.IOTC_Get_SessionID();
                Glog.I("IOTCamera", "IOTC_Get_SessionID SID = " + camera.pendingSessionId);
                if(camera.pendingSessionId >= 0) {
                    camera.sessionId = IOTCAPIs.IOTC_Connect_ByUID_Parallel(camera.uid, camera.pendingSessionId);
                    camera.pendingSessionId = -1;
                }
            }

            if(camera.sessionId >= 0) {
                for(int i = 0; i < camera.listeners.size(); i++) {
                    camera.listeners.get(i).receiveSessionInfo(camera, 2);
                }
                synchronized(camera.connectedLock) {
                    camera.connectedLock.notify();
                }
                // The loop condition now fails, so this continue ends the loop.
                continue;
            }
            // Errors -20 and -14 retry after one second with no report and without raising the
            // back-off.
            if(camera.sessionId == -20 || camera.sessionId == -14){
                try
                {
                    synchronized(lock)
                    {
                        lock.wait(1000L);
                    }
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
                continue;
            }
            if(camera.sessionId == -15 || camera.sessionId == -10 || camera.sessionId == -19 || camera.sessionId == -13 || camera.sessionId == -42 || camera.sessionId == -90) {
                // Error -13 retries silently; -10 reports 9, and the rest report 4.
                if(camera.sessionId != -13) {
                    for(int i = 0; i < camera.listeners.size(); i++) {
                        IRegisterIOTCListener listener = camera.listeners.get(i);
                        if(camera.sessionId == -10)
                            listener.receiveSessionInfo(camera, 9);
                        else
                            listener.receiveSessionInfo(camera, 4);

                    }

                }
                // Example: the third such failure waits 3000 ms, and the sixty-first and later
                // failures wait 60000 ms; stopConnect wakes the wait early.
                retryCount++;
                // back off one more second per retry, at most one minute
                long time = retryCount > 60 ? 60000L : retryCount * 1000;
                try
                {
                    synchronized(lock)
                    {
                        lock.wait(time);
                    }
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
                continue;
            }
            if(camera.sessionId == -36 || camera.sessionId == -37) {
                for(int i = 0; i < camera.listeners.size(); i++)
                    camera.listeners.get(i).receiveSessionInfo(camera, 7);

            } else {
                for(int i = 0; i < camera.listeners.size(); i++)
                    camera.listeners.get(i).receiveSessionInfo(camera, 8);

            }
            // Any other error is treated as final; no retry follows.
            break;
        }


        Glog.I("IOTCamera", "===ThreadConnectDev exit===");
    }

    private Camera camera;
    private int mode;
    private volatile boolean running;
    private Object lock;
}
