/*
 * Shows the signed-in user's profile and routes each option row to another screen. onCreate binds
 * the views and registers this activity as click listener, and onResume calls initData so the
 * portrait, name, address and signature are reloaded from myglobal.user each time the screen is
 * shown. Clicks open the profile editor, settings or WodeMainActivity, or open webviewActivity
 * with a mall page URL. That URL's query string carries passport_encrypt'ed customer and user ids,
 * the openid twice and the lowercase MD5 of the stored password.
 */
package com.elvorio.wsy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elvorio.wsy.wode.WodeMainActivity;

import org.selrivo.MD5Util;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class wodeActivity extends MyBaseActivity2 {
    RoundedImageView iv_photo;
    TextView tvName;
    TextView tvLoc;
    TextView tvSign;
    
    TextView tvDingdanTip;
    TextView tvHuiyuanTip;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode);
        
        initView();
    }
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Reads the "type", "state" and "content" keys from the message bundle; a response is
            // parsed only when state is not 1 and the context is still set.
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String response = msg.getData().getString("content");
            if (mContext != null) {
                if (state == 1) {
                } else {
                    try{
                        JSON.parseObject(response);
                    }catch(Exception ex){

                    }
                }
            }
        }
    };

    void initView(){
        iv_photo = (RoundedImageView)findViewById(R.id.iv_photo);
        tvName = (TextView) findViewById(R.id.tvName);
        tvLoc = (TextView) findViewById(R.id.tvLoc);
        tvSign = (TextView) findViewById(R.id.tvSign);
        tvDingdanTip = (TextView) findViewById(R.id.tvDingdanTip);
        tvHuiyuanTip = (TextView) findViewById(R.id.tvHuiyuanTip);
        
        // this can be passed as a listener because MyBaseActivity2 supplies the onClick that this
        // class overrides.
        findViewById(R.id.loOption).setOnClickListener(this);
        findViewById(R.id.llAddress).setOnClickListener(this);
        
        findViewById(R.id.llPaypwd).setOnClickListener(this);
        findViewById(R.id.llDingdan).setOnClickListener(this);
        findViewById(R.id.llHuiyuan).setOnClickListener(this);
        findViewById(R.id.ivEdit).setOnClickListener(this);
        
        findViewById(R.id.llWode).setOnClickListener(this);
    }

    void initData(){
        // Nothing is filled in when mContext is null.
        if (mContext != null) {
            // Requests the portrait at the potraitSize dimension for both width and height. The
            // photo's click listener is attached here rather than in initView.
            showImageByLoader(
                    MyHttpConnection.getLargePortraitURL(myglobal.user.getUserIdx(),0, true, (int)getResources().getDimension(R.dimen.potraitSize), (int)getResources().getDimension(R.dimen.potraitSize)),
                    iv_photo, optionsPortrait, 0);
            iv_photo.setOnClickListener(this);

            // Falls back to the phone number when the user name is empty.
            tvName.setText(MyUtil.isEmpty(myglobal.user.getUserName()) ? myglobal.user.getUserPhone() : myglobal.user.getUserName());
            tvLoc.setText(myglobal.user.getUserAddress());
            // The signature row is hidden unless MyUtil.isValid accepts the value.
            if (MyUtil.isValid(myglobal.user.getUserSign())) {
                tvSign.setVisibility(View.VISIBLE);
                tvSign.setText("" + myglobal.user.getUserSign());
            } else{
                tvSign.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes changes saved in modifyInfoActivity appear as soon as
        // the user returns.
        initData();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The edit icon falls through to the photo case, so both open modifyInfoActivity.
            case R.id.ivEdit:
            case R.id.iv_photo:{
                Intent it = new Intent(mContext, modifyInfoActivity.class);
                startActivity(it);
                break;
            }
            case R.id.loOption:{
                Intent it = new Intent(mContext, settingActivity.class);
                startActivity(it);
                break;
            }
            case R.id.llAddress:{
                Intent it = new Intent(mContext, webviewActivity.class);
                String url = "http://mall.example/weixinpl/mshop/my_address.php";
                // Only the address page gets the extra a_type=-1 parameter; the ids go through
                // passport_encrypt while the openid is sent as is in both openid and fromuser.
                String para1 = "a_type=-1"
                        + "&customer_id=" + MyUtil.passport_encrypt("".toString())
                        + "&user_id=" + MyUtil.passport_encrypt("" + myglobal.user.getThird_userIdx())
                        + "&openid=" + myglobal.user.getThird_weixin_openid()
                        + "&fromuser=" + myglobal.user.getThird_weixin_openid()
                        + "&password=" + MD5Util.MD5(myglobal.user.getUserPassword()).toLowerCase();
                // None of these base URLs contains "?", so the "?" branch is taken, e.g.
                // ".../my_address.php?a_type=-1&customer_id=..."; the check keeps the URL well
                // formed if a base already has a query.
                if(url.contains("?")){
                    url = url + "&" + para1;
                } else{
                    url = url  + "?" + para1;
                }
                // The finished URL reaches webviewActivity through the "page_url" extra.
                it.putExtra("page_url", url);
                startActivity(it);
                break;
            }
            case R.id.llDingdan:{
                Intent it = new Intent(mContext, webviewActivity.class);
                String url = "http://mall.example/weixinpl/mshop/orderlist_new.php";
                // Same parameters as the address page but without a_type, so the query starts at
                // customer_id.
                String para1 = "customer_id=" + MyUtil.passport_encrypt("".toString())
                        + "&user_id=" + MyUtil.passport_encrypt("" + myglobal.user.getThird_userIdx())
                        + "&openid=" + myglobal.user.getThird_weixin_openid()
                        + "&fromuser=" + myglobal.user.getThird_weixin_openid()
                        + "&password=" + MD5Util.MD5(myglobal.user.getUserPassword()).toLowerCase();
                if(url.contains("?")){
                    url = url + "&" + para1;
                } else{
                    url = url  + "?" + para1;
                }
                it.putExtra("page_url", url);
                startActivity(it);
                break;
            }
            case R.id.llHuiyuan:{
                Intent it = new Intent(mContext, webviewActivity.class);
                String url = "http://mall.example/weixinpl/mshop/personal_center.php";
                // Same query as the order list, aimed at the personal-center page.
                String para1 = "customer_id=" + MyUtil.passport_encrypt("".toString())
                        + "&user_id=" + MyUtil.passport_encrypt("" + myglobal.user.getThird_userIdx())
                        + "&openid=" + myglobal.user.getThird_weixin_openid()
                        + "&fromuser=" + myglobal.user.getThird_weixin_openid()
                        + "&password=" + MD5Util.MD5(myglobal.user.getUserPassword()).toLowerCase();
                if(url.contains("?")){
                    url = url + "&" + para1;
                } else{
                    url = url  + "?" + para1;
                }
                it.putExtra("page_url", url);
                startActivity(it);
                break;
            }
            case R.id.llPaypwd:{
                Intent it = new Intent(mContext, webviewActivity.class);
                String url = "http://mall.example/weixinpl/mshop/modify_password.php";
                // Same query again, aimed at the password page.
                String para1 = "customer_id=" + MyUtil.passport_encrypt("".toString())
                        + "&user_id=" + MyUtil.passport_encrypt("" + myglobal.user.getThird_userIdx())
                        + "&openid=" + myglobal.user.getThird_weixin_openid()
                        + "&fromuser=" + myglobal.user.getThird_weixin_openid()
                        + "&password=" + MD5Util.MD5(myglobal.user.getUserPassword()).toLowerCase();
                if(url.contains("?")){
                    url = url + "&" + para1;
                } else{
                    url = url  + "?" + para1;
                }
                it.putExtra("page_url", url);
                startActivity(it);
                break;
            }
            case R.id.llWode:{
                Intent it = new Intent(mContext, WodeMainActivity.class);
                startActivity(it);
                break;
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key-down returns false without reaching the superclass handler; every other key
        // goes to super.onKeyDown.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
