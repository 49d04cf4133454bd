/*
 * Shows a share sheet that slides up over a translucent window, with a poster above it made of a
 * loaded background image, a QR code for the share link with the user's picture in its centre, and
 * a caption. The caller passes the source type, id, background path and link as intent extras.
 * Choosing a target records its code in selected, renders the poster view to a JPEG stored in the
 * image loader's disc cache, and starts the closing animation. When that animation ends, a message
 * to the handler finishes the activity with the choice, or with RESULT_CANCELED when the sheet was
 * dismissed.
 */
package com.elvorio.wsy;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvorio.wsy.items.ActionItem;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.expand.ExpandAnimation;
import org.selrivo.imageview.round.RoundedDrawable;

public class ActionSheetShare2Activity extends UIBaseActivity implements View.OnClickListener {

	/**
	 * Source types read from the IT_KEY_FROME_TYPE extra; FROM_TYPE_QRCORD hides the refresh
	 * entry.
	 */
	public static int    FROM_TYPE_WEBVIEW = 0;
	public static int    FROM_TYPE_QRCORD  = 1;

	/**
	 * Codes written to the "selected" result extra; the taps on this screen set WECHAT,
	 * WECHAT_MOMENT, SINA, QQ or QZONE.
	 */
	public static int    WECHAT         = 1000;
	public static int    WECHAT_MOMENT  = 1001;
	public static int    SINA           = 1002;
	public static int    QQ             = 1003;
	public static int    QZONE          = 1004;
	public static int    BROWSER        = 1005;
	public static int    COPYLINK       = 1006;
	public static int    REFRESH        = 1007;
	
	ArrayList<ActionItem>  actionList;
	LinearLayout      pushLayout = null;
	/**
	 * Set on the first window focus, so the opening animation runs once and not on every later
	 * focus change.
	 */
	boolean           bFlag = false;
	/**
	 * Set in onClick before hidePane is called, because the handler reads it only after the
	 * closing animation has ended.
	 */
	int               selected = 0;
	
	private int m_nFromType = 0;
    /**
     * Filled from extras in onCreate: m_Id names the saved poster file, m_BackgroundPath becomes
     * the background image URL, and m_ShareLinkPath is the text encoded in the QR code. A missing
     * extra makes the field null, replacing the "" default.
     */
    private String m_Id = "";
    private String m_BackgroundPath = "";
    private String m_ShareLinkPath = "";

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.actionsheet_share2_layout);

		m_nFromType  = getIntent().getIntExtra("IT_KEY_FROME_TYPE", 0);  
        m_Id = getIntent().getStringExtra("Id");
        m_BackgroundPath = getIntent().getStringExtra("BackgroundPath");;
        m_ShareLinkPath = getIntent().getStringExtra("ShareLinkPath");;
		
		findViewById(R.id.secMain).setOnClickListener(this);
		
		findViewById(R.id.llWechatMoment).setOnClickListener(this);
		findViewById(R.id.llSina).setOnClickListener(this);
		findViewById(R.id.llQQ).setOnClickListener(this);
		findViewById(R.id.llWechat).setOnClickListener(this);
		findViewById(R.id.llQzone).setOnClickListener(this);
		
		// Only the visibility changes here; refresh gets no click listener on this screen.
		if (m_nFromType == FROM_TYPE_QRCORD) {
			findViewById(R.id.llRefresh).setVisibility(View.INVISIBLE);
		}
		
		pushLayout = (LinearLayout)findViewById(R.id.pushLayout);
		// INVISIBLE rather than GONE keeps the pane in the layout, so its real height is known
		// when onWindowFocusChanged positions it.
		pushLayout.setVisibility(View.INVISIBLE);
		initQRImg();
	}
	
	private void initQRImg(){
        //获取二维码图片 
		showImageByLoader(MyHttpConnection.getImageURL(m_BackgroundPath), (ImageView) findViewById(R.id.qrcode_background_iv), optionsIcon, 0);
        // Encodes the share link into a 500 by 500 bitmap; this is null if encoding throws, and
        // the ImageView then shows no image.
        Bitmap qrcodeBitMap = getQrCodeBitmap(m_ShareLinkPath, 500);
        ((ImageView)findViewById(R.id.qrcode_qrcode_iv)).setImageBitmap(qrcodeBitMap);	
        ((TextView)findViewById(R.id.qrcode_name_tv)).setText(getString(R.string.label_from)+myglobal.user.getUserName()+getString(R.string.label_Extension_erweima));	
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus); 

		// Views have no height yet in onCreate, so the pane is placed at first focus. Its bottom
		// margin becomes minus its own height (for example -400 for a 400 px pane), and it is
		// hidden before the 300 ms ExpandAnimation starts on it.
		if (!bFlag) {
			bFlag = true;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pushLayout.getLayoutParams();
			params.bottomMargin = pushLayout.getHeight() * -1;
			pushLayout.setVisibility(View.GONE);
			ExpandAnimation expandAni = new ExpandAnimation(pushLayout, 300);
			pushLayout.startAnimation(expandAni);
		}
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid,
			boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		// With force set to true, the translucent, title-less style overrides the attributes of
		// the theme already applied.
		theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
	}

	@Override
	public void onBackPressed() {
		// Back gives the same animated cancel as tapping outside the pane.
		hidePane(200);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping secMain cancels the sheet through the closing animation (type 200).
		case R.id.secMain:
			hidePane(200);
			break;
		case R.id.llWechat :
			selected = WECHAT;
			hidePane(201);
			// Runs right after the closing animation starts, so the poster is rendered and saved
			// before the handler finishes the activity.
			saveQRImg();
			break;
		case R.id.llWechatMoment :
			selected = WECHAT_MOMENT;
			hidePane(201);
			saveQRImg();
			break;
		case R.id.llQQ :
			selected = QQ;
			hidePane(201);
			saveQRImg();
			break;
		case R.id.llSina :
			selected = SINA;
			hidePane(201);
			saveQRImg();
			break;			
		case R.id.llQzone :
			selected = QZONE;
			hidePane(201);
			saveQRImg();
			break;
		}				
	}

	/**
	 * Returns a given code the same way message 201 returns selected: it writes it into the
	 * launching intent and finishes with RESULT_OK.
	 */
	void returnResult(int type) {
		Intent it = getIntent();
		it.putExtra("selected", type);
		setResult(RESULT_OK, it);
		finish();
	}

	/**
	 * Finishing is routed through the handler instead of being done in the animation callback;
	 * only "type" goes into the bundle.
	 */
	private void gotoHandler(int type) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("type", type);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Created as a field on the main thread, so it handles messages there. Type 200 finishes with
	 * RESULT_CANCELED; type 201 returns the launching intent with "selected" added.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String strContent = msg.getData().getString("content");
			switch (type) {
				case 200 :
				{
					setResult(RESULT_CANCELED);
					finish();
				}
				break;
				case 201 :
				{
					Intent it = getIntent();
					it.putExtra("selected", selected);
					setResult(RESULT_OK, it);
					finish();					
				}
				break;
			}
		}
	};

	protected void hidePane(final int type) {
		// A new 300 ms ExpandAnimation runs on the pane, and type is passed on only when it ends,
		// so the activity stays open for the whole slide.
		ExpandAnimation expandAni = new ExpandAnimation(pushLayout, 300);
		expandAni.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				gotoHandler(type);
			}

		});
		pushLayout.startAnimation(expandAni);
	}
    /**
     * Builds a size by size QR bitmap of text. The user's cached picture, or the default icon if
     * that file can't be opened, is drawn in a centre square 2*size/10 px wide. Returns null if
     * encoding throws WriterException.
     */
    private Bitmap getQrCodeBitmap(String text, int size) {
        Bitmap bitmap = null;
        try {        	
        	// Looks up the current user's image in the image loader's disc cache; the default icon
        	// bitmap stays in use if opening the file throws FileNotFoundException.
        	File file = imageLoader.getDiscCache().get( UtilsMe.getUserImg(myglobal.user.getUserIdx(), false) );
        	Bitmap mBitmap = RoundedDrawable.drawableToBitmap (getResources().getDrawable(R.drawable.default_icon));
        	try {                                                      
                mBitmap = BitmapFactory.decodeStream(new FileInputStream(file));                         
            } catch (FileNotFoundException e1) {                                      
                e1.printStackTrace();                         
            }
        	
        	// Half the side of the centre logo: 50 for size 500, which gives a 100 px square.
        	int image_halfwidth = size/10;//size控制二维码图片缩放大小
			final int offset = 0 ;
        	
        	Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        	hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        	hints.put(EncodeHintType.MARGIN, 1);
        	// Level H keeps the code readable with the most damaged modules, which the logo
        	// covering the centre needs. A margin of 1 leaves a one-module border.
        	hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        	
          	BitMatrix bitMatrix = new QRCodeWriter().encode(text,BarcodeFormat.QR_CODE, size, size, hints);
        	
            // The picture is first stretched to size by size, then scaled by sx and sy to
            // 2*image_halfwidth; for size 500 that is 500 * 100/500 = 100 px each way.
            mBitmap = Bitmap.createScaledBitmap(mBitmap, size, size, false);
            
        	int width = bitMatrix.getWidth();
        	int height = bitMatrix.getHeight();
        	int halfW = width / 2;
        	int halfH = height / 2;
        	
        	Matrix m = new Matrix();
			float sx = (float) 2 * image_halfwidth / mBitmap.getWidth();
			float sy = (float) 2 * image_halfwidth / mBitmap.getHeight();
			m.setScale(sx, sy);// 设置缩放信息

			//将原来的图片按照我们设计的那样缩放成二维码那么大
			mBitmap = Bitmap.createBitmap(mBitmap, 0, 0,
					mBitmap.getWidth(), mBitmap.getHeight(), m, false);
        	
            int[] pixels = new int[size * size];
            
            for (int y = 0; y < size; y++) {

                for (int x = 0; x < size; x++) {
                	// The bounds are strict: with a 500 px matrix, halfW is 250 and the half width
                	// is 50, so x runs from 201 to 299 and reads logo column x-200, that is 1 to
                	// 99; row 0 and column 0 of the logo are never read.
                	if (x > halfW - image_halfwidth + offset && x < halfW + image_halfwidth + offset
        					&& y > halfH - image_halfwidth + offset
        					&& y < halfH + image_halfwidth + offset) {
        				pixels[y * width + x] = mBitmap.getPixel(x - halfW
        						+ image_halfwidth - offset, y - halfH + image_halfwidth
        						- offset);
        			} else if (bitMatrix.get(x, y)) {
        				// Outside the logo square, dark modules become opaque black and light ones
        				// opaque white.
        				pixels[y * size + x] = 0xff000000;
        			} else {
        				pixels[y * size + x] = 0xffffffff;
        			}
                }

            }
            // ARGB_8888 keeps the logo's colours; setPixels uses size as the row stride.
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    private Bitmap getViewBitmap(View v){
        Bitmap vBitmap;
        
        // Uses the measured size, so the view must already have been laid out; draw paints it and
        // its children into the new bitmap.
        vBitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        
        Canvas c = new Canvas(vBitmap);
        v.draw(c);
 
 		return vBitmap;
    }
    private void saveQRImg(){
        // The name depends on m_Id; a null id gives "sucai_null.jpg" by string concatenation.
        String fileName = "sucai_"+ m_Id +".jpg";
        LinearLayout llQrCodeImg = (LinearLayout)findViewById(R.id.llQrCodeImg);
        Bitmap bitmap = getViewBitmap(llQrCodeImg);
        // Hidden only after the capture, so the bitmap holds the poster as it was shown.
        llQrCodeImg.setVisibility(View.INVISIBLE);
        File QRcodefile = MyUtil.saveBitmapFile(bitmap, fileName);
        // The saved file is keyed in the disc cache by its bare file name, so later lookups must
        // use the same name.
        imageLoader.getDiscCache().put(fileName, QRcodefile);
    }
}
