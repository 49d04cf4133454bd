package org.selrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import backend.Backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.AppTestBase;
import com.loopj.android.http.RequestParams;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Code 1 (login) through MyHttpConnection: the reply Bundle that every screen's handler reads. */
public class MyHttpConnectionTest extends AppTestBase {

    private Bundle login(String phone, String pass) {
        final Bundle[] reply = new Bundle[1];
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("pass", pass);
        params.put("installId", "cid-1");
        params.put("platformId", "42");
        new MyHttpConnection().post(app, 1, params, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = msg.getData();
            }
        });
        waitUntil("the reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reply[0] != null;
            }
        });
        assertEquals(1, reply[0].getInt("type"));
        return reply[0];
    }

    @Test
    public void loginRepliesWithTheUserOrTheServersRefusalOrANetworkFailure() {
        backend.store.addUser("13800000002", "李四", md5("right"));

        Bundle ok = login("13800000002", md5("right"));
        assertEquals(0, ok.getInt("state"));
        JSONObject body = JSON.parseObject(ok.getString("content"));
        assertEquals("1", body.getString("result"));
        assertEquals("李四", body.getJSONObject("userInfo").getString("userName"));
        assertTrue(body.getJSONObject("userInfo").getString("userToken").length() > 0);

        Bundle refused = login("13800000002", md5("wrong"));
        assertEquals(0, refused.getInt("state"));
        body = JSON.parseObject(refused.getString("content"));
        assertTrue(!"1".equals(body.getString("result")));
        assertTrue(body.getString("msg").length() > 0);

        Backend.stop();
        try {
            Bundle down = login("13800000002", md5("right"));
            assertEquals(1, down.getInt("state"));
            assertEquals("", down.getString("content"));
        } finally {
            Backend.start();
        }
    }
}
