/*
 * Lists the app settings, each with a numeric key whose decimal text names the stored entry and an
 * integer default.
 */
package com.quavora.assessment.data;

public enum AppSettingKey {
    Server(1, 0),
    MaxCandidates(2, 30),
    MaxDataPacketLengthIndex(3, 0),
    EnableAdmin(4, 1),
    EnableCandidateOffline(5, 1),
    EnableCandidateOnline(6, 1);

    final byte key;
    final int defaultValue;

    AppSettingKey(int k, int dv) {
        key = (byte) k;
        defaultValue = dv;
    }

    public String getKeyString() {
        return key + "";
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public boolean isDefaultTrue() {
        // A default of 1 reads as true; 0, 30 or any other value reads as false.
        return defaultValue == 1;
    }
}
