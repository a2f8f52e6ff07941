/*
 * Holds an address-check reply as Gson fills it: a validity flag, prompt texts and button labels,
 * and two matching groups of address fields, one as entered and one suggested. Only getters are
 * offered, so every value comes from parsing the reply and is read afterwards.
 */
package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to an address check (request 96): the address as given and, when the service has one, a
 * suggested correction. The suggestion is offered only when UseSuggestedButtonLabel is present.
 */
public class VerifyAddressResponse {
    /**
     * 1 when the address is valid as given.
     */
    @SerializedName("Valid")
    private int valid;
    /**
     * Each field reads the key named in its annotation, matched case-sensitively, so renaming a
     * field keeps the same key; a key missing from the reply leaves its String field null.
     */
    @SerializedName("Text")
    private String text;
    @SerializedName("TitleExisting")
    private String titleExisting;
    @SerializedName("TitleSuggested")
    private String titleSuggested;
    @SerializedName("UseExistingButtonLabel")
    private String useExistingButtonLabel;
    @SerializedName("UseSuggestedButtonLabel")
    private String useSuggestedButtonLabel;
    @SerializedName("EnterNewButtonLabel")
    private String enterNewButtonLabel;

    // The address as given; State and Country are abbreviations.
    @SerializedName("Street1")
    private String street1;
    @SerializedName("Street2")
    private String street2;
    @SerializedName("City")
    private String city;
    @SerializedName("State")
    private String state;
    @SerializedName("PostalCode")
    private String postalCode;
    @SerializedName("Country")
    private String country;

    // The suggested address.
    @SerializedName("Street1Suggested")
    private String street1Suggested;
    @SerializedName("Street2Suggested")
    private String street2Suggested;
    @SerializedName("CitySuggested")
    private String citySuggested;
    @SerializedName("StateSuggested")
    private String stateSuggested;
    @SerializedName("PostalCodeSuggested")
    private String postalCodeSuggested;
    @SerializedName("CountrySuggested")
    private String countrySuggested;

    /**
     * Gson leaves an absent int at its default, so a reply without a Valid key reads 0, the same
     * as an explicit 0.
     */
    public int getValid() {
        return valid;
    }

    public String getText() {
        return text;
    }

    public String getTitleExisting() {
        return titleExisting;
    }

    public String getTitleSuggested() {
        return titleSuggested;
    }

    public String getUseExistingButtonLabel() {
        return useExistingButtonLabel;
    }

    /**
     * Callers test this getter for null to decide whether to offer the suggestion; a present but
     * empty label is not null and still counts as present.
     */
    public String getUseSuggestedButtonLabel() {
        return useSuggestedButtonLabel;
    }

    public String getEnterNewButtonLabel() {
        return enterNewButtonLabel;
    }

    public String getStreet1() {
        return street1;
    }

    public String getStreet2() {
        return street2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Each suggested field pairs with the same-named field of the address as given; all six read
     * null when the reply has no suggestion keys.
     */
    public String getStreet1Suggested() {
        return street1Suggested;
    }

    public String getStreet2Suggested() {
        return street2Suggested;
    }

    public String getCitySuggested() {
        return citySuggested;
    }

    public String getStateSuggested() {
        return stateSuggested;
    }

    public String getPostalCodeSuggested() {
        return postalCodeSuggested;
    }

    public String getCountrySuggested() {
        return countrySuggested;
    }
}
