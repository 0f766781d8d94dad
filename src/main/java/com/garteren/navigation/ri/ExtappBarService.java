/*
 * Binds to and starts an external Android service whose package and class names come from shared
 * preferences, and sizes the main_extappbar view to show or hide it. start and stop guard on the
 * static bound counter, so a second start has no effect until a matching stop. After a successful
 * start, a global-layout listener on the content view stops the service and hides the bar when the
 * content height shrinks, and restarts it when the height grows again. refreshView must run after
 * start or stop to apply the new running state to the view.
 */
package com.garteren.navigation.ri;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.garteren.navigation.app.Application;
import com.garteren.navigator.app.R;

public class ExtappBarService {

    private Boolean isExternalServiceRunning = false;
    private View extappBar;
    private Activity activity;

    public ExtappBarService(Activity activity){
        this.activity = activity;
    }

    /**
     * Static and empty, so every instance shares one connection object; start and stop pass this
     * same object to bindService and unbindService.
     */
    protected static ServiceConnection mServerConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
        }

        public void onServiceDisconnected(ComponentName name) {
            // basically a do-nothing


        }
    };

    /**
     * Shared by all instances; a start counts here even when startService returned null, as long
     * as both preference names are set.
     */
    static int bound = 0;

    public void start() {

        if (bound > 0) {
            return;
        }

        // If either preference is empty, nothing is bound and bound is unchanged, so a later start
        // tries again.
        String extappService = PreferenceManager.getDefaultSharedPreferences(Application.getContext()).getString("extappbar_packagename", "");
        String extappClass = PreferenceManager.getDefaultSharedPreferences(Application.getContext()).getString("extappbar_classname", "");
        if (!extappService.isEmpty() && !extappClass.isEmpty()){
            Intent intent = new Intent();
            intent.setClassName(extappService, extappClass);

            activity.bindService(intent, mServerConn, Context.BIND_AUTO_CREATE);
            // The service is both bound with BIND_AUTO_CREATE and started; only a non-null
            // ComponentName from startService sets the running flag.
            ComponentName name = activity.startService(intent);

            if (name != null) {
                // external extapp bar service (background- and statusbar) was started.
                isExternalServiceRunning = true;
                // Each start that gets a ComponentName adds one more layout listener to the
                // content view.
                setKeyboardVisibilityListener();

            } else {
                // external extapp bar service (background- and statusbar) starting failed.
                isExternalServiceRunning = false;

            }
            bound += 1;
        }

    }

    public void stop() {

        if (bound == 0) {
            return;
        }

        // stop re-reads the preferences; if they were cleared since start, nothing is unbound and
        // bound stays above zero, so start keeps returning early.
        String extappService = PreferenceManager.getDefaultSharedPreferences(Application.getContext()).getString("extappbar_packagename", "");
        String extappClass = PreferenceManager.getDefaultSharedPreferences(Application.getContext()).getString("extappbar_classname", "");
        if (!extappService.isEmpty() && !extappClass.isEmpty()){
            Intent intent = new Intent();
            intent.setClassName(extappService, extappClass);

            activity.stopService(intent);
            activity.unbindService(mServerConn);

            isExternalServiceRunning = false;
            bound -= 1;
        }
    }

    public void refreshView(){
        extappBar = activity.findViewById(R.id.main_extappbar);
        if (extappBar != null){
            ViewGroup.LayoutParams layoutParams = extappBar.getLayoutParams();

            // A hidden bar gets zero size as well as INVISIBLE, so it takes no space in the
            // layout.
            if (!isExternalServiceRunning) {
                // hide it
                extappBar.setVisibility(View.INVISIBLE);

                // reset layout
                layoutParams.height = 0;
                layoutParams.width = 0;

            } else {
                // show it
                extappBar.setVisibility(View.VISIBLE);
                Boolean portrait = Application.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT;

                if (portrait) {
                    // In portrait the stored "extappbar_height" sets the height; in landscape the
                    // stored "extappbar_width" sets the width. Both default to 0.
                    layoutParams.height = PreferenceManager.getDefaultSharedPreferences(Application.getContext()).getInt("extappbar_height", 0);
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

                } else {
                    layoutParams.width = PreferenceManager.getDefaultSharedPreferences(Application.getContext()).getInt("extappbar_width", 0);
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

                }
            }

            extappBar.setLayoutParams(layoutParams);
            extappBar.requestLayout();
        }
    }

    public void setKeyboardVisibilityListener(){

        final View contentView = activity.findViewById(android.R.id.content);
        final View extappBarTemp = activity.findViewById(R.id.main_extappbar);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private int mPreviousHeight;
            private int mPreviousWidth;

            @Override
            public void onGlobalLayout() {
                int newContentViewHeight = contentView.getHeight();
                int newContentViewWidth = contentView.getWidth();
                int screenOrientation = activity.getResources().getConfiguration().orientation;

                // && binds tighter than ||, so this branch takes layouts where both dimensions
                // changed or neither did. The fields start at 0, so the first layout changes both
                // and is skipped, only recording the size.
                if ((newContentViewHeight != mPreviousHeight) && (newContentViewWidth != mPreviousWidth) || (newContentViewHeight == mPreviousHeight) && (newContentViewWidth == mPreviousWidth)){
                    // most likely screen rotation, don't stop/start extapp then

                } else if ((newContentViewHeight == mPreviousHeight) || (newContentViewWidth == mPreviousWidth)){
                    // Here exactly one dimension changed, and only a height change acts: e.g.
                    // 1200x720 to 700x720 stops the service, and back to 1200x720 starts it. A
                    // change in width only matches neither branch.
                    if (mPreviousHeight > newContentViewHeight) {
                        // stop runs before refreshView, so the view sees the service as not
                        // running and collapses.
                        stop();
                        if (extappBarTemp != null) {
                            extappBarTemp.setVisibility(View.GONE);
                        }
                        refreshView();
                    }

                    else if (mPreviousHeight < newContentViewHeight){
                        if (extappBarTemp != null) {
                            extappBarTemp.setVisibility(View.VISIBLE);
                        }
                        // start runs before refreshView, so the running flag set by start decides
                        // how the bar is sized.
                        start();
                        refreshView();
                    }

                }

                // The size is stored on every pass, including skipped ones, so each comparison is
                // against the layout just before it.
                mPreviousHeight = newContentViewHeight;
                mPreviousWidth = newContentViewWidth;
            }
        });
    }

    public Boolean getIsExternalServiceRunning(){
        return isExternalServiceRunning;
    }

}
