/*
 * Full-screen image viewer with two modes. In IMAGE_NORMAL it pages through an image_list from the
 * intent, starting at "current", with position dots. In IMAGE_PORTRAIT_LARGE it shows the single
 * image_url and closes when the background is tapped. An optional title bar opens an album dialog,
 * or saves directly when viewing a friend's album. Deleting posts the remaining image names as
 * request 40, and handler applies the reply. Saving copies the current image from the loader's
 * disc cache in TaskBaocun and reports the outcome in a SaveDialog.
 */
package com.elvorio.wsy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.dlg.AblumDialog;
import com.elvorio.wsy.dlg.SaveDialog;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.GalleryNavigator;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.gallery.ScalableGallery;
import org.selrivo.gallery.ScalableGalleryItemAdapter;

public class ImageViewActivity extends MyBaseActivity implements View.OnClickListener{

	public static final int IMAGE_NORMAL = 1;
	public static final int IMAGE_PORTRAIT_LARGE = 2;
	
	public int call_type;
	
	public static final String TAG = "ImageViewActivity";
	
    ScalableGallery gallery = null;
    GalleryNavigator navi;
    int totalCount = 0;
    /**
     * The gallery position. onItemSelected keeps it current, and the delete and save actions use
     * it as the target image.
     */
    int current;
    ArrayList<String> arrayImage = new ArrayList<String>(); 
    TextView textIndex;
    LinearLayout topLayout;
    String image_url = "";
    private boolean isFromYonghuZhiliao = false;
    private SaveDialog saveDialog;

    private ScalableGalleryItemAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.image_view);
        
        waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
        
        Intent it = getIntent();
        isFromYonghuZhiliao = it.getBooleanExtra("isFromYonghuZhiliao", false);
        
        call_type = it.getIntExtra("call_type", IMAGE_NORMAL);
        
        if (call_type == IMAGE_NORMAL) {
            ArrayList<String> array = it.getStringArrayListExtra("image_list");
            arrayImage.addAll(array);
            
            // Defaults to 0, the first image.
            current = it.getIntExtra("current", 0);
        }
        else {
        	image_url = it.getStringExtra("image_url");
        }
        
        textIndex = (TextView) findViewById(R.id.textIndex);
        topLayout = (LinearLayout) findViewById(R.id.topLayout);
        topLayout.setVisibility(View.GONE);
        
        gallery = (ScalableGallery) findViewById(R.id.gallery);
        gallery.parentActivity = this;
        
        navi = (GalleryNavigator) findViewById(R.id.navi);
        // In portrait mode the dots are hidden and any tap on the body closes the viewer.
        if (call_type == IMAGE_PORTRAIT_LARGE) {
        	navi.setVisibility(View.GONE);
        	
        	findViewById(R.id.secBody).setOnClickListener(new View.OnClickListener() 
        	{
				@Override
				public void onClick(View v) 
				{
					finish();
				}
			});
        }
        else {
        	// A single image needs no position dots.
        	if (arrayImage.size() == 1) {
        		navi.setVisibility(View.GONE);	
        	}
        	else {
        		navi.setVisibility(View.VISIBLE);
        		navi.setSize(arrayImage.size());
            	navi.setSPACING(MyUtil.convertDipToPixels(mContext, 7));
            	navi.setRADIUS(MyUtil.convertDipToPixels(mContext, 3));
        	}
        }
        
        if (call_type == IMAGE_NORMAL) {
     	   	// An empty list in normal mode closes at once, and the return skips all remaining
     	   	// setup.
     	   	if (arrayImage.size() == 0) {
     	   		finish();
     	   		return;
     	   	}
     	   	
     	   totalCount = arrayImage.size();   	   	  	   	
        }
        else {
          	// Portrait mode wraps its one URL as a one-item list, so the adapter and save task can
          	// treat both modes alike.
          	arrayImage.add(image_url);
        	totalCount = 1;
        }
        
        if (totalCount == 0) finish();
        else {
        	updateBanner();
          	gallery.setSelection(current);
          	
          	// Callers can hide the dots even when there are several images.
          	if (getIntent().getBooleanExtra("if_point_show", true) == false) {
          		navi.setVisibility(View.GONE);
          	}
          	
          	// The title bar and its option button appear only when if_title_show is set.
          	if (getIntent().getBooleanExtra("if_title_show", false)) {
        		findViewById(R.id.title_head).setVisibility(View.VISIBLE);
        		
        		findViewById(R.id.btnBack).setOnClickListener(this);
        		findViewById(R.id.btnClose).setVisibility(View.GONE);
        		
        		// For a friend's album the right side shows a save label. The loOption tap then
        		// saves directly instead of opening the album dialog.
        		if (isFromYonghuZhiliao) {
        			((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_haoyou_xiangce);
        			findViewById(R.id.ivIconRight).setVisibility(View.GONE);
        			findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
        			((TextView) findViewById(R.id.tvRight)).setText(R.string.label_save);
        		}
        		else {
        			((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_my_picture);	
        		}
        		
        		findViewById(R.id.loOption).setOnClickListener(this);
        	}
          	
          	saveDialog = new SaveDialog(this);
        }
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) 
		{
		case R.id.btnBack:
			finish();
			break;
		// Sends the server the images to keep, not the one to delete. For example, with "a/x.jpg",
		// "a/y.jpg", "a/z.jpg" and current 1, upLoadFiles becomes "a/x.jpg,a/z.jpg,". split drops
		// the trailing empty entry, and the loop below produces "x.jpg,z.jpg".
		case R.id.delete_ablum_dialog_tv:// 删除
		{
			String upLoadFiles = "";
			 int length = arrayImage.size();
			 
			 for (int i=0; i<length; i++) {
				 if (i != current) {
					 upLoadFiles += arrayImage.get(i) + ",";
				 }
			 }
			 
			 String[] strings = upLoadFiles.split(",");
			 int stringsLength = strings.length, i = 0, neiLength = 0;
			 String stringsFiles = "";
			 
			 // 只保留每个地址的文件名
			 for (String string : strings) {
				 String[] neiStrings = string.split("/");
				 neiLength = neiStrings.length;
				 
				 // The last name gets no trailing comma. If the only image is deleted, strings is
				 // [""] and stringsFiles stays empty.
				 if (i == stringsLength-1) {
					 stringsFiles += neiStrings[neiLength-1];
				 }
				 else {
					 stringsFiles += neiStrings[neiLength-1] + ",";
				 }
				 
				 
				 i++;
			 }
			 
			 
			MyHttpConnection con = new MyHttpConnection();
  	        RequestParams params = new RequestParams();
  	        
  			  params.put("userToken", myglobal.user.getUserToken());
  			  params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
  			  params.put("images", stringsFiles);
  	        
  	        // Request type 40 is matched by case 40 in handler, which also hides the waiting view
  	        // shown here.
  	        con.post(mContext, 40, params, handler);
  	        showWaitingView();
		}
			break;
		case R.id.save_ablum_dialog_tv:
			new TaskBaocun(true, current).execute();
			break;
		
		case R.id.loOption:
			if (isFromYonghuZhiliao) {
     			new TaskBaocun(true, current).execute();
     		}
     		else {
     			// The dialog is given this activity as listener, and onClick above handles the
     			// delete_ablum_dialog_tv and save_ablum_dialog_tv ids.
     			AblumDialog dlg = new AblumDialog(this, R.style.DialogSlideAnim, this);
     			Window window = dlg.getWindow();
     			WindowManager.LayoutParams wlp = window.getAttributes();
     			// The dialog is anchored at the bottom of the screen, and the dimming behind it is
     			// turned off.
     			wlp.gravity = Gravity.BOTTOM;
     			wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
     			window.setAttributes(wlp);
     			dlg.show();
     		}
			break;
		default:
			break;
		}
		
	}
    
    private void updateBanner() {
    	// Set on the adapter class as a static field, not on one adapter instance.
    	ScalableGalleryItemAdapter.parentActivity = this;
    	
    	if (call_type == IMAGE_NORMAL) {
    		// The mode string passed to the adapter follows call_type, "normal" or "portrait".
    		mAdapter = new ScalableGalleryItemAdapter(this, "normal", arrayImage);
    	}
    	else {
    		mAdapter = new ScalableGalleryItemAdapter(this, "portrait", arrayImage);
    	}
    	
    	gallery.setAdapter(mAdapter);
    	
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) 
			{
				current = pos;
				// The dots follow the current position and are redrawn at once.
				navi.setPosition(current);
				navi.invalidate();
			}	
		});
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) 
			{
        		// Tapping an image closes the viewer in both modes.
        		finish();
			}	
        });
    }

    @Override 
    public void onConfigurationChanged(Configuration newConfig) { 
        super.onConfigurationChanged(newConfig);
    	if (mAdapter != null) {
    		// After a rotation the adapter re-reads the window size, and the items are rebound to
    		// the new dimensions.
    		mAdapter.getWindowSize(this);
    		mAdapter.notifyDataSetChanged();
    	}
    } 
    
    /**
     * Handles replies from MyHttpConnection. Each message bundle carries a request type, a
     * connection state and the response text.
     */
    public Handler handler = new Handler() 
    {
        public void handleMessage(Message msg) {
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String response = msg.getData().getString("content");
            
            // Replies that arrive after the context is gone are ignored.
            if (mContext==null) return;
            
            JSONObject jsContentObj = null;
            
            // state: 0 正常, 1 网络错误, 2 内容错误
            if (state == 1) {
    		}
    		else {
    			// Any state other than 1 is re-derived here. Text that parses as JSON becomes 0,
    			// and a parse failure becomes 2.
    			try {
    				jsContentObj = new JSONObject(response);
    				
    				if (jsContentObj != null) {
                        state = 0;
                    }
    			}
    			catch (Exception e) {
    				state = 2;
    			}
    		}
            
            switch (type) {
            case 40: // 删除
            	hideWaitingView();
            	
				if (state == 1) {
				    Toast.makeText(mContext, R.string.error_msg_network , Toast.LENGTH_SHORT).show();
				}
				else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_content , Toast.LENGTH_SHORT).show();
				}
				else if (state == 0) 
				{
					try {
						String result = jsContentObj.getString("result");
			    		
			    		// On result "1" the user's image list is replaced with the server's
			    		// userImages. RESULT_OK is returned to the caller, and the viewer closes.
			    		// Any other result shows the server's msg.
			    		if (result != null && result.equals("1")) 
			    		{
			    			JSONObject info = jsContentObj.getJSONObject("info");
			    			myglobal.user.setUserImages(info.getString("userImages"));
			    			Toast.makeText(mContext, R.string.msg_shanchu_chenggong , Toast.LENGTH_SHORT).show();
			    			
			    			Intent it = new Intent();
			    			setResult(Activity.RESULT_OK, it);
			    			finish();
			    		}
			    		else 
			    		{
			    			String message = jsContentObj.getString("msg");
			    			Toast.makeText(mContext, message , Toast.LENGTH_SHORT).show();
			    		}
					} catch (JSONException e) {
						// A reply missing result, info or msg is only logged. The waiting view has
						// already been hidden.
						e.printStackTrace();
					}	
				}
            	
				break;
            }
        }
    };
    
    /**
     * Saves the image at m_nPos to the device. The position is captured at creation, so swiping
     * during the copy does not change the target. m_bShow controls whether the waiting view covers
     * the task.
     */
    private class TaskBaocun extends AsyncTask<Void, Void, Void>
    {
    	boolean m_bIsFailed = false;
    	boolean m_bShow = true;
    	int m_nPos = 0;
    	
    	public TaskBaocun(boolean bShow, int nPos)
    	{
    		m_bShow = bShow;
    		m_nPos = nPos;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		if (m_bShow) {
        		showWaitingView();	
        	}
    		
    		m_bIsFailed = false;
    	}
    	
    	@Override
		protected Void doInBackground(Void... arg0) {
    		try 
			{
				String m_strImgUrl = arrayImage.get(m_nPos);
				// The image is taken from the loader's disc cache. If it has not been downloaded
				// yet, the file does not exist and the save counts as failed.
				File file = imageLoader.getDiscCache().get(m_strImgUrl);
				if (file.exists()) 
				{
					String[] m_strImgUrls = m_strImgUrl.split("/");
					// The saved name is the last URL segment with a prefix, so ".../p/abc.jpg" is
					// stored as "sucaiku_abc.jpg".
					String picname = "sucaiku_" + m_strImgUrls[m_strImgUrls.length-1];
					
					String dir = MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(), 1, 0);
					String path = dir + picname;
					
					MyUtil.copy(file.getAbsolutePath(), path);
					
					// The media scanner broadcast makes the copied file visible to gallery apps.
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
									.fromFile(new File(path))));
				}
				else {
					m_bIsFailed = true;
				}
			} catch (Exception e) 
			{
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
    		
    		// The SaveDialog uses type 1 for a failed save and 0 for a successful one.
    		if (m_bIsFailed) {
        		saveDialog.setSaveType(1);
        		saveDialog.show();
    		}
    		else {
    			saveDialog.setSaveType(0);
        		saveDialog.show();
    		}
    	}
    }
    
}
