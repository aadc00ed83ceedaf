/*
 * Robolectric tests that start CameraActivity as the launcher would, then check its preview size,
 * frame processing, saving, sharing, torch, rating prompts and ad requests. Each test first gives
 * the shadow camera a list of preview sizes through giveCamera and then launches, and the camera
 * the activity opens is expected to list those sizes. Frames go in through the shadow camera's
 * preview callback and are read back from the activity's static previewImageView. Ad requests are
 * counted from the log lines the stub ad SDK writes, and since these accumulate within a test,
 * tests compare counts taken before and after an action.
 */
package light.greenapps.black.blacklightcameffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import com.startapp.android.publish.StartAppAd;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.ShadowYuvImage.class)
public class CameraActivityTest {

	/** Host configuration: hands YuvImage to the native runtime, which Robolectric leaves out. */
	@Implements(value = YuvImage.class, callNativeMethodsByDefault = true)
	public static class ShadowYuvImage {
	}

	/**
	 * Used both to look up the launcher intent and as the id expected in the store link.
	 */
	static final String PACKAGE = "light.greenapps.black.blacklightcameffect";

	/** A device camera listing ten preview sizes; index 5 (size - 5) is 640x480. */
	static final int[] TEN_SIZES = { 1920, 1080, 1280, 960, 1280, 720, 1024, 768, 800, 600,
			640, 480, 480, 360, 352, 288, 320, 240, 176, 144 };

	/**
	 * Sizes come as a flat list of width, height pairs, so an odd count throws at sizes[i + 1].
	 * initSupportedPreviewSizes starts an empty list, so only the given pairs are listed.
	 */
	static void giveCamera(int... sizes) {
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		ShadowCamera.ShadowParameters shadow = Shadow.extract(parameters);
		shadow.initSupportedPreviewSizes();
		for (int i = 0; i < sizes.length; i += 2) {
			shadow.addSupportedPreviewSize(sizes[i], sizes[i + 1]);
		}
		camera.setParameters(parameters);
		// Released so that the activity can open camera 0 itself during launch.
		camera.release();
	}

	/** Starts the manifest's launcher activity, as Android does. */
	static ActivityController<CameraActivity> launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(PACKAGE);
		// setup() runs create, start, postCreate, resume and visible, so the camera is already
		// open and the launch ads are logged when this returns.
		return Robolectric.buildActivity(CameraActivity.class, intent).setup();
	}

	static CameraActivity launchQuiet() {
		giveCamera(TEN_SIZES);
		CameraActivity activity = launch().get();
		// Silences the 69 s timer's ads, so that only the ad of the action under test is counted.
		CameraActivity.paused = true;
		return activity;
	}

	static Camera camera(CameraActivity activity) {
		// Reads the private field as it is now; after a pause and resume it holds a different
		// camera.
		return ReflectionHelpers.getField(activity, "camera");
	}

	static long adCalls(String call) {
		// Matches whole messages only, so "showAd" does not count "loadAd" lines.
		return ShadowLog.getLogsForTag(StartAppAd.TAG).stream().filter(l -> l.msg.equals(call)).count();
	}

	static void idle() {
		// Runs the tasks posted to the main looper, which the dialog clicks need before their
		// results can be seen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A 640x480 NV21 frame, grey, dark on its left half and bright on its right half. */
	static Bitmap sendFrame(CameraActivity activity) {
		// NV21 holds a full 640x480 luma plane (307200 bytes) followed by interleaved chroma at
		// quarter resolution (153600 bytes), 460800 in all. Filling with 128 makes the chroma
		// neutral, so the image is grey.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < 480; y++) {
			// Luma 16 on columns 0 to 319 and 235 on 320 to 639 of each row, the black and white
			// ends of video-range luma.
			Arrays.fill(frame, y * 640, y * 640 + 320, (byte) 16);
			Arrays.fill(frame, y * 640 + 320, y * 640 + 640, (byte) 235);
		}
		ShadowCamera camera = Shadow.extract(camera(activity));
		// The activity's callback is expected to set previewImageView synchronously, so the bitmap
		// can be read right after.
		camera.invokePreviewCallback(frame);
		return ((BitmapDrawable) CameraActivity.previewImageView.getDrawable()).getBitmap();
	}

	@Test
	public void startsFromLauncherWithTheSizeFiveFromTheEnd() {
		giveCamera(TEN_SIZES);
		CameraActivity activity = launch().get();

		// TEN_SIZES lists ten sizes, and 10 - 5 = 5 selects the sixth pair, 640x480.
		Camera.Size size = camera(activity).getParameters().getPreviewSize();
		assertEquals(640, size.width);
		assertEquals(480, size.height);
		assertEquals(640, CameraActivity.previewWidth);
		assertEquals(480, CameraActivity.previewHeight);
		FrameLayout container = activity.findViewById(R.id.camera_preview);
		assertTrue(container.getChildAt(0) instanceof CameraPreview);
		// numRun is stored in the activity's preferences and counts starts; this is the first.
		assertEquals(1, activity.getPreferences(0).getInt("numRun", 0));
		assertEquals(1, adCalls("showSplash"));
		assertEquals(1, adCalls("showSlider"));
		assertEquals(1, adCalls("init YOUR_DEVELOPER_ID YOUR_APP_ID"));
	}

	@Test
	public void cameraWithFourSizesOrFewerShowsErrorAndFinishes() {
		// Only two sizes are given, so the activity is expected to treat the camera as
		// unavailable.
		giveCamera(320, 240, 640, 480);
		CameraActivity activity = launch().get();

		assertEquals("ERROR: Another app is using the camera!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void previewFrameIsRotatedAndInverted() {
		Bitmap shown = sendFrame(launchQuiet());

		assertEquals(480, shown.getWidth());
		assertEquals(640, shown.getHeight());
		// Turned 90 degrees clockwise, the dark left half is now the top half; inverted, it is light.
		assertTrue((shown.getPixel(240, 100) & 0xff) > 200);
		assertTrue((shown.getPixel(240, 540) & 0xff) < 55);
	}

	@Test
	public void takepicSavesShownFrameAndShowsAdEverySecondPicture() {
		CameraActivity activity = launchQuiet();
		Bitmap shown = sendFrame(activity);
		String folder = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "BlacklightVisionGoggles").getPath();

		for (int press = 1; press <= 2; press++) {
			long ads = adCalls("showAd");
			activity.takepic(null);
			// The toast reads "SAVED: " followed by the path, so stripping the prefix leaves the
			// saved file.
			String path = ShadowToast.getTextOfLatestToast().toString().substring("SAVED: ".length());
			assertTrue(path.startsWith(folder + File.separator + "IMG_"));
			Bitmap saved = BitmapFactory.decodeFile(path);
			// Only the height is compared; the pixels below carry the content check.
			assertEquals(shown.getHeight(), saved.getHeight());
			// The saved PNG is opaque; the shown bitmap keeps the inverted, zero alpha byte.
			for (int y : new int[] { 100, 540 }) {
				assertEquals(shown.getPixel(240, y) & 0xffffff, saved.getPixel(240, y) & 0xffffff);
			}
			assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
			// Press 1 adds no ad and press 2 adds one.
			assertEquals(press == 2 ? 1 : 0, adCalls("showAd") - ads);
		}
	}

	@Test
	public void sharePicsSharesPickedPictureAsJpeg() throws Exception {
		CameraActivity activity = launchQuiet();
		activity.sharePics(null);
		// getNextStartedActivityForResult removes the recorded start, so a later call sees only
		// newer starts.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		// A cancelled pick must start nothing further.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		// try-with-resources closes the stream so that the PNG is complete before the activity
		// reads it.
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		activity.sharePics(null);
		pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		File shared = new File(Environment.getExternalStorageDirectory(), "temporary_file_to_share.jpg");
		// A width of 30 shows that the picked image was re-encoded at its own size.
		assertEquals(30, BitmapFactory.decodeFile(shared.getPath()).getWidth());
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The chooser wraps the send intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals(Uri.fromFile(shared), share.getParcelableExtra(Intent.EXTRA_STREAM));

		long ads = adCalls("showAd");
		// Returning from the chooser is expected to request exactly one ad.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals(1, adCalls("showAd") - ads);
	}

	@Test
	public void toggletorchSwitchesTorchOnThenOff() {
		CameraActivity activity = launchQuiet();
		activity.toggletorch(null);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
		activity.toggletorch(null);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
	}

	/**
	 * Opens the rating dialog, sets the stars, presses the given button and idles, so the button's
	 * action has run by the time this returns.
	 */
	static AlertDialog rate(CameraActivity activity, float stars, int button) {
		activity.RateApp(null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) dialog.findViewById(R.id.RatingBar01)).setRating(stars);
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	@Test
	public void rateAppOpensStoreOrFeedbackMailOrAd() {
		CameraActivity activity = launchQuiet();

		rate(activity, 4, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + PACKAGE, store.getDataString());

		rate(activity, 2, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Help Us Improve...", ShadowToast.getTextOfLatestToast());
		// The started activity is a chooser, and its EXTRA_INTENT holds the mail intent.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		long ads = adCalls("showAd");
		rate(activity, 4, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, adCalls("showAd") - ads);
		// The store and mail starts were already taken above, so null shows that the negative
		// button started nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void ratePromptOnEveryThirdStartLeadsToRatingDialog() {
		giveCamera(TEN_SIZES);
		// numRun persists in preferences across these launches, so the prompt is expected only on
		// the third, when numRun reaches 3.
		launch();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		launch();
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate App?", shadowOf(prompt).getTitle());

		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog rating = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rating.findViewById(R.id.RatingBar01) instanceof RatingBar);
	}

	@Test
	public void buyappOpensStore() {
		CameraActivity activity = launchQuiet();
		activity.buyapp(null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The store link is expected to carry an empty id.
		assertEquals("market://details?id=", intent.getDataString());
	}

	/**
	 * java.util.Timer names its threads "Timer-" plus a number by default, which is how the
	 * activity's ad timer is found.
	 */
	static Set<Thread> timerThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	@Test
	public void pauseReleasesCameraResumeReopensItBackFinishesDestroyStopsAdTimer() throws Exception {
		giveCamera(TEN_SIZES);
		Set<Thread> earlier = timerThreads();
		ActivityController<CameraActivity> controller = launch();
		Set<Thread> adTimers = timerThreads();
		// Removing the threads that existed before leaves only the timer this launch created.
		adTimers.removeAll(earlier);
		assertEquals(1, adTimers.size());
		CameraActivity activity = controller.get();
		FrameLayout container = activity.findViewById(R.id.camera_preview);
		Camera first = camera(activity);

		controller.pause();
		assertTrue(((ShadowCamera) Shadow.extract(first)).isReleased());
		assertEquals(0, container.getChildCount());
		assertTrue(CameraActivity.paused);

		controller.resume();
		Camera second = camera(activity);
		// Resume is expected to open a new camera rather than reuse the released one.
		assertNotSame(first, second);
		assertTrue(container.getChildAt(0) instanceof CameraPreview);

		activity.onBackPressed();
		assertTrue(((ShadowCamera) Shadow.extract(second)).isReleased());
		assertTrue(activity.isFinishing());
		// Only the controller's pause is counted, so the back press must not log an extra onPause.
		assertEquals(1, adCalls("onPause"));
		assertEquals(1, adCalls("onBackPressed"));

		controller.pause().stop().destroy();
		for (Thread timer : adTimers) {
			// Waits at most 2000 ms for the timer thread to end after destroy.
			timer.join(2000);
			assertFalse(timer.isAlive());
		}
	}
}
