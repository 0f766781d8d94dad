/*
 * Renderer contract through which MapView forwards lifecycle, surface cleanup, half-resolution
 * settings and the initialize listener.
 */
package com.garteren.navigation.sdk;

import android.opengl.GLSurfaceView;

public interface MapViewRenderer extends GLSurfaceView.Renderer {
    void cleanup();
    void finish();
    void resume();
    void setHalfResolution(boolean halfResolution, float halfResolutionFactor);
    void setOnInitializeListener( OnInitializeListener onInitializeListener );
}
