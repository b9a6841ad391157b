package com.tutk.IOTC;

import java.util.LinkedList;

/**
 * A first-in, first-out queue of IO controls waiting for SendIOCtrlThread. Every method locks
 * this object. Dequeue returns null when empty.
 */
public class Camera$IOCtrlQueue
{
    private LinkedList queue = new LinkedList();

    Camera$IOCtrlQueue(Camera camera, byte ignored)
    {
    }

    public synchronized boolean isEmpty()
    {
        return queue.isEmpty();
    }

    public synchronized void Enqueue(int avIndex, int type, byte[] data)
    {
        queue.addLast(new Camera$IOCtrlQueue$IOCtrlSet(avIndex, type, data));
    }

    public synchronized Camera$IOCtrlQueue$IOCtrlSet Dequeue()
    {
        if(queue.isEmpty()) return null;
        return (Camera$IOCtrlQueue$IOCtrlSet)queue.removeFirst();
    }

    public synchronized void removeAll()
    {
        if(!queue.isEmpty())
            queue.clear();
    }
}
