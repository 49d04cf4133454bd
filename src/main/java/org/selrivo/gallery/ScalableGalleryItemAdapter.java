/*
 * Supplies one full-screen, zoomable image per list entry to a Gallery, where each entry is an
 * image URL string. getView inflates or reuses a cell, sizes its ScalableImageView to the screen
 * measured by getWindowSize, then picks a loading path by kind. For "normal" items it shows the
 * large image at once if the loader's disc cache holds it; otherwise it shows the small URL and,
 * when the network settings allow, fetches the large one in the background. Once a bitmap arrives,
 * its real size is given to the view and the scale type switches to MATRIX before initView runs.
 * The static parentActivity must be set before either constructor runs, since both measure its
 * window.
 */
package org.selrivo.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Debug;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elvorio.wsy.R;
import com.elvorio.wsy.UIBaseActivity;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;

public class ScalableGalleryItemAdapter extends BaseAdapter {
	
	/**
	 * Caches a cell's child views in the cell's tag; largeUrl records which large image the cell
	 * is waiting for, so a late download can tell whether the cell has been rebound.
	 */
	class ViewHolder
	{
		ScalableImageView scalableIv;
		ProgressBar progressBar;
		ImageView ivSmallView;
		RelativeLayout secMain;
		String largeUrl;
	}
	
    private Context mContext;
 
    private ArrayList<?> arrListItem = null;
    
    /**
     * Chooses the loading path in getView: "normal" enables the small-then-large path, and any
     * other value loads the URL directly and stretches it with FIT_XY until the bitmap arrives.
     */
    String kind = "";
    /**
     * Holds the URL of the most recent getView call only; every bind overwrites it.
     */
    String url = "";
    public static Activity parentActivity = null;
    /**
     * Screen size in pixels from getWindowSize, used as the starting parent and image size of
     * every cell.
     */
    public int parentHeight;
    public int parentWidth;
 
	LayoutInflater vi;

    public ScalableGalleryItemAdapter(Context c, String kind, ArrayList<?> arrItem) {
    	mContext             = c;
        arrListItem = arrItem;
        this.kind = kind;
        vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	getWindowSize(parentActivity);
    } 
    public ScalableGalleryItemAdapter( Context c, ArrayList<?> arrItem) {
    	mContext             = c;
        arrListItem = arrItem;
        kind = "normal";
        vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	getWindowSize(parentActivity);
    }    

    public int getCount() {
        return arrListItem.size();
    }

    /**
     * Returns null for every position; callers that need the URL must read the list passed to the
     * constructor.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }


    public View getView(int position,
        View convertView, 
        ViewGroup parent) {

    	View 					v = convertView;
    	ViewHolder 				viewHolder;    	
		if (v == null) //inflate a view      
		{ 
			v = vi.inflate(R.layout.lyt_gallery_iv, null);           
			viewHolder = new ViewHolder();
			
			viewHolder.scalableIv = (ScalableImageView)v.findViewById(R.id.ivScallable);
			viewHolder.progressBar = (ProgressBar)v.findViewById(R.id.progLoading);
			viewHolder.ivSmallView = (ImageView)v.findViewById(R.id.ivSmallView);
			
            v.setTag(viewHolder);          
	   }       
	   else
	   {
		   v = (ScalableImageView)convertView;
			viewHolder = (ViewHolder) v.getTag();
	   }

    	// Each cell fills the Gallery, so one image is shown per screen.
    	Gallery.LayoutParams lp = new Gallery.LayoutParams(
				Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT);
		v.setLayoutParams(lp);
		
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		// Starts with the screen size as the image size; the load listeners replace it with the
		// bitmap's real size once known.
		viewHolder.scalableIv.parentWidth		= parentWidth;
		viewHolder.scalableIv.parentHeight	= parentHeight;
		viewHolder.scalableIv.imageWidth		= parentWidth;
		viewHolder.scalableIv.imageHeight	= parentHeight;
		// Cleared on every bind, so a background download started for this cell's previous
		// position is ignored when it finishes.
		viewHolder.largeUrl = null;
		
		// Guards against a position beyond the list; such a cell is returned with only its sizes
		// reset.
		if (position < arrListItem.size())
		{
			url = (String)arrListItem.get(position);

	    	if (kind.equals("normal"))
	    	{
				String large_url = MyHttpConnection.getRawImagePath(url);

				viewHolder.scalableIv.setAdjustViewBounds(true);
				/* 일반사진인 경우 */
				viewHolder.scalableIv.setLayoutParams(params);

				// Only the loader's disc cache is checked here; an existing file means the large
				// image can be shown directly, without the small preview.
				File f = ((UIBaseActivity)mContext).imageLoader.getDiscCache().get(large_url);
				if (f.exists())
				{
					/* 로컬에 사진크기가 있는 경우 */
					((UIBaseActivity)mContext).showImageByLoader(large_url,viewHolder.scalableIv, ((UIBaseActivity)mContext).optionsNone, 1, new SimpleImageLoadingListener() {
						 
					    @Override
					    public void onLoadingStarted(String imageUri, View view) {
	
					    }
					 
					    @Override
					    public void onLoadingFailed(String imageUri, View view,
					            FailReason failReason) {
	
					    }
					 
					    // Switching to MATRIX only after the size is set lets initView work from
					    // the bitmap's real dimensions instead of the screen size.
					    @Override
					    public void onLoadingComplete(String imageUri, View view,
					            Bitmap loadedImage) {
							ScalableImageView scaleView = (ScalableImageView)view;
							scaleView.setImageWidth(loadedImage.getWidth());
							scaleView.setImageHeight(loadedImage.getHeight());
							scaleView.setScaleType(ImageView.ScaleType.MATRIX);
							scaleView.initView();
					    }	
					});
				}
				else
				{
					/* 로컬에 사진크기가 없는 경우 */
					
					/* 작은사진을 보여주기 위해서 Load한다. */
					((UIBaseActivity)mContext).showImageByLoader(url,viewHolder.scalableIv, ((UIBaseActivity)mContext).optionsNone, 1);

					/* Wifi에 연결되였거나 Wifi에 연결되지 않았지만 사진다운로드를 "Always" 로 세팅해놓은 경우 */
					if (MyGlobal.wifiConnected || !MyGlobal.picOnlyOnWifi)
					{
						// Captured because the anonymous listener needs the view; if the holder is
						// recycled before loading ends, the large image is dropped.
						ScalableImageView ivLarge     = viewHolder.scalableIv;
						// Marks this cell as waiting for large_url; a later bind of the same view
						// clears or changes it.
						viewHolder.largeUrl = large_url;
				        ((UIBaseActivity)mContext).imageLoader.loadImage(large_url, ((UIBaseActivity)mContext).optionsNone, new SimpleImageLoadingListener() {
						 
					        @Override
					        public void onLoadingFailed(String imageUri, View view,
					                FailReason failReason) {

					        	super.onLoadingFailed(imageUri, view, failReason);
					        }
					 
					        @Override
					        public void onLoadingComplete(String imageUri, View view,
					                Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view, loadedImage);
								// If the cell was rebound while loading, largeUrl no longer
								// matches and the bitmap is not applied. For example, scrolling
								// from item 3 to item 9 rebinds the same view for item 9, so item
								// 3's finished download returns here.
								if (!large_url.equals(viewHolder.largeUrl))
									return;
	
								ivLarge.setImageWidth(loadedImage.getWidth());
								ivLarge.setImageHeight(loadedImage.getHeight());
								ivLarge.setScaleType(ImageView.ScaleType.MATRIX);
								ivLarge.initView();
	
								/* 다운로드 완료되였으면 보여주게 한다. */
								((UIBaseActivity)mContext).imageLoader.displayImage(large_url,ivLarge, ((UIBaseActivity)mContext).optionsNone);
					        }
						});
					}
				}
			}
			else
			{
				// FIT_XY stretches the image across the cell until the listener below switches to
				// MATRIX.
				viewHolder.scalableIv.setScaleType(ImageView.ScaleType.FIT_XY);
				viewHolder.scalableIv.setLayoutParams(params);
				((UIBaseActivity)mContext).showImageByLoader(url,viewHolder.scalableIv, ((UIBaseActivity)mContext).optionsNone, 1, new SimpleImageLoadingListener() {
					 
				    @Override
				    public void onLoadingStarted(String imageUri, View view) {

				    }
				 
				    @Override
				    public void onLoadingFailed(String imageUri, View view,
				            FailReason failReason) {

				    }
				 
				    @Override
				    public void onLoadingComplete(String imageUri, View view,
				            Bitmap loadedImage) {
						ScalableImageView scaleView = (ScalableImageView)view;
						scaleView.setImageWidth(loadedImage.getWidth());
						scaleView.setImageHeight(loadedImage.getHeight());
						scaleView.setScaleType(ImageView.ScaleType.MATRIX);
						scaleView.initView();
				    }
				});
			}
		}

        return v;
    }
    
	protected void displayMemoryUsage(String message) {
		int mem = (int) (Debug.getNativeHeapAllocatedSize()/1024);
	}
	
	/**
	 * Measures the whole default display, not the Gallery itself; act must not be null.
	 */
	public void getWindowSize(Activity act){
		Display display = act.getWindowManager().getDefaultDisplay();		
		this.parentWidth = display.getWidth();
		this.parentHeight = display.getHeight();
	}
}
