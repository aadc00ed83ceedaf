/*
 * Hands the camera a drawing surface and starts its preview. The constructor only stores the
 * camera and registers for holder callbacks, so the preview begins in surfaceCreated, once the
 * surface exists.
 */
package light.greenapps.black.blacklightcameffect;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the camera previews on. startCamera adds it to camera_preview and releaseCamera
 * removes it; once its surface exists the camera draws into it and starts previewing.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera camera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// setPreviewDisplay has to come before startPreview so that frames have a target. A
			// failure in either call is only logged, so the preview stays stopped.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
