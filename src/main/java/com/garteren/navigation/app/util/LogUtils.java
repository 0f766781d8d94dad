/*
 * Writes a debug description of a touch MotionEvent as one line. The line holds the masked action
 * name, the shifted pointer value for secondary pointer down/up, and each pointer's id with its
 * integer coordinates. A second line follows with the raw action value.
 */
package com.garteren.navigation.app.util;

import android.util.Log;
import android.view.MotionEvent;

public class LogUtils {

    public static void dumpEvent(MotionEvent event) {
        String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
                "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
        StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        // Codes beyond the name table print as the number followed by "?"; codes 7 to 9 have
        // placeholder names.
        sb.append("event ACTION_" ).append(actionCode < names.length ? names[actionCode] : actionCode + "?");
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            sb.append("(pid " ).append(
                    action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            sb.append(")" );
        }
        sb.append("[" );
        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("#" ).append(i);
            sb.append("(pid " ).append(event.getPointerId(i));
            // Coordinates are truncated to int, giving e.g. "event ACTION_POINTER_DOWN(pid
            // 1)[#0(pid 0)=100,200;#1(pid 1)=300,400]".
            sb.append(")=" ).append((int) event.getX(i));
            sb.append("," ).append((int) event.getY(i));
            if (i + 1 < event.getPointerCount())
                sb.append(";" );
        }
        sb.append("]" );
        Log.d("", "MotionEvent=" + sb.toString());
        Log.d("", "MotionEvent=" + String.valueOf(event.getAction()));
    }
}
