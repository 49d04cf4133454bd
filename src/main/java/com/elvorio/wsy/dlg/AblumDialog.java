package com.elvorio.wsy.dlg;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.elvorio.wsy.R;

/**
 * Bottom sheet for a photo of my album: 删除 (delete_ablum_dialog_tv) and 保存到手机
 * (save_ablum_dialog_tv) are passed to the caller's listener; every choice closes the sheet.
 */
public class AblumDialog extends Dialog implements View.OnClickListener {
	private View.OnClickListener mListener;

	public AblumDialog(Context context, int theme, View.OnClickListener l) {
		super(context, theme);
		mListener = l;
		setContentView(R.layout.dlg_ablum);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		findViewById(R.id.delete_ablum_dialog_tv).setOnClickListener(this);
		findViewById(R.id.save_ablum_dialog_tv).setOnClickListener(this);
		findViewById(R.id.cancel_ablum_dialog_tv).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The sheet is dismissed before the listener runs, whichever of the three buttons was
		// tapped.
		dismiss();
		// Cancel never reaches the listener, and with a null listener delete and save only close
		// the sheet.
		if (v.getId() != R.id.cancel_ablum_dialog_tv && mListener != null) {
			mListener.onClick(v);
		}
	}
}
