package com.garteren.navigation.app.activity;

import android.os.Bundle;
import android.util.Log;

import com.garteren.navigation.app.controls.ActivityLifecycleListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Forwards its lifecycle phases to registered listeners by calling the method of the same name
 * through reflection.
 */
public abstract class LifecycleNotifierActivity extends BaseActivity
{

    /**
     * Enum to describe phases of the activity lifecycle. The methodName reflects methods defined in
     * ActivityLifecycleListener.
     */
    public enum ActivityLifecyclePhase
    {
        /**
         * Each method name must match a public no-argument method in ActivityLifecycleListener, or
         * getMethod fails for that listener.
         */
        CREATE("onCreate"),

        START("onStart"),

        RESTART("onRestart"),

        RESUME("onResume"),

        PAUSE("onPause"),

        STOP("onStop"),

        DESTROY("onDestroy");

        private String methodName;

        ActivityLifecyclePhase(String methodName)
        {
            this.methodName = methodName;
        }

        /**
         * Returns the name of the method for this phase.
         *
         * @return the name of the method defined in ActivityLifecycleListener
         */
        public String getMethodName()
        {
            return this.methodName;
        }
    }

    protected List<ActivityLifecycleListener> lifecycleListenerList = new ArrayList<ActivityLifecycleListener>();

    public LifecycleNotifierActivity(boolean isMainActivity)
    {
        super(isMainActivity);
    }

    @Override
    protected void onAfterKernelCheck(Bundle savedInstanceState)
    {
        super.onAfterKernelCheck(savedInstanceState);

        // CREATE is sent after the kernel check, not from onCreate itself.
        notifyLifecycleListeners(ActivityLifecyclePhase.CREATE);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        notifyLifecycleListeners(ActivityLifecyclePhase.START);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        notifyLifecycleListeners(ActivityLifecyclePhase.RESTART);
    }

    @Override
    protected void onResume()
    {
        // RESUME is sent before super.onResume(), unlike the other phases, which are sent after
        // super.
        notifyLifecycleListeners(ActivityLifecyclePhase.RESUME);

        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        notifyLifecycleListeners(ActivityLifecyclePhase.PAUSE);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        notifyLifecycleListeners(ActivityLifecyclePhase.STOP);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // DESTROY is sent before the list is cleared, so listeners get the last phase and are then
        // dropped.
        notifyLifecycleListeners(ActivityLifecyclePhase.DESTROY);

        clearAllLifecycleListeners();
    }

    /**
     * Notify {@link ActivityLifecycleListener}s about the occurred event.
     *
     * @param phase - enum describing the lifecycle phase
     */
    protected void notifyLifecycleListeners(ActivityLifecyclePhase phase)
    {
        Log.i("", "notifyLifecycleListeners :: Received event " + phase.getMethodName());

        // Use a copy for notifying the listeners. The actual listener list might be modified
        // during iteration, which would lead to a ConcurrentModificationException.
        List<ActivityLifecycleListener> notifyList = new ArrayList<ActivityLifecycleListener>(this.lifecycleListenerList);
        // A listener that throws or does not have the method is logged and skipped, and the rest
        // are still notified.
        for (ActivityLifecycleListener listener : notifyList)
        {
            try
            {
                Class<? extends ActivityLifecycleListener> listenerClass = ActivityLifecycleListener.class;
                Method method = listenerClass.getMethod(phase.getMethodName());
                method.invoke(listener);
            }
            catch (SecurityException e)
            {
                Log.e("", "Exception while calling method on an ActivityLifecycleListener.", e);
            }
            catch (NoSuchMethodException e)
            {
                Log.e("", "Exception while calling method on an ActivityLifecycleListener.", e);
            }
            catch (IllegalArgumentException e)
            {
                Log.e("", "Exception while calling method on an ActivityLifecycleListener.", e);
            }
            catch (IllegalAccessException e)
            {
                Log.e("", "Exception while calling method on an ActivityLifecycleListener.", e);
            }
            catch (InvocationTargetException e)
            {
                // The cause is logged, since the wrapper holds the listener's own exception.
                Log.e("", "Exception while calling method on an ActivityLifecycleListener.", e.getCause());
            }
        }
    }

    /**
     * Add an {@link ActivityLifecycleListener} to this activity.
     *
     * @param listener to be added
     */
    public void addLifecycleListener(ActivityLifecycleListener listener)
    {
        // Duplicates are ignored, so each listener is called once per phase.
        if (!this.lifecycleListenerList.contains(listener))
        {
            this.lifecycleListenerList.add(listener);
        }
    }

    /**
     * Remove an {@link ActivityLifecycleListener} from this activity.
     *
     * @param listener - to be removed
     * @return true if the {@link ActivityLifecycleListener} was removed. Otherwise: false.
     */
    public boolean removeLifecycleListener(ActivityLifecycleListener listener)
    {
        return this.lifecycleListenerList.remove(listener);
    }

    /**
     * Clear {@link ActivityLifecycleListener}s held in this classes list.
     */
    protected void clearAllLifecycleListeners()
    {
        this.lifecycleListenerList.clear();
    }
}
