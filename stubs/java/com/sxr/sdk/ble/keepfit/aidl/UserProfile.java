// Stand-in for the bracelet SDK (BLE service library): the wearer's body data as the bracelet takes it.
package com.sxr.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class UserProfile implements Parcelable {
    private int userId;
    private int height;
    private int weight;
    private int stepLength;
    private int distanceUnit;
    private int gender;
    private int age;

    public UserProfile(int userId, int height, int weight, int stepLength, int distanceUnit, int gender, int age) {
        this.userId = userId;
        this.height = height;
        this.weight = weight;
        this.stepLength = stepLength;
        this.distanceUnit = distanceUnit;
        this.gender = gender;
        this.age = age;
    }

    protected UserProfile(Parcel in) {
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    public int getUserId() {
        return userId;
    }

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }

    public int getStepLength() {
        return stepLength;
    }

    public int getDistanceUnit() {
        return distanceUnit;
    }

    public int getGender() {
        return gender;
    }

    public int getAge() {
        return age;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeInt(height);
        dest.writeInt(weight);
        dest.writeInt(stepLength);
        dest.writeInt(distanceUnit);
        dest.writeInt(gender);
        dest.writeInt(age);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}
