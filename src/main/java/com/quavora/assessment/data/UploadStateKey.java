/*
 * Keys the stored upload progress: the last successful upload index defaults to -1, below any
 * valid index, and the item count to 0.
 */
package com.quavora.assessment.data;

public enum UploadStateKey {
    LastSuccessUploadIndex((byte) 1, -1),
    UploadItemCount((byte) 2, 0);

    final byte key;
    final int defaultValue;

    UploadStateKey(byte k, int dv) {
        key = k;
        defaultValue = dv;
    }

    public String getKeyString() {
        return key + "";
    }

    public int getDefaultValue() {
        return defaultValue;
    }
}
