/*
 * Drives native map drawing: a surface change initialises the native renderer for the new size and
 * sets the GL viewport, and each frame delegates drawing to native code. The drawn flag, cleared
 * on surface creation and change, makes the first frame after either report onFirstTimeDrawn once,
 * while onInitialize fires after every surface change; both callbacks are posted to the main
 * thread.
 */
package com.garteren.navigation.sdk;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Handler;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements MapViewRenderer {

    protected int width = 0;
    protected int height = 0;
    Context context;
    private final long jniCPtr;
    boolean drawn = false;
    private boolean halfResolution = false;
    private float halfResolutionFactor = 1.0f;
    @SuppressWarnings("unused")
    private int halfResolutionMaxCCPWidth = 1;

    private OnInitializeListener onInitializeListener;

    public GLRenderer(long jniCPtr, Context context) {
        this.context = context;
        this.jniCPtr = jniCPtr;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        drawn = false;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Native initialisation precedes glViewport and the listener post, so onInitialize is
        // queued only after the native side has the surface size.
        MapViewJNI.initializeNativeGL(jniCPtr, width, height);

        GLES20.glViewport(0, 0, width, height);
        drawn = false;

        if(this.onInitializeListener != null) {
            runOnUIThread(new Runnable() { public void run() { onInitializeListener.onInitialize(); } });
        }
    }

    void runOnUIThread(Runnable runnable) {
        // A new Handler on the context's main looper is built per post; the runnable runs later on
        // the main thread, not inline.
        Handler handler = new Handler(this.context.getMainLooper());
        handler.post(runnable);
    }


    @Override
    public void onDrawFrame(GL10 gl) {
        long t = System.currentTimeMillis();
        MapViewJNI.drawGL(jniCPtr);

        if(!drawn){
            if(this.onInitializeListener != null)
                runOnUIThread(new Runnable() { public void run() { onInitializeListener.onFirstTimeDrawn(); } });
            drawn = true;
        }

        // Logs this frame's native draw time in milliseconds at verbose level.
        Log.v("FOOOOOOOOO", "Rendering: "+(System.currentTimeMillis() - t));
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void setOnInitializeListener(OnInitializeListener mOnInitializeListener) {
        this.onInitializeListener = mOnInitializeListener;
    }

    @Override
    public void setHalfResolution(boolean halfResFlag, float factor) {
        halfResolution = halfResFlag;
        halfResolutionFactor = factor;
    }

    @Override
    public void resume() {

    }

    @Override
    public void finish() {

    }
}
