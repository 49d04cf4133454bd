package org.selrivo.video;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Shows a camera's live preview: the preview starts when the surface exists and restarts when it changes. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private final Camera mCamera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
		// Older Android versions need this type for a camera preview; later ones ignore it.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Without a surface or a camera there is nothing to restart.
		if (holder.getSurface() == null || mCamera == null) return;
		try {
			// The preview is stopped before the display is set again; stopping a preview that is
			// not running may throw, and that is ignored.
			mCamera.stopPreview();
		} catch (Exception e) {
			// the preview was not running
		}
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The screen that owns the camera stops and releases it.
	}

	private void startPreview(SurfaceHolder holder) {
		if (mCamera == null) return;
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			// A failure is only logged, and the view stays blank.
			e.printStackTrace();
		}
	}
}
