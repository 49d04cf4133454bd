/*
 * Shows a searchable list of chat groups fetched from a server. A TaskGetInfo posts the user
 * token, an install id and chat type "1" to the group-list endpoint, then rebuilds arrAllList from
 * the JSON reply. It then calls performFilter with the current keyword, which copies matching
 * groups into arrList, the list ListAdapter draws. The search box refilters on every edit and on
 * the keyboard's search action. Tapping a row opens QunZhiliaoActivity for that group, and the
 * plus option opens CreateGroupActivity.
 */
package com.elvorio.wsy.qun;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.items.GroupItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.widget.CustEditTextWithDelete;

/**
 * 聊天室主界面
 */
public class LiaotianshiMainActivity extends MyBaseActivity2 {

  private ListView lvList;
  private ListAdapter listAdapter;
  /**
   * Filtered subset of arrAllList; every adapter call and row click indexes this list.
   */
  private ArrayList<GroupItem> arrList = new ArrayList<GroupItem>(); // 显示的群列表
  /**
   * Full server result, cleared and refilled on each successful response; the source every filter
   * reads from.
   */
  private ArrayList<GroupItem> arrAllList = new ArrayList<GroupItem>(); // 全部群列表

  private CustEditTextWithDelete etKeyword; // 关键字

  private RelativeLayout reSearchFrame;
  private RelativeLayout reSearchCapsule;

  /**
   * Created on the main thread, so posted runnables can touch views.
   */
  private Handler mHandler = new Handler();

  /**
   * True from onPreExecute until onPostExecute, so onResume never starts a second fetch while one
   * is running. Because execute() runs onPreExecute synchronously, the onResume right after
   * onCreate sees true and skips its own fetch.
   */
  private boolean m_bIsGetting = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_liaotianshi_main);

    initView();

    setAdapter();

    // The first load shows the waiting overlay.
    new TaskGetInfo(true).execute();
  }

  @Override
  protected void onResume() {
    if (!m_bIsGetting) {
      // Later resumes refresh quietly, without the overlay, so the list reflects changes made on
      // other screens.
      new TaskGetInfo(false).execute();
    }
    super.onResume();
  }

  @Override
  protected void onPause() {
    // Hides the keyboard so it does not stay open over the next screen.
    Utils.hideKeyboard(mContext, etKeyword);
    super.onPause();
  }

  /**
   * 初期化界面显示
   *
   */
  private void initView() {
    findViewById(R.id.btnBack).setOnClickListener(this);

    ((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_liaotianshi);

    ((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
    ((ImageView) findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_plus);
    ((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent it = new Intent(mContext, CreateGroupActivity.class);
        it.putExtra("IT_KEY_FROME_TYPE", 1);
        startActivity(it);
      }
    });

    /* 搜索 */
    etKeyword = (CustEditTextWithDelete) findViewById(R.id.etKeyword);
    etKeyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          // A blank keyword restores the full list without changing list or empty-text visibility;
          // other text goes through performFilter.
          if (etKeyword.getText().toString().trim().length() > 0) {
            performFilter(etKeyword.getText().toString().trim());
          } else {
            arrList.clear();
            arrList.addAll(arrAllList);

            listAdapter.notifyDataSetChanged();
          }
        }
        // Returning false leaves the editor's default handling of the action in place.
        return false;
      }
    });
    etKeyword.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filters on every keystroke, reading the trimmed text from the widget rather than from s.
        performFilter(etKeyword.getText().toString().trim());
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    etKeyword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean bFocus) {
        // Gaining focus expands the search frame; losing it collapses the frame only when the box
        // is blank (see setSearchFrameVisible).
        if (bFocus) {
          setSearchFrameVisible(true);
        } else {
          setSearchFrameVisible(false);
        }
      }
    });

    reSearchFrame = (RelativeLayout) findViewById(R.id.reSearchFrame);
    reSearchCapsule = (RelativeLayout) findViewById(R.id.reSearchCapsule);
    reSearchCapsule.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {

        // Shows the frame at once; focus and keyboard follow 500 ms later, once the frame is
        // visible.
        setSearchFrameVisible(true);

        // 延迟后获取焦点并弹出软键盘
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            etKeyword.requestFocus();
            InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(etKeyword, InputMethodManager.SHOW_IMPLICIT);
          }
        }, 500);

        // Returning false leaves the touch unconsumed.
        return false;
      }
    });

    lvList = (ListView) findViewById(R.id.lvList);
    lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions refer to the filtered arrList, not arrAllList.
        if (position >= 0 && position < arrList.size()) {

          GroupItem item = arrList.get(position);

          Intent it = new Intent(mContext, QunZhiliaoActivity.class);
          it.putExtra("IT_KEY_FROME_TYPE", 1);
          it.putExtra("IT_KEY_IDX", item.groupIdx);
          it.putExtra("IT_KEY_PAGE_TYPE", false);
          startActivity(it);
        }
      }
    });

    // Brought to front so the overlay covers the list when shown; it starts hidden.
    waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
    waitingBox.bringToFront();
    waitingBox.setVisibility(View.GONE);
  }

  /**
   * Collapsing keeps the frame open while the box holds text, so a typed keyword stays visible.
   */
  private void setSearchFrameVisible(boolean bFlag) {

    if (bFlag) {
      reSearchCapsule.setVisibility(View.GONE);
      reSearchFrame.setVisibility(View.VISIBLE);
    } else {
      if (etKeyword.getText().toString().trim().length() <= 0) {
        reSearchCapsule.setVisibility(View.VISIBLE);
        reSearchFrame.setVisibility(View.GONE);
      }
    }
  }

  /**
   * 执行过滤
   * 
   * @param strKey
   */
  private void performFilter(String strKey) {
    // Matching is a case-sensitive substring test: key "run" matches "Morning run" but not
    // "Running club". An empty key matches every group, because indexOf("") returns 0.
    arrList.clear();

    for (int i = 0; i < arrAllList.size(); i++) {
      if (arrAllList.get(i).groupName.indexOf(strKey) >= 0) {
        arrList.add(arrAllList.get(i));
      }
    }

    // With no matches, the list is hidden and the tvNotExist text is shown instead.
    if (arrList.size() == 0) {
      ((ListView) findViewById(R.id.lvList)).setVisibility(View.GONE);
      ((TextView) findViewById(R.id.tvNotExist)).setVisibility(View.VISIBLE);
    } else {
      ((ListView) findViewById(R.id.lvList)).setVisibility(View.VISIBLE);
      ((TextView) findViewById(R.id.tvNotExist)).setVisibility(View.GONE);

      // Adapter refresh happens only when rows exist; with zero matches the list is hidden, so
      // stale rows are not seen.
      setAdapter();
    }
  }

  /**
   * Builds and attaches the adapter on the first call (from onCreate); later calls only notify it
   * of data changes.
   */
  private void setAdapter() {
    if (listAdapter == null) {
      listAdapter = new ListAdapter();
      lvList.setAdapter(listAdapter);
    } else {
      listAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnBack:

        finish();
        break;
      default:
        break;
    }
  }

  /**
   * Loads the group list off the main thread; bShow decides whether the waiting overlay is shown
   * and hidden around the request.
   */
  private class TaskGetInfo extends AsyncTask<Void, Void, Void> {

    boolean m_bIsFailed = false;
    String m_strRep = "";
    List<NameValuePair> m_paramList;

    boolean m_bShow = true;

    public TaskGetInfo(boolean bShow) {
      m_bShow = bShow;
    }

    @Override
    protected void onPreExecute() {
      if (m_bShow) {
        showWaitingView();
      }
      m_bIsGetting = true;

      m_paramList = new ArrayList<NameValuePair>();
      // The request carries three form fields: the logged-in user's token, a value read from
      // secure preferences, and the chat type.
      m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
      m_paramList.add(new BasicNameValuePair("installId",
          MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
      m_paramList.add(new BasicNameValuePair("chatType", "1"));
      m_bIsFailed = false;
    }

    @Override
    protected Void doInBackground(Void... params) {

      try {
        // Runs on a worker thread; any exception marks the task failed and leaves m_strRep empty.
        m_strRep = Utils.postHttpSSL(mContext,
            "http://api.example:80/YAChatManage/clientAPI/getGroupList", m_paramList);
      } catch (Exception e) {
        e.printStackTrace();
        m_bIsFailed = true;
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);

      if (m_bShow) {
        hideWaitingView();
      }

      m_bIsGetting = false;
      // On network failure the previous lists are left as they were and only a toast is shown.
      if (m_bIsFailed) {
        shortToast(mContext, getResources().getString(R.string.result_error_network));
      } else {
        // Cleared before parsing, so an error code or a parse exception leaves the full list
        // empty.
        arrAllList.clear();
        try {
          JSONObject jsonParam = JSON.parseObject(m_strRep);

          // Result "1" carries the group array under "list". "-1" means a parameter error. Any
          // other code is passed to Utils.logout.
          if (jsonParam.getString("result").equals("1")) {
            JSONArray jsonArr = (JSONArray) jsonParam.get("list");
            for (int i = 0; i < jsonArr.size(); i++) {
              JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
              GroupItem item = new GroupItem();
              item.setPropertys(jsMyItemObj);
              arrAllList.add(item);

            }
          } else if (jsonParam.getString("result").equals("-1")) {
            shortToast(mContext, getResources().getString(R.string.result_error_param));
          } else {
            Utils.logout(mContext, jsonParam.getString("result"));
          }

        } catch (Exception e) {
          shortToast(mContext, getResources().getString(R.string.result_error_server));
          e.printStackTrace();
        }

        // Reapplies the current keyword so an active search survives a refresh; after a failed
        // parse this shows the not-exist text.
        performFilter(etKeyword.getText().toString().trim());
      }
    }
  }

  /**
   * 群列表适配器
   */
  private class ListAdapter extends BaseAdapter {
    /**
     * Looked up once per adapter and reused for every row inflation.
     */
    LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    public ListAdapter() {

    }

    @Override
    public int getCount() {
      return arrList.size();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      // Row id is simply the position in arrList.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // Inflates a row only when no recycled view is offered; recycled views reuse the ViewHolder
      // stored in their tag.
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.list_item_group_list, null);
        holder = new ViewHolder();
        holder.tvItemName = (TextView) convertView.findViewById(R.id.tvItemName);
        holder.ivItemIcon = (ImageView) convertView.findViewById(R.id.ivItemIcon);
        holder.ivItemArrow = (ImageView) convertView.findViewById(R.id.ivItemArrow);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      GroupItem info = arrList.get(position);
      holder.tvItemName.setText(info.groupName);

      // The icon comes from an address built from the group index, loaded asynchronously into the
      // reused ImageView.
      showImageByLoader(UtilsMe.getGroupImg(info.groupIdx, 1, false), holder.ivItemIcon,
          optionsPortrait, 0);

      // INVISIBLE hides the arrow but keeps its space in the row layout.
      holder.ivItemArrow.setVisibility(View.INVISIBLE);

      return convertView;
    }
  }

  /**
   * Caches a row's child views so getView skips findViewById on recycled rows.
   */
  class ViewHolder {
    TextView tvItemName;
    ImageView ivItemIcon;
    ImageView ivItemArrow;
  }
}
