/*
 * Lets the user pick contacts from a friend list fetched from the server, either one contact whose
 * id and name are returned at once, or several friends to add to a group. onCreate reads the list
 * type and call type from the intent, builds the views and listeners, then starts TaskGetInfo. Its
 * onPostExecute fills arrMemberItems (and, for list type 0, an optional pat item), marks existing
 * group members and calls initFriendArray, which attaches the adapter, sorts by pinyin spelling
 * and runs an empty filter. performFilter rebuilds arrFilteredMemberItems on each keystroke, and
 * the adapter, click listener and section index all read that filtered list by position; in add
 * mode each item's isCheck holds the selection that onClick joins into the result.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.elvorio.wsy.items.FriendItem;
import com.elvorio.wsy.items.GroupMemberItem;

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
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.sort.IndexableListView;
import org.selrivo.sort.StringMatcher;

public class selectMemberActivity extends MyBaseActivity2 {
    /**
     * Values for the "call_type" intent extra; onCreate falls back to TYPE_SELECT_ONE when the
     * extra is absent.
     */
    public static int TYPE_ADD_GROUP_MEMBER = 0;
    public static int TYPE_SELECT_ONE = 1;

    IndexableListView lvList;
    EditText etKeyword;
    IndexListAdapter adapter = null;
    String key = "";

    /**
     * arrMemberItems holds every fetched friend in pinyin order; arrFilteredMemberItems is what
     * the list shows, with the pat item first when it matches the keyword.
     */
    ArrayList<FriendItem> arrMemberItems = new ArrayList<FriendItem>();
    ArrayList<FriendItem> arrFilteredMemberItems = new ArrayList<FriendItem>();
    String selIdxs = "";

    /**
     * Set only for list type 0 when the response carries patInfo; it is kept out of
     * arrMemberItems, so it is never sorted and performFilter always puts it at the top.
     */
    FriendItem patItem = null;

    int call_type = TYPE_SELECT_ONE;

    /**
     * Only assigned and read in add mode, where onCreate replaces a missing extra with an empty
     * list.
     */
    ArrayList<GroupMemberItem> arrayAlreadyMember;

    // 0: friend list, 1: message friend list
    int m_nGroupType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_member);

        // Without the list-type extra there is no endpoint to call, so the activity closes, and
        // the return keeps initView and the fetch from running.
        m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
        if(m_nGroupType == -1) {
            finish();
            return;
        }

        call_type = getIntent().getIntExtra("call_type",TYPE_SELECT_ONE);
        if(call_type == TYPE_ADD_GROUP_MEMBER) {
            // An empty list here makes the title show 0 members and the membership checks in
            // onPostExecute match nothing.
            arrayAlreadyMember = getIntent().getParcelableArrayListExtra("arrayAlreadyMember");
            if(arrayAlreadyMember == null)
                arrayAlreadyMember = new ArrayList<GroupMemberItem>();
        }

        initView();
        initListener();

        // Started after initView because onPreExecute shows the waiting overlay that initView
        // looks up.
        new TaskGetInfo().execute();
    }

    void initView() {
        // Only add mode registers the option button's click, so onClick's loOption case can only
        // fire in that mode.
        if(call_type == TYPE_ADD_GROUP_MEMBER) {
            ((TextView) findViewById(R.id.tvTitle)).setText("群成员(" + arrayAlreadyMember.size() + ")");
            ((TextView) findViewById(R.id.tvLeft)).setText("取消");
            ((TextView) findViewById(R.id.tvRight)).setText("添加");
            ((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(this);
        } else if(call_type == TYPE_SELECT_ONE) {
            ((TextView) findViewById(R.id.tvTitle)).setText("通讯录");
            ((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.INVISIBLE);
        }

        ((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);

        // The overlay is raised above the list and stays hidden until the fetch begins.
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);

        etKeyword = (EditText) findViewById(R.id.etKeyword);
        lvList = (IndexableListView) findViewById(R.id.lvList);
    }

    void initListener() {
        lvList.setFastScrollEnabled(true);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3) {
                // Positions index the filtered list, not arrMemberItems, so they are checked
                // against its current size.
                if(pos < 0 || pos >= arrFilteredMemberItems.size())
                    return;

                FriendItem item = arrFilteredMemberItems.get(pos);
                if(item == null) return;

                if(call_type == TYPE_ADD_GROUP_MEMBER) {
                    // isCheck: 0 unchecked, 1 checked, 2 already a member (not toggleable)
                    if(item.isCheck != 2) {
                        // Flips 0 and 1 (0 becomes 1, 1 becomes 0); the isCheck != 2 test keeps
                        // members that already belong from turning into -1. ivCheck is the row
                        // icon that getView stored on the item, so the icon updates without
                        // redrawing the list.
                        item.isCheck = 1 - item.isCheck;
                        if(item.isCheck == 1)
                            item.ivCheck.setImageResource(R.drawable.icon_check2_on);
                        else
                            item.ivCheck.setImageResource(R.drawable.icon_check2_off);
                    }
                } else if(call_type == TYPE_SELECT_ONE) {
                    Intent it = new Intent();
                    // The id goes back as a string; the caller reads it with the "userIdx" and
                    // "userName" keys.
                    it.putExtra("userIdx", "" + item.userIdx);
                    it.putExtra("userName", item.userName);
                    setResult(RESULT_OK, it);

                    finish();
                }
            }
        });

        etKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit re-filters the full list from scratch with the whole current text.
                performFilter(s);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    void initFriendArray() {
        // The adapter only exists once data has arrived; earlier performFilter calls just skip the
        // notify.
        adapter = new IndexListAdapter(this);
        lvList.setAdapter(adapter);

        // Sorting must come before filtering because the filtered list keeps arrMemberItems' order
        // and getView draws letter headers by comparing neighbouring rows.
        sortArrayByPinyin(arrMemberItems);

        hideWaitingView();
        performFilter("");
    }

    /**
     * Builds an upper-case spelling: characters above 128 are replaced by their first toneless
     * pinyin reading, and the rest are copied as they are. For example "张三" gives "zhang" + "san",
     * which becomes "ZHANGSAN". Characters with no pinyin are dropped, and an empty result becomes
     * "#", so callers can always read charAt(0).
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
                    // A character with several readings contributes only the first one, sss[0].
                    String[] sss = PinyinHelper.toHanyuPinyinStringArray(arr[i],defaultFormat);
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
        String spell = pybf.toString().toUpperCase();
        return spell.length()>0 ? spell : "#";
    }

    /**
     * Matching is a plain case-sensitive substring test on title and userName, and an empty or
     * blank key keeps every item. For example, key "an" keeps "Zhang" but not "ZHANG".
     */
    void performFilter(CharSequence s) {
        arrFilteredMemberItems.clear();

        key = s.toString().trim();
        if(patItem != null && (key.length() == 0 || patItem.title.contains(key) || patItem.userName.contains(key))){
            arrFilteredMemberItems.add(patItem);
        }
        for(int i=0; i<arrMemberItems.size(); i++) {
            if(key.length() == 0
                    || arrMemberItems.get(i).title.contains(key)
                    || arrMemberItems.get(i).userName.contains(key)) {

                arrFilteredMemberItems.add(arrMemberItems.get(i));
            }
        }

        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The default-locale Collator compares the pinyin spellings made by cn2Spell, so Chinese names
     * fall into alphabetical order of their pronunciation.
     */
    void sortArrayByPinyin(ArrayList<FriendItem> arrItems) {
        Comparator<FriendItem> comparator = new Comparator<FriendItem>() {
            private final Collator collator = Collator.getInstance();
            @Override
            public int compare(FriendItem object1, FriendItem object2) {
                return collator.compare(object1.userEnName, object2.userEnName);
            }
        };
        Collections.sort(arrItems, comparator);
    }

    /**
     * Caches a row's subviews in the row's tag, so a recycled row skips the findViewById lookups.
     */
    public class ViewHolder {
        RoundedImageView ivItemIcon = null;
        LinearLayout loAlpha = null;
        TextView tvAlpha = null;
        ImageView ivSelected = null;
        TextView tvName = null;
        ImageView ivLevel = null;
        TextView tvParent = null;
    }

    public class IndexListAdapter extends BaseAdapter implements SectionIndexer {
        /**
         * Index labels for fast scroll: "#" at section 0, then A to Z at sections 1 to 26.
         */
        private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        private Context mContext;

        public IndexListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions past the filtered list return convertView unchanged.
            if(position < arrFilteredMemberItems.size()) {
                View v = convertView;

                ViewHolder viewHolder;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.list_item_contacts, null);

                    viewHolder = new ViewHolder();
                    viewHolder.ivItemIcon = (RoundedImageView) v.findViewById(R.id.ivItemIcon);
                    viewHolder.loAlpha = (LinearLayout) v.findViewById(R.id.loAlpha);
                    viewHolder.tvAlpha = (TextView) v.findViewById(R.id.tvAlpha);
                    viewHolder.ivSelected = (ImageView)v.findViewById(R.id.ivSelected);
                    viewHolder.tvName = (TextView) v.findViewById(R.id.tvName);
                    viewHolder.ivLevel = (ImageView) v.findViewById(R.id.ivLevel);
                    viewHolder.tvParent = (TextView)v.findViewById(R.id.tvParent);

                    v.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) v.getTag();
                }

                FriendItem item = arrFilteredMemberItems.get(position);
                if(item != null) {
                    if(call_type == TYPE_ADD_GROUP_MEMBER) {
                        viewHolder.ivSelected.setVisibility(View.VISIBLE);
                        if(item.isCheck == 1)
                            viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_on);
                        else if(item.isCheck == 2)
                            viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_disable);
                        else
                            viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_off);

                        // Storing the bound icon on the item lets the click listener switch the
                        // check image directly.
                        item.ivCheck = viewHolder.ivSelected;
                    } else if(call_type == TYPE_SELECT_ONE) {
                        viewHolder.ivSelected.setVisibility(View.GONE);
                    }

                    // Shows the same name (title when valid, otherwise userName) that
                    // onPostExecute fed to cn2Spell, so the header letter matches the visible
                    // name.
                    viewHolder.tvName.setText(MyUtil.isValid(item.title) ? item.title : item.userName);
                    if(MyUtil.isValid(item.patName)) {
                        viewHolder.tvParent.setVisibility(View.GONE);
                        viewHolder.tvParent.setText("（推荐人：" + item.patName + "）");
                    } else {
                        viewHolder.tvParent.setVisibility(View.GONE);
                    }

                    // Only the pat item has isParent set, and it never gets a letter header.
                    if(item.isParent) {
                        viewHolder.loAlpha.setVisibility(View.GONE);

                        showImageByLoader(MyHttpConnection.getPortraitURL(item.userIdx, 0, true, (int)getResources().getDimension(R.dimen.memberIconSize),(int)getResources().getDimension(R.dimen.memberIconSize)), viewHolder.ivItemIcon, optionsPortrait, 0);

                        viewHolder.ivLevel.setVisibility(View.GONE);
                        viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
                    } else {
                        showImageByLoader(MyHttpConnection.getPortraitURL(item.userIdx, 0, true, (int)getResources().getDimension(R.dimen.memberIconSize),(int)getResources().getDimension(R.dimen.memberIconSize)), viewHolder.ivItemIcon, optionsPortrait, 0);

                        viewHolder.ivLevel.setVisibility(View.GONE);

                        // A header shows when the row is first, when it follows the pat item, or
                        // when its first letter differs from the previous row's. cn2Spell gives "#"
                        // for a name without letters, so userEnName is never empty.
                        int section = position;
                        if(section == 0) {
                            viewHolder.loAlpha.setVisibility(View.VISIBLE);
                            viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
                        } else {
                            FriendItem prevItem = arrFilteredMemberItems.get(section-1);
                            if(prevItem.isParent) {
                                viewHolder.loAlpha.setVisibility(View.VISIBLE);
                                viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
                            } else {
                                String preName = prevItem.userEnName;
                                String curName = item.userEnName;
                                if(!StringMatcher.match(String.valueOf(preName.charAt(0)), String.valueOf(curName.charAt(0)))) {
                                    viewHolder.loAlpha.setVisibility(View.VISIBLE);
                                    viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
                                } else {
                                    viewHolder.loAlpha.setVisibility(View.GONE);
                                }
                            }
                        }

                        // The pat item is recognised by userIdx and gets the grade 0 image; every
                        // other row gets grade 1.
                        if(patItem != null && patItem.userIdx == item.userIdx){
                            viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
                        } else {
                            viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_1);
                        }
                    }
                }

                return v;
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // Count and items come from the filtered list, so the adapter always reflects the last
            // performFilter call.
            return arrFilteredMemberItems.size();
        }
        @Override
        public Object getItem(int position) {
            return arrFilteredMemberItems.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        public void free() {
            arrFilteredMemberItems.removeAll(arrFilteredMemberItems);
            mContext = null;
        }

        /**
         * Searches from the requested section down to 0 and returns the first row whose initial
         * StringMatcher.match pairs with that section's letter. For example, a request for 'C'
         * with no C names falls back to 'B', then 'A'. Section 0 instead tries the digits 0 to 9,
         * and if nothing matches at all the result is row 0.
         */
        @Override
        public int getPositionForSection(int section) {
            int count = getCount();
            for (int i = section; i >= 0; i--) {
                for (int j = 0; j < count; j++) {
                    String name = arrFilteredMemberItems.get(j).userEnName;
                    if (i == 0) {
                        for (int k = 0; k <= 9; k++) {
                            if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(k))) {
                                return j;
                            }
                        }
                    } else {
                        if (StringMatcher.match(String.valueOf(name.charAt(0)),String.valueOf(mSections.charAt(i)))) {
                            return j;
                        }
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
            // Returns 27 one-character strings, one per character of mSections, in index order.
            String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++)
                sections[i] = String.valueOf(mSections.charAt(i));

            return sections;
        }
    }
    /**
     * Fetches the friend list off the UI thread: the parameters are built in onPreExecute, the
     * post runs in doInBackground, and the results are parsed back on the UI thread in
     * onPostExecute.
     */
    private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
        boolean m_bIsFailed = false;
        String m_strRep = "";
        List<NameValuePair> m_paramList;

        @Override
        protected void onPreExecute() {
            showWaitingView();

            m_paramList = new ArrayList<NameValuePair>();
            // The request carries the user's token, the install id read from secure preferences,
            // and a fixed platform id.
            m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
            m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
            m_paramList.add(new BasicNameValuePair("platformId", "42"));

            m_bIsFailed = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The list type chooses the endpoint: 1 is the message friend list, 0 is the
                // friend list.
                if (m_nGroupType == 1) {
                    m_strRep = Utils.postHttpSSL(mContext, "https://app.api.example/YAChatManage/clientAPI/getMsgFriendList", m_paramList);
                } else if (m_nGroupType == 0) {
                    m_strRep = Utils.postHttpSSL(mContext, "https://app.api.example/YAChatManage/clientAPI/getFriendList", m_paramList);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception during the post counts as a network failure for onPostExecute.
                m_bIsFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideWaitingView();

            // A failed post shows a network error and closes the activity, since there is nothing
            // to list.
            if(m_bIsFailed) {
                shortToast(mContext, getResources().getString(R.string.result_error_network));
                finish();
            } else {
                try {
                    // Cleared before parsing so that a repeat load cannot duplicate entries.
                    arrMemberItems.clear();
                    JSONObject jsonParam = JSON.parseObject(m_strRep);
                    // "1" means success and "-1" a parameter error; any other code is passed to
                    // Utils.logout.
                    if(jsonParam.getString("result").equals("1")) {
                        JSONArray jsonArr = null;
                        if (m_nGroupType == 0) {
                             jsonArr = (JSONArray) jsonParam.get("friendList");
                        } else if (m_nGroupType == 1) {
                             jsonArr = (JSONArray) jsonParam.get("list");
                        }
                        // Type 0 reads "friendList" and type 1 reads "list"; if the array is
                        // absent, arrMemberItems stays empty.
                        if (jsonArr != null) {
                            for (int i = 0; i < jsonArr.size(); i++) {
                                JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
                                FriendItem item = new FriendItem();
                                item.setPropertys(jsMyItemObj);
                                // userEnName is the sort and header key, built from the displayed
                                // name.
                                item.userEnName = cn2Spell(MyUtil.isValid(item.title) ? item.title : item.userName);

                                arrMemberItems.add(item);
                            }
                        }

                        if (m_nGroupType == 0) {
                            // Only the friend list response may carry patInfo; isParent marks the
                            // resulting item for getView's special row.
                            JSONObject patInfo = jsonParam.getJSONObject("patInfo");
                            if(patInfo != null) {
                                patItem = new FriendItem();
                                patItem.setPropertys(patInfo);
                                patItem.userEnName = cn2Spell(MyUtil.isValid(patItem.title) ? patItem.title : patItem.userName);
                                patItem.isParent = true;
                            }
                        }

                        // Friends whose userIdx already appears among the group members get
                        // isCheck 2, which shows the disabled icon and blocks toggling. This is a
                        // nested scan over both lists.
                        if(call_type == TYPE_ADD_GROUP_MEMBER) {
                            // mark friends that are already group members as disabled
                            for(int i=0; i<arrMemberItems.size(); i++) {
                                boolean isFound = false;
                                for (int j=0; j<arrayAlreadyMember.size(); j++) {
                                    if(arrMemberItems.get(i).userIdx == arrayAlreadyMember.get(j).userIdx) {
                                        isFound = true;
                                        break;
                                    }
                                }

                                if(isFound)
                                    arrMemberItems.get(i).isCheck = 2;
                            }

                            // A pat item with userIdx 0 is skipped here, and onClick also leaves
                            // it out of the selection.
                            if(patItem != null && patItem.userIdx != 0) {
                                boolean isFound = false;
                                for (int j = 0; j < arrayAlreadyMember.size(); j++) {
                                    if (patItem.userIdx == arrayAlreadyMember.get(j).userIdx) {
                                        isFound = true;
                                        break;
                                    }
                                }

                                if (isFound)
                                    patItem.isCheck = 2;
                            }
                        }
                    } else if(jsonParam.getString("result").equals("-1")) {
                        shortToast(mContext, getResources().getString(R.string.result_error_param));
                    } else {
                        Utils.logout(mContext, jsonParam.getString("result"));
                    }
                } catch (Exception e) {
                    shortToast(mContext, getResources().getString(R.string.result_error_server));
                    e.printStackTrace();
                }

                // Runs after the error branches and after exceptions too, so the adapter is
                // attached and the list shows whatever items were parsed, which may be none.
                initFriendArray();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnBack:
                finish();
                break;

            // Rebuilds the id list on every press: the pat item first if it is checked, then each
            // checked friend in sorted order, joined by commas. For example, pat 7 checked with
            // friends 12 and 30 checked gives "7,12,30". Items with isCheck 2 are never included.
            case R.id.loOption:
                selIdxs = "";

                if(patItem != null && patItem.userIdx != 0 && patItem.isCheck == 1)
                    selIdxs = "" + patItem.userIdx;
                for(int i=0; i<arrMemberItems.size(); i++) {
                    if(arrMemberItems.get(i).isCheck == 1) {
                        if(selIdxs.equals(""))
                            selIdxs = "" + arrMemberItems.get(i).userIdx;
                        else
                            selIdxs += "," + arrMemberItems.get(i).userIdx;
                    }
                }
                // With nothing selected the activity stays open and shows a prompt instead of
                // returning a result.
                if(MyUtil.isEmpty(selIdxs)) {
                    Toast.makeText(mContext, "请选择推广员！", Toast.LENGTH_SHORT).show();
                } else {
                    Intent it = new Intent();
                    it.putExtra("selIdxs", selIdxs);
                    setResult(RESULT_OK, it);

                    finish();
                }
                break;

            default:
                break;
        }
    }
}
