/*
 * Lets the user choose a rectangle of a picture and writes that part as a JPEG. onCreate decodes
 * the picture at a reduced size and hands it to CropView. The save handler reads the box from the
 * view's mCrop, which is kept in pixels of the decoded bitmap, not the screen. CropView maps that
 * box to the screen on every draw and touch-down, and converts finger steps back by dividing by
 * the same scale. This keeps the box aligned with the picture whatever size the view has.
 */
package org.selrivo.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elvorio.wsy.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crop screen. In: "image-path" (the picture), "dest-path" (where the crop is written as JPEG),
 * "aspectX"/"aspectY" (the box ratio; 0 leaves it free), "scale" (whether the box can be resized
 * by its corner handle; it can always be moved) and "originalEnabled" (no screen asks for the
 * original, so it is read as false). The box starts as the largest centred one of that ratio.
 * 保存 returns RESULT_OK with "image-path" = dest-path; 取消 or an unreadable picture returns
 * RESULT_CANCELED.
 */
public class CropImage extends Activity implements View.OnClickListener {

	/**
	 * Cap on the longer side of the decoded bitmap; the crop box, and so the saved JPEG, are
	 * measured in this reduced size.
	 */
	private static final int MAX_SIDE = 2048;

	private Bitmap mBitmap;
	private CropView mCropView;
	private String mDestPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selrivo_crop_image);

		Intent it = getIntent();
		String srcPath = it.getStringExtra("image-path");
		mDestPath = it.getStringExtra("dest-path");
		// With no dest-path the crop is written over the source picture.
		if (mDestPath == null) mDestPath = srcPath;

		// A missing path or an undecodable file leaves mBitmap null and takes the cancel branch
		// below.
		mBitmap = srcPath == null ? null : loadBitmap(srcPath);
		if (mBitmap == null) {
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// aspectX or aspectY of 0 gives a free box; "scale" defaults to true, so the corner handle
		// is shown unless the caller turns it off.
		mCropView = new CropView(this, mBitmap, it.getIntExtra("aspectX", 0), it.getIntExtra("aspectY", 0),
				it.getBooleanExtra("scale", true));
		((FrameLayout) findViewById(R.id.flCropArea)).addView(mCropView,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		findViewById(R.id.btnCropSave).setOnClickListener(this);
		findViewById(R.id.btnCropCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnCropSave) {
			saveOutput();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/** Decodes the picture, halving it until its longer side is at most MAX_SIDE. */
	private static Bitmap loadBitmap(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels.
		opts.inJustDecodeBounds = true;
		decode(path, opts);
		// Non-positive bounds mean the file could not be opened or decoded.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
		// The sample size doubles until the longer side fits. For example, a 5000 px side tries
		// 5000 and then 2500, both above 2048, and stops at 4, giving about 1250 px. Powers of two
		// are what the decoder subsamples by exactly.
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) sample *= 2;
		// Fresh options clear inJustDecodeBounds, so this second pass decodes real pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return decode(path, opts);
	}

	private static Bitmap decode(String path, BitmapFactory.Options opts) {
		try {
			FileInputStream in = new FileInputStream(path);
			try {
				return BitmapFactory.decodeStream(in, null, opts);
			} finally {
				// Closed in finally, so the file is released even when decoding throws.
				in.close();
			}
		} catch (IOException e) {
			// A file that cannot be opened yields null, which loadBitmap and onCreate treat as
			// unreadable.
			return null;
		}
	}

	private void saveOutput() {
		RectF c = mCropView.mCrop;
		// Rounds the float box to whole pixels and clamps it into the bitmap, keeping at least 1
		// px a side so createBitmap accepts it. For example, a box from 99.6 to 400.4 gives left
		// 100 and width 300.
		int left = Math.max(0, Math.round(c.left));
		int top = Math.max(0, Math.round(c.top));
		int width = Math.max(1, Math.min(Math.round(c.right), mBitmap.getWidth()) - left);
		int height = Math.max(1, Math.min(Math.round(c.bottom), mBitmap.getHeight()) - top);
		Bitmap out = Bitmap.createBitmap(mBitmap, left, top, width, height);

		File dest = new File(mDestPath);
		// Creates missing parent folders so the output stream can be opened.
		if (dest.getParentFile() != null) dest.getParentFile().mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(dest);
			try {
				out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			// A write failure ends the screen with RESULT_CANCELED, the same result as pressing
			// cancel.
			Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		Intent data = new Intent();
		// This is dest-path, or the source path when the caller gave none.
		data.putExtra("image-path", mDestPath);
		setResult(RESULT_OK, data);
		finish();
	}

	/** The picture fitted to the view, dimmed outside the crop box (kept in bitmap pixels). */
	static class CropView extends View {

		/**
		 * Drag modes chosen on touch-down: nothing, moving the whole box, or dragging its
		 * bottom-right corner.
		 */
		private static final int NONE = 0, MOVE = 1, RESIZE = 2;

		/**
		 * The crop box in bitmap pixels; it is package-visible so saveOutput can read it.
		 */
		final RectF mCrop = new RectF();
		private final Bitmap mBitmap;
		private final int mAspectX, mAspectY;
		private final boolean mResizable;
		private final Paint mDim = new Paint();
		private final Paint mBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * mShown is where the whole picture is drawn on screen and mBox is the crop box in screen
		 * pixels; mapBox recomputes both.
		 */
		private final RectF mShown = new RectF();
		private final RectF mBox = new RectF();
		/**
		 * Screen pixels per bitmap pixel; it holds 1 until the first mapBox runs.
		 */
		private float mScale = 1f;
		private int mMode = NONE;
		/**
		 * Updated after every event, so each ACTION_MOVE measures the step from the previous
		 * event.
		 */
		private float mLastX, mLastY;

		CropView(Context context, Bitmap bitmap, int aspectX, int aspectY, boolean resizable) {
			super(context);
			mBitmap = bitmap;
			mAspectX = aspectX;
			mAspectY = aspectY;
			mResizable = resizable;
			mDim.setColor(0x99000000);
			mBorder.setColor(0xFFFFFFFF);
			mBorder.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

			int bw = bitmap.getWidth(), bh = bitmap.getHeight();
			float w = bw, h = bh;
			if (aspectX > 0 && aspectY > 0) {
				// Picks the largest centred box of the ratio. For a 1000x600 bitmap at 1:1, 1000 >
				// 600, so w becomes 600 and the box is (200, 0, 800, 600). The long products avoid
				// int overflow when the two sides are cross-multiplied.
				if ((long) bw * aspectY > (long) bh * aspectX) w = (float) bh * aspectX / aspectY;
				else h = (float) bw * aspectY / aspectX;
			}
			mCrop.set((bw - w) / 2, (bh - h) / 2, (bw + w) / 2, (bh + h) / 2);
		}

		private void mapBox() {
			int bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
			// Uses the smaller ratio so the whole picture fits. For a 1080x1500 view and a
			// 1000x600 bitmap, the scale is min(1.08, 2.5) = 1.08, giving 1080x648 centred at oy =
			// 426.
			mScale = Math.min((float) getWidth() / bw, (float) getHeight() / bh);
			float ox = (getWidth() - bw * mScale) / 2, oy = (getHeight() - bh * mScale) / 2;
			mShown.set(ox, oy, ox + bw * mScale, oy + bh * mScale);
			mBox.set(ox + mCrop.left * mScale, oy + mCrop.top * mScale, ox + mCrop.right * mScale, oy + mCrop.bottom * mScale);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			mapBox();
			canvas.drawBitmap(mBitmap, null, mShown, null);
			int w = getWidth(), h = getHeight();
			// Full-width strips above and below the box, then the two side strips between them, so
			// every area outside the box is dimmed exactly once.
			canvas.drawRect(0, 0, w, mBox.top, mDim);
			canvas.drawRect(0, mBox.bottom, w, h, mDim);
			canvas.drawRect(0, mBox.top, mBox.left, mBox.bottom, mDim);
			canvas.drawRect(mBox.right, mBox.top, w, mBox.bottom, mDim);
			// One paint draws both the stroked border and the filled handle, so its style is set
			// before each use.
			mBorder.setStyle(Paint.Style.STROKE);
			canvas.drawRect(mBox, mBorder);
			if (mResizable) {
				// The handle is a square 12 dp wide, centred on the box's bottom-right corner.
				float r = 6 * getResources().getDisplayMetrics().density;
				mBorder.setStyle(Paint.Style.FILL);
				canvas.drawRect(mBox.right - r, mBox.bottom - r, mBox.right + r, mBox.bottom + r, mBorder);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX(), y = event.getY();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// Remaps first, so the hit test uses the current view size and box.
					mapBox();
					float slop = 24 * getResources().getDisplayMetrics().density;
					// The 24 dp corner zone is tested before the inside test, so a touch near the
					// corner resizes rather than moves.
					if (mResizable && Math.abs(x - mBox.right) < slop && Math.abs(y - mBox.bottom) < slop) mMode = RESIZE;
					else if (mBox.contains(x, y)) mMode = MOVE;
					else mMode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					// Dividing by mScale turns the screen step into bitmap pixels; for example, 54
					// px at scale 1.08 moves the box 50 px.
					float dx = (x - mLastX) / mScale, dy = (y - mLastY) / mScale;
					if (mMode == MOVE) move(dx, dy);
					else if (mMode == RESIZE) resize(dx, dy);
					invalidate();
					break;
				// Up, cancel and any other action end the drag.
				default:
					mMode = NONE;
			}
			mLastX = x;
			mLastY = y;
			// Returning true keeps the view receiving the rest of the gesture.
			return true;
		}

		private void move(float dx, float dy) {
			// Clamps the new top-left so the box stays inside the bitmap; its size does not
			// change.
			float left = Math.max(0, Math.min(mBitmap.getWidth() - mCrop.width(), mCrop.left + dx));
			float top = Math.max(0, Math.min(mBitmap.getHeight() - mCrop.height(), mCrop.top + dy));
			mCrop.offsetTo(left, top);
		}

		/** Drags the bottom-right corner, keeping the ratio and at least 32 px a side. */
		private void resize(float dx, float dy) {
			// The largest size that still fits from the current top-left corner, which never moves
			// while resizing.
			float maxW = mBitmap.getWidth() - mCrop.left, maxH = mBitmap.getHeight() - mCrop.top;
			float w, h;
			if (mAspectX > 0 && mAspectY > 0) {
				float ratio = (float) mAspectY / mAspectX;
				// With a ratio only dx counts. For aspect 4:3 (ratio 0.75), width 400 plus dx 20
				// gives 420 by 315, capped by maxW and by maxH / 0.75.
				w = Math.min(Math.min(maxW, maxH / ratio), Math.max(32, mCrop.width() + dx));
				h = w * ratio;
			} else {
				w = Math.min(maxW, Math.max(32, mCrop.width() + dx));
				h = Math.min(maxH, Math.max(32, mCrop.height() + dy));
			}
			mCrop.right = mCrop.left + w;
			mCrop.bottom = mCrop.top + h;
		}
	}
}
