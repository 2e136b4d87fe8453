/*
 * Runs a full-screen camera that stamps a compass onto each photo. An orientation sensor listener
 * rotates the on-screen compass and sorts the device tilt into a type. Pressing capture records
 * the current compass angle and tilt, then takes a JPEG. ProcessImageTask draws the rotated
 * compass onto the photo, turns the photo to match the tilt, saves it to the media store and shows
 * a scaled preview. onResume opens the camera and the SurfaceHolder callbacks start its preview;
 * pause, stop, destroy and quit release it. While the screen runs, the system auto-rotate setting
 * is forced to 1, and the saved value is written back on pause, stop, destroy and quit.
 */
package com.sellavan.camcom;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;

public class CamcomActivity extends Activity implements SurfaceHolder.Callback{
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	/**
	 * True only between a startPreview call and the matching stopPreview call. It gates autofocus,
	 * and it tells surfaceChanged and onPostExecute whether the preview still has to be started.
	 */
	private boolean hasStartPreview = false;
	// 指南针图像
	private ImageView imgCompass; 
	// 方向传感器和视图管理器  
    private SensorManager sensorManager = null;
    // 指南针动画 
    private RotateAnimation myAni = null;
    // 视图旋转方向
    private float degressQuondam = 0;
    // 拍照时候的视图旋转方向
    private float take_degressQuondam = 0;
    /**
     * Copied from deviceOrientationType at capture time, so later sensor events cannot change how
     * the saved photo is rotated.
     */
    private int take_deviceOrientationType = 0;
    // 图片预览界面关闭按钮
    private Button closeButton;
    // 图片库按钮
    private Button imageLibButton;
	// 拍照按钮 
	private Button btnTakePicture;
	private TextView photo_save_tips;
	private ImageView take_image;
	private ProgressBar pbar = null;
	// 图片预览界面
	private LinearLayout pre_image;
	// 闪光灯开关
	private ToggleButton toggleFlashBtn;
	/**
	 * The user's own auto-rotate setting, read in onResume and written back whenever the screen
	 * stops. It stays 1 if the read fails.
	 */
	private int flag_settting_rotation = 1;
	// 广告
	private AdView adView;
	
	// 任务管理器
	ArrayList <AsyncTask> lats = new ArrayList <AsyncTask> ();
	
	/**
	 * Time of the last tilt classification, used to limit it to once per 100 ms.
	 */
	private long lastUpdate;
	private int deviceOrientationType;
	//拍照时声音
	private ToneGenerator tone;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// A display height of 811 to 859 picks the main_854 layout; anything else picks main. For
		// example, 854 gives main_854, and a missing extra defaults to 800, which gives main.
		int display_height = getIntent().getIntExtra("display_height", 800);
		if((display_height>810)&&(display_height<860)){
			setContentView(R.layout.main_854);
		}else{
			setContentView(R.layout.main);
		}
		
		photo_save_tips = (TextView)findViewById(R.id.photo_save_tips);
		toggleFlashBtn = (ToggleButton)findViewById(R.id.toggleFlashBtn);
		toggleFlashBtn.setChecked(false);
		toggleFlashBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Flash mode is changed with the preview stopped and restarted afterwards, and
				// hasStartPreview follows each step.
				if(camera != null){
					camera.stopPreview();
					hasStartPreview = false;
					Parameters cp = camera.getParameters();
					if(toggleFlashBtn.isChecked()){
						cp.setFlashMode(Parameters.FLASH_MODE_ON);
					}else{
						cp.setFlashMode(Parameters.FLASH_MODE_OFF);
					}
					camera.setParameters(cp);
					camera.startPreview();
					hasStartPreview = true;
				}
			}
		});
		
		pre_image = (LinearLayout)findViewById(R.id.pre_image);
		take_image = (ImageView)findViewById(R.id.take_image);
		surfaceView = (SurfaceView)findViewById(R.id.surface_camera);
		pbar = (ProgressBar)findViewById(R.id.pbar);
		
		closeButton = (Button)findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				closePreImage();
			}
		});
		
		imageLibButton = (Button)findViewById(R.id.imageLibButton);
		imageLibButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Hides the capture controls and shows the preview panel; closePreImage reverses
				// exactly these changes.
				btnTakePicture.setVisibility(View.GONE);
				imageLibButton.setVisibility(View.GONE);
				toggleFlashBtn.setVisibility(View.GONE);
				closeButton.setVisibility(View.VISIBLE);
				pre_image.setVisibility(View.VISIBLE);
			}
		});
		
		btnTakePicture = (Button)findViewById(R.id.cameraButton);
		btnTakePicture.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (camera != null) {
					// Snapshot the angle and tilt before capture, because the listener keeps
					// updating both until onPreExecute unregisters it.
					take_degressQuondam = degressQuondam;
					take_deviceOrientationType = deviceOrientationType;
					camera.takePicture(shutterCallback, null, pictureCallBack);
				} 
			}
		});
		
		surfaceView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Focusing needs a running preview; it is stopped while a photo is processed.
				if (hasStartPreview) {
					camera.autoFocus(null);
				}
			}
		});
		
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		imgCompass = (ImageView) this.findViewById(R.id.ivCompass);
		imgCompass.setKeepScreenOn(true);
		// Portrait until the sensor listener makes its first classification.
		deviceOrientationType = 1;// 默认竖排
		
		Toast.makeText(CamcomActivity.this, R.string.focus, Toast.LENGTH_LONG).show();
		// The banner sits inside the preview panel, and adRunnable loads its ad 2000 ms after
		// creation.
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		pre_image.addView(adView);
		adHandler.postDelayed(adRunnable, 2000);
	}
	
	// 处理按钮
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back closes the preview panel when it is showing; otherwise quitRunnable runs 50 ms
        	// later and ends the process.
        	if(pre_image.getVisibility() == LinearLayout.VISIBLE){
        		closePreImage();
        	}else{
        		quitHandler.postDelayed(quitRunnable, 50);
        	}
        } 
        return false;  
    } 
	
	//广告
	private Handler adHandler=new Handler();
	private Runnable adRunnable=new Runnable(){
		public void run() {
			adView.loadAd(new AdRequest());
		}
	};

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Configures and starts the preview only once; the JPEG settings apply to every later
		// takePicture. It depends on onResume having opened the camera and on surfaceCreated
		// having attached the display.
		if(camera!=null){
			if (!hasStartPreview) {
				Parameters parameters = camera.getParameters(); 
				parameters.setPictureFormat(ImageFormat.JPEG);
				parameters.setJpegQuality(100);
				camera.setParameters(parameters);
				camera.setDisplayOrientation(90);
				camera.startPreview();
				camera.autoFocus(null);
				hasStartPreview = true;
			}
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// If the display cannot be attached, the camera is released and nulled, so the later
		// surface callbacks skip it.
		try {
			if(camera!=null){
				camera.setPreviewDisplay(surfaceHolder);
			}
		} catch (IOException e) {
			camera.release();
			camera = null;
			return;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			if (hasStartPreview) {
				camera.stopPreview();
			}
			camera.release();
			camera = null;
			hasStartPreview = false;
		}
		// Writes the saved auto-rotate value back so the system setting does not stay forced to 1
		// while the camera screen is away.
		Settings.System.putInt(getContentResolver(), "accelerometer_rotation", flag_settting_rotation);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// sensorManager was set in onStart, which always runs before onResume.
		if(camera==null){
			camera = Camera.open();
		}
		Sensor sensors = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		sensorManager.registerListener(sensorLinstener, sensors, SensorManager.SENSOR_DELAY_GAME);
		//获取当前系统界面旋转模式
		try {
			// The current setting must be read before it is overwritten with 1; otherwise the
			// value restored later would be the forced 1.
			flag_settting_rotation = Settings.System.getInt(getContentResolver(),"accelerometer_rotation");
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		Settings.System.putInt(getContentResolver(), "accelerometer_rotation", 1);
		super.onResume();
	}
	
	@Override
	public void onStart() {
		// Obtained here so that both onResume and onStop can use it.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		sensorManager.unregisterListener(sensorLinstener);
		if (camera != null) {
			if (hasStartPreview) {
				camera.stopPreview();
			}
			camera.release();
			camera = null;
			hasStartPreview = false;
		}
		Settings.System.putInt(getContentResolver(), "accelerometer_rotation", flag_settting_rotation);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (camera != null) {
			if (hasStartPreview) {
				camera.stopPreview();
			}
			camera.release();
			camera = null;
			hasStartPreview = false;
		}
		Settings.System.putInt(getContentResolver(), "accelerometer_rotation", flag_settting_rotation);
		
		// Cancels every processing task ever started, including ones that have already finished.
		if(lats != null){
			for(AsyncTask at : lats){
				if(at != null){
					at.cancel(true);
				}
			}
		}
		
		adView.destroy();
		if (tone != null) {
			tone.release();
		}
		super.onDestroy();
	}

	// 指南针转动
	private void AniRotateImage(float fDegress) {
		// Animates from the previous angle to the new one about the image centre over 250 ms.
		// fillAfter keeps the final rotation shown, and the stored angle becomes the start of the
		// next animation. For example, going from 10 to -30 turns the image 40 degrees back.
		myAni = new RotateAnimation(degressQuondam, fDegress,
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		myAni.setDuration(250);
		myAni.setFillAfter(true);
		imgCompass.startAnimation(myAni);//启用动画
		degressQuondam = fDegress;
	}
	
	private SensorEventListener sensorLinstener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		public synchronized void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() != Sensor.TYPE_ORIENTATION) {
				return;
			}
			float[] values = event.values;
			// The compass is turned by the negated azimuth, so it counter-rotates: a heading of 90
			// shows the image at -90.
			if (degressQuondam != -values[0]) {
				AniRotateImage(-values[0]);
			}

			long currentTime = System.currentTimeMillis();
			// Classifies tilt from values[2]. A reading from -45 to 45 gives 1, below -45 gives 2,
			// and above 45 gives 0; only a NaN reading fails every test and reaches 3. For
			// example, 60 gives 0.
			if ((currentTime - lastUpdate) > 100) {
				lastUpdate = currentTime;
				float pitch = values[2];
				if ((pitch <= 45) && (pitch >= -45)) {
					deviceOrientationType = 1;// 竖排
				} else if (pitch < -45) { 
					deviceOrientationType = 2;// 逆时针 
				} else if (pitch > 45){
					deviceOrientationType = 0;
				}else {
					deviceOrientationType = 3;
				}
			}
		}
	};

	private PictureCallback pictureCallBack = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			// Empty image data is ignored. Otherwise each task is kept in lats so that onDestroy
			// can cancel it.
			if ((camera == null) || (data.length == 0)) {
				return;
			} 
			ProcessImageTask processTask = new ProcessImageTask();
			lats.add(processTask);
			processTask.execute(data);
		}
	};
	
	private void closePreImage(){
		btnTakePicture.setVisibility(View.VISIBLE);
		imageLibButton.setVisibility(View.VISIBLE);
		toggleFlashBtn.setVisibility(View.VISIBLE);
		closeButton.setVisibility(View.GONE);
		pre_image.setVisibility(LinearLayout.GONE);
	}
	
	//照片压缩
	private class ProcessImageTask extends AsyncTask<byte[], Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			// The listener and preview stay off while the photo is processed. onPostExecute
			// restarts both if the camera is still open.
			sensorManager.unregisterListener(sensorLinstener);
			// Runs on the UI thread before any background work. The progress bar stays up and the
			// capture controls stay hidden until onPostExecute.
			camera.stopPreview();
			hasStartPreview = false;
			pbar.setVisibility(View.VISIBLE);
			btnTakePicture.setVisibility(View.GONE);
			imageLibButton.setVisibility(View.GONE);
			toggleFlashBtn.setVisibility(View.GONE);
		}
		
		@Override
		protected Bitmap doInBackground(byte[]... params) {
			// 合并指南针
			Bitmap new_result_bit = null;
			try {
				// Rotates the compass drawable about its centre by the angle captured at capture
				// time. Rotating with a matrix produces a larger bounding bitmap, so the centre is
				// cropped back to the original size. For example, a 100-pixel square turned 45
				// degrees comes out about 142 pixels wide, so x = (142 - 100) / 2 = 21.
				Bitmap compass_bit = BitmapFactory.decodeResource(getResources(), R.drawable.camcom);
				int old_compass_width = compass_bit.getWidth();
				int old_compass_height = compass_bit.getHeight();
				
				Matrix m = new Matrix();
				m.setRotate(take_degressQuondam, old_compass_width/2, old_compass_height/2);
				Bitmap new_compass_bit = Bitmap.createBitmap(compass_bit, 0, 0, old_compass_width, old_compass_width, m, true);
				
				int x = (new_compass_bit.getWidth() - old_compass_width)/2;
				int y = (new_compass_bit.getHeight() - old_compass_height)/2;
				new_compass_bit = Bitmap.createBitmap(new_compass_bit, x, y, old_compass_width, old_compass_height);
				
				Options options=new Options(); 
				// A sample size of 2 decodes at half width and half height. For example, 2048x1536
				// becomes 1024x768.
				options.inSampleSize = 2;
				Bitmap take_bit = BitmapFactory.decodeByteArray(params[0], 0, params[0].length, options);
				int w = take_bit.getWidth();
				int h = take_bit.getHeight();
				// The compass is drawn before the photo is rotated, so it turns together with the
				// photo.
				Bitmap result_bit = mergeBitmap(take_bit, new_compass_bit);
				
				// Type 1 rotates 90 degrees and type 2 rotates 180 degrees; type 3 gets an
				// identity matrix copy. createBitmap fits the bounds to the rotation, so a
				// 90-degree turn of 1024x768 gives 768x1024.
				if(take_deviceOrientationType != 0){
					Matrix matix = new Matrix();
					if(take_deviceOrientationType == 1){
						matix.setRotate(90, w/2, h/2);
					}else if(take_deviceOrientationType == 2){
						matix.setRotate(180, w/2, h/2);
					}
					new_result_bit = Bitmap.createBitmap(result_bit, 0, 0, w, h, matix, true);
				}else{
					new_result_bit = result_bit;
				}
			
				ContentResolver cr = CamcomActivity.this.getContentResolver();
				// Saves to the media store, using the app name as both the title and the
				// description.
				MediaStore.Images.Media.insertImage(cr, new_result_bit, getResources().getString(R.string.app_name), getResources().getString(R.string.app_name));
			} catch (Exception e) {
				// Any failure releases the camera, restores the auto-rotate setting, posts a toast
				// to the UI thread and then ends the process.
				if (camera != null) {
					camera.release();
					camera = null;
					hasStartPreview = false;
					Settings.System.putInt(getContentResolver(), "accelerometer_rotation", flag_settting_rotation);
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(CamcomActivity.this, "Catch Exception, Please exit App", Toast.LENGTH_LONG).show();
						}
					});
				}
				System.exit(0);
			}
			
			return new_result_bit;
		}
		
		@Override
		protected void onPostExecute(Bitmap result_bit) {
			// With a null result, the preview stays stopped and the controls stay hidden.
			if(result_bit != null){
				if ((camera != null) && (!hasStartPreview)) {
					camera.startPreview();
					camera.autoFocus(null);
					hasStartPreview = true;
				}
				int wh_1 = result_bit.getWidth();
				int wh_2 = result_bit.getHeight();
				// The preview target is 480 wide by 638 tall. For type 0 or 2, a landscape result
				// is scaled so that after the 90-degree turn it fills that target. For example,
				// 1024x768 is scaled by 638/1024 and 480/768 to 638x480, then turned to 480x638.
				int wh1 = 480;
				int wh2 = 638;
				
				Bitmap bm;
				if(take_deviceOrientationType == 0){
					float scaleWidth = ((float) wh2) / wh_1;  
				    float scaleHeight = ((float) wh1) / wh_2;
				    Matrix matix = new Matrix();
					matix.postScale(scaleWidth, scaleHeight); 
					matix.postRotate(90, wh_1/2, wh_2/2);
					bm = Bitmap.createBitmap(result_bit, 0, 0, wh_1, wh_2, matix, true);
				}else if(take_deviceOrientationType == 2){
					float scaleWidth = ((float) wh2) / wh_1;  
				    float scaleHeight = ((float) wh1) / wh_2;
				    Matrix matix = new Matrix();
					matix.postScale(scaleWidth, scaleHeight); 
					matix.postRotate(-90, wh_1/2, wh_2/2);
					bm = Bitmap.createBitmap(result_bit, 0, 0, wh_1, wh_2, matix, true);
				}else{
					// Types 1 and 3 are scaled straight to 480x638 with no rotation.
					bm = Bitmap.createScaledBitmap(result_bit, wh1, wh2, true);
				}
				take_image.setImageBitmap(bm);
				pbar.setVisibility(View.GONE);
				toggleFlashBtn.setVisibility(View.VISIBLE);
				btnTakePicture.setVisibility(View.VISIBLE);
				imageLibButton.setVisibility(View.VISIBLE);
				
				imageLibButton.setEnabled(true);
				// A 50x50 copy of the saved photo becomes the gallery button's image.
				imageLibButton.setBackgroundDrawable(new BitmapDrawable(Bitmap.createScaledBitmap(result_bit, 50, 50, true)));
				Toast.makeText(CamcomActivity.this, R.string.save_info, Toast.LENGTH_LONG).show();
				// Only while the camera is open: after onPause or onStop, onResume registers it.
				if (camera != null) {
					Sensor sensors = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
					sensorManager.registerListener(sensorLinstener, sensors, SensorManager.SENSOR_DELAY_GAME);
				}
				
				photo_save_tips.setText(R.string.saved);
	
			    // Recycled only after the preview image and the thumbnail have been made from it.
			    if(!result_bit.isRecycled()){
			    	result_bit.recycle();
				}
			}
		}
	}
	
	// 合并两张Bitmap
	private Bitmap mergeBitmap(Bitmap firstBitmap, Bitmap secondBitmap) { 
		// The new bitmap has the first bitmap's size and config. The second bitmap is painted over
		// its top-left corner, and any part that extends past the edges is clipped.
		Bitmap bitmap = Bitmap.createBitmap(firstBitmap.getWidth(), firstBitmap.getHeight(), firstBitmap.getConfig());

		Canvas canvas = new Canvas(bitmap);

		canvas.drawBitmap(firstBitmap, new Matrix(), null);
		canvas.drawBitmap(secondBitmap, 0, 0, null);

		return bitmap; 
	}
    
    private ShutterCallback shutterCallback = new ShutterCallback() {
		@Override
		public void onShutter() {
			// Created on the first shutter and reused for every later one; onDestroy releases it.
			if (tone == null) {
			    // 发出提示用户的声音
			    tone = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MIN_VOLUME);
			}
			tone.startTone(ToneGenerator.TONE_PROP_BEEP);
		}
	};
	
	private Handler quitHandler=new Handler();
	/**
	 * Stops the preview and releases the camera, then restores the auto-rotate setting before
	 * System.exit, since nothing runs after the exit.
	 */
	private Runnable quitRunnable=new Runnable(){
		public void run() {
			if (camera != null) {
				if (hasStartPreview) {
					camera.stopPreview();
				}
				camera.release();
				camera = null;
				hasStartPreview = false;
			}
			Settings.System.putInt(getContentResolver(), "accelerometer_rotation", flag_settting_rotation);
			
			System.exit(0);
		}
	};
}
