package com.tutk.IOTC;

import java.util.LinkedList;

/**
 * A first-in, first-out queue of download requests. Every method locks this object, so callers on
 * different threads can share it.
 */
public class LargeDownloadManager$RequestQuene
{
    private LinkedList queue = new LinkedList();

    public LargeDownloadManager$RequestQuene(LargeDownloadManager manager)
    {

    }

    public synchronized boolean isEmpty()
    {
        if(queue.isEmpty())
            return true;
        else
            return false;
    }

    public synchronized void Enqueue(String req, String storePath)
    {

        LargeDownloadManager$RequestQuene$DownloadInfo info = new LargeDownloadManager$RequestQuene$DownloadInfo(this, req, storePath);
        queue.addLast(info);

    }

    /**
     * Returns null when empty instead of waiting.
     */
    public synchronized LargeDownloadManager$RequestQuene$DownloadInfo Dequeue()
    {
        if(queue.isEmpty()) return null;

        LargeDownloadManager$RequestQuene$DownloadInfo info = (LargeDownloadManager$RequestQuene$DownloadInfo)queue.removeFirst();

        return info;
    }

    public synchronized void removeAll()
    {
        if(!queue.isEmpty())
            queue.clear();
    }

}
