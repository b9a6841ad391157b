/*
 * Adds nothing to MediaController; its one constructor only passes the context on.
 */
package com.lorrevio.coolcamhbplus.view;

import android.content.Context;
import android.widget.MediaController;

/**
 * The playback controller of VideoPlayBackActivity.
 */
public class CustomMediaController extends MediaController {

    public CustomMediaController(Context context) {
        super(context);
    }
}
