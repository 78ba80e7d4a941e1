/*
 * A full-screen dialog fragment offering four device names: the stored DMR server name (or a
 * default) and three fixed room names. Clicking one dismisses the dialog and passes the button's
 * text to the OnNameChangeListener. Buttons whose text equals the current name from
 * LanderelStateInfo are marked selected on resume and through updateDeviceName, and after the
 * first layout the matching button gets focus. Focus changes play scale and lift animations on the
 * button and its paired shadow view, using two animator sets that are built lazily and retargeted
 * on each change.
 */
package com.landerel.app.setting;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.landerel.app.R;
import com.landerel.app.utils.LanderelStateInfo;
import com.landerel.app.widget.SelectadbleButton;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;

public class ChangeDeviceNameDialog extends DialogFragment implements View.OnClickListener, View.OnFocusChangeListener {

	/**
	 * Receives the clicked button's text, called after dismiss has been requested.
	 */
	public interface OnNameChangeListener{
		void  onNameChanged(String newName);
	}
	
	private SelectadbleButton name1Button;
	private SelectadbleButton name2Button;
	private SelectadbleButton name3Button;
	private SelectadbleButton name4Button;
	
	private View shadow1View;
	private View shadow2View;
	private View shadow3View;
	private View shadow4View;
	
	private OnNameChangeListener onNameChangeListener;
	
	private AnimatorSet mFocusInAnimatorSet;
	private AnimatorSet mFocusOutAnimatorSet;
	
	private ObjectAnimator buttonScaleXInAnimator;
	private ObjectAnimator buttonScaleYInAnimator;
	private ObjectAnimator buttonTranslationYInAnimator;
	
	private ObjectAnimator shadowScaleXInAnimator;
	private ObjectAnimator shadowScaleYInAnimator;
	
	private ObjectAnimator buttonScaleXOutAnimator;
	private ObjectAnimator buttonScaleYOutAnimator;
	private ObjectAnimator buttonTranslationYOutAnimator;
	
	private ObjectAnimator shadowScaleXOutAnimator;
	private ObjectAnimator shadowScaleYOutAnimator;
	
	/**
	 * True until the first focus animation starts; it is shared by the focus-in and focus-out
	 * paths, so whichever runs first plays with duration 0 and the initial focus state appears
	 * without a transition.
	 */
	private boolean isFirst = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.FloatDialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View contentView = inflater.inflate(R.layout.layout_change_name, container, false);
		setupViews(contentView);
		return contentView;
	}
	
	@Override
	public void onStart() {
		super.onStart();	
		Dialog dialog = getDialog();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Done in onStart because the dialog window exists by then; stretching it to the display's
		// pixel width and height makes it cover the screen.
		dialog.getWindow().setLayout(dm.widthPixels, dm.heightPixels);
	}
	
	private void setupViews(View contentView) {
		name1Button = (SelectadbleButton)contentView.findViewById(R.id.button_name1);
		name1Button.setOnClickListener(this);
		name2Button = (SelectadbleButton)contentView.findViewById(R.id.button_name2);
		name2Button.setOnClickListener(this);
		name3Button = (SelectadbleButton)contentView.findViewById(R.id.button_name3);
		name3Button.setOnClickListener(this);
		name4Button = (SelectadbleButton)contentView.findViewById(R.id.button_name4);
		name4Button.setOnClickListener(this);
		
		shadow1View = contentView.findViewById(R.id.view_shadow1);
		shadow2View = contentView.findViewById(R.id.view_shadow2);
		shadow3View = contentView.findViewById(R.id.view_shadow3);
		shadow4View = contentView.findViewById(R.id.view_shadow4);
		
		// Button 1 shows the stored name, falling back to the default string resource when that
		// name is null or empty.
		String defaultName = SharePrefereceUtil.getInstance().getDmrServerName();
		if(TextUtils.isEmpty(defaultName)) {
			defaultName = StringUtils.getString(R.string.default_landerel_name);
		}
		name1Button.setText(defaultName);
		name2Button.setText(StringUtils.getString(R.string.livingroom_landerel));
		name3Button.setText(StringUtils.getString(R.string.bedroom_landerel));
		name4Button.setText(StringUtils.getString(R.string.study_landerel));
		
		// Focus listeners are attached only after the first layout pass, so focus set during
		// inflation starts no animation; the listener removes itself so this block runs once per
		// view tree.
		name1Button.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {	
			@Override
			public void onGlobalLayout() {
				name1Button.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				name1Button.setOnFocusChangeListener(ChangeDeviceNameDialog.this);
				name2Button.setOnFocusChangeListener(ChangeDeviceNameDialog.this);
				name3Button.setOnFocusChangeListener(ChangeDeviceNameDialog.this);
				name4Button.setOnFocusChangeListener(ChangeDeviceNameDialog.this);
				highLightCurrentName();
			}
		});
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the selected state each time the dialog resumes, since the current name may
		// have changed meanwhile.
		selectCurrentName();
	}
	
	private void highLightCurrentName() {
		// currentDeviceName must be non-null, since equals is called on it below.
		String currentDeviceName = LanderelStateInfo.getInstance().getLanderelName();	

		View nameButton = null;
		// The first matching button wins: if the stored name equals the living-room name, only
		// button 1 receives focus.
		if(name1Button != null && currentDeviceName.equals(name1Button.getText().toString())) {
			nameButton = name1Button;
		} else if(name2Button != null && currentDeviceName.equals(name2Button.getText().toString())) {
			nameButton = name2Button;
		} else if(name3Button != null && currentDeviceName.equals(name3Button.getText().toString())) {
			nameButton = name3Button;
		} else if(name4Button != null && currentDeviceName.equals(name4Button.getText().toString())) {
			nameButton = name4Button;
		}
		
		// Skips a button that already has focus so no second focus-in animation runs;
		// requestFocusFromTouch also covers touch mode.
		if(nameButton != null && !nameButton.isFocused()) {
			nameButton.requestFocus();
			nameButton.requestFocusFromTouch();
		}
	}
	
	private void selectCurrentName(){
		// Only name1Button is checked because all four are assigned together in setupViews. Unlike
		// highLightCurrentName, every button with matching text is selected, so duplicate texts
		// select more than one.
		if(name1Button != null) {
			String currentDeviceName = LanderelStateInfo.getInstance().getLanderelName();
			String name1 = name1Button.getText().toString();
			if(  name1 !=null && name1.equals(currentDeviceName)) {
				name1Button.setSelected(true);
			}else {
				name1Button.setSelected(false);
			}
			String name2 = name2Button.getText().toString();
			if(  name2 !=null && name2.equals(currentDeviceName)) {
				name2Button.setSelected(true);
			}else {
				name2Button.setSelected(false);
			}
			String name3 = name3Button.getText().toString();
			if(  name3 !=null && name3.equals(currentDeviceName)) {
				name3Button.setSelected(true);
			}else {
				name3Button.setSelected(false);
			}
			String name4 = name4Button.getText().toString();
			if(  name4 !=null &&  name4.equals(currentDeviceName)) {
				name4Button.setSelected(true);
			}else {
				name4Button.setSelected(false);
			}			
		}
	}

	public void show(FragmentManager fm) {
		show(fm, "change_device_name");
		// Runs the pending add transaction right away so the fragment is attached before show
		// returns.
		fm.executePendingTransactions();
	}
	
	@Override
	public void onClick(View v) {
		Button btn = (Button)v;
		String newName = btn.getText().toString();
		// The text is read before dismissing, then the listener is notified while the dialog is
		// already closing.
		dismiss();
		
		if(onNameChangeListener != null) {
			onNameChangeListener.onNameChanged(newName);
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Builds the set for this direction on first use; the animators are then reused for every
		// button.
		if(hasFocus) {
			initFocusInAnimators();
		}else {
			initFocusOutAnimation();
		}
		// Each button id maps to its own shadow view; any other id builds animators but starts
		// nothing.
		switch(v.getId()) {
			case R.id.button_name1:
				if(hasFocus) {
					startFocusInAnimator(v, shadow1View);
				}else {
					startFocusOutAnimation(v, shadow1View);
				}
				break;
			case R.id.button_name2:
				if(hasFocus) {
					startFocusInAnimator(v, shadow2View);
				}else {
					startFocusOutAnimation(v, shadow2View);
				}
				break;
			case R.id.button_name3:
				if(hasFocus) {
					startFocusInAnimator(v, shadow3View);
				}else {
					startFocusOutAnimation(v, shadow3View);
				}
				break;
			case R.id.button_name4:
				if(hasFocus) {
					startFocusInAnimator(v, shadow4View);
				}else {
					startFocusOutAnimation(v, shadow4View);
				}
				break;
		}
	}
	
	public void setOnNameChangeListener(OnNameChangeListener onNameChangeListener) {
		this.onNameChangeListener = onNameChangeListener;
	}
	
	private void initFocusInAnimators() {
	    if (mFocusInAnimatorSet == null) {
		   mFocusInAnimatorSet = new AnimatorSet();
		   // Animators are created without a target; startFocusInAnimator assigns the focused
		   // button and its shadow before each run.
		   buttonScaleXInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.0f, 1.2f);
		   buttonScaleYInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.0f, 1.2f);
		   // The button grows to 120% and drops by the dimen_05dp size in pixels, while its shadow
		   // grows 25% wider and 50% taller.
		   buttonTranslationYInAnimator = ObjectAnimator.ofFloat(null, View.TRANSLATION_Y, 0, getResources().getDimensionPixelSize(R.dimen.dimen_05dp));
		   
		   shadowScaleXInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.0f, 1.25f);
		   shadowScaleYInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.0f, 1.5f);		   
		   mFocusInAnimatorSet.playTogether(buttonScaleXInAnimator, buttonScaleYInAnimator, buttonTranslationYInAnimator, shadowScaleXInAnimator, shadowScaleYInAnimator);	   
	       // 300 ms; startFocusInAnimator overrides this to 0 for the very first run.
	       mFocusInAnimatorSet.setDuration(300);
	    }
	}
	
	private void initFocusOutAnimation() {
		if (mFocusOutAnimatorSet == null) {
		   mFocusOutAnimatorSet = new AnimatorSet();
		   // Exactly reverses the focus-in values, returning scales to 1.0 and the translation to
		   // 0.
		   buttonScaleXOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.2f, 1.0f);
		   buttonScaleYOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.2f, 1.0f);
		   buttonTranslationYOutAnimator = ObjectAnimator.ofFloat(null, View.TRANSLATION_Y, getResources().getDimensionPixelSize(R.dimen.dimen_05dp), 0);
		   
		   shadowScaleXOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.25f, 1.0f);
		   shadowScaleYOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.5f, 1.0f);
		   
	       mFocusOutAnimatorSet.playTogether(buttonScaleXOutAnimator, buttonScaleYOutAnimator, buttonTranslationYOutAnimator,
	    		   shadowScaleXOutAnimator, shadowScaleYOutAnimator);	       
	       mFocusOutAnimatorSet.setDuration(300);
	    }
	}
	
	private void startFocusInAnimator(View animatorView, View shadowView) {
	     if(mFocusInAnimatorSet != null) {
	        // Ending a running set first jumps its current targets to their end values, so a
	        // previously focused button is not left mid-scale when the animators are retargeted.
	        mFocusInAnimatorSet.end();
	     }
	     
	     if(animatorView != null) {
	         buttonScaleXInAnimator.setTarget(animatorView);
	    	 buttonScaleYInAnimator.setTarget(animatorView);
	    	 buttonTranslationYInAnimator.setTarget(animatorView);
	         
	     }
	     
	     if(shadowView != null) {
	    	 shadowScaleXInAnimator.setTarget(shadowView);
	    	 shadowScaleYInAnimator.setTarget(shadowView);
	     }
	     
	     if(animatorView != null || shadowView != null) {	      
	    	 // Example: if the first event is the initial focus from highLightCurrentName, that
	    	 // button jumps straight to 1.2x, and every later change animates over 300 ms.
	    	 if(isFirst) {
	    		 isFirst = false;
	    		 mFocusInAnimatorSet.setDuration(0);	
	    	 }else {
	    		 mFocusInAnimatorSet.setDuration(300);
	    	 }
	         mFocusInAnimatorSet.start();
	     } 
	     
	}

	private void startFocusOutAnimation(View pBusyView, View shadowView) {
		if(mFocusOutAnimatorSet != null) {
	       mFocusOutAnimatorSet.end();
		}
		
		// Same pattern as focus-in: retarget the shared animators to the button losing focus and
		// its shadow, then start.
		if(pBusyView != null) {
			buttonScaleXOutAnimator.setTarget(pBusyView);
	    	   
		    buttonScaleYOutAnimator.setTarget(pBusyView);
	    	   
	        buttonTranslationYOutAnimator.setTarget(pBusyView);
		}
		
		if(shadowView != null) {
			shadowScaleXOutAnimator.setTarget(shadowView);
			shadowScaleYOutAnimator.setTarget(shadowView);
		}
		
		if(pBusyView != null || shadowView != null) {
	         if(isFirst) {
				isFirst = false;
				mFocusOutAnimatorSet.setDuration(0);	
			}else {
				mFocusOutAnimatorSet.setDuration(300);
			}
	         mFocusOutAnimatorSet.start();	      
		}		
	}
	
	

	/**
	 * Public hook to re-mark the selected button after the current name changes elsewhere; it does
	 * nothing before setupViews has run.
	 */
	public void updateDeviceName() {
		selectCurrentName();
	}
}
