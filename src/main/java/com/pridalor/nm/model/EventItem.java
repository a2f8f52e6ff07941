/*
 * Carries an event between the server and the views. Gson maps it through the SerializedName keys,
 * and because it is Serializable, Java serialization can carry it too. Both skip the transient
 * fields. The wire date string and a cached Calendar are kept in step by setDate, while getDate
 * parses the string lazily. Flags travel as ints: the boolean and enum accessors read 1 as yes,
 * and the Int accessors pass the raw value through for code that forwards it unchanged.
 */
package com.pridalor.nm.model;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.libs.Lib;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An event as the server sends it (requests 11, 12, 22, 23, 31) and as the app sends it back when
 * creating or editing one. Flags travel as ints, 1 meaning yes.
 */
public class EventItem implements Serializable {
    @SerializedName("EventId")
    public int eventId;
    @SerializedName("Title")
    public String title;
    @SerializedName("Description")
    public String description;
    @SerializedName("Category")
    public String category;
    @SerializedName("Street")
    public String street;
    @SerializedName("City")
    public String city;
    /**
     * State abbreviation.
     */
    @SerializedName("State")
    public String state;
    @SerializedName("ZipCode")
    public String zipCode;
    /**
     * Country abbreviation.
     */
    @SerializedName("Country")
    public String country;
    @SerializedName("Telephone")
    public String telephone;
    @SerializedName("CreatedByFirstName")
    public String createdByFirstName;
    @SerializedName("CreatedByLastName")
    public String createdByLastName;
    @SerializedName("NumberOfInvitees")
    public int numberOfInvitees;
    @SerializedName("NumberOfAttendees")
    public int numberOfAttendees;

    /**
     * "yyyy-MM-dd HH:mm" in UTC.
     */
    @SerializedName("Date")
    private String date;
    @SerializedName("Global")
    private int global;
    @SerializedName("Owner")
    private int owner;
    @SerializedName("Corporate")
    private int corporate;
    @SerializedName("Attending")
    private int attending;
    @SerializedName("Reminder")
    private int reminder;
    @SerializedName("Location")
    private GeoLocation location;
    /**
     * Only the invitees reply (request 33) fills this.
     */
    @SerializedName("Members")
    private ArrayList<MemberItem> members;

    /**
     * Transient, so after Java deserialization it comes back null and getDate parses the string
     * again.
     */
    private transient Calendar dateCalendar = null;

    /**
     * Marks a day header row of the event list; never set on an event.
     */
    public transient boolean headerRow = false;

    public EventItem() {
    }

    public Calendar getDate() {
        // A null parse leaves the cache empty, so the next call tries again.
        if (dateCalendar == null && date != null) {
            dateCalendar = Lib.ApiStringToDate(date);
        }
        return dateCalendar;
    }

    /**
     * Keeps the wire string in step, written in UTC as "yyyy-MM-dd HH:mm".
     */
    public void setDate(Calendar date) {
        // The cache is set first, so getDate returns this exact Calendar without parsing. The
        // string is then written in UTC whatever the Calendar's zone is. For example, 18:30 in a
        // zone five hours behind UTC is stored as 23:30.
        this.dateCalendar = date;

        if (date != null) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.date = simpleDateFormat.format(date.getTime());
        } else {
            // Both the string and the cache are cleared, so no stale date is sent.
            this.date = null;
        }
    }

    public Types.EventGlobalType getGlobalType() {
        // Any stored value other than 1, such as 0 or 2, maps to NO.
        return global == 1 ? Types.EventGlobalType.YES : Types.EventGlobalType.NO;
    }

    public void setGlobalType(Types.EventGlobalType globalType) {
        this.global = globalType == Types.EventGlobalType.YES ? 1 : 0;
    }

    public boolean isOwner() {
        return owner == 1;
    }

    public boolean isCorporate() {
        return corporate == 1;
    }

    public boolean isAttending() {
        return attending == 1;
    }

    public void setAttending(boolean attending) {
        this.attending = attending ? 1 : 0;
    }

    /**
     * Returns the stored int as it is. setAttendingInt can store any int, and isAttending then
     * reads it as false unless it is 1.
     */
    public int getAttendingInt() {
        return attending;
    }

    public void setAttendingInt(int attending) {
        this.attending = attending;
    }

    public boolean isReminder() {
        return reminder == 1;
    }

    public void setReminder(boolean reminder) {
        this.reminder = reminder ? 1 : 0;
    }

    public int getReminderInt() {
        return reminder;
    }

    public void setReminderInt(int reminder) {
        this.reminder = reminder;
    }

    public GeoLocation getLocation() {
        return location;
    }

    /**
     * Street, city, "state zip" and country joined by ", ", leaving out empty parts.
     */
    public String getFormattedAddress() {
        StringBuilder sb = new StringBuilder();
        // With state "CA" and a null zip, this gives "CA " and trims to "CA". With both null it
        // gives " ", which trims to "" and is then dropped below.
        String stateZip = ((state == null ? "" : state) + " " + (zipCode == null ? "" : zipCode)).trim();
        for (String part : new String[]{street, city, stateZip, country}) {
            // Empty and blank parts are skipped and the kept ones are trimmed. For example, street
            // null, city "A", state "B", zip "" and country "C" give "A, B, C".
            if (part != null && !part.trim().isEmpty()) {
                // The separator goes only before the second and later parts, so the result never
                // starts with ", ".
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }

    public ArrayList<MemberItem> getMembers() {
        return members;
    }
}
