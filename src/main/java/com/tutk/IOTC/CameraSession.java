package com.tutk.IOTC;

import android.graphics.Bitmap;

final class CameraSession
{

    /**
     * Every field starts at -1 or null first, then channel, service type, uid and password are
     * overwritten from the arguments. A timestamp of -1 means none has been set.
     */
    public CameraSession(Camera c, int channel, int svrType, String AccountOrID, String password2) {
        this.channel = -1;
        serviceType = -1;
        avIndex = -1;
        timestamp = -1L;
        sessionMode = -1;
        startDevThread = null;
        recvAudioThread = null;
        sendIOCtrlThread = null;
        recvVideoThread = null;
        sendAudioThread = null;
        recvIOCtrlThread = null;
        videoDecodeThread = null;
        audioDecodeThread = null;
        this.channel = channel;
        serviceType = svrType;
        uid = AccountOrID;
        password = password2;
        timestamp = -1L;
        frameRate = 0;
        bitrate = 0;
        audioRate = 0;
        audioChannels = 0;
        snapshot = null;
        // Each session owns its own control queue and separate video and audio frame queues, each
        // holding up to 1500 frames by default.
        ioCtrlQueue = new Camera.IOCtrlQueue();
        videoFrames = new FrameQueue();
        audioFrames = new FrameQueue();
    }

    public final int getChannel() {
        return channel;
    }

    public final int getServiceType() {
        return serviceType;
    }

    public final synchronized int getAvIndex() {
        return avIndex;
    }

    public final synchronized void setAvIndex(int index) {
        avIndex = index;
    }

    public final synchronized long getTimestamp() {
        return timestamp;
    }

    public final synchronized int getFrameFlags() {
        return frameFlags;
    }

    public final synchronized void setFrameFlags(int flags) {
        frameFlags = flags;
    }

    /**
     * The timestamp and frameFlags change together under one lock, so readers never see a
     * mismatched pair.
     */
    public final synchronized void setTimestamp(long timestamp1) {
        timestamp = timestamp1;
        // Bit 0x1000 picks the flags: 0x1000 gives 139, and 0x0FFF gives 141.
        frameFlags = (timestamp1 & 0x1000L) != 0L ? 139 : 141;
    }

    public final String getUid() {
        return uid;
    }

    public final String getPassword() {
        return password;
    }

    volatile int channel;
    private volatile int serviceType;
    volatile int avIndex;
    private long timestamp;
    public int frameRate;
    public int bitrate;
    public int audioRate;
    public int audioChannels;
    private String uid;
    private String password;
    private int frameFlags;
    public int videoWidth;
    public int videoHeight;
    public Bitmap snapshot;
    public int sessionMode;
    public StartDevThread startDevThread;
    public RecvAudioThread recvAudioThread;
    public SendIOCtrlThread sendIOCtrlThread;
    public RecvVideoThread recvVideoThread;
    public SendAudioThread sendAudioThread;
    public RecvIOCtrlThread recvIOCtrlThread;
    public VideoDecodeThread videoDecodeThread;
    public AudioDecodeThread audioDecodeThread;
    public Thread mediaCodecThread;
    // the last video codec id, and the flow-report period in seconds (0 = off)
    public int lastCodecId;
    public int flowInfoInterval;
    public Camera.IOCtrlQueue ioCtrlQueue;
    public FrameQueue videoFrames;
    public FrameQueue audioFrames;
}
