/*
 * Runs feature downloads in the service and reports on them both as system notifications and as
 * Messages to a client Messenger. Clients start or pause a download with an Intent whose extras
 * hold a flag plus a parcelable FeatureVersion, and optionally a Messenger; binding can also
 * supply the Messenger. For each download, keyed by featureVersionId, the service keeps a
 * notification builder, a FeatureDownloader and an entry in currentlyDownloading. The downloader's
 * callbacks update the notification, drop the tracking entries and forward the event. One
 * messenger field serves all downloads, so the client that set it last receives every report.
 */
package com.garteren.navigation.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.util.SparseArray;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Log;
import com.garteren.navigator.app.R;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class DownloadService extends Service
{	
    private static final String TAG = "DownloadService";
    
    // Bundle keys
    public static final String BUNDLE_DOWNLOAD_PROGRESS_CURRENT = "current";
    /**
     * DownloadMessageHandler reads these same keys back out of each Message Bundle.
     */
    public static final String BUNDLE_DOWNLOAD_PROGRESS_TOTAL = "total";
    public static final String BUNDLE_DOWNLOAD_ERROR = "error";
    public static final String BUNDLE_DOWNLOAD_FEATURE_VERSION_ID = "featureVersionId";
    
    // Message types
    public static final int MSG_DOWNLOAD_PROGRESS = 5464654;
    /**
     * DownloadMessageHandler switches on these what values, so both sides must use the same
     * constants.
     */
    public static final int MSG_DOWNLOAD_FINISHED = 5464655;
    public static final int MSG_DOWNLOAD_ERROR = 5464653;    
    public static final int MSG_DOWNLOAD_STOPPED = 5464652;
    public static final int MSG_DOWNLOAD_NO_STATE_CHANGE = 5464651;
    
    /**
     * One builder per featureVersionId; the same id is used as the notification id, so each
     * download updates its own notification in place.
     */
    private SparseArray<NotificationCompat.Builder> mBuilders = new SparseArray<NotificationCompat.Builder>();
    /**
     * Running downloaders, looked up when a pause request arrives and removed when a download
     * finishes, fails or stops.
     */
    private SparseArray<FeatureDownloader> downloaders = new SparseArray<FeatureDownloader>();
    
    private NotificationManager notificationManager; 
    
    /**
     * Target for progress and state Messages; while it is null, events only update notifications.
     */
    private Messenger messenger = null;
    private FeatureDBAccess db;
    /**
     * Ids with a running download; blocks a second start and ignores a pause for anything not
     * running.
     */
    private Set<Integer> currentlyDownloading;
    
    private String CHANNEL_ID = "ptv_navigator_dls1";
    
    /**
     * Runs before the service has a Context, so the NotificationManager is fetched in onCreate
     * instead of here.
     */
    public DownloadService()
    {
    	this.db = Application.getFeatureDBAccess();		
    	this.currentlyDownloading = new HashSet<Integer>();
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	// Notification channels exist only from API 26, and this one is created only if the system
    	// has none with this id.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		// Create the NotificationChannel
			if ( notificationManager.getNotificationChannel(CHANNEL_ID) == null ) {		
		    	NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,
		    							"Download",
		    							NotificationManager.IMPORTANCE_LOW);
		    	// Register the channel with the system; you can't change the importance
		    	// or other notification behaviors after this
		    	notificationManager.createNotificationChannel(mChannel);
			}
    	}
    }
    
    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {    
    	if (intent == null) {  		
    		//Happens when service is killed by system and after a while recreated without a new intent
    		return Service.START_STICKY;
    	}
    	
        Bundle extras = intent.getExtras();
        
        // Every non-null start Intent must carry extras; a missing Bundle aborts with an
        // exception.
        if (extras == null) {
        	throw new RuntimeException("DownloadService was started without any extras (parameters)");
        }
        
        // A Messenger in the extras replaces the current one and redirects all later reports.
        if (extras.containsKey("messenger")) {
        	messenger = (Messenger)extras.get("messenger");
        }
        
        // The start and pause flags are checked independently, so an Intent carrying both starts
        // the download first and then handles the pause; each flag needs the featureVersion extra.
        if (extras.containsKey("startDownload")) {
        	FeatureVersion featureVersion = (FeatureVersion)extras.getParcelable("featureVersion");
        	if (featureVersion == null) {
        		throw new IllegalArgumentException("startDownload requires a featureVersion parameter");
        	}
        	onStartDownload(featureVersion);
        }
        
        if (extras.containsKey("pauseDownload")) {
        	FeatureVersion featureVersion = (FeatureVersion)extras.getParcelable("featureVersion");
        	if (featureVersion == null) {
        		throw new IllegalArgumentException("pauseDownload requires a featureVersion parameter");
        	}
        	onPauseDownload(featureVersion);
        }
        
        return Service.START_STICKY; 
    }
    
    /**
     * Stops a running download. A request for an id that is not running is answered with a
     * no-state-change message instead.
     */
    private void onPauseDownload(final FeatureVersion featureVersion) {
    	if (featureVersion == null) {
    		Log.w("DownloadService.onPauseDownload", "No featureVersion found to pause");
    		return;
    	}
    	
    	// Only allow pause if the download was started
    	if (!currentlyDownloading.contains(featureVersion.getFeatureVersionId())) {
    		sendNoStateChangeMsg(featureVersion);
    		return;
    	}    	
    	
    	// Tracking entries are left in place here; the downloader's callbacks remove them.
    	FeatureDownloader downloader = downloaders.get(featureVersion.getFeatureVersionId());    	
    	downloader.stop();
    }
    
    /**
     * A second start for an id that is already running only gets a no-state-change reply.
     * Otherwise the service creates the builder, marks the id as running and wires the callbacks
     * to the notification, the tracking state and the client before starting.
     */
    private void onStartDownload(final FeatureVersion featureVersion) 
    {
    	// Only allow download if no download was started
    	if (currentlyDownloading.contains(featureVersion.getFeatureVersionId())) {
    		sendNoStateChangeMsg(featureVersion);
    		return;
    	}    	
    	
    	final int featureVersionId = featureVersion.getFeatureVersionId();      		
    	// The builder must exist before download() runs, because every callback fetches it from
    	// mBuilders by id.
    	createNotificationBuilder(featureVersionId, 
    			featureVersion.getFeatureAttributes().name);
    	
   		currentlyDownloading.add(featureVersionId); //will be removed in the downloader callbacks
   		
   		FeatureDownloader downloader = new FeatureDownloader(this, featureVersion,
   				new DownloadFolder(new File (Kernel.getInstance().getDownloadFolder()), true),
				new ProgressCallBack() 
				{	
					@Override
					public void onProgress(int current, int total)
					{
						DownloadService.this.onProgress(featureVersion, current, total);
					}
					
					@Override
					public void onFinished()
					{
						// Fills the bar from the feature's size rather than from the last reported
						// value; for example, a size of 5000 gives setProgress(5000, 5000).
						int progressMax = featureVersion.getSize();
						Builder builder = mBuilders.get(featureVersionId);
						builder.setOngoing(false);
						builder.setProgress(progressMax, progressMax, false);
						builder.setContentTitle(getResources().getString(R.string.notification_download_finished) + ": " + featureVersion.getFeatureAttributes().name);
						builder.setContentText(getResources().getText(R.string.notification_download_finished));
						notificationManager.notify(featureVersionId, builder.build());
						
						// Removing both entries lets the same featureVersionId be started again.
						currentlyDownloading.remove(featureVersionId);
						downloaders.remove(featureVersionId);
						
						sendFinishedMsg(featureVersion);					
					}
					
					@Override
					public void onError(Exception e)
					{
						// Discard this callback if the download is no longer tracked
				    	if (!currentlyDownloading.contains(featureVersionId)) {
				    		sendNoStateChangeMsg(featureVersion);
				    		return;
				    	}   
				    	
						Builder builder = mBuilders.get(featureVersionId);
						builder.setOngoing(false);						
						builder.setContentText(getResources().getText(R.string.notification_download_error));
						notificationManager.notify(featureVersionId, builder.build());
						
						currentlyDownloading.remove(featureVersionId);
						downloaders.remove(featureVersionId);
						
						sendErrorMsg(featureVersion, e);
					}

					@Override
					public void onStop()
					{
						// Leaves the bar at its last value and changes only the text; clearing
						// ongoing lets the user dismiss the notification.
						Builder builder = mBuilders.get(featureVersionId);
						builder.setOngoing(false);						
						builder.setContentText(getResources().getText(R.string.notification_download_stopped));
						notificationManager.notify(featureVersionId, builder.build());
						
						currentlyDownloading.remove(featureVersionId);
						downloaders.remove(featureVersionId);
						
						sendStoppedMsg(featureVersion);
					}
				}
		);
   		
   		// Registered before download() is called, so a pause request or a callback fired from
   		// within download() finds it.
   		downloaders.append(featureVersionId, downloader);
   		downloader.download();
    }
    
    /**
     * The send helpers share one pattern. They skip the send when no messenger is set, put the
     * featureVersionId in a fresh Bundle, and log and drop a RemoteException, which is raised when
     * the client can no longer be reached.
     */
    private void sendNoStateChangeMsg(final FeatureVersion featureVersion) {    	
        if (messenger != null) {
            Message msg = Message.obtain();
            msg.what = MSG_DOWNLOAD_NO_STATE_CHANGE;
    		Bundle data = new Bundle();
    		data.putInt(BUNDLE_DOWNLOAD_FEATURE_VERSION_ID, featureVersion.getFeatureVersionId());
    		msg.setData(data);
    		try {
    			messenger.send(msg);
    		} catch (RemoteException e) {
    			Log.i("error", "error");
    		}
    	}
    }
    
    private void sendStoppedMsg(final FeatureVersion featureVersion) {     	
        if (messenger != null) {
            Message msg = Message.obtain();
            msg.what = MSG_DOWNLOAD_STOPPED;
    		Bundle data = new Bundle();
    		data.putInt(BUNDLE_DOWNLOAD_FEATURE_VERSION_ID, featureVersion.getFeatureVersionId());
    		msg.setData(data);
    		try {
    			messenger.send(msg);
    		} catch (RemoteException e) {
    			Log.i("error", "error");
    		}
    	}
    }
    
    public void sendFinishedMsg(final FeatureVersion featureVersion) {     	
        if (messenger != null) {
            Message msg = Message.obtain();
            msg.what = MSG_DOWNLOAD_FINISHED;
    		Bundle data = new Bundle();
    		data.putInt(BUNDLE_DOWNLOAD_FEATURE_VERSION_ID, featureVersion.getFeatureVersionId());
    		msg.setData(data);
    		try {
    			messenger.send(msg);
    		} catch (RemoteException e) {
    			Log.i("error", "error");
    		}
    	}
    }

    public void sendErrorMsg(final FeatureVersion featureVersion, Exception error)
    {
        if (messenger != null)
        {
            Message msg = Message.obtain();
            msg.what = MSG_DOWNLOAD_ERROR;
    		Bundle data = new Bundle();
    		data.putInt(BUNDLE_DOWNLOAD_FEATURE_VERSION_ID, featureVersion.getFeatureVersionId());
    		// The exception travels as a Serializable, which DownloadMessageHandler casts back to
    		// Exception.
    		data.putSerializable(BUNDLE_DOWNLOAD_ERROR, error);
    		msg.setData(data);
    		try
    		{
    			messenger.send(msg);
    		}
    		catch (RemoteException e)
    		{
    			Log.i("error", "error");
    		}
    	}
    }

    /**
     * The notification shows the progress stored in the feature database, truncated to int, while
     * the client gets the downloader's raw current and total unchanged.
     */
    public void onProgress(final FeatureVersion featureVersion, int current, int total)
    {
    	int progress = (int)db.getBlockProgress(featureVersion.getFeatureVersionId());
    	int progressMax = featureVersion.getSize();
    	Builder builder = mBuilders.get(featureVersion.getFeatureVersionId());
		builder.setProgress(progressMax, progress, false);
		builder.setContentText(getProgressText(progress, progressMax));
		notificationManager.notify(featureVersion.getFeatureVersionId(), builder.build());
     	
    	if (messenger != null) {
    		Message msg = Message.obtain();
    		msg.what = MSG_DOWNLOAD_PROGRESS;
    		Bundle data = new Bundle();
    		data.putInt(BUNDLE_DOWNLOAD_PROGRESS_CURRENT, current);
    		data.putInt(BUNDLE_DOWNLOAD_PROGRESS_TOTAL, total);
    		data.putInt(BUNDLE_DOWNLOAD_FEATURE_VERSION_ID, featureVersion.getFeatureVersionId());
    		msg.setData(data);
    		try {
    			messenger.send(msg);
    		}
    		catch (RemoteException e) {
    			Log.i("error", "error");
    		}
    	}
    }
    
    /**
     * Builds and stores the notification template without posting it; the first progress or
     * terminal callback posts it. Each download uses an empty Intent with request code 0, so
     * FLAG_CANCEL_CURRENT cancels the PendingIntent made for any earlier download.
     */
    private void createNotificationBuilder(int featureVersionId, String name)
    {    	
        Intent notificationIntent = new Intent();
        PendingIntent mContentIntent = PendingIntent.getActivity(Application.getContext(), 
        		0, 
        		notificationIntent, 
        		PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        Builder mBuilder = new NotificationCompat.Builder(DownloadService.this, CHANNEL_ID);
        
        mBuilders.put(featureVersionId, mBuilder.setSmallIcon(R.drawable.av_download)
        		.setContentTitle(getResources().getString(R.string.dlg_download_downloading) + ": " + name)
        		.setContentIntent(mContentIntent)
        		.setOngoing(true));
    }
  
    /**
     * The percentage is truncated, not rounded: 199 of 200 gives 0.995, and then 99. With intMax 0
     * the division yields NaN or Infinity, which the cast turns into 0 or Integer.MAX_VALUE.
     */
    public static String getProgressText(int intProgress, int intMax) {
        float pct = (float)intProgress / (float)intMax;
        int complete = (int)(pct * 100);

        return ((int)complete + "% (" + Utils.getRoundedMegaBytes(intProgress)  + " / " + 
        		Utils.getRoundedMegaBytes(intMax) + ") ");
    }
    
    /**
     * getService is package-private, so only classes in this package can reach the service object
     * through the binder.
     */
    public class DownloadServiceBinder extends Binder {
    	DownloadService getService() {
            // Return this instance so clients can call public methods
            return DownloadService.this;
        }
    }

	@Override
	public IBinder onBind(Intent intent)
	{		
        // Binding follows the same extras rule as onStartCommand and may also supply the
        // Messenger.
        Bundle extras = intent.getExtras();
        if (extras == null) {
        	throw new RuntimeException("DownloadService was started without any extras (parameters)");
        }
        if (extras.containsKey("messenger")) {
        	messenger = (Messenger)extras.get("messenger");
        }
		
		return new DownloadServiceBinder();
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Reports stop once the client is unbound; returning true makes the system call onRebind
		// instead of onBind for later binds.
		messenger = null;
		// Allow rebind
		return true;
	}
}
