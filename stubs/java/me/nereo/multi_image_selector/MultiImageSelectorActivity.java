// Small replacement for the multi-image-selector library's MultiImageSelectorActivity: a grid of the
// device's images (MediaStore.Images, newest first). In MODE_SINGLE a tap returns that image; in
// MODE_MULTI taps select up to EXTRA_SELECT_COUNT images (EXTRA_DEFAULT_SELECTED_LIST starts
// selected) and 完成 returns them. The paths come back as an ArrayList<String> under EXTRA_RESULT
// with RESULT_OK. EXTRA_SHOW_CAMERA is accepted but this picker offers no camera tile.
// Layout: res/layout/mis_activity_image_selector.xml.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvorio.wsy.R;

import java.util.ArrayList;

public class MultiImageSelectorActivity extends Activity {
	public static final String EXTRA_SHOW_CAMERA = "show_camera";
	public static final String EXTRA_SELECT_COUNT = "max_select_count";
	public static final String EXTRA_SELECT_MODE = "select_count_mode";
	public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
	public static final String EXTRA_RESULT = "select_result";
	public static final int MODE_SINGLE = 0;
	public static final int MODE_MULTI = 1;

	private final ArrayList<String> images = new ArrayList<String>();
	private final ArrayList<String> selected = new ArrayList<String>();
	private int mode;
	private int maxCount;
	private int cellSize;
	private Button btnCommit;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mis_activity_image_selector);
		Intent in = getIntent();
		mode = in.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
		maxCount = in.getIntExtra(EXTRA_SELECT_COUNT, 9);
		ArrayList<String> preset = in.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
		if (preset != null && mode == MODE_MULTI) selected.addAll(preset);
		cellSize = getResources().getDisplayMetrics().widthPixels / 3;
		loadImages();

		findViewById(R.id.mis_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		btnCommit = (Button) findViewById(R.id.mis_commit);
		btnCommit.setVisibility(mode == MODE_MULTI ? View.VISIBLE : View.GONE);
		btnCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(selected);
			}
		});
		updateCommit();

		GridView grid = (GridView) findViewById(R.id.mis_grid);
		adapter = new ImageAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = images.get(position);
				if (mode == MODE_SINGLE) {
					ArrayList<String> one = new ArrayList<String>();
					one.add(path);
					finishWith(one);
				} else if (selected.remove(path)) {
					updateCommit();
				} else if (selected.size() >= maxCount) {
					Toast.makeText(MultiImageSelectorActivity.this, "最多选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
				} else {
					selected.add(path);
					updateCommit();
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void loadImages() {
		Cursor c = null;
		try {
			c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, null, null,
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			while (c != null && c.moveToNext()) {
				String path = c.getString(0);
				if (path != null) images.add(path);
			}
		} catch (SecurityException e) {
			Toast.makeText(this, "无法读取相册", Toast.LENGTH_SHORT).show();
		} finally {
			if (c != null) c.close();
		}
	}

	private void updateCommit() {
		btnCommit.setText("完成(" + selected.size() + "/" + maxCount + ")");
		btnCommit.setEnabled(!selected.isEmpty());
	}

	private void finishWith(ArrayList<String> paths) {
		Intent data = new Intent();
		data.putStringArrayListExtra(EXTRA_RESULT, paths);
		setResult(RESULT_OK, data);
		finish();
	}

	private Bitmap thumbnail(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		int sample = 1;
		while (o.outWidth / (sample * 2) >= cellSize && o.outHeight / (sample * 2) >= cellSize) sample *= 2;
		o = new BitmapFactory.Options();
		o.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, o);
	}

	private class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() { return images.size(); }

		@Override
		public Object getItem(int position) { return images.get(position); }

		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = (ImageView) convertView;
			if (iv == null) {
				iv = new ImageView(MultiImageSelectorActivity.this);
				iv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			String path = images.get(position);
			iv.setImageBitmap(thumbnail(path));
			boolean on = selected.contains(path);
			int pad = on ? cellSize / 20 : 0;
			iv.setPadding(pad, pad, pad, pad);
			iv.setBackgroundColor(on ? 0xFF1AAD19 : 0xFFDDDDDD);
			return iv;
		}
	}
}
