/*
 * Shows a splash image stretched over the main layout, choosing a portrait or landscape drawable
 * that is looked up by name from the app's resources. init attaches the view to a TalrifenLayout
 * and registers it for configuration callbacks, so that a rotation reloads the matching image
 * through setResource; destroy detaches it, clears the image and unregisters, after which
 * setResource does nothing.
 */
package com.talrifen.view;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.widget.ImageView;

import com.talrifen.util.Log;

/**
 * <p>
 * Splash image view shown while the application starts.
 * </p>
 */
@SuppressLint("NewApi")
public class TalrifenIntroView extends ImageView implements ComponentCallbacks {

    private final static String LOG_TAG = "TalrifenIntroView";

    /**
     * Set by destroy, so that later configuration callbacks do not reload an image into a detached
     * view.
     */
    private boolean mDestroyed;

    private TalrifenLayout mainView;

    /**
     * Drawable ids resolved by name in the constructor; getIdentifier returns 0 when no such
     * drawable exists.
     */
    private int ID_START_BG_IMG_P = 0;
    private int ID_START_BG_IMG_L = 0;

    public TalrifenIntroView(Context context) {
        super(context);

        ID_START_BG_IMG_P = getResources().getIdentifier("splashimage_phone_portrait", "drawable", context.getPackageName());
        ID_START_BG_IMG_L = getResources().getIdentifier("splashimage_phone_landscape", "drawable", context.getPackageName());
    }

    public void init(TalrifenLayout mView) {
        Log.d(LOG_TAG, "init");

        this.mainView = mView;

        setResource();
        setAdjustViewBounds(false);

        // FIT_XY stretches the image to fill the view's bounds without keeping its aspect ratio.
        setScaleType(ScaleType.FIT_XY);

        // registerComponentCallbacks on a Context exists only from API 14, hence the version check
        // here and in destroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getContext().registerComponentCallbacks(this);
        }

        if (mainView != null)
            mainView.addView(this);
    }

    public void destroy() {
        Log.d(LOG_TAG, "destroy");

        mDestroyed = true;

        if (mainView != null)
            mainView.removeView(this);

        setImageDrawable(null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getContext().unregisterComponentCallbacks(this);
        }
    }

    public void setResource() {
        if (mDestroyed)
            return;

        // Any orientation other than portrait, including an undefined one, gets the landscape
        // image.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setImageResource(ID_START_BG_IMG_P);
        } else {
            setImageResource(ID_START_BG_IMG_L);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        setResource();
    }

    public void onLowMemory() {

    }


}
