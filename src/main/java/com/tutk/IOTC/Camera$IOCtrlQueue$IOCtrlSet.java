package com.tutk.IOTC;

public class Camera$IOCtrlQueue$IOCtrlSet
{
    /**
     * One queued IO control: the AV index it was queued for, its type and its payload.
     */
    public Camera$IOCtrlQueue$IOCtrlSet(int avIndex, int type, byte[] buf)
    {
        IOCtrlAvIndex = avIndex;
        IOCtrlType = type;
        IOCtrlBuf = buf;
    }

    public int IOCtrlAvIndex;
    public int IOCtrlType;
    public byte[] IOCtrlBuf;
}
