/*
 * Maps the reply to request 36: the helper's id, kept as text, and the first and last names kept
 * separate, so callers join them as they need.
 */
package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to looking up a helper's name by id (request 36).
 */
public class HelperIdToNameResponse {
    @SerializedName("Id")
    private String id;
    @SerializedName("FirstName")
    private String firstName;
    @SerializedName("LastName")
    private String lastName;

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
