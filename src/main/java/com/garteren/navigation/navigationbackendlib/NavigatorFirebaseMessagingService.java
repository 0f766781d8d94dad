/*
 * Receives Firebase data messages, keeps only those whose "sender" entry equals
 * MESSAGE_SENDER_KEY, and passes their "jsonstring" payload through a bound Messenger to RIService
 * in this app's package. Messages that arrive before the binding completes wait in pendingMessages
 * and are flushed in onServiceConnected. The lock on that list also guards foreignService, bound
 * and destroyed, and unbinding waits until the queue has been flushed, even past onDestroy.
 * RIService replies go to the static MSGHandler, which posts them as JSON to either the reply's
 * "responseUrl" or the backend's "/saveResult" endpoint.
 */
package com.garteren.navigation.navigationbackendlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigatorFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = "FCM_MessagingService";
	/**
	 * The data entry "sender" must equal this value for a message to be handled.
	 */
	public static final String MESSAGE_SENDER_KEY = "navigationBackendService";

	/**
	 * Static, so every message sent by any service instance names the same reply target; the
	 * Handler uses the Looper of the thread that first loads this class.
	 */
	private static MSGHandler handler = new MSGHandler();
	private static Messenger clientMessenger = new Messenger(handler);
	
	/**
	 * Non-null only while RIService is connected.
	 */
	private Messenger foreignService = null;

	private final List<RemoteMessage> pendingMessages = new ArrayList<RemoteMessage>();
	private boolean bound = false;
	private boolean destroyed = false;

	protected ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "FirebaseMessagingService onServiceConnected called");

			// Flushing under the lock keeps onMessageReceived from sending newer messages before
			// the queued ones, or from adding to the list while it is being cleared.
			synchronized (pendingMessages) {
				foreignService = new Messenger(service);
				for (RemoteMessage pending : pendingMessages) {
					sendDataToRIService(pending, foreignService);
				}
				pendingMessages.clear();
				// onDestroy skipped unbinding because messages were still queued; they are now
				// sent, so unbind here.
				if (destroyed) {
					unbindRIService();
				}
			}
		}
		
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "FirebaseMessagingService onServiceDisconnected called");

			synchronized (pendingMessages) {
				// Later messages are queued instead. bound stays true, so no new bind is requested
				// and the queue waits until the system reconnects.
				foreignService = null;
			}
		}  
	};
	
	/**
	 * Forwards only messageTypeId 307. A missing "jsonstring", any other id, or unparsable JSON
	 * drops the message with only a log entry or a stack trace.
	 */
	private void sendDataToRIService(RemoteMessage remoteMessage, Messenger foreignService) {
		String jsonString = remoteMessage.getData().get("jsonstring");
        if (jsonString == null) {
            Log.d(TAG, "FirebaseMessagingService bad json, do nothing");
            return;
        }

		try {
			JSONObject json = new JSONObject(jsonString);
			int messageTypeId = json.getInt("messageTypeId");
			if (messageTypeId == 307) {

                bringNavigatorToFront();

				// "what" carries the type id, and replyTo routes RIService's answer to MSGHandler.
				Message msg = Message.obtain(null, messageTypeId, 0, 0);
				msg.replyTo = clientMessenger; // will be distributed outside the phone via BackendService
				// All top-level JSON fields, messageTypeId included, go into the Bundle.
				msg.setData(extractBundleFromJson(json));
				try {
					Log.d(TAG, "FirebaseMessagingService call RI Service...");

					foreignService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}				
			} else {
                Log.d(TAG, "FirebaseMessagingService bad messageTypeId, do nothing");
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
    /**
     * Copies only top-level String, Integer and Boolean values. For example,
     * {"a":"x","n":3,"d":1.5} yields a and n, and d is skipped as a Double.
     */
    private Bundle extractBundleFromJson(JSONObject json) throws JSONException {
        Iterator<String> iterator = json.keys();
        Bundle bundle = new Bundle();
        while (iterator.hasNext()) {
            String aKey = iterator.next();
            Object object = json.get(aKey);
            if (object instanceof String) {
                bundle.putString(aKey, (String)object);
            } else if (object instanceof Integer) {
                bundle.putInt(aKey, (Integer)object);
            } else if (object instanceof Boolean) {
                bundle.putBoolean(aKey, (Boolean)object);
            }
        }
        return bundle;
    }

    private String getApplicationPackageName() {
        return getApplicationContext().getPackageName();
    }

	/**
	 * BIND_AUTO_CREATE starts RIService if needed; if bindService returns false, bound stays false
	 * and the next received message tries to bind again.
	 */
	private void bindRIService(Context context) {
		// Set up the intent to bind
		Intent intent = new Intent();
		intent.setClassName(getApplicationPackageName(), "com.garteren.navigation.ri.RIService");
		// Call bind
		bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindRIService() {
		getApplicationContext().unbindService(serviceConnection);
		bound = false;
		foreignService = null;
	}

	@Override
	public void onDestroy() {
		// Unbinds now only if nothing is queued; otherwise onServiceConnected unbinds after the
		// flush.
		synchronized (pendingMessages) {
			destroyed = true;
			if (bound && pendingMessages.isEmpty()) {
				unbindRIService();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "FirebaseMessagingService onMessageReceived called From: " + remoteMessage.getFrom() + " " + toString());
		boolean shallProcessMessage = shallProcessMessage(remoteMessage);
		if (!shallProcessMessage) {
			Log.d(TAG, "FirebaseMessagingService wrong sender, do nothing");
			return;
		}
		
		// Sends directly when connected; otherwise queues the message and requests the binding
		// only once.
		synchronized (pendingMessages) {
			if (foreignService != null) {
				Log.d(TAG, "FirebaseMessagingService onMessageReceived use RI service which is already running");
				sendDataToRIService(remoteMessage, foreignService);
			} else {
				pendingMessages.add(remoteMessage);
				if (!bound) {
					Log.d(TAG, "FirebaseMessagingService onMessageReceived call bindRIService");
					bindRIService(getApplicationContext());
				}
			}
		}
	}

    private void bringNavigatorToFront() {
        Intent intent = new Intent();
        intent.setClassName(this, "com.garteren.navigation.app.activity.BringNavigatorToFrontActivity");
        // Needed because the activity is started from a service context rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private boolean shallProcessMessage(RemoteMessage message) {
		if (!MESSAGE_SENDER_KEY.equals(message.getData().get("sender"))) {
			return false;
		}
		return true;
	}

	/**
	 * Posts the reply to the URL given in its own "responseUrl" entry.
	 */
	static public void sendResponseToBackendClient(Message message) {
		String responseURL = message.getData().getString("responseUrl");
        sendResponse(message, responseURL);
	}

	static private void sendResponseToBackendServer(Message message) {
        sendResponse(message, BackendService.PTV_SERVER_REST_BASE_URL + "/saveResult");
	}

    /**
     * The body holds "params" (the reply Bundle as JSON), "errorTypeId" (message.arg1) and
     * "requestId" from the Bundle. It is posted with no handler, so the outcome goes unobserved,
     * and after a JSONException a partial body is still sent.
     */
    static public void sendResponse(Message message, String URL) {
        Bundle messageData = message.getData();
        int messageType = message.arg1;
        JSONObject requestResultJson = new JSONObject();
        try {
            requestResultJson.put("params", bundle2Json(messageData));
            requestResultJson.put("errorTypeId", messageType);
            requestResultJson.put("requestId", messageData.getString("requestId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BackendService.sendPostRequest(URL, requestResultJson, null);
    }

	/**
	 * A null Bundle gives {}; only String, Integer and Boolean values are copied.
	 */
	static private JSONObject bundle2Json(Bundle bundle) {
		JSONObject result = new JSONObject();
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				Object object = bundle.get(key);
				try {
					if (object instanceof String) {
						result.put(key, (String) object);
					}
					if (object instanceof Integer) {
						result.put(key, (Integer) object);
					}
					if (object instanceof Boolean) {
						result.put(key, (Boolean) object);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	static class MSGHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The presence of "responseUrl" alone picks the destination; without it the reply goes
			// to "/saveResult".
			if (msg.getData().containsKey("responseUrl")) {
                sendResponseToBackendClient(msg);
            } else {
                sendResponseToBackendServer(msg);
            }
		}
	}
}
