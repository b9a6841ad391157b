/*
 * Binds a PhotoListEntry to a Gallery. Count and items come straight from the entry's list, the
 * position doubles as the id, and each view decodes its file when shown. Deleting goes through
 * removeChildViewAtPosition, which changes disk and list and then notifies, so the gallery asks
 * again for count and views. The entry is the shared instance, so a refill by
 * getPhotoListEntryInstance changes what this adapter returns.
 */
package com.lorrevio.coolcamhbplus.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lorrevio.coolcamhbplus.mode.PhotoListEntry;

import java.io.File;

public class AdapterUtil {

    /**
     * Shows each photo of the entry full size in the gallery.
     */
    public static class QGalleryAdapter extends BaseAdapter {

        private Context context;
        private PhotoListEntry photoListEntry;

        public QGalleryAdapter(Context context, PhotoListEntry photoListEntry) {
            this.context = context;
            this.photoListEntry = photoListEntry;
        }

        public int getCount() {
            return photoListEntry.size();
        }

        public Object getItem(int position) {
            return photoListEntry.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if it is an ImageView. Its layout params and scale
            // type are set again every time.
            ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
            imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The whole image is decoded on each call with no downsampling; decodeFile returns
            // null for an unreadable file, which leaves the view empty.
            imageView.setImageBitmap(BitmapFactory.decodeFile(photoListEntry.get(position).getAbsolutePath()));
            return imageView;
        }

        /**
         * Deletes the photo file at position and drops it from the list. Returns whether the file
         * was deleted.
         */
        public boolean removeChildViewAtPosition(int position) {
            // An out-of-range position returns false and leaves the list untouched.
            if (position < 0 || position >= photoListEntry.size()) {
                return false;
            }
            File file = photoListEntry.get(position);
            boolean deleted = file.delete();
            // The entry is dropped even when delete failed, so the photo vanishes from the
            // gallery; only the return value tells the caller the file remains.
            photoListEntry.remove(position);
            notifyDataSetChanged();
            return deleted;
        }
    }
}
