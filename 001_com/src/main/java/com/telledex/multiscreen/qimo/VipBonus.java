/*
 * Holds VIP month counts as strings; isVipEmpty is true only when all four month fields are null,
 * ignoring highlight.
 */
package com.telledex.multiscreen.qimo;

class VipBonus {
    public String highlight;

    public String builtin_vip_months;

    public String receive_vip_months;

    public String receive_sport_months;

    public String additional_vip_months;

    public boolean isVipEmpty() {
        return receive_sport_months == null && receive_vip_months == null && additional_vip_months == null
                && builtin_vip_months == null;
    }

}
