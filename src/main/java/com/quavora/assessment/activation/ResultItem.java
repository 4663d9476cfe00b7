/*
 * Holds one candidate result that can be passed between Android components as a Parcel and
 * serialized by Gson, with code, status and timestamp under the keys "1", "2" and "3" and no key
 * for name. Identity rests on the code alone, order on the name, and updateFrom refreshes the
 * changeable fields from a CandidateRecord.
 */
package com.quavora.assessment.activation;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavora.assessment.data.AssessmentStatus;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Stores the code, name, status and timestamp of a candidate record
 */
public class ResultItem implements Parcelable, Comparable {

    public static final Parcelable.Creator<ResultItem> CREATOR = new Parcelable.Creator<ResultItem>() {
        @Override
        public ResultItem createFromParcel(Parcel in) {
            return new ResultItem(in);
        }

        @Override
        public ResultItem[] newArray(int size) {
            return new ResultItem[size];
        }
    };
    @SerializedName("1")
    @Expose
    private final String code;
    private String name;
    @SerializedName("2")
    @Expose
    private AssessmentStatus type;
    @SerializedName("3")
    @Expose
    private long timestamp;

    /**
     * Reads in the same order writeToParcel writes; changing one order without the other shifts
     * every later field.
     */
    protected ResultItem(Parcel in) {
        this.code = in.readString();
        this.name = in.readString();
        // The status travels as an int and is narrowed to short before the lookup.
        type = AssessmentStatus.fromValue((short) in.readInt());
        timestamp = in.readLong();
    }

    public ResultItem(String code, String name, AssessmentStatus type, long timestamp) {
        this.code = code;
        this.name = name;
        this.type = type;
        this.timestamp = timestamp;
    }


    /**
     * Plain String ordering, so uppercase sorts before lowercase, and a null name on either side
     * throws.
     */
    public int compareByName(ResultItem o) {
        return this.name.compareTo(o.name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public AssessmentStatus getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    @Override
    public int compareTo(Object other) {
        // Casts without a check, so a non-ResultItem argument throws ClassCastException.
        return compareByName((ResultItem) other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setStatus(AssessmentStatus status) {
        this.type = status;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ResultItem) {
            ResultItem obj = (ResultItem) o;
            // Items with the same code are equal even when name, status or timestamp differ,
            // matching hashCode below.
            return this.code.equals(obj.getCode());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    public void updateFrom(CandidateRecord candidate) {
        this.type = candidate.getStatus();
        this.name = candidate.getName(false);
        // The candidate's expiry becomes this item's timestamp.
        this.timestamp = candidate.getExpiry();
    }

    @Override
    public String toString() {
        return code + " | " + name + " | " + type + " | " + timestamp;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        // Stores the status's numeric value, which the Parcel constructor maps back through
        // fromValue.
        dest.writeInt(type.getValue());
        dest.writeLong(timestamp);
    }
}
