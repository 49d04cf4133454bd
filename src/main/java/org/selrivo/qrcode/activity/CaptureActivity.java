/*
 * The camera path runs as a loop: onResume opens the camera, adds its preview and asks for one
 * frame after 500 ms; onPreviewFrame decodes that frame and, if it finds no QR, asks for another
 * 300 ms later, so at most one request is pending. onPause cancels that request and releases the
 * camera. A picked album image is decoded in onActivityResult. Both paths end in onResult, which
 * reads kind and idx from the text and picks the screen to open.
 */
package org.selrivo.qrcode.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.GlobalConst;
import com.elvorio.wsy.R;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.qun.QunZhiliaoActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.selrivo.video.CameraPreview;

/**
 * QR scanner. It decodes the camera's preview frames, or a picture picked from the album, with
 * zxing. A QR of the app (UtilsMe.getQrcodeUrl: ".../checkQRCodeUrl?...kind=K&idx=N") opens what
 * it names: kind 2 (QRCORD_WODE) that user's profile, kind 3 or 4 that team or chat-room group;
 * the download QRs (kinds 0, 1) and other links open in the browser, and plain text is shown.
 */
public class CaptureActivity extends Activity implements View.OnClickListener, Camera.PreviewCallback {

	private static final int REQ_PICK_IMAGE = 1;
	/**
	 * Longest side, in pixels, a picked image is scaled down to before decoding.
	 */
	private static final int MAX_SIDE = 1024;

	private Camera mCamera;
	private TextView tvHint;
	private final Handler mHandler = new Handler();
	/**
	 * Runs on the main thread; it does nothing when no camera is open.
	 */
	private final Runnable mNextFrame = new Runnable() {
		@Override
		public void run() {
			if (mCamera != null) mCamera.setOneShotPreviewCallback(CaptureActivity.this);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selrivo_capture);
		tvHint = (TextView) findViewById(R.id.tvCaptureHint);
		findViewById(R.id.btnCaptureBack).setOnClickListener(this);
		findViewById(R.id.btnCaptureAlbum).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Fails or gives null when there is no usable back camera, leaving only the album
			// button.
			mCamera = Camera.open();
		} catch (Exception e) {
			mCamera = null;
		}
		if (mCamera == null) {
			tvHint.setText("相机不可用，请从相册选取二维码图片");
			return;
		}
		mCamera.setDisplayOrientation(90);
		FrameLayout preview = (FrameLayout) findViewById(R.id.flCapturePreview);
		// Clears the preview left from an earlier resume, so previews do not stack.
		preview.removeAllViews();
		preview.addView(new CameraPreview(this, mCamera));
		mHandler.postDelayed(mNextFrame, 500);
	}

	@Override
	protected void onPause() {
		// Cancelled first, so no frame request runs against a released camera.
		mHandler.removeCallbacks(mNextFrame);
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnCaptureAlbum) {
			Intent it = new Intent(Intent.ACTION_PICK);
			it.setType("image/*");
			startActivityForResult(it, REQ_PICK_IMAGE);
		} else {
			finish();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text = decode(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false));
		// A successful decode opens the result and closes the activity, so no further frame is
		// requested.
		if (text != null) onResult(text);
		else mHandler.postDelayed(mNextFrame, 300);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, cancelled picks and results without a URI are ignored.
		if (requestCode != REQ_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
		String text = null;
		try {
			Bitmap bitmap = loadBitmap(data.getData());
			if (bitmap != null) {
				int w = bitmap.getWidth(), h = bitmap.getHeight();
				int[] pixels = new int[w * h];
				bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
				// Any exception while loading or reading the picture leaves text null, and the
				// user gets the "no QR" toast.
				text = decode(new RGBLuminanceSource(w, h, pixels));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (text == null) Toast.makeText(this, "未发现二维码", Toast.LENGTH_SHORT).show();
		else onResult(text);
	}

	private Bitmap loadBitmap(Uri uri) throws Exception {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the image size; the stream is used up by it, so it is opened
		// again for the real decode.
		opts.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, opts);
		in.close();
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) sample *= 2;
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		in = getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
		in.close();
		return bitmap;
	}

	/** The text of the QR code in the image, or null when there is none. */
	static String decode(LuminanceSource source) {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// TRY_HARDER makes zxing search more thoroughly at some cost in speed.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			// Any ReaderException, such as no code found or a bad checksum, ends as null.
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	private void onResult(String text) {
		// Percent-decoding lets an encoded link still match; query holds the text from
		// checkQRCodeUrl onward, so only parameters after it are read.
		String decoded = Uri.decode(text);
		int at = decoded.indexOf("checkQRCodeUrl");
		String query = at < 0 ? null : decoded.substring(at);
		// A missing parameter gives -1, so kind matches no constant and idx fails the positive
		// check. Example: "...checkQRCodeUrl?kind=2&idx=15" gives kind 2 and idx 15.
		int kind = query == null ? -1 : (int) number(query, "kind");
		long idx = query == null ? 0 : number(query, "idx");

		Intent it;
		if (kind == GlobalConst.QRCORD_WODE && idx > 0) {
			it = new Intent(this, YonghuZhiliaoActivity.class);
			it.putExtra("IT_KEY_IDX", idx);
		} else if ((kind == GlobalConst.QRCORD_TUANDAI || kind == GlobalConst.QRCORD_LIAOTIANSHI) && idx > 0) {
			it = new Intent(this, QunZhiliaoActivity.class);
			// QunZhiliaoActivity's group type: 0 team group, 1 chat room.
			it.putExtra("IT_KEY_FROME_TYPE", kind == GlobalConst.QRCORD_TUANDAI ? 0 : 1);
			it.putExtra("IT_KEY_IDX", idx);
			it.putExtra("IT_KEY_PAGE_TYPE", false);
		} else if (text.startsWith("http://") || text.startsWith("https://")) {
			it = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
		} else {
			// Plain text is only shown in a toast; the activity closes on every path.
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		startActivity(it);
		finish();
	}

	private static long number(String query, String name) {
		// The name must follow "?" or "&", so "kind" inside a longer name does not match; the
		// first match wins.
		Matcher m = Pattern.compile("[?&]" + name + "=(\\d+)").matcher(query);
		return m.find() ? Long.parseLong(m.group(1)) : -1;
	}
}
