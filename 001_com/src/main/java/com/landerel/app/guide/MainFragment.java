/*
 * Runs a main screen that shows the device name, the current network state, a looping image
 * gallery with a page indicator, and user-guide and settings buttons that scale up with their
 * shadows when focused. The gallery items come from the application's operation data: on first
 * launch only one synthetic item that plays the intro video, afterwards the hot pictures. Clicking
 * the centred item either pushes a video through the remote controller or starts the activity its
 * action names. Two paths refill the gallery: a content-update receiver refills at once, and a
 * change to the "first_launch" preference sets a flag that onResume acts on.
 */
package com.landerel.app.guide;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.landerel.app.R;
import com.landerel.app.TvApplicationLike;
import com.landerel.app.guide.gallery.GalleryLayoutAnimatorManager;
import com.landerel.app.guide.gallery.ViewPadding;
import com.landerel.app.guide.gallery.ViewSize;
import com.landerel.app.model.OperationData;
import com.landerel.app.model.OperationPosition;
import com.landerel.app.setting.SettingActivity;
import com.landerel.app.utils.SharePreferenceUtils;
import com.landerel.app.utils.LanderelStateInfo;
import com.landerel.app.widget.CircleIndicator;
import com.landerel.app.widget.PagerImageView;
import com.landerel.app.widget.infinitegallery.InfiniteGallery;
import com.telledex.content.ContentUpdateReceiver;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.multiscreen.controller.RemoteController;
import com.telledex.multiscreen.debug.QimoDebug;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.StringEscapeUtils;
import com.telledex.utils.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own listener for clicks, focus, gallery selection, preference changes and the
 * activity's status changes, so every callback lands in the methods below.
 */
public class MainFragment extends Fragment implements View.OnClickListener, 
	View.OnFocusChangeListener, InfiniteGallery.GalleryChangeListener, SharedPreferences.OnSharedPreferenceChangeListener, 
	MainActivity.StatusChangeListener {
	private final static String TAG = "MainFragment";
	
	private CircleIndicator indicator;
	private InfiniteGallery gallery;
       private PagerImageView mCurrentView;
	private TextView deviceNameTextView;
	private TextView networkTextView;
	private TextView tipsTextView;
	private TextView userGuideButton;
	private TextView settingButton;
	private View guideShadowView;
	private View settingShadowView;
	
	/**
	 * Set when the tutorial video is pushed, so that the next onStart sends one tutorial-stop
	 * pingback.
	 */
	private boolean stopForTutorialVideo = false;
	/**
	 * Set by a "first_launch" preference change and consumed in onResume, so the refill happens
	 * once the screen is visible again.
	 */
	private boolean needReloadData = false;
       /**
        * Backing list for the gallery: bindView indexes it by data position, so it is reused and
        * refilled in place rather than replaced.
        */
       private ArrayList<OperationPosition> mPositions;
	
	/**
	 * Refills the gallery at once when operation data changes; any pending reload flag is cleared
	 * because this refill already covers it.
	 */
	private ContentUpdateReceiver mContentUpdateReceiver = new ContentUpdateReceiver() {
		@Override
		protected void onOperationDateChanged() {
		    	Log.d(TAG, "Operation data changed");
	    		needReloadData = false;
			fillGalleryData();
		}
	};
	
	/**
	 * Posted by showTips with a delay; rather than hiding blindly, it re-runs updateNetworkInfo,
	 * which hides the tip when a network is up and shows the no-network tip again otherwise.
	 */
	private Runnable hideTipsRunnable = new Runnable() {
		@Override
		public void run() {
			updateNetworkInfo();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_main, container, false);
		deviceNameTextView = (TextView) view.findViewById(R.id.tv_landerel_name);
		networkTextView = (TextView) view.findViewById(R.id.tv_internet);
		tipsTextView = (TextView) view.findViewById(R.id.tv_tips);
		userGuideButton = (TextView) view.findViewById(R.id.btn_user_guide);
		userGuideButton.setOnClickListener(this);
		userGuideButton.setOnFocusChangeListener(this);
		settingButton = (TextView) view.findViewById(R.id.btn_setting);
		settingButton.setOnClickListener(this);
		settingButton.setOnFocusChangeListener(this);
		
		guideShadowView = view.findViewById(R.id.view_guide_shadow);
		settingShadowView = view.findViewById(R.id.view_setting_shadow);

		setupGallery(view);
		
		updateDeviceName();
		updateNetworkInfo();
		
		// The preference listener is only registered while the first-launch flag is still set,
		// since only that flag's change matters here; onDestroy unregisters it either way.
		if (SharePreferenceUtils.isFirstLaunch(getActivity().getApplicationContext())) {
			PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).
				registerOnSharedPreferenceChangeListener(this);
		}

		// Registered with the activity here and unregistered in onDestroy.
		mContentUpdateReceiver.register(getActivity());
		
		return view;
	}
	
	private void setupGallery(View rootView) {
	    indicator = (CircleIndicator) rootView.findViewById(R.id.ci_introduction);
	    gallery = (InfiniteGallery) rootView.findViewById(R.id.gallery_introduction);

	    // createView builds a bare PagerImageView; bindView loads the picture URL of the given
	    // data position into it, so mPositions must hold at least dataPosition+1 entries whenever
	    // the gallery binds.
	    gallery.setGalleryViewFactory(new InfiniteGallery.GalleryViewFactory() {
		      @Override
		      public View createView() {
			        PagerImageView container = new PagerImageView(getActivity());
			        return container;
		      }

		       @Override
                   public void bindView(int dataPosition, View view) {
			        ImageLoader.getInstance().
				 	    displayImage(mPositions.get(dataPosition).operpic, ((PagerImageView) view).getImageView(), getOptions());
		       }
	    });

	    // The minimum, maximum and preload sizes and the centre, left and right paddings are all
	    // resolved from dimension resources into pixels and passed to the layout animator manager.
	    ViewSize minViewSize = new ViewSize(getResources().getDimensionPixelSize(R.dimen.dimen_201dp),
		        getResources().getDimensionPixelSize(R.dimen.dimen_300dp));

	    ViewSize maxViewSize = new ViewSize(getResources().getDimensionPixelSize(R.dimen.dimen_771dp),
		        getResources().getDimensionPixelSize(R.dimen.dimen_365dp));

	    ViewSize preloadViewSize = new ViewSize(getResources().getDimensionPixelSize(R.dimen.dimen_619dp),
			getResources().getDimensionPixelSize(R.dimen.dimen_300dp));

	    ViewPadding centerViewPadding = new ViewPadding(getResources().getDimensionPixelSize(R.dimen.dimen_20dp), 0,
		        getResources().getDimensionPixelSize(R.dimen.dimen_20dp),
		        getResources().getDimensionPixelSize(R.dimen.dimen_32dp));

	    ViewPadding leftViewPadding = new ViewPadding(
			getResources().getDimensionPixelSize(R.dimen.dimen_10dp), 0, 0,
		        getResources().getDimensionPixelSize(R.dimen.dimen_23dp));

	    ViewPadding rightViewPadding = new ViewPadding(
			0, 0, getResources().getDimensionPixelSize(R.dimen.dimen_10dp),
		        getResources().getDimensionPixelSize(R.dimen.dimen_23dp));

	    // Integer division truncates toward zero: with 23 and 32 pixels this gives (23-32)/2 = -4,
	    // not -5.
	    int translationY = (getResources().getDimensionPixelSize(R.dimen.dimen_23dp)
			- getResources().getDimensionPixelSize(R.dimen.dimen_32dp)) / 2;

	    gallery.addGalleryChangeListener(this);
	    gallery.setLayoutManager(new GalleryLayoutAnimatorManager(minViewSize,
			maxViewSize, preloadViewSize, centerViewPadding, leftViewPadding, rightViewPadding, translationY));
	    gallery.setOnClickListener(this);
	    gallery.setOnFocusChangeListener(this);

	    // Fills data last, after the factory, layout manager and listeners are in place.
	    fillGalleryData();
  	}

       /**
        * Rebuilds the gallery's item list from the application's operation data. With data present
        * and the first-launch flag set, the list holds exactly one item whose action class is
        * "#guide_video" and whose "url" extra is the intro video; with data present otherwise it
        * holds every hotpic entry; with no data it stays empty and the gallery gets a count of
        * zero.
        */
       private void fillGalleryData() {
		if (mPositions != null) {
			mPositions.clear();
		} else {
			mPositions = new ArrayList<OperationPosition>();
		}

		OperationData data = TvApplicationLike.getInstance().getOperationData();
		if (data != null && SharePreferenceUtils.isFirstLaunch(getActivity().getApplicationContext())) {
			OperationPosition pos0 = new OperationPosition();
			pos0.operpic = data.intropic;
			OperationPosition.Action action = pos0.new Action();
			action.pkg = getActivity().getPackageName();
			action.cls = "#guide_video";
			action.extras = new HashMap<String, String>();
			action.extras.put("url", data.getIntroVideo());
			pos0.action = action;
			mPositions.add(pos0);
		} else if (data != null) {
			mPositions.addAll(data.hotpic);
		}

       	// The item count is set only after the list is complete, and the indicator is handed the
       	// gallery again so it works from the new count.
       	gallery.setItemCount(mPositions.size());
		indicator.setInfiniteGallery(gallery);  
   	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Applies a reload requested by a preference change while the screen was away, then
		// resumes auto switching, which onPause stops.
		if (needReloadData) {
			needReloadData = false;
			fillGalleryData();
		}
		gallery.startAutoSwitch();
		// Runs on every resume so the focus animations play at normal speed even if the global
		// setting changed meanwhile.
		initAnimationDurationScale();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		gallery.stopAutoSwith();
	}
	
	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
		case R.id.gallery_introduction:
		    	onGalleryClick();
			break;
		case R.id.btn_user_guide:
		{
			Intent intent = new Intent(getActivity(), UserGuideActivity.class);
			startActivity(intent);
			PingbackManager.getInstance().sendGuideClickedPingbackInfo(PingbackUtils.getNetworkStatus());
			break;
		}
		case R.id.btn_setting:
		{
			Intent intent = new Intent(getActivity(), SettingActivity.class);
			startActivity(intent);
			PingbackManager.getInstance().sendSettingPingbackInfo(PingbackUtils.getNetworkStatus());
			break;
		}
		default:
			break;
	    }
	}
	
	private void onGalleryClick() {
		// Without this guard, get on an empty list would throw when the gallery is clicked with no
		// data.
		if (mPositions.isEmpty()) {
			return;
		}
		int dataPosition = gallery.getCurrentCenterDataPosition();
		OperationPosition position = mPositions.get(dataPosition);
		// Only acts when the centred item has an action that passes isIllegal's check; anything
		// else makes the click do nothing.
		if (position != null && position.action != null && !position.action.isIllegal()) {
			// When CommonUtil.isEnable is false, both video action kinds are ignored, while other
			// actions still start their activity.
			if (!CommonUtil.isEnable(getActivity().getApplicationContext()) && 
			    (position.action.cls.startsWith("#guide_video") || position.action.cls.startsWith("#video"))) {
			    return;
			}
			if (position.action.cls.startsWith("#guide_video")) {
				// Clearing the flag fires onSharedPreferenceChanged if the listener was
				// registered, which sets needReloadData so the next onResume swaps the intro item
				// for the hot pictures.
				SharePreferenceUtils.setFirstLaunch(getActivity().getApplicationContext(), false);
				QimoDebug.getInstance().showInfo("PUSH VIDEO --> DLNA, " + position.action.extras.get("url"));
				MediaInfo minfo = new MediaInfo(0,0);
				minfo.videoInfo.name = StringUtils.getString(R.string.introduce_video_title);
	        	minfo.videoInfo.uri = StringEscapeUtils.unescapeHtml4(position.action.extras.get("url"));
	        	Log.d(TAG, "parse url: " + minfo.videoInfo.uri);
				RemoteController.getInstance(getActivity().getApplicationContext()).bootPlayer(minfo);
	        	RemoteController.getInstance(getActivity().getApplicationContext()).startPlayer(minfo);	
			           // Paired with onStart, which sends the tutorial-stop pingback when this
			           // fragment starts again.
			           stopForTutorialVideo = true;
			           PingbackManager.getInstance().sendTutorialStartPingbackInfo(PingbackUtils.getNetworkStatus());
		      } else if (position.action.cls.startsWith("#video")) {
				// A "#video" item with no extras does nothing; with extras, its "video" extra
				// becomes the player URI.
				if (!position.action.extrasIsEmpty()) {
					QimoDebug.getInstance().showInfo("PUSH VIDEO --> DLNA, " + position.action.extras.get("url"));
		  			MediaInfo minfo = new MediaInfo(0,0);
			        	minfo.videoInfo.uri = StringEscapeUtils.unescapeHtml4(position.action.extras.get("video"));
			        	Log.d(TAG, "parse url: " + minfo.videoInfo.uri);
					RemoteController.getInstance(getActivity().getApplicationContext()).bootPlayer(minfo);
					RemoteController.getInstance(getActivity().getApplicationContext()).startPlayer(minfo);
					PingbackManager.getInstance().sendCardFlowClickedPingbackInfo(PingbackUtils.getNetworkStatus());
				}
		} else {
		    	// Any other action class is treated as an explicit component in the action's
		    	// package, with its extras bundle attached only when one is produced.
		    	Intent intent = new Intent();
			intent.setClassName(position.action.pkg, position.action.cls);
			Bundle extras = position.action.getBundleFromExtras();
		    	if (extras != null) {
		    		intent.putExtras(extras);
		    	}
			startActivity(intent);
			PingbackManager.getInstance().sendCardFlowClickedPingbackInfo(PingbackUtils.getNetworkStatus());
		}
    	}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focus on the gallery only refreshes the stroke of the current item; focus on a button
		// runs the scale animations.
		if (v == null) {
			Log.e(TAG, "focus view is null.");
			return;
		} else if (v instanceof InfiniteGallery) {
            		if (mCurrentView != null) {
				mCurrentView.updateStroke(gallery.isFocused(), true);
            		}
			return;
		}

		// The animator sets are built lazily on first use, so each must exist before the start
		// methods below retarget them.
		if (hasFocus) {
			initFocusInAnimators();
		} else {
			initFocusOutAnimators();
		}
		
		switch(v.getId()) {
			case R.id.btn_user_guide:
				if (hasFocus) {
					startFocusInAnimator(v, guideShadowView);
				} else {
					startFocusOutAnimator(v, guideShadowView);
				}
				break;
			case R.id.btn_setting:
				if (hasFocus) {
					startFocusInAnimator(v, settingShadowView);
				} else {
					startFocusOutAnimator(v, settingShadowView);
				}
				break;
			default:
				break;
		}
		
	}

	@Override
	public void onNetworkInfoChanged() {
		updateNetworkInfo();
	}

	@Override
	public void onLanderelNameChanged() {
		updateDeviceName();
	}
	
	/**
	 * Wi-Fi shows its name and a signal icon; Ethernet and VPN both count as a wired network, with
	 * a limit icon when isLimit is true; any other type shows no network and a tip that has no
	 * timeout (time -1) and stays until a later update hides it.
	 */
	private void updateNetworkInfo() {
		int networkType = LanderelStateInfo.getInstance().getNetworkType();
		if (networkType == ConnectivityManager.TYPE_WIFI) {
			updateWifiRSSI();
			hideTips();
		} else if (networkType == ConnectivityManager.TYPE_ETHERNET || 
	       		  networkType == ConnectivityManager.TYPE_VPN) {
			if (LanderelStateInfo.getInstance().isLimit()) {
				networkTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.guide_ethernet_limit_icon, 0, 0, 0);
			} else {
			    	networkTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.guide_ethernet_icon, 0, 0, 0);
			}
			networkTextView.setText(StringUtils.getString(R.string.wired_network));
			hideTips();
		} else {
			networkTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.guide_nowifi_icon, 0, 0, 0);
			networkTextView.setText(StringUtils.getString(R.string.no_network));
			showTips(StringUtils.getString(R.string.no_network_toast), -1);
		}
    }
	
	/**
	 * A limited connection always shows the limit icon whatever its RSSI. Otherwise the RSSI maps
	 * to five icons: -25 gives level 4, -30 exactly gives level 3 because the first test is
	 * strict, -60 gives level 2, -85 gives level 1, and -100 or lower gives level 0.
	 */
	private void updateWifiRSSI() {
	   	String wifiName = LanderelStateInfo.getInstance().getNetworkName();
	    	int resId = 0;
	    	if (LanderelStateInfo.getInstance().isLimit()) {
                resId = R.drawable.wifi_signal_limit;
	    		networkTextView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	    		networkTextView.setText(wifiName);
	    	} else {
	    		int rssi = LanderelStateInfo.getInstance().getRssi();
				if (rssi > -30) {
				    resId = R.drawable.wifi_signal_4;
		    	} else if (rssi > -50 && rssi <= -30) {
			    	resId = R.drawable.wifi_signal_3;
			    } else if (rssi > -70 && rssi <= -50) {
			    	resId = R.drawable.wifi_signal_2;
			    } else if (rssi > -100 && rssi <= -70) {
			    	resId = R.drawable.wifi_signal_1;
			    } else {
			    	resId = R.drawable.wifi_signal_0;
			    }
			    
			    networkTextView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
			    networkTextView.setText(wifiName);
	    	}
	}
	
	private void updateDeviceName() {
		String landerelName = LanderelStateInfo.getInstance().getLanderelName();
		deviceNameTextView.setText(landerelName);
	}
	
	/**
	 * Pending hide callbacks are removed first so an earlier timer cannot cut the new tip short; a
	 * time of zero or less leaves the tip shown with no timer.
	 */
	protected void showTips(String tips, int time) {
		tipsTextView.removeCallbacks(hideTipsRunnable);
		tipsTextView.setText(tips);
		tipsTextView.setVisibility(View.VISIBLE);

		if (time > 0) {
			tipsTextView.postDelayed(hideTipsRunnable, time);
		}
	}
	
	protected void hideTips() {
		tipsTextView.setVisibility(View.GONE);
	}

	/**
	 * Only the "first_launch" key matters; the reload is deferred to onResume through
	 * needReloadData rather than done here.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("first_launch".equals(key)) {
			Log.d(TAG, "onSharedPreferenceChanged");
			needReloadData = true;
		}
	}

	/**
	 * Sends the tutorial-stop pingback once after the tutorial video was pushed, then clears the
	 * flag so later starts send nothing.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (stopForTutorialVideo) {
			stopForTutorialVideo = false;
			PingbackManager.getInstance().sendTutorialStopPingbackInfo(PingbackUtils.getNetworkStatus());
		}
    	}

	@Override
    public void onStop() {
		super.onStop();
    	}
	
	/**
	 * Unregisters the receiver and the preference listener before super.onDestroy, while
	 * getActivity is still usable; the receiver field is nulled afterward.
	 */
	@Override
	public void onDestroy() {
		mContentUpdateReceiver.unRegister(getActivity());
		mContentUpdateReceiver = null;
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).
			unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	/* Focus in/out animators: scale and translationY for buttons, scale for shadows */
	private AnimatorSet mFocusInAnimatorSet, mFocusOutAnimatorSet;
	/**
	 * The button, translation and shadow animators are created with no target and shared by both
	 * buttons; each start call retargets them to the focused button and its shadow.
	 */
	private ObjectAnimator buttonScaleXInAnimator, buttonScaleYInAnimator;
	private ObjectAnimator buttonScaleXOutAnimator, buttonScaleYOutAnimator;
	private ObjectAnimator buttonTransYInAnimator, buttonTransYOutAnimator;
	private ObjectAnimator shadowScaleXInAnimator, shadowScaleYInAnimator;
	private ObjectAnimator shadowScaleXOutAnimator, shadowScaleYOutAnimator;
	
	private void initFocusInAnimators() {
		if (mFocusInAnimatorSet == null) {
			mFocusInAnimatorSet = new AnimatorSet();
			
			// Focus in scales the button from 1.0 to 1.1 and moves it down by the dimen_06dp
			// resource, while the shadow scales to 1.144 wide and 1.44 high.
			buttonScaleXInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.0f, 1.1f);
			buttonScaleYInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.0f, 1.1f);
			buttonTransYInAnimator = ObjectAnimator.ofFloat(null, View.TRANSLATION_Y, 
						0, getResources().getDimensionPixelSize(R.dimen.dimen_06dp));
			
			shadowScaleXInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.0f, 1.144f);
			shadowScaleYInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.0f, 1.44f);
			
			mFocusInAnimatorSet.playTogether(buttonScaleXInAnimator, buttonScaleYInAnimator, 
						shadowScaleXInAnimator, shadowScaleYInAnimator, buttonTransYInAnimator);
		}
	}
	
	private void initFocusOutAnimators() {
		if (mFocusOutAnimatorSet == null) {
			mFocusOutAnimatorSet = new AnimatorSet();
				
			// The exact reverse of the focus-in values, so each button and shadow return to scale
			// 1.0 and zero translation.
			buttonScaleXOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.1f, 1.0f);
			buttonScaleYOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.1f, 1.0f);
			buttonTransYOutAnimator = ObjectAnimator.ofFloat(null, View.TRANSLATION_Y, 
					getResources().getDimensionPixelSize(R.dimen.dimen_06dp), 0);
				
			shadowScaleXOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.144f, 1.0f);
			shadowScaleYOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.44f, 1.0f);
			mFocusOutAnimatorSet.playTogether(buttonScaleXOutAnimator, buttonScaleYOutAnimator, 
					shadowScaleXOutAnimator, shadowScaleYOutAnimator, buttonTransYOutAnimator);
		}
	}
	
	/**
	 * Retargets only the non-null views and starts the set only if at least one target was given;
	 * a null shadow leaves the shadow animators on their previous target.
	 */
	private void startFocusInAnimator(View target, View shadowTarget) {
		if (target != null) {
			buttonScaleXInAnimator.setTarget(target);
			buttonScaleYInAnimator.setTarget(target);
			buttonTransYInAnimator.setTarget(target);
		}
		if (shadowTarget != null) {
			shadowScaleXInAnimator.setTarget(shadowTarget);
			shadowScaleYInAnimator.setTarget(shadowTarget);
		}
		if (target != null || shadowTarget != null) {
			// The 300 ms duration is applied to the whole set on each start, which overrides the
			// child animators' own durations.
			mFocusInAnimatorSet.setDuration(300);
			mFocusInAnimatorSet.start();
		}
	}
	
	private void startFocusOutAnimator(View target, View shadowTarget) {
		if (target != null) {
			buttonScaleXOutAnimator.setTarget(target);
			buttonScaleYOutAnimator.setTarget(target);
			buttonTransYOutAnimator.setTarget(target);
		}
		if (shadowTarget != null) {
			shadowScaleXOutAnimator.setTarget(shadowTarget);
			shadowScaleYOutAnimator.setTarget(shadowTarget);
		}
		if (target != null || shadowTarget != null) {
			mFocusOutAnimatorSet.setDuration(300);
			mFocusOutAnimatorSet.start();
		}
	}
	
   	private DisplayImageOptions mOptions;
   	/**
   	 * Built once and cached: images are cached in memory but not on disk, the placeholder drawable
   	 * covers empty URIs, failures and loading, and images are downsampled by powers of two.
   	 */
   	private DisplayImageOptions getOptions() {
        if (mOptions != null) {
            return mOptions;
        }

        mOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(false)
		.showImageForEmptyUri(R.drawable.place_holder)
		.showImageOnFail(R.drawable.place_holder)
		.showImageOnLoading(R.drawable.place_holder)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.build();

       	return mOptions;
   	}

	@Override
	public void onBeginSelectGallery(View itemView) {
		// Records the newly selected item so gallery focus changes and updateGalleryItemState know
		// which child is current.
		mCurrentView = (PagerImageView) itemView;
		updateGalleryItemState();
	}

	@Override
	public void onEndSelectGallery(View itemView) {
		((PagerImageView) itemView).updateStroke(gallery.isFocused(), true);
	}

	/**
	 * Walks the gallery's children so that only the current item shows a stroke, and that stroke
	 * follows the gallery's focus; every other child has its stroke cleared.
	 */
	private void updateGalleryItemState() {
	    for (int i = 0; i < gallery.getChildCount(); i++) {
	        PagerImageView imageView = (PagerImageView) gallery.getChildAt(i);
	        if (imageView != null) {
	            if (imageView == mCurrentView) {
	                imageView.updateStroke(gallery.isFocused(), true);
	            } else {
	                imageView.updateStroke(false, false);
	            }
	        }
	    }
	}
	
	@SuppressLint("NewApi")
	private void initAnimationDurationScale() {
		// check global animation DurationScale, set to 1 if not equal
		float scale = 0;
		// Below API 17 the setting is not read, so scale stays 0 and the reset is always
		// attempted; a missing setting also reads as 0.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			scale = android.provider.Settings.Global.getFloat(ContextUtil.getContext().getContentResolver(), 
					android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0);
			Log.d(TAG, "animation DurationScale: " + scale);
		}

		if (scale != 1.0f) {
			try {
				@SuppressWarnings("unchecked")
				Class<ValueAnimator> animatorClass = (Class<ValueAnimator>) Class.forName("android.animation.ValueAnimator");
				// The static setDurationScale is found and invoked by reflection; any failure,
				// including its absence, is caught as a Throwable and only logged.
				Method method = animatorClass.getMethod("setDurationScale", new Class[] { float.class });
				method.invoke(null, new Object[] {1.0f});
			} catch (Throwable e) {
				Log.w(TAG, "initAnimationDurationScale exception: " + e.getMessage());
			}
		}
	}
}
