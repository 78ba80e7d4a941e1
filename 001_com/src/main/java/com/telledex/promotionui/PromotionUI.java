/*
 * Base for promotion UIs: it registers as an observer of the shared StateProperties in the
 * constructor and in initialize, and unregisters in destory.
 */
package com.telledex.promotionui;

import com.telledex.tvguotools.util.StateProperties;

public abstract class PromotionUI implements StateProperties.PropObserver {

    private StateProperties mProp;

    public PromotionUI(StateProperties prop) {
        mProp = prop;
        mProp.addObserver(PromotionUI.this);
    }

    protected StateProperties getProp() {
        return mProp;
    }

    public void initialize() {
        // to add again for the case: destory then re-initialize
        mProp.addObserver(PromotionUI.this);
    }

    public void destory() {
        mProp.removeObserver(PromotionUI.this);
    }
}
