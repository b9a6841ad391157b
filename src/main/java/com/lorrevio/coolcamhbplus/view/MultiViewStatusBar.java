/*
 * Binds one device's nickname, status text and online or offline icon into a status-bar view, and
 * hides the bar when the device is null. InitStatusBar fills the view. ChangeStatusBar also makes
 * the bar visible again and shows or hides a Monitor view to follow the device's online flag.
 */
package com.lorrevio.coolcamhbplus.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jwzh.ipcam.main.R;
import com.lorrevio.coolcamhbplus.DeviceInfo;
import com.tutk.IOTC.Monitor;

public class MultiViewStatusBar {
    View Layout=null;
    ImageView icon_status=null;
    TextView txt_name=null;
    TextView txt_unline=null;

    /**
     * A null view leaves every field null, and both methods then do nothing.
     */
    public MultiViewStatusBar(View StatusView)
    {
        if(StatusView!= null)
        {
            this.Layout=StatusView;
            this.icon_status=(ImageView)Layout.findViewById(R.id.icon_status);
            this.txt_name=(TextView)Layout.findViewById(R.id.txt_name);
            this.txt_unline=(TextView)Layout.findViewById(R.id.txt_unline);
        }
    }

    public void InitStatusBar(int Index, DeviceInfo device, View.OnClickListener ClickListener)
    {

        if(this.Layout!= null) {
            if (device == null) {
                // This method only ever hides the bar; only ChangeStatusBar makes it visible
                // again.
                this.Layout.setVisibility(View.GONE);
            } else {
                if (this.txt_name != null) {
                    this.txt_name.setText(device.NickName);
                    this.txt_unline.setText(device.Status);
                }
                if (this.icon_status != null) {
                    if (device.Online) {
                        this.icon_status.setBackgroundResource(R.drawable.online);
                    } else {
                        this.icon_status.setBackgroundResource(R.drawable.offline);
                    }
                }
            }
        }
    }

    public void ChangeStatusBar(int Index, DeviceInfo device, Monitor Monitor)
    {
        // All four views must have been found; otherwise the call is a no-op.
        if(this.Layout!= null&&this.icon_status!=null&&this.txt_name!=null&&this.txt_unline!=null) {
            if (device == null) {
                this.Layout.setVisibility(View.GONE);
            } else {
                this.Layout.setVisibility(View.VISIBLE);
                this.txt_name.setText(device.NickName);
                this.txt_unline.setText(device.Status);

                // Online shows the monitor and offline hides it, so its visibility follows the
                // icon.
                if (device.Online) {
                    this.icon_status.setBackgroundResource(R.drawable.online);
                    if(Monitor!=null)
                        Monitor.setVisibility(View.VISIBLE);
                } else {
                    this.icon_status.setBackgroundResource(R.drawable.offline);
                    if(Monitor!=null)
                        Monitor.setVisibility(View.GONE);
                }
            }
        }
    }
}
