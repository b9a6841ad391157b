package com.tutk.IOTC;

import java.util.LinkedList;

/**
 * A first-in, first-out queue of path strings. Every method locks this object. Dequeue returns
 * null when empty.
 */
public class SingleDownloadManager$RequestQuene
{

    public SingleDownloadManager$RequestQuene(SingleDownloadManager manager)
    {
    }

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
            String path = (String)queue.removeFirst();
            return path;
        }
    }

    public synchronized void removeAll()
    {
        if(!queue.isEmpty())
            queue.clear();
    }

    /**
     * Initialized before any constructor body runs, even though it is declared last.
     */
    private LinkedList queue = new LinkedList();
}
