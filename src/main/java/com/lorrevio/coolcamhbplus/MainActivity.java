/*
 * Keeps four lists in step, one entry per line of R.array.cameras, all filled in onCreate:
 * DeviceList, CameraList, statusBars and monitors share an index, so position i in each belongs to
 * the same camera. Camera reports come in on other threads. updateStatus posts them to the main
 * thread, finds the camera's index in CameraList, updates that DeviceInfo and redraws the row.
 * onDestroy tears each camera down in the reverse order of setup.
 */
package com.lorrevio.coolcamhbplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.jwzh.ipcam.main.R;
import com.lorrevio.coolcamhbplus.view.MultiViewStatusBar;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * The program's start: loads the cameras listed in R.array.cameras ("name,UID,viewAccount,password"
 * each), connects them, opens channel 0 and shows each one's state and live video in a row.
 */
public class MainActivity extends Activity implements IRegisterIOTCListener {

    /**
     * Both lists are static, so they outlive the activity; onCreate clears them before refilling
     * so that their indices match statusBars and monitors again.
     */
    public static List<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();
    public static List<MyCamera> CameraList = new ArrayList<MyCamera>();

    private final List<MultiViewStatusBar> statusBars = new ArrayList<MultiViewStatusBar>();
    private final List<Monitor> monitors = new ArrayList<Monitor>();
    /**
     * Bound to the main looper because the listener methods run on camera threads, and row views
     * may only be changed on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static void showAlert(Context context, CharSequence title, CharSequence message, CharSequence btnText) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LinearLayout rows = (LinearLayout) findViewById(R.id.device_rows);

        Camera.init();
        DeviceList.clear();
        CameraList.clear();
        String[] cameras = getResources().getStringArray(R.array.cameras);
        for (int i = 0; i < cameras.length; i++) {
            // An entry with fewer than four comma-separated fields makes the next line throw. A
            // comma inside a field would shift the fields. trim removes spaces around each comma.
            String[] item = cameras[i].split(",");
            MyCamera camera = new MyCamera(item[0].trim(), item[1].trim(), item[2].trim(), item[3].trim());
            DeviceInfo device = new DeviceInfo(camera.getUUID(), camera.getUID(), camera.getName(),
                    getString(R.string.connstus_connecting), false);
            CameraList.add(camera);
            DeviceList.add(device);

            // Inflated without attaching so that the row gets layout params from the rows
            // container, and then added by hand.
            View row = getLayoutInflater().inflate(R.layout.device_row, rows, false);
            rows.addView(row);
            Monitor monitor = (Monitor) row.findViewById(R.id.monitor);
            monitor.attachCamera(camera, 0);
            monitors.add(monitor);
            MultiViewStatusBar statusBar = new MultiViewStatusBar(row);
            statusBars.add(statusBar);
            statusBar.InitStatusBar(i, device, null);

            // The listener is registered before connect and start so that the reports from the
            // threads they start reach this activity from the first one.
            camera.registerIOTCListener(this);
            camera.connect(camera.getUID());
            // Channel 0 is the channel the monitor was attached to above and the one onDestroy
            // stops.
            camera.start(0, camera.getViewAccount(), camera.getViewPassword());
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is unregistered first so that no status is posted during teardown. stop(0)
        // joins the channel's threads before disconnect closes the session.
        for (MyCamera camera : CameraList) {
            camera.unregisterIOTCListener(this);
            camera.stop(0);
            camera.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Sets the state of the camera's device and shows it in its row, on the main thread.
     */
    private void updateStatus(final Camera camera, final int statusText, final boolean online) {
        // Camera and MyCamera define no equals, so indexOf finds the camera by identity when the
        // posted task runs.
        handler.post(new Runnable() {
            public void run() {
                int i = CameraList.indexOf(camera);
                // Returns for a camera that is no longer in CameraList, for example after a new
                // onCreate cleared the lists.
                if (i < 0 || i >= statusBars.size()) {
                    return;
                }
                DeviceInfo device = DeviceList.get(i);
                device.Status = getString(statusText);
                device.Online = online;
                statusBars.get(i).ChangeStatusBar(i, device, monitors.get(i));
            }
        });
    }

    /**
     * Code 1 shows connecting. Code 2 leaves the row as it is, since receiveChannelInfo sets
     * connected. Any other code shows disconnected.
     */
    public void receiveSessionInfo(Camera camera, int resultCode) {
        if (resultCode == 1) {
            updateStatus(camera, R.string.connstus_connecting, false);
        } else if (resultCode != 2) {
            updateStatus(camera, R.string.connstus_disconnect, false);
        }
    }

    /**
     * Code 2 starts live video through the decoding path (mediaCodec false) and marks the device
     * online; a repeated 2 does not start a second show, because startShow returns while one runs.
     * Code 1 shows connecting, 5 or 6 shows disconnected, and other codes change nothing.
     */
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        if (resultCode == 2) {
            camera.startShow(avChannel, false);
            updateStatus(camera, R.string.connstus_connected, true);
        } else if (resultCode == 1) {
            updateStatus(camera, R.string.connstus_connecting, false);
        } else if (resultCode == 5 || resultCode == 6) {
            updateStatus(camera, R.string.connstus_disconnect, false);
        }
    }

    /**
     * These reports are not used here; the empty bodies only satisfy the interface.
     */
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
    }

    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFormat, byte[] extraData, boolean audioFlag, int extraDataLength) {
    }

    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }
}
