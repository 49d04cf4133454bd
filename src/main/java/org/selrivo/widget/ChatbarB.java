/*
 * Runs a chat input bar made of a text field, a send button that is active only while the text is
 * not blank, and an emoji button that swaps the soft keyboard for a bottom emoticon panel.
 * Emoticons are kept as code strings in the text and drawn as scaled image spans by getSendText,
 * while setBackText removes a trailing code or a single character. The type decides what sending
 * and the back key do: TYPE_DEF hides the whole bar, while the other types clear or reset the
 * field and keep the bar. Opening, layout and bottom changes are reported to one
 * OnChatBarListener, which must be set before the bar's visibility changes.
 */
package org.selrivo.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvorio.wsy.R;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.emo.MyEmoticonPallete;
import org.selrivo.util.SmileUtils;

public class ChatbarB extends FrameLayout
{
	public static byte TYPE_DEF = 0;
	public static byte TYPE_SP = 1;
	public static byte TYPE_DYNAMIC = 2;
	public static byte TYPE_CHAT = 3;
	
	public interface OnChatBarListener
	{
		void onSendText (String str);
		
		void onChangeChatBarBottom (int height);
		
		void onChatBarOpen (boolean isOpen);
		
		void onChatBarClose ();
		
		void onSizeChanged(boolean changed, int l, int t, int r, int b);
	}
	
	Context mCtx;
	
	MyGlobal myglobal;
	
	View chatView;
	
	OnChatBarListener mOnChatBarListener;
	
	/* Chat Type */
	private byte type = TYPE_DEF;
	
	/**
	 * Default hint; setHint replaces it and also updates the field if inflation has already run.
	 */
	String hint = "\u8bc4\u4ef7";
	
	TextView tvSend;
	ImageView ivEmoji;
	ChatEditText etContent;
	
	View secBottomPanel;
	LinearLayout secEmojiPan;
	
	public void setOnChatBarSendListener (OnChatBarListener l)
	{
		mOnChatBarListener = l;
	}
	
	public ChatbarB(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		mCtx = context;

		myglobal = (MyGlobal) this.mCtx.getApplicationContext();
	}
	
	public ChatbarB(Context context)
	{
		this(context, null);
	}
	
	public ChatbarB(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	
	public void setType(byte type)
	{
		this.type = type;
	}
	
	public int getType()
	{
		return this.type;
	}

	/**
	 * A null hint becomes an empty string, so getHint never returns null.
	 */
	public void setHint (String hint)
	{
		if (hint != null)
			this.hint = hint;
		else
			this.hint = "";
		
		if (etContent != null)
		{
			etContent.setHint(this.hint);
		}
	}
	
	public String getHint()
	{
		return this.hint;
	}
	
	/**
	 * Rebuilds the field from its plain string plus the trimmed addition, so image spans already
	 * in the field are not kept. Call only after inflation, because etContent must exist.
	 */
	public void addString (String addingStr)
	{
		if (addingStr != null)
		{
			etContent.setText(etContent.getText().toString() + addingStr.trim());
		}
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		chatView = findViewById(R.id.secChatBar);
		
		tvSend = (TextView) findViewById(R.id.tvSend);
		tvSend.setOnClickListener(onClickListener);
		
		ivEmoji = (ImageView) findViewById(R.id.ivEmoji);
		ivEmoji.setOnClickListener(onClickListener);
		
		etContent = (ChatEditText) findViewById(R.id.etContent);
		etContent.setProcessingBack(true);
		etContent.setHint(hint);
		
		// The 200-character limit is decided from the type at inflate time; calling setType later
		// neither adds nor removes it.
		if (this.type == TYPE_SP || this.type == TYPE_CHAT)
		{
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(200);
			etContent.setFilters(filterArray);
		}
		
		etContent.setOnBackPressListener(new ChatEditText.OnBackPressListener()
		{
			@Override
			public boolean onBackPressed()
			{
				// For other types, a bar whose top is within 300 px of the screen bottom returns
				// false and leaves the back key to default handling. For example, with SCR_HEIGHT
				// 1920, any top of 1620 or more does so. A bar placed higher only drops the
				// keyboard and panel and keeps the text.
				if (type == TYPE_DEF)
					setVisibility(View.GONE);
				else
				{
					if (getTop() >= ((MyGlobal)mCtx.getApplicationContext()).SCR_HEIGHT - 300)
						return false;

					dropMyView();
				}
					
				
				return true;
			}
		});
		
		etContent.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (!etContent.getText().toString().trim().equals(""))
					tvSend.setSelected(true);
				else
					tvSend.setSelected(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}

			@Override
			public void afterTextChanged (Editable s)
			{
				
			}
		});
		
		// secBottomPanel is looked up further down this method; the listener reads it only when a
		// touch arrives, after inflation has finished.
		etContent.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch (View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					/* Hide the emoji panel when the text field is touched */
					if (secBottomPanel.isShown())
					{
						secBottomPanel.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								secBottomPanel.setVisibility(View.GONE);
							}
						}, 200);
					}
					
					ivEmoji.setSelected(false);
					
					if (type == TYPE_CHAT && mOnChatBarListener != null)
						mOnChatBarListener.onChangeChatBarBottom(0);
						
				}
				return false;
			}
		});
		
		secBottomPanel = (View) findViewById(R.id.secBottomPanel);
		secEmojiPan = (LinearLayout) findViewById(R.id.secEmojiPan);
		
		/* Init Emoji Panel */
		MyEmoticonPallete pal = new MyEmoticonPallete(mCtx, secEmojiPan, myglobal.emoticons);
		pal.setPaneSize (myglobal.SCR_WIDTH, myglobal.SCR_WIDTH / 2);
		pal.initEmoticon(onClickListener);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		
		// Every layout pass is forwarded, whether or not anything changed, so the listener can
		// follow the bar's position.
		if (mOnChatBarListener != null)
			mOnChatBarListener.onSizeChanged(changed, l, t, r, b);
	}
	
	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		
		// Hiding clears the text, emoji state and keyboard and reports the bar as closed. The
		// listener is called without a null check, so it must be set first.
		if (visibility == View.GONE)
		{
			initMyView();
			mOnChatBarListener.onChatBarOpen(false);
		}
		else
		{
			if (secBottomPanel.isShown())
			{
				ivEmoji.setSelected(false);
				secBottomPanel.setVisibility(View.GONE);
			}
			etContent.requestFocus();
			MyUtil.showKeyboard(mCtx, etContent);
			
			// The open report comes one second after the keyboard request. A Handler created here
			// binds to the calling thread's looper, so this must run on a thread that has one,
			// such as the UI thread.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					mOnChatBarListener.onChatBarOpen(true);
				}
			}, 1000);
		}
	}
	
	public void startEdit ()
	{
		etContent.requestFocus();
		MyUtil.showKeyboard(mCtx, etContent);
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.tvSend:
					// tvSend is selected only while the text is not blank, so a blank message is
					// never sent.
					if (!tvSend.isSelected()) return;
					
					if (mOnChatBarListener != null)
					{
						mOnChatBarListener.onSendText(etContent.getText().toString());
					}
					
					if (type == TYPE_DEF)
						ChatbarB.this.setVisibility(View.GONE);
					else if (type == TYPE_SP || type == TYPE_CHAT)
						etContent.setText("");
					else if (type == TYPE_DYNAMIC)
					{
						etContent.setText("");
						initMyView();
					}
					
					break;
				case R.id.ivEmoji:
					
					ivEmoji.setSelected(true);
					// The keyboard is hidden first and the panel is shown 30 ms later; if the
					// panel is already showing, the button only becomes selected.
					if (!secBottomPanel.isShown())
					{
						MyUtil.hideKeyboard(mCtx, etContent);
						secBottomPanel.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								secBottomPanel.setVisibility(View.VISIBLE);
								
								if (mOnChatBarListener != null)
									mOnChatBarListener.onChangeChatBarBottom(0);
							}
						}, 30);
					}
					break;
			}
			
			// Any clicked view that carries a tag is handled as an emoticon key: "emdt" deletes
			// backwards, and any other tag is appended as its code text.
			if (v.getTag() != null)
			{
				String sss = v.getTag().toString();
				
				String sourceText = etContent.getText().toString();
				
				SpannableStringBuilder sb;
				
				if (sss.equals("emdt"))
				{
					if (sourceText.length() > 0)
					{
						// Rebuilds the whole text after deleting, so the remaining codes get their
						// image spans again and the cursor moves to the end.
						sss = setBackText(sourceText);
						sb = getSendText(sss);
						etContent.setText(sb);
						etContent.setSelection(sb.length());
					}
				}
				else
				{
					sb = getSendText(sss);

					etContent.append(sb);
					// Cursor goes to the end of the text as it stands after append.
					etContent.setSelection(etContent.getText().length());
				}
			}
		}
	};
	
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage (Message msg)
		{
			
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String content = msg.getData().getString("content");
			// Only type 500 is handled: the text is re-rendered through SmileUtils and the cursor
			// is put back at its previous start.
			switch (type)
			{
				case 500:
				{
					String sourceText = etContent.getText().toString();
					int pos = etContent.getSelectionStart();
					if (sourceText.length() > 0)
					{
						Spannable sb = SmileUtils.getSmiledText(mCtx, sourceText, etContent.getTextSize());
						etContent.setText(sb, TextView.BufferType.SPANNABLE);
						etContent.setSelection(pos);
					}
				}
			}
		}
	};
	
	public void initMyView ()
	{
		ivEmoji.setSelected(false);
		etContent.setText("");
		MyUtil.hideKeyboard(mCtx, etContent);
		tvSend.setSelected(false);
		
		secBottomPanel.setVisibility(View.GONE);
	}
	
	/**
	 * Keeps the text across the reset done by initMyView and restores it with emoticon spans.
	 */
	public void dropMyView()
	{
		String preContent = etContent.getText().toString();
		
		initMyView();
		etContent.setText(getSendText (preContent));
	}
	
	/**
	 * Only a trailing emoticon code of exactly 4 characters is removed whole; otherwise one
	 * character is removed. For example, with a 4-character code C, "ab"+C becomes "ab" and "abc"
	 * becomes "ab". text must not be empty, or the one-character cut throws; the caller checks
	 * this.
	 */
	public String setBackText(String text){
		boolean flg = false;
		if (text.length() >= 4)
		{
			String temp = text.substring(text.length()-4);
			for ( int i = 0; i < myglobal.emoticons.length; i++ )
			{
				if (myglobal.emoticons[i].equals(temp))
				{
					text = text.substring(0, text.length()-4); 
					flg = true;
					break;
				}
			}
		}
		
		if (!flg)
			text = text.substring(0, text.length() -1); 
		
		return text;
	}
	
	public SpannableStringBuilder getSendText (String text)
	{
		String packName = mCtx.getPackageName();
		
		SpannableStringBuilder retStr = new SpannableStringBuilder(text);
		
		Resources res = getResources();
		
		for ( int num = 0; num < myglobal.emoticons.length; num++ )
		{
			int currentIndex = 0;
			int strLength = 0;
			
			while (true)
			{
				String temp = myglobal.emoticons[num];
				// Searches from 0 on the first pass, then from just past the previous match, so
				// each non-overlapping occurrence gets its own span.
				currentIndex = text.indexOf(temp, currentIndex + strLength);
				if ( currentIndex > -1 )
				{
					// The code string is also used as the drawable resource name in this package.
					int id = res.getIdentifier(temp, "drawable", packName);
					strLength = temp.length();
					
					Bitmap bmSrc = BitmapFactory.decodeResource(getResources(), id);
					// Each icon is a square SCR_WIDTH*SCR_DENSITY/15 pixels wide; for example, a
					// width of 720 at density 2.0 gives 96 px.
					Bitmap bmDst = Bitmap.createScaledBitmap(bmSrc,(int) (myglobal.SCR_WIDTH * myglobal.SCR_DENSITY / 15.0F), (int) (myglobal.SCR_WIDTH * myglobal.SCR_DENSITY / 15.0F), true);
					retStr.setSpan(new ImageSpan(bmDst), currentIndex, currentIndex + strLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else
					break;
			}
		}
		return retStr;
	}
}
