/*
 * Hosts one native window inside a stack of Android views: a ScrollView renderer wraps a container
 * FrameLayout, which wraps the drawing SurfaceView and any plugin or web views, while a
 * pass-through view and three selection-handle images sit on top. Touches flow down the stack. The
 * renderer can hand a drag to the container, the container can take a move away from a child at
 * its scroll edge, and the container's onTouchEvent feeds a GestureDetector whose listener
 * rewrites each event's action and passes it to sendMotionEvent or sendGestureEvent. Those methods
 * clamp a copy of the event and run the native call on the platform thread. Key presses become
 * imeAction calls with numeric modes, and surface callbacks pass the current Surface to native.
 * The handle is 0 until setup assigns it and registers the view with TalrifenWindowManager; the
 * container's startedTouchEvent flag is shared with the send methods.
 */
package com.talrifen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.ConditionVariable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.ScrollView;

import com.talrifen.clipboard.ClipboardContextMenu;
import com.talrifen.common.SystemManager;
import com.talrifen.input.CustomBaseInputConnection;
import com.talrifen.input.KeypadManager;
import com.talrifen.input.SelectionHandles;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.popupUI.TalrifenDatePicker;
import com.talrifen.util.Log;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ThreadUtils;

/**
 * This is the root of one native window. It holds a TalrifenRenderer (a ScrollView), which holds a
 * TalrifenContainer, which holds the drawing surface and the plugin views. Input is forwarded to
 * native code on the platform thread.
 */
@SuppressLint("NewApi")
@RemoteViews.RemoteView
public class TalrifenView extends FrameLayout implements TalrifenWindow
{
	/**
	 * Tag used by every Log call in this class.
	 */
	private static String LOG_TAG = new String("TalrifenView");

	/**
	 * Shared by all instances in the process: only the first renderer ever initialised picks its
	 * surface format by SDK level, and initRenderer clears the flag so every later renderer gets
	 * RGBA_8888.
	 */
	private static boolean firstView = true;

	/**
	 * Native window handle; 0 until setup runs, and passed to TalrifenElementUtils and
	 * TalrifenWindowManager as this window's id.
	 */
	private long handle;

    /**
     * Set together with handle in setup; when the two are equal, setFocus(true, motion) also calls
     * childToParentNotify with toFocused false.
     */
    private long parentHandle;

	/**
	 * Created by initSelectionHandles during construction and then read without null checks by the
	 * container's intercept logic, imeAction and the caret and selection notifications.
	 */
	private SelectionHandles selectionHandles;

	private KeyCharacterMap keyMap;

	/**
	 * Per-view keypad state created in initPlatformView; the touch and focus paths call
	 * KeypadManager.getInstance() instead of this field.
	 */
	private KeypadManager keypadManager = null;

	private ClipboardContextMenu clipboardContextMenu = null;
	
	/**
	 * Child ScrollView; the container and the surface view are reached through renderer.container.
	 */
	protected TalrifenRenderer renderer = null;	
	
	/**
	 * Set only through setDestoryed and read by surfaceRedrawNeeded to skip native drawing after
	 * teardown.
	 */
	private boolean destroyed = false;

	/**
	 * Cast to FragmentActivity by showCalendar and dismissCalendar, so those two calls need the
	 * view to be built with a FragmentActivity context.
	 */
	private Context mcontext;

	/**
	 * Fed every touch by TalrifenContainer.onTouchEvent; its GestureListener does most of the
	 * forwarding to native.
	 */
	protected GestureDetector detector = null;
	
	/**
	 * Full-size child added after the renderer, so it is drawn above it; its onTouchEvent returns
	 * false, so a touch that reaches it continues to the views underneath.
	 */
	public class DummyView extends View {
		public DummyView(Context context)
		{
			super(context);
		}
		public DummyView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}
		public DummyView(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}
		@Override
		public boolean onTouchEvent(MotionEvent e) {
			return false;
		}
	}	
	/**
	 * The surface the native side draws into. It never consumes touches, so they reach
	 * TalrifenContainer.onTouchEvent.
	 */
	protected class TalrifenSurfaceView extends SurfaceView 
	{
		/**
		 * Back reference set by initView; onMeasure dereferences renderer.container, so initView
		 * has to run before the first measure pass.
		 */
		private TalrifenRenderer renderer;
		/**
		 * Created only when SystemManager reports accessibility on and the SDK is 16 or later;
		 * otherwise it stays null, and every caller that goes through getAccessibilityHelper
		 * checks for that.
		 */
		private TalrifenViewAccessHelper accessibilityHelper;
		public TalrifenSurfaceView(Context context)
		{
  	        super(context);
		}
		
	    public TalrifenSurfaceView(Context context, AttributeSet attrs)
		{
	    	super(context, attrs);
		}
	    
		public TalrifenSurfaceView(Context context, AttributeSet attrs, int defStyle) 
		{
			super(context, attrs, defStyle);	
		}

		
		protected void initView(TalrifenRenderer renderer) 
		{
			this.renderer = renderer;
			
			/****************************************************************
			 * Be able to access TalrifenView using TalkBack on Talrifen window
			 ****************************************************************/
			if (SystemManager.getAccessbilityStatus() && Build.VERSION.SDK_INT >= 16) 
			{
				accessibilityHelper = new TalrifenViewAccessHelper(this);
				ViewCompat.setAccessibilityDelegate(this, accessibilityHelper);
			}
		}

		/**
		 * Lets the surface grow taller than the space offered so the ScrollView can scroll it. For
		 * AT_MOST or UNSPECIFIED specs, once the container has a size, the current width still
		 * equals the spec width and the container is taller than the spec height plus the
		 * navigation bar size, the container's width and height are taken. Example: spec
		 * 1080x1700, current width 1080, container 1080x2400, bar 126: 2400 > 1826, so it measures
		 * 1080x2400.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	
			// getting width and height mode
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			int w = this.getWidth();
			int h = this.getHeight();
			
			int rw = renderer.container.getWidth();
			int rh = renderer.container.getHeight();
			
			int navigationbarsize = SystemManager.getNavigationBarSize();
			// Falls back to 100 px when SystemManager returns zero or a negative size.
			if(navigationbarsize <= 0) navigationbarsize = 100;
			
			// An UNSPECIFIED spec of size 0 carries no information, so the current laid-out size
			// is used instead.
			if (widthMode == MeasureSpec.UNSPECIFIED && width == 0) width = w;
			if (heightMode == MeasureSpec.UNSPECIFIED && height == 0) height = h;
			switch(widthMode) {
				case MeasureSpec.UNSPECIFIED:
				case MeasureSpec.AT_MOST:	
					if(rw != 0 && w == width)
					{
						if(rh > height+navigationbarsize)
							width = rw;
					}
					break;
			}
			switch(heightMode) {
				case MeasureSpec.UNSPECIFIED:
				case MeasureSpec.AT_MOST:	
					if(rh != 0 && w == width)
					{
						if( rh > height+navigationbarsize)
							height = rh;
					}
					break;
			}
			// Overrides the size that super.onMeasure stored.
			setMeasuredDimension(width, height);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) 
		{
			return false;
		}

		/**
		 * Returns null when initView has not been called.
		 */
		public TalrifenView getMainView()
		{
			if(renderer != null) return renderer.talrifenView;
			return null;
		}
    }

    protected class TalrifenContainer extends FrameLayout
    {
    	protected TalrifenSurfaceView surfaceView;
    	protected TalrifenRenderer renderer;
    	/**
    	 * Gap between the screen size and this container's size, recomputed in onSizeChanged;
    	 * spaceHeight also includes the navigation bar and is used by onMeasure.
    	 */
    	private int spaceWidth = 0;
    	private int spaceHeight = 0;    	
    	
    	/**
    	 * Distance a pointer has to move before onInterceptTouchEvent treats it as a scroll; read
    	 * from ViewConfiguration in initContainer.
    	 */
    	private int touchSlop = 0;
    	/**
    	 * -1 means no pointer is tracked; set on ACTION_DOWN and cleared on UP or CANCEL.
    	 */
    	private int activePointerId = -1;    	
    	/**
    	 * Position at ACTION_DOWN. It is not updated on MOVE, so each drag distance is measured
    	 * from the down point.
    	 */
    	private int lastMotionX = 0;
    	private int lastMotionY = 0;
    	/**
    	 * True between a DOWN and the following UP or CANCEL. sendMotionEvent and sendGestureEvent
    	 * also read it, and turn a MOVE that arrives while it is false into a DOWN before setting
    	 * it.
    	 */
    	private boolean startedTouchEvent = false;
    	
		public TalrifenContainer(Context context)
		{
  	        super(context);
		}
		
	    public TalrifenContainer(Context context, AttributeSet attrs)
		{
	    	super(context, attrs);
		}
	    
		public TalrifenContainer(Context context, AttributeSet attrs, int defStyle) 
		{
			super(context, attrs, defStyle);	
		}
		
		/**
		 * Must run before the container is measured or touched, because it creates the surface
		 * view that onMeasure, sendMotionEvent and getAccessibilityHelper read.
		 */
		protected void initContainer(TalrifenRenderer renderer)
		{
			this.renderer = renderer;
			
			// The surface is the first child, filling the container from the top-left corner.
			this.surfaceView = new TalrifenSurfaceView(getContext());
			this.surfaceView.initView(renderer);
			
			FrameLayout.LayoutParams containerLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			containerLayout.gravity = Gravity.LEFT | Gravity.TOP;			
			addView(this.surfaceView, containerLayout);			
			
			final ViewConfiguration vc = ViewConfiguration.get(getContext());
            touchSlop = vc.getScaledTouchSlop();
		}
		
		/**
		 * On a real size change, records the gap to the screen and reports the new size to native
		 * through resize. Example: screen 1080x1920, container 1080x1500, bar 126 gives spaceWidth
		 * 0 and spaceHeight 546. resize throws for a zero or negative size, and that is caught
		 * here.
		 */
		@Override
    	protected void onSizeChanged(int w, int h, int oldw, int oldh)
    	{
    		if (w != oldw || h != oldh)
    		{
    			try 
				{
					// Entries 0 and 1 are subtracted from the new width and height respectively.
					int[] screensize = SystemManager.getScreenInfo();
					
					spaceWidth = screensize[0] - w;
					spaceHeight = (screensize[1]-h) + SystemManager.getNavigationBarSize();
					
					Rect rect = new Rect(0, 0, w, h);
					renderer.talrifenView.resize(rect);
				} 
				catch (TalrifenWindowException e) 
				{
					e.printStackTrace();
				}
    		}    		
    	}
    	
    	/**
    	 * Height is kept larger than the spec in two cases. First, the current width equals the
    	 * spec width and the current height exceeds the spec height plus the navigation bar.
    	 * Second, the current height plus spaceHeight equals the spec width, and then the current
    	 * width minus spaceHeight is used. Example: w 1920, h 534, spaceHeight 546, spec 1080 wide
    	 * and 900 high: 534+546 = 1080 and 1920-546 = 1374 > 900, so height becomes 1374.
    	 */
    	@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	
			// getting width and height mode
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			int w = this.getWidth();
			int h = this.getHeight();
			
			int navigationbarsize = SystemManager.getNavigationBarSize();
			// Same 100 px fallback as the surface view's onMeasure.
			if(navigationbarsize <= 0) navigationbarsize = 100;
			
			if (widthMode == MeasureSpec.UNSPECIFIED && width == 0) width = w;
			if (heightMode == MeasureSpec.UNSPECIFIED && height == 0) height = h;
			switch(widthMode) {
				case MeasureSpec.UNSPECIFIED:
				case MeasureSpec.AT_MOST:	
					if(height != 0 && w == width)
					{
						if( h > height+navigationbarsize)
							width = w;
					}
					break;
			}
			switch(heightMode) {
				case MeasureSpec.UNSPECIFIED:
				case MeasureSpec.AT_MOST:	
					if(height != 0 && w == width && h > height+navigationbarsize)
					{
						height = h;
					}
					else if(height != 0 && h+spaceHeight == width && (w-spaceHeight) > height)
					{
						height = w-spaceHeight;
					}

					break;
			}
			setMeasuredDimension(width, height);
		}
    	
    	/**
    	 * Hit test in this container's coordinates with half-open bounds: a child spanning 0 to
    	 * 100 contains x 99 but not x 100. A child that is not VISIBLE never matches.
    	 */
    	private boolean inChild(View view, int x, int y) 
    	{
    		if (view.getVisibility() != View.VISIBLE) return false;
    		if( y >= view.getTop() && y < view.getBottom() && x >= view.getLeft() && x < view.getRight())
    			return true;
    		return false;
    	}
    	
		/**
		 * Decides whether the container takes a gesture away from its children. A touch on a
		 * visible selection handle is never taken. On a MOVE past touchSlop, the children under
		 * the finger are checked vertically first and horizontally only if the vertical check did
		 * not intercept. A web view at the matching edge or packed, or a plugin view that cannot
		 * scroll that way, makes the container intercept, so the rest of the gesture goes to
		 * onTouchEvent and on to native.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) 
		{
			final int action = ev.getAction() & MotionEvent.ACTION_MASK;
			int childSize = 0;
			boolean interceptTouchEvent = false;
			
			boolean selection = false;
			
			View[] selectionhandles = {
				TalrifenView.this.selectionHandles.getSelectionHandleCenter(), 
				TalrifenView.this.selectionHandles.getSelectionHandleLeft(), 
				TalrifenView.this.selectionHandles.getSelectionHandleRight()
			};

			for(View handle : selectionhandles)
			{
				// A handle that SelectionHandles returns as null is skipped.
				if(handle == null) continue;
				if(handle.getVisibility() == View.VISIBLE)
				{
					float x = ev.getX();
					float y = ev.getY();
					
					if( inChild(handle, (int)x, (int)y) )
					{
						selection = true;
						interceptTouchEvent = false;
						break;
					}
				}
			}
			
			// Returning false here leaves the event to the handle view underneath.
			if(selection) return interceptTouchEvent;

    	    switch (action) 
    	    {
				case MotionEvent.ACTION_DOWN:
				{
    	            // The id of the first pointer is kept, so a multi-touch gesture is tracked by
    	            // that finger even if its index changes.
    	            activePointerId = ev.getPointerId(0);
    	            lastMotionX = (int) ev.getX();
    	            lastMotionY = (int) ev.getY();					
					break;
				}
    	    	case MotionEvent.ACTION_CANCEL:
    	    	case MotionEvent.ACTION_UP:
    	    	{
    	    		activePointerId = -1;
    	    		break;
    	    	}
    	    	case MotionEvent.ACTION_MOVE:
    	    	{
    	    		// With no DOWN seen since the last UP or CANCEL there is no reference point,
    	    		// so nothing is intercepted.
    	    		if (activePointerId == -1) break;
    	    		
    	    		int pointerIndex = ev.findPointerIndex(activePointerId);
    	    		// The tracked pointer is not part of this event.
    	    		if (pointerIndex < 0) break;
    	    		
    	    		int x = (int) ev.getX(pointerIndex);
    	    		int y = (int) ev.getY(pointerIndex);
    	    		int xDiff = lastMotionX - x;
    	    		// Positive values mean the finger moved up or left. Example: down at y 500,
    	    		// now at 460 gives yDiff 40; with a slop of 16 that counts as vertical
    	    		// scrolling.
    	    		int yDiff = lastMotionY - y;
   					
    	    		if (Math.abs(yDiff) > touchSlop) // vertial scrolling
    	    		{
    	    			childSize = this.getChildCount();
    	    			
						for(int i = 0; i < childSize; i++)
						{
							View child = this.getChildAt(i);
							if(!inChild(child, x, y)) continue;

							if (child instanceof TalrifenPluginView) 
							{
								long nx = ((TalrifenPluginView)child).getHandle();
								// A plugin whose native element cannot scroll in this direction is
								// skipped, so the plugin checks below only see elements that can
								// scroll.
								if (!TalrifenElementUtils.canScrollVertically(nx, yDiff, true))  {
									continue;
								}
							}

							if (child instanceof TalrifenWebView2) 
							{
								TalrifenWebView2 webbrowser =  (TalrifenWebView2) child;
								// A finger moving up while the web view is already at its bottom,
								// or down while at its top, cannot scroll it further, so the
								// container takes the gesture.
								if(yDiff >= 0 && webbrowser.isEdgeBottom()) 
								{
	    							interceptTouchEvent = true;
	    							break;
								}
								if(yDiff <= 0 && webbrowser.isEdgeTop())
								{
	    							interceptTouchEvent = true;	    							
	    							break;
	    						}
    							if (((TalrifenWebView2) child).isPacked()) 
    							{
    								interceptTouchEvent = true;
	    							break;
    							}
	    					} 
							else if (child instanceof TalrifenPluginView) 
							{
	    						// View.canScrollVertically needs API 14; on older systems the scan
	    						// stops without intercepting.
	    						if (Build.VERSION.SDK_INT < 14) 
	    							break;	    						
	    						// The native element can scroll but the Android view itself
	    						// cannot, so the container takes the move.
	    						if (!child.canScrollVertically(yDiff)) 
	    						{
	    			    			interceptTouchEvent = true;
	    							break;
	    						}
	    					}
    					}
    	    		}
    	    		
    	    		// A vertical intercept already decided the gesture, so the horizontal check is
    	    		// skipped.
    	    		if (interceptTouchEvent) break;
    	    		if (Math.abs(xDiff) > touchSlop) // horizental scrolling
    	    		{
    	    			childSize = this.getChildCount();
    	    			
						for(int i = 0; i < childSize; i++)
						{
							View child = this.getChildAt(i);
							if(!inChild(child, x, y)) continue;

							if (child instanceof TalrifenPluginView) 
							{
								long nx = ((TalrifenPluginView)child).getHandle();
								// Same filter as the vertical case, using xDiff with
								// canScrollHorizontally.
								if (!TalrifenElementUtils.canScrollHorizontally(nx, xDiff, true))  {
									continue;
								}
							}
							if(child instanceof TalrifenWebView2)
							{
								TalrifenWebView2 webbrowser =  (TalrifenWebView2) child;
								// A finger moving left at the right edge, or right at the left
								// edge, makes the container take the gesture.
								if(xDiff >= 0 && webbrowser.isEdgeRight())
								{
									interceptTouchEvent = true;
									break;
								}

								if(xDiff <= 0 && webbrowser.isEdgeLeft())
								{
									interceptTouchEvent = true;
									break;
								}							

								if (webbrowser.isPacked()) 
								{
									interceptTouchEvent = true;
									break;
								}
							}
							else if (child instanceof TalrifenPluginView) 
	    					{
	    						// View.canScrollHorizontally also needs API 14.
	    						if (Build.VERSION.SDK_INT < 14) break;	    						
	    						if (!child.canScrollHorizontally(xDiff)) 
	    						{
	    			    			interceptTouchEvent = true;
	    							break;
	    						}
	    					}
						}
    	    		}
    	    		
    	    		break;
    	    	}
    		}  
    		
			return interceptTouchEvent;
		}
		
		/**
		 * Gets every touch the container handles. It commits any IME composition, updates window
		 * focus, lets the accessibility helper react, runs the gesture detector (whose listener
		 * forwards most events), forwards the rest directly, and passes the event to the selection
		 * handles. It always returns true so the container keeps receiving the whole gesture.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Read before the detector runs, because the listener calls setAction on the event and
			// can change its action.
			final int action = event.getAction()&MotionEvent.ACTION_MASK;
            final int touchPointerCount = event.getPointerCount();
            
 			KeypadManager.getInstance().forceFinishIfComposing();

 			TalrifenWindowManager.getInstance().updateFocus(renderer.talrifenView, event);

			if (getAccessibilityHelper() != null) 
			{
				getAccessibilityHelper().performActionForVirtualViewId(0, 0, null);

				if (event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					// With accessibility on, a cancelled touch is turned into an UP at 0,0 so the
					// code below treats it as a normal end.
					event.setAction(MotionEvent.ACTION_UP);
					event.setLocation(0, 0);
				}
			}

			// The detector returns true for an UP it turns into a single tap, fling or double tap,
			// and those callbacks already forwarded an UP. An UP or CANCEL it did not handle, such
			// as the end of a slow drag, is sent here instead. Events with more than one pointer
			// are forwarded whatever the detector returned.
			if ((TalrifenView.this.detector.onTouchEvent(event) == false && ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) || touchPointerCount > 1) 
			{	
				// Native receives an UP instead of a CANCEL.
				if(action == MotionEvent.ACTION_CANCEL) event.setAction(MotionEvent.ACTION_UP);
				renderer.talrifenView.sendMotionEvent(event);
			}

			// Lets the handles follow the touch after native has been told about it.
			renderer.talrifenView.selectionHandles.parentEvent(event);
            
            switch(action)
            {
            	case MotionEvent.ACTION_DOWN: 
            	{
            		startedTouchEvent =  true;
            		break;
            	}            	
            	case MotionEvent.ACTION_CANCEL:				
				case MotionEvent.ACTION_UP: 
				{
					activePointerId = -1;
					startedTouchEvent = false;
					break;
				}
            }
			return true;
		}
		
		@Override
		protected boolean dispatchHoverEvent(MotionEvent event)
		{
			// Hover events are what accessibility touch exploration sends.
			Log.d(LOG_TAG, "dispatchHoverEvent");
			if (getAccessibilityHelper() != null) 
			{
				getAccessibilityHelper().dispatchHoverEvent(event);
				// After the helper processes the hover, the window manager is asked to give
				// accessibility focus to this window's handle; super still dispatches the event.
				TalrifenWindowManager.getInstance().requestAccessibilityFocus(TalrifenView.this.getHandle());
			}
			return super.dispatchHoverEvent(event);
		}

		public TalrifenView getMainView()
		{
			if(renderer != null) return renderer.talrifenView;
			return null;
		}
		
		/**
		 * Returns null before initContainer has run.
		 */
		public TalrifenSurfaceView getSurfaceview()
		{
			if(surfaceView != null) return surfaceView;
			return null;
		}
		
		/**
		 * Null when accessibility was off or the SDK was below 16 when the surface view was set
		 * up.
		 */
		public TalrifenViewAccessHelper getAccessibilityHelper() 
		{
			if(surfaceView != null) return surfaceView.accessibilityHelper;
			return null;
		}
	}
	
	/**
	 * Scrolls the container when the surface is taller than the window, and receives the surface
	 * holder callbacks that hand the Surface to native.
	 */
	public class TalrifenRenderer extends ScrollView implements SurfaceHolder.Callback2
	{
		protected TalrifenView talrifenView;
		
		protected TalrifenContainer container;
		/**
		 * Same touchSlop, pointer id and down-position tracking as the container, but used to
		 * decide whether the ScrollView itself may scroll.
		 */
		private int touchSlop = 0;
    	private int activePointerId = -1;    	
    	private int lastMotionX = 0;
    	private int lastMotionY = 0;
        
		public TalrifenRenderer(Context context) {
			super(context);
		}		
		public TalrifenRenderer(Context context, AttributeSet attrs)	{
			super(context, attrs);
		}		
		public TalrifenRenderer(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}		
		
		/**
		 * Configures scrolling, builds the container (and with it the surface view), sets the
		 * pixel format, then registers this renderer as the holder callback. Without that
		 * registration surfaceChanged never runs and native never gets the Surface from there.
		 */
		protected void initRenderer(TalrifenView talrifenView) 
		{
			this.talrifenView = talrifenView;
			
			final ViewConfiguration vc = ViewConfiguration.get(this.getContext());
	        this.touchSlop = vc.getScaledTouchSlop();
	        
			this.setFillViewport(true);
			this.setSmoothScrollingEnabled(true);
			this.setVerticalScrollBarEnabled(true);
			this.setScrollbarFadingEnabled(true);
			this.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);

			container = new TalrifenContainer(getContext());
			container.initContainer(this);
			
			SurfaceHolder holder = container.surfaceView.getHolder();
			if(TalrifenView.firstView) 
			{
				// Below API 14 the first view uses RGBX_8888, an opaque format; every other case
				// uses RGBA_8888.
				if(Build.VERSION.SDK_INT >= 14)
					holder.setFormat(PixelFormat.RGBA_8888);
				else
					holder.setFormat(PixelFormat.RGBX_8888);
				
				TalrifenView.firstView = false;
			}
			else 
			{
				holder.setFormat(PixelFormat.RGBA_8888);
			}
			holder.addCallback(this);
			
			FrameLayout.LayoutParams containerLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			containerLayout.gravity = Gravity.LEFT | Gravity.TOP;
			this.addView(container, containerLayout);
			
		}
		
		/**
		 * Null-unsafe: container is null until initRenderer runs.
		 */
		protected SurfaceView getSurfaceView()
		{
			return container.surfaceView;
		}
		
		/**
		 * Reacts to the window resizing, typically when the keypad opens or closes. With
		 * accessibility on, it restores edit focus after a large height increase and resets the
		 * helper's scroll on a width change. It then either repositions plugins, scrolls back to
		 * the top, or scrolls the focused element into view.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) 
		{
			if(container != null && container.surfaceView != null) 
			{
				if(container.getAccessibilityHelper() != null) 
				{
					final int difference_h = h-oldh;
					// A height increase of more than 200 px while the keypad toggle is set, such
					// as oldh 1000 to h 1700 (700 px), restores accessibility focus to the edit
					// field and clears the toggle.
					if( talrifenView.keypadManager.getToggle() && difference_h >  200 )
					{
						container.getAccessibilityHelper().setRestoreEditFocus(true);
						container.getAccessibilityHelper().requestAccessibilityFocus();
						
						talrifenView.keypadManager.setToggle(false);
					}

					// oldw is 0 on the first layout, which is not treated as a width change.
					if(oldw != 0 && w != oldw)
					{
						container.getAccessibilityHelper().resetScroll();
					}
				}

				// The renderer covers the whole surface, so nothing needs scrolling and only the
				// plugin views are repositioned.
				if (this.getWidth() >= container.surfaceView.getWidth() && this.getHeight() >= container.surfaceView.getHeight()) 
				{
					TalrifenView.this.updatePluginView();
				}
				else if (container == null || container.surfaceView == null || this.getHeight() == container.surfaceView.getHeight())
				{	
					// Same height as the surface means no vertical scroll range, so the view
					// returns to the top.
					TalrifenView.this.renderer.smoothScrollTo(this.getScrollX(), 0);
				}
				else
				{
					int scroll_y = 0;
					// The renderer is shorter than the surface; nothing is scrolled when no
					// element is focused (handle 0).
					long target = TalrifenElementUtils.getFocusedElementHandle(TalrifenView.this.getHandle());
					if(target != 0)
					{
						Rect rect = TalrifenElementUtils.getRealBoundRect(target);
						// Keeps the focused element at or above two thirds of the visible height,
						// with integer division. Example: height 900 gives 600; rect.top 1000
						// gives scroll_y 400, capped at surface height minus 900 (600 for a 1500
						// px surface), so 400 stays. If the element is already above that line, it
						// scrolls to 0.
						if(rect != null && rect.top > (this.getHeight()/3*2))
						{
							scroll_y = rect.top - (this.getHeight()/3*2);
							
							if (scroll_y > container.surfaceView.getHeight()-this.getHeight()) 
								scroll_y = container.surfaceView.getHeight()-this.getHeight();
						}
						
						TalrifenView.this.renderer.smoothScrollTo(this.getScrollX(), scroll_y);						
					}
				}
			}
			
			// While the soft keypad is visible, the keypad manager updates its keypad name on
			// every resize.
			if(talrifenView.keypadManager != null && TalrifenView.this.isVisibleSoftInputKeypad()){				
				talrifenView.keypadManager.setKeypadName();
			}
			super.onSizeChanged(w, h, oldw, oldh);
		}
		
		/**
		 * Hands a drag to the container instead of scrolling when the focused native element can
		 * itself scroll in that direction. When there is no scroll range on either axis it behaves
		 * as a plain ScrollView. The vertical check runs first, and the horizontal one only if the
		 * vertical range is 0 or the vertical move is within slop.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) 
		{	
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			
			final int hrscrollrange = computeHorizontalScrollRange()-computeHorizontalScrollExtent();
			final int vrscrollrange = computeVerticalScrollRange()-computeVerticalScrollExtent();
			
			if (hrscrollrange == 0 && vrscrollrange == 0) return super.onInterceptTouchEvent(event);
			
			boolean interceptTouchEvent = false;

    	    switch (action) 
    	    {
				case MotionEvent.ACTION_DOWN:
				{
    	            int pointerIndex = event.getPointerId(0);
    	            activePointerId = pointerIndex;
    	            lastMotionX = (int) event.getX();
    	            lastMotionY = (int) event.getY();
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
    	    		if (activePointerId == -1) break;
    	    		
    	    		int pointerIndex = event.findPointerIndex(activePointerId);
    	    		if (pointerIndex < 0) break;
    	    		
    	    		int x = (int) event.getX(pointerIndex);
    	    		int y = (int) event.getY(pointerIndex);
    	    		
   					int xDiff = lastMotionX - x;
   					int yDiff = lastMotionY - y;
   					
    	    		if(vrscrollrange > 0 && Math.abs(yDiff) > touchSlop) // vertial scrollRange > 0
    	    		{
    	    			long focusEl = TalrifenElementUtils.getFocusedElementHandle(TalrifenView.this.renderer.talrifenView.getHandle());
        				if (TalrifenElementUtils.canScrollVertically(focusEl, yDiff, true) == true) 
        					interceptTouchEvent = true;
    	    		}
    	    		else if(hrscrollrange > 0 && Math.abs(xDiff) > touchSlop) // horizental scrollRange > 0
    	    		{
    	    			long focusEl = TalrifenElementUtils.getFocusedElementHandle(TalrifenView.this.renderer.talrifenView.getHandle());
    	    			if (TalrifenElementUtils.canScrollHorizontally(focusEl, xDiff, true) == true) 
    						interceptTouchEvent = true;
    	    		}
    	    		break;
    	    	}
    		}
    		
    		// Turn over that to container when I hope scrolling
    		if (interceptTouchEvent) 
    		{
    			// requestDisallowInterceptTouchEvent also propagates up to this ScrollView, so for
    			// the rest of the gesture neither the container nor the renderer intercepts, and
    			// the move reaches the child under the finger.
    			container.requestDisallowInterceptTouchEvent(true);
    			return false;
    		}
			
			return super.onInterceptTouchEvent(event);			
		}
		
		/**
		 * Lets ScrollView scroll the content, but always reports false upward after doing so.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			
            switch(action)
            {
            	case MotionEvent.ACTION_UP:
            	case MotionEvent.ACTION_CANCEL:            		
            	{
					activePointerId = -1;
            		break;
            	}
            }
            
			super.onTouchEvent(event);
			
			return false;			
		}
		
	    /**
	     * Passes the holder's current Surface to native after it is created and after every format
	     * or size change; surfaceCreated stays empty because a surfaceChanged call follows
	     * creation.
	     */
	    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	    {
	    	talrifenView.setSurface(holder.getSurface());
	    }

	    public void surfaceCreated(SurfaceHolder holder) 
	    {	    	
	    }

	    public void surfaceDestroyed(SurfaceHolder holder) 
	    {	    	
	    	// Null tells native that the surface is gone, before the platform destroys it.
	    	talrifenView.setSurface(null);
	    }

		/**
		 * Skips the native redraw once setDestoryed(true) has been called.
		 */
		public void surfaceRedrawNeeded(SurfaceHolder holder) 
		{
			if(talrifenView.isDestoryed() == false)
				talrifenView.drawWindow(null);
		}
	}

	/**
	 * Every constructor ends in initPlatformView, so the view tree exists before the caller can
	 * use the view.
	 */
	public TalrifenView(Context context) 
	{
		super(context);
		initPlatformView(context);
	}

	public TalrifenView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initPlatformView(context);
	}
	
	public TalrifenView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initPlatformView(context);
	}
	
    /**
     * Builds the whole view tree in drawing order: renderer (with container and surface), then the
     * pass-through DummyView, then the three selection-handle images, which are added last so they
     * are drawn on top. It also creates the gesture detector, key map, keypad manager and
     * clipboard menu that the input paths use.
     */
    protected void initPlatformView(Context context)
	{
    	mcontext = context;
    	
    	this.detector = new GestureDetector(this.getContext(), new GestureListener(this));
    	
		this.keyMap = KeyCharacterMap.load(KeyCharacterMap.FULL);
		
		this.keypadManager = new KeypadManager(context, this);
		this.clipboardContextMenu = new ClipboardContextMenu(context, this);
		
		this.renderer = new TalrifenRenderer(context);
		this.renderer.initRenderer(this);
		
		FrameLayout.LayoutParams talrifenViewLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		talrifenViewLayout.gravity = Gravity.LEFT | Gravity.TOP;
		this.addView(this.renderer, talrifenViewLayout);

		DummyView dummyView = new DummyView(this.getContext());
		FrameLayout.LayoutParams dummyLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		this.addView(dummyView, dummyLayout);

		// Selection handles must exist before any touch reaches
		// TalrifenContainer.onInterceptTouchEvent, which reads them.
		initSelectionHandles();
		// At this point handle is still 0 because setup has not yet run, and there is no motion
		// event.
		TalrifenWindowManager.getInstance().updateFocus(this, null);

		this.addView(getSelectionHandleCenter());
		this.addView(getSelectionHandleLeft());
		this.addView(getSelectionHandleRight());
	}

	/**
	 * Turns detector callbacks into a normalised down, move and up stream for native: each
	 * callback sets the action it represents on the event and forwards it. Double tap and long
	 * press are additionally sent as gesture events with numeric gesture types.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		protected TalrifenView talrifenView;

		protected GestureListener(TalrifenView talrifenView)
		{
			super();
			this.talrifenView = talrifenView;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			// onDoubleTapEvent also fires for the DOWN and MOVE of the second tap; only its UP is
			// forwarded as a motion event, while the gesture event below is sent for each of them.
			if(e.getAction() == MotionEvent.ACTION_UP)
			{
				e.setAction(MotionEvent.ACTION_UP);
				talrifenView.sendMotionEvent(e);
			}

			// Returning true makes the container skip its own forwarding of this UP.
			talrifenView.sendGestureEvent(e, 4353);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			// A long press sends only the gesture event; the motion stream is closed later by the
			// UP the container forwards.
			talrifenView.sendGestureEvent(e, 4354);
			super.onLongPress(e);
		}

		/**
		 * The detector calls onFling on the UP that ends a fast drag; e2 is forwarded as that UP,
		 * the velocities are ignored, and returning true stops the container from sending it a
		 * second time.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			boolean result = false;
            e2.setAction(MotionEvent.ACTION_UP);
            talrifenView.sendMotionEvent(e2);
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			// Forwards every DOWN; the returned value does not matter to the container, which
			// checks the detector's result only for UP and CANCEL.
			e.setAction(MotionEvent.ACTION_DOWN);
			talrifenView.sendMotionEvent(e);
			return true;
		}

		/**
		 * Only moves beyond the detector's own touch slop reach this callback, so small moves
		 * right after DOWN are not forwarded.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			e2.setAction(MotionEvent.ACTION_MOVE);
			talrifenView.sendMotionEvent(e2);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			// A quick tap ends here and its UP is forwarded; returning true keeps the container
			// from forwarding it again.
			e.setAction(MotionEvent.ACTION_UP);
			talrifenView.sendMotionEvent(e);
			return true;
		}
	}
	
	public TalrifenRenderer getRenderer()
	{
		return renderer;
	}

	/**
	 * Also installs the handle event wiring with this view as the receiver of handle drags and
	 * moves.
	 */
	private void initSelectionHandles() 
	{
        this.selectionHandles = new SelectionHandles(this.getContext());
        this.selectionHandles.setupHandlesEvent(this);
    }

	/**
	 * Forwards the drag state of the center handle to native on the calling thread.
	 */
	public void selectionHandleCenterDragging(boolean enable)
	{
		sendSelectionHandleCenterDragging(enable);
	}

	public void selectionHandleMovedPos(int x, int y, int type)
	{
		sendSelectionHandleMovedPos(x, y, type);
	}

	public SelectionHandles getSelectionHandles() {
		return this.selectionHandles;
	}

	public ImageView getSelectionHandleCenter() {
		return this.selectionHandles.getSelectionHandleCenter();
	}

	public ImageView getSelectionHandleLeft() {
		return this.selectionHandles.getSelectionHandleLeft();		
	}
	
	public ImageView getSelectionHandleRight() {
		return this.selectionHandles.getSelectionHandleRight();		
	}

	public ClipboardContextMenu getClipboardContextMenu()
	{
		return this.clipboardContextMenu;
	}
	
	/**
	 * Updates the caret marker only while the soft keypad is visible; otherwise the center handle
	 * is hidden unless it is already GONE.
	 */
	public void caretInfoNotification(int x, int y, int h, boolean bMultiline)
	{
		if(isVisibleSoftInputKeypad()) {
			this.selectionHandles.updateMiddleMarker(x, y, h, bMultiline);
		}else{
			if(this.selectionHandles.getSelectionHandleCenter().getVisibility() != View.GONE){				
				this.selectionHandles.setVisibilitySelectionHandleCenter(false);
			}
		}
	}
	
	public void selectionInfoNotification(int x, int y, int x2, int y2, int h, boolean bMultiline)
	{
		// Read before enabling, so the clipboard menu is shown only when a selection starts and
		// not on every later update during a drag.
		boolean bPrevActive = this.selectionHandles.isEnabledSelectionHandle();
		this.selectionHandles.setEnableSelectionHandleLeftRight(true);
	    this.selectionHandles.updateSelectionHandle(x, y, x2, y2, h, bMultiline);	  
	    if(!bPrevActive){	    	
	    	showClipboard(true, this.clipboardContextMenu.isPassword());
	    }
	}
	
	/**
	 * Runs on the UI thread because the handles are views. Type 0 hides the center handle, type 3
	 * the left and right handles, and any other value all three. In every case an open clipboard
	 * menu is closed.
	 */
	public void hideSelectionHandles(final int type)
	{
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (type == 0) {
					TalrifenView.this.selectionHandles.setEnableSelectionHandleCenter(false);
					TalrifenView.this.selectionHandles.setVisibilitySelectionHandleCenter(false);
				} else if (type == 3) {
					TalrifenView.this.selectionHandles.setEnableSelectionHandleLeftRight(false);
					TalrifenView.this.selectionHandles.setVisibilitySelectionHandleLeft(false);
					TalrifenView.this.selectionHandles.setVisibilitySelectionHandleRight(false);
				} else {
					TalrifenView.this.selectionHandles.setEnableSelectionHandleCenter(false);
					TalrifenView.this.selectionHandles.setVisibilitySelectionHandleCenter(false);
					TalrifenView.this.selectionHandles.setEnableSelectionHandleLeftRight(false);
					TalrifenView.this.selectionHandles.setVisibilitySelectionHandleLeft(false);
					TalrifenView.this.selectionHandles.setVisibilitySelectionHandleRight(false);
				}

				if(TalrifenView.this.clipboardContextMenu.isVisible()){
					TalrifenView.this.clipboardContextMenu.close();
				}
			}
		});
	}

	/**
	 * Every key except Shift first commits any IME composition. Native key state is updated for
	 * every key. Back and Menu go to native as raw KeyEvents and are consumed. The other keys
	 * become imeAction calls with mode 256 and a numeric key code (Enter also sends mode 258) and
	 * are then passed to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean eventConsumed = false;

		if (keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT)
		{
			KeypadManager.getInstance().forceFinishIfComposing();
		}

		updateKeyState(event);
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
				eventConsumed = true;
				sendKeyEvent(event);
				break;
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				// Shift uses the three-argument imeAction, so no KeyEvent reaches native for it.
				imeAction(256, 16, 0);
				break;
			case KeyEvent.KEYCODE_ENTER:
				imeAction(256, 13, 0, event);
				imeAction(258, 13, 0, event);
				break;
			case KeyEvent.KEYCODE_DEL:
				imeAction(256, 8, 0, event);
				break;
			case KeyEvent.KEYCODE_FORWARD_DEL:
				imeAction(256, 46, 0, event);
				break;
			case KeyEvent.KEYCODE_ESCAPE:
				imeAction(256, 27, 0, event);
				break;
			case KeyEvent.KEYCODE_TAB:
				imeAction(256, 9, 0, event);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				imeAction(256, 38, 0, event);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				imeAction(256, 40, 0, event);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				imeAction(256, 37, 0, event);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				imeAction(256, 39, 0, event);
				break;
			case KeyEvent.KEYCODE_A :
			case KeyEvent.KEYCODE_C :
			case KeyEvent.KEYCODE_V :
			case KeyEvent.KEYCODE_X :

				if(event.isCtrlPressed()) {
					// getUnicodeChar(0) ignores meta state, so Ctrl+C still yields the letter. A
					// conversion result of 0 or 229 sends nothing.
					char c = (char)(event.getUnicodeChar(0));
					final int ascii = CustomBaseInputConnection.ascii2keycode(c);
					if (ascii != 0 && ascii != 229) imeAction(256, ascii, 0, event);
					break;
				}
				// without Ctrl the key is handled as a normal character
			default:
				// Keys without a character, for which getUnicodeChar returns 0, send nothing here
				// but still reach super.onKeyDown. A character is sent twice: once with mode 256
				// and the character as value, then with mode 258 and the character as key code.
				final int value = event.getUnicodeChar();
				if (value != 0) {
					imeAction(256, 0, value, event);
					imeAction(258, value, 0);
				}
		}

		if (eventConsumed) return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result = false;

		// Back with an active selection first cancels the native selection; the Back key itself is
		// still forwarded below.
		if (keyCode == KeyEvent.KEYCODE_BACK && selectionHandles.isEnabledSelectionHandle()) {
			nativeCancelSelectionText();
		}

		updateKeyState(event);

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
				result = true;
				sendKeyEvent(event);
				break;
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				// The release counterparts of onKeyDown use mode 257; Enter and ordinary
				// characters send a single call here instead of two.
				imeAction(257, 16, 0);
				break;
			case KeyEvent.KEYCODE_ENTER:
				imeAction(257, 13, 0, event);
				break;
			case KeyEvent.KEYCODE_DEL:
				imeAction(257, 8, 0, event);
				break;
			case KeyEvent.KEYCODE_FORWARD_DEL:
				imeAction(257, 46, 0, event);
				break;
			case KeyEvent.KEYCODE_ESCAPE:
				imeAction(257, 27, 0, event);
				break;
			case KeyEvent.KEYCODE_TAB:
				imeAction(257, 9, 0, event);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				imeAction(257, 38, 0, event);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				imeAction(257, 40, 0, event);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				imeAction(257, 37, 0, event);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				imeAction(257, 39, 0, event);
				break;
			case KeyEvent.KEYCODE_A :
			case KeyEvent.KEYCODE_C :
			case KeyEvent.KEYCODE_V :
			case KeyEvent.KEYCODE_X :
				if(event.isCtrlPressed()) {
					final char c = (char)(event.getUnicodeChar(0));
					final int ascii = CustomBaseInputConnection.ascii2keycode(c);
					if (ascii != 0 && ascii != 229) imeAction(257, ascii, 0, event);
					break;
				}
				// without Ctrl the key is handled as a normal character
			default:
				final int unit = event.getUnicodeChar();
				if (unit != 0) {
					imeAction(257, 0, unit, event);
				}
		}
		
		if (result) return true;
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Becoming visible triggers a native redraw of the window. Visibilityrun calls this method
	 * directly as well.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
		if(visibility == View.VISIBLE) {
			drawWindow(null);
		}
		
	}
	
	/**
	 * Returns 0 until setup has run.
	 */
	@Override
	public long getHandle() 
	{
		return this.handle;
	}	
	
	/**
	 * Bounds in the parent's coordinates, synchronized on this view like the other window getters.
	 */
	public synchronized Rect getRect() 
	{
		return new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
	}

	/**
	 * Absolute screen bounds. Example: a view at screen position (0, 63) sized 1080x1794 gives (0,
	 * 63, 1080, 1857).
	 */
	public synchronized Rect getScreenRect()
	{		
		int[] location = new int[2];
		this.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		
		Rect r = new Rect(x, y, this.getWidth()+x, this.getHeight()+y);
		Log.d(LOG_TAG, "ScreenRect left = " + r.left + ", top = " + r.top + ", right = " + r.right + ", bottom = " + r.bottom);
		return r;
	}
	
	/**
	 * Returns the holder's Surface whether or not it is currently valid.
	 */
	public synchronized Surface getSurface() 
	{
		Surface surface = null;
	
		surface = this.renderer.getSurfaceView().getHolder().getSurface();
		
		return surface;
	}
	
	public boolean isVisibility() 
	{
		return (this.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * A boolean overload separate from View.setVisibility(int): it posts the change to the UI
	 * thread and returns before the change is applied.
	 */
	public synchronized void setVisibility(final boolean visibility) throws TalrifenWindowException 
	{
		Log.d(LOG_TAG, "visibility = " + visibility);
		Visibilityrun runner = new Visibilityrun(this, visibility);		
		ThreadUtils.runOnUiThread(runner);
	}
	
	/**
	 * Applies a visibility change on the UI thread. Hiding also makes the view unfocusable, while
	 * showing leaves focusability unchanged.
	 */
	private class Visibilityrun extends Thread
	{
    	private TalrifenView view;
    	private boolean visibility;
    	private ConditionVariable condition;
    	
    	public Visibilityrun(TalrifenView targetView, boolean visibility)
    	{
    		this.view = targetView;
    		this.visibility = visibility;
    		this.condition = new ConditionVariable();
    	}
    	
		@Override
		public void run() 
		{
			if(visibility) 
			{
				view.setVisibility(View.VISIBLE);
				onVisibilityChanged(view, View.VISIBLE);
			} 
			else 
			{
				view.setFocusable(false);
				view.setVisibility(View.INVISIBLE);
				onVisibilityChanged(view, View.INVISIBLE);
			}
		}
		
		public ConditionVariable getCondition()
		{
			return condition;
		}
	}
	
	/**
	 * Must run before the window is used: it assigns the native handles, registers the view with
	 * TalrifenWindowManager and passes the holder's current Surface to native. A surface that
	 * already exists therefore reaches native without waiting for the next surfaceChanged.
	 */
	@Override
	public void setup(final long handle, final long parent_handle)
	{
		this.handle = handle;
		this.parentHandle = parent_handle;

		TalrifenWindowManager.getInstance().addWindow(this);

		if (this.renderer != null && renderer.container != null && renderer.container.surfaceView != null)
			setSurface(renderer.container.surfaceView.getHolder().getSurface());
	}
	
	@Override
	public void resize(final Rect rect) throws TalrifenWindowException 
	{
		Log.i(LOG_TAG, "resize <" + rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom + "> ("+ this.getHandle() +")" );
		
		// Zero or negative sizes are rejected with an exception. TalrifenContainer.onSizeChanged
		// catches it and only prints the trace.
		if(rect.width() <= 0 || rect.height() <= 0) 
			throw new TalrifenWindowException("invalid width or height");
		
		// Only width and height are sent; rect.left and rect.top are ignored. Example: Rect(0, 0,
		// 1080, 1500) sends 1080x1500.
		sendViewSize(rect.width(), rect.height());
	}

	/**
	 * Both steps run on the UI thread; updatePluginView posts its own work, so plugins move after
	 * this invalidate is requested.
	 */
	public void invalidateRect() throws TalrifenWindowException 
	{
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				TalrifenView.this.updatePluginView();
				TalrifenView.this.invalidate();
			}
		});
	}
	
	/**
	 * Walks the container's children on the UI thread and asks each TalrifenPluginView to update
	 * its position; a failing plugin only prints its trace and the loop continues. When called
	 * from renderer.onSizeChanged, the update runs after that method returns.
	 */
	public void updatePluginView()
	{
		ThreadUtils.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (TalrifenView.this.renderer == null || TalrifenView.this.renderer.container == null) return;
				int size = TalrifenView.this.renderer.container.getChildCount();
				for(int i=0; i < size; i++)
				{
					View view = TalrifenView.this.renderer.container.getChildAt(i);
					
					if (view == null) continue;
					if (view instanceof TalrifenPluginView)
					{
						TalrifenPluginView plugin = (TalrifenPluginView)view;
						if(plugin != null)
						{
							try 
							{
								plugin.updatePosition();
							} 
							catch (TalrifenPluginException e) 
							{
								e.printStackTrace();
							}
						}
					}
				}
			}			
		});
	}
	
	/**
	 * This window shows no map: the map getters return 0, false or null, and the setters and
	 * callMethod do nothing.
	 */
	@Override
	public int getMapViewMode() throws TalrifenWindowException {
		return 0;
	}
	public void callMethod(String[] args) throws TalrifenWindowException {
	}
	@Override
	public int getMapZoomLevel() throws TalrifenWindowException {
		return 0;
	}
	@Override
	public boolean isMapShowZoom() throws TalrifenWindowException
	{
		return false;
	}
	
	@Override
	public boolean isMapShowNavigator() throws TalrifenWindowException
			{
				return false;
			}

	@Override
	public boolean isMapShowCompass() throws TalrifenWindowException
	{
		return false;
	}
	@Override
	public void setCenterLocation(int mlat, int mlon) throws TalrifenWindowException
	{
	}
	@Override
	public int[] getCenterLocation() throws TalrifenWindowException
	{
		return null;
	}
	
	/**
	 * The menu opens 500 ms later on the UI thread, and nativeIsPreventClipboard is asked at that
	 * moment, not when the call is made.
	 */
	public void showClipboard(final boolean visibility, final boolean password)
	{
		postDelayed(
				new Runnable() {
					@Override
					public void run() {
						clipboardContextMenu.show(visibility, password, nativeIsPreventClipboard());
					}
				}, 500);
	}
	
	/**
	 * An empty string leaves the stored clip data unchanged; a null argument throws
	 * NullPointerException at the length check.
	 */
	public void setClipboard(String data) {
		if(data.length() > 0)
			clipboardContextMenu.setClipdata(data);			
	}
	
	public String getClipboard() {
		return clipboardContextMenu.getClipdata();
	}
	
	public boolean isVisibleClipboard() {
		return clipboardContextMenu.isVisible();
	}
	
	public void showSoftInputKeypad(boolean workedKeypad, int class_type, int imagetype)
	{
		// Without an explicit flag, whether the keyboard is shown follows workedKeypad.
		this.showSoftInputKeypad(workedKeypad, class_type, imagetype, workedKeypad);
	}
	
	public void showSoftInputKeypad(final boolean workedKeypad, final int class_type, final int imagetype, final boolean showKeyboard)
	{
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				showSoftInputKeypad_internal(workedKeypad, class_type, imagetype, showKeyboard);
			}
		});
	}

	/**
	 * Enabling the center handle here lets caretInfoNotification show the caret marker while the
	 * keypad is open.
	 */
	protected void showSoftInputKeypad_internal(final boolean workedKeypad, final int class_type, final int imagetype, final boolean showKeyboard)
	{
		keypadManager.showSoftInputKeypad(workedKeypad, class_type, imagetype, showKeyboard);
		this.selectionHandles.setEnableSelectionHandleCenter(true);
	}

	
	public boolean isVisibleSoftInputKeypad() {
		return keypadManager.isVisible();
	}

	public void resetSoftInputKeypad() { 
		ThreadUtils.runOnUiThread(new Runnable() 
        {
			@Override
			public void run() 
			{
				TalrifenView.this.keypadManager.resetSoftInputKeyboard();
			}
        }); 
	}	
	
	/**
	 * The composition accessors below all read the view's own keypadManager.
	 */
	public int[] getCompAttr() { return keypadManager.getCompAttr(); }
	
	public String getCompStr() { return keypadManager.getCompStr(); }
	
	public String getResultStr() { return keypadManager.getResultStr(); }
	
	public int getCursorPos() { return keypadManager.getCursorPos(); }

	public void completeCompositeChar(){ keypadManager.completeCompositeChar(); }
	
	/**
	 * Used by the key paths that carry no KeyEvent, such as Shift.
	 */
	@Override
	public void imeAction(int mode, int keycode, long value) {
		imeAction(mode, keycode, value, null);
	}

	public void imeAction(int mode, int keycode, long value, KeyEvent keyEvent) {
		// Typing hides the caret handle (type 0) when it is enabled.
		if(this.selectionHandles.isEnabledCenterHandle()) hideSelectionHandles(0);
		sendKeypadEvent(mode, keycode, value, keyEvent);
		// With accessibility on, each key action announces accessibility focus on this view again.
		if (SystemManager.getAccessbilityStatus() && Build.VERSION.SDK_INT >= 16)
		{
			sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
		}
	}

	/**
	 * Forwards the clipboard command and its buffer value to native on the calling thread.
	 */
	@Override
	public void clipboardAction(int value, long buffer) {
		sendOnCommand(value, buffer);		
	}
	
	/**
	 * The dialog is added under the tag "datePicker", which dismissCalendar uses to find it; the
	 * soft keypad is hidden as the picker opens.
	 */
	public void showCalendar(final String value) {
		ThreadUtils.runOnUiThread(new Runnable() 
        {
			public void run() 
			{					
				DialogFragment df = new TalrifenDatePicker(value);
				df.show(((FragmentActivity)mcontext).getSupportFragmentManager(), "datePicker");
				// hide keypad
				keypadManager.showSoftInputKeypad(false, 0, 0);
			}
        });
	}
	
	public void dismissCalendar() {
		ThreadUtils.runOnUiThread(new Runnable() 
        {
			public void run() 
			{
				// Nothing happens when no fragment with that tag is attached.
				Fragment frag = ((FragmentActivity)mcontext).getSupportFragmentManager().findFragmentByTag("datePicker");
				if ( frag != null ) {
					DialogFragment dismissDialog = new TalrifenDatePicker();
					dismissDialog = (DialogFragment)frag;
					dismissDialog.dismiss();
				}
			}
        });
	}
	
	/**
	 * The IME talks to the connection that keypadManager creates, which keeps composition state in
	 * that manager.
	 */
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return keypadManager.createInputConnection(outAttrs);
	}
	
	// private method
	private void setProperty(TalrifenView nexacroview)
	{
		// visible
		if(isVisibility()) 
		{
			// The given view takes this view's visible state; on the hidden path it is also
			// deactivated and made unfocusable.
			nexacroview.setVisibility(View.VISIBLE);
			onVisibilityChanged(nexacroview, View.VISIBLE);
		} 
		else 
		{
			nexacroview.setActivated(false);
			nexacroview.setFocusable(false);
			nexacroview.setVisibility(View.INVISIBLE);
			onVisibilityChanged(nexacroview, View.INVISIBLE);
		}
	}
	
	@Override
	public boolean isFocused() {
		return super.isFocused();
	}
	
	/**
	 * Without a motion event, focus is always requested, whatever focus says. With one, false
	 * clears focus and true requests it. For a top-level window, where handle equals parentHandle,
	 * true also notifies native through childToParentNotify with toFocused false.
	 */
	@Override
	public void setFocus(boolean focus, MotionEvent motion) 
	{
		if (motion == null)
		{
			setFocusableInTouchMode(true);
			requestFocus();
		}
		else 
		{
			if (focus == false)
			{
				Log.v(LOG_TAG, "TalrifenView_Focus Kill - HandleID: " + this.getHandle());
				setFocusableInTouchMode(false);
				clearFocus();
			}
			else if (focus == true)
			{
				Log.v(LOG_TAG, "TalrifenView_Focus Set - HandleID: " + this.getHandle());


				setFocusableInTouchMode(true);
				requestFocus();
				if (this.handle == this.parentHandle)
                {

                    this.childToParentNotify(false, motion, this.handle);
                }
			}
		}
	}
	
	/**
	 * Commits any IME composition, then sends native a focus event whose type is 43524 when
	 * toFocused is true and 43523 otherwise.
	 */
	@Override
	public void childToParentNotify(final boolean toFocused, final MotionEvent motionPoint, final long handle)
	{
		KeypadManager.getInstance().forceFinishIfComposing();
		if(toFocused == true) 
		{
			sendFocusEvent(43524, motionPoint, handle);
		} 
		else 
		{
			sendFocusEvent(43523, motionPoint, handle);
		}
	}
	
	@Override
	public void setAccessibilityFocus(boolean toFocused)
	{
		// Taking accessibility focus makes the view focusable and requests focus in the FOCUS_DOWN
		// direction; losing it only removes focusability.
		if(toFocused == true) 
		{
			this.setFocusable(true);
			this.setFocusableInTouchMode(true);
			this.requestFocus(FOCUS_DOWN);
		} 
		else 
		{
			this.setFocusable(false);
			this.setFocusableInTouchMode(false);
		}
	}

	public void accessibilityDrawFocusUI(Rect rect) {
	}

	/**
	 * The rect is ignored: postInvalidate invalidates the whole view and may be called from any
	 * thread.
	 */
	public void requestDraw(final Rect rect) throws TalrifenWindowException
	{
		this.postInvalidate();
	}	

	/**
	 * Reaches native on the platform thread 200 ms later.
	 */
	public void resetScroll(final String accessibilityFocusId)
	{
		ThreadUtils.postToPlatformThread(new Runnable()
		{
			@Override
			public void run() 
			{
				nativeResetScroll(accessibilityFocusId);
			}
		}, 200L);
	}

	/**
	 * Also used with null from surfaceDestroyed; every surface change reaches native on the
	 * platform thread in the order it was posted.
	 */
	private void setSurface(final Surface surface)
	{
		ThreadUtils.runOnPlatformThread(new Runnable()
		{
			@Override
			public void run() 
			{
				nativeSetSurface(surface);
			}
		});
	}

	/**
	 * Forwards a touch to native. The event is copied with MotionEvent.obtain because the runnable
	 * runs later, after the framework is done with the original; the copy is recycled after the
	 * native call. Coordinates are clamped to the surface: with a 1080 px wide surface, x -12
	 * becomes 0 and x 1100 becomes 1080.
	 */
	private void sendMotionEvent(MotionEvent ev)
	{		
		int action = ev.getAction()&MotionEvent.ACTION_MASK;

		final MotionEvent copiedEvent = MotionEvent.obtain(ev);
        
		float x = copiedEvent.getX();
		float y = copiedEvent.getY();
				
		if(x < 0) x = 0;
		if(x > renderer.container.surfaceView.getWidth()) x = renderer.container.surfaceView.getWidth();
		
		if(y < 0) y = 0;
		if(y > renderer.container.surfaceView.getHeight()) y = renderer.container.surfaceView.getHeight();
		
		if(x == copiedEvent.getX() && y == copiedEvent.getY());
		else copiedEvent.setLocation(x, y);
		
		// A MOVE that arrives before any DOWN, for example after a touch that started on another
		// view, is sent as a DOWN so native always sees a gesture start first.
		if(!renderer.container.startedTouchEvent && action == MotionEvent.ACTION_MOVE)
		{			
			copiedEvent.setAction(MotionEvent.ACTION_DOWN);
			renderer.container.startedTouchEvent = true;
		}

		ThreadUtils.runOnPlatformThread(new Runnable()
		{
			@Override
			public void run() 
			{
				nativeSendMotionEvent(copiedEvent);
				copiedEvent.recycle();
			}
		});
	}

	/**
	 * Like sendMotionEvent but with a gesture type. The copy is first shifted by this view's
	 * scroll offset, then clamped to the renderer's size instead of the surface's.
	 */
	private void sendGestureEvent(MotionEvent ev, int gestureType)
	{
		int action = ev.getAction()&MotionEvent.ACTION_MASK;
		float movex = this.getScrollX();
		float movey = this.getScrollY();
		
		final MotionEvent copiedEvent = MotionEvent.obtain(ev);
		
		if(movex != 0 || movey != 0) copiedEvent.offsetLocation(movex, movey);
		
		float x = copiedEvent.getX();
		float y = copiedEvent.getY();
				
		if(x < 0) x = 0;
		if(x > renderer.getWidth()) x = renderer.getWidth();
		
		if(y < 0) y = 0;
		if(y > renderer.getHeight()) y = renderer.getHeight();
		
		if(x == copiedEvent.getX() && y == copiedEvent.getY());
		else copiedEvent.setLocation(x, y);
		
		if(!renderer.container.startedTouchEvent && action == MotionEvent.ACTION_MOVE)
		{
			copiedEvent.setAction(MotionEvent.ACTION_DOWN);
			renderer.container.startedTouchEvent = true;
		}

		final int gestureType1 = gestureType;
		ThreadUtils.runOnPlatformThread(new Runnable()
		{
			@Override
			public void run() 
			{
				nativeSendGestureEvent(copiedEvent, gestureType1);
				copiedEvent.recycle();
			}
		});
	}
	
	/**
	 * The KeyEvent is handed to the platform thread as is, without a copy.
	 */
	public void sendKeyEvent(KeyEvent ev) 
	{
		final KeyEvent copiedEvent = ev;

		ThreadUtils.runOnPlatformThread(new Runnable()
		{
			@Override
			public void run() 
			{
				nativeSendKeyEvent(copiedEvent);
			}
		});
	}
	
	/**
	 * Copies the arguments into final locals so the runnable can use them on the platform thread.
	 */
	private void sendKeypadEvent(int type, int keycode, long value, KeyEvent keyEvent)
	{
		final int type1 = type;
		final int keycode1 = keycode;
		final long value1 = value;
		final KeyEvent k = keyEvent;
		ThreadUtils.runOnPlatformThread(new Runnable()
		{
			@Override
			public void run() 
			{
				nativeSendKeypadEvent(type1, keycode1, value1, k);
			}
		});
	}
	
	/**
	 * The Surface, motion, gesture, key and keypad calls are made from runnables on the platform
	 * thread.
	 */
	private native boolean nativeSetSurface(Surface surface);	   

	// Native Draw Method
	private native void nativeSetDrawing(boolean drawing);
	private native boolean nativeIsDrawing();
	
	private native void nativeSendMotionEvent(MotionEvent event);

	private native void nativeSendGestureEvent(MotionEvent event, int gestureType);

	private native void nativeSendKeyEvent(KeyEvent keyEvent);
	private native void nativeSendKeypadEvent(int type, int keycode, long value, KeyEvent keyEvent);
	private native String nativeHitTest(float x, float y);
	public native void nativeCancelSelectionText();
	public native void nativeAccessibilityGesture(int gestureType);
	public native void nativeAccessibilityHover(long handle, Point point);
	public native void nativeResetScroll(String handleId);
	public native boolean nativeIsPreventClipboard();
	public native boolean nativeIsPreventScreenshot();
	public native boolean nativeIsPreventCache();
	public native boolean nativeIsPreventCookie();

	/**
	 * These are called directly on the calling thread, mostly the UI thread: sendViewSize from
	 * resize, updateKeyState from the key handlers, drawWindow from visibility and redraw
	 * callbacks.
	 */
	private native void sendViewSize(int width, int height);
	private native void sendOnCommand(int param1, long param2);
	private native void updateKeyState(KeyEvent keyEvent);
	private native void paintWindow(Surface gc, Rect rect);
	private native void sendFocusEvent(int type, MotionEvent ev, long toHandle);
	private native void sendOnPaint(long handle);
	private native void drawWindow(Rect rect);
	private native void sendSelectionHandleCenterDragging(boolean enable);
	private native void sendSelectionHandleMovedPos(int x, int y, int type);	

	/**
	 * Null when accessibility was off or the SDK was below 16 at setup, or before the renderer
	 * exists.
	 */
	public TalrifenViewAccessHelper getTalrifenViewAccessHelper() 
	{
		if(renderer != null && renderer.container != null) return renderer.container.getAccessibilityHelper();
		return null;
	}
	
	/**
	 * Only surfaceRedrawNeeded reads this flag.
	 */
	public void setDestoryed(boolean destroy) {
		Log.d(LOG_TAG, "setDestoryed : " + destroy);
		destroyed = destroy;
	}
	
    public boolean isDestoryed()
    {
    	return destroyed;
    }

	/**
	 * Ignored when there is no accessibility helper; otherwise the helper parses the JSON text for
	 * the given event type.
	 */
	public void notifyAccessibilityEvent(int eventType, String jsonObject)
	{
		Log.d(LOG_TAG, "notifyAccessibilityEvent type: " + eventType +" "+jsonObject);
		if (renderer != null && renderer.container != null && renderer.container.getAccessibilityHelper() != null)
			renderer.container.getAccessibilityHelper().parseAndExcute(eventType, jsonObject);
	}
}
