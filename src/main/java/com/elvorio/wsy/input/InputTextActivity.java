/*
 * Reads the page type and texts from the launching Intent, sets the field's line mode from the
 * page type, and returns the trimmed text when the option is tapped. Only the group-name page
 * rejects empty text, so the remark and notice pages can return "".
 */
package com.elvorio.wsy.input;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;

/**
 * One-field editor. In: IT_KEY_PAGE_TYPE (0 remark, 1 group name, 3 group notice), IT_KEY_1 the
 * title, IT_KEY_2 the label, IT_KEY_3 the current text. Out: RESULT_OK with the text as IT_KEY_1;
 * the caller saves it.
 */
public class InputTextActivity extends MyBaseActivity2 {
	private static final int PAGE_BEIZHU = 0;
	private static final int PAGE_QUN_MINGCHENG = 1;
	private static final int PAGE_QUN_GONGGAO = 3;

	int m_nPageType;
	EditText etInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_text);

		Intent it = getIntent();
		// A missing extra means the remark page; any value other than 1 or 3 also behaves like it,
		// single-line with no empty check.
		m_nPageType = it.getIntExtra("IT_KEY_PAGE_TYPE", PAGE_BEIZHU);
		((TextView) findViewById(R.id.tvTitle)).setText(it.getStringExtra("IT_KEY_1"));
		((TextView) findViewById(R.id.tvLabel)).setText(it.getStringExtra("IT_KEY_2"));
		etInput = (EditText) findViewById(R.id.etInput);
		// the notice takes several lines, the names one
		etInput.setSingleLine(m_nPageType != PAGE_QUN_GONGGAO);
		if (m_nPageType == PAGE_QUN_GONGGAO) {
			etInput.setMinLines(5);
		}
		String strText = it.getStringExtra("IT_KEY_3");
		if (strText != null) {
			etInput.setText(strText);
			// Puts the cursor after the prefilled text.
			etInput.setSelection(strText.length());
		}

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			// No setResult here, so the caller receives RESULT_CANCELED and no text.
			finish();
			break;
		case R.id.loOption:
			// Trimmed before both the check and the return, so "   " counts as empty for a group
			// name and comes back as "" on the other pages.
			String strText = etInput.getText().toString().trim();
			if (m_nPageType == PAGE_QUN_MINGCHENG && strText.length() == 0) {
				shortToast(mContext, getString(R.string.label_qingshuru_qunmingcheng));
				// The page stays open, and the break skips setResult.
				break;
			}
			Intent it = new Intent();
			it.putExtra("IT_KEY_1", strText);
			setResult(RESULT_OK, it);
			finish();
			break;
		default:
			break;
		}
	}
}
