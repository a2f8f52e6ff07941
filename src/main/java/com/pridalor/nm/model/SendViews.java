/*
 * Pairs a view name with a JSON payload and exposes both through getters and setters. It
 * implements Parcelable, but only the name is written to and read from a parcel.
 */
package com.pridalor.nm.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class SendViews implements Parcelable {

    private String viewName;
    private JSONObject jsonInformation;

    public SendViews(String viewName, JSONObject jsonInformation) {
        this.viewName = viewName;
        this.jsonInformation = jsonInformation;
    }

    /**
     * Reads just the view name, so jsonInformation stays null on an item rebuilt from a parcel.
     */
    protected SendViews(Parcel in) {
        viewName = in.readString();
    }

    public static final Creator<SendViews> CREATOR = new Creator<SendViews>() {
        @Override
        public SendViews createFromParcel(Parcel in) {
            return new SendViews(in);
        }

        @Override
        public SendViews[] newArray(int size) {
            return new SendViews[size];
        }
    };

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public JSONObject getJsonInformation() {
        return jsonInformation;
    }

    public void setJsonInformation(JSONObject jsonInformation) {
        this.jsonInformation = jsonInformation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only viewName, matching the single read in the parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(viewName);
    }
}
