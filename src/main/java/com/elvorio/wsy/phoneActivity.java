/*
 * Shows the current phone number either masked or in full, depending on the user's security flag.
 * The user can toggle that setting on the server or open the change-number flow. The toggle posts
 * request type 57 with the flipped value; the local user and database change only after the server
 * returns result "1", and then initData redraws. Returning with RESULT_OK from the change-number
 * screen also redraws, because initData rereads the global user.
 */
package com.elvorio.wsy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

// 显示/隐藏手机号
public class phoneActivity extends MyBaseActivity {

    TextView tvPhone,tvPhoneLarge;
    ImageView ivShowPhone;
    
    // 0-显示 1-隐藏
    int to_security = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);
        initView();
        initData();
    }
    
    void initView(){
        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_shoujihaoma);
        ((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
        findViewById(R.id.llModifyPhone).setOnClickListener(this);
        findViewById(R.id.ivShowPhone).setOnClickListener(this);
        tvPhone = (TextView) findViewById(R.id.tvPhone);
        tvPhoneLarge = (TextView) findViewById(R.id.tvPhoneLarge);
        ivShowPhone = (ImageView) findViewById(R.id.ivShowPhone);
    }

    
    void initData(){
    	// A security value of 1 masks both text views; any other value shows the full number.
    	if(myglobal.user.getSecurity() == 1) {
            tvPhone.setText(MyUtil.getEncriptPhone(myglobal.user.getUserPhone()));
            tvPhoneLarge.setText(MyUtil.getEncriptPhone(myglobal.user.getUserPhone()));
            ivShowPhone.setImageResource(R.drawable.icon_phone_hide);
        }
        else{
            tvPhone.setText(myglobal.user.getUserPhone());
            tvPhoneLarge.setText(myglobal.user.getUserPhone());
            ivShowPhone.setImageResource(R.drawable.icon_phone_show);
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:{
			finish();
		}
			break;
        case R.id.ivShowPhone:{
            // For 0 or 1 this flips the value: 1 gives 0 and 0 gives 1.
            to_security = 1 - myglobal.user.getSecurity();

            MyHttpConnection con = new MyHttpConnection();
            RequestParams params = new RequestParams();
            params.put("userToken", myglobal.user.getUserToken());
            params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
            params.put("security", "" + to_security);
            // The reply comes back on handler with type 57.
            con.post(mContext, 57, params, handler);
            showWaitingView();
        }
            break;
		case R.id.llModifyPhone:{
		    Intent it = new Intent(mContext, ChangephoneConfirmActivity.class);
	        //当结束之后会调到此部分
			startActivityForResult(it, 421);
		}
			break;
		default:
			break;
		}
	}
	
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
        // A cancelled or failed return leaves the display as it is.
        if (resultCode == RESULT_OK && mContext != null) {
            switch (requestCode) {
	            case 421:{
	            	// initData rereads the global user, so whatever it now holds is shown.
	            	initData();
	            }
	    			break;
            }
        }
    }  
    
    // handle回调函数
   public Handler handler = new Handler() {
       public void handleMessage(Message msg) {
           int type = (int) msg.getData().getInt("type");
           int state = (int) msg.getData().getInt("state");
           String response = (String) msg.getData().getString("content");

           if(mContext == null)
               return;
           JSONObject jsContentObj = null;
           // state: 0-成功 1-网络错误 2-内容错误
           if(state != 1){
               state = 2;
               try{
                   jsContentObj = JSON.parseObject(response);
                   if(null != jsContentObj){
                       state = 0;
                   }
                   else{
                       state = 2;
                   }
               }
               catch (Exception e) {

               }
           }

           switch (type) {
               case 57:
                   setThread_flag(false);
                   hideWaitingView();
                   if (state == 1) {
                       Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                   } else if (state == 2) {
                       Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                   } else if (state == 0) {
                       String result = jsContentObj.getString("result");
                       String resultMsg = jsContentObj.getString("msg");
                       // When processErrorResult returns true, this handler does nothing more;
                       // otherwise result "1" means success and anything else shows the server's
                       // msg.
                       if (!MyUtil.processErrorResult(mContext, result, resultMsg)) {
                           if (null != result && result.equals("1")) {
                               //更换成功
                               myglobal.user.setSecurity(to_security);
                               DBUtil.updateUserSecurity(myglobal, myglobal.user.getUserIdx(), to_security);
                               initData();
                           } else {
                               Toast.makeText(mContext, resultMsg, Toast.LENGTH_SHORT).show();
                           }
                       }
                   }
                   break;
           }
       }
   };

}
