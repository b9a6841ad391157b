package com.lorrevio.coolcamhbplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gallery the photo viewer pages the snapshots in.
 */
public class QGallery extends Gallery {

    public QGallery(Context context) {
        super(context);
    }

    public QGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
