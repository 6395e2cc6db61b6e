/*
 * A borderless, transparent, non-dimming dialog that draws its own small box with a status line
 * above a progress bar. The constructor loads the default status text from the host activity.
 * createWaitDialog builds the box in one of two forms, places the window from the app config, and
 * shows it. setCount then rewrites the status line, so it needs createWaitDialog to have run
 * first, since mTextView is null until then.
 */
package com.talrifen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrifen.util.AndroidDisplayUtils;

public class LoadingDialog extends Dialog {

  private Context mContext;
  /**
   * Holds the mode last passed to createWaitDialog: 0 builds an indeterminate spinner and 1 builds
   * a horizontal bar.
   */
  public int mMode = 0;
  public TextView mTextView;
  public ProgressBar mProgressBar;
  public int maxCount = 0;
  public int curCount = 1;
  /**
   * Prefix used by setCount and the text first shown by the next layout; either createWaitDialog
   * mode 0 or the setter can replace it.
   */
  private String mUpdateTxt;
  
  public String getmUpdateTxt() {
		return mUpdateTxt;
	}

	public void setmUpdateTxt(String mUpdateTxt) {
		this.mUpdateTxt = mUpdateTxt;
	}

  private TalrifenUpdatorActivity mTalrifenActivity = null;

  public LoadingDialog(Context context) {
    super(context);
    mContext = context;
    // Window features must be requested before any content is set, otherwise the platform throws,
    // so this has to come first in the constructor.
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    // The decor is made transparent and the dim is cleared so the only visible backdrop is the box
    // built in createWaitDialog.
    getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    
    // The context must be a TalrifenUpdatorActivity, or this cast throws ClassCastException; it
    // also supplies the localized status strings.
    mTalrifenActivity = (TalrifenUpdatorActivity)mContext;
    setmUpdateTxt(mTalrifenActivity.getStringFromResourceName("BeingUpdated"));
    this.setCanceledOnTouchOutside(false);
  }

  /**
   * The percent is passed in by the caller, not worked out from the counts; for example text
   * "Updating", status 40, 2 of 5 gives "Updating", a line break, then "40%..(2/5)".
   */
  public void setCount(int _curCount, int _maxCount, int _curStatus) {    
		mTextView.setText(mUpdateTxt + "\r\n" +  _curStatus + "%..(" + _curCount + "/" + _maxCount + ")");
  }
    
  @SuppressLint("NewApi")
	public void createWaitDialog(int mode) {
  	mMode = mode;
  	
    if (this != null) {
      this.dismiss();
    }

    switch(mode) {
      case 0 :
          LinearLayout mainLayout = new LinearLayout(mContext);
          mainLayout.setOrientation(LinearLayout.VERTICAL);
          mainLayout.setGravity(Gravity.CENTER);

          // Mode 0 overwrites the shared prefix with the check-for-updates string, so later
          // setCount calls use it too; mode 1 keeps whatever prefix is current.
          setmUpdateTxt(mTalrifenActivity.getStringFromResourceName("checkforupdates"));
          
          
          mTextView = new TextView(mContext);
          mTextView.setText(getmUpdateTxt());
          mTextView.setTextColor(Color.WHITE);
          mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
          LinearLayout.LayoutParams TextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT);


          mProgressBar = new ProgressBar(mContext);
          mProgressBar.setIndeterminate(true);
          mProgressBar.setBackgroundColor(0);
          // The spinner is a fixed 50dp square with a 17dp gap below the text.
          LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(AndroidDisplayUtils.dipToPixel(mContext,50),
                  AndroidDisplayUtils.dipToPixel(mContext,50));
          progressParams.setMargins(0, AndroidDisplayUtils.dipToPixel(mContext,17), 0, 0);

          LinearLayout subLayout = new LinearLayout(mContext);
          subLayout.setOrientation(LinearLayout.VERTICAL);
          subLayout.setGravity(Gravity.CENTER);

          // The box is fully transparent only when there is no text; otherwise it gets black at
          // alpha 0x88, about half opacity. setBackground needs API 16, so older devices use
          // setBackgroundDrawable.
          if (mTextView.getText().toString().equalsIgnoreCase("")) {
              if (android.os.Build.VERSION.SDK_INT < 16) {
                  subLayout.setBackgroundDrawable(new ColorDrawable(0));
              } else {
                  subLayout.setBackground(new ColorDrawable(0));
              }
          } else {
              subLayout.setBackgroundColor(0X88000000);
          }

          // The box is fixed at 150 by 100 dp and centred in the full-width main layout.
          LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(AndroidDisplayUtils.dipToPixel(mContext,150)
                  , AndroidDisplayUtils.dipToPixel(mContext,100));
          subLayout.addView(mTextView, TextParams);
          subLayout.addView(mProgressBar, progressParams);

          mainLayout.addView(subLayout, subParams);

          this.setContentView(mainLayout);
          break;
          
      case 1 :
          LinearLayout nMainLayout = new LinearLayout(mContext);
          nMainLayout.setOrientation(LinearLayout.VERTICAL);

          mTextView = new TextView(mContext);
          mTextView.setText(getmUpdateTxt());
          mTextView.setTextColor(Color.WHITE);
          mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
          LinearLayout.LayoutParams nTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT);

          // The horizontal style gives a determinate bar, which callers advance through the public
          // mProgressBar.
          mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);          
          mProgressBar.setBackgroundColor(0);
          LinearLayout.LayoutParams progressParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
               LinearLayout.LayoutParams.WRAP_CONTENT);
         progressParams1.setMargins(0, AndroidDisplayUtils.dipToPixel(mContext,20), 0, 0);

          LinearLayout nSubLayout = new LinearLayout(mContext);
          nSubLayout.setOrientation(LinearLayout.VERTICAL);
          nSubLayout.setGravity(Gravity.CENTER);

          if (mTextView.getText().toString().equalsIgnoreCase("")) {
              if (android.os.Build.VERSION.SDK_INT < 16) {
                  nSubLayout.setBackgroundDrawable(new ColorDrawable(0));
              } else {
                  nSubLayout.setBackground(new ColorDrawable(0));
              }
          } else {
              nSubLayout.setBackgroundColor(0X88000000);
          }
          // 20dp side padding keeps the full-width bar off the box's edges.
          nSubLayout.setPadding(AndroidDisplayUtils.dipToPixel(mContext,20), 0, AndroidDisplayUtils.dipToPixel(mContext,20), 0);
          LinearLayout.LayoutParams subParams2 = new LinearLayout.LayoutParams(AndroidDisplayUtils.dipToPixel(mContext,150)
                  , AndroidDisplayUtils.dipToPixel(mContext,100));
          nSubLayout.addView(mTextView, nTextParams);
          nSubLayout.addView(mProgressBar, progressParams1);
          nMainLayout.addView(nSubLayout, subParams2);
          
          this.setContentView(nMainLayout);
          break;
    }
    
    // Config position 0 moves the centred window up by a third of the screen height and 2 moves it
    // down by a quarter. For example, a 1920px screen gives y = -640 or 480. Any other value stays
    // centred. Without a resource manager the gravity is not touched.
    TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
    if(rm != null) {
    	int position = rm.getConfig().getApplicationConfig().getDialogPosition();
    	switch(position) {
    	case 0:
    		this.getWindow().setGravity(Gravity.CENTER);
    		WindowManager.LayoutParams params = this.getWindow().getAttributes();
    		params.y = -(getContext().getResources().getDisplayMetrics().heightPixels / 3);
    		break;
    	case 2:
    		this.getWindow().setGravity(Gravity.CENTER);
    		WindowManager.LayoutParams bparams = this.getWindow().getAttributes();
    		bparams.y = getContext().getResources().getDisplayMetrics().heightPixels / 4;
    		break;
    	default:
    		this.getWindow().setGravity(Gravity.CENTER);
    		break;
    	}
    }
    
    this.show();
  }

  /**
   * Returns this same object, typed as Dialog.
   */
  public Dialog getDialog() {
    return this;
  }

  // The back key is ignored while the dialog is shown.
  @Override
  public void onBackPressed() {
  }
}
