/*
 * Drives a single-file download from a camera on a worker thread, with a queue of request paths.
 * It registers as an IOTC listener on creation and reacts to the Wi-Fi command response. With
 * result 4001 and a positive session ID, it starts a retry thread if the download is not ready.
 * Otherwise it records the channel, tells the device the client is ready and wakes threads waiting
 * on responseLock. stopDownload stops the worker, send and retry threads and unregisters from the
 * camera.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

import com.tutk.Logger.Glog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SingleDownloadManager implements IRegisterIOTCListener
{
    static String TAG = "SingleDownloadManager";
    Camera camera;
    /**
     * Holds one listener only; setting a new one replaces it, and unregisterSingleDownload nulls
     * it.
     */
    SingelDownloadListener listener;
    public RequestQuene mRequestQuene = new RequestQuene();
    Object responseLock = new Object();
    Object downloadLock = new Object();
    int sessionIndex = -1;
    int requestIndex = -1;
    int channelIndex = -1;
    /**
     * Read in receiveIOCtrlData: while false, a 4001 response goes to the retry thread instead of
     * the ready request.
     */
    boolean downloadReady = false;
    private SingleDownloadThread downloadThread;
    SingleDownloadSendThread sendThread;
    private SingleDownloadRetryThread retryThread;
    public List download_list = new ArrayList();

    public SingleDownloadManager(Camera cameraobj, int index)
    {
        camera = cameraobj;
        sessionIndex = index;
        camera.registerIOTCListener(this);
    }

    public void setSingelDownloadListener(SingelDownloadListener mListener)
    {
        this.listener = mListener;
    }

    /**
     * Every call notifies downloadLock, including the first; a notify reaches only a thread
     * already waiting on it.
     */
    public void startDownload()
    {
        if(downloadThread == null)
        {
            downloadThread = new SingleDownloadThread(this);
            downloadThread.start();
        }

        synchronized(downloadLock)
        {
            downloadLock.notifyAll();
        }
    }

    public void stopDownload()
    {
        if(downloadThread != null)
        {
            downloadThread.stopThread();
            downloadThread.interrupt();
            downloadThread = null;
        }

        if(sendThread != null)
        {
            sendThread.stopThread();
            sendThread.interrupt();
            sendThread = null;
        }

        if(retryThread != null)
        {
            // Clearing the field lets a later 4001 response start a fresh retry thread.
            retryThread.interrupt();
            retryThread = null;
        }

        camera.unregisterIOTCListener(this);
    }

    public void unregisterSingleDownload()
    {
        listener = null;
    }

    public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp)
    {
    }

    public void receiveFrameDataForMediaCodec(Camera camera, int sessionChannel, byte[] buf, int length, int size, byte[] infobuf, boolean audioFlag, int infobuflen)
    {
    }

    public void receiveFrameInfo(Camera camera, int sessionChannel, long bitrate, int framerate, int onlineNum, int frameCount, int incompleteFrameCount)
    {
    }

    public void receiveSessionInfo(Camera camera, int resultCode)
    {
    }

    public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode)
    {
    }

    public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data)
    {
        if(this.camera != camera)
            return;
        switch(avIOCtrlMsgType)
        {
            // wifi command response
            case 2130706433:
                // The payload holds a little-endian session ID at offset 8 and the result at
                // offset 12, so data must hold at least 16 bytes.
                int point = 8;
                int SessionId = Packet.byteArrayToInt_Little(data, point);
                point += 4;
                int result = Packet.byteArrayToInt_Little(data, point);
                Glog.I(TAG, "WIFICMD RESP " + SessionId + " " + result);
                if(SessionId > 0 && camera != null && result == 4001)
                {
                    if(!downloadReady)
                    {
                        // The retry thread is created once and kept until stopDownload, so
                        // repeated responses while not ready start no second one.
                        if(retryThread == null)
                        {
                            retryThread = new SingleDownloadRetryThread(this, SessionId);
                            retryThread.start();
                        }
                        return;
                    }
                    // channelIndex is set before the notify below, so a thread woken on
                    // responseLock already sees it.
                    channelIndex = SessionId;
                    // tell the device the client is ready to receive
                    camera.sendIOCtrl(0, 2130706434, AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(SessionId));
                    synchronized(responseLock)
                    {
                        responseLock.notifyAll();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * FIFO of request paths; its synchronized methods let threads share it, and Dequeue returns
     * null when the queue is empty.
     */
    public static class RequestQuene
    {

        public synchronized boolean isEmpty()
        {
            if(queue.isEmpty())
                return true;
            else
                return false;
        }

        public synchronized void Enqueue(String path)
        {
            queue.addLast(path);
        }

        public synchronized String Dequeue()
        {
            if(queue.isEmpty())
            {
                return null;
            } else
            {
                String path = queue.removeFirst();
                return path;
            }
        }

        public synchronized void removeAll()
        {
            if(!queue.isEmpty())
                queue.clear();
        }

        private LinkedList<String> queue = new LinkedList<String>();
    }
}
