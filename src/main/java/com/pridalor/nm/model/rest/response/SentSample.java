/*
 * Describes one sent sample, parsed by Gson from several replies and passed between Android
 * components as a Parcelable. Its 27 fields therefore travel two ways: by JSON key and by position
 * in a Parcel. The Parcel constructor and writeToParcel must list them in the same order and with
 * the same types, 26 strings and one int. Identity rests on sampleHistoryId alone, through equals
 * and hashCode. The setters write new status labels and edited shipping details into an existing
 * object, which request 109 then sends whole.
 */
package com.pridalor.nm.model.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A sample sent to a prospect: a row of the sample history (request 92) and of the samples
 * replies' "Sents" (89, 107), parsed by Gson. StatusLbl, StatusCode and ButtonLbl are the keys the
 * cancel reply (108) updates.
 */
public class SentSample implements Parcelable {
    /**
     * Because the class has a no-arg constructor, Gson runs these initializers, so a reply without
     * this key leaves the id as an empty string rather than null.
     */
    @SerializedName("SampleHistoryId")
    private String sampleHistoryId = "";
    @SerializedName("Title")
    private String title;
    @SerializedName("SampleSKU")
    private String sku;
    @SerializedName("Thumbnail")
    private String thumbnail;
    @SerializedName("Date")
    private String date;
    /**
     * The Java name is status, but the key is StatusLbl, the label text; setStatus writes this
     * field.
     */
    @SerializedName("StatusLbl")
    private String status;
    /**
     * "S" while the sample can still be cancelled or edited.
     */
    @SerializedName("StatusCode")
    private String statusCode = "";
    /**
     * Empty by default, like StatusCode, so a reply without these keys gives empty strings rather
     * than null.
     */
    @SerializedName("ButtonLbl")
    private String buttonLbl = "";
    @SerializedName("OrderId")
    private String orderId;
    @SerializedName("ErrorText")
    private String errorText;
    /**
     * -2 = no colour given.
     */
    @SerializedName("ErrorColor")
    private int errorColor = -2;
    @SerializedName("ProspectMemberId")
    private String prospectMemberId;
    @SerializedName("ProspectName")
    private String prospectName;
    @SerializedName("ProspectAddress")
    private String prospectAddress;
    /**
     * From here to the postal code each field has a setter, so edited shipping details can be
     * written in before the sample goes out in request 109.
     */
    @SerializedName("FirstName")
    private String firstName;
    @SerializedName("LastName")
    private String lastName;
    @SerializedName("Email")
    private String email;
    @SerializedName("Telephone")
    private String telephone;
    @SerializedName("Street")
    private String street;
    @SerializedName("Street2")
    private String street2;
    @SerializedName("City")
    private String city;
    @SerializedName("StateAbbr")
    private String stateAbbr;
    @SerializedName("PostalCode")
    private String postalCode;
    /**
     * The country and the tracking fields below have no setter, so they keep whatever the reply or
     * the Parcel supplied.
     */
    @SerializedName("CountryAbbr")
    private String countryAbbr;
    @SerializedName("TrackingNumber")
    private String trackingNumber;
    @SerializedName("TrackingUrl")
    private String trackingUrl;
    @SerializedName("TrackingExpectedDeliveryDate")
    private String trackingExpectedDeliveryDate;

    /**
     * Gson builds instances through this constructor, which is why the field initializers above
     * act as defaults for keys a reply lacks.
     */
    public SentSample() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected SentSample(Parcel in) {
        // A field written as null reads back as null, so the empty-string defaults do not come
        // back through a Parcel.
        sampleHistoryId = in.readString();
        title = in.readString();
        sku = in.readString();
        thumbnail = in.readString();
        date = in.readString();
        status = in.readString();
        statusCode = in.readString();
        buttonLbl = in.readString();
        orderId = in.readString();
        errorText = in.readString();
        // errorColor is the eleventh value and the only int, read with readInt; reading it with
        // readString instead would shift every field after it.
        errorColor = in.readInt();
        prospectMemberId = in.readString();
        prospectName = in.readString();
        prospectAddress = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        telephone = in.readString();
        street = in.readString();
        street2 = in.readString();
        city = in.readString();
        stateAbbr = in.readString();
        postalCode = in.readString();
        countryAbbr = in.readString();
        trackingNumber = in.readString();
        trackingUrl = in.readString();
        trackingExpectedDeliveryDate = in.readString();
    }

    /**
     * Android calls createFromParcel to rebuild one sample and newArray when it rebuilds an array
     * of samples.
     */
    public static final Creator<SentSample> CREATOR = new Creator<SentSample>() {
        @Override
        public SentSample createFromParcel(Parcel in) {
            return new SentSample(in);
        }

        @Override
        public SentSample[] newArray(int size) {
            return new SentSample[size];
        }
    };

    public String getSampleHistoryId() {
        return sampleHistoryId;
    }

    public String getTitle() {
        return title;
    }

    public String getSKU() {
        return sku;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    /**
     * setStatus, setStatusCode and setButtonLbl write the three keys the cancel reply updates, so
     * applying that reply to a listed sample takes all three calls.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getButtonLbl() {
        return buttonLbl;
    }

    public void setButtonLbl(String buttonLbl) {
        this.buttonLbl = buttonLbl;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getErrorText() {
        return errorText;
    }

    /**
     * Test for the -2 default before treating the value as a colour.
     */
    public int getErrorColor() {
        return errorColor;
    }

    public String getProspectMemberId() {
        return prospectMemberId;
    }

    public String getProspectName() {
        return prospectName;
    }

    /**
     * The prospect name and address are separate from the first name, last name and street fields,
     * so changing one set does not change the other.
     */
    public void setProspectName(String prospectName) {
        this.prospectName = prospectName;
    }

    public String getProspectAddress() {
        return prospectAddress;
    }

    public void setProspectAddress(String prospectAddress) {
        this.prospectAddress = prospectAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStateAbbr() {
        return stateAbbr;
    }

    public void setStateAbbr(String stateAbbr) {
        this.stateAbbr = stateAbbr;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountryAbbr() {
        return countryAbbr;
    }

    public String getTrackingNumber() {
        return trackingNumber;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public String getTrackingExpectedDeliveryDate() {
        return trackingExpectedDeliveryDate;
    }

    /**
     * Samples are the same sample when their history ids are, so a list lookup finds a sample
     * parsed again from another reply.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        // instanceof also rejects null, so equals(null) is false.
        if (!(o instanceof SentSample))
            return false;

        // Only the ids are compared: two samples with id "12" are equal however their status or
        // address differ. Two samples whose ids are both null are not equal, even though both hash
        // to 0.
        return sampleHistoryId != null && sampleHistoryId.equals(((SentSample) o).sampleHistoryId);
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, so equal samples share a hash; a null id hashes
        // to 0.
        return sampleHistoryId == null ? 0 : sampleHistoryId.hashCode();
    }

    /**
     * Writes in the fixed order the Parcel constructor reads, so a new field must be added at the
     * same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sampleHistoryId);
        dest.writeString(title);
        dest.writeString(sku);
        dest.writeString(thumbnail);
        dest.writeString(date);
        dest.writeString(status);
        dest.writeString(statusCode);
        dest.writeString(buttonLbl);
        dest.writeString(orderId);
        dest.writeString(errorText);
        // The only int, written at the position where readInt expects it.
        dest.writeInt(errorColor);
        dest.writeString(prospectMemberId);
        dest.writeString(prospectName);
        dest.writeString(prospectAddress);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(telephone);
        dest.writeString(street);
        dest.writeString(street2);
        dest.writeString(city);
        dest.writeString(stateAbbr);
        dest.writeString(postalCode);
        dest.writeString(countryAbbr);
        dest.writeString(trackingNumber);
        dest.writeString(trackingUrl);
        dest.writeString(trackingExpectedDeliveryDate);
    }

    /**
     * Returns 0 because the contents hold no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
