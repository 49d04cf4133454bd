/*
 * Shows the members of one group, fetched from the server, in a searchable list. The group's maker
 * can swipe to remove members, and some users can add members through a picker screen. onCreate
 * reads the group type, group id and maker id from the intent, wires the views and starts
 * TaskGetInfo, which fills arrItems; performFilter then copies the matching members into
 * arrFilteredItems, which is the only list the adapter reads. Adding and removing both go through
 * TaskCaozuo, and any successful change sets a flag so that leaving the screen returns RESULT_OK
 * to the caller.
 */
package com.elvorio.wsy.qun;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.swu.pulltorefresh.PullToRefreshSwipeMenuListView;
import cn.swu.swipemenulistview.SwipeMenu;
import cn.swu.swipemenulistview.SwipeMenuCreator;
import cn.swu.swipemenulistview.SwipeMenuItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.haoyou.TuanduiYonghuZhiliaoActivity;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.items.GroupMemberItem;
import com.elvorio.wsy.wode.WodeInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.widget.CustEditTextWithDelete;

public class QunMemberActivity extends MyBaseActivity2{	
	PullToRefreshSwipeMenuListView lvList;
	CustEditTextWithDelete etKeyword;
	
	/**
	 * Request code that ties the member picker's result back to the add branch of
	 * onActivityResult.
	 */
	private final int REQ_ADD_MEMEBER=1;
	
	/**
	 * Full member list as last returned by the server; the add picker receives it and the title
	 * count is taken from it.
	 */
	public ArrayList<GroupMemberItem> arrItems=new ArrayList<GroupMemberItem>();
	/**
	 * Subset of arrItems whose names contain the current keyword; row positions in the list and
	 * swipe menu index into this list, not arrItems.
	 */
	public ArrayList<GroupMemberItem> arrFilteredItems=new ArrayList<GroupMemberItem>();	
	ListAdapter adapter=null;
	String keyword="";

	/**
	 * Filtered-list index of the row chosen for deletion, read again by TaskCaozuo after the
	 * server confirms the removal.
	 */
	int sel_position;
	


	// 0: team group, 1: chat group
	int m_nGroupType;
	/**
	 * Stays 0 when the intent has no group id; it is sent as groupIdx on every request.
	 */
	long m_lGroupIdx=0;
	long m_lMakerIdx=0;
	/**
	 * Set only by a successful add or delete; returnResult uses it to decide whether the caller
	 * sees RESULT_OK.
	 */
	boolean m_bChengyuanChanged=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_qun_member);
		
		// Defaults to -1 when absent, in which case neither the add button nor the per-type
		// profile screens are reachable.
		m_nGroupType=getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
		m_lGroupIdx=getIntent().getLongExtra("IT_KEY_IDX", 0);
		m_lMakerIdx=getIntent().getLongExtra("IT_KEY_1", 0);
		initView();
		initListViewListener();
		initEditTextListener();

    	// Passing true shows the waiting overlay for this first load. Because onPreExecute runs on
    	// the UI thread before execute returns, m_bIsGetting is already true when onResume
    	// follows, so no second fetch starts.
    	new TaskGetInfo(true).execute();    	
	}
	
	@Override
    protected void onResume() {
		// Refreshes quietly, without the overlay, each time the screen returns to the foreground,
		// unless a fetch is still running.
		if(!m_bIsGetting)new TaskGetInfo(false).execute();
		
        super.onResume();
    }
	
	@Override
	protected void onPause(){
		Utils.hideKeyboard(mContext,etKeyword);	
		
		super.onPause();		
	}
	
	void initView(){		
		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_qunchengyuan));
		
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);

		// The add button shows for every team group but, for a chat group, only when the current
		// user is its maker.
		if(m_nGroupType==0 || (m_nGroupType==1 && m_lMakerIdx==myglobal.user.getUserIdx())){
			((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_plus);
			((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent it = new Intent(mContext, SelectMemberActivity.class);
					it.putExtra("IT_KEY_FROME_TYPE", m_nGroupType);
					it.putExtra("IT_KEY_TYPE", SelectMemberActivity.TYPE_ADD_GROUP_MEMBER);
					// The current member list goes to the picker, and the picker returns the
					// chosen ids as one string under IT_KEY_1.
					it.putExtra("IT_KEY_ARRAY", arrItems);
					startActivityForResult(it, REQ_ADD_MEMEBER);				
				}
			});
		}
		else{
			((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.INVISIBLE);
		}

		etKeyword=(CustEditTextWithDelete)findViewById(R.id.etKeyword);
		lvList=(PullToRefreshSwipeMenuListView)findViewById(R.id.lvList);
		
		waitingBox=(RelativeLayout)findViewById(R.id.section_progress);
    	// The overlay is raised above the list so it covers it when showWaitingView makes it
    	// visible.
    	waitingBox.bringToFront();
    	waitingBox.setVisibility(View.GONE);
	}
	
	private void setAdapter(){
		// The adapter is created once; later calls only notify it, because it reads
		// arrFilteredItems directly.
		if(adapter==null){
			adapter=new ListAdapter(this);
			lvList.setAdapter(adapter);
		}
		else adapter.notifyDataSetChanged();
	}
	
	void initListViewListener(){
		SwipeMenuCreator creator = new SwipeMenuCreator() {
		    @Override
		    public void create(SwipeMenu menu) {
		        // Only rows whose adapter view type is 0 get the delete menu; getItemViewType
		        // gives 0 only for non-maker rows when the current user is the maker.
		        switch(menu.getViewType())
                {
		            case 0:
				        createMenuShanchu(menu);
				        break;
				    default:
				    	break;
                }
		    }
		};				
		lvList.setMenuCreator(creator);
		
		lvList.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
		    @Override
		    @SuppressLint("NewApi")
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
		    	switch (index) {
		            case 0:		            	
		            	// Deleting is limited to the group's maker, and the position must still be
		            	// inside the filtered list.
		            	if(position<arrFilteredItems.size() && m_lMakerIdx==myglobal.user.getUserIdx()){
		            		// The maker's own row is refused with a toast, so the maker can never
		            		// be removed here.
		            		if(arrFilteredItems.get(position).userIdx==m_lMakerIdx){
		            			shortToast(mContext, getString(R.string.msg_buneng_shanchu_qunzhu));
		            			break;
		            		}
			            	sel_position = position;
			            	final GroupMemberItem selItem=arrFilteredItems.get(position);
						    
							AlertDialog.Builder alert_confirm = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
							alert_confirm.setTitle(getString(R.string.label_tishi));
							alert_confirm.setMessage(getString(R.string.msg_niyaoquedingshanchu_gaiyonghuma)).setCancelable(false).setPositiveButton(getString(R.string.label_queding),
							        new DialogInterface.OnClickListener() {
							            @Override
							           public void onClick(
							                    DialogInterface dialog,
							                    int which) {
							            	// The member is taken when the swipe is handled because
							            	// TaskGetInfo can rebuild arrFilteredItems while the
							            	// dialog is open.
							            	new TaskCaozuo(TaskCaozuo.TYPE_DELETE,""+selItem.userIdx).execute();
							         }
							        }).setNegativeButton(getString(R.string.label_quxiao),
							        new DialogInterface.OnClickListener() {
							            @Override
							            public void onClick(DialogInterface dialog,
							                    int which) {
							            }
							        });
							AlertDialog alert = alert_confirm.create();
							alert.show();
		            	}
		            	
		                break;
		            default:
		                break;
		        }
		    }
		});
		
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> arg0, View arg1, int pos,long arg3) {		    			    	
		    	// Item click positions run one ahead of arrFilteredItems, so pos 1 maps to index
		    	// 0, and pos 0 is ignored by the range check.
		    	int i=pos-1;
			    if(i>=0 && i<arrFilteredItems.size()){			    	
			    	GroupMemberItem item=arrFilteredItems.get(i);
			    	// Tapping your own row opens your own profile screen whatever the group type;
			    	// other rows open a profile screen chosen by group type.
			    	if(item.userIdx==myglobal.user.getUserIdx()){
			    		Intent it = new Intent(mContext, WodeInfoActivity.class);
						startActivity(it);
			    	}
			    	else if(m_nGroupType==1){
						Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
						it.putExtra("IT_KEY_IDX", item.userIdx);
						startActivity(it);
			    	}
			    	else if(m_nGroupType==0){
			    		Intent it = new Intent(mContext, TuanduiYonghuZhiliaoActivity.class);
			    		it.putExtra("IT_KEY_IDX", item.userIdx);
						startActivity(it);
			    	}
			    }
		    }
		});

		// Both pull gestures are off, so the list refreshes only through onResume and the two
		// tasks.
		lvList.setPullRefreshEnable(false);
		lvList.setPullLoadEnable(false);
		
		setAdapter();
	}
	
	private void createMenuShanchu(SwipeMenu menu){
	    SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
	    	    
	    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));	    
	    // A width of 95 dp is converted to pixels for the current screen density.
	    deleteItem.setWidth(MyUtil.convertDipToPixels(mContext, 95));	    
	    deleteItem.setTitle(getString(R.string.label_shanchu));	    	    
	    deleteItem.setTitleSize(15);
	    deleteItem.setTitleColor(Color.WHITE);	    
	    menu.addMenuItem(deleteItem);	    
	}
	
	void initEditTextListener(){		
		etKeyword.addTextChangedListener(new TextWatcher() { 			 
             public void onTextChanged(CharSequence s, int start,  int before, int count) {
            	            	
             	// Filters on every keystroke with the raw text; the tasks instead refilter with
             	// the trimmed text.
             	performFilter(s);
             }  
            
             public void beforeTextChanged(CharSequence s, int start, int count,  int after) { 
                      
             }  
            
             public void afterTextChanged(Editable s) { 
                      
             } 
         }); 
	}
	
	/**
	 * Rebuilds arrFilteredItems from arrItems in server order. An empty keyword keeps every
	 * member, and matching is a case-sensitive substring test, so "an" matches "Dan" but not
	 * "ANA".
	 */
	void performFilter(CharSequence s){		
		keyword=s.toString();
		arrFilteredItems.clear();
		for(int i=0;i<arrItems.size();i++){
			if(keyword.length()==0 || arrItems.get(i).userName.contains(keyword))
				arrFilteredItems.add(arrItems.get(i));			
		}
		
		setAdapter();
	}
	
	@Override
	public void onClick(View v){
		switch(v.getId()){
    	case R.id.btnBack:
    		returnResult();
    		break;
    	}
	}
	
    @Override
    public void onBackPressed(){
    	returnResult();
    }
    
    private void returnResult(){
    	// Without a change, the default activity result (canceled) is left in place.
    	if(m_bChengyuanChanged)setResult(RESULT_OK);
    	finish();    	
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// Cancelled or empty results from the picker are ignored.
    	if(resultCode != RESULT_OK || data==null)return;
    	
    	switch(requestCode){
    	case REQ_ADD_MEMEBER:
    		String selIdxs=data.getStringExtra("IT_KEY_1");
    	
    		// An empty or missing id string sends no request; otherwise the whole string is passed
    		// as the idList parameter.
    		if(selIdxs!=null && !selIdxs.equals("")){
    			new TaskCaozuo(TaskCaozuo.TYPE_ADD, ""+selIdxs).execute();
    		}
    		break;
    	}
    }
    
    /**
     * Posts an add or delete of members for this group and then updates the screen; m_strIdx holds
     * one user id for deletes or the picker's id string for adds.
     */
    private class TaskCaozuo extends AsyncTask<Void, Void, Void>{
		boolean m_bIsFailed=false;
		String m_strIdx="";
		String m_strRep="";
		List<NameValuePair> m_paramList;
    	public static final int TYPE_ADD=0;
    	public static final int TYPE_DELETE=1;
    	
    	int m_nType=0;
    	
    	public TaskCaozuo(int nType,String strIdx){
    		m_nType=nType;
    		m_strIdx=strIdx;
    	}
    	
    	@Override
		protected void onPreExecute(){
    		showWaitingView();
    		
    		m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			// The install id is read from secure preferences on the UI thread and sent with the
			// user token on each request.
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext,"wsy_getui_cid")));
    		m_paramList.add(new BasicNameValuePair("groupIdx", ""+m_lGroupIdx));
    		m_paramList.add(new BasicNameValuePair("idxList", m_strIdx));
    		// delFlag "0" asks the server to add the listed users and "1" to remove them.
    		if(m_nType==TYPE_ADD){
    			m_paramList.add(new BasicNameValuePair("delFlag", "0"));
    		}
    		else if(m_nType==TYPE_DELETE){
    			m_paramList.add(new BasicNameValuePair("delFlag", "1"));
    		}
    		m_bIsFailed=false;    		
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The endpoint depends on the group type; for any other type no request is made
				// and m_strRep keeps its initial value.
				if(m_nGroupType==0)
					m_strRep=Utils.postHttpSSL(mContext,"https://app.qunserver.example/YAChatManage/clientAPI/addDelGroupUser", m_paramList);
				else if(m_nGroupType==1)
					m_strRep=Utils.postHttpSSL(mContext,"https://app.qunserver.example/YAChatManage/clientAPI/addDelMsgGroupUser", m_paramList);
			}
			catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a network error, is only flagged here, because the
				// toast must be shown on the UI thread in onPostExecute.
				m_bIsFailed=true;
			}
			return null;
		}
    	
    	@Override
		protected void onPostExecute(Void params) {			
			super.onPostExecute(params);
			hideWaitingView();			
			if(m_bIsFailed)shortToast(mContext, getResources().getString(R.string.result_error_network));			
			else{
				try
				{
					JSONObject jsonParam=(JSONObject)JSONObject.parse(m_strRep);
					// The server's result code decides the outcome: "1" is success, "-1" is a
					// parameter error, and any other value is passed to Utils.logout. A missing
					// key or a body that cannot be parsed falls to the server-error toast.
					if (jsonParam.getString("result").equals("1")) {
						m_bChengyuanChanged=true;
						if(m_nType==TYPE_ADD){
							shortToast(mContext, getString(R.string.msg_tianjia_chenggong));
							// After an add, the whole list is fetched again rather than merged
							// locally.
							new TaskGetInfo(false).execute();
						}
						else if(m_nType==TYPE_DELETE){
							shortToast(mContext, getString(R.string.msg_shanchu_chenggong));
							// A delete is applied locally by removing the row at sel_position from
							// arrItems, then updating the title count and refiltering, without
							// another fetch.
							if(sel_position<arrFilteredItems.size()){
			            		GroupMemberItem item=arrFilteredItems.get(sel_position);
			            		arrItems.remove(item);
			            	}

							((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_qunchengyuan)+"("+arrItems.size()+")");
							performFilter(etKeyword.getText().toString().trim());
						}
					}
					else if(jsonParam.getString("result").equals("-1")){
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else Utils.logout(mContext,jsonParam.getString("result"));
				}
				catch(Exception e)
				{
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
    }
    
    /**
     * True from a fetch's onPreExecute until its onPostExecute, and read by onResume so fetches do
     * not overlap.
     */
    private boolean m_bIsGetting=false;
	/**
	 * Fetches the member list for this group and type, then rebuilds arrItems, the title count and
	 * the filtered view; m_bShow controls whether the waiting overlay is used.
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void>{
		 boolean m_bIsFailed=false;
		 String m_strRep="";
		 List<NameValuePair> m_paramList;
		 boolean m_bShow=true;
		 
		 public TaskGetInfo(boolean bShow){
			 m_bShow=bShow;
		 }
		 
		 @Override
		protected void onPreExecute(){
			 if(m_bShow)showWaitingView();
			 
			 m_bIsGetting=true;
			 
			 m_paramList = new ArrayList<NameValuePair>();
			 m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			 m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext,"wsy_getui_cid")));			 
			 m_paramList.add(new BasicNameValuePair("groupIdx", ""+m_lGroupIdx));
			 // The server receives the group type as chatType, so the same endpoint serves both
			 // group types.
			 m_paramList.add(new BasicNameValuePair("chatType", ""+m_nGroupType));
			 
			 m_bIsFailed=false;		    
		}
		
		@Override
		protected Void doInBackground(Void... params) {		
			try {				
				m_strRep=Utils.postHttpSSL(mContext,"https://app.qunserver.example/YAChatManage/clientAPI/getGroupMember", m_paramList);
			} 
		    catch(Exception e) {
		    	e.printStackTrace();
		    	m_bIsFailed=true;
		    }
		    
		    return null;
		}
		
		@Override
		protected void onPostExecute(Void params) {			
			super.onPostExecute(params);
			
			if(m_bShow)hideWaitingView();
			
			m_bIsGetting=false;
			
			if(m_bIsFailed)shortToast(mContext, getResources().getString(R.string.result_error_network));		
			else{
				// The list is cleared only once a response arrives. A network failure therefore
				// keeps the old members, while an error code or a parse failure leaves the list
				// empty.
				arrItems.clear();
				try{
					JSONObject jsonParam=JSON.parseObject(m_strRep);
					if(jsonParam.getString("result").equals("1")){
						JSONArray 	jsonArr=(JSONArray)jsonParam.get("memberList");
						for(int i=0;i<jsonArr.size();i++)
						{
							JSONObject jsMyItemObj=(JSONObject)jsonArr.get(i);
							GroupMemberItem item=new GroupMemberItem();
							// Each member's fields are read from its JSON object by
							// GroupMemberItem.setPropertys.
							item.setPropertys(jsMyItemObj);
							arrItems.add(item);
						}
					}
					else if(jsonParam.getString("result").equals("-1")){
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else Utils.logout(mContext,jsonParam.getString("result"));
				}
				catch(Exception e){
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}				
				
				((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_qunchengyuan)+"("+arrItems.size()+")");
				
				// Refiltering with the current search text keeps the user's search applied after
				// every refresh.
				performFilter(etKeyword.getText().toString().trim());
	      }
      }
   }
	
	/**
	 * Adapts arrFilteredItems to list rows; the count and each row are read live from that list,
	 * so callers only need to notify after changing it.
	 */
	public class ListAdapter extends BaseAdapter {
		
		private Context mContext;
		public ListAdapter(Context context){
			mContext=context;			
		}
		    	
    	@Override
    	public int getCount() { 
    		return arrFilteredItems.size(); 
    	}
    	
    	@Override
    	public Object getItem(int position) { 
    		// The row's position is returned instead of the member object; the click handlers
    		// index arrFilteredItems themselves.
    		return position;
    	}
    	
    	@Override
    	public long getItemId(int position) { 
    		return position; 
    	}
    	
    	@Override
    	public int getViewTypeCount() {
    	    return 1;
    	}
    	
    	@Override
    	public int getItemViewType(int position) {
    		// Only when the current user is the maker can a row get type 0, and that excludes the
    		// maker's own row; every other case returns -1.
    		if(m_lMakerIdx==myglobal.user.getUserIdx()){
    			return arrFilteredItems.get(position).userIdx==m_lMakerIdx ? -1:0;
    		}
    		return -1;    	        
    	}
    	
        @Override
    	public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder = null;

            // Rows are inflated once and their child views cached in a ViewHolder tag, so recycled
            // rows skip findViewById.
            if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				holder=new ViewHolder();				
				v = vi.inflate(R.layout.list_item_group_list, parent, false);
				
				holder.tvItemName=(TextView)v.findViewById(R.id.tvItemName);					
				holder.ivItemIcon=(ImageView)v.findViewById(R.id.ivItemIcon);
				holder.ivItemArrow=(ImageView)v.findViewById(R.id.ivItemArrow);
			
                v.setTag(holder);
            }
            else holder=(ViewHolder)v.getTag();
            
            
            // The arrow is hidden on every row because this list reuses the group list row layout.
            holder.ivItemArrow.setVisibility(View.GONE);
        			   
           	GroupMemberItem item=arrFilteredItems.get(position);
           	holder.tvItemName.setText(item.userName);
           	
           	// The avatar address is built from the member's user id and loaded asynchronously with
           	// the shared portrait options.
           	showImageByLoader(UtilsMe.getUserImg(item.userIdx,false), holder.ivItemIcon, optionsPortrait, 0);
           	
            return v;
        }
    }
	
	class ViewHolder{
		TextView tvItemName;		
		ImageView ivItemIcon;
		ImageView ivItemArrow;
	}
}
