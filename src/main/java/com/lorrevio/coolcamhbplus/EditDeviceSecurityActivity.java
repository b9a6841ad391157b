/*
 * Lets the user rename a sensor attached to a camera and, for one sensor kind, pick a sensitivity,
 * then sends the edit to that camera. onCreate reads the sensor's ID, name and slot index plus the
 * owning camera's UUID and UID from the intent extras. It finds the matching MyCamera and
 * DeviceInfo in MainActivity's static lists and derives a type label and a numeric devType from
 * the ID. The OK handler packs name, ID, slot, devType and a mapped sensitivity into IO control
 * message 1096 and closes without waiting for a reply. The activity stays registered as the
 * camera's listener from onCreate until onDestroy, though every callback is empty.
 */
package com.lorrevio.coolcamhbplus;

import android.app.ActionBar;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jwzh.ipcam.main.R;
import com.lorrevio.coolcamhbplus.util.LogUtil;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

public class EditDeviceSecurityActivity extends Activity implements IRegisterIOTCListener {

    /**
     * First DeviceInfo in MainActivity.DeviceList whose UUID and UID match the extras; stays null
     * when none matches.
     */
    private DeviceInfo mDevice;
    /**
     * Camera matched the same way; when it is null, OK sends nothing but still closes the screen.
     */
    private MyCamera mCamera = null;
    private IntentFilter filter;
    private String info_szDevName;
    private String info_szDevID;
    /**
     * Slot index from the extras; it is shown as the location and goes twice into the edit
     * request.
     */
    private int info_nIndex;
    private TextView edtID;
    private EditText edtName;
    private TextView txtLocation;
    private TextView txtType;
    private Button btnOK, btnCancel;
    private final int REQUEST_CODE_GETUID_BY_SCAN_BARCODE = 0;
    private LinearLayout linSensitivity,linSetSensitivity;
    private Spinner spinSensitivity;
    /**
     * Type code sent with the edit; codes 7, B and unrecognised characters leave it at 0, the same
     * value remote controls use.
     */
    private  byte devType=0;
    
    /**
     * Spinner position last reported by the listener set in initSensitivity; 0 until the user
     * picks, which maps to sensitivity 1.
     */
    private int mPostition=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        LogUtil.logForClassSimpleName(this);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);

        // The title text is set between the two setContentView calls; the second call replaces the
        // content with the edit layout, which supplies every view looked up below.
        setContentView(R.layout.advanced_settings);
        TextView tv = (TextView) findViewById(R.id.bar_text);
        tv.setText(getText(R.string.txtEditSensor));
        setContentView(R.layout.edit_device_security);

        // Extras must exist, and dev_uuid and dev_uid must be non-null, since both are
        // dereferenced in the lookups that follow.
        Bundle bundle = this.getIntent().getExtras();
        String devID = bundle.getString("NeoDevNodeInfo_szDevID");
        String devName = bundle.getString("NeoDevNodeInfo_szDevName");
        int dev_nIndex = bundle.getInt("NeoDevNodeInfo_nIndex");
        String devUUID = bundle.getString("dev_uuid");
        String devUID = bundle.getString("dev_uid");
        info_szDevID = devID;
        info_szDevName = devName;
        info_nIndex = dev_nIndex;

        // Both ids are compared ignoring case and the first match wins; registering here is
        // balanced by the unregister in onDestroy.
        for (MyCamera camera : MainActivity.CameraList) {
            if (devUUID.equalsIgnoreCase(camera.getUUID()) && devUID.equalsIgnoreCase(camera.getUID())) {
                mCamera = camera;
                mCamera.registerIOTCListener(this);
                break;
            }
        }
        for (DeviceInfo dev : MainActivity.DeviceList) {
            if (devUUID.equalsIgnoreCase(dev.UUID) && devUID.equalsIgnoreCase(dev.UID)) {
                mDevice = dev;
                break;
            }
        }
        filter = new IntentFilter();
        filter.addAction(EditDeviceSecurityActivity.class.getName());


        edtID = (TextView) findViewById(R.id.txtDeviceID);
        edtName = (EditText) findViewById(R.id.edtNickName);
        edtID.setText(devID);
        edtName.setText(devName);
        txtLocation = (TextView) findViewById(R.id.txtLocation);
        txtLocation.setText(String.valueOf(dev_nIndex));

        txtType = (TextView) findViewById(R.id.txtType);
        linSensitivity=(LinearLayout) findViewById(R.id.linSensitivity);
        linSetSensitivity=(LinearLayout) findViewById(R.id.linSetSensitivity);
        linSensitivity.setVisibility(View.GONE);
        linSetSensitivity.setVisibility(View.GONE);
        // The last character of the device ID encodes the sensor type
        String sType=null;
        // IDs of any other length leave sType null, so the type field stays empty and devType
        // stays 0. Example: an 8-character ID ending in "A" yields sType "A", the IR sensor label,
        // devType 1 and visible sensitivity rows.
        if(devID.length()==11){
            sType=devID.substring(10,11);
        }else if(devID.length()==8){
            sType=devID.substring(7,8);
        }
        if (sType != null && sType.length() > 0) {
            // Codes 1, 2, 3, 4 and 8 all show as remote control; a character matched by no branch
            // is left as it is and shown raw in the type field.
            if (sType.equalsIgnoreCase("1") || sType.equalsIgnoreCase("2") ||
                    sType.equalsIgnoreCase("3") || sType.equalsIgnoreCase("4") ||
                    sType.equalsIgnoreCase("8")) {
                sType = (String) getText(R.string.txt_Remote_Control);
                devType=0;
                linSensitivity.setVisibility(View.GONE);
                linSetSensitivity.setVisibility(View.GONE);
            } else if (sType.equalsIgnoreCase("5")) {
                sType = (String) getText(R.string.txt_Temperature_Sensor);
                devType=4;
                linSensitivity.setVisibility(View.GONE);
                linSetSensitivity.setVisibility(View.GONE);
            } else if (sType.equalsIgnoreCase("6")) {
                sType = (String) getText(R.string.txt_Door_Contact);
                devType=3;
                linSensitivity.setVisibility(View.GONE);
                linSetSensitivity.setVisibility(View.GONE);
            } else if (sType.equalsIgnoreCase("7")) {
                sType = (String) getText(R.string.txt_Reserved);
                linSensitivity.setVisibility(View.GONE);
                linSetSensitivity.setVisibility(View.GONE);
            } else if (sType.equalsIgnoreCase("9")) {
                sType = (String) getText(R.string.txt_Smoke_Sensor);
                devType=2;
                linSensitivity.setVisibility(View.GONE);
                linSetSensitivity.setVisibility(View.GONE);
            } else if (sType.equalsIgnoreCase("A")) {
                sType = (String) getText(R.string.txt_IR_Sensor);
                devType=1;
                // Only the IR sensor branch shows the sensitivity rows; every other branch hides
                // them, although a sensitivity value is sent for all types.
                linSensitivity.setVisibility(View.VISIBLE);
            	linSetSensitivity.setVisibility(View.VISIBLE);
            } else if (sType.equalsIgnoreCase("B")) {
                sType = (String) getText(R.string.txt_Gas_Sensor);
                linSensitivity.setVisibility(View.GONE);
                linSetSensitivity.setVisibility(View.GONE);
            } else if (sType.equalsIgnoreCase("C")) {
                sType = (String) getText(R.string.txt_Wireless_Socket);
                devType=12;
                linSensitivity.setVisibility(View.GONE);
                linSetSensitivity.setVisibility(View.GONE);
            } else if (sType.equalsIgnoreCase("D")) {
                sType = (String) getText(R.string.txt_Siren_Alarm);
                devType=13;
                linSensitivity.setVisibility(View.GONE);
                linSetSensitivity.setVisibility(View.GONE);
            }
        }
        txtType.setText(sType);

        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(btnOKOnClickListener);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(btnCancelOnClickListener);

        spinSensitivity=(Spinner) findViewById(R.id.spinSensitivity);
        initSensitivity();
        // Keeps the soft keyboard hidden on entry even though the name field is editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    /**
     * Fills the spinner from R.array.sensitivity and starts at position 0; the listener only
     * records the position, and the mapping to a level happens in the OK handler.
     */
    public void initSensitivity(){
        ArrayAdapter<CharSequence> adapterSensitivity = ArrayAdapter.createFromResource(this, R.array.sensitivity, android.R.layout.simple_spinner_item);
        adapterSensitivity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinSensitivity.setAdapter(adapterSensitivity);
        spinSensitivity.setSelection(0);
        spinSensitivity.setEnabled(true);
        spinSensitivity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				mPostition = position;
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
    }
    /**
     * Validates the name, sends the edit and closes; the camera's answer is not awaited.
     */
    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            String dev_nickname = edtName.getText().toString();
            String dev_uid = edtID.getText().toString().trim();
            // Only an empty name is rejected; a name made of spaces passes because it is not
            // trimmed. The screen stays open after the alert.
            if (dev_nickname.length() == 0) {
                MainActivity.showAlert(EditDeviceSecurityActivity.this,
                        getText(R.string.tips_warning), getText(R.string.tips_camera_name), getText(R.string.ok));
            } else {
            	// Map the spinner position to the sensitivity level sent to the device
            	int nSensitivity=0;
            	// Positions 0 to 3 map to levels 1, 3, 5 and 7; for example position 2 sends 5.
            	// Any other position sends 0.
            	if (mPostition==0)nSensitivity=1;
            	else if (1==mPostition) nSensitivity=3;
            	else if (2==mPostition) nSensitivity=5;
            	else if (3==mPostition) nSensitivity=7;
                // Request on channel 0: the ID has all whitespace stripped, and info_nIndex
                // appears as both the fourth and the ninth argument, around three zeros and
                // devType.
                if (mCamera != null)
                    mCamera.sendIOCtrl(0, 1096,
                            AVIOCTRLDEFs.SMsgAVIoctrlEditNeoDevReq.parseContent(0,info_szDevID.replaceAll("\\s+",""),dev_nickname, info_nIndex, 0, 0, 0,devType,info_nIndex,nSensitivity));

                // Runs whether or not a camera was found, so with no camera the edit is dropped
                // without notice.
                EditDeviceSecurityActivity.this.finish();
            }
        }
    };
    /**
     * Cancel closes without sending anything.
     */
    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            EditDeviceSecurityActivity.this.finish();
        }
    };

    protected void onDestroy() {
        super.onDestroy();
        // the camera outlives the screen, so it stops calling it here
        if (mCamera != null)
            mCamera.unregisterIOTCListener(this);
    }


    /**
     * The listener callbacks below do nothing, so frames, session changes and IO control replies
     * from the camera are ignored on this screen.
     */
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
    }


    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }


    public void receiveSessionInfo(Camera camera, int resultCode) {
    }


    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }


    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }


    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFormat, byte[] extraData, boolean frameInfo, int extraFlag) {
    }


}
