/*
 * Shows an about-us screen with the app's version name and a list of entries loaded from the
 * server, each opening a web page when tapped. init wires the views, posts request 68 through
 * MyHttpConnection with handler as the callback, and shows the waiting view. handler parses the
 * reply, fills arrItems and refreshes MyAdapter, which draws each item's title. arrItems is the
 * shared state: handler appends to it, the adapter reads it, and the click listener indexes it by
 * row position, so all three must agree on its order.
 */
package com.elvorio.wsy;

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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.items.UsDetailItem;
import com.loopj.android.http.RequestParams;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.MyHttpConnection;

public class AboutUsActivity extends UIBaseActivity {
    private ListView listView;
    private MyAdapter adapter;
    /**
     * Rows are drawn in this list's order, so onItemClick and getView can index it directly by
     * position.
     */
    private List<UsDetailItem> arrItems;
    private TextView versionCodeTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        init();
    }
    private void init() {
        // waitingBox is inherited; it is raised above the list and stays hidden until the request
        // starts.
        waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
        arrItems = new ArrayList<UsDetailItem>();
        findViewById(R.id.btnBack).setOnClickListener(this);
        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_about_us);

        versionCodeTextView = (TextView)findViewById(R.id.version_code_aboutus_tv);
        versionCodeTextView.setText(""+ Utils.getVersionName(this));

        listView = (ListView)findViewById(R.id.detail_us_lv);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String linkPath = arrItems.get(position).toUrl;
                // scheme and host of the shop site
                String linkStart = "http://admin.shop.example/weixinpl/mshop/".split("/")[0] +"//"+ "http://admin.shop.example/weixinpl/mshop/".split("/")[2];
                Intent it;
                // Links with that prefix go to WebviewTabPageActivity under key IT_KEY_2 with
                // ifOther set; every other link goes to webviewActivity under page_url. Both set
                // hideLoOption to true.
                if(linkPath.startsWith(linkStart)){
                    it = new Intent(mContext,WebviewTabPageActivity.class);
                    it.putExtra("IT_KEY_2",linkPath); // URL
                    it.putExtra("ifOther",true);
                    it.putExtra("hideLoOption",true);
                }else {

                    it = new Intent(mContext, webviewActivity.class);
                    it.putExtra("page_url", linkPath);
                    it.putExtra("hideLoOption",true);
                }
                startActivity(it);
            }
        });

        MyHttpConnection con = new MyHttpConnection();
        RequestParams params = new RequestParams();
        params.put("platformIdx", "42");
        // 68 is the request type; handler reads it back from the message's type field to pick its
        // branch, so the two values must match.
        con.post(mContext, 68,params,handler);
        // The waiting view stays up until case 68 in handler hides it, whichever state the reply
        // carries.
        showWaitingView();

    }

    /**
     * Receives the reply as a Bundle with type, state and content. State 1 is kept as a network
     * failure; any other state is replaced by the parse result. For example, state 0 with content
     * that is not JSON becomes 2 and shows the content error toast.
     */
    public Handler handler = new Handler(){
        public void handleMessage (Message msg) {
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String response = msg.getData().getString("content");

            // Drops the reply if the inherited context has already been cleared.
            if(mContext == null) {
                return;
            }
            JSONObject jsContentObj = null;
            if (state != 1) {
                try {
                    jsContentObj = new JSONObject(response);
                    // The JSONObject constructor either returns an object or throws, so this
                    // always yields 0 when parsing succeeds.
                    state = jsContentObj!=null ? 0 : 2;
                } catch (Exception ex) {
                    state = 2;
                }
            }
            switch (type) {
                case 68:{
                    // Clears the inherited busy flag before any outcome is reported.
                    setThread_flag(false);
                    hideWaitingView();
                    if (state == 1) {
                        Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                    }
                    else if (state == 2) {
                        Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                    }
                    else if (state == 0){
                        try {
                            String result = jsContentObj.getString("result");
                            // A result other than "1" shows the server's msg text and leaves the
                            // list unchanged; a missing result or msg key throws JSONException,
                            // which is caught below.
                            if (result == null || !result.equals("1")) {
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            JSONArray rs = jsContentObj.getJSONArray("aboutUsList");
                            int count = rs.length();
                            for (int i = 0; i < count; i++) {
                                JSONObject obj = rs.getJSONObject(i);
                                UsDetailItem item = new UsDetailItem();
                                item.setPropertys(obj);
                                // Items are appended after any already held, not swapped in.
                                arrItems.add(item);
                            }
                            // Without this call the ListView keeps its old row count and does not
                            // show the new items.
                            adapter.notifyDataSetChanged();
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                }

            }

        }
    };

    /**
     * Holds the title view of a row so that recycled rows skip findViewById.
     */
    private class ViewHolder{
        TextView name;
    }
    private class MyAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public MyAdapter(){
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arrItems.size();
        }

        @Override
        public UsDetailItem getItem(int position) {
            return arrItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across data changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            UsDetailItem item = getItem(position);
            // New rows are inflated, tagged with their holder and scaled once by AutoUtils;
            // recycled rows take the holder from their tag, so autoSize runs only once per
            // inflated row.
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.list_item_aboutusdetailes,null);
                holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.name_aboutusdetail_tv);
                convertView.setTag(holder);

                AutoUtils.autoSize(convertView);
            }
            else
                holder = (ViewHolder)convertView.getTag();
            // Concatenation turns the title into text, so a null title shows as "null".
            holder.name.setText(""+item.title);
            return convertView;

        }
    }

    @Override
    public void onClick(View v) {

        // Only the back button is handled; it closes the screen.
        switch (v.getId()) {

            case R.id.btnBack:
                finish();
                break;

        }
    }
}
