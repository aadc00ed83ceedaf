package light.greenapps.black.blacklightcameffect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a filtered, rotated copy of the camera preview in an ImageView, saves snapshots to the
 * public Pictures folder, and shows ads and rating prompts. Much state is static and shared
 * through appContext.
 */
public class CameraActivity extends Activity {

	/**
	 * Static, so it is shared across instances; set in onPause and onBackPressed, cleared in
	 * onResume and initState.
	 */
	static boolean paused;
	int sizeOffset;
	int pictureCount;
	
	private CameraPreview cameraPreview;
	private Camera camera;
	
	Camera.Parameters cameraParams;
	FrameLayout previewContainer;
	boolean sizeOffsetMode;
	static ImageView previewImageView;
	static Context appContext;
	static Bitmap currentBitmap, rotatedBitmap;
	boolean torchOn = false;
	Handler handler;
	Timer adTimer;
	static int previewWidth, previewHeight;
	ArrayList<Camera.Size> supportedSizes = new ArrayList<Camera.Size>();
	static int rotationCount;
	static Camera.PreviewCallback previewCallback;
	private StartAppAd startAppAd = new StartAppAd(this);
	static String folderName = "BlacklightVisionGoggles";
	public void buyapp(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		final String appName = "";
		intent.setData(Uri.parse("market://details?id=" + appName));
		appContext.startActivity(intent);
	}
	
	public static void sendEmail(Context ctx, String to, String cc, String subject,
			String msg, File file) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// message/rfc822 limits the chooser to apps that handle email.
		sendIntent.setType("message/rfc822");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		sendIntent.putExtra(Intent.EXTRA_CC, new String[] { cc });
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
		
		ArrayList<Uri> uris = new ArrayList<Uri>();
		Uri u = Uri.fromFile(file);
		uris.add(u);
		sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		ctx.startActivity(Intent.createChooser(sendIntent,
				"Email suggestions to help us improve"));
	}
	
	public void showRatingDialog()
	{
	    final AlertDialog.Builder alert = new AlertDialog.Builder(CameraActivity.this);
		alert.setTitle("Rate The App (1 - 5 Stars)");
		
		//set rating view
		LayoutInflater li = getLayoutInflater();
		final View ratingView = li.inflate(R.layout.addratings, null);
		alert.setView(ratingView);
		
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				RatingBar ratingBar = ratingView.findViewById(R.id.RatingBar01);
				
				// Ratings of 3 or more open the store listing; lower ratings open the feedback
				// email instead.
				if(ratingBar.getRating() >= 3)
				{
					showToast("Please rate us on the play store if you have the time");
					final String appPackageName = appContext.getPackageName(); // getPackageName()
																				// from
																				// Context
																				// or
																				// Activity
																				// object
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + appPackageName));
					startActivity(intent);
				}
				else
				{
					showToast("Help Us Improve...");
					final File file = new File(Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
							"");
					sendEmail(CameraActivity.this, "feedback@mail.example", "",
							"App Suggestions", "", file);
				}
				
			    dialog.cancel();
			}
		});
		
		alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				startAppAd.showAd();
				startAppAd.loadAd();
			    dialog.cancel();
			  }
			});
		
		alert.show();
		
		
	}
	
	void showRatePrompt()
	{
		new AlertDialog.Builder(appContext)
		.setTitle("Rate App?")
		.setMessage(
				"Would you like to rate this app?")
		.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton) {
						dialog.cancel();
					}
				})
		.setPositiveButton(
				"Ok",
				new DialogInterface.OnClickListener() {

					public void onClick(
							DialogInterface dialog,
							int which) {
						showRatingDialog();
					}
				}).show();
	}
	
	public void RateApp(View v) 
	{
		showRatingDialog();
		
		
	}
	
	public void takepic(View v) {
		try {
			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 90 is ignored.
			currentBitmap.compress(Bitmap.CompressFormat.PNG, 90, outstr);
			byte[] data = outstr.toByteArray();
			savePicture(data);
			pictureCount++;
			// An ad follows every second saved picture (counts 2, 4, 6...). The count only
			// advances if savePicture returns without throwing.
			if(pictureCount % 2 == 0)
			{
				startAppAd.showAd();
				startAppAd.loadAd();
			}
		} catch (Exception e) {
			showToast("ERROR: Picture not saved!");
		}
	}

	public void sharePics(View v) {
		startActivityForResult(
				new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
				123);
	}

	public void toggletorch(View v) {
		Camera.Parameters p = camera.getParameters();
		// torchOn only mirrors what this method last set; it is not read back from the camera.
		if (torchOn) {
			torchOn = false;
			p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(p);
		} else {
			p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(p);
			torchOn = true;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 123 is the gallery pick started in sharePics; data is null when the pick is cancelled,
		// and the block is skipped.
		if (data != null && requestCode == 123) {
			Uri uri = Uri.parse(data.getDataString());
			ContentResolver cr = getContentResolver();
			InputStream p = null;
			try {
				p = cr.openInputStream(uri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			Bitmap bitmap = BitmapFactory.decodeStream(p, null, options);
			try {
				if (p != null) p.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bitmap == null) {
				showToast("ERROR: Picture could not be opened!");
				return;
			}
			/********** Create a sharing intent ************/
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");
			/******* Create a file to share from the chosen Bitmap *************/
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			File f = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "temporary_file_to_share.jpg");
			try {
				f.createNewFile();
				FileOutputStream fo = new FileOutputStream(f);
				fo.write(bytes.toByteArray());
				fo.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			/************ Obtain the URI from the imageFile (created above) *****/
			Uri shareUri = Uri.fromFile(f);
			share.putExtra(Intent.EXTRA_STREAM, shareUri);
			startActivityForResult(Intent.createChooser(share, "Share Image"),
					124);
		}
		
		// 124 is the share chooser started above; an ad is shown when it returns.
		if(requestCode == 124)
		{
			System.out.println("Activity result");
			startAppAd.showAd();
			startAppAd.loadAd();
		}
	}

	/**
	 * Rotates by the given angle, then rebuilds every pixel through filterMode, row by row with the
	 * rotated width as stride.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		Matrix m = new Matrix();
		m.postRotate(degrees);
		rotationCount++;
	    rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),m, true);
		int height = rotatedBitmap.getHeight();
		int width = rotatedBitmap.getWidth();
		int pixels[] = new int[height * width * 4];
		int filteredPixels[] = new int[height * width * 4];
		rotatedBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int k = 0; k < height; k++) {
			for (int j = 0; j < width; j++) {
				int pix = pixels[(k * width + j)];
				 // ~ flips all 32 bits of the ARGB value, the alpha byte included. Only filterMode
				 // 0 writes into filteredPixels; for any other mode the zero-filled entries stay as
				 // they are.
				 if(filterMode == 0)//invert colors
				 {
				 filteredPixels[(k * width + j)] =~pix;
				 }
				 else if(filterMode == 1)
				{
					 
				}
			}
		}
		rotatedBitmap.setPixels(filteredPixels, 0, width, 0, 0, width, height);
		

		return rotatedBitmap;
	}

	private static File getOutputMediaFile(int type) {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				folderName);
		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile;
		// 1 is an image, 2 a video; any other type returns null.
		if (type == 1) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else if (type == 2) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "VID_" + timeStamp + ".mp4");
		} else {
			return null;
		}

		return mediaFile;
	}

	public static Camera openCamera() {
		Camera c = null;
		try {
			// Runs for every preview frame. It reads previewWidth and previewHeight, so those must
			// match the size set on the camera, or YuvImage and the crop Rect describe the wrong
			// buffer.
			previewCallback = new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					Camera.Parameters parameters = camera.getParameters();

					int format = parameters.getPreviewFormat();
					// use YuvImage and ImageFormat only if your device support
					// it.
					if (format == ImageFormat.NV21) {
						YuvImage image = new YuvImage(data, format,
								previewWidth, previewHeight, null);

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						image.compressToJpeg(new Rect(0, 0, previewWidth,
								previewHeight), 80, baos);

						byte[] cur = baos.toByteArray();

						currentBitmap = BitmapFactory.decodeByteArray(cur, 0,
								cur.length);
						
						// Rotating the bitmap and filtering
						currentBitmap = rotateBitmap(currentBitmap, 90);
						previewImageView.setImageBitmap(currentBitmap);
					}
				}
			};
			// On any failure the exception is swallowed and null is returned. startCamera then
			// throws at camera.getParameters() and falls into its catch.
			c = Camera.open();
			c.setPreviewCallback(previewCallback);
		} catch (Exception e) {
		}
		return c;
	}

	public void addToGallery(String filename) {
		// Register the saved image with the media store. From SDK 34 on the store refuses an
		// insert that sets the file's path (_data), so the saved file itself is scanned.
		MediaScannerConnection.scanFile(this, new String[] { filename },
				new String[] { "image/jpeg" }, null);
	}

	public void savePicture(byte[] pictureData) {
		File toSave = getOutputMediaFile(1);
		if (toSave != null) {
			try (FileOutputStream fos = new FileOutputStream(toSave)) {
				fos.write(pictureData);
			} catch (FileNotFoundException e) {
				Log.d("TAG", "File not found: " + e.getMessage());
				throw new RuntimeException(e);
			} catch (IOException e) {
				Log.d("TAG", "Error accessing file: " + e.getMessage());
				throw new RuntimeException(e);
			}
			Log.d("TAG", "ON PICTURE TAKEN DONE");
			// A failed write throws above, so takepic reports it and no toast or gallery entry
			// follows.
			camera.startPreview();
			showToast("SAVED: " + toSave.toString());
			addToGallery(toSave.toString());
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview(); // Call stopPreview() to stop updating the
									// preview surface.
			previewContainer.removeView(cameraPreview);
			// The callback is cleared before release() so no frame reaches the callback after the
			// camera is gone.
			camera.setPreviewCallback(null);
			camera.release(); // Important: Call release() to release the
								// camera for use by other
			// applications. Applications should release the
			// camera immediately
			// during onPause() and re-open() it during
			// onResume()).
			camera = null;
		}
	}

	private Camera.Size getOptimalPreviewSize() {
		// Get the size and init the prevSize object
		Camera.Size prevSize = null;

		// Get the resolution of the screen, helps getting the aspect ratio
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		// Width and height are swapped on purpose: camera preview sizes are listed in landscape,
		// so the screen's short side is compared against the candidate height.
		int deviceHeight = mDisplayMetrics.widthPixels;
		int deviceWidth = mDisplayMetrics.heightPixels;

		// Get the params
		Camera.Parameters paras = camera.getParameters();
		if (sizeOffsetMode == false) {
			for (int i = 0; i < paras.getSupportedPreviewSizes().size(); i++) {
				// get a dimensions object
				Camera.Size candidate = paras.getSupportedPreviewSizes().get(i);

				System.out.println("dimensions = " + candidate.width + " "
						+ candidate.height);

				// supportedSizes is appended on every call and never cleared.
				supportedSizes.add(candidate);
				// keep the smallest size whose dimensions fit on the screen

				if (candidate.width > deviceWidth
						|| candidate.height > deviceHeight) {
					candidate = prevSize;
				} else {
					if (prevSize != null) {
						if ((candidate.width * candidate.height) >= (prevSize.width * prevSize.height)) {
							candidate = prevSize;
						}
				
					}
				}
				prevSize = candidate;
			}
		} else {
			// Picks the entry at index size - sizeOffset - 1; with 10 sizes and an offset of 4
			// that is index 5. Returns null if the list has sizeOffset entries or fewer.
			// startCamera always sets sizeOffsetMode, so this branch is always taken.
			for (int i = 0; i < paras.getSupportedPreviewSizes().size()
					- sizeOffset; i++) {
				prevSize = paras.getSupportedPreviewSizes().get(i);
			}
		}
		return prevSize;
	}

	void startCamera(int sizeOffset) {
		// Get Camera for preview
		sizeOffsetMode = true;
		this.sizeOffset = sizeOffset;
		try {
			camera = openCamera();

			cameraPreview = new CameraPreview(this, camera);

			previewContainer = findViewById(R.id.camera_preview);
			previewContainer.addView(cameraPreview);

			cameraParams = camera.getParameters();
			cameraParams.setPreviewSize(getOptimalPreviewSize().width,
					getOptimalPreviewSize().height);
			// These statics feed the preview callback and must hold the same size that is passed
			// to setPreviewSize above.
			previewWidth = getOptimalPreviewSize().width;
			previewHeight = getOptimalPreviewSize().height;
			camera.setParameters(cameraParams);

		} catch (Exception e) {
			showToast("ERROR: Another app is using the camera!");
			this.finish();
		}
	}

	@Override
	public void onPause() {
		releaseCamera();
		
		paused = true;
		super.onPause();
		startAppAd.onPause();
	}
	
	@Override
	public void onBackPressed() {
	    startAppAd.onBackPressed();
	    releaseCamera();
		paused = true;
		super.onBackPressed();
	}


	@Override
	public void onDestroy() {
		adTimer.cancel();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onCreate has already opened the camera, so the first resume releases it and opens it
		// again; release first so Camera.open() does not find the device still held.
		releaseCamera();
		startCamera(4);
		paused = false;
	
		startAppAd.onResume();

	}

	static void showToast(String str) {
		Toast.makeText(appContext, str, Toast.LENGTH_LONG).show();
	}

	static Random random = new Random();
	static int filterMode = 0;
	static int filterOption = 0;

	void scheduleAds(int intervalSeconds) {
		 // Delay 0 runs the first tick at once; the period is in milliseconds, so 69 gives 69000
		 // ms. paused is read on the UI thread, so ads are skipped while the activity is paused.
		 // onDestroy cancels the timer, so a recreated activity does not keep the old one running.
		 adTimer = new Timer();
		 adTimer.scheduleAtFixedRate(new TimerTask() {
			           public void run() {
			        	  try {
			                  handler.post(new Runnable() {
			                      public void run() {
			                    	  
			                    	  if(!paused)
			                    	  {
			                    		  startAppAd.showAd();
			                    		  startAppAd.loadAd();
			                    	  }
			                    	  
			                      }
			                  });
			              } catch (Exception e) {
			              } 
			           }
			       }, 0, intervalSeconds * 1000);
	}
	
	
	void initState() {
		paused = false;
		// Created on the main thread, so Runnables posted from the Timer thread in scheduleAds run
		// on the UI thread.
		handler = new Handler();
		// Must be set before startCamera, because showToast, and with it the error path, uses
		// appContext.
		appContext = this;
		previewImageView = findViewById(R.id.previewImageView);
		startCamera(4);
		scheduleAds(69);
	}
	int runCount; int ratePromptInterval = 3;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID");
		StartAppAd.showSplash(this, savedInstanceState);
		setContentView(R.layout.activity_main);
		
		StartAppAd.showSlider(this); // shows the slider Ad

		initState();
				runCount = incrementRunCount();
				// With ratePromptInterval 3 the rate prompt appears on runs 3, 6, 9 and so on.
				if (runCount % ratePromptInterval == 0) {
					showRatePrompt();
				}
		
	}
	
	int incrementRunCount() {
		// These preferences belong to this activity only. commit() writes
		// synchronously, so the count is stored before onCreate continues.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		int num = settings.getInt("numRun", 0);
		num++;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("numRun", num).commit();
		return num;
	}
}
