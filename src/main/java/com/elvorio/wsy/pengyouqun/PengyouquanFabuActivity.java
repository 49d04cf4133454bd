/*
 * Publishes a moment with up to two HTTP requests run on one AsyncTask. The first is a multipart
 * upload of every chosen picture file, whose reply supplies an images value; the second is a form
 * post of the text together with that value. onClick uses the thread flag so only one task runs at
 * a time, and refuses a post with neither text nor pictures. onPostExecute reads whichever reply
 * was last kept in m_strRep: on success it broadcasts both moments-list refresh actions and closes
 * the screen, otherwise it shows a toast or hands the result code to Utils.logout.
 */
package com.elvorio.wsy.pengyouqun;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.GlobalConst;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.items.ImgInfo;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;

/**
 * Publishes a moment: IT_KEY_FROME_TYPE 0 with the pictures of IT_KEY_ARRAY, 1 text only. The
 * pictures go up first (uploadMultiImage), then the post (createAction); the moments lists are told
 * to reload and the screen closes.
 */
public class PengyouquanFabuActivity extends MyBaseActivity2 {
	EditText etContent;
	/**
	 * Filled once in onCreate and not changed afterwards; the grid adapter and the upload loop
	 * both read it, so its order is both the display order and the upload order.
	 */
	ArrayList<ImgInfo> arrImg = new ArrayList<ImgInfo>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pengyouquan_fabu);

		// The default of 1 means a missing extra is treated as text-only, and IT_KEY_ARRAY is read
		// only when the type is exactly 0.
		if (getIntent().getIntExtra("IT_KEY_FROME_TYPE", 1) == 0) {
			ArrayList<ImgInfo> arr = (ArrayList<ImgInfo>) getIntent().getSerializableExtra("IT_KEY_ARRAY");
			if (arr != null) {
				arrImg.addAll(arr);
			}
		}
		etContent = (EditText) findViewById(R.id.etContent);
		GridView gvImages = (GridView) findViewById(R.id.gvImages);
		gvImages.setAdapter(new ImgAdapter());
		// INVISIBLE rather than GONE keeps the grid's space in the layout even when there are no
		// pictures.
		gvImages.setVisibility(arrImg.size() > 0 ? View.VISIBLE : View.INVISIBLE);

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
		case R.id.loOption:
			// While a task is running, a second tap does nothing, so the post cannot be sent
			// twice.
			if (getThread_flag()) {
				break;
			}
			String strContent = etContent.getText().toString().trim();
			// Blank text after trimming is accepted when there are pictures; only the case where
			// both are empty is refused.
			if (strContent.length() == 0 && arrImg.size() == 0) {
				shortToast(mContext, "请输入内容");
				break;
			}
			Utils.hideKeyboard(mContext, etContent);
			new TaskFabu(strContent).execute();
			break;
		default:
			break;
		}
	}

	private class TaskFabu extends AsyncTask<Void, Void, Void> {
		String m_strContent;
		String m_strRep = "";
		boolean m_bIsFailed = false;

		TaskFabu(String strContent) {
			m_strContent = strContent;
		}

		@Override
		protected void onPreExecute() {
			// Set on the UI thread before doInBackground starts, and cleared first thing in
			// onPostExecute on every path, including failure.
			setThread_flag(true);
			showWaitingView();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String strToken = myglobal.user.getUserToken();
				// The stored push client id goes with both requests as installId.
				String strInstallId = MyUtil.readSecurePrefer(mContext, "wsy_getui_cid");
				String strImages = "";
				if (arrImg.size() > 0) {
					Charset utf8 = Charset.forName("utf-8");
					MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					entity.addPart("userToken", new StringBody(strToken, utf8));
					entity.addPart("installId", new StringBody(strInstallId, utf8));
					for (ImgInfo info : arrImg) {
						// Every file uses the same part name, "file", so the server receives
						// repeated parts in arrImg order.
						entity.addPart("file", new FileBody(new File(info.filePath)));
					}
					HttpPost httpPost = new HttpPost(GlobalConst.API_PENGYOUQUN_TUPIAN_MULTI);
					httpPost.setEntity(entity);
					HttpResponse response = new DefaultHttpClient().execute(httpPost);
					m_strRep = Utils.convertStreamToString(response.getEntity().getContent(), "utf-8");
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					if (!jsonParam.getString("result").equals("1")) {
						// the upload's own result is shown
						return null;
					}
					// This value goes into the post unchanged; for a text-only post it stays
					// empty.
					strImages = jsonParam.getString("images");
				}
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("userToken", strToken));
				paramList.add(new BasicNameValuePair("installId", strInstallId));
				paramList.add(new BasicNameValuePair("content", m_strContent));
				paramList.add(new BasicNameValuePair("images", strImages));
				m_strRep = Utils.postHttpSSL(mContext, GlobalConst.API_PENGYOUQUN_FABU, paramList);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception ends up here, whether from either request or from parsing the
				// upload reply, including a reply with no result key. m_strRep is then ignored,
				// and the network-error toast is shown.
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
				// A reply that does not parse, or one with no result key, throws into the catch
				// below and shows the server-error toast.
				JSONObject jsonParam = JSON.parseObject(m_strRep);
				String strResult = jsonParam.getString("result");
				if (strResult.equals("1")) {
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(GlobalConst.BROADCAST_PENGYOUQUAN_LIEBIAO_REFRESH));
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(GlobalConst.BROADCAST_PENGYOUQUAN_GEREN_LIEBIAO_REFRESH));
					finish();
				} else if (strResult.equals("-4")) {
					shortToast(mContext, getString(R.string.msg_fabu_shibai));
				} else if (strResult.equals("-1")) {
					shortToast(mContext, getString(R.string.result_error_param));
				} else {
					// Any code other than 1, -4 or -1 is passed to Utils.logout.
					Utils.logout(mContext, strResult);
				}
			} catch (Exception e) {
				shortToast(mContext, getString(R.string.result_error_server));
			}
		}
	}

	class ImgAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return arrImg.size();
		}

		@Override
		public Object getItem(int position) {
			return arrImg.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (vi == null) {
				vi = getLayoutInflater().inflate(R.layout.item_img_album, parent, false);
			}
			showImageByLoader("file://" + arrImg.get(position).filePath, (ImageView) vi.findViewById(R.id.ivThumb), optionsFile, 0);
			return vi;
		}
	}
}
