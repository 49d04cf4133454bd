/*
 * Lets the user build a group chat from a server-fetched list of contacts. onCreate reads the
 * group type (0 or 1), and TaskGetInfo posts to the matching list endpoint and fills
 * arrMemberItems plus an optional patItem. initFriendArray then sorts the members by their spelled
 * names and shows them through IndexListAdapter, which reads arrFilteredMemberItems as rebuilt by
 * performFilter on each keystroke. Ticks live in each FriendItem's isCheck, so they survive
 * filtering. The confirm button joins the ticked ids into selIdxs and asks for a group name, and
 * TaskMakeGroup sends both, then stores a NewsItem and opens the chat screen.
 */
package com.elvorio.wsy.qun;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.chattingActivity;
import com.elvorio.wsy.items.FriendItem;
import com.elvorio.wsy.items.NewsItem;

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
import org.selrivo.EmojiFilter;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.sort.IndexableListView;
import org.selrivo.sort.StringMatcher;

/**
 * Screen state is kept in package-private fields shared by the listeners, the adapter and both
 * AsyncTasks, all of which run their UI parts on the main thread.
 */
public class CreateGroupActivity extends MyBaseActivity2 {
	// widgets
	EditText etKeyword;
	IndexableListView lvList;

	// variables
	IndexListAdapter adapter = null;
	/**
	 * Trimmed filter text from the last performFilter call.
	 */
	String key = "";
	/**
	 * Every fetched member except patItem, in pinyin order once initFriendArray runs; onClick
	 * reads ticks from here, not from the filtered list.
	 */
	ArrayList<FriendItem> arrMemberItems = new ArrayList<>();
	/**
	 * The rows currently shown; list positions from the ListView and the adapter index into this
	 * list.
	 */
	ArrayList<FriendItem> arrFilteredMemberItems = new ArrayList<>();
	// Parent Item
	FriendItem patItem = null;
	/**
	 * Comma-joined userIdx values of the ticked members, e.g. "12,34", rebuilt on each confirm
	 * press and sent as idxList.
	 */
	String selIdxs = "";
	/**
	 * 0 selects getFriendList/makeGroup, 1 selects getMsgFriendList/makeMsgGroup; -1 means the
	 * extra was missing.
	 */
	int m_nGroupType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_create_group);
		// get input data
		m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
		// Without a type the screen closes before any view or task is set up.
		if (m_nGroupType == -1) {
			finish();
		} else {
			initView();
			initListener();
			// Started after initView and initListener because its onPostExecute uses lvList and
			// etKeyword through initFriendArray.
			new TaskGetInfo().execute();
		}
	}

	@Override
	protected void onPause() {
		Utils.hideKeyboard(mContext, etKeyword);
		super.onPause();
	}

	// initialize view properties
	void initView() {
		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_chuangjian_qunliao));
		((TextView)findViewById(R.id.tvLeft)).setText(getString(R.string.label_quxiao));
		((TextView)findViewById(R.id.tvRight)).setText(getString(R.string.label_queren));
		(findViewById(R.id.btnBack)).setOnClickListener(this);
		(findViewById(R.id.loOption)).setOnClickListener(this);

		etKeyword = (EditText) findViewById(R.id.etKeyword);
		lvList = (IndexableListView) findViewById(R.id.lvList);

		// The waiting overlay is pulled in front of the list and hidden until a task calls
		// showWaitingView.
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}
	
	// initialize event listener
	void initListener() {
		// Set List View Item Click Event Listener
		lvList.setFastScrollEnabled(true);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Guards against positions outside the filtered list, such as header or footer
				// rows.
				if(position >= 0 && position < arrFilteredMemberItems.size()) {
					FriendItem item = arrFilteredMemberItems.get(position);
					if(item != null) {
						// Flips isCheck between 0 and 1, then updates the ImageView that getView
						// last bound to this item, so the icon changes without a list redraw.
						item.isCheck = 1 - item.isCheck;
						if(item.isCheck == 1)
							item.ivCheck.setImageResource(R.drawable.icon_check2_on);
						else
							item.ivCheck.setImageResource(R.drawable.icon_check2_off);
					}
				}
			}
		});
		// Set Text Change Listener
		etKeyword.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable arg0) {
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Refilters on every change, so the list tracks the text as it is typed.
						performFilter(s);
					}
				});
	}
	
	// initializes info of array properties
	void initFriendArray() {
		// The adapter is created only once the fetch has ended, so rows are built from loaded
		// data.
		adapter = new IndexListAdapter(CreateGroupActivity.this);
		lvList.setAdapter(adapter);
		// Sorting before filtering keeps the filtered list in pinyin order, which the letter
		// headers in getView depend on.
		sortArrayByPinyin(arrMemberItems);
		performFilter("");
	}
	
	/**
	 * Spells a name in upper case: each char above 128 becomes its first pinyin reading without
	 * tone, chars with no reading add nothing, and other chars are kept, so "bob" gives "BOB".
	 */
	String cn2Spell(String chinese) {
		StringBuffer pybf = new StringBuffer();
		char[] arr = chinese.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] > 128) {
				try {
					String[] sss = PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat);
					if (sss != null) {
						pybf.append(sss[0]);
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			} else {
				pybf.append(arr[i]);
			}
		}
		// An empty result becomes "#", so userEnName always has a char at index 0 for the header
		// and section code.
		String spell = pybf.toString().toUpperCase();
		return spell.length() > 0 ? spell : "#";
	}

	/**
	 * Rebuilds the shown rows: patItem first, then members in sorted order, each kept when the key
	 * is empty or is a case-sensitive substring of its title or userName.
	 */
	void performFilter(CharSequence s) {
		arrFilteredMemberItems.clear();
		key = s.toString().trim();
		
		if(patItem != null) {
			if((key.length() == 0) || (patItem.title.contains(key) || patItem.userName.contains(key)))
				arrFilteredMemberItems.add(patItem);
		}
		
		for(int nRowIndex = 0; nRowIndex < arrMemberItems.size(); nRowIndex++) {
			if((key.length() == 0) || (arrMemberItems.get(nRowIndex).title.contains(key) || arrMemberItems.get(nRowIndex).userName.contains(key)))
				arrFilteredMemberItems.add(arrMemberItems.get(nRowIndex));
		}

		adapter.notifyDataSetChanged();
	}

	// sort names by chinese pinyin ascend
	// arrItems : sorting array of normal items
	void sortArrayByPinyin(ArrayList<FriendItem> arrItems) {
		Comparator<FriendItem> myComparator = new Comparator<FriendItem>() {
			private final Collator collator = Collator.getInstance();
			public int compare(FriendItem object1, FriendItem object2) {
				// Orders by the spelled names with the default-locale Collator, so Chinese and
				// Latin names sort together by their letters.
				return collator.compare(object1.userEnName, object2.userEnName);
			}
		};
		Collections.sort(arrItems, myComparator);
	}
	
	// ListView Adapter
	public class IndexListAdapter extends BaseAdapter implements SectionIndexer {
		private Context mContext;

		public IndexListAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return arrFilteredMemberItems.size();
		}

		public Object getItem(int position) {
			return arrFilteredMemberItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public void free() {
			// Empties the shared filtered list by removing all of its own elements.
			arrFilteredMemberItems.removeAll(arrFilteredMemberItems);
			mContext = null;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(position >= arrFilteredMemberItems.size())
				return convertView;

			View row = convertView;
			ViewHolder holder = null;

			// New rows are inflated once and their child views cached in a ViewHolder tag, while
			// recycled rows reuse the tag.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.list_item_contacts, null);
				holder = new ViewHolder();
				holder.ivItemIcon = (RoundedImageView) row.findViewById(R.id.ivItemIcon);
				holder.loAlpha = (LinearLayout) row.findViewById(R.id.loAlpha);
				holder.tvAlpha = (TextView) row.findViewById(R.id.tvAlpha);
				holder.ivSelected = (ImageView)row.findViewById(R.id.ivSelected);
				holder.tvName = (TextView) row.findViewById(R.id.tvName);
				holder.ivLevel = (ImageView)row.findViewById(R.id.ivLevel);
				holder.tvParent = (TextView)row.findViewById(R.id.tvParent);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
			
			FriendItem item = arrFilteredMemberItems.get(position);
			if (item != null) {
				if(item.isCheck == 1)
					holder.ivSelected.setImageResource(R.drawable.icon_check2_on);
				else
					holder.ivSelected.setImageResource(R.drawable.icon_check2_off);
				
				// Remembers which ImageView shows this item so the click listener can update it in
				// place; a recycled row rebinds it to the new item.
				item.ivCheck = holder.ivSelected;
				// Shows the title when MyUtil.isValid accepts it, otherwise the userName.
				holder.tvName.setText(MyUtil.isValid(item.title) ? item.title : item.userName);

				if(MyUtil.isValid(item.patName)) {
					holder.tvParent.setVisibility(View.GONE);
					holder.tvParent.setText("（" + getString(R.string.label_tuijianren) + "：" + item.patName + "）");
				} else
					holder.tvParent.setVisibility(View.GONE);
				
				// The patItem row never gets a letter header.
				if(item.isParent) {
					holder.loAlpha.setVisibility(View.GONE);

					showImageByLoader(MyHttpConnection.getPortraitURL(item.userIdx, 0, true, (int) getResources().getDimension(R.dimen.memberIconSize), (int) getResources().getDimension(R.dimen.memberIconSize)), holder.ivItemIcon, optionsPortrait, 0);

					holder.ivLevel.setVisibility(View.GONE);
					holder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
				} else {
					showImageByLoader(MyHttpConnection.getPortraitURL(item.userIdx, 0, true, (int) getResources().getDimension(R.dimen.memberIconSize), (int) getResources().getDimension(R.dimen.memberIconSize)), holder.ivItemIcon, optionsPortrait, 0);

					holder.ivLevel.setVisibility(View.GONE);

					// A header shows on the first row, after the patItem row, or when the first
					// letters differ, e.g. "ANNA" then "BOB" shows "B", while "BEN" then "BOB"
					// shows none.
					if (position == 0) {
						holder.loAlpha.setVisibility(View.VISIBLE);
						holder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
					} else {
						int nPreId = position - 1;
						FriendItem prevItem = arrFilteredMemberItems.get(nPreId);
						if(prevItem.isParent) {
							holder.loAlpha.setVisibility(View.VISIBLE);
							holder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
						} else {
							String preName = prevItem.userEnName;
							String curName = item.userEnName;
							if(!StringMatcher.match(String.valueOf(preName.charAt(0)), String.valueOf(curName.charAt(0)))) {
								holder.loAlpha.setVisibility(View.VISIBLE);
								holder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
							} else {
								holder.loAlpha.setVisibility(View.GONE);
							}
						}
					}

					// The grade icon picks grade 0 for the patItem's user and grade 1 otherwise.
					if(patItem != null && patItem.userIdx == item.userIdx)
						holder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
					else
						holder.ivLevel.setImageResource(R.drawable.icon_friend_grade_1);
				}
			}

			return row;
		}

		/**
		 * Returns 27 one-char sections: "#" then A to Z.
		 */
		public Object[] getSections() {
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}

		/**
		 * Searches from the asked section back toward section 0 and returns the first row whose
		 * initial StringMatcher.match accepts. Section 0 matches the digits 0 to 9. If no row
		 * starts with "C", section 3 falls back to the first "B" row, and 0 is returned when
		 * nothing matches.
		 */
		public int getPositionForSection(int section) {
			int count = getCount();

			for (int i = section; i >= 0; i--) {
				for (int j = 0; j < count; j++) {
					String name = arrFilteredMemberItems.get(j).userEnName;
					if (i == 0) {
						for (int k = 0; k <= 9; k++) {
							if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(k)))
								return j;
						}
					} else {
						if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(mSections.charAt(i))))
							return j;
					}
				}
			}

			return 0;
		}

		public int getSectionForPosition(int position) {
			return 0;
		}

		/**
		 * Index order for getSections and getPositionForSection: index 0 is "#", 1 is "A", and so
		 * on.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	}

	// ViewHolder Class
	public class ViewHolder {
		RoundedImageView ivItemIcon = null;
		LinearLayout loAlpha = null;
		TextView tvAlpha = null;
		ImageView ivSelected = null;
		TextView tvName = null;
		ImageView ivLevel = null;
		TextView tvParent = null;
	}

	// Task For Getting List
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
		/**
		 * Set in the background thread and read in onPostExecute on the UI thread.
		 */
		boolean m_bIsFailed = false;
		String m_strRep = "";
		List<NameValuePair> m_paramList;

		@Override
		protected void onPreExecute() {
			showWaitingView();

			m_paramList = new ArrayList<NameValuePair>();
			// Both endpoints get the same token, install id and platform fields.
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("platformId", "42"));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Any type other than 0 or 1 sends no request and leaves m_strRep empty.
				if(m_nGroupType == 1) {
					m_strRep = Utils.postHttpSSL(mContext, "https://api.example/YAChatManage/clientAPI/getMsgFriendList", m_paramList);
				} else if(m_nGroupType == 0) {
					m_strRep = Utils.postHttpSSL(mContext, "https://api.example/YAChatManage/clientAPI/getFriendList", m_paramList);
				}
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
			if(m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
				// A network error closes the screen instead of showing an empty list.
				finish();
			} else {
				try {
					// Remove All
					arrMemberItems.clear();

					JSONObject jsonParam = JSON.parseObject(m_strRep);
					// Result "1" means success, "-1" means a parameter error, and any other code
					// is passed to Utils.logout.
					if (jsonParam.getString("result").equals("1")) {
						JSONArray jsonArr = null;
						// Type 0 replies carry the list under friendList, type 1 replies under
						// list.
						if(m_nGroupType == 0)
							jsonArr = (JSONArray) jsonParam.get("friendList");
						else if(m_nGroupType == 1)
							jsonArr = (JSONArray)jsonParam.get("list");

						for (int i = 0; i < jsonArr.size(); i++) {
							JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
							FriendItem item = new FriendItem();
							item.setPropertys(jsMyItemObj);
							// Stores the spelled name used for sorting, letter headers and section
							// lookup.
							item.userEnName = cn2Spell(MyUtil.isValid(item.title) ? item.title : item.userName);
							arrMemberItems.add(item);
						}

						// The optional patInfo becomes patItem, kept apart from arrMemberItems;
						// isParent gives it a header-less row at the top.
						if(jsonParam.containsKey("patInfo")) {
							JSONObject patInfo = jsonParam.getJSONObject("patInfo");
							if(patInfo != null) {
								patItem = new FriendItem();
								patItem.setPropertys(patInfo);
								patItem.userEnName = cn2Spell(MyUtil.isValid(patItem.title) ? patItem.title : patItem.userName);

								// set isInviter
								patItem.isParent = true;
							}
						}
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					// Bad JSON or a missing field ends here with a server error toast.
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
				// Runs even after an error result or a parse failure, so the list shows whatever
				// was parsed, possibly nothing.
				initFriendArray();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.loOption: {
				// Collects ticks from all members, not just the filtered ones, so ticks hidden by
				// the current filter still count.
				selIdxs = "";

				// The patItem's id leads the list when it is ticked and its userIdx is nonzero.
				if(patItem != null && patItem.userIdx != 0 && patItem.isCheck == 1)
					selIdxs = "" + patItem.userIdx;

				for(int i = 0; i < arrMemberItems.size(); i++) {
					if(arrMemberItems.get(i).isCheck == 1) {
						if(selIdxs.equals(""))
							selIdxs = "" + arrMemberItems.get(i).userIdx;
						else
							selIdxs = selIdxs + "," + arrMemberItems.get(i).userIdx;
					}
				}

				// With nothing ticked, a toast is shown and no dialog opens.
				if (MyUtil.isEmpty(selIdxs)) {
					Toast.makeText(mContext, getString(R.string.msg_qingxuanze_tuikaungyuan), Toast.LENGTH_SHORT).show();
					return;
				}

				// The name dialog opens only while the inherited getThread_flag() returns false.
				if (!getThread_flag()) {
					LayoutInflater li = LayoutInflater.from(mContext);
					View promptsView = li.inflate(R.layout.prompt, null);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
					alertDialogBuilder.setTitle(getString(R.string.label_chuangjian_qunliao));
					alertDialogBuilder.setView(promptsView);

					TextView tvTitle = (TextView) promptsView.findViewById(R.id.tvTitle);
					tvTitle.setText(getString(R.string.label_qingshuru_qunmingcheng));
					tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

					final EditText userInput = (EditText) promptsView.findViewById(R.id.etValue);
					userInput.setText("");

					alertDialogBuilder.setCancelable(false).setNegativeButton(getString(R.string.label_quxiao), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							MyUtil.setDialogCloseState(dialog, true);
							dialog.cancel();
						}
					}).setPositiveButton(getString(R.string.label_queren), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// A blank name shows a toast and calls setDialogCloseState with false;
							// a valid one passes true before cancel.
							if (userInput.getText().toString().trim().length() < 1) {
								Toast.makeText(mContext, getString(R.string.label_qingshuru_qunmingcheng), Toast.LENGTH_SHORT).show();
								MyUtil.setDialogCloseState(dialog, false);
							} else {
								// Stores the trimmed name with emoji filtered out;
								// TaskMakeGroup.onPreExecute reads it from groupName.
								groupName = EmojiFilter.filterEmoji(userInput.getText().toString().trim());
								
								new TaskMakeGroup().execute();

								MyUtil.setDialogCloseState(dialog, true);
								dialog.cancel();
							}
						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Set by the dialog's confirm handler just before TaskMakeGroup starts, then used again for
	 * the NewsItem name.
	 */
	String groupName;

	// Task For Request Creating Group
	private class TaskMakeGroup extends AsyncTask<Void, Void, Void> {
		boolean m_bIsFailed = false;
		String m_strRep = "";
		List<NameValuePair> m_paramList;

		@Override
		protected void onPreExecute() {
			showWaitingView();

			m_paramList = new ArrayList<>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("groupName", groupName));
			// idxList carries the comma-joined ids from onClick.
			m_paramList.add(new BasicNameValuePair("idxList", selIdxs));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// The group type chooses makeGroup or makeMsgGroup; other types send no request.
				if(m_nGroupType == 0) {
					m_strRep = Utils.postHttpSSL(mContext, "https://api.example/YAChatManage/clientAPI/makeGroup", m_paramList);
				} else if(m_nGroupType == 1) {
					// create message_group

					m_strRep = Utils.postHttpSSL(mContext, "https://api.example/YAChatManage/clientAPI/makeMsgGroup", m_paramList);
				}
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
			// Unlike the fetch task, a network failure here keeps the screen open so the user can
			// retry.
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {
						
						// The new group's id, read as a long, becomes the NewsItem's target.
						long groupIdx = jsonParam.getLongValue("groupIdx");
						
						// Builds a local message entry for the new group: isGroup 1, this user as
						// owner, a fixed content string, the current timestamp and chatType equal
						// to the group type.
						NewsItem newsItem = new NewsItem();
						newsItem.isGroup = 1;
						newsItem.userIdx = myglobal.user.getUserIdx();
						newsItem.targetIdx = groupIdx;
						newsItem.fileType = 0;
						newsItem.name = groupName;
						newsItem.content = "创建聊天";
						newsItem.extra = "";
						newsItem.msgDate = "" + MyUtil.getNowTimestamp();
						newsItem.chatType = m_nGroupType;
						
						// Saves the entry to the local database before the broadcast, so receivers
						// that redraw counts see it.
						DBUtil.addNews(mContext, newsItem, 0);
						
						// Refresh message count
						Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
						mContext.sendBroadcast(it);
						
						// Jump To Chatting Activity
						Intent it1 = new Intent(mContext, chattingActivity.class);
						// The chat screen receives the same NewsItem through the sel_item extra.
						it1.putExtra("sel_item", newsItem);
						startActivity(it1);
	        			
						finish();
					} else if (jsonParam.getString("result").equals("-3")) {
						shortToast(mContext, getResources().getString(R.string.msg_chaoguole_zuiduorenshu));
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
}
