package com.obterix.imesenger.custom.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Finger drawing in the pen colour. The recorded points can be handed out and replayed as an
 * animation on another MyPaint.
 */
public class MyPaint extends View {
	/**
	 * x and y are fractions of the view's width and height, so a replay on a view of another size
	 * keeps the shape.
	 */
	public ArrayList<PointPaint> arrPointPaint = new ArrayList<>();

	// background image resource, 0 for none (white)
	public int idImage;

	public StartTouch startTouch;

	private Paint paint;
	private int color = Color.BLACK;
	private boolean touchActive = true;
	// how many points onDraw draws; below the list size only while paintImage runs
	private int countDraw = Integer.MAX_VALUE;
	/**
	 * Created on the thread that builds the view, so the replay steps run on that thread.
	 */
	private Handler handler = new Handler();

	public MyPaint(Context context) {
		this(context, null);
	}

	public MyPaint(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// A 3 dp stroke. On a density of 2 it is 6 pixels.
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		setBackground(0);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setTouchActive(boolean touchActive) {
		this.touchActive = touchActive;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets the touch reach the views underneath.
		if (!touchActive) return false;
		// A touch at x 540 on a width of 1080 is stored as 0.5.
		float x = event.getX() / getWidth();
		float y = event.getY() / getHeight();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// first touch of a new drawing
				if (arrPointPaint.isEmpty() && startTouch != null) {
					startTouch.startTouch();
				}
				// A down starts a new stroke. A move is only recorded after a down, so the point
				// before it exists.
				arrPointPaint.add(new PointPaint(x, y, color, true));
				break;
			case MotionEvent.ACTION_MOVE:
				arrPointPaint.add(new PointPaint(x, y, color, false));
				break;
		}
		// Every other action, such as the lift, adds no point but still redraws.
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth(), h = getHeight();
		int count = Math.min(countDraw, arrPointPaint.size());
		for (int i = 0; i < count; i++) {
			PointPaint point = arrPointPaint.get(i);
			paint.setColor(point.color);
			if (point.newLine) {
				canvas.drawPoint(point.x * w, point.y * h, paint);
			} else {
				// In a list built by touch, a point that is not newLine always has a point before
				// it.
				PointPaint last = arrPointPaint.get(i - 1);
				canvas.drawLine(last.x * w, last.y * h, point.x * w, point.y * h, paint);
			}
		}
	}

	/**
	 * Removes the strokes.
	 */
	public void clearPaint() {
		// Empties the list object itself, so a list handed out or set through setArrPointPaint is
		// emptied as well.
		arrPointPaint.clear();
		invalidate();
	}

	/**
	 * The background image resource, or white for 0.
	 */
	public void setBackground(int idImage) {
		this.idImage = idImage;
		if (idImage == 0) {
			setBackgroundColor(Color.WHITE);
		} else {
			setBackgroundResource(idImage);
		}
	}

	/**
	 * Shows the given points (kept, not copied); null clears.
	 */
	public void setArrPointPaint(ArrayList<PointPaint> arrPointPaint) {
		this.arrPointPaint = arrPointPaint == null ? new ArrayList<PointPaint>() : arrPointPaint;
		invalidate();
	}

	/**
	 * Clears the view. The old list is replaced, not emptied, since it may have been handed out.
	 */
	public void removeImage() {
		arrPointPaint = new ArrayList<>();
		setBackground(0);
		invalidate();
	}

	/**
	 * Replays the points on the background idImage, a few points a frame, then calls endPaint.
	 */
	public void paintImage(int idImage, final EndAnimationPaint endAnimationPaint) {
		setBackground(idImage);
		// Stops a replay still running, so that two steps do not both advance countDraw.
		handler.removeCallbacksAndMessages(null);
		countDraw = 0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// 3 points about every 16 ms. 300 points take 100 steps, about 1.6 s.
				countDraw += 3;
				invalidate();
				if (countDraw < arrPointPaint.size()) {
					handler.postDelayed(this, 16);
				} else {
					// Drawing goes back to all points, so strokes added later are shown.
					countDraw = Integer.MAX_VALUE;
					endAnimationPaint.endPaint();
				}
			}
		});
	}

	public interface StartTouch {
		void startTouch();
	}

	public interface EndAnimationPaint {
		void endPaint();
	}
}
