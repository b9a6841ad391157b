package com.lorrevio.coolcamhbplus;

/**
 * What a device row shows: the camera's identity, its name and its connection state.
 */
public class DeviceInfo {

    public String UUID;
    public String UID;
    public String NickName;
    public String Status;
    public boolean Online;

    public DeviceInfo(String uuid, String uid, String nickName, String status, boolean online) {
        UUID = uuid;
        UID = uid;
        NickName = nickName;
        Status = status;
        Online = online;
    }
}
