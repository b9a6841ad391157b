/*
 * Polls the camera's IOTC session every five seconds once one exists. It keeps camera.sessionMode
 * current and tells each listener of timeouts (code 6) and other failures (code 8). It first waits
 * on camera.connectedLock, which the connect thread notifies on success. stopCheck clears running
 * and wakes the five-second wait.
 */
package com.tutk.IOTC;

import com.tutk.Logger.Glog;

/**
 * Watches a connected session.
 */
final class CheckStatusThread extends Thread
{

    CheckStatusThread(Camera c)
    {
        running = true;
        lock = new Object();
        camera = c;
    }

    public final void stopCheck()
    {
        running = false;
        synchronized(lock)
        {
            lock.notify();
        }
    }

    public final void run()
    {
        super.run();
        St_SInfo sInfo = new St_SInfo();
        // wait until a session is connected
        while(running && camera.sessionId < 0)
        {
            // The 1 s timeout rechecks running and sessionId even without a notify; stopCheck does
            // not wake this wait.
            try
            {
                synchronized(camera.connectedLock)
                {
                    camera.connectedLock.wait(1000L);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        while(running)
        {
            if(camera.sessionId >= 0)
            {
                int ret = IOTCAPIs.IOTC_Session_Check(camera.sessionId, sInfo);
                if(ret >= 0)
                {
                    if(camera.sessionMode != sInfo.Mode)
                    {
                        camera.sessionMode = sInfo.Mode;
                    }
                } else
                    if(ret == -23 || ret == -13)
                    {
                        // Both failure kinds are reported, but the loop keeps polling; nothing
                        // here stops the thread or clears sessionId.
                        Glog.I("IOTCamera", "IOTC_Session_Check(" + camera.sessionId + ") timeout");
                        for(int i = 0; i < camera.listeners.size(); i++)
                            camera.listeners.get(i).receiveSessionInfo(camera, 6);

                    } else
                    {
                        Glog.I("IOTCamera", "IOTC_Session_Check(" + camera.sessionId + ") Failed return " + ret);
                        for(int i = 0; i < camera.listeners.size(); i++)
                            camera.listeners.get(i).receiveSessionInfo(camera, 8);

                    }
            }
            synchronized(lock)
            {
                try
                {
                    // stopCheck's notify ends this wait early; otherwise it sets the five-second
                    // poll interval.
                    lock.wait(5000L);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
        Glog.I("IOTCamera", "===ThreadCheckDevStatus exit===");
    }

    private Camera camera;
    private volatile boolean running;
    private Object lock;
}
