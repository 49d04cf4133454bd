/*
 * Sets the title and label from the edit type. A nickname is limited to one line and to a
 * byte-length filter, while the other types get three lines. The current text is filled in, and
 * the option button returns the trimmed text as the result.
 */
package com.elvorio.wsy.wode;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;

import org.selrivo.widget.EditTextByteFilter;

/**
 * Text editor of the profile form. In: "edit_type" (301 nickname, 302 交友宣言, 303 signature) and
 * "edit_cont". Out: RESULT_OK with "edit_res"; WodeInfoEditActivity saves it with the form.
 */
public class WodeEditTextActivity extends MyBaseActivity2 {
	/**
	 * No constant exists for 303; any type other than 301 and 302 is treated as the signature.
	 */
	private static final int TYPE_NICKNAME = 301;
	private static final int TYPE_SENDSAY = 302;

	int m_nType;
	EditText etInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_text);

		// Without the extra, the screen edits a nickname.
		m_nType = getIntent().getIntExtra("edit_type", TYPE_NICKNAME);
		String strTitle = m_nType == TYPE_NICKNAME ? "昵称" : m_nType == TYPE_SENDSAY ? "交友宣言" : "个性签名";
		((TextView) findViewById(R.id.tvTitle)).setText(strTitle);
		((TextView) findViewById(R.id.tvLabel)).setText(strTitle + ":");

		etInput = (EditText) findViewById(R.id.etInput);
		if (m_nType == TYPE_NICKNAME) {
			etInput.setSingleLine(true);
			etInput.setFilters(new InputFilter[] { new EditTextByteFilter(EditTextByteFilter.MAX_NAME) });
		} else {
			etInput.setMinLines(3);
		}
		String strText = getIntent().getStringExtra("edit_cont");
		if (strText != null) {
			etInput.setText(strText);
			// Puts the caret after the prefilled text.
			etInput.setSelection(etInput.getText().length());
		}

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
			// Trimmed, so input of spaces only counts as empty.
			String strText = etInput.getText().toString().trim();
			// Only a nickname must be non-empty; the other types may return "" to clear the field.
			if (m_nType == TYPE_NICKNAME && strText.length() == 0) {
				shortToast(mContext, getString(R.string.msg_qingshuru_nicheng));
				// The screen stays open with the toast and sets no result.
				break;
			}
			Intent it = new Intent();
			it.putExtra("edit_res", strText);
			setResult(RESULT_OK, it);
			finish();
			break;
		default:
			break;
		}
	}
}
