/*
 * Runs the first step of a phone-number change: it checks an SMS code sent to the account's
 * current number before the new-number screen opens. initData shows the stored phone, passed
 * through MyUtil.getEncriptPhone when getSecurity() returns 1. btnGet posts request 2 to send a
 * code to that number, and next posts request 66 with the typed code and the smsId from the latest
 * code reply. handler works out a state for each reply and starts the same 120-second button
 * countdown after a successful code reply. A successful 66 reply opens
 * ChangeNewPhoneConfirmedActivity.
 */
package com.elvorio.wsy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class ChangephoneConfirmActivity extends MyBaseActivity {
    public static final long TIMER_INTERVAL = 1000;
    private final static int REFRESH_TIME = 1000;
    /**
     * Seconds left in the countdown; set back to 120 on each successful code reply and counted
     * down by timer_handler.
     */
    int remainTime = 120;
    private Button nextButton,getCode;
    TextView tvPhoneLarge;
    private EditText VRCode;
    InputMethodManager imm;
    /**
     * Starts empty, is emptied again before each code request, and is filled from a successful
     * code reply.
     */
    private String smsId="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone_confirm);
        // initView has to run first because initData writes into tvPhoneLarge, which initView
        // looks up.
        initView();
        initData();

    }

    void initView(){
        TextView tv=(TextView)findViewById(R.id.tvTitle);
        tv.setText(R.string.label_shoujihaoma);
        RelativeLayout back=(RelativeLayout)findViewById(R.id.btnBack);
        back.setOnClickListener(this);
        tvPhoneLarge=(TextView)findViewById(R.id.tvPhoneLarge);
        nextButton=(Button)findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        VRCode=(EditText)findViewById(R.id.etCode);
        getCode=(Button)findViewById(R.id.btnGet);
        getCode.setTextColor(getResources().getColor(R.color.white));
        getCode.setOnClickListener(this);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
    }

    void initData(){
        // Only a security value of exactly 1 routes the number through getEncriptPhone; any other
        // value shows it unchanged.
        if(myglobal.user.getSecurity()==1){
            tvPhoneLarge.setText(MyUtil.getEncriptPhone(myglobal.user.getUserPhone()));
        }else{
            tvPhoneLarge.setText(myglobal.user.getUserPhone());
        }


    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.next:
                // Only an empty field is rejected here. A field holding only spaces passes this
                // length check and is sent as an empty string after trimming.
                if(VRCode.getText().toString().length()==0){
                    Toast.makeText(mContext,getString(R.string.msg_qingshuru_yanzhengma),Toast.LENGTH_SHORT).show();
                    break;
                }
                MyHttpConnection con = new MyHttpConnection();
                RequestParams params = new RequestParams();
                params.put("phone", myglobal.user.getUserPhone());
                params.put("platformId", "42");     //平台标识
                params.put("smsCode", VRCode.getText().toString().trim());
                params.put("smsId",smsId);
                // Both requests send the stored number rather than anything the user types; the
                // reply comes back to handler as type 66.
                con.post(this, 66, params, handler);
                showWaitingView();
                break;
            case R.id.btnBack:
                if (getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                finish();
                break;
            case R.id.btnGet:
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                // Emptying smsId here means a code request that fails leaves an empty id, not the
                // one from an earlier reply.
                smsId="";
                MyHttpConnection con1 = new MyHttpConnection();
                RequestParams params1 = new RequestParams();
                params1.put("phone", myglobal.user.getUserPhone());
                params1.put("platformId", "42");     //平台标识
                params1.put("sendtpye", "402");
                con1.post(this, 2, params1, handler);
                showWaitingView();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears pending ticks so the countdown stops changing getCode once the activity is
        // destroyed.
        if (timer_handler != null) {
            timer_handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Shows the count with the seconds label while time remains; at 0 it restores the request
     * label and re-enables getCode.
     */
    private void showRemainTime(){
        if(remainTime>0){
            getCode.setText(remainTime+getString(R.string.label_miao));
        }else{
            getCode.setText(getString(R.string.label_duanxin_yanzheng));
            getCode.setEnabled(true);
        }
    }

    /**
     * Declared below onDestroy, but as a field initializer it is already set when the activity is
     * constructed. Each tick takes one second off and reschedules itself until the count reaches
     * 0.
     */
    private Handler timer_handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_TIME: {
                    if(mContext==null)break;
                    remainTime--;
                    showRemainTime();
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
     * Handles the replies to request 2 and request 66 posted from onClick.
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
            if(mContext==null)return;
            // state: 0 = success, 1 = network error, 2 = content error
            try {
                // State 1 is kept. Any other state becomes 0 only if the body parses to a JSON
                // object; a null result or an exception leaves 2.
                if(state != 1){
                    state = 2;
                    jsContentObj = JSON.parseObject(response);
                    if(jsContentObj !=null) state = 0;
                    else state = 2;
                }
            } catch(Exception e) {
            }
            switch (type) {
                case 2:
                    hideWaitingView();
                    if (state == 1) {
                        Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                    } else if (state == 2) {
                        Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                    } else if (state == 0) {
                        result = jsContentObj.getString("result");
                        if (result != null && result.equals("1")) {
                            // smsId is taken from this reply and sent with the next 66 request.
                            smsId = jsContentObj.getString("smsId");
                            message = jsContentObj.getString("msg");
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            // The button stays disabled until the 120 ticks bring remainTime to 0.
                            getCode.setEnabled(false);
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
                case 66:
                    hideWaitingView();
                    if (state == 1) {
                        Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                    } else if (state == 2) {
                        Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                    } else if (state == 0) {
                        result = jsContentObj.getString("result");
                        // msg is read before the result check because both branches show it.
                        message = jsContentObj.getString("msg");
                        if (result != null && result.equals("1")) {
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            // This activity is not finished, so going back from the new-number
                            // screen returns here.
                            Intent it=new Intent(ChangephoneConfirmActivity.this,ChangeNewPhoneConfirmedActivity.class);
                            startActivity(it);
                        } else {
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
