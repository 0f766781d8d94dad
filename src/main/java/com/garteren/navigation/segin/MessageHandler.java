package com.garteren.navigation.segin;

import android.os.Handler;
import android.os.Message;

public class MessageHandler extends Handler {
	/**
	 * Message code that runs the eventLoop of {@link Kernel}
	 */
	public static final int MSG_EVENT_LOOP = 1002;
	
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_EVENT_LOOP:
			Kernel.getInstance().eventLoop();
		    break;
		}
		// Other message codes fall through to the default handling only.
		super.handleMessage(msg);
	}
}
