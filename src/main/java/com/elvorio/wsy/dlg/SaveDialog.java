package com.elvorio.wsy.dlg;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elvorio.wsy.R;

/**
 * Notice after saving pictures to the phone: type 0 says saved, type 1 failed. A tap closes it.
 */
public class SaveDialog extends Dialog {
	private TextView tvMsg;

	public SaveDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_save);
		// Tapping outside or tapping the message closes the notice.
		setCanceledOnTouchOutside(true);
		tvMsg = (TextView) findViewById(R.id.tvSaveMsg);
		tvMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setSaveType(int type) {
		// Every type other than 0 shows the failure text, not only type 1.
		tvMsg.setText(type == 0 ? R.string.label_save_successfully : R.string.label_save_failed);
	}
}
