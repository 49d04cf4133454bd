/*
 * Collects a text and at most one picture path, then sends both, with userToken, installId and a
 * fixed platformId, in a single multipart POST on an AsyncTask. The picture comes back from
 * MultiImageSelectorActivity through onActivityResult and is kept in m_strPicture until the post;
 * choosing again replaces it. The thread flag blocks a second submit while one is running.
 * onPostExecute turns the reply's result code into a toast and closes the screen only on 1.
 */
package com.elvorio.wsy;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.selrivo.MyUtil;

/**
 * Feedback from the help page: a text and an optional picture, sent in one multipart request to
 * saveFeedBack.
 */
public class sendFeedbackActivity extends MyBaseActivity {
	/**
	 * Checked in onActivityResult so that other results are ignored.
	 */
	private static final int REQUEST_CODE_PICTURE = 1;

	EditText etContent;
	ImageView ivPicture;
	/**
	 * An empty path means no picture, and the file part is then left out of the request.
	 */
	String m_strPicture = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_feedback);

		etContent = (EditText) findViewById(R.id.etContent);
		ivPicture = (ImageView) findViewById(R.id.ivPicture);
		ivPicture.setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setOnClickListener(this);

		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.ivPicture:
			Intent it = new Intent(mContext, MultiImageSelectorActivity.class);
			it.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
			// Count 1 with MODE_SINGLE asks the selector for a single image; in any case only
			// arrSel.get(0) is used.
			it.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 1);
			it.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
			startActivityForResult(it, REQUEST_CODE_PICTURE);
			break;
		case R.id.loOption:
			if (getThread_flag()) {
				break;
			}
			// Unlike the moments screen, a picture alone is not enough here; the text is required.
			if (MyUtil.isEmpty(etContent.getText().toString().trim())) {
				shortToast(mContext, "请输入您的意见或建议");
				break;
			}
			Utils.hideKeyboard(mContext, etContent);
			new TaskFeedback(etContent.getText().toString().trim()).execute();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or missing data keeps the picture chosen before.
		if (requestCode == REQUEST_CODE_PICTURE && resultCode == RESULT_OK && data != null) {
			ArrayList<String> arrSel = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
			if (arrSel != null && arrSel.size() > 0) {
				m_strPicture = arrSel.get(0);
				showImageByLoader("file://" + m_strPicture, ivPicture, optionsFile, 0);
			}
		}
	}

	private class TaskFeedback extends AsyncTask<Void, Void, Void> {
		String m_strContent;
		String m_strRep = "";
		boolean m_bIsFailed = false;

		TaskFeedback(String strContent) {
			m_strContent = strContent;
		}

		@Override
		protected void onPreExecute() {
			// Set before doInBackground starts and cleared at the top of onPostExecute on every
			// path.
			setThread_flag(true);
			showWaitingView();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				Charset utf8 = Charset.forName("utf-8");
				entity.addPart("userToken", new StringBody(myglobal.user.getUserToken(), utf8));
				entity.addPart("installId", new StringBody(MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), utf8));
				entity.addPart("platformId", new StringBody("42", utf8));
				entity.addPart("content", new StringBody(m_strContent, utf8));
				if (m_strPicture.length() > 0) {
					entity.addPart("file", new FileBody(new File(m_strPicture)));
				}
				HttpPost httpPost = new HttpPost(GlobalConst.API_PICTURE_UPLOAD);
				httpPost.setEntity(entity);
				HttpResponse response = new DefaultHttpClient().execute(httpPost);
				m_strRep = Utils.convertStreamToString(response.getEntity().getContent(), "utf-8");
			} catch (Exception e) {
				// Any failure while building or sending the request, or reading its reply, lands
				// here and shows the network-error toast.
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			setThread_flag(false);
			hideWaitingView();
			if (m_bIsFailed) {
				shortToast(mContext, getString(R.string.result_error_network));
				return;
			}
			try {
				JSONObject jsonParam = JSON.parseObject(m_strRep);
				// A reply without a result key throws NullPointerException on equals, which the
				// catch turns into the server-error toast.
				if (jsonParam.getString("result").equals("1")) {
					shortToast(mContext, getString(R.string.msg_tijiao_chenggong));
					finish();
				} else if (jsonParam.getString("result").equals("-1")) {
					shortToast(mContext, getString(R.string.result_error_param));
				} else {
					// Every code other than 1 and -1 goes to Utils.logout with that code.
					Utils.logout(mContext, jsonParam.getString("result"));
				}
			} catch (Exception e) {
				shortToast(mContext, getString(R.string.result_error_server));
			}
		}
	}
}
