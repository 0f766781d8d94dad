/*
 * Android service that keeps periodic kernel updates running during navigation and shows a
 * foreground notification with the time, distance and ETA to the destination. Intents with the
 * actions "start", "stop" and "stop_navigation" drive it. "start" wires up the GPS listener,
 * starts a self-reposting update loop on the kernel's message handler and registers the service as
 * a navigation listener. The navigation started, update and stopped callbacks then create, refresh
 * and remove the notification. One running flag gates both the loop and the GPS listener, and app
 * foreground or background changes start or stop them.
 */
package com.garteren.navigation.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.garteren.navigation.ApplicationForegroundListener;
import com.garteren.navigation.app.activity.BringNavigatorToFrontActivity;
import com.garteren.navigation.app.controls.NavigationControl;
import com.garteren.navigation.domain.AddressItem;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.sdk.POIWarnerInfo;
import com.garteren.navigation.sdk.RouteInformation;
import com.garteren.navigation.sdk.SignPostInfo;
import com.garteren.navigation.sdk.TruckWarnings;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.ManoeverArrow;
import com.garteren.navigation.segin.NavigationListener;
import com.garteren.navigation.segin.NavigationService;
import com.garteren.navigation.segin.RerouteEvent;
import com.garteren.navigation.segin.SignPostArrow;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class NavigationLoop extends Service implements NavigationListener, ApplicationForegroundListener.ForegroundStatusChanged {

    /**
     * The same id is used for startForeground and notify, so each refresh replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 12345;
    /**
     * Interval in milliseconds between kernel updates while the loop runs; startNotification also
     * waits 200 ms before the first tick.
     */
    public static final long TIMER_DELAY_MAX = 200;
    private static final String TAG = "NavigationLoop";

    private long id;
    /**
     * Used both when the channel is created in the constructor and in every notification builder,
     * so the two must stay equal.
     */
    private String CHANNEL_ID = "ptv_navigator_nl1";
    /**
     * Formats the ETA as 24-hour hours and minutes, e.g. 14:05.
     */
    private SimpleDateFormat etaDateFormat = new SimpleDateFormat("HH:mm");
    /**
     * Last text put on the notification; onUpdate compares new text against it, and the
     * single-argument createNotification reuses it as content.
     */
    private String currentNotificationContentText = "";
    /**
     * Set in onNavigationStarted and read in onUpdate, so onUpdate depends on navigation having
     * started first.
     */
    private AddressItem destination;
    private final NotificationManager notificationManager;

    /**
     * Lets a client bound in the same process get this service object directly and call its
     * methods.
     */
    public class LocalBinder extends Binder {
        public NavigationLoop getServiceInstance() {
			return NavigationLoop.this;
        }
    }

    /**
     * Started and stopped together with the update loop; the "start" action gives it the kernel's
     * GPS service before the first start.
     */
    private GPSLocationListener gpsListener = new GPSLocationListener();

    public NavigationLoop() {

        // onDestroy removes this registration again.
        Application.getInstance().getForegroundListener().addListener(this);

        generateId();
        // Uses the application context because a service's own base context is attached only after
        // its constructor returns.
        notificationManager = (NotificationManager) Application.getContext().getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The check means the channel is created only when no channel with this id exists yet.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                // Low importance makes the notification appear without sound.
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Navigation", importance);
                notificationManager.createNotificationChannel(mChannel);
            }
        }

    }

    /**
     * Shared gate for the update loop and the GPS listener; each scheduled tick checks it, so
     * clearing it ends the repost chain at the next tick.
     */
    private AtomicBoolean running = new AtomicBoolean(false);


    public void startNotification() {
        // Only a call made while stopped has an effect; a repeated call while running does not
        // start a second update chain or restart GPS.
        if (!running.get()) {
            running.set(true);
            scheduleNotification(200);
            gpsListener.start();
        }
    }

    /**
     * ms sets only the delay of the first tick; each tick calls Kernel update and posts the next
     * one after TIMER_DELAY_MAX. Example: startNotification passes 200, so ticks run at about 200,
     * 400 and 600 ms, and so on, until running is false.
     */
    public void scheduleNotification(long ms) {
        Kernel.getInstance().getMessageHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (running.get()) {
                    Kernel.getInstance().update();
                    scheduleNotification(NavigationLoop.TIMER_DELAY_MAX);
                }
            }
        }, ms);
    }

    public void stopNotification() {

        if (running.get()) {
            running.set(false);
            // Passing true also removes the foreground notification.
            stopForeground(true);
            gpsListener.stop();
        }
    }

    public GPSLocationListener getGpsListener() {
        return gpsListener;
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

	@Override
	public void onApplicationComesToForeground() {
		if (Kernel.getInstance().isInitialized()) {
			startNotification();
		}
	}
	@Override
	public void onApplicationGoesToBackground() {
		// The loop is stopped on going to background only while isTrackingMode is true and the
		// background preference is "NoGPS"; otherwise it keeps running.
		if (Kernel.getInstance().getNavigationService().isTrackingMode()) {
			if (!keepGPSAlive()) {
				stopNotification();
			}
		}
	}


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A service restarted by the system can receive a null intent; it is handed straight to
        // the superclass.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        String actionType = intent.getAction();
        if (actionType == null) {
            return super.onStartCommand(intent, flags, startId);

        } else if (actionType.equals("start")) {

            // The GPS listener must be initialized before startNotification starts it.
            gpsListener.initialize(Kernel.getInstance().getGPSService());

            startNotification();

            // This registration is what makes onNavigationStarted, onUpdate and
            // onNavigationStopped fire for this service.
            Kernel.getInstance().getGuidanceInfoService().addNavigationListener(this);

        } else if (actionType.equals("stop")) {
            stopNotification();

        } else if (actionType.equals("stop_navigation")) {

            // This action comes from the notification's stop button built in createNotification.
            Kernel.getInstance().getNavigationService().stopNavigation();
            stopForeground(true);

            // Loop and GPS are stopped only when the app is in the background and the preference
            // is "NoGPS"; in the foreground they keep running.
            if (!Application.getInstance().getForegroundListener().isInForeground()) {
                if (!keepGPSAlive()) { // when background running is disabled
                    stopNotification();
                }
            }

            // Closes the notification shade after the stop button was tapped.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the running flag before unregistering, so a tick that is already posted ends the
        // chain without calling update.
        stopNotification();

        Kernel.getInstance().getGuidanceInfoService().removeNavigationListener(this);

        Application.getInstance().getForegroundListener().removeListener(this);
    }

    public void onNavigationStarted() {

        NavigationService navService = Kernel.getInstance().getNavigationService();
        // The destination is taken from the current target station each time navigation starts;
        // later updates reuse its formatted address.
        destination = new AddressItem(navService.getCurrentTargetStation());

        // In route selection mode no notification is posted.
        if (!navService.isRouteSelectionMode()) {

            // Route 0 supplies ETA, duration and length; when it is missing, the notification
            // shows the current time with zero duration and distance.
            RouteInformation routeInfo = navService.getRouteInformation(0);
            if (routeInfo != null) {
                startForeground(NOTIFICATION_ID, createNotification(destination.getFormattedAddress(), routeInfo.getEstimatedTimeOfArrival(), routeInfo.getDuration(), routeInfo.getLength()));
            } else {
                startForeground(NOTIFICATION_ID, createNotification(destination.getFormattedAddress(), new Date(), 0, 0));
            }
        }

    }

    public void onNavigationStopped() {
        stopForeground(true);
    }

    public void onUpdate(NavigationInformation info) {

        String newContentText = getNotificationContentText(info.getEstimatedTimeOfArrival(), info.getTimeToDestination(), info.getDistToDestination());
        // Updates whose text matches the last text are dropped, so the notification is reposted
        // only when the time, distance or ETA text changes.
        if (newContentText.equals(currentNotificationContentText))
            return;

        currentNotificationContentText = newContentText;

        // The single-argument overload passes a null ETA, so createNotification uses the text
        // stored just above instead of recomputing it.
        notificationManager.notify(NOTIFICATION_ID, createNotification(destination.getFormattedAddress()));
    }

    /**
     * The remaining listener callbacks do nothing; only the start, stop and update events change
     * the notification.
     */
    public void onTracking(NavigationInformation info) {
    }

    public void onVoiceManeuverHint(String hint) {
    }

    public void onDestinationReached() {
    }

    public void onBorderCrossed(int country, int state) {
    }

    public void onSignPost(SignPostArrow arrow, SignPostInfo info) {

    }

    public void onManoever(ManoeverArrow crossingArrow, int ArrowSwitches, ManoeverArrow nextCrossingArrow) {

    }

    public void onRadarPOI(POIWarnerInfo radarInfo, int distance, boolean showAlert) {

    }

    public void onTunnelEntered() {
    }

    public void onTunnelLeft() {
    }


    public void onJunctionShow(int distance, boolean showJunctionGuidance) {
    }

    public void onJunctionHide() {
    }

    public void onSpeedLimit(int speedlimit, int speed, boolean show, boolean hide, int distanceToLastAlert,
                             int penalty, long soundIDLimit, long soundIDPenalty, int soundLimit, int soundPenalty,
                             int roadType) {
    }

    public void onClosedArea(boolean error) {
    }

    public void onRerouteEventOccured(RerouteEvent rerouteEvent) {
    }

    public void onAreaAlert(int areaType, String areaName) {
    }

    public void onBuddyAlert(int distance, int perspective) {
    }

    public void onTruckWarnings(TruckWarnings warnings, TruckWarnings warningDistances) {
    }

    private Notification createNotification(String destination) {
        return createNotification(destination, null, 0, 0);
    }
    /**
     * A null eta leaves the stored text unchanged; otherwise the text is recomputed and stored,
     * which also changes what onUpdate compares against.
     */
    private Notification createNotification(String destination, Date eta, long timeToArrival,
                                           long distToDestination) {

        if (null != eta) {
            currentNotificationContentText = getNotificationContentText(eta, timeToArrival, distToDestination);
        }

        Intent notificationIntent = new Intent(this, NavigationLoop.class);
		notificationIntent.setAction("stop_navigation");
		// FLAG_UPDATE_CURRENT reuses an existing pending intent with the same request code and
		// replaces its extras.
		PendingIntent stopAction = PendingIntent.getService(this, 5446657, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent notificationIntent2 = new Intent(this, BringNavigatorToFrontActivity.class);
		// Tapping the notification body opens BringNavigatorToFrontActivity; the kernel's current
		// activity is the context.
		PendingIntent mainContent = PendingIntent.getActivity(Kernel.getInstance().getCurrentActivity(), 134456, notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

        builder.setContentIntent(mainContent)
                .setContentTitle(destination)
                .setContentText(currentNotificationContentText)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)

                .setSmallIcon(R.drawable.notification_icon)
                ;


		builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_main_stopNavigation), stopAction);

        return builder.build();
    }

    @NonNull
    private String getNotificationContentText(Date eta, long timeToArrival, long distToDestination) {
        // The template takes three arguments in this order: the time span from formatTimeSpan, the
        // localized distance and the ETA as HH:mm.
        return String.format(getString(R.string.notification_navigation_infos), formatTimeSpan(timeToArrival), NavigationSDK.getLocalizedDistanceString(distToDestination, true, false, ""), etaDateFormat.format(eta));
    }

    /**
     * Under one day, this returns hours and minutes through the minute format; from one day up it
     * returns fractional days. Example: 3900 s gives hours 1 and minute 65 − 60 = 5. For 90000 s,
     * daysi is 1, so days 90000 / 86400 = 1.0416… goes to the days format.
     */
    String formatTimeSpan(long seconds) {
        double days = (double) seconds / 86400;
        long daysi = TimeUnit.SECONDS.toDays(seconds);
		// Subtracting whole days keeps hours in 0–23.
		long hours = TimeUnit.SECONDS.toHours(seconds) - (daysi * 24);
		// Minutes left over after whole hours, so the value is in 0–59.
		long minute = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60);

        if (daysi >= 1) {
            return String.format(getString(R.string.notification_navigation_infos_unit_days), days);
		} else {
			return String.format(getString(R.string.notification_navigation_infos_unit_min), hours, minute);
		}
	}

    /**
     * Each instance takes the current value of the static counter in NavigationControl and
     * increments it, so instances created one after another get different ids.
     */
    private void generateId() {
        id = NavigationControl.lastId;
        NavigationControl.lastId++;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return "NavigationLoop";
    }

    /**
     * A missing preference counts as "NoGPS", so this returns false unless another background mode
     * has been stored.
     */
    boolean keepGPSAlive() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String backgroundMode = prefs.getString("system_keep_running_in_background", "NoGPS");

       return !backgroundMode.equals("NoGPS");

    }



    }
