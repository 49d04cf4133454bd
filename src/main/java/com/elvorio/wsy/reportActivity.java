/*
 * Screen for reporting a friend or a group: the user picks one of five preset reasons or types
 * free text, and the report is posted to a server whose result code decides what happens next.
 * onCreate reads the target from the intent and loads the reason strings, then initView routes
 * clicks to onClick. changeCheckState records the chosen reason and shows its check image. On OK,
 * TaskTousu builds the parameters on the UI thread, posts them in the background and parses the
 * JSON reply back on the UI thread. A group type of -1 selects the user-report endpoint with
 * friendIdx, and any other value selects the group endpoint with groupIdx and chatType.
 */
package com.elvorio.wsy;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;

public class reportActivity extends MyBaseActivity {
    /**
     * Check images for the five reasons. Index i here matches strReport[i] and the value of
     * reportType, so both arrays must stay five long and in the same order.
     */
    int[] ivReportId = {R.id.ivReportType1, R.id.ivReportType2, R.id.ivReportType3,
                    R.id.ivReportType4, R.id.ivReportType5};
    String[] strReport = new String[5];
    /**
     * Index into strReport of the selected reason. initView sets it again through
     * changeCheckState(0).
     */
    int reportType = 0;
    EditText etContent;
    /**
     * Set to -1 when the launching intent has no IT_KEY_FROME_TYPE extra, which means a user
     * report. Any other value is sent to the server as chatType.
     */
    private int m_nGroupType;
    /**
     * Index of the reported friend or group. It is 0 if the extra is absent.
     */
    private long m_lTagetIdx = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
        m_lTagetIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
        // These must be filled before any click reaches onClick, because OK falls back to them
        // when the text box is empty.
        strReport[0] = getString(R.string.label_tousu_yuanyin_1);
        strReport[1] = getString(R.string.label_tousu_yuanyin_2);
        strReport[2] = getString(R.string.label_tousu_yuanyin_3);
        strReport[3] = getString(R.string.label_tousu_yuanyin_4);
        strReport[4] = getString(R.string.label_tousu_yuanyin_5);
        initView();
    }

    void initView() {
        // waitingBox is an inherited field. It starts hidden and is brought to the front so that,
        // once shown, it draws above the form.
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_tousu));
        ((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);

        findViewById(R.id.loOption).setOnClickListener(this);
        findViewById(R.id.llReportType1).setOnClickListener(this);
        findViewById(R.id.llReportType2).setOnClickListener(this);
        findViewById(R.id.llReportType3).setOnClickListener(this);
        findViewById(R.id.llReportType4).setOnClickListener(this);
        findViewById(R.id.llReportType5).setOnClickListener(this);
        findViewById(R.id.btnOK).setOnClickListener(this);

        etContent = (EditText) findViewById(R.id.etContent);
        // Preselects the first reason, so OK has a valid index even if the user never taps a
        // reason.
        changeCheckState(0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnOK:
                // with "noreport" set, only the success message is shown and nothing is sent
                if (!getIntent().getBooleanExtra("noreport", false)) {
                    String strReason = etContent.getText().toString();
                    // Whitespace-only input counts as empty: "   " sends strReport[reportType]
                    // instead. Otherwise the typed text is sent untrimmed.
                    if (strReason.trim().length() == 0) {
                        strReason = strReport[reportType];
                    }
                    // The activity stays open while the task runs and closes only when the server
                    // reports success.
                    new TaskTousu(strReason).execute();
                }else{
                    shortToast(mContext, getString(R.string.msg_tijiao_chenggong));
                    finish();
                }
                break;
            case R.id.llReportType1:
                changeCheckState(0);
                break;
            case R.id.llReportType2:
                changeCheckState(1);
                break;
            case R.id.llReportType3:
                changeCheckState(2);
                break;
            case R.id.llReportType4:
                changeCheckState(3);
                break;
            case R.id.llReportType5:
                changeCheckState(4);
                break;
            case R.id.btnBack:
                finish();
                break;
            case R.id.loOption:
                // Opens the report help page in webviewActivity, with hideFunc set to true.
                Intent it = new Intent(mContext, webviewActivity.class);
                it.putExtra("page_url", "http://app.example:80/YAChatManage/clientAPI/reportHelpView");
                it.putExtra("hideFunc", true);
                startActivity(it);
                break;
            default:
                break;
        }
    }

    /**
     * For example, type 2 stores 2 and makes ivReportType3 visible, while the other four become
     * INVISIBLE, so the layout keeps their space.
     */
    void changeCheckState(int type) {
        reportType = type;
        for (int i = 0; i < ivReportId.length; i++) {
            if (type == i) {
                ((ImageView) findViewById(ivReportId[i])).setVisibility(View.VISIBLE);
            } else {
                ((ImageView) findViewById(ivReportId[i])).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Posts one report. Fields written in onPreExecute and doInBackground are read later in
     * onPostExecute.
     */
    private class TaskTousu extends AsyncTask<Void, Void, Void> {
        boolean m_bIsFailed = false;

        List<NameValuePair> m_paramList;
        String m_strReason = "";
        String m_strRep = "";

        public TaskTousu(String strReason) {
            m_strReason = strReason;
        }

        @Override
        protected void onPreExecute() {
            showWaitingView();
            // The parameter list is built here on the UI thread, before doInBackground reads it.
            m_paramList = new ArrayList<NameValuePair>();
            m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
            m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
            m_paramList.add(new BasicNameValuePair("content", m_strReason));
            if (m_nGroupType == -1) {
                m_paramList.add(new BasicNameValuePair("friendIdx", m_lTagetIdx + ""));
            }
            else {
                m_paramList.add(new BasicNameValuePair("groupIdx", m_lTagetIdx + ""));
                m_paramList.add(new BasicNameValuePair("chatType", m_nGroupType + ""));
            }

            // Failure is tracked only through this flag, which doInBackground sets when the post
            // throws.
            m_bIsFailed = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Uses the same -1 test as onPreExecute, so the endpoint always matches the
                // parameter set.
                if (m_nGroupType == -1) {
                    m_strRep = Utils.postHttpSSL(mContext, "http://app.example:80/YAChatManage/clientAPI/setUserReport", m_paramList);
                }
                else {
                    m_strRep = Utils.postHttpSSL(mContext, "http://app.example:80/YAChatManage/clientAPI/setGroupReport", m_paramList);
                }

            }
            catch (Exception e) {
                e.printStackTrace();
                m_bIsFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideWaitingView();

            if (m_bIsFailed) {
                shortToast(mContext, getResources().getString(R.string.result_error_network));
            }
            else {
                try {
                    // A reply that is not JSON, or one without a "result" key, throws inside this
                    // block and shows the server-error toast. Codes -2 and -1 leave the screen
                    // open, and any other code is passed to Utils.logout.
                    JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
                    if (jsonParam.getString("result").equals("1")) {//成功
                        shortToast(mContext, getString(R.string.msg_tijiao_chenggong));
                        setResult(RESULT_OK);
                        finish();
                    }
                    else if (jsonParam.getString("result").equals("-2")) {
                        shortToast(mContext, getResources().getString(R.string.msg_ninyijing_tousuguo_gaiyonghu));
                    }
                    else if (jsonParam.getString("result").equals("-1")) {//参数错误
                        shortToast(mContext, getResources().getString(R.string.result_error_param));
                    }
                    else {//其它错误
                        Utils.logout(mContext, jsonParam.getString("result"));
                    }
                }
                catch (Exception e) {
                    shortToast(mContext, getResources().getString(R.string.result_error_server));
                    e.printStackTrace();
                }
            }
        }
    }
}
