/*
 * Shows modal alert and confirm dialogs for callers on any thread and, on a worker thread, blocks
 * the caller until the user closes the dialog. alert and confirm wrap each request in a handler
 * object and build the dialog on the UI thread through alert_ or confirm_. They then wait on the
 * handler's ConditionVariable, which the handler opens from its click or cancel callback; the
 * confirm handler records whether OK was pressed before it opens the lock. After opening the lock,
 * each of these callbacks calls restoreAccessibilityFocus. All instances share one static Context
 * set by the most recent constructor call.
 */
package com.talrifen.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenViewAccessHelper;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowManager;

/**
 * Shows alert and confirm dialogs for callers on any thread. Dialogs are always built and shown on
 * the UI thread, and after a dialog closes, accessibility focus goes back to the focused Talrifen
 * view.
 */
public class AlertManager
{
    private static String LOG_TAG = "AlertManager";
    /**
     * Static, so it is shared by every AlertManager; each constructor call replaces it, and all
     * dialogs and string lookups use whichever context was set last.
     */
    private static Context  _ctx = null;
    
    /**
     * Holds one alert's title and message plus the lock the waiting caller blocks on; an instance
     * serves a single dialog, because a ConditionVariable stays open once opened until close is
     * called.
     */
    protected final class AlertHandler implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener
    {
        private ConditionVariable lock;
        private String title;
        private String message;

        AlertHandler(String title, String message)
        {
            this.title = title;
            this.message = message;
            this.lock = new ConditionVariable();
        }
        
        public String getTitle()
        {
            return title;
        }
        
        public String getMessage()
        {
            return message;
        }
        
        public ConditionVariable getLock()
        {
            return lock;
        }
        
        /**
         * The OK button and a back-key cancel both end in a callback that opens the lock, so
         * either way of closing the dialog resumes a blocked caller.
         */
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            Log.i(LOG_TAG, "<alert> onClick");
            lock.open();
            AlertManager.this.restoreAccessibilityFocus();
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            Log.i(LOG_TAG, "<alert> onCancel");
            lock.open();
            AlertManager.this.restoreAccessibilityFocus();
        }
    }

    /**
     * Like AlertHandler, but also holds the icon name and the answer that confirm returns; result
     * starts false, so a cancelled dialog reads as a refusal.
     */
    protected final class ConfirmHandler implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener
    {
        private String title;
        private String message;
        private String icon;
        
        private ConditionVariable lock;
        
        protected boolean result;
        
        public ConfirmHandler(String title, String message, String icon)
        {
            this.title = title;
            this.message = message;
            this.icon = icon;
            this.lock = new ConditionVariable();
            this.result = false;
        }
        
        public String getTitle()
        {
            return title;
        }
        
        public String getMessage()
        {
            return message;
        }
        
        public String getIcon()
        {
            return this.icon;
        }
        
        public ConditionVariable getLock()
        {
            return lock;
        }
        
        public boolean isResult()
        {
            return result;
        }
        
        public void setResult(boolean result)
        {
            this.result = result;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            Log.i(LOG_TAG, "<confirm> onClick which = " + which);
            // which is -1 (DialogInterface.BUTTON_POSITIVE) for OK and -2 for Cancel, so only OK
            // yields true; the result is set before lock.open so the woken caller reads the final
            // value.
            this.setResult(which == -1);
            lock.open();
            AlertManager.this.restoreAccessibilityFocus();
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            Log.i(LOG_TAG, "<confirm> onCancel");
            // A back-key cancel counts as a refusal, the same as the Cancel button.
            this.setResult(false);
            lock.open();
            AlertManager.this.restoreAccessibilityFocus();
        }
    }
    
    public AlertManager(Context context)
    {
        _ctx = context;
    }
    
    /**
     * Must run on the UI thread; it only builds and shows the dialog and returns at once, leaving
     * the wait to alert. The title is set only when non-empty, so a null or empty title gives a
     * dialog with no title text.
     */
    private void alert_(final AlertHandler handler)
    {
        AlertDialog.Builder ab = new AlertDialog.Builder(_ctx);
        if(handler.getTitle() != null && handler.getTitle().length() > 0) 
        {
            ab.setTitle(handler.getTitle());
        }
        ab.setMessage(handler.getMessage());
        ab.setPositiveButton(getStringFromResourceName("ok"), handler);
        ab.setOnCancelListener(handler);
        final AlertDialog alertDialog = ab.create();
        // Once the dialog is visible, the message view sends a hover-enter accessibility event so
        // accessibility services are pointed at the message text.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                if (tv != null)
                {
                    tv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                }
            }
        });
        // Outside taps are ignored, but the back key still cancels, and that cancel reaches the
        // handler's onCancel, so the lock is opened on this path too.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }
    
    public void alert(String title, String message) 
    {
        final AlertHandler handler = new AlertHandler(title, message);
        
            // On the UI thread the dialog is shown and alert returns without waiting, since
            // blocking this thread would keep the dialog from being drawn or answered.
            if (ThreadUtils.isUiThread())
            {
                // 현재 쓰레드가 UI Thread일 경우 Dialog를 즉시 출력
                alert_(handler);
            }
            else
            {
                // 현재 쓰레드가 UI Thread가 아닐 경우 Dialog를 UI Thread에서 출력
                ThreadUtils.runOnUiThread(new Runnable()
                {                
                    @Override
                    public void run()
                    {
                        alert_(handler);
                    }
                });
                
                // Dialog의 action이 끝날때까지 대기
                handler.getLock().block();
            }
    }
    
    /**
     * Maps the icon names error, question, warning and information to platform drawables, and any
     * other name to no icon; icon must not be null because equals is called on it.
     */
    private void confirm_(final ConfirmHandler handler)
    {
        AlertDialog.Builder ab = new AlertDialog.Builder(_ctx);
        String icon = handler.getIcon();
        if (icon.equals("error"))
        {
            ab.setIcon(android.R.drawable.ic_delete);
        }
        else if (icon.equals("question"))
        {
            ab.setIcon(android.R.drawable.ic_menu_help);
        }
        else if (icon.equals("warning"))
        {
            ab.setIcon(android.R.drawable.ic_dialog_alert);
        }
        else if (icon.equals("information"))
        {
            ab.setIcon(android.R.drawable.ic_dialog_info);
        }
        else
        { // default
            ab.setIcon(null);
        }

        if(handler.getTitle() != null && handler.getTitle().length() > 0) 
        {
            ab.setTitle(handler.getTitle());
        }
        ab.setMessage(handler.getMessage());
        ab.setPositiveButton(getStringFromResourceName("ok"), handler);
        ab.setNegativeButton(getStringFromResourceName("cancel"), handler);
        ab.setOnCancelListener(handler);
        final AlertDialog alertDialog = ab.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                if (tv != null)
                {
                    tv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                }
            }
        });
        
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }
    
    /**
     * Returns true only when the user pressed OK. Called on the UI thread, it shows the dialog and
     * returns the handler's initial false before any answer, because nothing waits there; the
     * user's answer reaches only callers on other threads.
     */
    public boolean confirm(String title, String message, String icon)
    {
        final ConfirmHandler handler = new ConfirmHandler(title, message, icon);
        
        if (ThreadUtils.isUiThread())
        {
            this.confirm_(handler);
        }
        else
        {
            ThreadUtils.runOnUiThread(new Runnable() {
                
                @Override
                public void run()
                {
                    confirm_(handler);
                }
            });
            
            // Blocks the worker thread until onClick or onCancel opens the lock, so the result
            // read below is the user's answer.
            handler.getLock().block();
        }
        
        return handler.isResult();
    }
    
    /**
     * Looks up a string resource by name in the app's own package, so the app must define strings
     * named ok and cancel; getIdentifier returns 0 for an unknown name and getString then throws
     * Resources.NotFoundException.
     */
    private String getStringFromResourceName(String name)
    {
        return _ctx.getString(_ctx.getResources().getIdentifier(name, "string", _ctx.getPackageName()));
    }

    /**
     * Called from the handler callbacks, which run on the UI thread, after the lock has been
     * opened, so a released worker thread may already be running while focus is moved back.
     */
    private void restoreAccessibilityFocus()
    {
        // Accessibility 포커스 복원
        if (SystemManager.getAccessbilityStatus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // This runs only when accessibility is on and the API level is 16 or higher. Only a
            // focused window that is a TalrifenView gets its accessibility focus back.
            TalrifenWindow focusedView = TalrifenWindowManager.getInstance().getFocusedWindow();
            if (focusedView != null && focusedView instanceof TalrifenView)
            {
                TalrifenViewAccessHelper accessHelper = ((TalrifenView)focusedView).getTalrifenViewAccessHelper();
                accessHelper.requestAccessibilityFocus();
            }
        }
    }
}
