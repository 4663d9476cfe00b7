/*
 * Labels the trust levels with short codes; the Gson annotations make each constant serialize as
 * the decimal text of its own code.
 */
package com.quavora.assessment.data;

import com.google.gson.annotations.SerializedName;

public enum TrustZone {
    @SerializedName(value = "15332")
    SemiTrustedZone((short) 15332),
    @SerializedName(value = "3212")
    FullyTrustedZone((short)3212),
    @SerializedName(value = "28132")
    CandidateTrustedZone((short)28132);

    private final short value;

    TrustZone(short value) {
        this.value = value;
    }

    public short getValue()  {
        return value;
    }


}
