/*
 * Names the values passed around for a candidate, each with an integer key whose decimal text from
 * getKeyString serves as the entry name, plus an integer default.
 */
package com.quavora.assessment.data;

public enum CandidateDataKey {
    CandidateKey(1, -1),
    CandidateName(2, -1),
    TotalTimeInMillis(3, -1),
    UploadAllCandidates(4, 0),
    CandidateObject(5, -1),
    IsActivityServiceInitiated(6, 0),
    CandidateDownloadDetailsArrayList(7, -1),
    TrustZone(8, 0),
    CandidatesCount(9, 1),
    ProctorDetailsBundle(10, -1),
    ErrorMessage(11, -1),
    URL(12, -1),
    IsDeactivated(13, 0),
    IsDeviceActivationSkipped(14, 0),
    AssessmentTaken(15, 0),
    RenderProctorUI(16, 0);

    final int key;
    final int defaultValue;

    CandidateDataKey(int k, int dv) {
        key = k;
        defaultValue = dv;
    }

    public String getKeyString() {
        return key + "";
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public boolean isDefaultTrue() {
        // Only a default of exactly 1 counts as true, so CandidatesCount is the sole entry
        // reporting true; -1 and 0 both give false.
        return defaultValue == 1;
    }
}
