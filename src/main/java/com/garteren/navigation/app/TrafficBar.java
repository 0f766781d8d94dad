/*
 * Draws a vertical strip for the remaining route: traffic segments from the adapter as colored
 * rectangles, distance labels in kilometers, a position image at the bottom and a destination
 * image at the top. Route positions map linearly to pixels, with the bar height standing for the
 * remaining route length. onMeasure sizes the view in proportion to that length, reload rebuilds
 * bars and labels whenever the size or the adapter data change, and an attached ScrollView is kept
 * scrolled to the bottom unless auto scroll is paused.
 */
package com.garteren.navigation.app;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

public class TrafficBar extends View {
    private Paint bg;

    private TrafficAdapter adapter;

    TrafficBarDataObserver observer = new TrafficBarDataObserver();

    PositionTransformer transformer = new LinearTransformer();
    private ScrollView scrollView;

    public TrafficBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setStyle(Paint.Style.FILL);
        bg.setColor(context.getResources().getColor(
                R.color.assistant_traffic_background));

        // set default
        adapter = new TrafficOnRouteAdapterMock(context);
    }

    public void setScrollView(ScrollView sv) {
    	this.scrollView = sv;
    }

    /**
     * Segment positions count from route start, so the travelled distance is subtracted before
     * scaling; y is the lower edge and the rectangle rises height pixels above it. Example:
     * remaining 10000 m, bar height 1000 px, travelled 2000, position 4000, length 1000 gives y
     * 800 and height 100, so the rectangle spans 700 to 800.
     */
    public Bar createTrafficBar(int position, int length, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        float y = getBarHeight() - transformer.toPixel(position - adapter.getDistOnRouteFromStart());
        float height = transformer.toPixel(length);
        RectF rect = new RectF(MAIN_BAR_BORDER / 2, y - height, getWidth()
                - MAIN_BAR_BORDER / 2, y);
        return new Bar(rect, paint);
    }

    public Distance createDistance(int position, Paint basePaint) {
        // Integer division turns meters into whole kilometers: 20000 gives "20", 5000 gives "5".
        String text = (position / 1000) + "";
        return new Distance(position, text, basePaint);
    }

    private float getBarHeight() {
        // Route position zero, the current location, lands at the vertical centre of the
        // width-sized position image drawn at the bottom.
        return getHeight() - getWidth() / 2;
    }

    public void setAdapter(TrafficAdapter adapter) {
        if (adapter == null)
            throw new NullPointerException("Given adapter is null");

        this.adapter = adapter;
        // From here on, adapter data changes trigger reload through the observer.
        adapter.registerDataSetObserver(this.observer);

        reload();
    }

    // --- implementation starts here

    class TrafficBarDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            reload();
        }

        @Override
        public void onInvalidated() {
            reload();
        }
    }

    public void scrollToPosition() {
        // Scrolling to the bottom brings the current position into view; this happens only when no
        // pause is set or the pause from stopAutoScroll has run out, and the pause is then
        // cleared.
        if (scrollView != null
        		&& (stopAutoScrollStartTime == 0 || (stopAutoScrollStartTime + stopAutoScrollDuration < System
        				.currentTimeMillis()))) {
            scrollView.scrollTo(0, getHeight() - scrollView.getHeight());
            stopAutoScrollStartTime = 0;
            stopAutoScrollDuration = 0;
        }
    }
    
    private void reload() {
        normalizedBars = new ArrayList<Bar>();
        distances = new ArrayList<Distance>();

        // Before layout the bar height is not positive, so both lists stay empty and nothing is
        // scaled.
        if (adapter != null && getBarHeight() > 0) {
            for (int i = 0; i < adapter.getCountForBar(); ++i) {
              Bar bar = createTrafficBar(adapter.getPositionForBar(i), adapter.getLengthForBar(i), adapter.getColorForBar(i));
              normalizedBars.add(bar);
            }

            // Create distances
            int[] distancesSet;
            int remainingRouteLength = getRemainingRouteLength();

            // Spacing of labels depends on remaining meters: above 200 km a 20 km mark plus one
            // every 50 km, so 260000 gives 5 and marks at 20, 50, 100, 150, 200, 250 km; shorter
            // routes use fixed sets of four marks.
            if (remainingRouteLength > 200000) {
                int last10km = remainingRouteLength / 50000;
                distancesSet = new int[last10km + 1];
                distancesSet[0] = 20000;
                for (int i = 1; i <= last10km; ++i) {
                    distancesSet[i] = 50000 * i;
                }
            } else if (remainingRouteLength > 100000) {
                distancesSet = new int[] { 5000, 10000, 20000, 100000 };
            } else if (remainingRouteLength > 50000) {
                distancesSet = new int[] { 5000, 10000, 20000, 50000 };
            } else {
                distancesSet = new int[] { 2000, 5000, 10000, 20000 };
            }

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(30);

            // Text size drops one step at a time from 30 until a three-digit label fits the width
            // minus 12 pixels; the width check stops the loop while the view has no width yet.
            while (getWidth() != 0 && paint.measureText("666") > getWidth() - 12) {
                paint.setTextSize(paint.getTextSize() - 1);
            }

            for (int pos : distancesSet) {
                Distance distance = createDistance(pos, paint);
                distances.add(distance);
            }
        }

        imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scrollToPosition();
        invalidate();
    }

    private static Bitmap scaleToFitWidth(Bitmap b, int width) {
        // Aspect ratio is kept: a 200×100 bitmap fitted to width 50 uses factor 0.25 and becomes
        // 50×25.
        float factor = width / (float) b.getWidth();
        return Bitmap.createScaledBitmap(b, width, (int) (b.getHeight() * factor), true);
    }

    int getRemainingRouteLength() {
        return adapter.getRouteLength() - adapter.getDistOnRouteFromStart();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (adapter != null && getRemainingRouteLength() != 0) {
            // ydpi/2.54 is pixels per centimeter, so the strip gets 0.033 cm per kilometer plus
            // half the width; at ydpi 254 a 100 km route gives 330 px plus width/2. It never
            // shrinks below the measured height.
            height = (int) (((dm.ydpi / 2.54f) * 0.033f * 0.001f) * getRemainingRouteLength()) + width / 2;
            if (height < getMeasuredHeight()) {
                height = getMeasuredHeight();
            }
        }

        setMeasuredDimension(width, height);
        // Images and bars are rebuilt only when the size really changes and the width is known,
        // since both scale with the width.
        if (width != oldWidth || height != oldHeight) {
            if (width != 0) {
                oldWidth = width;
                oldHeight = height;
                reloadImages(width);
                reload();
            }
        }

        scrollToPosition();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reload();
    }

    private void reloadImages(int width) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.assistant_traffic_ccp);
        // Old bitmaps are recycled before replacement to free their pixel memory, and each decoded
        // source is recycled once its scaled copy exists.
        if (ccp != null)
            ccp.recycle();

        ccp = Bitmap.createScaledBitmap(bitmap, width, width, true);
        bitmap.recycle();

        bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.assistant_traffic_destination);

        if (destination != null)
            destination.recycle();
        destination = scaleToFitWidth(bitmap, width);
        bitmap.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode() == false && adapter == null) {
            return;
        }

        RectF rect = new RectF(MAIN_BAR_BORDER, 0, getWidth() - MAIN_BAR_BORDER, getHeight());
        canvas.drawRect(rect, bg);

        for (Bar b : normalizedBars) {
            canvas.drawRect(b.rect, b.paint);
        }

        // The position image fills the bottom width×width square; labels use the bars' scale
        // measured from the current position and are shifted down half the text size to sit around
        // their mark.
        float imgHeight = getHeight() - getWidth();
        for (Distance distance : distances) {
            canvas.drawText(distance.text, distance.x, getBarHeight()
            		- transformer.toPixel(distance.position) + distance.y, distance.paint);
        }

        canvas.drawBitmap(ccp, 0, imgHeight, imgPaint);

        if (destination != null) {
            canvas.drawBitmap(destination, 0, 0, imgPaint);
        }
    }

    public class Bar {
        RectF rect;
        Paint paint;

        public Bar(RectF rect, Paint paint) {
            this.rect = rect;
            this.paint = paint;
        }
    }

    public class Distance {
        float position;
        float x, y;
        String text;
        Paint paint;

        public Distance(float position, String text, Paint basePaint) {
            this.position = position;
            this.text = text;
            this.paint = basePaint;

            // Centred with the view width at creation time, so a later width change relies on
            // reload to rebuild the labels.
            x = (getWidth() - paint.measureText(this.text)) / 2;
            y = basePaint.getTextSize() / 2;
        }
    }

    private Paint imgPaint;
    private Bitmap ccp, destination;
    ArrayList<Bar> normalizedBars = new ArrayList<Bar>();
    ArrayList<Distance> distances = new ArrayList<Distance>();
    private int oldWidth = 0;
    private int oldHeight = 0;
	private long stopAutoScrollStartTime = 0;
	private int stopAutoScrollDuration = 0;

    public abstract class PositionTransformer {
        public abstract float toPixel(float pos);
    }

    public class LinearTransformer extends PositionTransformer {

        public float toPixel(float pos) {
            // Scales meters so the remaining route fills the bar height: remaining 50000 m, bar
            // height 1000 px and position 20000 give 400 px.
            return pos / getRemainingRouteLength() * getBarHeight();
        }
    }

    private static final int MAIN_BAR_BORDER = 4;
    private static final int TRAFFIC_BAR_BORDER = 2;

    /**
     * Pauses scrollToPosition for delay milliseconds counted from now.
     */
    public void stopAutoScroll(int delay) {
		stopAutoScrollStartTime = System.currentTimeMillis();
		stopAutoScrollDuration = delay;
	}
}
