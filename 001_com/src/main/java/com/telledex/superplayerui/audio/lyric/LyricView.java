/*
 * Shows time-synced lyrics: the current line is centred in focusTextColor, with earlier lines and
 * optional tag lines above it and later lines below. Lines are faded by gradient shaders where
 * they cross the top or bottom edge. start posts mRefreshRunnable every 100 ms, and it reads the
 * progress from the SubtitleProgressGetter plus the lyric's offset. When refreshCurrentPosition
 * reports a new line, startScrollUpAnimation slides everything up, and onDraw restarts polling
 * once the slide ends. pause stops polling. stop also drops the lyric and resets the position, and
 * setLyric calls stop before swapping.
 */
package com.telledex.superplayerui.audio.lyric;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.telledex.mediacenter.R;
import com.telledex.superplayer.audio.Lyric;
import com.telledex.superplayer.audio.LyricItem;
import com.telledex.utils.StringUtils;

public class LyricView extends View {
	
	private static final String TAG = "LyricView";
	
	private static final int REFRESH_RATE = 100;
	
	private TextPaint paint;
	
	private int textSize = 36;
	private int normalTextColor = 0xff999999;
	private int focusTextColor = 0xffffffff;
	private int highlightTextColor = 0xffffffff;
	
	private int edgeBeginColor = 0x00000000;
	private int edgeEndColor = 0xff888888;
	
	private boolean drawSongInfo = false;
	
	private int verticalSpace = 10;
	
	private Lyric lyric;
	
	private SubtitleProgressGetter subtitleProgressGetter;
	
	/**
	 * True between start and pause or stop. The runnable and onDraw keep polling only while it is
	 * true.
	 */
	private boolean active = false;
	
	/**
	 * -1 means no line has been chosen yet. The next refreshCurrentPosition jumps to index 0
	 * whatever the progress.
	 */
	private int currentPosition = -1;
	
	/**
	 * Extra downward shift of all lines during the scroll animation, falling from the new line's
	 * height to 0.
	 */
	private float animatorOffset = 0f;
	
	private int width;
	private int height;
	
	private Runnable mRefreshRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(subtitleProgressGetter != null){
				// Without a getter, currentProgress keeps its last value.
				currentProgress = (int) (subtitleProgressGetter.getPlayProgress() + lyric.getOffset());
			}
			if(active){
				// After a line change, polling is handed over to the animation. onDraw reposts
				// this runnable once animatorOffset reaches 0.
				if(refreshCurrentPosition()){
					startScrollUpAnimation();
				}else{
					postDelayed(mRefreshRunnable, REFRESH_RATE);
				}
			}
		}
	};
	
	private int currentProgress = 0;
	
	public LyricView(Context context) {
        super(context);
        initAttrs(context, null);
    }
	
	public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }
	
	public LyricView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }
	
	private void initAttrs(Context context, AttributeSet attrs){
		paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setShadowLayer(2, 0, 0, Color.parseColor("#82000000"));
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(textSize);
		
		//解析自定义属性
		if(attrs == null || isInEditMode()){
			return;
		}
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LyricView);
		// getResourceId returns -1 when the attribute is a literal value rather than a reference.
		// Each attribute below then reads the literal, or else resolves the referenced resource.
		int resId = ta.getResourceId(R.styleable.LyricView_normalTextColor, -1);
		if(resId == -1)
			normalTextColor = ta.getColor(R.styleable.LyricView_normalTextColor, normalTextColor);
		else
			normalTextColor = getResources().getColor(resId);
		
		resId = ta.getResourceId(R.styleable.LyricView_focusTextColor, -1);
		if(resId == -1)
			focusTextColor = ta.getColor(R.styleable.LyricView_focusTextColor, focusTextColor);
		else
			focusTextColor = getResources().getColor(resId);
		
		resId = ta.getResourceId(R.styleable.LyricView_highlightTextColor, -1);
		if(resId == -1)
			highlightTextColor = ta.getColor(R.styleable.LyricView_highlightTextColor, highlightTextColor);
		else
			highlightTextColor = getResources().getColor(resId);
		
		resId = ta.getResourceId(R.styleable.LyricView_lyricTextSize, -1);
		if(resId == -1)
			textSize = ta.getDimensionPixelSize(R.styleable.LyricView_lyricTextSize, textSize);
		else
			textSize = getResources().getDimensionPixelSize(resId);
		
		resId = ta.getResourceId(R.styleable.LyricView_verticalSpace, -1);
		if(resId == -1)
			verticalSpace = ta.getDimensionPixelSize(R.styleable.LyricView_verticalSpace, verticalSpace);
		else
			verticalSpace = getResources().getDimensionPixelSize(resId);
		
		
		drawSongInfo = ta.getBoolean(R.styleable.LyricView_drawSongInfo, drawSongInfo);
		
		// Edge colours always come from these colour resources when attributes are present.
		// Otherwise the field defaults stay.
		edgeBeginColor = getResources().getColor(R.color.lyric_edge_begin_color);
		edgeEndColor = getResources().getColor(R.color.lyric_edge_end_color);
		
		ta.recycle();
		
		// Needs setting again because textSize may have been replaced by the attribute value.
		paint.setTextSize(textSize);
	}
	
	public Lyric getLyric() {
		return lyric;
	}

	public void setLyric(Lyric lyric) {
		// Setting the same instance keeps playback state. A different one, including null, resets
		// everything through stop.
		if(this.lyric != lyric){
			stop();
			this.lyric = lyric;
		}
	}
	
	public void start(){
		if(lyric != null){
			Log.d(TAG, "start");
			active = true;
			// On the first start this moves from -1 to 0. The redraw shows the first line at once
			// instead of after the first poll.
			if(refreshCurrentPosition()){
				invalidate();
			}
			// Removing first keeps repeated start calls from running two polling chains.
			removeCallbacks(mRefreshRunnable);
			postDelayed(mRefreshRunnable, REFRESH_RATE);
		}
	}
	
	public void pause(){
		active = false;
		removeCallbacks(mRefreshRunnable);
	}
	
	public void stop(){
		active = false;
		currentPosition = -1;
		currentProgress = 0;
		
		removeCallbacks(mRefreshRunnable);
		
		lyric = null;
	}
	
	private void startScrollUpAnimation(){
		LyricItem item = lyric.getLyricItem(currentPosition);
		StaticLayout layout = new StaticLayout(item.getContent(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0L, true);
		// The slide starts one line-height lower, so the old text sits where it was, then settles
		// over 300 ms.
		ValueAnimator animator = ValueAnimator.ofFloat(layout.getHeight(), 0);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				animatorOffset = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.setDuration(300);
		animator.start();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		height = h;
		width = w;
	}

	public void setSubtitleProgressGetter(
			SubtitleProgressGetter subtitleProgressGetter) {
		this.subtitleProgressGetter = subtitleProgressGetter;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// The paint is shared across lines, so any edge gradient left from the last frame must be
		// cleared.
		paint.setShader(null);
		if(this.isInEditMode()){
			/*
			 * for preview
			 */
			paint.setColor(normalTextColor);
			StaticLayout layout = new StaticLayout("LyricView", paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0L, true);
			int h = layout.getHeight();
			float y = (height - h) / 2f;
			canvas.translate(0, y);
			layout.draw(canvas);
			return;
		}
		
		if(lyric == null){
			paint.setColor(normalTextColor);
			StaticLayout layout = new StaticLayout(StringUtils.getString(R.string.no_lyric), paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0L, true);
			int h = layout.getHeight();
			float y = (height - h) / 2f;
			canvas.translate(0, y);
			layout.draw(canvas);
			
			return;
		}
		
		paint.setColor(focusTextColor);
		LyricItem item = lyric.getLyricItem(currentPosition);
		StaticLayout layout = new StaticLayout(item.getContent(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0L, true);
		
		int h = layout.getHeight();
		//将当前歌词居中
		float y = (height - h) / 2f;
		float orignY = y;
		canvas.translate(0, animatorOffset + y);
		layout.draw(canvas);
		
		paint.setColor(normalTextColor);
		
		int space = verticalSpace;
		
		//draw lyric items before current item
		if(currentPosition > 0){
			// Canvas translations add up. y tracks the top of the last drawn line, without
			// animatorOffset, so the same checks decide what is visible.
			for(int i = currentPosition - 1; i >= 0; i--){
				item = lyric.getLyricItem(i);
				layout = new StaticLayout(item.getContent(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0L, true);
				
				float offset = -(layout.getHeight() + space);
				y += offset;
				// Once a line would lie wholly above the view, the step is undone so that y again
				// matches the canvas translation.
				if(y <= -layout.getHeight()){
					y -= offset;
					break;
				}
				if(animatorOffset + y <= 0){
					// The line crosses the top edge. In the line's own coordinates the gradient
					// runs from the clipped part down to its height: a top at -20 with height 50
					// gives 20→50, fading towards the edge.
					paint.setShader(new LinearGradient(0, Math.abs(animatorOffset + y), 0, layout.getHeight(), edgeBeginColor, edgeEndColor, Shader.TileMode.CLAMP));
				}else{
					paint.setShader(null);
				}
				canvas.translate(0, offset);
				
				layout.draw(canvas);
			}
		}
		
		// Tag lines go above the earlier lyrics in the order by, al, ar, ti, so ti ends up
		// highest. Each is drawn only if still partly visible.
		if(drawSongInfo && !TextUtils.isEmpty(lyric.getBy())){
			layout = new StaticLayout(lyric.getBy(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0L, true);
			float offset = -(layout.getHeight() + space);
			y += offset;
			if(y > -layout.getHeight()){
				if(animatorOffset + y <= 0){
					paint.setShader(new LinearGradient(0, Math.abs(animatorOffset + y), 0, layout.getHeight(), edgeBeginColor, edgeEndColor, Shader.TileMode.CLAMP));
				}else{
					paint.setShader(null);
				}
				canvas.translate(0, offset);
				
				layout.draw(canvas);
			}else{
				y -= offset;
			}
		}
		
		if(drawSongInfo && !TextUtils.isEmpty(lyric.getAl())){
			layout = new StaticLayout(lyric.getAl(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0L, true);
			float offset = -(layout.getHeight() + space);
			y += offset;
			if(y > -layout.getHeight()){
				if(animatorOffset + y <= 0){
					paint.setShader(new LinearGradient(0, Math.abs(animatorOffset + y), 0, layout.getHeight(), edgeBeginColor, edgeEndColor, Shader.TileMode.CLAMP));
				}else{
					paint.setShader(null);
				}
				canvas.translate(0, offset);
				
				layout.draw(canvas);
			}else{
				y -= offset;
			}
		}
		
		if(drawSongInfo && !TextUtils.isEmpty(lyric.getAr())){		
			layout = new StaticLayout(lyric.getAr(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0L, true);
			float offset = -(layout.getHeight() + space);
			y += offset;
			if(y > -layout.getHeight()){
				if(animatorOffset + y <= 0){
					paint.setShader(new LinearGradient(0, Math.abs(animatorOffset + y), 0, layout.getHeight(), edgeBeginColor, edgeEndColor, Shader.TileMode.CLAMP));
				}else{
					paint.setShader(null);
				}
				canvas.translate(0, offset);
				
				layout.draw(canvas);
			}else{
				y -= offset;
			}
		}
		
		if(drawSongInfo && !TextUtils.isEmpty(lyric.getTi())){
			layout = new StaticLayout(lyric.getTi(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0L, true);
			float offset = -(layout.getHeight() + space);
			y += offset;
			if(y > -layout.getHeight()){
				if(animatorOffset + y <= 0){
					paint.setShader(new LinearGradient(0, Math.abs(animatorOffset + y),  0, layout.getHeight(), edgeBeginColor, edgeEndColor, Shader.TileMode.CLAMP));
				}else{
					paint.setShader(null);
				}
				canvas.translate(0, offset);
				
				layout.draw(canvas);
			}else{
				y -= offset;
			}
		}
		
		//recover y
		canvas.translate(0, orignY - y);
		
		y = orignY;
		
		paint.setShader(null);
		
		if(currentPosition < lyric.getLyricItemsCount() - 1){
			for(int i = currentPosition + 1; i < lyric.getLyricItemsCount(); i++){
				
				// h is the height of the line just above: the current line first, then each
				// following line. So each line starts below the previous one plus verticalSpace.
				float offset = h + space;
				y += offset;
				if(y >= height){
					y -= offset;
					break;
				}
				// A line reaching the bottom edge fades from edgeEndColor to edgeBeginColor over
				// the distance left to the view's bottom.
				if(animatorOffset + y + layout.getHeight() >= height){
					paint.setShader(new LinearGradient(0, 0, 0, height + animatorOffset - y, edgeEndColor, edgeBeginColor, Shader.TileMode.CLAMP));
				}else{
					paint.setShader(null);
				}
				canvas.translate(0, offset);
				
				item = lyric.getLyricItem(i);
				layout = new StaticLayout(item.getContent(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0L, true);
				layout.draw(canvas);
				h = layout.getHeight();
			}
		}
		
		// Polling resumes only when no scroll is in progress. During a slide animatorOffset is
		// above 0, and the final frame at 0 restarts it.
		if(active && animatorOffset <= 0){
			postDelayed(mRefreshRunnable, REFRESH_RATE);
		}
	}

	/**
	 * Moves currentPosition to the lyric item matching currentProgress.
	 * @return true if the position changed
	 */
	private boolean refreshCurrentPosition() {
		boolean refreshed = false;
		if(currentPosition < 0){
			currentPosition = 0;
			refreshed = true;
		}else{
			LyricItem currentItem = lyric.getLyricItem(currentPosition);
			if(currentItem != null){
				// Example with starts 0, 5000 and 9000: at position 0 with progress 9500 it steps
				// to 1, then 2, and stops at the last index. Progress equal to the start time
				// leaves the position unchanged.
				if(currentProgress > currentItem.getStartTime()){
					//向后刷新当前位置
					while(currentPosition < lyric.getLyricItemsCount() - 1){
						LyricItem nextItem = lyric.getLyricItem(currentPosition + 1);
						if(currentProgress < nextItem.getStartTime()){
							break;
						}else{
							currentPosition++;
							refreshed = true;
						}
					}
				}else if(currentProgress < currentItem.getStartTime()){
					//向前刷新当前位置
					while(currentPosition > 0){
						LyricItem nextItem = lyric.getLyricItem(currentPosition - 1);
						if(currentProgress < nextItem.getStartTime()){
							currentPosition--;
							refreshed = true;
						}else{
							currentPosition--;
							refreshed = true;
							break;
						}
					}
				}
			}
		}
		return refreshed;
	}
}
