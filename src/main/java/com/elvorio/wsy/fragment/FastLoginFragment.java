/*
 * Lets the user log in with a phone number and an SMS code. The get-code button checks the number
 * and posts request type 2. The shared `handler` reads the reply, stores `smsId` and starts a
 * 120-second countdown on `timer_handler`, which keeps the button disabled until it reaches zero.
 * The login button posts request type 67 with the phone, code, `smsId` and install id. On success
 * it stores the user globally and on disk, then `TaskGetTabInfo` fetches the tab menu and
 * `goMainActivity` replaces the host activity. A type-2 result of "-4" opens a dialog. Choosing
 * fast registration there sets `ifNew`, so the next type-2 success opens `registerActivity2`
 * instead of starting the countdown.
 */
package com.elvorio.wsy.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MainActivity;
import com.elvorio.wsy.R;
import com.elvorio.wsy.UIBaseActivity;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.registerActivity2;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

public class FastLoginFragment extends Fragment implements View.OnClickListener {
    // 定义一秒的常量
    public final long TIMER_INTERVAL = 1000;
    /**
     * Used only as the `what` code of countdown messages, not as a delay. It must stay a
     * compile-time constant because it is a `case` label in `timer_handler`.
     */
    private final int REFRESH_TIME = 1000;
    private EditText phoneEditText;
    private EditText codeEditText;
    private Button phoneButton;
    /**
     * Seconds left before the get-code button is enabled again. It is reset to 120 on each
     * successful code request and decremented once per tick.
     */
    int remainTime = 120;
    private Button loginButton;
    /**
     * Taken from each successful type-2 reply and sent back as a login parameter, so it always
     * belongs to the last code requested.
     */
    private String smsId;

    InputMethodManager imm;

    private RelativeLayout waitingBox = null;

    private UIBaseActivity thisActivity;

    private View thisFragmentView;
    /**
     * Switches how the next successful type-2 reply is handled. It is set when the user picks fast
     * registration in the dialog and cleared in `onResume`, so after returning from registration
     * the normal countdown applies again.
     */
    private boolean ifNew = false;

    public FastLoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        thisFragmentView = inflater.inflate(R.layout.fragment_fast_login, container, false);
        return thisFragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        ifNew = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending tick so the countdown chain stops once the fragment is destroyed.
        if (timer_handler != null) {
            timer_handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Runs from `onActivityCreated` because it needs both the host activity and the view inflated
     * in `onCreateView`. It caches the views and routes both buttons to this fragment's `onClick`.
     */
    private void init() {

        thisActivity = (UIBaseActivity) getActivity();
        phoneEditText = (EditText) thisFragmentView.findViewById(R.id.etPhone);
        codeEditText = (EditText) thisFragmentView.findViewById(R.id.etPass);
        phoneButton = (Button) thisFragmentView.findViewById(R.id.btnGet);
        phoneButton.setTextColor(getResources().getColor(R.color.white));
        phoneButton.setOnClickListener(this);
        loginButton = (Button) thisFragmentView.findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(this);

        waitingBox = (RelativeLayout) thisFragmentView.findViewById(R.id.section_progress);
        // Brought to front so that, when shown during a request, the progress box covers the form.
        // It stays hidden until a request starts.
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);

        imm = (InputMethodManager) thisActivity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Each `REFRESH_TIME` message decrements `remainTime`, redraws the button and reposts itself
     * one second later while time is left. For example, starting at 120, the 120th tick reaches 0,
     * `showRemainTime` re-enables the button and no further message is posted.
     */
    private Handler timer_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_TIME:
                    // Without an activity the tick is ignored and not reposted, which ends the
                    // chain.
                    if (thisActivity != null) {
                        remainTime--;
                        showRemainTime();
                        if (remainTime > 0) {
                            Message msg1 = Message.obtain();
                            msg1.what = REFRESH_TIME;
                            timer_handler.sendMessageDelayed(msg1, TIMER_INTERVAL);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * A positive count shows the seconds with the `label_miao` suffix. Zero or below restores the
     * get-code label and re-enables the button disabled when the code was sent.
     */
    private void showRemainTime() {
        if (remainTime > 0) {
            phoneButton.setText(remainTime + getString(R.string.label_miao));
        } else {
            phoneButton.setText(getString(R.string.label_duanxin_yanzheng));
            phoneButton.setEnabled(true);
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin:
                // Checks run in order: empty phone, phone rejected by `MyUtil.isMobile`, then
                // empty code. The first failure shows a toast, and no request is sent.
                if (MyUtil.isEmpty(phoneEditText.getText().toString().trim())) {
                    Toast.makeText(thisActivity, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
                } else if (!MyUtil.isMobile(phoneEditText.getText().toString().trim())) {
                    Toast.makeText(thisActivity, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
                } else if (MyUtil.isEmpty(codeEditText.getText().toString().trim())) {
                    Toast.makeText(thisActivity, getString(R.string.msg_qingshuru_yanzhengma), Toast.LENGTH_SHORT).show();
                } else {
                    if (waitingBox != null) {
                        waitingBox.setVisibility(View.VISIBLE);
                    }
                    MyHttpConnection con = new MyHttpConnection();
                    RequestParams params = new RequestParams();
                    params.put("phone", phoneEditText.getText().toString().trim());
                    params.put("smsCode", codeEditText.getText().toString().trim());
                    params.put("smsId", smsId);
                    // The install id is read from secure preferences under "wsy_getui_cid" and
                    // sent with the login.
                    String getuiid = MyUtil.readSecurePrefer(thisActivity, "wsy_getui_cid");
                    params.put("installId", getuiid);
                    params.put("platformId", "42");
                    // request type 67: log in with the SMS code
                    con.post(thisActivity, 67, params,
                            handler);
                    imm.hideSoftInputFromWindow(thisActivity.getCurrentFocus()
                            .getWindowToken(), 0);
                }
                break;
            case R.id.btnGet:
                // Requesting a code needs only a valid phone number, not a code.
                if (MyUtil.isEmpty(phoneEditText.getText().toString().trim())) {
                    Toast.makeText(thisActivity, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
                } else if (!MyUtil.isMobile(phoneEditText.getText().toString().trim())) {
                    Toast.makeText(thisActivity, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
                } else {
                    if (waitingBox != null) {
                        waitingBox.setVisibility(View.VISIBLE);
                    }
                    MyHttpConnection con = new MyHttpConnection();
                    RequestParams params = new RequestParams();
                    params.put("phone", phoneEditText.getText().toString().trim());
                    params.put("type", "2");
                    params.put("platformId", "42");
                    // request type 2: send the SMS code
                    con.post(thisActivity, 2, params,
                            handler);
                    imm.hideSoftInputFromWindow(thisActivity.getCurrentFocus()
                            .getWindowToken(), 0);
                }
                break;
        }
    }

    /**
     * Receives the replies to both request types, told apart by the "type" value in the message
     * data. A state of 1 is kept as a network error. Any other state is recomputed: 0 if the
     * content parses to a JSON object, 2 if it parses to null or throws.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int type = msg.getData().getInt("type");
            // state: 0 = ok, 1 = network error, 2 = bad content
            int state = msg.getData().getInt("state");
            String response = msg.getData().getString("content");
            JSONObject jsContentObj = null;

            // Replies that arrive after the fragment has detached are ignored, since `getString`
            // and the toasts need an attached fragment and activity.
            if (thisActivity != null && isAdded()) {
                if (state != 1) {

                    /*
                     * 还要再解析一下，JSON类型是否正确
                     */
                    try {
                        jsContentObj = JSON.parseObject(response);
                        if (jsContentObj != null) {
                            state = 0;
                        } else {
                            state = 2;
                        }
                    } catch (Exception e) {
                        state = 2;
                    }
                }
                switch (type) {
                    case 67:
                        if (waitingBox != null) {
                            waitingBox.setVisibility(View.GONE);
                        }
                        if (state == 1) {
                            Toast.makeText(thisActivity,
                                    R.string.error_msg_network, Toast.LENGTH_SHORT)
                                    .show();
                        } else if (state == 2) {
                            Toast.makeText(thisActivity,
                                    R.string.error_msg_content, Toast.LENGTH_SHORT)
                                    .show();
                        } else if (state == 0) {
                            // Only a "result" of "1" counts as success. Any other result shows the
                            // server's "msg" text.
                            String result = jsContentObj.getString("result");
                            if (result != null && result.equals("1")) {
                                ((UIBaseActivity) thisActivity).myglobal
                                        .user.setPropertys((JSONObject) jsContentObj.getJSONObject("userInfo"));
                                ((UIBaseActivity) thisActivity).myglobal.pingtaiNewCount = UtilsMe.getPinTaiMsgCount(thisActivity, ((UIBaseActivity) thisActivity).myglobal
                                        .user.getUserIdx());
                                ((UIBaseActivity) thisActivity).myglobal.user.setUserPassword(MyUtil.getStringFromObj(jsContentObj.getJSONObject("userInfo").get("userPass")));
                                MyUtil.saveUserInfo(thisActivity);
                                DBUtil.updateUser(thisActivity,
                                        ((UIBaseActivity) thisActivity).myglobal
                                                .user, true);
                                UtilsMe.setIsLogin(thisActivity, true);

                                Utils.hideKeyboard(thisActivity, phoneEditText);
                                Utils.hideKeyboard(thisActivity, codeEditText);

                                // "notDisturbMode" is stored as the opposite of the server's
                                // "isRemindMaterialMessage" value.
                                MyUtil.putBooleanPreferences(thisActivity, "notDisturbMode", !jsContentObj.getJSONObject("userInfo").getBoolean("isRemindMaterialMessage"));
                                // The screen is not left here; `TaskGetTabInfo` calls
                                // `goMainActivity` after the tab request finishes, whether or not
                                // that request succeeds.
                                new TaskGetTabInfo().execute();
                            } else {
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(thisActivity,
                                        message, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case 2:
                        if (waitingBox != null) {
                            waitingBox.setVisibility(View.GONE);
                        }
                        if (state == 1) {
                            Toast.makeText(thisActivity,
                                    R.string.error_msg_network, Toast.LENGTH_SHORT)
                                    .show();
                        } else if (state == 2) {
                            Toast.makeText(thisActivity,
                                    R.string.error_msg_content, Toast.LENGTH_SHORT)
                                    .show();
                        } else if (state == 0) {
                            String result = jsContentObj.getString("result");
                            if (result != null && result.equals("1")) {
                                // Normal path: show the server message, keep the new `smsId`,
                                // disable the button and start the countdown from 120.
                                if (ifNew == false) {
                                    String toastMsg = jsContentObj.getString("msg");
                                    Toast.makeText(thisActivity,
                                            toastMsg, Toast.LENGTH_SHORT).show();
                                    smsId = jsContentObj.getString("smsId");
                                    phoneButton.setEnabled(false);
                                    remainTime = 120;
                                    showRemainTime();
                                    Message msg1 = Message.obtain();
                                    msg1.what = REFRESH_TIME;
                                    // The first tick comes one second later, so the label shows
                                    // 120 first and then 119.
                                    timer_handler.sendMessageDelayed(msg1,
                                            TIMER_INTERVAL);
                                } else {
                                    // Fast-registration path: no countdown. `registerActivity2`
                                    // receives the trimmed phone number and the new `smsId`.
                                    smsId = jsContentObj.getString("smsId");
                                    Toast.makeText(thisActivity,
                                            getString(R.string.msg_yangzhengma_yifasong), Toast.LENGTH_SHORT)
                                            .show();
                                    Intent it = new Intent(thisActivity, registerActivity2.class);
                                    it.putExtra("phone", phoneEditText.getText()
                                            .toString().trim());
                                    it.putExtra("smsId", smsId);
                                    startActivity(it);
                                }

                            } else if ("-4".equals(result)) {
                                showNormalDialog();
                            } else {
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(thisActivity,
                                        message, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * The positive button, labelled cancel, only closes the dialog. The negative button, labelled
     * fast register, sets `ifNew` and posts a type-2 request without the "type" parameter, so its
     * reply follows the registration branch in `handler`.
     */
    private void showNormalDialog() {
        AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(thisActivity);
        normalDialog.setMessage(getString(R.string.label_fast_regeister_text));
        normalDialog.setPositiveButton(getString(R.string.label_quxiao),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        normalDialog.setNegativeButton(getString(R.string.label_fast_regeister),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ifNew = true;
                        MyHttpConnection con = new MyHttpConnection();
                        RequestParams params = new RequestParams();
                        params.put("phone", phoneEditText.getText().toString().trim());
                        params.put("platformId", "42");
                        con.post(thisActivity, 2, params,
                                handler);
                        if (waitingBox != null) {
                            waitingBox.setVisibility(View.VISIBLE);
                        }
                    }
                });
        // 显示
        normalDialog.create().show();
    }

    /**
     * Sets result 1 on the host activity and finishes it after starting `MainActivity`, so going
     * back does not return to this screen.
     */
    void goMainActivity() {

        Intent it = new Intent(thisActivity, MainActivity.class);
        startActivity(it);
        thisActivity.setResult(1);
        thisActivity.finish();
    }

    /**
     * Fetches the tab menu for the platform off the main thread. `onPostExecute` then caches it on
     * the main thread and moves on to the main screen.
     */
    private class TaskGetTabInfo extends AsyncTask<Void, Void, Void> {
        List<NameValuePair> m_paramList;
        boolean m_bIsFailed = false;
        String m_strRep = "";

        @Override
        protected void onPreExecute() {
            m_paramList = new ArrayList<NameValuePair>();
            m_paramList.add(new BasicNameValuePair("platformId", "42"));

            m_bIsFailed = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // If the request throws, `m_strRep` keeps its empty initial value.
                m_strRep = Utils.postHttpSSL(thisActivity, "http://server.example:80/YAChatManage/clientAPI/getTabMenuInfo", m_paramList);
            } catch (Exception e) {
                e.printStackTrace();
                m_bIsFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The cache is cleared first, so a failed request, a non-"1" result or a parse error
            // leaves an empty string instead of an older menu.
            UtilsMe.setTabInfoJObj(thisActivity, "");
            try {


                // Any parse failure or missing field throws here and is only logged. Navigation
                // below still happens.
                JSONObject jsonParam = JSON.parseObject(m_strRep);
                String resultStr = jsonParam.getString("result");
                if (resultStr.equals("1")) {
                    JSONObject jObj = (JSONObject) jsonParam.get("menuInfo");
                    UtilsMe.setTabInfoJObj(thisActivity, jObj.toString());

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Navigation is skipped if the fragment has detached in the meantime, since
            // `startActivity` needs an attached fragment.
            if (isAdded()) goMainActivity();
        }
    }
}
