package com.lorrevio.coolcamhbplus;

import com.tutk.IOTC.Camera;

import java.util.UUID;

/**
 * A camera with the name, UID and view account the app knows it by, and a local UUID.
 */
public class MyCamera extends Camera {

    private String mName;
    private String mUID;
    private String mUUID;
    private String mViewAccount;
    private String mViewPassword;

    public MyCamera(String name, String uid, String viewAccount, String viewPassword) {
        super();
        mName = name;
        mUID = uid;
        mUUID = UUID.randomUUID().toString();
        mViewAccount = viewAccount;
        mViewPassword = viewPassword;
    }

    public String getName() {
        return mName;
    }

    public String getUID() {
        return mUID;
    }

    public String getUUID() {
        return mUUID;
    }

    public String getViewAccount() {
        return mViewAccount;
    }

    public String getViewPassword() {
        return mViewPassword;
    }
}
