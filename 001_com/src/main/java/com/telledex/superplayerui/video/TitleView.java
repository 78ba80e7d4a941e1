/*
 * Custom title bar for the video player that shows a shortened file name and a row of status
 * icons. It inflates video_title once, caches its child views, and callers then toggle icons
 * through the setters. setDefinition resolves a definition code to a badge drawable and also
 * drives the Dolby and HVC icons. The live, hotspot and countdown setters are switched off by a
 * compile-time flag, while the earphone setter always applies.
 */
package com.telledex.superplayerui.video;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telledex.mediacenter.R;
import com.telledex.simpleplayer.VideoDefinition;
import com.telledex.utils.SharePrefereceUtil;

public class TitleView extends LinearLayout {
    private TextView mNameTextView;
    private ImageView mDefinitionImageView;
    private ImageView mDolbyImageView;
    private ImageView mLiveImageView;
    private ImageView mHotspotImageView;
    private ImageView mEarphoneImageView;
    private ImageView mHVCImageView;
    private ImageView mCountdownImageView;
    private ImageView mCacheImageView;

    /**
     * While true, setLive, setHotspot and setCountdown return at once and leave those icons as the
     * layout set them.
     */
    private static final boolean DISABLE_VERBOSE_ICON = true;

    public static final int NONE_DEFINITION = -1;

    public TitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TitleView(Context context) {
        super(context);
        init();
    }

    /**
     * Every constructor runs this, so the setters can rely on the cached child views being looked
     * up.
     */
    private void init() {
        inflate(getContext(), R.layout.video_title, this);
        mNameTextView = (TextView) findViewById(R.id.video_name);
        mDolbyImageView = (ImageView) findViewById(R.id.video_dolby);
        mDefinitionImageView = (ImageView) findViewById(R.id.video_definition);
        mLiveImageView = (ImageView) findViewById(R.id.video_live);
        mEarphoneImageView = (ImageView) findViewById(R.id.video_earphone);
        mHVCImageView = (ImageView) findViewById(R.id.video_hvc);
        mHotspotImageView = (ImageView) findViewById(R.id.video_hotspot);
        mCountdownImageView = (ImageView) findViewById(R.id.video_countdown);
        mCacheImageView = (ImageView) findViewById(R.id.video_cache);
    }

    /**
     * Maps a definition code to a badge drawable, or -1 when no case matches. Custom stream codes
     * are first converted with getCustomStreamDef, so they share the badge of the definition they
     * resolve to. The plain, Dolby and HVC variants of one level share a single badge.
     */
    private int getDefinitionResource(int definition) {
        if (VideoDefinition.isCustomStream(definition)) {
            definition = VideoDefinition.getCustomStreamDef(definition);
        }

        int resId = -1;
        switch (definition) {
            case VideoDefinition.DEF_QIYI_SMOOTH:
            case VideoDefinition.DEF_QIYI_SMOOTH_HVC:
                resId = R.drawable.definition_smooth_qiyi;
                break;
            case VideoDefinition.DEF_QIYI_HIGH:
            case VideoDefinition.DEF_QIYI_HIGH_DOLBY:
            case VideoDefinition.DEF_QIYI_HIGH_HVC:
                resId = R.drawable.definition_high_qiyi;
                break;
            case VideoDefinition.DEF_QIYI_SUPER:
            case VideoDefinition.DEF_QIYI_SUPER_DOLBY:
            case VideoDefinition.DEF_CUSTOM_SUPER:
                resId = R.drawable.definition_super;
                break;
            case VideoDefinition.DEF_QIYI_720P:
            case VideoDefinition.DEF_QIYI_720P_DOLBY:
            case VideoDefinition.DEF_QIYI_720P_HVC:
                resId = R.drawable.definition_720p_qiyi;
                break;
            case VideoDefinition.DEF_QIYI_1080P:
            case VideoDefinition.DEF_QIYI_1080P_DOLBY:
            case VideoDefinition.DEF_QIYI_1080P_HVC:
                resId = R.drawable.definition_1080p_qiyi;
                break;
            case VideoDefinition.DEF_QIYI_4K:
            case VideoDefinition.DEF_QIYI_4K_DOLBY:
            case VideoDefinition.DEF_QIYI_4K_HVC:
                resId = R.drawable.definition_4k_qiyi;
                break;
            case VideoDefinition.DEF_QIYI_STANDARD_HVC:
            case VideoDefinition.DEF_QIYI_STANDARD:
                resId = R.drawable.definition_rapid_qiyi;
                break;
            case VideoDefinition.DEF_CUSTOM_HIGH:
                resId = R.drawable.definition_high;
                break;
            case VideoDefinition.DEF_CUSTOM_ORIGIN:
                resId = R.drawable.definition_origin;
                break;
            case VideoDefinition.DEF_CUSTOM_SMOOTH:
                resId = R.drawable.definition_smooth;
                break;
            case VideoDefinition.DEF_CUSTOM_RAPID:
                resId = R.drawable.definition_rapid;
                break;
            case VideoDefinition.DEF_CUSTOM_BLUERAY:
                resId = R.drawable.definition_blueray;
                break;
            case VideoDefinition.DEF_CUSTOM_STANDARD:
                resId = R.drawable.definition_standard;
                break;
            default:
                break;
        }
        return resId;
    }

    /**
     * Names longer than 21 characters become their first 18 characters plus three dots, so the
     * result is never longer than 21; e.g. a 30-character name shows as 18 characters followed by
     * the dots. Null or empty input yields an empty string.
     */
    private String cutFileName(String filepath) {
        String fileName = "";
        if (!TextUtils.isEmpty(filepath)) {
            fileName = filepath;
            if (fileName.length() > 21) {
                fileName = filepath.substring(0, 18) + "...";
            }
        }
        return fileName;
    }

    public void setName(String name) {
        mNameTextView.setText(cutFileName(name));
    }

    public void setDefinition(int definition) {
        // Only Qiyi and custom codes get badges; any other code hides the definition, Dolby and
        // HVC icons together.
        if (VideoDefinition.isQiyi(definition) || VideoDefinition.isCustom(definition)) {
            int resourceId = getDefinitionResource(definition);
            // A -1 from getDefinitionResource means no badge matched, so the icon is hidden rather
            // than left showing the previous definition.
            if (resourceId != -1) {
                mDefinitionImageView.setVisibility(View.VISIBLE);
                mDefinitionImageView.setImageResource(resourceId);
            } else {
                mDefinitionImageView.setVisibility(View.GONE);
            }
            mDolbyImageView.setVisibility(VideoDefinition.isQiyiDolby(definition) ? View.VISIBLE
                    : View.GONE);
            // Outside evaluation mode, a Qiyi or custom code leaves the HVC icon with whatever
            // visibility it already had.
            if (SharePrefereceUtil.getInstance().isEvaluationMode()) {
                    mHVCImageView
                            .setVisibility(VideoDefinition.isQiyiHVC(definition) ? View.VISIBLE
                            : View.GONE);
            }
        } else {
            mDolbyImageView.setVisibility(View.GONE);
            mDefinitionImageView.setVisibility(View.GONE);
            mHVCImageView.setVisibility(View.GONE);
        }
    }

    public void setLive(boolean isLive) {
        if (DISABLE_VERBOSE_ICON) return;

        mLiveImageView.setVisibility(isLive ? View.VISIBLE : View.GONE);
    }

    public void setEarphone(boolean earphoneStarted) {
        // Unlike the other status icons, this one is not gated by DISABLE_VERBOSE_ICON.
        mEarphoneImageView.setVisibility(earphoneStarted ? View.VISIBLE : View.GONE);
    }

    public void setHotspot(boolean isHotspot) {
        if (DISABLE_VERBOSE_ICON) return;

        mHotspotImageView.setVisibility(isHotspot ? View.VISIBLE : View.GONE);
    }

    public void setCountdown(boolean isCountdown) {
        if (DISABLE_VERBOSE_ICON) return;

        mCountdownImageView.setVisibility(isCountdown ? View.VISIBLE : View.GONE);
    }

    public void setCache(boolean isCountdown) {
    }

}
