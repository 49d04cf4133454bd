package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import backend.Backend;
import backend.Store;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.selrivo.MD5Util;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.getui.GetuiPushIntentService;
import org.selrivo.getui.GetuiPushService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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
        // the support library's LocalBroadcastManager would outlive the test, with its receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = (MyGlobal) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE);
        // the app's own permission, held once installed: MainActivity's receiver asks it of senders
        shadowOf(app).grantPermissions(Manifest.permission.meimeigongxiang);
        // the image loader outlives a test, with an earlier test's caches and downloads still
        // running: this test's app gets one of its own, as MyGlobal makes it (now with the
        // storage permission, as on a later start)
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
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

    /** The screen comes to the front again with the network down: its refresh fails. */
    protected void resumeOffline(Activity a) {
        Backend.stop();
        try {
            new Instrumentation().callActivityOnResume(a);
            waitUntil("the network error", () -> app.getString(R.string.result_error_network).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            backend = Backend.start();
        }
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

    /** A user of the backend, made as register would (password "pass" + phone's last digit). */
    protected Store.User user(String phone, String name) {
        return backend.store.addUser(phone, name, md5(pass(phone)));
    }

    protected static String pass(String phone) {
        return "pass" + phone.substring(phone.length() - 1);
    }

    /**
     * The app's start from the launcher with an account that an earlier run saved:
     * splash logs in silently, then the advert, if its image loaded, leads to the main tabs.
     */
    protected MainActivity startLoggedIn(Store.User u) {
        // what an earlier run left: the account
        app.user.setUserPhone(u.phone);
        app.user.setUserPassword(u.passMd5);
        MyUtil.saveUserInfo(app);
        return startApp();
    }

    /** The app's start from the launcher on a later run, as a guest unless an account was saved. */
    protected MainActivity startApp() {
        // what an earlier run left: the welcome pages seen, the push client id
        MyUtil.saveCurrentVersion(app);
        PushManager.getInstance().initialize(app, GetuiPushService.class);
        PushManager.getInstance().registerPushIntentService(app, GetuiPushIntentService.class);
        runPushService();
        final splashActivity splash = Robolectric.buildActivity(splashActivity.class).setup().get();
        runPushService();
        final Intent[] it = new Intent[1];
        waitUntil("the screen after splash", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (it[0] = shadowOf(splash).peekNextStartedActivity()) != null;
            }
        });
        if (it[0].getComponent().getClassName().equals(GonggaoActivity.class.getName())) {
            return next(next(splash, GonggaoActivity.class), MainActivity.class);
        }
        return next(splash, MainActivity.class);
    }

    /** Runs the push service for each event the push stand-in started it with, as Android would. */
    protected void runPushService() {
        Intent it;
        int id = 0;
        while ((it = shadowOf(app).getNextStartedService()) != null) {
            if (it.getComponent() != null && it.getComponent().getClassName().equals(GetuiPushIntentService.class.getName())) {
                Robolectric.buildService(GetuiPushIntentService.class, it).create().startCommand(0, ++id);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the app what the backend pushed to it, as the push service's connection would. */
    protected void deliverPushes() {
        PushManager.getInstance().pullNow(app);
        shadowOf(Looper.getMainLooper()).idle();
        runPushService();
    }

    /** Another device's call to the backend: POST clientAPI/name with the given key, value pairs. */
    protected static JSONObject call(String name, String... keyValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < keyValues.length; i += 2) {
                if (form.length() > 0) form.append('&');
                form.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(
                    "http://server.example:80/YAChatManage/clientAPI/" + name).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = c.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            in.close();
            return JSON.parseObject(body.toString("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs u in on another device (its own push client id) and returns that device's token. */
    protected static String tokenOn(String device, Store.User u) {
        JSONObject r = call("login", "phone", u.phone, "pass", u.passMd5, "installId", device, "platformId", "42");
        assertEquals(r.toJSONString(), "1", r.getString("result"));
        return r.getJSONObject("userInfo").getString("userToken");
    }
}
