/*
 * Shows a paged list of comment and like records fetched from the server, with pull-to-refresh,
 * loading more on scroll, tap-to-open details, and a header option that deletes every record on
 * the server. TaskGetInfo posts the current pageNo, parses the reply into ListInfo objects and
 * adds them to arrItems. MyListAdapter reads arrItems live, so each change to it is followed by
 * setAdapter(). The fields pageNo, isMore and isGetting are shared between the scroll and refresh
 * listeners and the tasks' UI-thread callbacks, and together they decide when another page is
 * requested.
 */
package com.elvorio.wsy.pengyouqun;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.util.SmileUtils;

// action 列表
public class PengyouquanNewsListActivity extends MyBaseActivity {

	/**
	 * Pull-to-refresh wrapper whose refresh and scroll listeners drive all reloading and paging.
	 */
	private PullToRefreshListView lvList;
	private ListView actualListView;  					// 下拉刷新控件内部实际的 ListView
	private MyListAdapter adapter = null;
	/**
	 * Backing list for the adapter, changed only in the tasks' onPostExecute callbacks on the UI
	 * thread.
	 */
	private ArrayList<ListInfo> arrItems = new ArrayList<ListInfo>();   // 从服务器加载的记录
	/**
	 * The page number starts at 1, is reset to 1 by a pull refresh and is raised by one for each
	 * scroll-triggered load.
	 */
	private int pageNo = 1;
	/**
	 * Set to false when a request fails or a page returns fewer than 10 entries, which stops
	 * scroll-triggered loads.
	 */
	private boolean isMore = true;
    /**
     * True from TaskGetInfo.onPreExecute until its onPostExecute, so that scrolling cannot start a
     * second overlapping page load.
     */
    private boolean isGetting = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pengyouqun_pinglun_jilu);

		initView();
        initListViewListener();
        // The first load runs with pageNo 1 and shows the waiting overlay.
        new TaskGetInfo(true).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
	}

	void initView() {

		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_pinglun));
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);

        ((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
        ((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(this);
        // The right-hand header slot shows the "clear" text instead of its icon, and tapping
        // loOption sends the delete request.
        findViewById(R.id.ivIconRight).setVisibility(View.GONE);
        findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvRight)).setText(getString(R.string.label_qingkong));

		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);

		// The overlay is brought to the front so that it covers the list when shown, and it starts
		// hidden.
		waitingBox = ((RelativeLayout) findViewById(R.id.section_progress));
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);

	}

	void initListViewListener() {

		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Ends the pull indicator at once, and the waiting overlay shown by the task
                // stands in for it during the reload.
                MyUtil.postRefreshComplete(lvList);

				// Resetting the page makes onPostExecute clear the old records before adding the
				// fresh first page.
				pageNo = 1;
                new TaskGetInfo(true).execute();
			}
		});

		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

                // Starts the next load when the last visible row is within 3 of the end; for
                // example, with 20 rows, first visible 10 and 8 visible, 18+3 is 21, which is more
                // than 20, so the next page is fetched. The check totalItemCount > 0 skips the
                // empty list that exists before the first reply.
                if (totalItemCount > 0
                        && (firstVisibleItem + visibleItemCount) + 3 > totalItemCount
                        && isMore == true
                        && isGetting == false) {

                    // pageNo is raised before the request, so the reply is appended rather than
                    // replacing the list.
                    pageNo++;
                    new TaskGetInfo(true).execute();
                }
			}
		});

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // 减去下拉刷新的头部
                position = position - 1;
				// The bounds check ignores taps that fall outside the data rows after the header
				// is subtracted.
				if (position >= 0 && position < arrItems.size()) {
                    ListInfo item = arrItems.get(position);

					Intent it = new Intent(mContext, PengyouquanXiangqingActivity.class);
                    // The detail screen receives the record's actionIdx, not its logIdx.
                    it.putExtra("IT_KEY_IDX", item.actionIdx);
					startActivity(it);
				}
			}
		});

		// Attaches the adapter before any task can finish, so that later calls only need to notify
		// it.
		setAdapter();
	}

	/**
	 * The first call creates and attaches the adapter, and later calls only ask it to redraw from
	 * arrItems.
	 */
	private void setAdapter() {
		if (adapter == null) {
			adapter = new MyListAdapter(mContext);
			actualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;

            case R.id.loOption:

                // The delete request is sent only when at least one record is listed.
                if (arrItems.size() > 0) {
                    new TaskProcess().execute();
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Deletes all records on the server and clears the local list only after the server confirms
     * with result "1". Code "-1" shows a parameter-error toast, and any other code is handed to
     * Utils.logout. pageNo and isMore are left unchanged.
     */
    private class TaskProcess extends AsyncTask<Void, Void, Void> {

        boolean m_bIsFailed = false;
        List<NameValuePair> m_paramList;
        String m_strRep = "";

        @Override
        protected void onPreExecute() {
            showWaitingView();

            m_paramList = new ArrayList<NameValuePair>();
            // The same two identifying parameters are sent with TaskGetInfo requests, and
            // installId is read from secure preferences.
            m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
            m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));

            m_bIsFailed = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception during the HTTP call only sets the failure flag, which
                // onPostExecute reports on the UI thread.
                m_strRep = Utils.postHttpSSL(mContext, "https://app.shop.example/YAChatManage/clientAPI/deleteActionTemp", m_paramList);
            } catch (Exception e) {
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
            } else {

                try {

                    // A reply that is not JSON, or that has no "result" key, throws here and ends
                    // in the server-error toast.
                    JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
                    if (jsonParam.getString("result").equals("1")) {

                        arrItems.clear();
                        setAdapter();
                    } else if (jsonParam.getString("result").equals("-1")) {

                        shortToast(mContext, getResources().getString(R.string.result_error_param));
                    } else {
                        Utils.logout(mContext, jsonParam.getString("result"));
                    }

                } catch (Exception e) {

                    shortToast(mContext, getResources().getString(R.string.result_error_server));
                    e.printStackTrace();

                }
            }
        }
    }

	/**
	 * Fetches one page for the current pageNo and merges it into arrItems, using the same
	 * result-code handling as TaskProcess.
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {

		boolean m_bIsFailed = false;
		/**
		 * Controls whether the waiting overlay is shown, and every caller in this class passes
		 * true.
		 */
		boolean m_bShow = true;
		List<NameValuePair> m_paramList;
		String m_strRep = "";

        public TaskGetInfo(boolean bShow) {
            m_bShow = bShow;
        }

		@Override
		protected void onPreExecute() {
            if (m_bShow)
                showWaitingView();

            // Set before the request goes out so that the scroll listener will not start another
            // load.
            isGetting = true;

			m_paramList = new ArrayList<NameValuePair>();
            m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
            m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
            m_paramList.add(new BasicNameValuePair("pageNum", pageNo + ""));

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
                m_strRep = Utils.postHttpSSL(mContext, "https://app.shop.example/YAChatManage/clientAPI/getCommentList", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

            if (m_bShow)
			    hideWaitingView();

            // Cleared on both success and failure so that paging can resume, and the refresh
            // indicator is ended here as well.
            isGetting = false;
            MyUtil.postRefreshComplete(lvList);

			if (m_bIsFailed) {
				// On failure the list stays as it was, even for page 1, and scroll paging stops
				// until a pull refresh.
				isMore = false;

				shortToast(mContext,
						getResources().getString(R.string.result_error_network));
			} else {

				// Page 1 replaces the list and later pages are appended to it.
				if (pageNo == 1) {
					arrItems.clear();
				}
				int nAddCount = 0;

				try {

                    JSONObject jsonParam = JSON.parseObject(m_strRep);
                    if (jsonParam.getString("result").equals("1")) {

                        JSONArray jsonArr = (JSONArray) jsonParam.get("list");

						// Counts the raw entries, including any later dropped for failing to
						// parse, so the page-size check reflects what the server sent.
						nAddCount = jsonArr.size();

						for (int i = 0; i < jsonArr.size(); i++) {

							JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
                            ListInfo item = new ListInfo(jsMyItemObj);
                            // Entries whose parsing threw an exception are skipped.
                            if (item.isOk == true)
								arrItems.add(item);
						}

                    } else if (jsonParam.getString("result").equals("-1")) {

                        shortToast(mContext, getResources().getString(R.string.result_error_param));
                    } else {
                        Utils.logout(mContext, jsonParam.getString("result"));
                    }

				} catch (Exception e) {

					shortToast(mContext,
							getResources().getString(R.string.result_error_server));
                    e.printStackTrace();

                }

				// A page with fewer than 10 entries is treated as the last one; for example, 7
				// entries set isMore to false. Error codes and parse failures leave the count at 0
				// and also stop paging.
				if (nAddCount < 10) {
					isMore = false;
				} else {
					isMore = true;
				}

				// The list is redrawn even after an error result, so that a cleared page 1 is
				// shown as empty.
				setAdapter();
			}
		}
	}

    /**
     * Reads arrItems directly, so its count and rows always match the activity's current list.
     */
    public class MyListAdapter extends BaseAdapter {
        Context mContext;
        int m_nImgWH = 0;
        int m_nTextW = 0;
        int m_nTextH = 0;

        public MyListAdapter(Context context) {
            super();

            mContext = context;

            // Pixel sizes are computed once: a 75dp square for an image thumbnail and a 130x65dp
            // box for text only.
            m_nImgWH = Utils.convertDipToPixels(mContext, 75);
            m_nTextW = Utils.convertDipToPixels(mContext, 130);
            m_nTextH = Utils.convertDipToPixels(mContext, 65);
        }

        @Override
        public int getCount() {
            return arrItems.size();
        }

        @Override
        public ListInfo getItem(int position) {
            return arrItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            ViewHolder viewHolder;

            // A new row is inflated only when none is recycled, and its child views are cached in
            // a ViewHolder stored as the row's tag.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_pinglun_jilu, null);

                viewHolder = new ViewHolder();
                viewHolder.liFrame = (LinearLayout) v.findViewById(R.id.liFrame);
                viewHolder.liImgTextFrame = (LinearLayout) v.findViewById(R.id.liImgTextFrame);
                viewHolder.vLine = v.findViewById(R.id.vLine);
                viewHolder.ivUser = (RoundedImageView) v.findViewById(R.id.ivUser);
                viewHolder.ivZan = (ImageView) v.findViewById(R.id.ivZan);
                viewHolder.ivImg = (ImageView) v.findViewById(R.id.ivImg);
                viewHolder.tvName = (TextView) v.findViewById(R.id.tvName);
                viewHolder.tvContent = (TextView) v.findViewById(R.id.tvContent);
                viewHolder.tvDate = (TextView) v.findViewById(R.id.tvDate);
                viewHolder.tvTongtai = (TextView) v.findViewById(R.id.tvTongtai);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            ListInfo item = arrItems.get(position);

            if (item != null) {

                // The avatar URL is built from the commenter's userIdx.
                showImageByLoader(UtilsMe.getUserImg(item.userIdx, false),
                        viewHolder.ivUser, optionsPortrait, 0);

                viewHolder.tvName.setText(item.userName);

                // Type 1 shows only the like icon, and every other type shows the comment text
                // with smileys turned into spans.
                if (item.type == 1) {
                    viewHolder.ivZan.setVisibility(View.VISIBLE);
                    viewHolder.tvContent.setVisibility(View.GONE);

                } else {
                    viewHolder.ivZan.setVisibility(View.GONE);
                    viewHolder.tvContent.setVisibility(View.VISIBLE);
                    viewHolder.tvContent.setText(SmileUtils.getSmiledText(mContext, item.content, viewHolder.tvContent.getTextSize()), TextView.BufferType.SPANNABLE);

                }

                viewHolder.tvDate.setText(Utils.getPengyouquanDate(mContext, item.logDate));

                // With no images, the action's text is shown in the 130x65dp box; otherwise the
                // thumbnail uses the 75dp square. Both branches set visibility and size because a
                // recycled row may still hold the other layout.
                if (item.arrImg == null || item.arrImg.size() < 1) {

                    viewHolder.ivImg.setVisibility(View.GONE);
                    viewHolder.tvTongtai.setVisibility(View.VISIBLE);
                    viewHolder.tvTongtai.setText(item.actionContent);

                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewHolder.liImgTextFrame.getLayoutParams();
                    param.width =  m_nTextW;
                    param.height = m_nTextH;
                    viewHolder.liImgTextFrame.setLayoutParams(param);

                } else {

                    viewHolder.ivImg.setVisibility(View.VISIBLE);
                    viewHolder.tvTongtai.setVisibility(View.GONE);

                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewHolder.liImgTextFrame.getLayoutParams();
                    param.width =  m_nImgWH;
                    param.height = m_nImgWH;
                    viewHolder.liImgTextFrame.setLayoutParams(param);

                    // Only the first image is shown, cropped to 150x150.
                    showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(item.arrImg.get(0)), 150, 150),
                            viewHolder.ivImg, optionsFile, 0);

                }
            }

            return v;
        }
    }

    /**
     * Holds a row's child views so that they are looked up only once per inflated row.
     */
    public class ViewHolder {
        LinearLayout liFrame;
        LinearLayout liImgTextFrame;
        View vLine;
        RoundedImageView ivUser;
        ImageView ivZan;
        ImageView ivImg;
        TextView tvName;
        TextView tvContent;
        TextView tvDate;
        TextView tvTongtai;
    }

    /**
     * Parses one JSON entry, and if any field read throws, isOk is set to false so that
     * TaskGetInfo drops the entry. Fields read before the failure keep their values.
     */
    class ListInfo {

        public long logIdx;
        public long actionIdx;
        public String actionImage = "";
        public String actionContent = "";
        public long logDate;
        public int type;
        public long userIdx;
        public String userName = "";
        public String content = "", friendComment = "";

        public ArrayList<String> arrImg = new ArrayList<String>();

        public boolean isOk = true;

        public ListInfo(JSONObject jObj) {
            try {
                logIdx = jObj.getLongValue("logIdx");
                actionIdx = jObj.getLongValue("actionIdx");
                actionImage = jObj.getString("actionImage");
                actionContent = jObj.getString("actionContent");
                logDate = jObj.getLongValue("logDate");
                type = jObj.getIntValue("type");
                userIdx = jObj.getLongValue("userIdx");
                userName = jObj.getString("userName");

                content = jObj.getString("content");
                friendComment = jObj.getString("friendComment");

                // A non-empty friendComment replaces userName as the name shown in the row.
                if (Utils.isEmpty(friendComment) == false)
                    userName = friendComment;

                // Turns the actionImage string into a list of image names, and the adapter uses
                // the first one as the thumbnail.
                arrImg = Utils.getStringArrayFromStr(actionImage);

            } catch (Exception e) {
                isOk = false;
            }
        }
    }


}
