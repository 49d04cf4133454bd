package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import backend.Backend;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.selrivo.MD5Util;
import org.selrivo.MyGlobal;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Base of the tests that run the app: the backend stand-in of this JVM, emptied before each
 * test, and waits that let the app's background work (loopj, AsyncTask, image loads) finish
 * while the main looper and its clock move on.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

    protected Backend backend;
    protected MyGlobal app;

    @Before
    public void startBackend() {
        backend = Backend.start();
        backend.reset();
        app = (MyGlobal) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE);
    }

    /** Runs the main looper (its clock following real time) until the condition holds. */
    protected static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
        } catch (RuntimeException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity that from starts next, checks its class and runs it. */
    protected static <A extends Activity> A next(final Activity from, Class<A> cls) {
        final Intent[] it = new Intent[1];
        waitUntil(cls.getSimpleName() + " to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (it[0] = shadowOf(from).getNextStartedActivity()) != null;
            }
        });
        assertNotNull(it[0].getComponent());
        assertEquals(cls.getName(), it[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, it[0]).setup().get();
    }

    protected static String md5(String s) {
        return MD5Util.MD5LC(s);
    }
}
