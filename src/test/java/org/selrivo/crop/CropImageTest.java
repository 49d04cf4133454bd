package org.selrivo.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.elvorio.wsy.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

	/** A 400x300 picture cropped 1:1 gives its centred 300x300 square at dest-path. */
	@Test
	public void saveWritesLargestCentredBoxOfTheRatio() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File src = new File(dir, "src.png");
		File dest = new File(dir, "out/crop.jpg");
		Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		for (int y = 0; y < 300; y++) for (int x = 0; x < 50; x++) bmp.setPixel(x, y, Color.BLUE);
		FileOutputStream fos = new FileOutputStream(src);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();

		Intent it = new Intent(RuntimeEnvironment.getApplication(), CropImage.class);
		it.putExtra("image-path", src.getPath());
		it.putExtra("dest-path", dest.getPath());
		it.putExtra("scale", true);
		it.putExtra("aspectX", 1);
		it.putExtra("aspectY", 1);
		it.putExtra("originalEnabled", false);
		CropImage act = Robolectric.buildActivity(CropImage.class, it).setup().get();
		act.findViewById(R.id.btnCropSave).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(dest.getPath(), shadowOf(act).getResultIntent().getStringExtra("image-path"));
		FileInputStream in = new FileInputStream(dest);
		Bitmap out = BitmapFactory.decodeStream(in);
		in.close();
		assertEquals(300, out.getWidth());
		assertEquals(300, out.getHeight());
		// the blue strip at x < 50 lies outside the centred square
		int left = out.getPixel(2, 150);
		assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);
	}
}
