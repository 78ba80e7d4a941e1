/*
 * Shows playback progress as a rounded progress bar with current-position and duration texts, plus
 * two marker icons placed at the title and trailer positions. The bar holds the state: its max is
 * the duration, its progress the current position and its secondary progress the buffered
 * position. The getters read these values back from the bar. Marker positions are kept in fields
 * so the icons can be placed again whenever the duration changes. PositionFormatter turns
 * positions into text.
 */
package com.telledex.superplayerui.video;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telledex.mediacenter.R;

public class TimeBarView extends LinearLayout{

    private RoundRectProgressBar mProgressBar;
    private ImageView mTitleImageView;
    private ImageView mTrailerImageVIew;
    private TextView mCurrentTextView;
    private TextView mDurationTextView;
    private PositionFormatter mFormatter;
    
    private boolean mIsCurrentPostionHighlight;
    
    private int mTitlePosition;
    private int mTrailerPosition;
    
    public TimeBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public TimeBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public TimeBarView(Context context) {
        super(context);
        init();
    }
    
    private void init() {
        mFormatter = new PositionFormatter();
        // The layout is inflated into this view, so the children looked up below must exist in it.
        inflate(getContext(), R.layout.video_timebar, this);
        
        mProgressBar = (RoundRectProgressBar)findViewById(R.id.time_progressbar);
        mTitleImageView = (ImageView)findViewById(R.id.time_title_icon);
        mTrailerImageVIew = (ImageView)findViewById(R.id.time_trailer_icon);
        mCurrentTextView = (TextView)findViewById(R.id.time_current_pos);
        mDurationTextView = (TextView)findViewById(R.id.time_duration);
        
        // Starts with duration and position 0; markers start at -1, which setImageViewPosition
        // treats as hidden.
        mProgressBar.setMax(0);
        mDurationTextView.setText(mFormatter.posToStr(0L));
        
        mProgressBar.setProgress(0);
        mCurrentTextView.setText(mFormatter.posToStr(0L));
        
        mProgressBar.setSecondaryProgress(0);
        
        mIsCurrentPostionHighlight = false;
        
        mTitlePosition = -1;
        mTrailerPosition = -1;
    }
    
    /**
     * set duration.
     */
    public void setDuration(int duration) {
        // A new duration moves both markers, because each marker's x offset is its share of the
        // duration.
        if(mProgressBar.getMax() != duration) {
            mProgressBar.setMax(duration);
            mDurationTextView.setText(mFormatter.posToStr(duration));
            
            setImageViewPosition(mTitleImageView, mTitlePosition);
            setImageViewPosition(mTrailerImageVIew, mTrailerPosition);
        }
        
    }
    
    /**
     * set current position.
     */
    public void setCurrentPosition(int pos) {
        if(mProgressBar.getProgress() != pos) {
            mProgressBar.setProgress(pos);
            mCurrentTextView.setText(mFormatter.posToStr(pos));
        }
        
    }
    
    /**
     * set buffered position.
     */
    public void setBufferedPosition(int pos) {
        // No change check here; the bar itself skips unchanged and negative values.
        mProgressBar.setSecondaryProgress(pos);
    }
    
    /**
     * set current position highlight
     */
    public void setCurrentPostionHighlight(boolean highLight) {
        if(mIsCurrentPostionHighlight != highLight) {
            mIsCurrentPostionHighlight = highLight;
            // Highlighted text uses the highlight color with fake bold; the normal state uses the
            // default color without bold.
            if(mIsCurrentPostionHighlight) {
                mCurrentTextView.setTextColor(getResources().getColor(R.color.highlight_text_color));
                mCurrentTextView.getPaint().setFakeBoldText(true);
            } else {
                mCurrentTextView.setTextColor(getResources().getColor(R.color.default_text_color));
                mCurrentTextView.getPaint().setFakeBoldText(false);
            }
        }
        

    }
    
    private void setImageViewPosition(ImageView iv, int pos) {
        int duration = mProgressBar.getMax();
        int seekBarWidth = mProgressBar.getWidth();
        
        // A marker is shown only strictly between 0 and the duration, so -1, 0, the end position,
        // and any position while the duration is 0 all hide it.
        if(pos > 0 && pos < duration) {
            // The icon must sit in a FrameLayout, since its layout params are cast to that type.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)iv.getLayoutParams();
            // Centres the icon on its point: bar width 600, duration 3600, position 900 and icon
            // width 40 give a margin of 150 - 20 = 130. Before layout both widths are 0, which
            // gives margin 0.
            lp.leftMargin = (int)(seekBarWidth * ((float)pos / duration)) - iv.getWidth() / 2;
            iv.setLayoutParams(lp);
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * set title icon position.
     */
    public void setTitlePosition(int pos) {
        if(mTitlePosition != pos) {
            // Stored before placing so that a later duration change can place the icon again.
            mTitlePosition = pos;
            setImageViewPosition(mTitleImageView, pos);
        }
    }
    
    /**
     * set trailer position.
     */
    public void setTrailerPosition(int pos) {
        if(mTrailerPosition != pos) {
            mTrailerPosition = pos;
            setImageViewPosition(mTrailerImageVIew, pos);
        }
    }
    
    /**
     * get current position.
     */
    public int getCurrentPosition() {
        return mProgressBar.getProgress();
    }
    
    /**
     * get duration.
     */
    public int getDuration() {
        return mProgressBar.getMax();
    }
    
    /**
     * get cached position.
     */
    public int getCachedPosition() {
        return mProgressBar.getSecondaryProgress();
    }
    
    
    /**
     * 判断当前时间是否高亮
     */
    public boolean isCurrentPositionHighlight() {
        return mIsCurrentPostionHighlight;
    }
    
    /**
     * get title position.
     */
    public int getTitlePosition() {
        return mTitlePosition;
    }
    
    /**
     * get trailer position.
     */
    public int getTrailerPosition() {
        return mTrailerPosition;
    }
    
    public Point getCurrentPositionLocation() {
        int[] location = new int[2];
        
        mProgressBar.getLocationInWindow(location);
        
        // Window coordinates of the progress point on the bar's bottom edge: a bar at x 100 with
        // progress 30 of 120 and width 400 gives x 200.
        int x = (int) (location[0] + (float)mProgressBar.getProgress() / mProgressBar.getMax() * mProgressBar.getWidth());
        int y = location[1] + mProgressBar.getHeight();
        
        return new Point(x, y);
    }

}
