/*
 * Lets the user reorder a grid by long-pressing a cell and dragging it. The long press copies the
 * cell into a bitmap shown 1.2 times larger in its own floating window. Touch moves reposition
 * that window by raw screen coordinates and track the cell under the finger, and a release over
 * another cell asks the adapter to swap the two positions. The adapter must be a
 * WodeInfoEditActivity.GalleryImageGridAdapter, since both the last-cell rule and the swap go
 * through it.
 */
package org.selrivo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.elvorio.wsy.wode.WodeInfoEditActivity;

public class DragGridView extends GridView {

	public static final String LOG_TAG = "DragGridView";
	public static final float AMP_FACTOR = 1.2f;

	public static final int DRAG_IMG_NOT_SHOW = 0;
	public static final int DRAG_IMG_SHOW = 1;

	/**
	 * True from a successful long press until the next up or cancel; only while it is true do
	 * moves drag the floating image.
	 */
	public boolean isViewOnDrag = false;

	/**
	 * Position where the drag started; a release swaps it with currDraggedPosition.
	 */
	public int preDraggedOverPositon = -1;
	private int currDraggedPosition = 0;

	public int downX, downY;
	public int downRawX, downRawY;
	public ImageView dragImageView;
	public WindowManager.LayoutParams dragImageViewParams;
	public WindowManager windowManager;

	public DragGridView(Context context) {
		super(context);
		initView();
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public DragGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	public void initView(){
		
		this.setOnItemLongClickListener(onLongClickListener);
		
		dragImageView = new ImageView(getContext());
		// The tag records whether the image is currently added to the window manager, so it is
		// never added twice or removed when absent.
		dragImageView.setTag(DRAG_IMG_NOT_SHOW);
		
		dragImageViewParams = new WindowManager.LayoutParams();

		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	}
	
	private OnItemLongClickListener onLongClickListener =
			new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {	
					
					// Stops parent views from intercepting the rest of the gesture while the drag
					// is in progress.
					DragGridView.this.getParent().requestDisallowInterceptTouchEvent(true);
					
					/* The last cell is not draggable unless all 8 images are set */
					if (position == DragGridView.this.getAdapter().getCount()-1
							&& ((WodeInfoEditActivity.GalleryImageGridAdapter)DragGridView.this.getAdapter()).getImageCount() != 8)
						return true;
					
					preDraggedOverPositon = position;
					currDraggedPosition = position;
					
					view.destroyDrawingCache();
					view.setDrawingCacheEnabled(true);

					Bitmap dragBitmap = Bitmap.createBitmap(view.getDrawingCache());
					dragImageViewParams.gravity = Gravity.TOP | Gravity.LEFT;
					// A 200×200 cell becomes a 240×240 window, placed so that its centre sits on
					// the first touch point (x = downX - 120).
					dragImageViewParams.width = (int) (dragBitmap.getWidth() * AMP_FACTOR);
					dragImageViewParams.height = (int) (dragBitmap.getHeight() * AMP_FACTOR);
					dragImageViewParams.x = downX - dragImageViewParams.width
							/ 2;
					dragImageViewParams.y = downY - dragImageViewParams.height
							/ 2;
					// NOT_TOUCHABLE lets touches pass through to the grid underneath, which keeps
					// receiving the move events that drive the drag.
					dragImageViewParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
					dragImageViewParams.format = PixelFormat.TRANSLUCENT;
					dragImageViewParams.windowAnimations = 0;

					if ((Integer) dragImageView.getTag() == DRAG_IMG_SHOW) {
						windowManager.removeView(dragImageView);
						dragImageView.setTag(DRAG_IMG_NOT_SHOW);
					}

					dragImageView.setImageBitmap(dragBitmap);
					windowManager.addView(dragImageView, dragImageViewParams);
					dragImageView.setTag(DRAG_IMG_SHOW);
					isViewOnDrag = true;
					
					return true;
				}

			};
			
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int dragImgWidthDiv2;
		int dragImgHeightDiv2;

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = (int) ev.getX();
			downY = (int) ev.getY();
		} 
		else if (ev.getAction() == MotionEvent.ACTION_MOVE) {

			if (isViewOnDrag) {

				dragImgWidthDiv2 = dragImageView.getWidth() / 2;
				dragImgHeightDiv2 = dragImageView
						.getHeight() / 2;

				dragImageViewParams.x = (int) (ev.getRawX() - dragImgWidthDiv2);
				dragImageViewParams.y = (int) (ev.getRawY() - dragImgHeightDiv2);
				
				windowManager.updateViewLayout(dragImageView, dragImageViewParams);

				// pointToPosition gives INVALID_POSITION when the finger is between or outside
				// cells, and the release check then skips the swap.
				currDraggedPosition = DragGridView.this.pointToPosition(
						(int) ev.getX(), (int) ev.getY());				
				
			}
		} 
		else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {

			if (isViewOnDrag) {
			
				// Swaps only on release (not cancel), over a real cell that differs from the start
				// and is not the last one; the floating image is removed in every case.
				if (ev.getAction() == MotionEvent.ACTION_UP
						&& currDraggedPosition != INVALID_POSITION && currDraggedPosition != preDraggedOverPositon
						&& currDraggedPosition != getAdapter().getCount()-1){
					
					((WodeInfoEditActivity.GalleryImageGridAdapter)getAdapter())
						.swapView(preDraggedOverPositon, currDraggedPosition);
					preDraggedOverPositon = currDraggedPosition;
				}
				
				if ((Integer) dragImageView.getTag() == DRAG_IMG_SHOW) {
					windowManager.removeView(dragImageView);
					dragImageView.setTag(DRAG_IMG_NOT_SHOW);
				}
				
				isViewOnDrag = false;
				DragGridView.this.getParent().requestDisallowInterceptTouchEvent(false);
			}
		}
		return super.onTouchEvent(ev);
	}

}
