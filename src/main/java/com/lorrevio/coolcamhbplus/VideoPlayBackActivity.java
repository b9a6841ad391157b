/*
 * Plays one local video file whose path comes from the launching intent, and switches the
 * on-screen controls between portrait and landscape. onCreate saves the system auto-rotation
 * setting, builds the views, picks a layout mode from the current orientation, then starts
 * playback through isPlayingVideo, which turns auto-rotation on. In portrait a Timer thread posts
 * SHOW messages every two seconds to a main-thread Handler, so the media controller keeps coming
 * back; landscape cancels that timer and hides the controller once. onDestroy cancels the timer
 * and writes back the saved rotation setting.
 */
package com.lorrevio.coolcamhbplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.jwzh.ipcam.main.R;
import com.lorrevio.coolcamhbplus.util.LogUtil;
import com.lorrevio.coolcamhbplus.view.CustomMediaController;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayBackActivity extends Activity implements View.OnClickListener{

	/**
	 * Message codes for changeMediaControllerHandler; the timer only ever posts SHOW, while HIDE
	 * comes from hideMediaControllerForShort.
	 */
	private static final int SHOW_MEDIA_CONTROLLER = 0x11111111;
	private static final int HIDE_MEDIA_CONTROLLER = 0x11111112;
	private VideoView videoViewPlayBack;
	private String VIDEO_ITEM_PATH;
	private ImageView imgPlayerStart;
	private ImageButton btnPlayer;
	/**
	 * Read by initComponent: false on a new instance, so the start button and its image are shown
	 * and clickable.
	 */
	private Boolean isFirstStart = false;
	private Boolean isOritation = false;
	private Boolean isConnectionFile = false;
	/**
	 * Repeating timer made by showMediaControllerForLong; null until the first portrait layout,
	 * and cancelled by landscape mode, the back button, the back key and onDestroy.
	 */
	private Timer showTimerTask;
	// the user's auto-rotation setting, put back when the screen goes
	private int userRotation;
	private TextView tv;
	private Button btnBack;
	private CustomMediaController mController;
	private RelativeLayout videoBackBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logForClassSimpleName(this);
		// On a fresh instance isOritation is still false, so this always turns system-wide
		// auto-rotation off. isPlayingVideo at the end of onCreate turns it on, and onDestroy
		// puts back the user's setting.
		userRotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		if(!isOritation){
			Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		}else{
			Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		}
		initData();
		initComponent();
		if(isConnectionFile)
			connectFile();
		Configuration cfg=this.getResources().getConfiguration();
		if(cfg.orientation==Configuration.ORIENTATION_PORTRAIT){
			portMediaCon();
		}else{
			landMediaCon();
		}
		
		isPlayingVideo();
	}
	/**
	 * Created in a field initializer while the activity is built on the main thread, so messages
	 * posted from the timer thread are handled on the main looper where the views live. If showing
	 * the controller throws BadTokenException, the timer is cancelled so it stops posting SHOW
	 * every two seconds.
	 */
	Handler changeMediaControllerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(mController!=null){
				switch (msg.what) {
				case SHOW_MEDIA_CONTROLLER:
					try {
						mController.show();
					} catch (WindowManager.BadTokenException e) {
						showTimerTask.cancel();
						e.printStackTrace();
					}
					break;
				case HIDE_MEDIA_CONTROLLER:
					mController.hide();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Landscape mode: hides the title bar, lets the video view take focus, hides the controller
	 * once and stops the repeating show timer. Any exception is only logged, and the steps before
	 * it keep their effect.
	 */
	private void landMediaCon() {
		try {
			videoBackBar.setVisibility(View.GONE);
			videoViewPlayBack.setEnabled(true);
			videoViewPlayBack.requestFocus();
			hideMediaControllerForShort();
			showTimerTask.cancel();
		} catch (Exception e) {
			LogUtil.logE(this, Log.getStackTraceString(e));
		}
	}

	/**
	 * Portrait mode: shows the title bar, disables and unfocuses the video view, and starts the
	 * two-second show timer.
	 */
	private void portMediaCon() {
		try {
			videoBackBar.setVisibility(View.VISIBLE);
			videoViewPlayBack.setEnabled(false);
			videoViewPlayBack.clearFocus();
			showMediaControllerForLong();
			
		} catch (Exception e) {
			LogUtil.logE(this, Log.getStackTraceString(e));
		}
	}
	
	private void hideMediaControllerForShort() {
		changeMediaControllerHandler.sendEmptyMessage(HIDE_MEDIA_CONTROLLER);
	}

	private void showMediaControllerForLong() {
		// Each call makes a new Timer that posts SHOW at 0 ms and then every 2000 ms until
		// cancelled; the one before it is cancelled first.
		if(showTimerTask != null){
			showTimerTask.cancel();
		}
		showTimerTask = new Timer();
		showTimerTask.schedule(new TimerTask() {
			@Override
			public void run() {
				changeMediaControllerHandler.sendEmptyMessage(SHOW_MEDIA_CONTROLLER);
			}
		}, 0, 2000);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogUtil.logD(this, "onConfigurationChanged");
		//通过newConfig.orientation获取手机方向  
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			landMediaCon();
		}else{
			portMediaCon();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Starts playback before seeking, so the call with 0 from isPlayingVideo begins at the start
	 * of the file.
	 */
	private void play(int msec) {
		videoViewPlayBack.start();
		videoViewPlayBack.seekTo(msec);
	}

	// 验证视频文件是否存在
	private void connectFile() 
	{
		// The path comes from initData; if the file exists, view and controller are linked both
		// ways, otherwise only an OK dialog appears and nothing is bound.
		File video = new File(VIDEO_ITEM_PATH);
		if (video.exists()) {
			videoViewPlayBack.setVideoPath(video.getAbsolutePath());
			videoViewPlayBack.setMediaController(mController);
			mController.setMediaPlayer(videoViewPlayBack);
			videoViewPlayBack.requestFocus();
		}else if (!video.exists()) {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getResources().getText(R.string.warm_prompt)).setMessage(R.string.no_file)
					.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
						}).create();
			dialog.show();
		}
	}

	private void initData() {
		// The intent must carry extras; a missing key yields null here, and new File(null) in
		// connectFile then throws NullPointerException.
		VIDEO_ITEM_PATH = getIntent().getExtras().getString("VIDEO_ITEM_PATH");
	}

	private void initComponent() {
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video_play_back);
		
		videoBackBar = (RelativeLayout) findViewById(R.id.videoBackBar);
		tv = (TextView) findViewById(R.id.bar_text);
		tv.setText(getText(R.string.video_str));
		btnBack = (Button) findViewById(R.id.btnLeft);
		btnBack.setBackgroundResource(R.drawable.btn_selector_back);
		btnBack.setVisibility(Button.VISIBLE);
		btnBack.setEnabled(true);
		btnBack.setOnClickListener(this);
		
		videoViewPlayBack = (VideoView) findViewById(R.id.videoViewPlayBack);
		// Stays hidden until isPlayingVideo makes it and the controller visible.
		videoViewPlayBack.setVisibility(View.INVISIBLE);
		
		btnPlayer = (ImageButton) findViewById(R.id.btnPlayerStart);
		imgPlayerStart = (ImageView) findViewById(R.id.imgPlayerStart);
		mController = new CustomMediaController(this);
		mController.setVisibility(View.INVISIBLE);
		
		if (!isFirstStart) {
			btnPlayer.setVisibility(ImageButton.VISIBLE);
			imgPlayerStart.setVisibility(ImageView.VISIBLE);
			btnPlayer.setEnabled(true);
			btnPlayer.setOnClickListener(this);
		}else{
			btnPlayer.setVisibility(ImageButton.GONE);
			imgPlayerStart.setVisibility(ImageView.GONE);
		}

	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btnPlayerStart:
			// Replays from position 0 by running the same sequence that onCreate ends with.
			isPlayingVideo();
			break;
		case R.id.btnLeft:
			showTimerTask.cancel();
			isFirstStart = false;
			isOritation = false;
			finish();
			break;
		default:
			break;
		}

	}

	private void isPlayingVideo() {
		// Visibility, binding and playback happen in this order; afterwards the flags record that
		// playback has begun, and auto-rotation is switched on so the screen can follow the device
		// during playback.
		videoViewPlayBack.setVisibility(View.VISIBLE);
		mController.setVisibility(View.VISIBLE);
		videoViewPlayBack.setEnabled(true);
		connectFile();
		play(0);
		btnPlayer.setBackgroundDrawable(getResources().getDrawable(R.drawable.media_pause));
		/**
		 * 0.5秒后自动隐藏播放按钮【启动按钮】
		 */
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				btnPlayer.setVisibility(ImageButton.GONE);
				imgPlayerStart.setVisibility(ImageView.GONE);
			}
		}, 500);
		isFirstStart = true;
		Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		isOritation = true;
		isConnectionFile = true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key stops playback and resets the flags before default handling; other keys,
		// such as volume, only get the default handling.
		if(keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		if(videoViewPlayBack.isPlaying()){
			videoViewPlayBack.stopPlayback();
		}
		// the timer is only created in portrait, so it may not exist yet
		if(showTimerTask != null){
			showTimerTask.cancel();
		}
		isFirstStart = false;
		isOritation = false;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so it no longer posts SHOW messages once the activity is gone, then
		// writes back the rotation value saved in onCreate.
		if(showTimerTask != null){
			showTimerTask.cancel();
		}
		Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, userRotation);
		super.onDestroy();
	}
}
