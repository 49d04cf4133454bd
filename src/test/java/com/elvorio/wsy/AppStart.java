package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Store;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * The start command (README, "Run the app"): runs the launcher activity with the backend stand-in
 * as Android would and follows it to the screen that waits for the user, printing its class and
 * visible texts and writing its picture to target/start-*.png. -Dstart.run=first: a fresh install
 * (welcome pages, then their start button); later: a saved account logs in silently.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestBase {

    /**
     * Runs the start test without a build tool. Failures print their traces to stderr, and the
     * exit code is 0 only when it passed.
     */
    public static void main(String[] args) {
        Result r = new JUnitCore().run(AppStart.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Any value other than "later" takes the fresh-install path.
        String run = System.getProperty("start.run", "first");
        MainActivity main;
        if (run.equals("later")) {
            Store.User u = user("13800000001", "张三");
            // Prints the login so it can be typed again. The password is "pass" plus the phone's
            // last digit, here "pass1".
            System.out.println("later run: the saved account is phone " + u.phone + ", password " + pass(u.phone));
            main = startLoggedIn(u);
        } else {
            final splashActivity splash = Robolectric.buildActivity(splashActivity.class).setup().get();
            show(splash, "first-welcome");
            final ViewPager pager = (ViewPager) splash.findViewById(R.id.pagerWelcome);
            // Jumps to the last welcome page without animation, so its start section can become
            // shown.
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            final View[] go = new View[1];
            waitUntil("the last welcome page", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The pager keeps neighbouring pages as children, so only the page whose
                    // secStart is shown gives the button.
                    for (int i = 0; i < pager.getChildCount(); i++) {
                        if (pager.getChildAt(i).findViewById(R.id.secStart).isShown()) go[0] = pager.getChildAt(i).findViewById(R.id.tvWelcomeStart);
                    }
                    return go[0] != null;
                }
            });
            System.out.println("tap " + ((TextView) go[0]).getText());
            go[0].performClick();
            main = afterSplash(splash);
        }
        assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
        System.out.println("tab " + main.getTabHost().getCurrentTab() + ": " + main.getCurrentActivity().getClass().getName());
        show(main, run + "-main");
    }

    /** Splash goes to the advert (when its image loaded), which counts down to the tabs, or to the tabs. */
    private static MainActivity afterSplash(final splashActivity splash) {
        waitUntil("the next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // Peeks rather than takes the intent, so next() can still take it.
        if (shadowOf(splash).peekNextStartedActivity().getComponent().getClassName().equals(GonggaoActivity.class.getName())) {
            return next(next(splash, GonggaoActivity.class), MainActivity.class);
        }
        return next(splash, MainActivity.class);
    }

    /** Prints the screen's class and visible texts and writes its picture. */
    private static void show(Activity a, String name) throws Exception {
        // The condition holds at once, so this only idles the main looper, running pending work
        // before the picture.
        waitUntil("the screen to settle", () -> true);
        View decor = a.getWindow().getDecorView();
        System.out.println("screen: " + a.getClass().getName());
        texts(decor);
        // The decor view is laid out at 360x640dp, xhdpi, so the bitmap is 720x1280 pixels.
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        File f = new File("target/start-" + name + ".png");
        try (OutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + f.getAbsolutePath());
    }

    private static void texts(View v) {
        // Hidden subtrees are skipped entirely, and empty texts are not printed.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
        }
    }
}
