package com.tutk.IOTC;

import android.graphics.Bitmap;

final class CameraSession
{

    /**
     * Every field starts at -1 or null first, then channel, service type, uid and password are
     * overwritten from the arguments. An AV service type of -1 means none has been set.
     */
    public CameraSession(Camera c, int channel, int svrType, String AccountOrID, String password2) {
        this.channel = -1;
        serviceType = -1;
        avIndex = -1;
        avServiceType = -1L;
        decoderIndex = -1;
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
        avServiceType = -1L;
        frameRate = 0;
        bitrate = 0;
        audioRate = 0;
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

    public final synchronized long getAvServiceType() {
        return avServiceType;
    }

    public final synchronized int getAudioCodec() {
        return audioCodec;
    }

    public final synchronized void setAudioCodec(int codec) {
        audioCodec = codec;
    }

    /**
     * The service type that avClientStart2 gives and the audio codec it implies change together
     * under one lock, so readers never see a mismatched pair.
     */
    public final synchronized void setAvServiceType(long type) {
        avServiceType = type;
        // Bit 0x1000 picks the audio codec: set gives 139, clear gives 141.
        audioCodec = (type & 0x1000L) != 0L ? 139 : 141;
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
    private long avServiceType;
    public int frameRate;
    public int bitrate;
    public int audioRate;
    private String uid;
    private String password;
    private int audioCodec;
    public int videoWidth;
    public int videoHeight;
    public Bitmap snapshot;
    public int decoderIndex;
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
