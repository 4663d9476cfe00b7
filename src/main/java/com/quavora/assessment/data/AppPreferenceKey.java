/*
 * Maps each stored preference to a numeric key, whose decimal text from getKeyString names the
 * stored entry, and to a compact default code that getDefaultString, getDefaultMillis and
 * hasDefault each interpret in their own way.
 */
package com.quavora.assessment.data;

public enum AppPreferenceKey {
    Salt(1, 1),
    DeviceId(2, -1),
    SemiTrustedModePin(3, 1),
    CandidateModePin(4, 1),
    NextMobileNumber(5, -1),
    CandidatesList(6, 2),
    EmailAddressTimeStampPart(7, -1),
    Date(9, 1),
    ResourcesSynced(10, 0),
    InstalledAppVersion(11, -1),
    AndroidVersionInstalledOn(12, -1),
    @Deprecated AdminButton(13, 1),
    @Deprecated CandidateButton(14, 1),
    @Deprecated OnlineButton(15, 1),

    NextSyncServerTime(16, 1),
    AllowedTimeZones(17, 3),
    AppMinVersion(18, -1),
    AutoActivate(19, 0),
    @Deprecated AppUpgradeAvailable(20, 0),
    NextConfigFilesSyncTime(21, 1),
    UniqueIdentifier(22, 1),
    RateUsTimeStamp(23, 1000),
    RateUsCount(24, 0),
    AppUpgradeCheckTime(25, 1000),
    AppVersionAvailable(26, 1);

    final byte key;
    final short defaultValue;

    AppPreferenceKey(int k, int dv) {
        key = (byte) k;
        defaultValue = (short) dv;
    }

    public String getKeyString() {
        return key + "";
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public String getDefaultString() {
        // Codes 0 to 3 select fixed strings, with 0 giving null; -1, 1000 and any other code fall
        // through to the empty string.
        switch (defaultValue) {
            case 0:
                return null;
            case 1:
                return "";
            case 2:
                return "[]";
            case 3:
                return "+05:30";  // IST - Indian Standard Time
        }

        return "";
    }

    public long getDefaultMillis() {
        // Code 1 stands for one fixed epoch-millisecond instant; any other code is returned as a
        // plain millisecond count, so 1000 gives 1000 and -1 gives -1.
        if(defaultValue == 1) {
            return 1476359294000L;
        }

        return defaultValue;
    }

    public boolean hasDefault() {
        return defaultValue != 0;
    }
}
