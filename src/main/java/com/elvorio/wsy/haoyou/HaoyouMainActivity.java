/*
 * Shows the signed-in user's friends as a pinyin-sorted list with letter section headers and a
 * letter sidebar for jumping, plus header shortcuts and a new-friend request badge. onCreate
 * builds the views and adapter, starts the first fetch with a spinner and registers two local
 * broadcasts; onResume refetches quietly unless a fetch is already running. TaskGetInfo posts the
 * user token, rebuilds arrMemberItems from the reply, gives each friend an upper-case pinyin key
 * via cn2Spell, sorts by that key and then calls setAdapter to refresh. arrMemberItems is the one
 * list shared by the task, the row click handler and IndexListAdapter. initView must run before
 * setAdapter, and setAdapter before setXinpengyouBadge, because each uses a view the earlier one
 * assigns.
 */
package com.elvorio.wsy.haoyou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.items.FriendItem;
import com.elvorio.wsy.qun.LiaotianshiMainActivity;
import com.elvorio.wsy.qun.TuanduiMainActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.sort.IndexableListView;
import org.selrivo.sort.StringMatcher;

public class HaoyouMainActivity extends MyBaseActivity2 {

	/**
	 * Holds a row's child views; it is stored as the row's tag so a recycled row can be rebound
	 * without calling findViewById again.
	 */
	public class ViewHolder {
		RoundedImageView ivItemIcon = null;
		LinearLayout loAlpha = null;
		TextView tvAlpha = null;
		ImageView ivSelected = null;
		TextView tvName = null;
		ImageView ivLevel = null;
		TextView tvParent = null;
		TextView tvNew = null;
	}

	private IndexableListView lvList;
	private IndexListAdapter adapter = null;
	/**
	 * Only touched on the main thread, since the task clears and refills it in onPostExecute, so
	 * the adapter never reads it while it is half built. After a successful fetch it is sorted by
	 * userEnName.
	 */
	private ArrayList<FriendItem> arrMemberItems = new ArrayList<FriendItem>();
	/**
	 * Set in onPreExecute and cleared in onPostExecute. execute() runs onPreExecute at once on the
	 * calling thread, so the onResume that follows onCreate already sees true and does not start a
	 * second fetch.
	 */
	private boolean m_bIsGetting = false;
	/**
	 * Stays null until setAdapter inflates the list header.
	 */
	private TextView tvXinpengyouBadge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_haoyou_main);

		// initView assigns lvList, which setAdapter needs.
		initView();
		setAdapter();

		// true shows the waiting overlay, but only for this first load.
		new TaskGetInfo(true).execute();

		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction("com.elvorio.wsy.broadcast.haoyou_liebiao_refresh"); // 好友列表刷新
		itFilter.addAction("com.elvorio.wsy.broadcast.xinpengyou_shenqing"); // 新朋友申请
		// Unregistered in onDestroy; being local broadcasts, only senders in this app process
		// reach the receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, itFilter);
	}

	@Override
	protected void onResume() {
		if (m_bIsGetting == false)
			new TaskGetInfo(false).execute();

		setXinpengyouBadge();

		super.onResume();
	}

	// 初始化控件布局
	void initView() {

		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.tab_haoyou));

		((RelativeLayout) findViewById(R.id.btnBack)).setVisibility(View.INVISIBLE);

		((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_plus);
		((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(this);

		lvList = (IndexableListView) findViewById(R.id.lvList);
		lvList.setFastScrollEnabled(true);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// position 0 is the list header
				if (pos - 1 >= 0 && arrMemberItems.size() > pos - 1) {
					Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
					// The profile screen gets the friend's userIdx, not the list position.
					it.putExtra("IT_KEY_IDX", arrMemberItems.get(pos - 1).userIdx);
					startActivity(it);
				}
			}
		});

		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		// Keeps the overlay drawn above the list while it is visible.
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	private void setAdapter() {
		// The first call adds the header before the adapter is attached and wires the header
		// buttons; every later call only tells the list the data changed.
		if (adapter == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View vHeader = inflater.inflate(R.layout.list_header_haoyou_main, null);
			lvList.addHeaderView(vHeader);

			adapter = new IndexListAdapter(this);
			lvList.setAdapter(adapter);

			vHeader.findViewById(R.id.reSearch).setOnClickListener(this);
			vHeader.findViewById(R.id.liXinpengyou).setOnClickListener(this);
			vHeader.findViewById(R.id.liLiaotianshi).setOnClickListener(this);
			vHeader.findViewById(R.id.liWodetuandui).setOnClickListener(this);

			// Badge view lives in the list header, so it exists only after this first branch runs.
			tvXinpengyouBadge = (TextView) vHeader.findViewById(R.id.tvXinpengyouBadge);
		}
		else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 将 传入的中文 转换成汉语拼音
	 * 
	 * @param chinese
	 *            待转换拼音的中文
	 * @return 返回已转换好的不带声调的大写汉语拼音
	 */
	String cn2Spell(String chinese) {

		StringBuffer pybf = new StringBuffer();
		char[] arr = chinese.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < arr.length; i++) {
			// Characters above 128 go through pinyin4j, and only the first reading of a polyphonic
			// character is kept. A character with no pinyin (null array) adds nothing, and a name
			// made only of such characters gives the key "#". ASCII is copied as-is and
			// upper-cased at the end. For example, a name of two Chinese characters read "zhang"
			// and "san" becomes "ZHANGSAN".
			if (arr[i] > 128) {
				try {
					String[] pinyinArr = PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat);
					if (pinyinArr != null) {
						pybf.append(pinyinArr[0]);
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			}
			else {
				pybf.append(arr[i]);
			}
		}
		String spell = pybf.toString().toUpperCase();
		return spell.length() > 0 ? spell : "#";
	}

	// 按拼音排序
	void sortArrayByPinyin(ArrayList<FriendItem> arrItems) {
		Comparator<FriendItem> myComparator = new Comparator<FriendItem>() {
			// The default-locale collator compares the upper-case pinyin keys, not the names shown
			// on screen.
			private final Collator collator = Collator.getInstance();

			@Override
			public int compare(FriendItem object1, FriendItem object2) {
				return collator.compare(object1.userEnName, object2.userEnName);
			}
		};
		Collections.sort(arrItems, myComparator);
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
			case R.id.loOption:
				it = new Intent(mContext, HaoyouChazhaoActivity.class);
				startActivity(it);
				break;
			case R.id.liXinpengyou:
				it = new Intent(mContext, HaoyouShenqingListActivity.class);
				startActivity(it);
				break;
			case R.id.liLiaotianshi:
				it = new Intent(mContext, LiaotianshiMainActivity.class);
				startActivity(it);
				break;
			case R.id.liWodetuandui:
				it = new Intent(mContext, TuanduiMainActivity.class);
				startActivity(it);
				break;
			case R.id.reSearch:
				it = new Intent(mContext, HaoyouSearchNewActivity.class);
				startActivity(it);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Because super is skipped for the back press, the default back handling never runs and
		// this screen stays open.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			// 屏蔽返回键
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

		super.onDestroy();
	}

	// 消息接收者
	public BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A refresh broadcast refetches without the spinner; a new-request broadcast only
			// recounts the badge.
			if (intent != null) {
				String action = intent.getAction();
				if ("com.elvorio.wsy.broadcast.haoyou_liebiao_refresh".equals(action)) {
					// 好友列表刷新
					new TaskGetInfo(false).execute();
				}
				else if ("com.elvorio.wsy.broadcast.xinpengyou_shenqing".equals(action)) {
					setXinpengyouBadge();
				}
			}
		}
	};

	// Async Task func
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {

		List<NameValuePair> m_paramList;
		/**
		 * Set when the HTTP call throws, which makes onPostExecute show a network error instead of
		 * parsing.
		 */
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		/**
		 * Raw reply body, filled on the background thread and parsed in onPostExecute.
		 */
		String m_strRep = "";

		public TaskGetInfo(boolean bShow) {
			m_bShow = bShow;
		}

		@Override
		protected void onPreExecute() {
			if (m_bShow)
				showWaitingView();

			m_bIsGetting = true;

			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			// The install id is read from secure preferences under a fixed key and sent with the
			// token.
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread and only assigns fields; all UI work waits for
			// onPostExecute.
			try {
				m_strRep = Utils.postHttpSSL(mContext,
						"https://app.friendchat.example/YAChatManage/clientAPI/getMsgFriendList", m_paramList);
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
			if (m_bShow)
				hideWaitingView();

			m_bIsGetting = false;

			// Cleared before the outcome is checked, so a network failure or an error result
			// leaves the list empty.
			arrMemberItems.clear();
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}
			else {
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);

					// "1" means success and "-1" a parameter error; any other result string is
					// handed to Utils.logout. If the key is absent, getString returns null and the
					// exception lands in the catch below, showing the server error toast.
					if (jsonParam.getString("result").equals("1")) {
						JSONArray jsonArr = (JSONArray) jsonParam.get("list");

						for (int i = 0; i < jsonArr.size(); i++) {
							JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
							FriendItem item = new FriendItem();
							item.setPropertys(jsMyItemObj);
							// The sort key comes from title when MyUtil.isValid accepts it,
							// otherwise from userName; the row shows the same choice.
							item.userEnName = cn2Spell(MyUtil.isValid(item.title) == true ? item.title : item.userName);

							arrMemberItems.add(item);

							if (item.isNew == 1) {
								// When checkOpenUser returns true for the current user and this
								// friend, isNew is reset so the row's "new" marker stays hidden.
								boolean check = DBUtil.checkOpenUser(mContext, myglobal.user.getUserIdx(), item.userIdx);
								if (check == true) {
									item.isNew = 0;
								}
							}
						}
					}
					else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				}
				catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}

				// Also runs after a parse exception, sorting whatever items were added before it.
				sortArrayByPinyin(arrMemberItems);
			}

			// the list was cleared above, so the adapter must be notified in every case
			setAdapter();
		}
	}

	// adapter for IndexableListView
	public class IndexListAdapter extends BaseAdapter implements SectionIndexer {

		private Context mContext = null;
		/**
		 * Sidebar letters; index 0, "#", stands for keys starting with a digit in
		 * getPositionForSection.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		public IndexListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Past the end of the data the recycled view, which may be null, is returned unbound.
			if (position >= arrMemberItems.size()) {
				return convertView;
			}

			View v = convertView;
			ViewHolder viewHolder;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.list_item_contacts, null);

				viewHolder = new ViewHolder();
				viewHolder.ivItemIcon = (RoundedImageView) v.findViewById(R.id.ivItemIcon);
				viewHolder.loAlpha = (LinearLayout) v.findViewById(R.id.loAlpha);
				viewHolder.tvAlpha = (TextView) v.findViewById(R.id.tvAlpha);
				viewHolder.ivSelected = (ImageView) v.findViewById(R.id.ivSelected);
				viewHolder.tvName = (TextView) v.findViewById(R.id.tvName);
				viewHolder.ivLevel = (ImageView) v.findViewById(R.id.ivLevel);
				viewHolder.tvParent = (TextView) v.findViewById(R.id.tvParent);
				viewHolder.tvNew = (TextView) v.findViewById(R.id.tvNew);
				v.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) v.getTag();
			}

			Object item = arrMemberItems.get(position);

			if (item != null) {
				viewHolder.ivSelected.setVisibility(View.GONE);
				viewHolder.tvName.setText(MyUtil.isValid(((FriendItem) item).title) ? ((FriendItem) item).title
					: ((FriendItem) item).userName);
				viewHolder.tvParent.setVisibility(View.GONE);

				if (((FriendItem) item).isNew == 1) {
					viewHolder.tvNew.setVisibility(View.VISIBLE);
				}
				else {
					viewHolder.tvNew.setVisibility(View.GONE);
				}

				// Avatar address is built from the friend's userIdx and loaded asynchronously into
				// the cached image view.
				showImageByLoader(UtilsMe.getUserImg(((FriendItem) item).userIdx, false), viewHolder.ivItemIcon,
					optionsPortrait, 0);

				viewHolder.ivLevel.setVisibility(View.GONE);

				// A letter header is shown on the first row and wherever the first key letter
				// differs from the previous row's. For example "LISI" then "LIU" share L, so LIU
				// gets no header; "WANGWU" after "LIU" shows "W".
				if (position == 0) {
					viewHolder.loAlpha.setVisibility(View.VISIBLE);
					viewHolder.tvAlpha.setText(String.valueOf(((FriendItem) item).userEnName.charAt(0)));
				}
				else {
					FriendItem prevItem = arrMemberItems.get(position - 1);
	
					// A previous item whose userIdx is 0 or that is marked as a parent also forces
					// a header on this row.
					if (prevItem.userIdx == 0 || prevItem.isParent == true) {
						viewHolder.loAlpha.setVisibility(View.VISIBLE);
						viewHolder.tvAlpha.setText(String.valueOf(((FriendItem) item).userEnName.charAt(0)));
					}
					else {
						String preName = prevItem.userEnName;
						String curName = ((FriendItem) item).userEnName;
	
						if (!StringMatcher.match(String.valueOf(preName.charAt(0)), String.valueOf(curName.charAt(0)))) {
							viewHolder.loAlpha.setVisibility(View.VISIBLE);
							viewHolder.tvAlpha.setText(String.valueOf(((FriendItem) item).userEnName.charAt(0)));
						}
						else {
							viewHolder.loAlpha.setVisibility(View.GONE);
						}
					}
				}

			}

			return v;
		}

		@Override
		public int getCount() {
			return arrMemberItems.size();
		}

		@Override
		public Object getItem(int position) {
			return arrMemberItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void free() {
			// Removing the list from itself empties the friend list shared with the activity.
			arrMemberItems.removeAll(arrMemberItems);

			mContext = null;
		}

		@Override
		public int getPositionForSection(int section) {
			// If there is no item for current section, previous section will be selected
			int count = getCount();
			// Searches from the tapped section back towards "#", returning the first row whose key
			// starts with that section's letter. For example, tapping "C" (index 3) with no C keys
			// but some B keys returns the first B row; if nothing matches down to "#", row 0 is
			// returned.
			for (int i = section; i >= 0; i--) {
				for (int j = 0; j < count; j++) {
					String name = arrMemberItems.get(j).userEnName;
					if (i == 0) {
						// For numeric section
						for (int k = 0; k <= 9; k++) {
							if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(k)))
								return j;
						}
					}
					else {
						if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(mSections.charAt(i))))
							return j;
					}
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			// One single-character string for each letter of mSections, in the same order the
			// indexes above use.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}
	}

	private void setXinpengyouBadge() {
		int nCnt = UtilsMe.getXinpengyouBadge(mContext);
		// Zero or a negative count hides the badge; higher counts are capped, so 150 shows "99".
		if (nCnt < 1) {
			tvXinpengyouBadge.setVisibility(View.GONE);
		}
		else {
			tvXinpengyouBadge.setVisibility(View.VISIBLE);
			tvXinpengyouBadge.setText(String.format("%d", nCnt > 99 ? 99 : nCnt));
		}
	}
}
