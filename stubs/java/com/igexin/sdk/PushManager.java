// Stand-in for Getui's PushManager, the client of the Getui push service. The service itself is not
// rebuilt; this stand-in still carries the app's messages, from the backend stand-in to the app:
// - initialize() gives this install a client id: made once, kept in the SharedPreferences file
//   "getui_stub" (key "cid"), so it stays the same across restarts. It starts the app's push service
//   class and hands the client id to the registered GTIntentService (onReceiveClientId), once per
//   initialize(), as soon as both initialize() and registerPushIntentService() have been called.
// - Once initialized, a background thread pulls every 2 s (system property getui.pull.interval, in
//   ms; 0 or less turns the thread off): POST getui.pull.url (default
//   http://server.example:80/YAChatManage/push/pull) with the form cid=<client id> answers
//   {"result":"1","list":[{"taskId":..,"messageId":..,"payload":"<string>"}]}, and each message is
//   handed to the registered GTIntentService (onReceiveMessageData). pullNow() pulls once at once.
// Events reach the service as Android would deliver them: context.startService with an Intent for
// the registered class, started on the main thread. The service turns the Intent into the callback.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class PushManager {
	static final String EXTRA_EVENT = "gt_event";
	static final String EVENT_CID = "cid";
	static final String EVENT_MESSAGE = "message";
	static final String EXTRA_CID = "gt_cid";
	static final String EXTRA_APPID = "gt_appid";
	static final String EXTRA_TASK_ID = "gt_task_id";
	static final String EXTRA_MESSAGE_ID = "gt_message_id";
	static final String EXTRA_PAYLOAD = "gt_payload";

	private static final String TAG = "PushManager";
	private static final PushManager INSTANCE = new PushManager();

	private volatile Context appContext;
	private volatile String clientId;
	private volatile Class<? extends GTIntentService> intentService;
	private boolean cidPending;
	private Thread poller;

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context, Class userPushService) {
		Context app = context.getApplicationContext();
		SharedPreferences prefs = app.getSharedPreferences("getui_stub", Context.MODE_PRIVATE);
		String cid = prefs.getString("cid", null);
		if (cid == null) {
			cid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("cid", cid).commit();
		}
		appContext = app;
		clientId = cid;
		if (userPushService != null) {
			start(app, new Intent(app, userPushService));
		}
		synchronized (this) {
			cidPending = true;
		}
		deliverClientId();
		startPolling();
	}

	public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
		intentService = service;
		deliverClientId();
	}

	public boolean sendFeedbackMessage(Context context, String taskId, String msgId, int actionId) {
		Log.i(TAG, "feedback " + actionId + " for task " + taskId + ", message " + msgId);
		return clientId != null;
	}

	/**
	 * Pulls this client's waiting messages from the backend once and hands each to the registered
	 * GTIntentService. Returns how many were handed on, or -1 if the pull failed. It does network
	 * work: on a device call it off the main thread.
	 */
	public int pullNow(Context context) {
		String cid = clientId;
		Class<? extends GTIntentService> service = intentService;
		if (cid == null || service == null) return 0;
		Context app = context.getApplicationContext();
		try {
			JSONObject reply = new JSONObject(post(System.getProperty("getui.pull.url",
					"http://server.example:80/YAChatManage/push/pull"), "cid=" + URLEncoder.encode(cid, "UTF-8")));
			if (!"1".equals(reply.optString("result"))) return 0;
			JSONArray list = reply.optJSONArray("list");
			int n = list == null ? 0 : list.length();
			for (int i = 0; i < n; i++) {
				JSONObject m = list.getJSONObject(i);
				Intent it = eventIntent(app, service, EVENT_MESSAGE, cid);
				it.putExtra(EXTRA_TASK_ID, m.optString("taskId"));
				it.putExtra(EXTRA_MESSAGE_ID, m.optString("messageId"));
				it.putExtra(EXTRA_PAYLOAD, m.optString("payload").getBytes("UTF-8"));
				start(app, it);
			}
			return n;
		} catch (Exception e) {
			Log.w(TAG, "pull failed", e);
			return -1;
		}
	}

	private void deliverClientId() {
		Context app = appContext;
		Class<? extends GTIntentService> service = intentService;
		synchronized (this) {
			if (!cidPending || app == null || service == null) return;
			cidPending = false;
		}
		start(app, eventIntent(app, service, EVENT_CID, clientId));
	}

	private synchronized void startPolling() {
		final long interval = Long.getLong("getui.pull.interval", 2000L);
		if (poller != null || interval <= 0) return;
		poller = new Thread("getui-pull") {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						return;
					}
					Context app = appContext;
					if (app != null) pullNow(app);
				}
			}
		};
		poller.setDaemon(true);
		poller.start();
	}

	private static Intent eventIntent(Context app, Class<?> service, String event, String cid) {
		Intent it = new Intent(app, service);
		it.putExtra(EXTRA_EVENT, event);
		it.putExtra(EXTRA_CID, cid);
		try {
			ApplicationInfo ai = app.getPackageManager().getApplicationInfo(app.getPackageName(),
					PackageManager.GET_META_DATA);
			if (ai.metaData != null) it.putExtra(EXTRA_APPID, ai.metaData.getString("PUSH_APPID"));
		} catch (PackageManager.NameNotFoundException e) {
			// no app id declared
		}
		return it;
	}

	private static void start(final Context app, final Intent it) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					start(app, it);
				}
			});
			return;
		}
		try {
			app.startService(it);
		} catch (RuntimeException e) {
			Log.w(TAG, "cannot start " + it.getComponent(), e);
		}
	}

	private static String post(String url, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			InputStream in = con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int r; (r = in.read(b)) > 0; ) buf.write(b, 0, r);
			in.close();
			return buf.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}
}
