/*
 * Draws a round play/stop button: a stroked circle, with a filled triangle when stopped or three
 * vertical bars of changing height when playing. onSizeChanged works out the triangle's corners
 * from the view width. Three ValueAnimators in one AnimatorSet recompute the bar coordinates from
 * viewSize and strokeWidth on every frame. play, stop and toggle switch state and start or cancel
 * that set, and onDraw picks the shape from state. Only the width is used, for both axes.
 */
package com.telledex.superplayerui.audio;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class MusicButton extends View {

	private Paint paint;

	private Point point1;
	private Point point2;
	private Point point3;
	
	private Path path;
	
	private AnimBar bar1 = new AnimBar();
	private AnimBar bar2 = new AnimBar();
	private AnimBar bar3 = new AnimBar();
	private AnimatorSet barAnimator;
	
	/**
	 * Without this shift the triangle's bounding box would be centred. With it the triangle's
	 * centroid lands near the circle centre: for width 120 the centroid x is about 59.3.
	 */
	private static final float X_OFFSET = 0.16f;//等边三角形移动到中心位置的偏移系数
	private static final short STATE_STOP = 0;
	private static final short STATE_PLAY = 1;

	private static final int STROKE_WIDTH_DP = 2;
	
	private short state = STATE_STOP;//0：停止，显示三角形；1：播放，显示三条线
	
	private int viewSize;
	private int strokeWidth = 4;//外圈画笔宽度
	
	public MusicButton(Context context) {
        super(context);
        initAttrs(context, null);
    }
	
	public MusicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }
	
	public MusicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }
	
	private void initAttrs(Context context, AttributeSet attrs){
		//convert dp to px
		strokeWidth = (int) (getResources().getDisplayMetrics().density * STROKE_WIDTH_DP + 0.5f);
		paint = new Paint();
		paint.setColor(Color.parseColor("#b2ffffff"));
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		
		path = new Path();
		
		initBarAnimator();
	}
	
	private void initBarAnimator(){
		barAnimator = new AnimatorSet();
		// With REVERSE repeat, bar 1 runs 0.8→1.0→0.2 and back. The other two bars swing between
		// 0.2 and 1.0 in opposite phase, so the bars stay out of step.
		ValueAnimator animator1 = ValueAnimator.ofFloat(0.8f, 1.0f, 0.2f);
		animator1.setRepeatMode(ValueAnimator.REVERSE);
		animator1.setRepeatCount(ValueAnimator.INFINITE);
		animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				
				// Example with viewSize 120 and strokeWidth 4: max height 56, bottom y1 88, and at
				// value 1.0 the top y2 is 32. The x values are 41, 60 and 78 for the three bars.
				int barMaxHeight = (viewSize - strokeWidth * 2) / 2;
				bar1.y1 = (viewSize * 3 - strokeWidth * 2) / 4;
				bar1.y2 = (int) (bar1.y1 - barMaxHeight * value);
				bar1.x1 = (viewSize + strokeWidth) / 3;
				bar1.x2 = bar1.x1;
			}
		});
		
		ValueAnimator animator2 = ValueAnimator.ofFloat(0.2f, 1.0f);
		animator2.setRepeatMode(ValueAnimator.REVERSE);
		animator2.setRepeatCount(ValueAnimator.INFINITE);
		animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				
				int barMaxHeight = (viewSize - strokeWidth * 2) / 2;
				bar2.y1 = (viewSize * 3 - strokeWidth * 2) / 4;
				bar2.y2 = (int) (bar2.y1 - barMaxHeight * value);
				bar2.x1 = viewSize / 2;
				bar2.x2 = bar2.x1;
			}
		});
		
		ValueAnimator animator3 = ValueAnimator.ofFloat(1.0f, 0.2f);
		// Configuring animator3 after this call still works, because the set holds the same
		// object.
		barAnimator.playTogether(animator1, animator2, animator3);
		animator3.setRepeatMode(ValueAnimator.REVERSE);
		animator3.setRepeatCount(ValueAnimator.INFINITE);
		animator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				
				int barMaxHeight = (viewSize - strokeWidth * 2) / 2;
				bar3.y1 = (viewSize * 3 - strokeWidth * 2) / 4;
				bar3.y2 = (int) (bar3.y1 - barMaxHeight * value);
				bar3.x1 = (viewSize * 2 - strokeWidth) / 3;
				bar3.x2 = bar3.x1;
				// Only this listener invalidates, so one redraw per frame shows all three bars. It
				// relies on the three animators being updated in the same frame.
				invalidate();
			}
		});
		
		// On an AnimatorSet this duration is applied to each child animator, so each swing takes
		// 800 ms.
		barAnimator.setDuration(800);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewSize = w;
		
		//等边三角形边长
		int delta = w / 3;
		int middleSize = (int) (delta * Math.cos(Math.PI / 6));
		
		int moving = (int) (((float)w - (float)middleSize) / 2f + (float)middleSize * X_OFFSET);
		
		int x = moving;
		int y = (w - delta) / 2;
		point1 = new Point(x, y);
		
		y = y + delta;
		point2 = new Point(x, y);
		
		x = x + middleSize;
		y = w / 2;
		point3 = new Point(x, y);
	}

	public void play(){
		if(state != STATE_PLAY){
			state = STATE_PLAY;
			// No invalidate is needed here, because the animator's update listener redraws each
			// frame.
			barAnimator.start();
		}
	}
	
	public void stop(){
		if(state != STATE_STOP){
			state = STATE_STOP;
			barAnimator.cancel();
			// Once the animator is cancelled no frames arrive, so this call is what repaints the
			// triangle.
			invalidate();
		}
	}
	
	public void toggle(){
		if(STATE_PLAY == state){
			state = STATE_STOP;
			barAnimator.cancel();
			invalidate();
		}else{
			state = STATE_PLAY;
			barAnimator.start();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		// Subtracting the stroke width keeps the stroke inside the view, since half of it lies
		// outside the radius. For 120 and 4 the radius is 58 and the outer edge is at 60.
		int radius = (viewSize - strokeWidth) / 2;
		canvas.drawCircle(viewSize / 2f, viewSize / 2f, radius, paint);
		
		if(state == STATE_STOP){
			drawTriangle(canvas);
		}else{
			drawAnimBar(canvas);
		}
	}
	
	private void drawTriangle(Canvas canvas){
		// The paint is shared with the circle and the bars, so each draw method sets its own
		// style.
		paint.setStyle(Paint.Style.FILL);
		path.reset();
		path.moveTo(point1.x, point1.y);
		path.lineTo(point2.x, point2.y);
		path.lineTo(point3.x, point3.y);
		path.close();
		canvas.drawPath(path, paint);
	}

	private void drawAnimBar(Canvas canvas){
		paint.setStyle(Paint.Style.STROKE);
		// Bars use double the circle's stroke width, with the round cap set in initAttrs.
		paint.setStrokeWidth(2 * strokeWidth);
		path.reset();
		path.moveTo(bar1.x1, bar1.y1);
		path.lineTo(bar1.x2, bar1.y2);
		
		path.moveTo(bar2.x1, bar2.y1);
		path.lineTo(bar2.x2, bar2.y2);
		
		path.moveTo(bar3.x1, bar3.y1);
		path.lineTo(bar3.x2, bar3.y2);
		
		canvas.drawPath(path, paint);
	}
	
	static class Point{
		public int x;
		public int y;
		
		public Point(int x, int y){
			this.x = x;
			this.y = y;
		}
	}
	
	static class AnimBar{
		public int x1;
		public int x2;
		public int y1;
		public int y2;
	}
}
