/*
 * Numbers the proctor credential fields; getKeyString renders a key as decimal text, and every
 * entry except Passkey defaults to -1.
 */
package com.quavora.assessment.data;

public enum ProctorCredentialKey {
    ProctorEmail(1, -1),
    ProctorPassword(2, -1),
    Passkey(3, 100000),
    CandidatesCount(4, -1);

    final int key;
    final int defaultValue;

    ProctorCredentialKey(int k, int dv) {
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
