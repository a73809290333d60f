/*
 * Carries one plan row between screens as a Parcelable. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them. Adding or reordering a field needs the same change
 * in both places, or every later field is read shifted. Only user_name has a setter; here the
 * other fields are set only by the Parcel constructor.
 */
package com.ixdalio.planmodulekotlin.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A training plan in the user's list. status: 0 not activated, 1 learning; assess_status "0" while
 * the plan's assessment is not passed.
 */
public class PlanListEntity implements Parcelable {

    private String id;
    private String name;
    private String image_url;
    /**
     * Boxed so that null can be stored, which is why it goes through writeValue/readValue rather
     * than writeInt.
     */
    private Integer status;
    private String end_at;
    private String assess_value;
    private String plan_finish_progress;
    private String assess_status;
    private String user_name;

    public PlanListEntity() {
    }

    protected PlanListEntity(Parcel in) {
        id = in.readString();
        name = in.readString();
        image_url = in.readString();
        // readValue pairs with writeValue, which records a type tag, so a null status reads back
        // as null. The class loader lets Parcel resolve the stored value's class.
        status = (Integer) in.readValue(Integer.class.getClassLoader());
        end_at = in.readString();
        assess_value = in.readString();
        plan_finish_progress = in.readString();
        assess_status = in.readString();
        user_name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(image_url);
        dest.writeValue(status);
        dest.writeString(end_at);
        dest.writeString(assess_value);
        dest.writeString(plan_finish_progress);
        dest.writeString(assess_status);
        dest.writeString(user_name);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android requires this public static CREATOR field to rebuild instances from a Parcel;
     * newArray builds typed arrays of them.
     */
    public static final Creator<PlanListEntity> CREATOR = new Creator<PlanListEntity>() {
        @Override
        public PlanListEntity createFromParcel(Parcel in) {
            return new PlanListEntity(in);
        }

        @Override
        public PlanListEntity[] newArray(int size) {
            return new PlanListEntity[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage_url() {
        return image_url;
    }

    public Integer getStatus() {
        return status;
    }

    public String getEnd_at() {
        return end_at;
    }

    public String getAssess_value() {
        return assess_value;
    }

    public String getPlan_finish_progress() {
        return plan_finish_progress;
    }

    public String getAssess_status() {
        return assess_status;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }
}
