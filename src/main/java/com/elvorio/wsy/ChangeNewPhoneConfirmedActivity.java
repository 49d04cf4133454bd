/*
 * Runs the second step of a phone-number change: the user types a new number, asks for an SMS code
 * for it, then submits the code to move the account to that number. onClick checks the fields and
 * posts request 2 or 48 through MyHttpConnection, with handler receiving the reply. For each
 * reply, handler works out a state. After a successful code reply it keeps smsId and starts the
 * 120-second countdown that timer_handler runs on btnGet. A successful request 48 stores the new
 * number locally, clears cookies and the saved password, logs out and closes the screen.
 */
package com.elvorio.wsy;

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

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

public class ChangeNewPhoneConfirmedActivity extends UIBaseActivity{
    /**
     * Delay in milliseconds between countdown ticks; REFRESH_TIME below is only the Message.what
     * code that marks a tick, not a delay.
     */
    public static final long TIMER_INTERVAL = 1000;
    private final static int REFRESH_TIME = 1000;
    /**
     * Seconds left before btnGet can be used again; set back to 120 on every successful code
     * reply.
     */
    int remainTime = 120;
    Button btnGet;
    EditText etPhone,etCode;
    InputMethodManager imm;
    /**
     * Stays null until a code reply with result "1" arrives; it is then sent as smsId in request
     * 48.
     */
    private String smsId;



    /**
     * Each tick message takes one second off, redraws the button and schedules the next tick while
     * time remains, so a single chain of 120 messages one second apart runs the count from 120
     * down to 0.
     */
    private Handler timer_handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_TIME: {
                    // Ends the chain without scheduling another tick once the context is gone.
                    if(mContext==null)break;
                    remainTime--;
                    showRemainTime();
                    // With remainTime at 1, the decrement gives 0, showRemainTime re-enables the
                    // button and no further tick is sent.
                    if (remainTime > 0) {
                        Message message = Message.obtain();
                        message.what = REFRESH_TIME;
                        timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Receives the replies to the posts made in onClick; type carries the request code that was
     * passed to post, so case 2 and case 48 each handle their own request.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            int type, state;
            String response;
            String result,message;
            JSONObject jsContentObj = null;
            type = msg.getData().getInt("type");
            state = msg.getData().getInt("state");
            response = msg.getData().getString("content");
            // Returns before touching any views when the context is gone.
            if(mContext==null)return;
            // state: 0 = success, 1 = network error, 2 = content error
            try {
                // Any incoming state other than 1 is judged again by parsing: a JSON object gives
                // 0, while a null result or a parse exception leaves 2. For example, state 0 with
                // a non-JSON body ends as 2, and state 1 stays 1 whatever the body.
                if(state != 1){
                    state = 2;
                    jsContentObj = JSON.parseObject(response);
                    if(jsContentObj !=null) state = 0;
                    else state = 2;
                }
            } catch(Exception e) {
            }

            switch (type) {     //获取验证码
                case 2:
                    hideWaitingView();
                    if (state == 1) {
                        Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                    } else if (state == 2) {
                        Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                    } else if (state == 0) {
                        // Only the string "1" counts as success; a missing result falls through to
                        // showing the server's msg.
                        result = jsContentObj.getString("result");
                        if (result != null && result.equals("1")) {
                            smsId = jsContentObj.getString("smsId");
                            message = jsContentObj.getString("msg");
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            // Disabling the button blocks another code request during the
                            // countdown; showRemainTime shows 120 at once and the first tick one
                            // second later shows 119.
                            btnGet.setEnabled(false);
                            remainTime=120;
                            showRemainTime();
                            Message msg1= Message.obtain();
                            msg1.what = REFRESH_TIME;
                            timer_handler.sendMessageDelayed(msg1, TIMER_INTERVAL);
                        }else{
                            message = jsContentObj.getString("msg");
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case 48: //修改手机号
                    hideWaitingView();
                    if (state == 1) {
                        Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                    } else if (state == 2) {
                        Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                    } else if (state == 0) {
                        result = jsContentObj.getString("result");
                        if (result != null && result.equals("1")) {
                            // The new number is read from the field again when the reply arrives,
                            // then written to preferences and to the database row for the current
                            // user index.
                            myglobal.user.setUserPhone(etPhone.getText().toString().trim());
                            MyUtil.saveUserPhoneInfo(mContext);
                            DBUtil.updateUserPhone(mContext, myglobal.user.getUserIdx(), myglobal.user.getUserPhone());
                            // The server's msg gets a prompt to log in again added to it.
                            message = jsContentObj.getString("msg") +"，请重新登录";
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            // After the number is saved, all cookies, the saved password and the
                            // login session are cleared, and finish closes this screen.
                            CookieSyncManager.createInstance(mContext);
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.removeAllCookie();
                            MyUtil.clearUserPassword(mContext);
                            MyUtil.processLogout(mContext);
                            finish();
                        }else{
                            message = jsContentObj.getString("msg");
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_new_phone_confirmed);

        Button next=(Button)findViewById(R.id.btnGet);
        next.setOnClickListener(this);
        RelativeLayout back=(RelativeLayout)findViewById(R.id.btnBack);
        back.setOnClickListener(this);
        // The same local is reused for the confirm button.
        next=(Button)findViewById(R.id.next);
        next.setOnClickListener(this);
        waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
        etPhone=(EditText)findViewById(R.id.etPhone);
        etCode=(EditText)findViewById(R.id.activity_input_phone_et);
        btnGet=(Button)findViewById(R.id.btnGet);
        btnGet.setTextColor(getResources().getColor(R.color.white));
        btnGet.setOnClickListener(this);
        TextView tv=(TextView)findViewById(R.id.tvTitle);
        tv.setText(R.string.label_new_phone);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnGet:
                // Both checks use the trimmed number. An empty field and an invalid number each
                // get their own toast, and a request goes out only when both checks pass.
                if(MyUtil.isEmpty(etPhone.getText().toString().trim())){
                    Toast.makeText(mContext,getString(R.string.msg_qingshuru_shoujihaoma),Toast.LENGTH_SHORT).show();
                    break;
                }
                if(!MyUtil.isMobile(etPhone.getText().toString().trim())){
                    Toast.makeText(mContext,getString(R.string.msg_shoujihaoma_buzhengque),Toast.LENGTH_SHORT).show();
                    break;
                }
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                MyHttpConnection con = new MyHttpConnection();
                RequestParams params = new RequestParams();
                params.put("phone", etPhone.getText().toString().trim());
                params.put("type", "1");
                params.put("sendtpye", "401");
                params.put("platformId", "42");   //平台标识
                con.post(this, 2, params, handler);
                showWaitingView();
                break;
            case R.id.next:
                // The code is checked before the phone, so with both fields empty only the code
                // prompt is shown.
                if(MyUtil.isEmpty(etCode.getText().toString().trim())){
                    Toast.makeText(mContext,getString(R.string.msg_qingshuru_yanzhengma),Toast.LENGTH_SHORT).show();
                    break;
                }
                if(MyUtil.isEmpty(etPhone.getText().toString().trim())){
                    Toast.makeText(mContext,getString(R.string.msg_qingshuru_shoujihaoma),Toast.LENGTH_SHORT).show();
                    break;
                }
                if(!MyUtil.isMobile(etPhone.getText().toString().trim())){
                    Toast.makeText(mContext,getString(R.string.msg_shoujihaoma_buzhengque),Toast.LENGTH_SHORT).show();
                    break;
                }
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                MyHttpConnection con1 = new MyHttpConnection();
                RequestParams params1 = new RequestParams();
                params1.put("userToken", myglobal.user.getUserToken());
                // installId is read from secure preferences under the key wsy_getui_cid.
                params1.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
                params1.put("smsCode", etCode.getText().toString().trim());
                params1.put("smsId",smsId);
                params1.put("phone", etPhone.getText().toString().trim());
                params1.put("platformId", "42");
                con1.post(this, 48, params1, handler);
                showWaitingView();
                break;
            case R.id.btnBack:
                // Unlike the other two branches, this one checks that a view has focus before
                // hiding the keyboard.
                if (getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer_handler != null) {
            timer_handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Shows the count followed by the seconds label while time remains; at 0 it puts back the
     * request label and re-enables the button.
     */
    private void showRemainTime(){
        if(remainTime>0){
            btnGet.setText(remainTime+getString(R.string.label_miao));
        }else{
            btnGet.setText(getString(R.string.label_duanxin_yanzheng));
            btnGet.setEnabled(true);
        }
    }

}
