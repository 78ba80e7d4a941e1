/*
 * Holds a signed-in account's passport cookie, id, mail and extra info, plus two integer member
 * states that setters fill from MemberType values. isVip reads those two ints, and getUseState
 * prints them. Equality and hashing are keyed on passport_id when it is non-empty; otherwise they
 * fall back to object identity.
 */
package com.telledex.simpleplayer;

import android.text.TextUtils;

public class UserInfo {
    /**
     * Each constant carries the int stored in user_state or tennis_user_state, and getValue is how
     * the setters and isVip move between the enum and those ints.
     */
    public enum MemberType {
        NOT_MEMBER(-1),// 非会员
        LIMIT_MEMBER(0), // 抵用卷会员
        IS_MEMBER(1), // 普通会员
        SLIVER_MEMBER(2), // 白银会员
        GOLD_MEMBER(3), // 黄金会员
        PT_MEMBER(4), // 铂金会员
        TENNIS_MEMBER(5); // 网球会员

        private int mValue;

        private MemberType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private String passport_cookie;
    private String passport_id;
    private String user_mail;
    private String extend_info;
    /**
     * Both states start at 0, which is LIMIT_MEMBER's value, until the matching setter runs.
     */
    private int user_state; // 会员状态
    private int tennis_user_state; // 网球会员状态

    public void setPassportCookie(String cookie) {
        passport_cookie = cookie;
    }

    public void setPassportId(String id) {
        passport_id = id;
    }

    public void setUserMail(String mail) {
        user_mail = mail;
    }

    public void setExtendInfo(String info) {
        extend_info = info;
    }

    public void setMemberType(MemberType type) {
        // A null type falls back to IS_MEMBER, so user_state becomes 1.
        if (type != null) {
            user_state = type.getValue();
        } else {
            user_state = MemberType.IS_MEMBER.getValue();
        }
    }

    public void setTennisMemberType(MemberType type) {
        if (type != null) {
            tennis_user_state = type.getValue();
        } else {
            tennis_user_state = MemberType.IS_MEMBER.getValue();
        }
    }

    /**
     * Joins both states with a comma; for example, user_state 3 and tennis state 5 give "3, 5".
     */
    public String getUseState() {
        return "" + user_state + ", " + tennis_user_state;
    }

    public String getPassportCookie() {
        return passport_cookie;
    }

    public String getPassportId() {
        return passport_id;
    }

    public String getUserMail() {
        return user_mail;
    }

    public String getExtendInfo() {
        return extend_info;
    }

    /**
     * True for a user_state of 1 to 4 or a tennis state of exactly 5. States 0 and -1 give false,
     * and a tennis state of 1, which a null setter call produces, does not count.
     */
    public boolean isVip() {
        return user_state == UserInfo.MemberType.IS_MEMBER.getValue()
                || user_state == UserInfo.MemberType.SLIVER_MEMBER.getValue()
                || user_state == UserInfo.MemberType.GOLD_MEMBER.getValue()
                || user_state == UserInfo.MemberType.PT_MEMBER.getValue()
                || tennis_user_state == UserInfo.MemberType.TENNIS_MEMBER.getValue();
    }

    @Override
    public boolean equals(Object o) {
        if (o != null) {
            if (o == this) {
                return true;
            } else if (o instanceof UserInfo) {
                // Only a non-empty passport_id can make two distinct objects equal; with an empty
                // id this object equals only itself.
                if (!TextUtils.isEmpty(passport_id)) {
                    return passport_id.equals(((UserInfo) o).passport_id);
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mirrors equals: objects with the same non-empty id hash alike, and all others keep the
        // identity hash.
        if (TextUtils.isEmpty(passport_id)) {
            return super.hashCode();
        } else {
            return passport_id.hashCode();
        }
    }
}
