/*
 * Runs file downloads from a camera on worker threads. It registers itself as an IOTC listener on
 * creation and reacts only to the download-file response. On that response it passes the returned
 * AV index to the multi-download thread and wakes threads waiting on responseLock. startDownload
 * and startMultiDownload each create their thread on the first call and wake it through
 * downloadLock or multiLock on later calls. stopDownload stops both threads and unregisters from
 * the camera.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

import com.tutk.Logger.Glog;

import java.util.ArrayList;
import java.util.LinkedList;

public class LargeDownloadManager implements IRegisterIOTCListener
{
    static String TAG = "LargeDownloadManager";
    Camera camera;
    /**
     * Duplicates are refused by the contains check; the list is a plain ArrayList with no locking.
     */
    ArrayList<LargeDownloadListener> listeners = new ArrayList<LargeDownloadListener>();
    /**
     * Queue of request and store-path pairs; its methods are synchronized, so threads can share
     * it.
     */
    public RequestQuene mRequestQuene = new RequestQuene();
    /**
     * Monitors for wait and notify: startDownload notifies downloadLock, receiveIOCtrlData
     * notifies responseLock, and startMultiDownload notifies multiLock.
     */
    Object downloadLock = new Object();
    Object responseLock = new Object();
    Object multiLock = new Object();
    boolean downloadReady = false;
    private DownloadThread downloadThread;
    private MultiDownloadThread multiThread;
    private ArrayList<String> pendingItems = new ArrayList<String>();
    int sessionIndex = -1;


    public LargeDownloadManager(Camera cameraobj, int index)
    {
        camera = cameraobj;
        sessionIndex = index;
        camera.registerIOTCListener(this);
    }



    /**
     * AvIndex is used only when the thread is created; later calls just notify downloadLock, so a
     * different index has no effect until after stopDownload.
     */
    public void startDownload(int AvIndex, LargeDownloadListener listener)
    {
        if(downloadThread == null)
        {
            downloadThread = new DownloadThread(this, AvIndex);
            downloadThread.start();
        }
        else
        {
            synchronized (downloadLock) {

                downloadLock.notifyAll();

            }
        }

        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void startMultiDownload( LargeDownloadListener listener)
    {
        if(multiThread == null)
        {
            // after a stopDownload, the manager listens to the camera again
            camera.registerIOTCListener(this);
            multiThread = new MultiDownloadThread(this);
            multiThread.start();


        }
        else
        {
            synchronized (multiLock) {

                multiLock.notifyAll();

            }
        }

        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    /**
     * Stops and clears both threads, so the next start creates fresh ones, and the next multi
     * download opens its own session.
     */
    public void stopDownload()
    {

        // interrupt also breaks a thread out of a wait or sleep.
        if(downloadThread != null)
        {
            downloadThread.stopThread();
            downloadThread.interrupt();
            downloadThread = null;
        }

        if(multiThread != null)
        {
            multiThread.cancel();
            multiThread.interrupt();
            multiThread = null;
            downloadReady = false;
        }


        // Event delivery ends here, so a later startDownload alone does not register again;
        // startMultiDownload does.
        camera.unregisterIOTCListener(this);
    }

    public void unregisterLargeDownload(LargeDownloadListener listener)
    {
        if (listeners.contains(listener))
        {
            listeners.remove(listener);
        }
    }


    public void addItem(String item)
    {
        pendingItems.add(item);
    }

    public void receiveFrameData(Camera camera, int sessionChannel,
                                 Bitmap bmp)
    {

    }

    public void receiveFrameDataForMediaCodec(Camera camera, int sessionChannel,
                                              byte[] buf, int length, int size, byte[] infobuf,
                                              boolean audioFlag, int infobuflen)
    {

    }

    public void receiveFrameInfo(Camera camera, int sessionChannel,
                                 long bitrate, int frameRate, int onlineNm, int frameCount,
                                 int incompleteFrameCount)
    {

    }

    public void receiveSessionInfo(Camera camera, int resultCode)
    {

    }

    public void receiveChannelInfo(Camera camera, int sessionChannel,
                                   int resultCode)
    {

    }

    public void receiveIOCtrlData(Camera camera, int sessionChannel,
                                  int avIOCtrlMsgType, byte[] data)
    {
        // Events from other cameras are ignored.
        if(this.camera != camera)
            return;

        switch(avIOCtrlMsgType)
        {
            // download file response
            case 2130706437:
                // The little-endian int at offset 4 is the AV index, and it is used only when byte
                // 8 is 0, so data needs at least 9 bytes.
                int sid = Packet.byteArrayToInt_Little(data, 4);
                Glog.I(TAG, "DOWNLOAD_FILE_RESP "+sid+" perpose "+data[8]);
                if(data[8] == 0)
                {
                    // Read into a local so that a stopDownload which nulls the field between the
                    // check and the call does no harm.
                    MultiDownloadThread thread = multiThread;
                    if(thread != null)
                        thread.setAvIndex(sid);

                    synchronized (responseLock)
                    {

                        // Waiters on responseLock are woken only when the byte at offset 8 is
                        // zero.
                        responseLock.notifyAll();

                    }
                }

                break;
            default:
                break;
        }

    }

    /**
     * FIFO of DownloadInfo entries; Dequeue returns null on an empty queue instead of throwing.
     */
    public static class RequestQuene
    {
        private LinkedList<DownloadInfo> queue = new LinkedList<DownloadInfo>();

        public synchronized boolean isEmpty()
        {
            if(queue.isEmpty())
                return true;
            else
                return false;
        }

        public synchronized void Enqueue(String req, String storePath)
        {

            DownloadInfo info = new DownloadInfo(req, storePath);
            queue.addLast(info);

        }

        public synchronized DownloadInfo Dequeue()
        {
            if(queue.isEmpty()) return null;

            DownloadInfo info = queue.removeFirst();

            return info;
        }

        public synchronized void removeAll()
        {
            if(!queue.isEmpty())
                queue.clear();
        }

        public static class DownloadInfo
        {
            public DownloadInfo(String req, String storePath)
            {
                this.req_path = req;
                this.store_path = storePath;
            }

            public String req_path;
            public String store_path;
        }
    }
}
