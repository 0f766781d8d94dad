/*
 * Wraps a native object, reached through a pointer and an ownership flag, whose orientation and
 * raw and road-matched positions are read over JNI. The caller supplies the 2d, 3d and circle
 * bitmaps through setters. draw renders the chosen car bitmap centred on the position, rotated to
 * the orientation and optionally scaled. drawTrackingRoadMatch puts the circle, unrotated, at the
 * matched position.
 */
package com.garteren.navigation.segin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.garteren.navigation.sdk.Position;

public class CCP {
  private long jniCPtr;
  /**
   * True when delete must free the native object; cleared once it has been freed.
   */
  private boolean jniCMemOwn;

  private Bitmap bitmap2d;
  private Bitmap circle;
  private Bitmap bitmap3d;

  public CCP( long cPtr, boolean cMemoryOwn )
  {
    jniCMemOwn = cMemoryOwn;
    jniCPtr = cPtr;
  }

  public static long getCPtr(CCP obj) {
    // A null wrapper maps to pointer 0 for passing to native calls.
    return (obj == null) ? 0 : obj.jniCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() throws Throwable {
    // Falls back to delete when the owner never called it; delete frees at most once.
    delete();
    super.finalize();
  }

  /**
   * Synchronized and zeroing the pointer, so repeated calls, including one from the finalizer,
   * free the native object at most once.
   */
  public synchronized void delete() {
    if (jniCPtr != 0) {
      if (jniCMemOwn) {
        jniCMemOwn = false;
        CCPJNI.deleteCCP(jniCPtr);
      }
      jniCPtr = 0;
    }
  }

  public int getOrientation() {
    return CCPJNI.getOrientation(jniCPtr);
  }

  public Position getMercatorPosition() {
	    long cResult = CCPJNI.getMercatorPosition(jniCPtr);
	    // A 0 pointer from native means there is no position; it surfaces as NullPointerException
	    // rather than a wrapper around 0.
	    if (cResult == 0)
	      throw new NullPointerException("Position pointer is 0");
	    else
	      return new Position(cResult, false);
	  }
  public Position getPosition() {
    long cResult = CCPJNI.getPosition(jniCPtr);
    if (cResult == 0)
      throw new NullPointerException("Position pointer is 0");
    else
      return new Position(cResult, false);
  }

  public Position getMatchedMercatorPosition() {
    long cResult = CCPJNI.getMatchedMercatorPosition(jniCPtr);
    if (cResult == 0)
      throw new NullPointerException("Position pointer is 0");
    else
      return new Position(cResult, false);
  }
  
  public Position getMatchedPosition() {
	    long cResult = CCPJNI.getMatchedPosition(jniCPtr);
	    if (cResult == 0)
	      throw new NullPointerException("Position pointer is 0");
	    else
	      return new Position(cResult, false);
	  }
  
  public void draw(Canvas canvas, boolean use3dImage, boolean scaled,
		  float scale, int carMaxDrawingSize) {
	// Get the bitmap to use
	Bitmap bitmap = use3dImage ? bitmap3d : bitmap2d;

	// With no bitmap set for the chosen mode, nothing is drawn.
	if (bitmap != null) {
	  // In 3d mode the icon is only drawn below the upper fifth of the canvas
	  if (!use3dImage
	      || this.getPosition().getY() > canvas.getHeight() / 5) {
		// Translating by minus half the size puts the bitmap centre at the origin, so rotation and
		// scaling turn about the centre.
		int middleX = bitmap.getWidth() / 2;
		int middleY = bitmap.getHeight() / 2;

		// Set center point
		Matrix matrix = new Matrix();

		// Rotate to orientation
		matrix.postTranslate(-middleX, -middleY);
		// Matrix.postRotate takes degrees, clockwise on screen.
		matrix.postRotate(this.getOrientation());

		// Transform with coordinates
		int x = this.getPosition().getX();
		int y = this.getPosition().getY();

		// Scale on zooming in and out
		if (scaled) {
		  
			// Scale car to an eighth of the smaller canvas side, but not larger than the max size
			float scaleFactor = (float)Math.min(Math.min(canvas.getHeight(), canvas.getWidth()) / 8, carMaxDrawingSize) / (float)bitmap.getWidth();
			matrix.postScale(scaleFactor, scaleFactor);
			// The compound assignment truncates back to int, so x = 101 at scale 1.5 becomes 151.
			x *= scale;
			y *= scale;
		}

		// Applied last, so the translation itself is not rotated or scaled.
		matrix.postTranslate(x, y);

		canvas.drawBitmap(bitmap, matrix, null);
	  }
	}
  }
  
  public void drawTrackingRoadMatch(Canvas canvas, boolean scaled, float scale) {
	    if (circle != null) {
		    int middleX = circle.getWidth() / 2;
		    int middleY = circle.getHeight() / 2;

		    // Set center point
		    Matrix matrix = new Matrix();
		    // The circle is only centred, never rotated or resized.
		    matrix.postTranslate(-middleX, -middleY);

		    // Transform with coordinates
		    int x = this.getMatchedPosition().getX();
		    int y = this.getMatchedPosition().getY();

		    // Scale on zooming in and out
		    if (scaled) {
			  // Only the position follows the map scale; the circle keeps its bitmap size.
			  x *= scale;
			  y *= scale;
		    }

		    matrix.postTranslate(x, y);

		    canvas.drawBitmap(circle, matrix, null);
	    }
	  }
  
  public void setBitmap2d(Bitmap bitmap2d) {
    this.bitmap2d = bitmap2d;
  }

  public void setCircle(Bitmap circle) {
    this.circle = circle;
  }

  public void setBitmap3d(Bitmap bitmap3d) {
    this.bitmap3d = bitmap3d;
  }
}
