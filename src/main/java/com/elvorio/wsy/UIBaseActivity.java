package com.elvorio.wsy;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.selrivo.MyGlobal;

/**
 * The root of every screen: the app state, the image loader with its display options, the waiting
 * box (R.id.section_progress, which the screen assigns) and a busy flag for running requests.
 * Screens pass themselves as the click listener and override onClick.
 */
public class UIBaseActivity extends FragmentActivity implements View.OnClickListener {
    public Context mContext;
    public MyGlobal myglobal;
    public RelativeLayout waitingBox;
    public ImageLoader imageLoader;

    /** Cached pictures with nothing shown while loading. */
    public DisplayImageOptions optionsNone = cached().build();
    /** Avatars: the default icon until the picture comes, and when there is none. */
    public DisplayImageOptions optionsPortrait = withDefault().build();
    public DisplayImageOptions optionsRoundPortrait = withDefault().displayer(new RoundedBitmapDisplayer(1000)).build();
    /**
     * EXACTLY scales the banner to the view's size.
     */
    public DisplayImageOptions optionsBanner = withDefault().imageScaleType(ImageScaleType.EXACTLY).build();
    public DisplayImageOptions optionsIcon = withDefault().build();
    /** Loaded afresh every time (QR codes and other pictures that change under one link). */
    public DisplayImageOptions optionsIconNoCache = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.default_icon).showImageOnFail(R.drawable.default_icon).build();
    /**
     * EXACTLY_STRETCHED also scales small pictures up to fill the view.
     */
    public DisplayImageOptions optionsIconFitxy = withDefault().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
    /**
     * RGB_565 takes 2 bytes a pixel instead of 4 and has no alpha. A 1000×1000 file takes 2 MB
     * rather than 4 MB.
     */
    public DisplayImageOptions optionsFile = withDefault().bitmapConfig(Bitmap.Config.RGB_565).build();
    public DisplayImageOptions optionsPengyouquanBanner = withDefault().imageScaleType(ImageScaleType.EXACTLY).build();
    public DisplayImageOptions optionsNoLoading2 = cached().showImageOnFail(R.drawable.default_icon).build();

    /**
     * Only a flag that screens set and read around a request. Nothing here waits on it.
     */
    private boolean thread_flag = false;

    /**
     * Each call returns a new builder, so settings added for one option set never reach another.
     */
    private static DisplayImageOptions.Builder cached() {
        return new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc();
    }

    private static DisplayImageOptions.Builder withDefault() {
        return cached().showStubImage(R.drawable.default_icon).showImageForEmptyUri(R.drawable.default_icon)
                .showImageOnFail(R.drawable.default_icon);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        myglobal = (MyGlobal) getApplicationContext();
        // The shared ImageLoader must be initialised with a configuration before displayImage is
        // called.
        imageLoader = ImageLoader.getInstance();
    }

    /** kind: 0 an avatar, 1 a photo. */
    public void showImageByLoader(String url, ImageView iv, DisplayImageOptions options, int kind) {
        imageLoader.displayImage(url, iv, options);
    }

    public void showImageByLoader(String url, ImageView iv, DisplayImageOptions options, int kind,
            ImageLoadingListener listener) {
        imageLoader.displayImage(url, iv, options, listener);
    }

    /**
     * Does nothing until the screen assigns waitingBox. bringToFront keeps the box over views
     * added later.
     */
    public void showWaitingView() {
        if (waitingBox != null) {
            waitingBox.setVisibility(View.VISIBLE);
            waitingBox.bringToFront();
        }
    }

    public void hideWaitingView() {
        if (waitingBox != null) {
            waitingBox.setVisibility(View.GONE);
        }
    }

    public void setThread_flag(boolean flag) {
        thread_flag = flag;
    }

    public boolean getThread_flag() {
        return thread_flag;
    }

    public void shortToast(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Empty here. Each screen overrides it for the views it registered.
     */
    @Override
    public void onClick(View v) {
    }
}
