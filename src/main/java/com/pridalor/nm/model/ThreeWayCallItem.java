package com.pridalor.nm.model;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.libs.Lib;

import java.util.Calendar;

/**
 * A helper for three-way calls (requests 13 and 14) and the state of a call request to it.
 */
public class ThreeWayCallItem {
    @SerializedName("DistributorId")
    public String distributorId;
    @SerializedName("FirstName")
    public String firstName;
    @SerializedName("LastName")
    public String lastName;
    @SerializedName("Status")
    private Types.HelperStatusType status;
    @SerializedName("StatusDateTime")
    private String statusDateTime;

    private transient Calendar statusDateTimeCalendar = null;

    // The state of a call request to this helper, kept by the app.
    public transient int requestId;
    /**
     * 0 while a call request is in progress, 1 once it has an outcome.
     */
    public transient int requestStatus;
    public transient String requestStatusStr;
    public transient boolean waitingForCallResponse;

    public ThreeWayCallItem() {
    }

    public Types.HelperStatusType getStatus() {
        return status;
    }

    public Calendar getStatusDateTime() {
        if (statusDateTimeCalendar == null && statusDateTime != null) {
            statusDateTimeCalendar = Lib.ApiStringToDate(statusDateTime);
        }
        return statusDateTimeCalendar;
    }
}
