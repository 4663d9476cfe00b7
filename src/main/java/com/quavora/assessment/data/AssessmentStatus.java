/*
 * Gives each assessment lifecycle state a short code for storage and turns stored codes back into
 * states.
 */
package com.quavora.assessment.data;

public enum AssessmentStatus {
    Dirty((short) -1),
    NotStarted((short) 0),
    Started((short) 1),
    Completed((short) 2),
    UploadStarted((short) 3),
    Uploaded((short) 4);

    AssessmentStatus(short value) {
        this.value = value;
    }

    private final short value;

    public static AssessmentStatus fromValue(short value) {
        // Dirty is preset so that an unknown code, say 7, maps to Dirty rather than null; a match
        // ends the linear scan early.
        AssessmentStatus finalValue = Dirty;
        for (AssessmentStatus assessmentStatus : AssessmentStatus.values()) {
            if(assessmentStatus.value == value) {
                finalValue = assessmentStatus;
                break;
            }
        }

        return finalValue;
    }

    public short getValue() {
        return value;
    }
}
