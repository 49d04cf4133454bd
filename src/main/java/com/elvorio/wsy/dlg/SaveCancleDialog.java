package com.elvorio.wsy.dlg;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.elvorio.wsy.R;

/**
 * Bottom sheet shown on a long press on a web image. A tap on 保存图片 (save_dialog_tv) is passed
 * to the caller's listener; either choice closes the sheet.
 */
public class SaveCancleDialog extends Dialog implements View.OnClickListener {
	private View.OnClickListener mListener;

	public SaveCancleDialog(Context context, int theme, View.OnClickListener l) {
		super(context, theme);
		mListener = l;
		setContentView(R.layout.dlg_save_cancle);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		findViewById(R.id.save_dialog_tv).setOnClickListener(this);
		findViewById(R.id.cancel_dialog_tv).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The sheet closes first. Only the save button reaches the listener, so cancel or a null
		// listener only closes it.
		dismiss();
		if (v.getId() == R.id.save_dialog_tv && mListener != null) {
			mListener.onClick(v);
		}
	}
}
