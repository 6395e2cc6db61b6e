/*
 * Builds a vertical ScrollView and a HorizontalScrollView, each holding a LinearLayout with one
 * blank internal View sized to the visible window area. When mUserScalable is set, each internal
 * view recomputes its margins during onDraw from mInitScale, mCurZoom and the real offsets, so the
 * scrollable area changes with zoom. Touches on the horizontal scroller are passed on to
 * targetView and to the vertical scroller. createInstance builds a new object and replaces the
 * static INSTANCE, and getInstance returns null until createInstance has run.
 */
package com.talrifen.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class TalrifenApplicationScroll {

	private static final String LOG_TAG = "TalrifenScroll";
	private View targetView;

	private ScrollView  mVscroll = null;
	private HorizontalScrollView   mHscroll = null;

	private InternalVerticalView   ivv = null;
	private InternalHorizonView   ihv = null;
	private LinearLayout.LayoutParams llLp = null;

	private LinearLayout hsll = null;
	private LinearLayout vsll = null;

	/**
	 * This field is static and overwritten by every constructor call, so all instances share the
	 * most recent Context. getScreenSize casts it to Activity, which throws ClassCastException for
	 * any other Context.
	 */
	private static Context context;
	
	private boolean mUserScalable = false;
	
	/**
	 * These are the scale inputs for updateHScroll and updateVScroll. mInitScale starts at 0; see
	 * updateHScroll for what that value produces.
	 */
	private double mInitScale = 0;
	private double mMinScale = 0;
	private double mMaxScale = 0;
	private double mCurZoom = 1;
	private double mRealOffsetX = 0;
	private double mRealOffsetY = 0;
	private boolean isCurZoom = false;

	private final static boolean localLOG = false;
	
	public ScrollView getmVscroll() {
		return mVscroll;
	}

	public void setmVscroll(ScrollView mVscroll) {
		this.mVscroll = mVscroll;
	}

	public HorizontalScrollView getmHscroll() {
		return mHscroll;
	}

	public void setmHscroll(HorizontalScrollView mHscroll) {
		this.mHscroll = mHscroll;
	}

	public boolean ismUserScalable() {
		return mUserScalable;
	}

	public void setmUserScalable(boolean mUserScalable) {
		this.mUserScalable = mUserScalable;
	}

	public double getmCurZoom() {
		return mCurZoom;
	}

	public void setmCurZoom(double curZoom) {
		this.mCurZoom = curZoom;
	}

	public double getmRealOffsetX() {
		return mRealOffsetX;
	}

	public void setmRealOffsetX(double mRealOffsetX) {
		this.mRealOffsetX = mRealOffsetX;
	}

	public double getmRealOffsetY() {
		return mRealOffsetY;
	}

	public void setmRealOffsetY(double mRealOffsetY) {
		this.mRealOffsetY = mRealOffsetY;
	}

	public boolean isCurZoom() {
		return isCurZoom;
	}

	public void setCurZoom(boolean isCurZoom) {
		this.isCurZoom = isCurZoom;
	}

	public double getmInitScale() {
		return mInitScale;
	}

	public void setmInitScale(double mInitScale) {
		this.mInitScale = mInitScale;
	}

	public double getmMinScale() {
		return mMinScale;
	}

	public void setmMinScale(double mMinScale) {
		this.mMinScale = mMinScale;
	}

	public double getmMaxScale() {
		return mMaxScale;
	}

	public void setmMaxScale(double mMaxScale) {
		this.mMaxScale = mMaxScale;
	}

	private static TalrifenApplicationScroll INSTANCE;

	/**
	 * Replaces any earlier instance rather than reusing it, so scroll views built by a previous
	 * call are no longer reachable through getInstance.
	 */
	public static synchronized TalrifenApplicationScroll createInstance( Context context, View view)
	{
		INSTANCE = new TalrifenApplicationScroll(context, view);
		return INSTANCE;
	}

	public static synchronized TalrifenApplicationScroll getInstance()
	{
		return INSTANCE;
	}
	
	
	/**
	 * getScreenSize must run first because both init methods size their layouts from screenWidth
	 * and screenHeight, which are 0 before it runs.
	 */
	public TalrifenApplicationScroll( Context context, View view)
	{
		TalrifenApplicationScroll.context = context;
		targetView = view;
		getScreenSize();
		initVerticalScroll();
		initHorizontalScroll();
	}
	
	/**
	 * Field initializers run before the constructor body, so these zeroes do not overwrite what
	 * getScreenSize sets.
	 */
	private int screenHeight = 0;
	private int screenWidth = 0;
	
	/**
	 * The visible display frame starts below the status bar, so r.top is taken as its height, and
	 * the content view's top minus that value gives the title bar height. For a frame of
	 * 0,50,720,1280 with content top 50, the title bar is 0, the width is 720, and the height is
	 * 1230 on Honeycomb or later, or 1180 below it, where the status bar is subtracted as well.
	 */
	private void getScreenSize()
	{
		Rect r = new Rect();
		targetView.getWindowVisibleDisplayFrame(r);
		int statusBarHeight = r.top;
		int contentViewTop =(int) ((Activity)context).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
		int TitleBarHeight = contentViewTop - statusBarHeight;
		
		screenWidth = r.right - r.left;
		
		//android honeycomb below os target sdk 11 version 
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
			screenHeight = r.bottom - r.top - TitleBarHeight - statusBarHeight;
		else
			screenHeight = r.bottom - r.top - TitleBarHeight;
	}
	
	public void setScrollOffset( double scale, double offsetx, double offsety)
	{
	}

	private void initHorizontalScroll()
	{
		mHscroll = new HorizontalScrollView(context);
		ViewGroup.LayoutParams hsLp = new FrameLayout.LayoutParams(screenWidth, screenHeight);
		hsll = new LinearLayout(context);
		hsll.setLayoutParams(hsLp);
		mHscroll.addView(hsll);
		mHscroll.setHorizontalScrollBarEnabled(true);
		mHscroll.setScrollbarFadingEnabled(false);
		mHscroll.setSmoothScrollingEnabled(true);

		InternalHorizonView(); 
		if( ihv != null )
			hsll.addView(ihv);

		mHscroll.setOnTouchListener( mHscrollTouchListener );
		mHscroll.setFocusable(false);
	}
	
	private void initVerticalScroll()
	{
		mVscroll = new ScrollView(context);
		ViewGroup.LayoutParams vsLp = new FrameLayout.LayoutParams(screenWidth, screenHeight);
		vsll = new LinearLayout(context);
		vsll.setLayoutParams(vsLp);
		mVscroll.addView(vsll);
		mVscroll.setVerticalScrollBarEnabled(true);
		mVscroll.setScrollbarFadingEnabled(false);
		mVscroll.setSmoothScrollingEnabled(true);
		mVscroll.setFocusable(false);
		InternalVerticalView();
		android.util.Log.i(LOG_TAG, "initVerticalScroll mUserScalable : " + mUserScalable);
		if( ivv != null )
			vsll.addView(ivv);
	}

	/**
	 * Feeds each event to targetView and then mVscroll, so both react to gestures made on the
	 * horizontal scroller. Returning false lets HorizontalScrollView still handle the event
	 * itself. setScrollBarFadeDuration exists only from API 16, hence the Jelly Bean check.
	 */
	View.OnTouchListener mHscrollTouchListener = new View.OnTouchListener()
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			targetView.onTouchEvent(event);
			mVscroll.onTouchEvent(event);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				mHscroll.setScrollBarFadeDuration(1);
			return false;   
		}
	};
	
	View.OnTouchListener mVscrollTouchListener = new View.OnTouchListener()
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			android.util.Log.e(LOG_TAG, "mVscrollTouchListener onTouch");
			return false;   
		}
	};
	
	/**
	 * Draws nothing of its own: its layout margins, changed in onDraw, set how far the horizontal
	 * scroller can move. onTouchEvent returns false so that touches fall through to the scroll
	 * view.
	 */
	private class InternalHorizonView extends View 
	{ 
		String LOG_TAG = "InternalView";

		public InternalHorizonView(Context context)
		{
			super(context);
		}

		@Override 
		protected void onDraw(Canvas canvas) 
		{
			if( mUserScalable )
			{
				updateHScroll();
			}
			super.onDraw(canvas); 
		} 
		public boolean onTouchEvent(MotionEvent event)
		{
			return false;
		}
	}
	
	private class InternalVerticalView extends View 
	{ 
		String LOG_TAG = "InternalVerticalView";

		public InternalVerticalView(Context context)
		{
			super(context);
		}

		@Override 
		protected void onDraw(Canvas canvas) 
		{
			if( mUserScalable )
			{
				updateVScroll();
			}
			super.onDraw(canvas); 
		} 
		public boolean onTouchEvent(MotionEvent event)
		{
			return false;
		}
	}
	
	/**
	 * The two *100 factors cancel, so scale is simply mCurZoom / mInitScale. With width 720, scale
	 * 2 and mRealOffsetX 100, right is 360 and left is 50. A scale below 1 makes the margins
	 * negative. mInitScale 0 with mCurZoom 1 gives an infinite scale, so right equals screenWidth
	 * and left equals the truncated mRealOffsetX.
	 */
	private void updateHScroll()
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, screenHeight);
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;

		double initScale = mInitScale*100;
		double curZoom = mCurZoom*100;
		double scale = curZoom/initScale;
		
		right = (int) (screenWidth - (screenWidth/scale));
		bottom = (int) (screenHeight - (screenHeight/scale));
		left = (int) (mRealOffsetX - (mRealOffsetX /scale));
		top = (int) (mRealOffsetY - (mRealOffsetY /scale));

		lp.setMargins(left, top, right, bottom);
		// updateViewLayout needs ihv to already be a child of hsll, which initHorizontalScroll
		// arranges.
		hsll.updateViewLayout(ihv, lp);
	}
	private void updateVScroll()
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, screenHeight);
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;

		double initScale = mInitScale*100;
		double curZoom = mCurZoom*100;
		double scale = curZoom/initScale;
		
		right = (int) (screenWidth - (screenWidth/scale));
		bottom = (int) (screenHeight - (screenHeight/scale));
		left = (int) (mRealOffsetX - (mRealOffsetX /scale));
		top = (int) (mRealOffsetY - (mRealOffsetY /scale));

		lp.setMargins(left, top, right, bottom);
		vsll.updateViewLayout(ivv, lp);
	}
	/**
	 * Shares the name of the inner class and creates ihv with screen-sized params. Those params
	 * are stored in llLp, which InternalVerticalView also writes.
	 */
	private void InternalHorizonView()
	{
		ihv = new InternalHorizonView(context);
		llLp = new LinearLayout.LayoutParams(screenWidth, screenHeight);
		ihv.setLayoutParams(llLp);
	}
	
	private void InternalVerticalView()
	{
		ivv = new InternalVerticalView(context);
		llLp = new LinearLayout.LayoutParams(screenWidth, screenHeight);
		ivv.setLayoutParams(llLp);
	}
}
