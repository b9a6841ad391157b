package com.tutk.IOTC;

public class LargeDownloadManager$RequestQuene$DownloadInfo
{
    /**
     * Pairs a requested path with the local path to store it in.
     */
    public LargeDownloadManager$RequestQuene$DownloadInfo(LargeDownloadManager$RequestQuene queue, String req, String storePath)
    {
        this.req_path = req;
        this.store_path = storePath;
    }

    public String req_path;
    public String store_path;
}
