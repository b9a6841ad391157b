/*
 * A synchronized FIFO of AVFrames with a soft cap, 1500 by default, that it enforces by dropping
 * whole runs of frames from the head.
 */
package com.tutk.IOTC;

import java.util.LinkedList;

final class FrameQueue
{

    public FrameQueue()
    {
        frames = new LinkedList<AVFrame>();
        frameCount = 0;
        maxFrames = 1500;
    }

    /**
     * A lower cap takes effect on later pushes, and each push trims only one run from the head.
     */
    public final synchronized void setMaxFrames(int n) {
        maxFrames = n;
    }

    public final synchronized int getFrameCount() {
        return frameCount;
    }

    public final synchronized void push(AVFrame frame) {
        if(frameCount > maxFrames) {
            // drop the oldest frame, then the P frames up to the next I frame
            boolean first = true;
            while(!frames.isEmpty()) {
                AVFrame tmp = frames.get(0);
                if(first) {
                    if(tmp.isIFrame())
                        System.out.println("drop I frame");
                    else
                        System.out.println("drop p frame");
                    frames.removeFirst();
                    frameCount--;
                    first = false;
                } else {
                    if(tmp.isIFrame())
                        break;
                    System.out.println("drop p frame");
                    frames.removeFirst();
                    frameCount--;
                }
            }
        }
        frames.addLast(frame);
        frameCount++;
    }

    public final synchronized AVFrame pop() {
        // An empty queue gives null rather than throwing.
        if(frameCount == 0)
            return null;
        AVFrame frame = frames.removeFirst();
        frameCount--;
        return frame;
    }

    public final synchronized void clear() {
        if(!frames.isEmpty())
            frames.clear();
        frameCount = 0;
    }

    private volatile LinkedList<AVFrame> frames;
    private volatile int frameCount;
    private volatile int maxFrames;
}
