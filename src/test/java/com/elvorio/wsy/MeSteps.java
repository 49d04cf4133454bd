package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elvorio.wsy.wode.WodeMainActivity;

import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The user's steps on the 我 tab and the screens behind it (profile and settings tests). */
abstract class MeSteps extends AppTestBase {

    /**
     * Tab 3 is the 我 tab here; the cast holds only while that tab hosts WodeMainActivity.
     */
    static WodeMainActivity meTab(MainActivity main) {
        main.getTabHost().setCurrentTab(3);
        return (WodeMainActivity) main.getCurrentActivity();
    }

    /** What Android does when the screen above a comes back to it. */
    static void resume(Activity a) {
        // The resume runs directly, so a screen that refreshes in onResume re-reads its data.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen lay out (a frame), then taps the view id of a. */
    static <A extends Activity> A click(A a, int id) {
        // Runs 20 ms of the main looper so that posted layout work is done before the view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        tap(a.findViewById(id));
        return a;
    }

    static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user taps the field (it takes the focus) and types. */
    static void type(Activity a, int id, String text) {
        View field = a.findViewById(id);
        field.requestFocus();
        // requestFocus alone does not change what the shadow reports, so code asking the activity
        // for its focused view would not see this field.
        shadowOf(a).setCurrentFocus(field);
        ((TextView) field).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void toast(String text) {
        waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Callable<Boolean> finished(Activity a) {
        return a::isFinishing;
    }

    /**
     * Waits until done has finished and hands its result to the activity that started it, as a
     * copy (Android parcels it between activities).
     */
    static void returnTo(Activity to, Activity done) {
        waitUntil(done.getClass().getSimpleName() + " to finish", finished(done));
        Intent data = shadowOf(done).getResultIntent();
        if (data != null) {
            // The result goes through a Parcel so the receiver gets a copy. Changes either
            // activity makes to its Intent afterwards do not reach the other.
            Parcel p = Parcel.obtain();
            data.writeToParcel(p, 0);
            p.setDataPosition(0);
            data = Intent.CREATOR.createFromParcel(p);
            p.recycle();
        }
        // receiveResult finds the request by the Intent that started done, so done must have been
        // started from to.
        shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of list whose view textId shows name, once the list holds it. */
    static void tapRow(ListView list, int textId, String name) {
        // An array, so the lambda can store the found row.
        int[] at = {-1};
        waitUntil("the row " + name, () -> {
            // A ListView that is not attached to a window has no children until it is measured and
            // laid out. Only rows that fit in 20000 px get views. If several rows show name, the
            // last one wins.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 20000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = (TextView) list.getChildAt(i).findViewById(textId);
                if (t != null && name.equals(t.getText().toString())) at[0] = i;
            }
            return at[0] >= 0;
        });
        // The child index is relative to the first visible row, so the adapter position adds that
        // row's position.
        int pos = list.getFirstVisiblePosition() + at[0];
        list.performItemClick(list.getChildAt(at[0]), pos, list.getAdapter().getItemId(pos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A small PNG, as the gallery would hand it over. */
    static byte[] picture() throws Exception {
        // Real PNG bytes, so the decoding, cropping and uploading code reads a valid image.
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** In the photo sheet that from opened: 从手机相册选择, then the gallery hands back data. */
    void pickPicture(Activity from, byte[] data) throws Exception {
        ActionSheet2Activity sheet = next(from, ActionSheet2Activity.class);
        tap(sheet.findViewById(R.id.contentLayout).findViewWithTag("1001"));
        // The sheet's result must be delivered before the gallery Intent is taken from from.
        returnTo(from, sheet);
        Intent pick = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File file = new File(app.getCacheDir(), "gallery.png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        // The gallery answers the pick request with a file: Uri to the bytes in the cache
        // directory.
        shadowOf(from).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
