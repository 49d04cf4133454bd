/*
 * Lets the signed-in user set a new password using an SMS code sent to their stored phone number.
 * Tapping the get-code button posts a send request (type 2). When the reply succeeds, the handler
 * keeps the returned smsId and starts a countdown on timer_handler that disables that button and
 * relabels it once a second. Tapping confirm checks the inputs locally, then posts the phone, a
 * hash of the new password, the code and the kept smsId (type 4). On success the handler saves the
 * new hash, clears web cookies and the saved password, logs out and closes the screen.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.tencent.smtt.sdk.CookieSyncManager;

import org.selrivo.MD5Util;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

public class ForgetPasswordActivity extends UIBaseActivity {
    /**
     * 每隔一秒刷新时间
     */
    public final long TIMER_INTERVAL = 1000;
    /**
     * Used only as the message id for countdown ticks; the tick delay comes from TIMER_INTERVAL.
     */
    private final int REFRESH_TIME = 1000;

    InputMethodManager imm;
    Button btnGet;
    EditText etCode, etPassword, etPassConfirm;

    /**
     * Filled only by a successful code request and sent back with the confirm request, so it is
     * null until a code has been sent.
     */
    private String smsId;

    /**
     * Read once in onCreate from the global user, so the global user must be loaded before this
     * screen opens.
     */
    private String userPhone;
    /**
     * 剩余的刷新时间
     */
    int remainTime = 120;

    /**
     * Self-scheduling countdown: each tick lowers remainTime, redraws the button, and posts the
     * next tick only while time is left. Starting from 120, the 120th tick reaches 0, so
     * showRemainTime re-enables the button and no further message is posted.
     */
    private Handler timer_handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_TIME:
                    // Once the context is gone the tick neither redraws nor reschedules, which
                    // also ends the chain.
                    if (mContext == null) {
                        break;
                    }
                    // 刷新时间
                    remainTime--;
                    showRemainTime();
                    if (remainTime > 0) {
                        Message message = Message.obtain();
                        message.what = REFRESH_TIME;
                        // A delayed message rather than a loop keeps the main thread free between
                        // ticks.
                        timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        userPhone = myglobal.user.getUserPhone();

        // The local variable first wires the get-code button and is then reused for the confirm
        // button, so both clicks reach onClick.
        Button btnOK = (Button) findViewById(R.id.btnGet);
        btnOK.setOnClickListener(this);
        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(this);
        RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        TextView tvUser = (TextView) findViewById(R.id.activity_userphone_tv);
        tvUser.setText(userPhone);

        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        // The progress overlay stays hidden until a request starts, and bringToFront makes it
        // cover the form when shown.
        waitingBox.setVisibility(View.GONE);

        etCode = (EditText) findViewById(R.id.etCode);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etPassConfirm = (EditText) findViewById(R.id.etPassConfirm);

        btnGet = (Button) findViewById(R.id.btnGet);
        btnGet.setTextColor(getResources().getColor(R.color.white));

        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_wangji_mima);

        // By this point btnOK refers to the confirm button because of the reassignment above.
        btnOK.setText(R.string.label_queren_xiugai);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer_handler != null) {
            // Dropping all pending messages stops the countdown chain after the screen is
            // destroyed.
            timer_handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGet:
            {
                // The overlay is hidden again in the handler's type 2 branch, whatever the
                // outcome.
                if (waitingBox != null) waitingBox.setVisibility(View.VISIBLE);
                MyHttpConnection conn = new MyHttpConnection();
                RequestParams params = new RequestParams();
                params.put("phone", userPhone);
                params.put("platformId", "42");
                params.put("sendType", "300");

                // The 2 passed here is the type the reply handler switches on for this request.
                conn.post(this, 2, params, handler);
                break;
            }
            case R.id.btnOK:
            {
                //check
                if (MyUtil.isEmpty(etCode.getText().toString())) {
                    Toast.makeText(mContext, getString(R.string.msg_qingshuru_yanzhengma), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (MyUtil.isEmpty(etPassword.getText().toString())) {
                    Toast.makeText(mContext, getString(R.string.msg_qingshuru_mima), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!etPassword.getText().toString().equals(etPassConfirm.getText().toString())) {
                    Toast.makeText(mContext, getString(R.string.msg_ninshurudemima_buyidao), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The length check comes after the match check, so mismatched passwords report the
                // mismatch first.
                if (etPassword.getText().toString().length() < 6) {
                    Toast.makeText(mContext, getString(R.string.msg_min_password), Toast.LENGTH_SHORT).show();
                    return;
                }
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                // tell server
                MyHttpConnection conn = new MyHttpConnection();
                RequestParams params = new RequestParams();
                params.put("phone", userPhone);
                // Only the MD5Util.MD5LC hash of the password goes into the request; the plain
                // text is not sent.
                params.put("pass", MD5Util.MD5LC(etPassword.getText().toString()));
                params.put("smsCode", etCode.getText().toString());
                // Sends the id from the latest successful code request.
                params.put("smsId", smsId);
                params.put("platformId", "42");

                // Type 4 selects the confirm branch in the handler.
                conn.post(this, 4, params, handler);
                if (waitingBox != null) waitingBox.setVisibility(View.VISIBLE);

                break;
            }
            case R.id.btnBack:
                // The guard avoids asking for a window token when no view has focus.
                if (getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                finish();
                break;
        }
    }

    /**
     * Handles replies from both requests. A state of 1 stays a network error. Any other state is
     * parsed: a body that parses to an object becomes 0, and a body that is null or fails to parse
     * becomes 2 (content error).
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String response = msg.getData().getString("content");
            // Replies that arrive after the screen has lost its context are dropped.
            if (mContext == null) {
                return;
            }
            // 0: 成功, 1: 网络错误, 2: 内容错误
            int parse_state = state;
            JSONObject jsContentObj = null;
            // A state other than 1 is overwritten by the parse result, so only the body decides
            // success.
            if (state != 1) {
                parse_state = 2;
                try {
                    jsContentObj = JSON.parseObject(response);
                    if (jsContentObj != null) {
                        parse_state = 0;
                    } else {
                        parse_state = 2;
                    }
                } catch (Exception e) {
                    parse_state = 2;
                }
            }
            switch (type) {
                case 2:
                    if (waitingBox != null) waitingBox.setVisibility(View.GONE);
                    if (parse_state == 1) {
                        Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                    } else if (parse_state == 2) {
                        Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                    } else if (parse_state == 0) {
                        //处理返回信息
                        String result = jsContentObj.getString(GlobalConst._STATUS);
                        // The result field is compared as the string RESULT_OK, so only that exact
                        // value starts the countdown; any other value just shows the server's
                        // message.
                        if (result != null && result.equals(GlobalConst.RESULT_OK)) {
                            smsId = jsContentObj.getString("smsId");
                            String message = jsContentObj.getString(GlobalConst._MSG);
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

                            // Disables the button and restarts from 120, so the first relabel to
                            // 119 comes one second later.
                            btnGet.setEnabled(false);
                            remainTime = 120;
                            showRemainTime();
                            Message msg_brithday = Message.obtain();
                            msg_brithday.what = REFRESH_TIME;
                            timer_handler.sendMessageDelayed(msg_brithday, TIMER_INTERVAL);
                        } else {
                            String message = jsContentObj.getString(GlobalConst._MSG);
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 4:
                    if (waitingBox != null) waitingBox.setVisibility(View.GONE);
                    if (parse_state == 1) {
                        Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                    } else if (parse_state == 2) {
                        Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                    } else if (parse_state == 0) {
                        //处理返回信息
                        String result = jsContentObj.getString(GlobalConst._STATUS);
                        // Only an exact RESULT_OK here commits the new password locally.
                        if (result != null && result.equals(GlobalConst.RESULT_OK)) {
                            String message = jsContentObj.getString(GlobalConst._MSG);
                            Toast.makeText(mContext, message + "，请重新登录", Toast.LENGTH_SHORT).show();
                            // The same hash that was sent to the server is stored on the global
                            // user.
                            myglobal.user.setUserPassword(MD5Util.MD5LC(etPassword.getText().toString()));
                            DBUtil.updateUserPass(mContext, myglobal.user.getUserIdx(), myglobal.user.getUserPassword());
                            // The new hash is saved to the database and to preferences before
                            // clearUserPassword and processLogout run.
                            MyUtil.saveUserPasswordInfo(mContext);
                            // webview页面退出登录
                            CookieSyncManager.createInstance(mContext);
                            // Clears the cookies held by the system WebView cookie store, which
                            // signs web pages out.
                            CookieManager.getInstance().removeAllCookie();

                            MyUtil.clearUserPassword(mContext);
                            MyUtil.processLogout(mContext);
                            // Closes the screen only after logout has been started.
                            finish();
                        } else {
                            String message = jsContentObj.getString(GlobalConst._MSG);
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * A positive count shows the seconds followed by the seconds label, e.g. 45 gives "45" plus
     * label_miao. At zero it restores the get-code label and re-enables the button.
     */
    private void showRemainTime() {
        if (remainTime > 0) {
            btnGet.setText(remainTime + getString(R.string.label_miao));
        } else {
            btnGet.setText(getString(R.string.label_duanxin_yanzheng));
            btnGet.setEnabled(true);
        }
    }
}
