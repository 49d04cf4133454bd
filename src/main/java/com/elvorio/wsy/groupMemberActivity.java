/*
 * Shows the members of one chat group in a grid that can be filtered by name, and lets the user
 * add members and, when the current user is the group's maker, remove them. Member data arrives
 * through request type 29 in handler and fills arrItems. performFilter then copies the matching
 * entries into arrFilteredItems, which GridAdapter draws followed by a plus tile and, for the
 * maker only, a minus tile. Adding goes through selectMemberActivity and request 30, and removing
 * goes through a delete badge, a confirm dialog and request 31. A shared thread flag keeps
 * RefreshData and the delete request from starting while it is set.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.GroupMemberItem;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.widget.CustEditTextWithDelete;

public class groupMemberActivity extends MyBaseActivity2 {

	CustEditTextWithDelete etKeyword; //搜索Edit
	GridView gvGrid;//成员列表
	
	/**
	 * Full member list as last loaded from the server; it is also handed to the add screen,
	 * whatever the search keyword is.
	 */
	public ArrayList<GroupMemberItem> arrItems = new ArrayList<GroupMemberItem>();//成员数据
	/**
	 * Subset of arrItems shown in the grid; grid positions below its size map directly to its
	 * indices.
	 */
	public ArrayList<GroupMemberItem> arrFilteredItems = new ArrayList<GroupMemberItem>();//搜索过滤结果
	
	GridAdapter adapter = null;
	
	String keyword = ""; //搜索关键字
	
	/**
	 * Both ids default to 0 when the intent lacks them; makerIdx is compared with the logged-in
	 * user's idx to decide whether the minus tile and delete badges are offered.
	 */
	long groupIdx = 0;
	long makerIdx = 0;
	/**
	 * When true, members other than the maker get a delete badge; the minus tile toggles it, and
	 * tapping a member or the plus tile clears it.
	 */
	boolean deleteMode = false;
	/**
	 * Index into arrFilteredItems of the member picked for deletion, shared by the badge click,
	 * the confirm dialog and the type 31 response, so each of them checks it against that list's
	 * size before use.
	 */
	int sel_position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member);
        
        groupIdx = getIntent().getLongExtra("groupIdx", 0);
        makerIdx = getIntent().getLongExtra("makerIdx", 0);
        
        // Order matters: initView finds gvGrid and etKeyword, and initListViewListener creates the
        // adapter that performFilter notifies, so both must run before any refresh or text change.
        initView();
        initListViewListener();
        initEditTextListener();
        RefreshData();
	}

	
	void initView() {
		//等待加载层
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		// Brought to front so the overlay covers the grid whenever showWaitingView makes it
		// visible; it starts hidden.
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
    	
		((TextView)findViewById(R.id.tvTitle)).setText("聊天成员");
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this); //返回
    	
		etKeyword = (CustEditTextWithDelete)findViewById(R.id.etKeyword);
		gvGrid = (GridView)findViewById(R.id.gvGrid);
	}

	void initListViewListener() {
		adapter = new GridAdapter(this);
		gvGrid.setAdapter(adapter);
		
		gvGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Positions follow the adapter's layout: with 3 filtered members, 0 to 2 are
				// members, 3 is the plus tile and 4 is the minus tile, which exists only for the
				// maker.
				if (position < arrFilteredItems.size()) {
					if (deleteMode == true) {
						deleteMode = false;
						adapter.notifyDataSetChanged();
					}
				} else if (position == arrFilteredItems.size()) {
					deleteMode = false;
					adapter.notifyDataSetChanged();
					
					Intent it = new Intent(mContext, selectMemberActivity.class);
					it.putExtra("call_type", selectMemberActivity.TYPE_ADD_GROUP_MEMBER);
					it.putExtra("IT_KEY_FROME_TYPE", getIntent().getIntExtra("IT_KEY_FROME_TYPE", 0));
					// The unfiltered list is sent, so the picker receives every current member
					// even while a keyword hides some of them here.
					it.putExtra("arrayAlreadyMember", arrItems);
					// Request code 421 is matched in onActivityResult when the picker returns.
					startActivityForResult(it, 421);
				} else if (position == arrFilteredItems.size() + 1) {
					// The tile at this position exists only when getCount adds it for the maker,
					// and this check repeats that condition.
					if (makerIdx == myglobal.user.getUserIdx()) {
						deleteMode = (deleteMode) ? false : true;
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	void initEditTextListener() {
		etKeyword.addTextChangedListener(new TextWatcher() {    
            @Override    
            public void onTextChanged(CharSequence s, int start, int before,    
                    int count) {  
            	// Filters on every keystroke using the raw text, while the refresh paths in
            	// handler pass the trimmed text.
            	performFilter(s);
            }
            
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}    
                
        });
	}
	

	/**
	 * Rebuilds arrFilteredItems from arrItems by a case-sensitive substring match on userName, and
	 * an empty keyword keeps every member; for example the keyword "an" keeps "Dan" but not
	 * "Anna".
	 */
	void performFilter(CharSequence s) {
		keyword = s.toString();
		arrFilteredItems.clear();
		for (int i=0; i<arrItems.size(); i++) {
			if ((keyword.length() == 0) ||
				(arrItems.get(i).userName.contains(keyword))) {
				arrFilteredItems.add(arrItems.get(i));
			}
		}
		// The grid redraws from arrFilteredItems, so the cell count and tile positions change
		// together with it.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btnBack: //返回
        	finish();
        	break;
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick or an empty result leaves the group unchanged and sends nothing.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case 421: //选择要添加的成员
			{
				// The picked ids are forwarded unchanged as idxList, and delFlag "0" marks the
				// request as an add, while the delete path sends "1" with the same other
				// parameters.
				String selIdxs = data.getStringExtra("selIdxs");
				// Marks a request as pending so RefreshData and the delete dialog do not start
				// another one until the type 30 response clears the flag.
				setThread_flag(true);
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("userToken", myglobal.user.getUserToken());
				String cid = MyUtil.readSecurePrefer(mContext, "wsy_getui_cid");
				params.put("installId", cid);
				params.put("groupIdx", "" + groupIdx);
				params.put("idxList", selIdxs);
				params.put("delFlag", "0");
				// Type 30 is how handler tells this reply apart from the list and delete replies.
				con.post(mContext, 30, params, handler);
				showWaitingView();
			}
			break;
		}
	}
	
	void RefreshData() {
		// Old members are dropped here; the grid keeps showing arrFilteredItems until the type 29
		// response refilters it.
		arrItems.clear();
		if (getThread_flag() == false) {
			setThread_flag(true);
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			String cid = MyUtil.readSecurePrefer(mContext, "wsy_getui_cid");
			params.put("installId", cid);
			params.put("groupIdx", "" + groupIdx);
			// Type 29 fetches the member list for groupIdx, and the reply fills arrItems in
			// handler.
			con.post(mContext, 29, params, handler);
			showWaitingView();
		}
	}
	
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Each message carries the request type, a state in which 1 means the connection
        	// failed, and the response body.
        	int type = msg.getData().getInt("type");
    		int state = msg.getData().getInt("state");
    		String response = msg.getData().getString("content");
    		
    		if (mContext == null) {
    			return;
    		}
    		JSONObject jsContentObj = null;
    		// For any state other than 1 the body is parsed: state becomes 0 for a JSON object,
    		// and 2 when parsing yields null or throws, so jsContentObj is read only when state is
    		// 0.
    		if (state != 1) {
    			state = 2;
    			try {
    				jsContentObj = JSON.parseObject(response);
    				state = 0;
    				if (jsContentObj == null) {
    					state = 2;
    				}
    			} catch (Exception e) {
    				
    			}
    		}
        	
    		switch (type) {
    		case 29: //获取成员列表
    			setThread_flag(false);
    			hideWaitingView();
    			if (state == 1) {
    				Toast.makeText(mContext, R.string.error_msg_network,Toast.LENGTH_SHORT).show();
    			} else if (state == 2) {
    				Toast.makeText(mContext, R.string.error_msg_content,Toast.LENGTH_SHORT).show();			
    			} else if (state == 0) {
    				String result = jsContentObj.getString("result");
        			String message = jsContentObj.getString("msg");
        			// When processErrorResult returns true, nothing below runs, so the title and
        			// the grid are left as they were.
        			if (!MyUtil.processErrorResult(mContext, result, message)) {
        				if (result != null && result.equals("1")) {
        					// Each memberList entry becomes a GroupMemberItem appended to
        					// arrItems, which RefreshData emptied before sending the request.
        					JSONArray jsMyItemArray = (JSONArray)(jsContentObj.get("memberList"));
        					if (jsMyItemArray != null) {
        						for (int i=0; i<jsMyItemArray.size(); i++) {
        							JSONObject jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
        							GroupMemberItem item = new GroupMemberItem();
        							item.setPropertys(jsMyItemObj);
        							arrItems.add(item);
        						}
        					}
        				} else {
        					Toast.makeText(mContext, message,Toast.LENGTH_SHORT).show();		
        				}
        				
        				((TextView)findViewById(R.id.tvTitle)).setText("聊天成员(" + arrItems.size() + ")");
        				// The filter is reapplied with the current keyword, so a search typed
        				// before the reply still applies to the new list.
        				performFilter(etKeyword.getText().toString().trim());
        			}
    			}
    			break;
    		case 30: //添加成员
    			// The flag is cleared before RefreshData below, which would otherwise skip the
    			// reload.
    			setThread_flag(false);
    			if (state == 1) {
    				hideWaitingView();
    				Toast.makeText(mContext, R.string.error_msg_network,Toast.LENGTH_SHORT).show();
    			} else if (state == 2) {
    				hideWaitingView();
    				Toast.makeText(mContext, R.string.error_msg_content,Toast.LENGTH_SHORT).show();			
    			} else if (state == 0) {
    				String result = jsContentObj.getString("result");
        			String message = jsContentObj.getString("msg");
        			if (!MyUtil.processErrorResult(mContext, result, message)) {
        				if (result != null && result.equals("1")) {
        					// The waiting overlay stays up here because RefreshData shows it again
        					// and the type 29 response hides it.
        					RefreshData();
            				Toast.makeText(mContext, "添加成功！",Toast.LENGTH_SHORT).show();   	
        				} else {
        					hideWaitingView();
        					Toast.makeText(mContext, message,Toast.LENGTH_SHORT).show(); 
        				}
        			}
    			}
    			break;
    		case 31: //删除成员
    			setThread_flag(false);
    			hideWaitingView();
    			if (state == 1) {
    				Toast.makeText(mContext, R.string.error_msg_network,Toast.LENGTH_SHORT).show();
    			} else if (state == 2) {
    				Toast.makeText(mContext, R.string.error_msg_content,Toast.LENGTH_SHORT).show();			
    			} else if (state == 0) {
    				String result = jsContentObj.getString("result");
        			String message = jsContentObj.getString("msg");
        			if (!MyUtil.processErrorResult(mContext, result, message)) {
        				if (result != null && result.equals("1")) {
        					// The member is found through sel_position in the filtered list and
        					// removed from arrItems by object; performFilter below then rebuilds
        					// the filtered list without it.
        					if (sel_position < arrFilteredItems.size()) {
        						GroupMemberItem item = arrFilteredItems.get(sel_position);
                    			arrItems.remove(item);
        					}
            				Toast.makeText(mContext, "删除成功！",Toast.LENGTH_SHORT).show();
        				} else {
        					Toast.makeText(mContext, message,Toast.LENGTH_SHORT).show();		
        				}
        				((TextView)findViewById(R.id.tvTitle)).setText("聊天成员(" + arrItems.size() + ")");
        				performFilter(etKeyword.getText().toString().trim());
        			}
    			}
    			break;
    		}
        }
    };

	
	/**
	 * Draws arrFilteredItems followed by the action tiles, reading the activity's fields directly
	 * rather than holding its own copy of the data.
	 */
	public class GridAdapter extends BaseAdapter {
	    private Context mContext;

		public GridAdapter(Context c) {
	        mContext = c;
	    }
		
		@Override
		public int getCount() {
			// For example, 3 filtered members give 5 cells for the maker (plus and minus tiles)
			// and 4 cells for anyone else (plus tile only).
			if (makerIdx == myglobal.user.getUserIdx()) {
				return arrFilteredItems.size() + 2;
			}
			return arrFilteredItems.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; the click handling works from positions, not from
			// items.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder viewHolder;
			// A new cell is inflated only when there is no recycled view, and its child views are
			// cached in a ViewHolder kept in the tag.
			if (v == null) {
		        LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        viewHolder = new ViewHolder();
    			v = vi.inflate(R.layout.grid_item_group_member, parent, false);
    			viewHolder.ivItemIcon = (RoundedImageView)v.findViewById(R.id.ivItemIcon);
    			viewHolder.ivOperate = (ImageView)v.findViewById(R.id.ivOperate);
    			viewHolder.ivDelete = (ImageView)v.findViewById(R.id.ivDelete);
    			viewHolder.ivItemName = (TextView)v.findViewById(R.id.ivItemName);
    			v.setTag(viewHolder);
		    } else {
		    	viewHolder = (ViewHolder)v.getTag();
		    }
			if (position < arrFilteredItems.size()) {
				GroupMemberItem item = arrFilteredItems.get(position);
				if (item != null) {
					viewHolder.ivItemIcon.setVisibility(View.VISIBLE);
					viewHolder.ivOperate.setVisibility(View.GONE);
					// The maker never gets a badge, so the maker cannot be removed through this
					// grid.
					if (deleteMode == true && item.userIdx != makerIdx) {
						viewHolder.ivDelete.setVisibility(View.VISIBLE);
						// The position is stored as text in the badge's tag and read back by the
						// listener, and the listener is set again on every bind, so a recycled
						// cell acts on its current position.
						viewHolder.ivDelete.setTag(position + "");
						viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int position = MyUtil.getIntFromObj(v.getTag());
								if (position < arrFilteredItems.size()) {
									// Rechecks that the user is the maker and that the target is
									// not the maker before asking for confirmation.
									if (makerIdx == myglobal.user.getUserIdx() &&
										arrFilteredItems.get(position).userIdx != makerIdx) {
										sel_position = position;
										MyUtil.showQuestionView(mContext, "提示", "你要确定删除该用户吗？", "确定", "取消", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													if (sel_position < arrFilteredItems.size()) {
														GroupMemberItem item = arrFilteredItems.get(sel_position);

														// If another request is pending, confirming does
														// nothing and no message is shown.
														if (getThread_flag() == false) {
															setThread_flag(true);
															MyHttpConnection con = new MyHttpConnection();
															RequestParams params = new RequestParams();
															params.put("userToken", myglobal.user.getUserToken());
															String cid = MyUtil.readSecurePrefer(mContext, "wsy_getui_cid");
															params.put("installId", cid);
															params.put("groupIdx", "" + groupIdx);
															// Only this one member's idx is sent, and delFlag
															// "1" marks the request as a removal.
															params.put("idxList", "" + item.userIdx);
															params.put("delFlag", "1");
															con.post(mContext, 31, params, handler);
															showWaitingView();
														}
													}
												}
											}, null);
									}
								}
							}
						});
						
					} else {
						viewHolder.ivDelete.setVisibility(View.GONE);
					}
					viewHolder.ivItemName.setText(item.userName);
					// The portrait URL is built for the member's idx, using memberIconSize in
					// pixels for both width and height, and the image is loaded into the round
					// icon.
					showImageByLoader(
							MyHttpConnection.getPortraitURL(item.userIdx, 0, true, 
							(int)getResources().getDimension(R.dimen.memberIconSize),
							(int)getResources().getDimension(R.dimen.memberIconSize)), 
							viewHolder.ivItemIcon, optionsPortrait, 0);
				}
			} else if (position == arrFilteredItems.size()) {
				// The plus tile hides the portrait and badge and clears the name, because the cell
				// may be a recycled member cell.
				viewHolder.ivItemIcon.setVisibility(View.GONE);
				viewHolder.ivOperate.setVisibility(View.VISIBLE);
				viewHolder.ivDelete.setVisibility(View.GONE);
				viewHolder.ivOperate.setImageResource(R.drawable.icon_group_plus);
				viewHolder.ivItemName.setText("");
			} else if (position == arrFilteredItems.size() + 1) {
				viewHolder.ivItemIcon.setVisibility(View.GONE);
				viewHolder.ivOperate.setVisibility(View.VISIBLE);
				viewHolder.ivDelete.setVisibility(View.GONE);
				viewHolder.ivOperate.setImageResource(R.drawable.icon_group_minus);
				viewHolder.ivItemName.setText("");
			}
			return v;
		}
	}
	
	/**
	 * Caches a cell's four child views in its tag, so getView does not look them up again when the
	 * cell is reused.
	 */
	public class ViewHolder {
		public RoundedImageView ivItemIcon;
		public ImageView ivOperate;
		public ImageView ivDelete;
		public TextView ivItemName;
	}
	
}
