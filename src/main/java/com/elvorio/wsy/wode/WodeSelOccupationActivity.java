/*
 * Lets the user pick one entry, an industry or a star sign depending on the type in the launching
 * intent, from a list the server supplies, and then saves that choice. onResume requests the list
 * as kind 301, and the shared handler fills arrList and binds it through ListAdapter. A tap
 * records the row's idx in seledIdx and posts the update as kind 40. When that reply succeeds, the
 * handler writes the idx and the server's name into myglobal.user, returns both as the activity
 * result and closes. A waiting view is shown after each post and hidden when its reply is handled.
 */
package com.elvorio.wsy.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.loopj.android.http.RequestParams;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class WodeSelOccupationActivity extends MyBaseActivity2
{
    /**
     * Holds the type from the intent. Zero means none was given, and onCreate then finishes;
     * SEL_INDUSTRY and SEL_STAR decide the title, the list request's "type" and the key used when
     * saving.
     */
    int selType = 0;
    /**
     * The idx of the caller's current choice; getView shows the check mark on the row whose
     * constantIdx equals it. If the extra is absent this is null, and no row is checked.
     */
    String curIdx = "";

    /**
     * Written on each tap and read when the kind 40 reply arrives, so a second tap before that
     * reply replaces the idx that gets saved.
     */
    String seledIdx = "";
    String seledName = "";

    private ListView lvList;
    private ArrayList<industryInfo> arrList = new ArrayList<>();
    private ListAdapter  listAdapter;

    /**
     * Extra keys: SEL_TYPE and CUR_IDX are read in onCreate, and SELED_IDX and SELED_NAME are put
     * on the result intent.
     */
    public static final String SEL_TYPE = "sel_type";
    public static final String CUR_IDX  = "cur_idx";
    public static final String SELED_NAME = "selected_name";
    public static final String SELED_IDX  = "selected_idx";

    /**
     * Values the caller passes under SEL_TYPE; getData sends them to the server as type "0" and
     * type "1".
     */
    public static final int SEL_INDUSTRY = 501;
    public static final int SEL_STAR     = 502;
    /**
     * One row, built from one element of the reply's "list" array; fastjson's getString gives null
     * for a key the element lacks.
     */
    public class industryInfo
    {
        public String constantTitleColor = "";
        public String constantTitleName  = "";
        public String constantIdx = "";
        public String constantName = "";

        industryInfo(JSONObject obj)
        {
            this.constantTitleColor = obj.getString("tagColor");
            this.constantTitleName  = obj.getString("tagName");
            this.constantIdx        = obj.getString("constantIdx");
            this.constantName       = obj.getString("constantName");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wode_sel_industry);

        // getIntExtra falls back to 0 when the extra is missing, which triggers the finish below.
        this.selType = getIntent().getIntExtra(SEL_TYPE, 0);
        this.curIdx  = getIntent().getStringExtra(CUR_IDX);

        // finish() does not return, so initView still runs. Android then skips onResume for an
        // activity finished inside onCreate, so getData is never called.
        if(this.selType == 0) finish();

        initView();
    }

    private void initView()
    {
        findViewById(R.id.btnBack).setOnClickListener(this);
        if(selType == SEL_INDUSTRY)         ((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_hangye);
        else if(selType == SEL_STAR)        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_xingzuo);

        lvList  = (ListView)findViewById(R.id.lvList);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // Stored before posting because the kind 40 reply carries only the server's name,
                // and the idx saved on success comes from here.
                seledIdx = arrList.get(pos).constantIdx;
                MyHttpConnection con = new MyHttpConnection();
                RequestParams params = new RequestParams();
                params.put("userToken",  myglobal.user.getUserToken());
                params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
                // A star sign goes under "constellIdx", an industry under "industryIdx".
                params.put(selType == SEL_STAR ? "constellIdx" : "industryIdx", arrList.get(pos).constantIdx+"");

                // The reply to this post is handled in the handler's case 40.
                con.post(mContext, 40, params, handler);
                showWaitingView();
            }
        });

        // Raised above the list so it covers it while visible; it starts hidden until a request is
        // posted.
        waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
    }

    private void getData()
    {
        MyHttpConnection con = new MyHttpConnection();
        RequestParams params = new RequestParams();
        params.put("userToken",  myglobal.user.getUserToken());
        // Any other selType posts with no "type" parameter.
        if(selType == SEL_INDUSTRY) params.put("type", "0");
        else if(selType == SEL_STAR) params.put("type", "1");

        con.post(mContext, 301, params, handler);
        showWaitingView();
    }

    /**
     * The adapter keeps a reference to the same arrList, so after the first bind a refresh needs
     * only notifyDataSetChanged on the refilled list.
     */
    private void setAdapter()
    {
        if(listAdapter == null){
            listAdapter = new ListAdapter(arrList);
            lvList.setAdapter(listAdapter);
        }
        else listAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Requests the list each time the activity comes back to the foreground, so it is reloaded
        // on every return to this screen.
        getData();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnBack:
                finish();
                break;

        }
    }



    /**
     * Handles both requests, telling them apart by the "type" int in the message data: 301 is the
     * list and 40 is the save.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            int     kind    = msg.getData().getInt("type");
            int     state  = msg.getData().getInt("state");
            String  postRet = msg.getData().getString("content");

            // Drops the reply when no context remains, since every branch below needs one for
            // toasts or views.
            if(mContext == null)  return;

            // state: 1 = network failure, 2 = unparsable content, 0 = parsed
            JSONObject jsContentObj = null;
            if(state != 1)
            {
                // Assumes failure first, so an exception from parseObject leaves state at 2. A
                // reply of "abc" throws and gives 2; a parse that yields null also stays 2.
                state = 2;
                try
                {
                    jsContentObj = JSON.parseObject(postRet);
                    if(jsContentObj != null) state = 0;
                    else state = 2;
                }
                catch (Exception e)
                {
                }
            }

            switch (kind)
            {
                case 301:
                    setThread_flag(false);
                    hideWaitingView();
                    if(state == 1)                     Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                    else if(state == 2)         Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                    else if(state == 0)
                    {
                        String result = jsContentObj.getString("result");
                        String msgg = jsContentObj.getString("msg");

                        // When processErrorResult returns true, nothing more is done here, not
                        // even the toast in the else branch.
                        if(!MyUtil.processErrorResult(mContext, result, msgg))
                        {
                            if(result != null && result.equals("1"))
                            {
                                JSONArray jsList = jsContentObj.getJSONArray("list");
                                // Cleared before refilling, so reloading on each onResume replaces
                                // the rows rather than appending to them.
                                arrList.clear();
                                for(int i=0; i<jsList.size(); i++)
                                {
                                    // Each element is cast to JSONObject, so the list is expected
                                    // to hold only objects.
                                    industryInfo tmp = new industryInfo((JSONObject) jsList.get(i));
                                    arrList.add(tmp);
                                }
                                setAdapter();
                            }
                            else
                            {
                                Toast.makeText(mContext, msgg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;

                case 40:
                    hideWaitingView();
                    if(state == 1)                     Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                    else if(state == 2)         Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                    else if(state == 0)
                    {
                        // Only result "1" counts as success; the name is then taken from "info".
                        String result = jsContentObj.getString("result");
                        String msgg = jsContentObj.getString("msg");
                        // As with the list reply, a true result from processErrorResult ends
                        // handling with no toast and no save.
                        if(MyUtil.processErrorResult(mContext, result, msgg)) break;
                        if(result == null || !result.equals("1"))
                        {
                            Toast.makeText(mContext, msgg, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        JSONObject object = jsContentObj.getJSONObject("info");
                        // The selection is written to the user's fields of the list that is showing.
                        String name = object.getString(selType == SEL_STAR ? "constellationName" : "industryName");
                        if(selType == SEL_STAR)
                        {
                            myglobal.user.setConstellationIdx(seledIdx);
                            myglobal.user.setConstellationName(name);
                        }
                        else
                        {
                            myglobal.user.setIndustryIdx(seledIdx);
                            myglobal.user.setIndustryName(name);
                        }

                        // The caller receives RESULT_OK with the tapped idx and the name the
                        // server returned, not the name shown in the row.
                        Intent it = new Intent();
                        it.putExtra(SELED_IDX, seledIdx);
                        it.putExtra(SELED_NAME, name);
                        setResult(RESULT_OK, it);
                        finish();
                    }
                    break;
            }
        }
    };

    private void result()
    {
        Intent it = new Intent();
        it.putExtra(SELED_IDX, seledIdx);
        it.putExtra(SELED_NAME, seledName);
        setResult(RESULT_OK, it);
        finish();
    }

    /**
     * Shares the activity's arrList rather than copying it, which is why the handler's
     * clear-and-refill appears after notifyDataSetChanged.
     */
    private class ListAdapter extends BaseAdapter
    {
        ArrayList<industryInfo> arrList = new ArrayList<>();
        LayoutInflater mInflater;

        public ListAdapter(ArrayList<industryInfo> arr)
        {
            arrList = arr;
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return arrList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A new row is inflated only when there is no view to recycle; recycled rows get their
            // holder back from the tag.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.list_item_occupation, null);
                holder = new ViewHolder();
                holder.tvItemTitle   = (TextView) convertView.findViewById(R.id.tvItemtitle);
                holder.tvItemName    = (TextView) convertView.findViewById(R.id.tvItemName);
                holder.ivItemCheck  = (ImageView)convertView.findViewById(R.id.ivItemCheck);

                convertView.setTag(holder);
                // Scaled once when the row is inflated; a recycled view keeps the sizes it already
                // has.
                AutoUtils.autoSize(convertView);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            industryInfo info = arrList.get(position);
            holder.tvItemTitle.setText(""+info.constantTitleName);
            // The tag label gets a rounded background, a 3 dp radius converted to pixels, filled
            // with the row's tagColor string.
            holder.tvItemTitle.setBackgroundDrawable(MyUtil.createRoundCornerShapeDrawable(MyUtil.dip2px(mContext, 3.0F), 0.0F, info.constantTitleColor));
            holder.tvItemName.setText(info.constantName);

            // Visibility is set in both cases because a recycled row may still show the mark from
            // its previous item. INVISIBLE keeps the icon's space, so the row layout does not
            // shift.
            if(info.constantIdx.equals(curIdx)) holder.ivItemCheck.setVisibility(View.VISIBLE);
            else holder.ivItemCheck.setVisibility(View.INVISIBLE);
            return convertView;
        }
    }

    /**
     * Caches a row's three views in its tag so getView need not look them up again on recycled
     * rows.
     */
    class ViewHolder
    {
        TextView    tvItemTitle;
        TextView    tvItemName;
        ImageView   ivItemCheck;
    }
}
