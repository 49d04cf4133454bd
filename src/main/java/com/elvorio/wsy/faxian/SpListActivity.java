/*
 * Shows a paged feed of shareable posts from the server, each with a title, send time, collapsible
 * description and image grid, and lets the user open, copy, save or share a post. RefreshData and
 * GetMoreData post request type 305 through MyHttpConnection, and handler parses the reply and
 * either replaces or extends arrItems before setAdapter redraws SpListAdapter, which reads
 * arrItems by position. The inherited busy flag (getThread_flag) allows one request at a time, and
 * isMore tells handler whether the reply is page 1 or a later page. Sharing first copies the
 * chosen post into the m_strSelItem fields and renders a QR card to a file. It then opens a system
 * chooser with the collected image URIs after a delay; call_share reuses the same fields to send
 * images straight to one app.
 */
package com.elvorio.wsy.faxian;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.ShareSdkItem;
import cn.sharesdk.onekeyshare.ShareSdkItem1;
import cn.sharesdk.onekeyshare.ShareSdkUtil;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.swu.pulltorefresh.PullToRefreshSwipeMenuListView;
import cn.swu.pulltorefresh.RefreshTime;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.ActionSheetShareActivity;
import com.elvorio.wsy.ImageViewActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.ShareQRCodeActivity;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.WebviewTabPageActivity;
import com.elvorio.wsy.dlg.SaveDialog;
import com.elvorio.wsy.webviewActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.loopj.android.http.RequestParams;
import com.zhy.autolayout.utils.AutoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONException;
import org.selrivo.DebugLog;
import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

/**
 * onRefresh and onLoadMore from the pull-to-refresh listener drive the two request methods;
 * mContext, myglobal, imageLoader, waitingBox, showImageByLoader and the waiting-view helpers are
 * not declared here, so they come from the base activity.
 */
public class SpListActivity extends MyBaseActivity2 implements PullToRefreshSwipeMenuListView.IXListViewListener
{

    /**
     * The pull-to-refresh list; after each reply its header or footer is closed by stopRefresh or
     * stopLoadMore, chosen by isMore.
     */
    private PullToRefreshSwipeMenuListView lvList;
    private ListView actualListView; // 实际的ListView对象
    /**
     * Page to request on the next load-more. A successful refresh sets it to 2 because page 1 was
     * just loaded, and a non-empty load-more reply adds one, so an empty page asks for the same
     * number again. Example: refresh gives 2, a load-more with 10 rows gives 3, then a load-more
     * with 0 rows leaves 3.
     */
    private int pageNum = 1;

    /**
     * Set by the request method just before it posts and read by handler to choose between
     * appending and replacing rows and between closing the footer and the header; one request at a
     * time keeps it matched to the reply being handled.
     */
    private boolean isMore = false; // 是否是加载更多

    /**
     * Created on the first successful reply by setAdapter and only notified afterwards.
     */
    private SpListAdapter adapter = null;

    /**
     * Backing list for the adapter; it is cleared and refilled in place, so the adapter keeps
     * reading the same object.
     */
    private ArrayList<spInfo> arrItems = new ArrayList<spInfo>();

    /**
     * Shows the save result: spSave uses type 0 at once for posts without images, and TaskBaocun
     * picks 0 or 1 from its outcome.
     */
    private SaveDialog saveDialog;
        /**
         * Main-thread handler that delays the chooser runnable after spShare's posted task.
         */
        private Handler handler1 = new Handler();
        /**
         * Name of the fallback share image that initImagePath writes into the app's temp folder.
         */
        private static final String FILE_NAME = "pic_wsy.jpg";

        /**
         * Absolute path of that fallback image, or null when writing it failed; share() passes it
         * as the image path or URL for some targets.
         */
        private String strShareImage;

    /**
     * Share link of the chosen post after MyUtil.getFenxiangUrl; set by spTxt and spShare and read
     * again in onActivityResult.
     */
    private String m_strSelItemUrl = "";// 列表点行的URL
    private String m_strSelItemTitle = "";//选中内容标题
    private String m_strSelItemImgUrl = "";//选中内容图片URL
    private String m_strSelItemContent = "";//选中内容
    /**
     * Message index of the post chosen in spShare; call_share builds the QR card file name
     * sucai_<index>.jpg from it.
     */
    private String m_strSelItemMsgIdx = "";//选中内容索引
    /**
     * Image names of the post chosen in spShare; spShare's posted task and every call_share branch
     * build their URI lists from it.
     */
    private ArrayList<String> m_strSelItemImageArr = new ArrayList<String>();//选中内容图片URL
    /**
     * Local file URIs handed to the system chooser; replaced with a new list each time spShare's
     * posted task runs.
     */
    private ArrayList<Uri> m_ItemImageArr = new ArrayList<Uri>();
    private int m_nFromType = 0;
    /**
     * Becomes true on the first reply with result 1; until then every onResume refreshes, so a
     * failed first load is retried when the screen comes back.
     */
    private boolean ifFuccessFirst = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode_sp_list);
        // Launch extra read with a default of 0 when the intent does not carry it.
        m_nFromType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", 0);
        initView();
        // Runs before any share so strShareImage is set, or null, before share() reads it.
        initImagePath();

        IntentFilter it = new IntentFilter("com.elvorio.wsy.broadcast.sucai_refresh");
        // Registered on the local broadcast manager, so onDestroy must unregister through the same
        // manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceive, it);
        // Loads the user's avatar into a throwaway ImageView; getQrCodeBitmap later looks up this
        // same URL in the loader's disc cache for the QR code logo.
        showImageByLoader(UtilsMe.getUserImg(myglobal.user.getUserIdx(), false), new ImageView(this), optionsPortrait,
                0);
        // Clears the badge count and sends a system-wide broadcast so other screens can update;
        // onResume and each successful load do the same.
        UtilsMe.setFaxianBadge(mContext, 0);
        Intent it1 = new Intent("com.elvorio.wsy.action.sucai_refresh_now");
        mContext.sendBroadcast(it1);
    }



    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshes when the badge reports new items or when no load has succeeded yet; otherwise
        // the rows kept from before are shown unchanged.
        if (UtilsMe.getFaxianBadge(mContext) > 0 || !ifFuccessFirst)
        {
            RefreshData();
        }

        UtilsMe.setFaxianBadge(mContext, 0);
        Intent it = new Intent("com.elvorio.wsy.action.sucai_refresh_now");
        mContext.sendBroadcast(it);


    }

    @Override
    public void onClick(View v)
    {
        v.getId();
    }

    private void initView()
    {

        ((RelativeLayout) findViewById(R.id.btnBack)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.tab_faxian);
        // -------------------------------------------------------------------------------------
        // 网络出错
        // -------------------------------------------------------------------------------------
        ((Button) findViewById(R.id.btnRefresh)).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Hides the error panel and shows the overlay before retrying; handler later shows
                // either the list or the panel again.
                findViewById(R.id.ll_no_network).setVisibility(View.GONE);
                showWaitingView();
                RefreshData();
            }
        });
        // -------------------------------------------------------------------------------------
        // 等待框
        // -------------------------------------------------------------------------------------
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        // Brought to front so the overlay covers the list, then reset to gone and shown through
        // showWaitingView so the first load starts with it visible.
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
        showWaitingView();

        lvList = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvList);
        // Pull-down refresh and pull-up load-more both stay on and reach onRefresh and onLoadMore
        // through the listener set below; swipe menus are off.
        lvList.setPullRefreshEnable(true);
        lvList.setPullLoadEnable(true);
        lvList.setXListViewListener(this);
        lvList.setSwipeEnable(false);
        // One dialog is kept for the screen's lifetime and reused by every save.
        saveDialog = new SaveDialog(this);
    }

    private void initImagePath()
    {
        // Writes the default icon once as a JPEG at full quality into <external
        // storage>/<package>.temp/, so share targets needing a local file have one; any failure
        // logs and leaves strShareImage null.
        try
        {
            String appName = MyGlobal.getInstance().getPackageName();
            // Example: storage at /sdcard and package a.b give /sdcard//a.b.temp//pic_wsy.jpg;
            // java.io.File collapses the doubled slashes.
            String cachePath = Environment.getExternalStorageDirectory().getPath() + "//" + appName + ".temp//";
            this.strShareImage = cachePath + FILE_NAME;
            File file = new File(strShareImage);
            // An existing file is kept as it is; createNewFile throws when the .temp folder does
            // not exist, which ends in the catch below.
            if (!file.exists())
            {
                file.createNewFile();
                Bitmap pic = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_icon);
                FileOutputStream fos = new FileOutputStream(file);
                pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            this.strShareImage = null;
        }
    }

    private void RefreshData()
    {
        // Asks for page 1 and marks the request as a refresh; nothing is sent while the busy flag
        // is set.
        if (!getThread_flag())
        {
            // Stores the send time now; stopRefresh later shows this stored value in the list
            // header.
            setRefreshTime();
            isMore = false;
            // Set before posting and cleared by handler when reply type 305 arrives, whatever its
            // outcome.
            setThread_flag(true);
            MyHttpConnection con = new MyHttpConnection();
            RequestParams params = new RequestParams();
            params.put("userToken", myglobal.user.getUserToken());
            // The install id is read from secure preferences under wsy_getui_cid and sent with
            // every list request.
            String installId = MyUtil.readSecurePrefer(mContext, "wsy_getui_cid");
            params.put("installId", installId);
            params.put("pageNum", 1);
            params.put("platformId", "42");
            // Type 305 comes back in the reply's data bundle and selects the case in handler.
            con.post(mContext, 305, params, handler);
        }
    }

    private void GetMoreData()
    {
        // Same request as RefreshData but for pageNum, with isMore set so handler appends and
        // closes the footer.
        if (!getThread_flag())
        {
            setRefreshTime();
            isMore = true;
            setThread_flag(true);
            MyHttpConnection con = new MyHttpConnection();
            RequestParams params = new RequestParams();
            params.put("userToken", myglobal.user.getUserToken());
            String installId = MyUtil.readSecurePrefer(mContext, "wsy_getui_cid");
            params.put("installId", installId);
            params.put("pageNum", pageNum);
            params.put("platformId", "42");
            con.post(mContext, 305, params, handler);
        }
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String response = msg.getData().getString("content");

            JSONObject jsContentObj = null;
            JSONArray jsList;

            // Stops when the activity context is gone, before any view is touched.
            if (mContext == null)
            {
                return;
            }

            // 状态: 0 正常, 1 网络错误, 2 内容错误
            if (state != 1)
            {
                // Starts from 2 so a parse exception, which is swallowed, counts as a content
                // error.
                state = 2;
                try
                {
                    jsContentObj = JSON.parseObject(response);
                    if (jsContentObj != null)
                    {
                        state = 0;
                    }
                    else
                    {
                        state = 2;
                    }
                }
                catch (Exception e)
                {
                }
            }

            switch (type)
            {
            case 305:
                // The busy flag is cleared first on every outcome so the next pull can send.
                setThread_flag(false);
                hideWaitingView();
                if (state == 1)
                {
                    Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                    // Network error: after a load-more the list stays visible and the panel
                    // hidden; after a refresh the list is hidden and the retry panel shown.
                    if (isMore) stopLoadMore(); else stopRefresh();
                    findViewById(R.id.lvList).setVisibility(isMore ? View.VISIBLE : View.GONE);
                    findViewById(R.id.ll_no_network).setVisibility(isMore ? View.GONE : View.VISIBLE);
                }
                else if (state == 2)
                {
                    Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                    // Content errors use the same visibility rule as network errors, with a
                    // different toast.
                    if (isMore) stopLoadMore(); else stopRefresh();
                    findViewById(R.id.lvList).setVisibility(isMore ? View.VISIBLE : View.GONE);
                    findViewById(R.id.ll_no_network).setVisibility(isMore ? View.GONE : View.VISIBLE);
                }
                else if (state == 0)
                {
                    // 基本数据接收成功
                    findViewById(R.id.lvList).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_no_network).setVisibility(View.GONE);
                    String result = jsContentObj.getString("result");
                    String message = jsContentObj.getString("msg");

                    // MyUtil.processErrorResult sees the result and message first; when it returns
                    // true this branch does nothing more.
                    if (!MyUtil.processErrorResult(mContext, result, message))
                    {
                        // Any result other than "1", including a missing one, shows the server
                        // message as a toast and leaves arrItems as it was.
                        if (result == null || !result.equals("1"))
                        {
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            if (isMore) stopLoadMore(); else stopRefresh();
                        }
                        else
                        {
                            // Only a reply with result "1" marks the first load as done.
                            ifFuccessFirst = true;
                            jsList = jsContentObj.getJSONArray("list");
                            if (isMore)
                            {
                                // Only a non-empty page moves pageNum on, so an empty page is
                                // asked for again on the next load-more.
                                if (jsList.size() != 0)
                                {
                                    pageNum++;
                                }
                                stopLoadMore();
                            }
                            else
                            {
                                // A refresh scrolls to the top, sets pageNum to 2 because page 1
                                // is now loaded, and clears arrItems before the new rows go in.
                                lvList.smoothScrollToPosition(0);
                                pageNum = 2;
                                arrItems.clear();
                                stopRefresh();
                            }

                            // Rows are added in server order; for a refresh they fill the list
                            // just cleared.
                            for (int i = 0; i < jsList.size(); i++)
                            {
                                spInfo tmp = new spInfo((JSONObject) jsList.get(i));
                                arrItems.add(tmp);
                            }

                            // Every new spInfo starts with fullTextBtnStatus -1, so its expand
                            // button is measured again when its row is bound.
                            setAdapter();
                            // Clears the badge and broadcasts after each successful load, as
                            // onCreate does.
                            UtilsMe.setFaxianBadge(mContext, 0);
                            Intent it1 = new Intent("com.elvorio.wsy.action.sucai_refresh_now");
                            mContext.sendBroadcast(it1);
                        }
                    }
                }
                break;
            }
        }
    };


    private void setAdapter()
    {
        // The first call attaches a new adapter; later calls only notify, since the adapter reads
        // arrItems directly.
        if (adapter == null)
        {
            adapter = new SpListAdapter();
            lvList.setAdapter(adapter);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }

    // 下拉刷新
    @Override
    public void onRefresh()
    {
        // A pull-down gets page 1 through the same busy-flag check as the retry button.
        RefreshData();
    }

    private void setRefreshTime()
    {
        // Month-day and 24-hour time in the default locale, kept by RefreshTime in the application
        // context.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
        String time = df.format(new Date());
        RefreshTime.setRefreshTime(getApplicationContext(), time);
    }

    private void stopRefresh()
    {
        // Sets the header's time text from the stored value before closing it, so it shows when
        // this request was sent.
        lvList.setRefreshTime(RefreshTime.getRefreshTime(getApplicationContext()));
        lvList.stopRefresh();
    }

    // 加载更多
    @Override
    public void onLoadMore()
    {

        // A pull-up asks for pageNum; handler closes the footer when the reply arrives.
        GetMoreData();
    }

    private void stopLoadMore()
    {
        lvList.stopLoadMore();
    }

    private class SpListAdapter extends BaseAdapter
    {
        /**
         * Fetched once per adapter from the activity's system services.
         */
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public SpListAdapter()
        {

        }

        @Override
        public int getCount()
        {
            return arrItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // The row id is the position itself.
            return position;
        }

        class ViewHolder
        {
            View qrCodeView;
            ImageView ivImage;
            TextView tvTitle;
            TextView tvMakeTime;
            TextView tvDescript;
            TextView tvGetFullText;
            LinearLayout llImageList;

            LinearLayout llDetails;

            LinearLayout llSpSave;
            LinearLayout rlSpTxt;
            LinearLayout llSpShare;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final ViewHolder holder;
            if (convertView == null)
            {
                // Inflated without a parent, then scaled by AutoUtils.autoSize once per new row;
                // recycled rows keep that scaling.
                convertView = mInflater.inflate(R.layout.list_item_sp, null);
                holder = new ViewHolder();

                holder.ivImage = ((ImageView) convertView.findViewById(R.id.ivImage));
                holder.tvTitle = ((TextView) convertView.findViewById(R.id.tvTitle));
                holder.tvMakeTime = ((TextView) convertView.findViewById(R.id.tvMakeTime));
                holder.tvDescript = ((TextView) convertView.findViewById(R.id.tvDescript));
                holder.tvGetFullText = ((TextView) convertView.findViewById(R.id.tvGetFullText));
                holder.llImageList = ((LinearLayout) convertView.findViewById(R.id.llImageList));

                holder.llDetails = ((LinearLayout) convertView.findViewById(R.id.llDetails));

                holder.llSpSave = ((LinearLayout) convertView.findViewById(R.id.llSpSave));
                holder.rlSpTxt = ((LinearLayout) convertView.findViewById(R.id.rlSpTxt));
                holder.llSpShare = ((LinearLayout) convertView.findViewById(R.id.llSpShare));

                convertView.setTag(holder);
                AutoUtils.autoSize(convertView);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            final spInfo info = arrItems.get(position);
            holder.tvTitle.setText(info.title);
            try
            {
                // sendTime is parsed as year-month-day hours:minutes:seconds and shown through
                // MyUtil.getChatDateTime; on a ParseException only the stack trace is printed and
                // the time text is not set.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date sendTime = fmt.parse(info.sendTime);
                holder.tvMakeTime.setText(MyUtil.getChatDateTime(mContext, sendTime));
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            // Each bind resets to 6 lines and the expand label because a recycled row may have
            // been left expanded by another post.
            holder.tvDescript.setMaxLines(6);
            holder.tvGetFullText.setText("全文");
            holder.tvDescript.setText(info.descript);
            final ViewHolder finalHolder = holder;

            // The expand button is decided twice because the TextView may not be laid out yet:
            // once by a one-shot global-layout listener and once by a posted runnable. Both read
            // and write fullTextBtnStatus on the post, so the first result is cached: 0 hides the
            // button, 1 shows it, -1 measures now.
            ViewTreeObserver observer = holder.tvDescript.getViewTreeObserver();

            observer.addOnGlobalLayoutListener(new myOnGlobalLayoutListener(finalHolder.tvDescript, finalHolder.tvGetFullText)

                                                {
                                                    @Override
                                                    public void onGlobalLayout()
                                                    {

                                                        ViewTreeObserver obs = tvDescript.getViewTreeObserver();
                                                        // Removed before doing anything, so it runs once per
                                                        // bind.
                                                        obs.removeGlobalOnLayoutListener(this);

                                                        // position is the final parameter captured from this
                                                        // bind; the post is fetched again from arrItems.
                                                        spInfo tempinfo = (spInfo) arrItems.get(position);
                                                        if (tempinfo.fullTextBtnStatus == 0)
                                                        {
                                                            tvGetFullText.setVisibility(View.GONE);
                                                        }
                                                        else if (tempinfo.fullTextBtnStatus == 1)
                                                        {
                                                            tvGetFullText.setVisibility(View.VISIBLE);
                                                        }
                                                        else
                                                        {
                                                            // 任一行被省略时显示“全文”按钮
                                                            Layout l = tvDescript.getLayout();
                                                            // Scans the laid-out lines and shows the button on
                                                            // the first line with a non-zero ellipsis count,
                                                            // storing 1; when no line is cut it hides the button
                                                            // and stores 0.
                                                            int lines = l.getLineCount();
                                                            for (int i = 0; i < lines; i++)
                                                            {
                                                                if (l.getEllipsisCount(i) > 0)
                                                                {
                                                                    tvGetFullText.setVisibility(View.VISIBLE);
                                                                    ((spInfo) arrItems.get(position)).fullTextBtnStatus = 1;
                                                                    return;
                                                                }
                                                            }
                                                            tvGetFullText.setVisibility(View.GONE);
                                                            ((spInfo) arrItems.get(position)).fullTextBtnStatus = 0;
                                                        }
                                                    }
                                                }

            );

            // Posted to the button's queue so the same decision also runs after pending work,
            // covering the case where layout is already done and no new global layout arrives.
            holder.tvGetFullText.post(new MyRunnable(finalHolder.tvDescript, finalHolder.tvGetFullText)
            {
                @Override
                public void run()
                {
                    spInfo tempinfo = (spInfo) arrItems.get(position);
                    if (tempinfo.fullTextBtnStatus == 0)
                    {
                        tvGetFullText.setVisibility(View.GONE);
                    }
                    else if (tempinfo.fullTextBtnStatus == 1)
                    {
                        tvGetFullText.setVisibility(View.VISIBLE);
                    }
                    else
                    {

                        // Same line scan as the listener above; whichever runs first stores the
                        // status and the other then only applies it.
                        Layout l = tvDescript.getLayout();
                        int lines = l.getLineCount();
                        for (int i = 0; i < lines; i++)
                        {
                            if (l.getEllipsisCount(i) > 0)
                            {
                                tvGetFullText.setVisibility(View.VISIBLE);
                                ((spInfo) arrItems.get(position)).fullTextBtnStatus = 1;
                                return;
                            }
                        }
                        tvGetFullText.setVisibility(View.GONE);
                        ((spInfo) arrItems.get(position)).fullTextBtnStatus = 0;
                    }
                }
            });

            finalHolder.tvGetFullText.setOnClickListener
                    (new View.OnClickListener()
                     {
                         @Override
                         public void onClick(View v)
                         {
                             // The label is the toggle state: the expand label sets 999 max lines,
                             // in effect no limit, and switches to the collapse label, while the
                             // collapse label puts back 6. Nothing is stored on the post, so
                             // rebinding collapses again.
                             if (finalHolder.tvGetFullText.getText().equals("全文"))
                             {
                                 finalHolder.tvDescript.setMaxLines(999);
                                 finalHolder.tvGetFullText.setText("收起");
                             }
                             else
                             {
                                 finalHolder.tvDescript.setMaxLines(6);
                                 finalHolder.tvGetFullText.setText("全文");
                             }
                         }
                     });

            // Each action area keeps the position as its tag; the click handlers read it back with
            // MyUtil.getIntFromString, except rlSpTxt, which uses the captured position.
            holder.llDetails.setTag(position);
            holder.llDetails.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    int position = MyUtil.getIntFromString(v.getTag().toString());
                    goDetail(position);
                }
            });

            holder.rlSpTxt.setTag(position);
            holder.rlSpTxt.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                   // Opens the QR code screen with the post's link and its QR background path as
                   // extras.
                   Intent intent = new Intent(SpListActivity.this, ShareQRCodeActivity.class);

                   intent.putExtra("share_url", arrItems.get(position).linkPath);
                   intent.putExtra("background_url", arrItems.get(position).erWeiMaBackgroundFilePath);

                   startActivity(intent);
                }
            });

            holder.llSpSave.setTag(position);
            holder.llSpSave.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Save first copies the description, and the link when the setting allows, to
                    // the clipboard, then stores the images.
                    spTxt(MyUtil.getIntFromString(v.getTag().toString()));
                    spSave(MyUtil.getIntFromString(v.getTag().toString()));
                }
            });
            holder.llSpShare.setTag(position);
            holder.llSpShare.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The overlay shown here is hidden by runnable, which spShare's posted task
                    // schedules.
                    showWaitingView();
                    spTxt(MyUtil.getIntFromString(v.getTag().toString()));
                    spShare(MyUtil.getIntFromString(v.getTag().toString()));
                }
            });
            // Cover image of the post, separate from the grid below.
            showImageByLoader(MyHttpConnection.getImageURL(info.filePath), holder.ivImage, optionsNoLoading2, 0);

            // The grid is rebuilt on every bind because a recycled row may still hold another
            // post's image rows.
            holder.llImageList.removeAllViews();

            // Grid by image count: 1 uses the single-picture part of list_item_sp_img; 2 or 4 use
            // rows of two with ivImg1 and ivImg2 only; any other count uses rows of three. Each
            // image's tag is "position,index", which showImg parses.
            if (info.ImageArr.size() == 1)
            {
                View imgView = mInflater.inflate(R.layout.list_item_sp_img, null);
                imgView.findViewById(R.id.llMultiPic).setVisibility(View.GONE);
                imgView.findViewById(R.id.llSinglePic).setVisibility(View.VISIBLE);
                showImageByLoader(MyHttpConnection.getImageURL(info.ImageArr.get(0)),
                        (ImageView) imgView.findViewById(R.id.ivSingleImg), optionsNoLoading2, 0);
                // Example: the only image of the post at position 3 gets the tag "3,0".
                imgView.findViewById(R.id.ivSingleImg).setTag(position + "," + "0");
                imgView.findViewById(R.id.ivSingleImg).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showImg(v.getTag().toString());
                    }
                });
                holder.llImageList.addView(imgView);
            }
            else if (info.ImageArr.size() == 2 || info.ImageArr.size() == 4)
            {
                View imgView = mInflater.inflate(R.layout.list_item_sp_img, null);
                showImageByLoader(MyHttpConnection.getImageURL(info.ImageArr.get(0)),
                        (ImageView) imgView.findViewById(R.id.ivImg1), optionsNoLoading2, 0);
                imgView.findViewById(R.id.ivImg1).setTag(position + "," + "0");
                imgView.findViewById(R.id.ivImg1).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showImg(v.getTag().toString());
                    }
                });
                imgView.findViewById(R.id.ivImg1).setVisibility(View.VISIBLE);
                showImageByLoader(MyHttpConnection.getImageURL(info.ImageArr.get(1)),
                        (ImageView) imgView.findViewById(R.id.ivImg2), optionsNoLoading2, 0);
                imgView.findViewById(R.id.ivImg2).setTag(position + "," + "1");
                imgView.findViewById(R.id.ivImg2).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showImg(v.getTag().toString());
                    }
                });
                imgView.findViewById(R.id.ivImg2).setVisibility(View.VISIBLE);
                holder.llImageList.addView(imgView);
                // Four images add a second row of two with indexes 2 and 3, giving a 2 x 2 grid.
                if (info.ImageArr.size() == 4)
                {
                    View imgView1 = mInflater.inflate(R.layout.list_item_sp_img, null);
                    showImageByLoader(MyHttpConnection.getImageURL(info.ImageArr.get(2)),
                            (ImageView) imgView1.findViewById(R.id.ivImg1), optionsNoLoading2, 0);
                    imgView1.findViewById(R.id.ivImg1).setTag(position + "," + "2");
                    imgView1.findViewById(R.id.ivImg1).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showImg(v.getTag().toString());
                        }
                    });
                    imgView1.findViewById(R.id.ivImg1).setVisibility(View.VISIBLE);
                    showImageByLoader(MyHttpConnection.getImageURL(info.ImageArr.get(3)),
                            (ImageView) imgView1.findViewById(R.id.ivImg2), optionsNoLoading2, 0);
                    imgView1.findViewById(R.id.ivImg2).setTag(position + "," + "3");
                    imgView1.findViewById(R.id.ivImg2).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showImg(v.getTag().toString());
                        }
                    });
                    imgView1.findViewById(R.id.ivImg2).setVisibility(View.VISIBLE);
                    holder.llImageList.addView(imgView1);
                }
            }
            else
            {
                // Rows of three: for 5 images i takes 0 and 3, so the first row shows 0, 1, 2 and
                // the second shows 3, 4 with ivImg3 hidden. With 0 images the loop does not run
                // and no row is added.
                for (int i = 0; i < info.ImageArr.size(); i += 3)
                {
                    View imgView = mInflater.inflate(R.layout.list_item_sp_img, null);
                    showImageByLoader(MyHttpConnection.getImageURL(info.ImageArr.get(i)),
                            (ImageView) imgView.findViewById(R.id.ivImg1), optionsNoLoading2, 0);
                    imgView.findViewById(R.id.ivImg1).setTag(position + "," + i);
                    imgView.findViewById(R.id.ivImg1).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showImg(v.getTag().toString());
                        }
                    });
                    imgView.findViewById(R.id.ivImg1).setVisibility(View.VISIBLE);

                    // Slots past the last image are hidden; the others get their image, tag and
                    // click handler.
                    if (i + 1 < info.ImageArr.size())
                    {
                        imgView.findViewById(R.id.ivImg2).setVisibility(View.VISIBLE);
                        showImageByLoader(MyHttpConnection.getImageURL(info.ImageArr.get(i + 1)),
                                (ImageView) imgView.findViewById(R.id.ivImg2), optionsNoLoading2, 0);
                        imgView.findViewById(R.id.ivImg2).setTag(position + "," + (i + 1));
                        imgView.findViewById(R.id.ivImg2).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                showImg(v.getTag().toString());
                            }
                        });
                    }
                    else
                    {
                        imgView.findViewById(R.id.ivImg2).setVisibility(View.GONE);
                    }
                    if (i + 2 < info.ImageArr.size())
                    {
                        imgView.findViewById(R.id.ivImg3).setVisibility(View.VISIBLE);
                        showImageByLoader(MyHttpConnection.getImageURL(info.ImageArr.get(i + 2)),
                                (ImageView) imgView.findViewById(R.id.ivImg3), optionsNoLoading2, 0);
                        imgView.findViewById(R.id.ivImg3).setTag(position + "," + (i + 2));
                        imgView.findViewById(R.id.ivImg3).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                showImg(v.getTag().toString());
                            }
                        });
                    }
                    else
                    {
                        imgView.findViewById(R.id.ivImg3).setVisibility(View.GONE);
                    }
                    holder.llImageList.addView(imgView);
                }
            }
            // The same row object comes back, recycled or new, with its holder still in the tag.
            return convertView;
        }

        private Bitmap getViewBitmap(View view)
        {
            // Draws a view into a new ARGB bitmap of its measured size; the view must already be
            // measured, since createBitmap rejects a width or height of 0.
            Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                    view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            return bitmap;
        }

        private Bitmap drawableToBitmap(Drawable drawable)
        {
            // A BitmapDrawable's own bitmap is returned as is; any other drawable is drawn into a
            // new bitmap of its intrinsic size.
            Bitmap bitmap = null;
            if (drawable instanceof BitmapDrawable)
            {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
            else
            {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            return bitmap;
        }

        //生成logo居中的二维码图片
        private Bitmap createQRCodeWithLogo5(String text, int size, Bitmap mBitmap) {
            // Encodes text as a size x size QR code at error correction level H with no margin and
            // pastes mBitmap into a central square of side 2 * (size / 10); level H lets the code
            // still scan with its center covered. Returns null when encoding throws
            // WriterException.
            Bitmap bitmap = null;
            try {
                //logo默认为二维码的1/5
                int image_halfwidth = size/10;

                Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                hints.put(EncodeHintType.MARGIN, 0);
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

                QRCodeWriter writer = new QRCodeWriter();
                //要转换的地址或字符串,可以是中文
                com.google.zxing.common.BitMatrix martix = writer.encode(text, BarcodeFormat.QR_CODE,size, size, hints);
                // The logo is stretched to size x size and then scaled by 2 * image_halfwidth /
                // size, ending as a square of side 2 * image_halfwidth; size 500 gives 100 x 100.
                mBitmap = Bitmap.createScaledBitmap(mBitmap, size, size, false);
                int width = martix.getWidth();
                int height = martix.getHeight();
                int halfW = width/2;
                int halfH = height/2;
                Matrix m = new Matrix();
                float sx =  (float)2*image_halfwidth / mBitmap.getWidth();
                float sy =  (float)2*image_halfwidth / mBitmap.getHeight();
                //设置缩放
                m.setScale(sx, sy);
                //设置缩放后的图像
                mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(),m, false);
                int[] pixels = new int[size * size];

                for (int y = 0; y < size; y++)
                {
                    for (int x = 0; x < size; x++) {
                        // Strict comparisons put the logo on pixels halfW - h + 1 to halfW + h -
                        // 1, read at offset x - halfW + h. For size 500 (h 50, halfW 250) x runs
                        // 201 to 299 and reads logo columns 1 to 99.
                        if(x > halfW - image_halfwidth && x < halfW + image_halfwidth
                                && y > halfH - image_halfwidth && y < halfH + image_halfwidth){
                            //该位置用于存放图片信息
                            //记录图片每个像素信息
                            pixels[y * width + x] = mBitmap.getPixel(x - halfW
                                    + image_halfwidth, y - halfH + image_halfwidth);
                        } else {
                            // Outside the logo each module is opaque black when set and opaque
                            // white otherwise.
                            if (martix.get(x, y)) {
                                pixels[y * size + x] = 0xff000000;
                            } else {
                                pixels[y * size + x] = 0xffffffff;
                            }
                        }
                    }
                }
                // The pixel array is row-major with a stride of size.
                bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

    }


    private Bitmap getQrCodeBitmap(String text,int size)
    {
        // Builds the sharer's QR code with the avatar as the center logo: the default icon is the
        // start, replaced by the avatar from the image loader's disc cache when that file opens.
        // The pixel layout matches the adapter's QR method, but with a one-module margin. Returns
        // null if encoding throws WriterException.
        Bitmap bitmap = null;
        try
        {
            // Looked up by the same avatar URL that onCreate loads.
            File file = imageLoader.getDiscCache().get(UtilsMe.getUserImg(myglobal.user.getUserIdx(), false));

            Bitmap mBitmap = drawableToBitmap(this.getResources().getDrawable(R.drawable.default_icon));

            try {
                // A missing file only logs, keeping the default icon.
                mBitmap =  BitmapFactory.decodeStream(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            //logo默认为二维码的1/5
            int image_halfwidth = size/10;

            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Margin 1 keeps a one-module quiet border around the code.
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            QRCodeWriter writer = new QRCodeWriter();
            //要转换的地址或字符串,可以是中文
            BitMatrix martix = writer.encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            mBitmap = Bitmap.createScaledBitmap(mBitmap, size, size, false);
            int width = martix.getWidth();
            int height = martix.getHeight();
            int halfW = width/2;
            int halfH = height/2;

            Matrix m = new Matrix();
            float sx =  (float)2*image_halfwidth / mBitmap.getWidth();
            float sy =  (float)2*image_halfwidth / mBitmap.getHeight();

            //设置缩放
            m.setScale(sx, sy);
            //设置缩放后的图像
            mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(),m, false);

            int[] pixels = new int[size * size];

            for (int y = 0; y < size; y++)
            {
                for (int x = 0; x < size; x++) {
                    if(x > halfW - image_halfwidth && x < halfW + image_halfwidth
                            && y > halfH - image_halfwidth && y < halfH + image_halfwidth){
                        //该位置用于存放图片信息
                        //记录图片每个像素信息
                        pixels[y * width + x] = mBitmap.getPixel(x - halfW
                                + image_halfwidth, y - halfH + image_halfwidth);
                    } else {
                        if (martix.get(x, y))
                        {
                            pixels[y * size + x] = 0xff000000;
                        } else
                        {
                            pixels[y * size + x] = 0xffffffff;
                        }
                    }
                }
            }
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        } catch (WriterException e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }

        private Bitmap drawableToBitmap(Drawable drawable)
        {
            // Same conversion as the adapter's method; getQrCodeBitmap uses it for the default
            // icon.
            Bitmap bitmap = null;
            if (drawable instanceof BitmapDrawable)
            {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
            else
            {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            return bitmap;
        }

    //进入详细
    private void goDetail(int pos)
    {
        // Opens the post's link: links on the host of the template URL go to the tabbed web page
        // with ifOther set, and anything else goes to the plain web view.
        Intent it;
        String linkPath = arrItems.get(pos).linkPath;
        String linkStart = "http://admin.shop.example/weixinpl/mshop/".split("/")[0] + "//" +
                "http://admin.shop.example/weixinpl/mshop/".split("/")[2];
        if (linkPath.startsWith(linkStart))
        {
            it = new Intent(mContext, WebviewTabPageActivity.class);
            it.putExtra("IT_KEY_2", linkPath);
            it.putExtra("ifOther", true);
        }
        else
        {
            it = new Intent(mContext, webviewActivity.class);
            it.putExtra("page_url", linkPath);
        }
        startActivity(it);
    }

    //保存
    private void spSave(final int pos)
    {
        // A post without images shows the save dialog as a success at once; otherwise TaskBaocun
        // copies the images in the background with the overlay shown.
        if (arrItems.get(pos).ImageArr.size() < 1)
        {
            saveDialog.setSaveType(0);
            saveDialog.show();
        }
        else
        {
            new TaskBaocun(true, pos).execute();
        }
    }
    private void spTxt(final int pos)
    {
        // Builds the post's share link through MyUtil.getFenxiangUrl with the third-party user
        // index and platform id "42". It then copies the description, followed by a newline and
        // that link unless the app setting hotNewsWillCopyUrl is false.
        m_strSelItemUrl = arrItems.get(pos).linkPath;
        m_strSelItemUrl = MyUtil.getFenxiangUrl(mContext, m_strSelItemUrl, myglobal.user.getThird_userIdx(),"42");
        Boolean hotNewsWillCopyUrl = true;
        try
        {
            // A JSONException is logged and keeps the default true.
            hotNewsWillCopyUrl = (Boolean) MyGlobal.appDataInfo.getBoolean("hotNewsWillCopyUrl");
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
        // A null value also falls back to true, so the link is copied unless the setting is
        // explicitly false.
        if (hotNewsWillCopyUrl == null)
        {
            hotNewsWillCopyUrl = true;
        }

        if (hotNewsWillCopyUrl)
        {
            MyUtil.copyToClipboard(mContext, arrItems.get(pos).descript + "\n" + m_strSelItemUrl);
        }
        else
        {
            MyUtil.copyToClipboard(mContext,  arrItems.get(pos).descript);
        }
    }
    //分享
    private void spShare(final int pos)
    {
        // Stores the chosen post in the m_strSelItem fields and fills the QR card views
        // (background, 500-pixel QR code, sharer name). After the next pass it draws that card
        // into sucai_<msgIdx>.jpg and gathers the post's cached images as file URIs.
        m_strSelItemUrl = arrItems.get(pos).linkPath;
        m_strSelItemUrl = MyUtil.getFenxiangUrl(mContext, m_strSelItemUrl, myglobal.user.getThird_userIdx(),"42");
        m_strSelItemTitle = arrItems.get(pos).title;
        m_strSelItemImgUrl = MyHttpConnection.getImageURL(arrItems.get(pos).filePath);
        m_strSelItemContent = arrItems.get(pos).descript;
        m_strSelItemMsgIdx = arrItems.get(pos).msgIdx;
        // Holds the post's own list object, not a copy.
        m_strSelItemImageArr = arrItems.get(pos).ImageArr;

        showImageByLoader(MyHttpConnection.getImageURL(arrItems.get(pos).erWeiMaBackgroundFilePath),
                (ImageView) findViewById(R.id.activity_share_qrcode_background_iv), optionsIcon, 0);

        // 500 pixels; getQrCodeBitmap derives the logo square from it.
        Bitmap qrcodeBitMap = getQrCodeBitmap(m_strSelItemUrl, 500);

        ((ImageView) findViewById(R.id.activity_share_qrcode_qrcode_iv))
                .setImageBitmap(qrcodeBitMap);
        ((TextView) findViewById(R.id.qrcode_name_tv)).setText(getString(R.string.label_from) + myglobal.user.getUserName() + getString(R.string.label_Extension_erweima));

        final LinearLayout llQrImg = ((LinearLayout) findViewById(R.id.llQrImg));
        final String fileName = "sucai_" + arrItems.get(pos).msgIdx + ".jpg";
        // Posted so the card is laid out with the new bitmap and text before being drawn;
        // getViewBitmap needs its measured size.
        llQrImg.post(new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap bitmap = getViewBitmap(llQrImg);

                // call_share later looks for a file of this name in the <package>.temp folder.
                File qrimg = MyUtil.saveBitmapFile(bitmap, fileName);
                m_ItemImageArr = new ArrayList<Uri>();
                // An image is taken only when the loader's disc cache holds it; it is copied into
                // the temp folder under the cache file name plus ".jpg". Uncached images are left
                // out, and an error on one image is logged and skipped.
                for (String img : m_strSelItemImageArr)
                {
                    try
                    {
                        File f = imageLoader.getDiscCache().get(MyHttpConnection.getImageURL(img));
                        if (f.exists())
                        {
                            String appName = getApplicationContext().getPackageName();
                            String pathName = Environment.getExternalStorageDirectory().getPath() + "//" + appName + ".temp";

                            File path = new File(pathName);
                            MyUtil.copyFile(f.getAbsolutePath(), path + "//" + f.getName() + ".jpg");
                            File new_f = new File(path + "//" + f.getName() + ".jpg");
                            m_ItemImageArr.add(Uri.fromFile(new_f));
                        }
                    }
                    catch (Exception e)
                    {
                        Log.w("", e.toString());
                    }
                }
                // The QR card is added only for fewer than 9 images: 8 cached images give 9 URIs
                // with the card, 9 give 9 without it.
                if (m_strSelItemImageArr.size() < 9)
                {
                    m_ItemImageArr.add(Uri.fromFile(qrimg));
                }
                // The chooser opens 2 seconds later through runnable, which also hides the overlay
                // shown by the share button.
                handler1.postDelayed(runnable, 2000);//2000表示2000毫秒也就是2秒
            }
        });
    }



    // 弹出系统分享选择框，分享多张图片
    private Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, m_ItemImageArr);
            startActivity(Intent.createChooser(intent, SpListActivity.this.getResources().getText(R.string.label_fenxiangdao)));

            hideWaitingView();
        }
    };
    private Bitmap getViewBitmap(View view)
    {
        // Same view-to-bitmap drawing as the adapter's method; spShare's posted task uses it for
        // the QR card.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    //分享结果回调
    PlatformActionListener shareLst = new PlatformActionListener()
    {
        // Callback for the SinaWeibo branch of share(); errors are logged, and completion and
        // cancel do nothing.
        public void onError(Platform platform, int action, Throwable t)
        {
            Log.d("shareSDk","分享失败！");
        }

        public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
        }

        public void onCancel(Platform platform, int action) {
        }
    };


    private void showImg(String param)
    {
        // Parses a "post,index" tag such as "3,1" and opens the viewer at that image; a tag with
        // fewer than two parts is ignored, and a bad number only logs.
        String[] strTmp = param.split(",");
        if (strTmp.length >= 2)
        {
            try
            {
                allImageView(Integer.parseInt(strTmp[0]), Integer.parseInt(strTmp[1]));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private void allImageView(int pos, int selPois)
    {
        // Builds one URL per image name of the post, in order, and opens ImageViewActivity at
        // selPois with call_type 1.
        ArrayList<String> arrImgUrl = new ArrayList<>();

        spInfo info = arrItems.get(pos);

        for (int i = 0; i < info.ImageArr.size(); i++)
        {
            if (info.ImageArr.get(i).indexOf("http://") >= 0
                    && info.ImageArr.get(i).indexOf("https://") >= 0)
            {
                arrImgUrl.add(info.ImageArr.get(i));
            }
            else
            {
                arrImgUrl.add(MyHttpConnection.getImageURL(info.ImageArr.get(i)));
            }
        }

        Intent it = new Intent(mContext, ImageViewActivity.class);
        it.putExtra("call_type", 1);
        it.putExtra("current", selPois);
        it.putExtra("image_list", arrImgUrl);
        startActivity(it);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only request 421 is handled, and only with RESULT_OK and a live context. The chosen
        // action goes to call_share, to a browser view of the share link or to a clipboard copy;
        // REFRESH does nothing.
        switch (requestCode)
        {
        case 421:
            if (resultCode != RESULT_OK || mContext == null)
            {
                return;
            }

            int selected = intent.getIntExtra("selected", 0);
            if (selected == ActionSheetShareActivity.WECHAT_MOMENT)
            {
                call_share(ActionSheetShareActivity.WECHAT_MOMENT);
            }
            else if (selected == ActionSheetShareActivity.SINA)
            {
                call_share(ActionSheetShareActivity.SINA);
            }
            else if (selected == ActionSheetShareActivity.QQ)
            {
                call_share(ActionSheetShareActivity.QQ);
            }
            else if (selected == ActionSheetShareActivity.QZONE)
            {
                call_share(ActionSheetShareActivity.QZONE);
            }
            else if (selected == ActionSheetShareActivity.WECHAT)
            {
                call_share(ActionSheetShareActivity.WECHAT);
            }
            else if (selected == ActionSheetShareActivity.BROWSER)
            {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyUtil.getFenxiangUrl(mContext, m_strSelItemUrl, myglobal.user.getThird_userIdx(), "42")));
                startActivity(browserIntent);
            }
            else if (selected == ActionSheetShareActivity.COPYLINK)
            {
                MyUtil.copyToClipboard(mContext,MyUtil.getFenxiangUrl(mContext, m_strSelItemUrl, myglobal.user.getThird_userIdx(),"42"));
            }
            else if (selected == ActionSheetShareActivity.REFRESH)
            {
            }
            break;
        }
        // Base handling runs for every request code unless the early return above was taken.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void call_share(int share_type)
    {

        // Sends the chosen post's images straight to one app by package, and by activity where one
        // is named, with ACTION_SEND_MULTIPLE, after checking the package is installed; otherwise
        // a not-installed toast shows. It relies on spShare having set m_strSelItemImageArr and
        // m_strSelItemMsgIdx.
        if (share_type == ActionSheetShareActivity.WECHAT)
        {
            if (!isInstallApplication("com.tencent.mm"))
            {
                shortToast(mContext, "该应用未安装！");
            }
            else
            {
                Intent intent=new Intent();
                ComponentName comp=new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                intent.setComponent(comp);
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                ArrayList<Uri> imageUris = new ArrayList<Uri>();

                String appName = getApplicationContext().getPackageName();
                String pathName = Environment.getExternalStorageDirectory().getPath() + "//" + appName + ".temp";
                File path = new File(pathName);

                // The temp folder is created when missing; mkdir makes only that last level.
                if (!path.exists())
                {
                    Log.d("TestFile", "Create the path:" + pathName);
                    path.mkdir();
                }

                // Disc-cached files are copied into the temp folder with ".jpg" appended. Images
                // only in the memory cache are written with MyUtil.saveBitmapFile and then looked
                // for under that name in the temp folder. Images in neither cache are left out.
                for (String img : m_strSelItemImageArr)
                {
                    File f = imageLoader.getDiscCache().get(MyHttpConnection.getImageURL(img));
                    if (f.exists())
                    {
                        MyUtil.copyFile(f.getAbsolutePath(),path+"//"+f.getName()+".jpg");
                        File new_f = new File(path+"//"+f.getName()+".jpg");
                        imageUris.add(Uri.fromFile(new_f));
                    }
                    else
                    {
                        Bitmap b = imageLoader.getMemoryCache().get(MyHttpConnection.getImageURL(img));
                        if (b != null)
                        {
                            MyUtil.saveBitmapFile(b,f.getName()+".jpg");
                            File new_f = new File(pathName+"//"+f.getName()+".jpg");
                            imageUris.add(Uri.fromFile(new_f));
                        }
                    }
                }

                // The card is added by path when the post has fewer than 9 images; the name
                // matches the one spShare's task saved, and the file is not checked.
                if (m_strSelItemImageArr.size() < 9)
                {
                    File file = new File(path+"//sucai_"+m_strSelItemMsgIdx+".jpg");
                    imageUris.add(Uri.fromFile(file));
                }

                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                startActivity(intent);
            }
        }
        else if (share_type == ActionSheetShareActivity.WECHAT_MOMENT)
        {
            // The WECHAT_MOMENT branch builds the same list as WECHAT, but sends disc-cached files
            // from the cache directly instead of copying them.
            if (!isInstallApplication("com.tencent.mm"))
            {
                shortToast(mContext, "该应用未安装！");
            }
            else
            {
                Intent intent=new Intent();
                ComponentName comp=new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                intent.setComponent(comp);
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                ArrayList<Uri> imageUris = new ArrayList<Uri>();

                String appName = getApplicationContext().getPackageName();
                String pathName = Environment.getExternalStorageDirectory().getPath() + "//" + appName + ".temp";
                File path = new File(pathName);

                if (!path.exists())
                {
                    Log.d("TestFile", "Create the path:" + pathName);
                    path.mkdir();
                }

                for (String img : m_strSelItemImageArr)
                {
                    File f = imageLoader.getDiscCache().get(MyHttpConnection.getImageURL(img));
                    if (f.exists())
                    {
                        imageUris.add(Uri.fromFile(f));
                    }
                    else
                    {
                        Bitmap b = imageLoader.getMemoryCache().get(MyHttpConnection.getImageURL(img));
                        if (b != null)
                        {
                            MyUtil.saveBitmapFile(b,f.getName());
                            File new_f = new File(pathName+"//"+f.getName());
                            imageUris.add(Uri.fromFile(new_f));
                        }
                    }
                }

                if (m_strSelItemImageArr.size() < 9)
                {
                    File file = new File(path+"//sucai_"+m_strSelItemMsgIdx+".jpg");
                    imageUris.add(Uri.fromFile(file));

                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                startActivity(intent);
            }
        }
        else if (share_type == ActionSheetShareActivity.SINA)
        {
            // The SINA branch targets the app by package alone, so the system picks its matching
            // activity; the list is built as in WECHAT_MOMENT.
            if (!isInstallApplication("com.sina.weibo"))
            {
                shortToast(mContext, "该应用未安装！");
            }
            else
            {
                Intent intent =new Intent();
                intent.setPackage("com.sina.weibo");
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                ArrayList<Uri> imageUris = new ArrayList<Uri>();

                String appName = getApplicationContext().getPackageName();
                String pathName = Environment.getExternalStorageDirectory().getPath() + "//" + appName + ".temp";
                File path = new File(pathName);

                if (!path.exists())
                {
                    Log.d("TestFile", "Create the path:" + pathName);
                    path.mkdir();
                }

                for (String img : m_strSelItemImageArr)
                {
                    File f = imageLoader.getDiscCache().get(MyHttpConnection.getImageURL(img));
                    if (f.exists())
                    {
                        imageUris.add(Uri.fromFile(f));
                    }
                    else
                    {
                        Bitmap b = imageLoader.getMemoryCache().get(MyHttpConnection.getImageURL(img));
                        if (b != null)
                        {
                            MyUtil.saveBitmapFile(b,f.getName());
                            File new_f = new File(pathName+"//"+f.getName());
                            imageUris.add(Uri.fromFile(new_f));

                        }
                    }
                }

                if (m_strSelItemImageArr.size() < 9)
                {
                    File file = new File(path+"//sucai_"+m_strSelItemMsgIdx+".jpg");
                    imageUris.add(Uri.fromFile(file));
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                startActivity(intent);
            }

        }
        else if (share_type == ActionSheetShareActivity.QQ)
        {
            // The QQ branch names a fixed activity and builds the same list as WECHAT_MOMENT.
            if (!isInstallApplication("com.tencent.mobileqq"))
            {
                shortToast(mContext, "该应用未安装！");
            }
            else
            {
                Intent intent =new Intent();
                ComponentName comp=new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                intent.setComponent(comp);
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                ArrayList<Uri> imageUris = new ArrayList<Uri>();

                String appName = getApplicationContext().getPackageName();
                String pathName = Environment.getExternalStorageDirectory().getPath() + "//" + appName + ".temp";
                File path = new File(pathName);

                if (!path.exists())
                {
                    Log.d("TestFile", "Create the path:" + pathName);
                    path.mkdir();
                }

                for (String img : m_strSelItemImageArr)
                {
                    File f = imageLoader.getDiscCache().get(MyHttpConnection.getImageURL(img));
                    if (f.exists())
                    {
                        imageUris.add(Uri.fromFile(f));
                    }
                    else
                    {
                        Bitmap b = imageLoader.getMemoryCache().get(MyHttpConnection.getImageURL(img));
                        if (b != null)
                        {
                            MyUtil.saveBitmapFile(b, f.getName());
                            File new_f = new File(pathName + "//" + f.getName());
                            imageUris.add(Uri.fromFile(new_f));
                        }
                    }
                }

                if (m_strSelItemImageArr.size() < 9)
                {
                    File file = new File(path+"//sucai_"+m_strSelItemMsgIdx+".jpg");
                    imageUris.add(Uri.fromFile(file));
                }

                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                startActivity(intent);
            }
        }
        else if (share_type == ActionSheetShareActivity.QZONE)
        {
            // The QZONE branch names a fixed publish activity and builds the same list as
            // WECHAT_MOMENT.
            if (!isInstallApplication("com.qzone"))
            {
                shortToast(mContext, "该应用未安装！");
            }
            else
            {
                Intent intent =new Intent();
                ComponentName comp=new ComponentName("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity");
                intent.setComponent(comp);
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                ArrayList<Uri> imageUris = new ArrayList<Uri>();

                String appName = getApplicationContext().getPackageName();
                String pathName = Environment.getExternalStorageDirectory().getPath() + "//" + appName + ".temp";
                File path = new File(pathName);

                if (!path.exists())
                {
                    Log.d("TestFile", "Create the path:" + pathName);
                    path.mkdir();
                }

                for (String img : m_strSelItemImageArr)
                {
                    File f = imageLoader.getDiscCache().get(MyHttpConnection.getImageURL(img));
                    if (f.exists())
                    {
                        imageUris.add(Uri.fromFile(f));
                    }
                    else
                    {
                        Bitmap b = imageLoader.getMemoryCache().get(MyHttpConnection.getImageURL(img));
                        if (b != null)
                        {
                            MyUtil.saveBitmapFile(b, f.getName());
                            File new_f = new File(pathName + "//" + f.getName());
                            imageUris.add(Uri.fromFile(new_f));
                        }
                    }
                }

                if (m_strSelItemImageArr.size() < 9)
                {
                    File file = new File(path+"//sucai_"+m_strSelItemMsgIdx+".jpg");
                    imageUris.add(Uri.fromFile(file));
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                startActivity(intent);
            }
        }
    }

    boolean isInstallApplication(String packageName)
    {
        // Returns true when getApplicationInfo finds the package, queried with
        // GET_UNINSTALLED_PACKAGES; NameNotFoundException means false.
        boolean installed = false;
        try
        {
            getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            installed = false;
        }
        return installed;
    }

    private void share(int share_type, String linkUrl, String stitle, String sContent, String shareImg)
    {
        // Shares through ShareSDK for one platform, with title, content, link and image URL.
        // Example: title "A" and content "B" make the WECHAT_MOMENT title "【A】  B". The SINA
        // branch adds the link to the comment and sets callback shareLst, and it and the QZONE
        // branch use the local fallback image in strShareImage.
        if (share_type == ActionSheetShareActivity.WECHAT)
        {
            ShareSdkUtil.showShare(this, ShareSdkItem.getInstance().setTitle(stitle)
                    .setContent(sContent).setImgUrl(shareImg).setLinkUrl(linkUrl)
                    .setPlatform(Wechat.NAME));

        }
        else if (share_type == ActionSheetShareActivity.WECHAT_MOMENT)
        {
            ShareSdkUtil.showShare(this, ShareSdkItem.getInstance().setTitle("【" + stitle + "】  " + sContent)
                    .setContent(sContent).setImgUrl(shareImg).setLinkUrl(linkUrl)
                    .setPlatform(WechatMoments.NAME));

        }
        else if (share_type == ActionSheetShareActivity.SINA)
        {
            ShareSdkUtil.showShare1(this, ShareSdkItem1.getInstance().setTitle(stitle)
                    .setComment("【" + stitle + "】  " + sContent + " " + linkUrl)
                    .setText("【" + stitle + "】  " + sContent).setImagePath(strShareImage)
                    .setFilePath(strShareImage).setImgUrl(shareImg)
                    .setUrl(linkUrl).setPlatform(SinaWeibo.NAME).setCallBack(shareLst)
                    .setSiteUrl(linkUrl));

        }
        else if (share_type == ActionSheetShareActivity.QZONE)
        {
            ShareSdkUtil.showShare(this, ShareSdkItem.getInstance().setTitle(stitle)
                    .setContent(sContent).setImgUrl(strShareImage).setLinkUrl(linkUrl)
                    .setPlatform(QZone.NAME));

        }
        else if (share_type == ActionSheetShareActivity.QQ)
        {
            ShareSdkUtil.showShare(this, ShareSdkItem.getInstance().setTitle(stitle)
                    .setContent(sContent).setImgUrl(shareImg).setLinkUrl(linkUrl)
                    .setPlatform(QQ.NAME));
        }

    }

    // 保存素材图片到本地相册目录
    private class TaskBaocun extends AsyncTask<Void, Void, Void>
    {
        /**
         * Set by any uncached image or exception; onPostExecute then shows save dialog type 1
         * instead of 0.
         */
        boolean m_bIsFailed = false;
        /**
         * Whether onPreExecute and onPostExecute show and hide the waiting overlay.
         */
        boolean m_bShow = true;
        /**
         * Index into arrItems of the post being saved.
         */
        int m_nPos = 0;

        public TaskBaocun(boolean bShow, int nPos)
        {
            m_bShow = bShow;
            m_nPos = nPos;
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before the work starts, so the overlay is up while files
            // copy.
            if (m_bShow)
            {
                showWaitingView();
            }
            m_bIsFailed = false;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Runs off the main thread. Each non-empty image name becomes its URL, and its
            // disc-cache file is copied into the folder from MyUtil.getMonthPath as "sucaiku_"
            // plus the URL's last segment. A media scan broadcast follows for each copy. Example:
            // ".../x/b.jpg" becomes sucaiku_b.jpg.
            try
            {
                spInfo info = arrItems.get(m_nPos);
                File file;
                for (int i = 0; i < info.ImageArr.size(); i++)
                {
                    if (info.ImageArr.get(i) != null && !info.ImageArr.get(i).equals(""))
                    {
                        String m_strImgUrl = MyHttpConnection.getImageURL(info.ImageArr.get(i));
                        file = imageLoader.getDiscCache().get(m_strImgUrl);

                        if (!file.exists())
                        {
                            // The toast goes through runOnUiThread because this runs on a
                            // background thread; the loop then carries on with the remaining
                            // images.
                            runOnUiThread(() -> Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show());
                            m_bIsFailed = true;
                        }
                        else
                        {
                            String[] m_strImgUrls =  m_strImgUrl.split("/");
                            String picname =  "sucaiku_" + m_strImgUrls[m_strImgUrls.length-1];

                            String dir = MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(), 1, 0);
                            String path = dir + picname;
                            DebugLog.i(path);
                            MyUtil.copy(file.getAbsolutePath(), path);
                            sendBroadcast(new Intent(
                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(new File(path))));
                        }
                    }
                }

            } catch (Exception e)
            {
                // Any exception ends the loop early and marks the save as failed.
                e.printStackTrace();
                m_bIsFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Back on the main thread: the overlay is hidden, then the dialog shows type 1 when
            // any image failed and type 0 otherwise.
            if (m_bShow)
            {
                hideWaitingView();
            }
            if (m_bIsFailed)
            {
                saveDialog.setSaveType(1);
                saveDialog.show();
            }
            else
            {
                saveDialog.setSaveType(0);
                saveDialog.show();

            }
        }
    }

    /**
     * Runnable base holding one row's description and expand button as fields, so getView's
     * anonymous subclass can reach them; its own run does nothing.
     */
    private class MyRunnable implements Runnable
    {

        TextView tvDescript;
        TextView tvGetFullText;

        @Override
        public void run()
        {

        }

        MyRunnable(TextView tvDescript, TextView tvGetFullText)
        {
            this.tvDescript = tvDescript;
            this.tvGetFullText = tvGetFullText;
        }
    }


    /**
     * Layout listener base holding one LinearLayout; its own callback does nothing.
     */
    private class myOnGlobalLayoutListener1 implements ViewTreeObserver.OnGlobalLayoutListener
    {
        LinearLayout llQrCodeImg;

        myOnGlobalLayoutListener1(LinearLayout llQrCodeImg)
        {
            this.llQrCodeImg = llQrCodeImg;
        }

        @Override
        public void onGlobalLayout()
        {
        }
    }

    /**
     * Layout listener base carrying one row's description and expand button; getView's anonymous
     * subclass supplies the callback.
     */
    private class myOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        TextView tvDescript;
        TextView tvGetFullText;

        myOnGlobalLayoutListener(TextView tvDescript, TextView tvGetFullText)
        {
            this.tvDescript = tvDescript;
            this.tvGetFullText = tvGetFullText;
        }

        @Override
        public void onGlobalLayout()
        {

        }
    }



    // 内容信息
    public class spInfo
    {
        /**
         * One post as parsed from a list entry; string fields keep the JSON values as given.
         */
        public String msgIdx = "";
        public String logIdx = "";
        public String adminIdx = "";
        public String title = "";
        public String descript = "";
        public String filePath = "";
        public String images = "";
        public String linkFlag = "";
        public String linkPath = "";
        public String makeDate = "";
        public String platformIdx = "";
        /**
         * Starts null, unlike the other strings; getView parses it as the send time.
         */
        public String sendTime = null;
        /**
         * -1 until a row measures the description; 1 means the text was cut and the expand button
         * shows, 0 means it fits. A reload builds new objects, which start at -1 again.
         */
        public int fullTextBtnStatus = -1;
        public String erWeiMaBackgroundFilePath = "";

        /**
         * Non-empty parts of images split on commas; "a.jpg,,b.jpg" gives a.jpg and b.jpg.
         */
        public ArrayList<String> ImageArr = new ArrayList<String>();

        spInfo(JSONObject obj)
        {
            {
                msgIdx = obj.getString("msgIdx");
                logIdx = obj.getString("logIdx");
                adminIdx = obj.getString("adminIdx");
                title = obj.getString("title");
                descript = obj.getString("descript");
                filePath = obj.getString("filePath");
                images = obj.getString("images");
                linkFlag = obj.getString("linkFlag");
                linkPath = obj.getString("linkPath");
                makeDate = obj.getString("makeDate");
                platformIdx = obj.getString("platformIdx");
                erWeiMaBackgroundFilePath = obj.getString("erWeiMaBackgroundFilePath");
                sendTime = obj.getString("sendTime");

                // Parts keep their order, and empty parts are dropped so doubled or trailing
                // commas add nothing; an empty images string gives an empty list.
                String[] strImages = images.split(",");
                for (int i = 0; i < strImages.length; i++)
                {
                    if (strImages[i] != null && !strImages[i].equals(""))
                    {
                        ImageArr.add(strImages[i]);
                    }
                }
            }
        }
    }


    @Override
    protected void onDestroy()
    {
        // Unregisters before base teardown, pairing the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceive);
        super.onDestroy();
    }

    private BroadcastReceiver myReceive = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent it)
        {
            String action = it.getAction();
            // Compares the action with the local sucai_refresh action registered in onCreate.
            if (action.equals("com.elvorio.wsy.broadcast.sucai_refresh"))
            {
            }
        }
    };

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A back-key down returns false without calling super, so this activity skips the base
        // back handling for it. The menu key breaks out and, like every other key, reaches
        // super.onKeyDown.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (keyCode)
            {
            case KeyEvent.KEYCODE_BACK: // 返回键
            {
                return false;
            }
            case KeyEvent.KEYCODE_MENU: // 菜单键

                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
