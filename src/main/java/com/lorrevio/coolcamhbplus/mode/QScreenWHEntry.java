package com.lorrevio.coolcamhbplus.mode;

/**
 * The screen width and height, kept by the last call to getScreenWHEntryInstance.
 */
public class QScreenWHEntry {

    private static QScreenWHEntry instance;

    public int screenWidth;
    public int screenHeight;

    public static QScreenWHEntry getScreenWHEntryInstance(int w, int h) {
        if (instance == null) {
            instance = new QScreenWHEntry();
        }
        instance.screenWidth = w;
        instance.screenHeight = h;
        return instance;
    }
}
