// Stand-in for the Play Age Signals API's com.google.android.play.agesignals.AgeSignalsResult: the
// user's age signal; each value may be null.
package com.google.android.play.agesignals;

import java.util.Date;

public class AgeSignalsResult {
    private final Integer mUserStatus;
    private final Integer mAgeLower;
    private final Integer mAgeUpper;
    private final String mInstallId;
    private final Date mMostRecentApprovalDate;

    public AgeSignalsResult(Integer userStatus, Integer ageLower, Integer ageUpper, String installId,
            Date mostRecentApprovalDate) {
        mUserStatus = userStatus;
        mAgeLower = ageLower;
        mAgeUpper = ageUpper;
        mInstallId = installId;
        mMostRecentApprovalDate = mostRecentApprovalDate;
    }

    public Integer userStatus() {
        return mUserStatus;
    }

    public Integer ageLower() {
        return mAgeLower;
    }

    public Integer ageUpper() {
        return mAgeUpper;
    }

    public String installId() {
        return mInstallId;
    }

    public Date mostRecentApprovalDate() {
        return mMostRecentApprovalDate;
    }
}
