/*
 * Represents one member record parsed from JSON by Gson, with @Expose fields mapped to the API
 * keys, and passes it between Android components as a Parcelable. Date fields arrive as raw API
 * strings. Getters parse them lazily into Calendar objects and display strings through Lib,
 * caching each result in a private field. The reminder setter goes the other way and writes a UTC
 * string back into the raw field. Equality and hashing depend on memberId alone.
 */
package com.pridalor.nm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.libs.Lib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MemberItem implements Parcelable {
    @Expose
    @SerializedName("MemberId")
    private int memberId;

    @Expose
    @SerializedName("FirstName")
    private String firstName;

    @Expose
    @SerializedName("LastName")
    private String lastName;

    @Expose
    @SerializedName("Role")
    private int role;

    @Expose
    @SerializedName("Interests")
    private ArrayList<String> interestTypes = null;

    @Expose
    @SerializedName("JoinDate")
    private String joinDate;

    /**
     * Parsed cache of joinDate, filled by getJoinDate. It is not parcelled, so an unparcelled item
     * parses the raw string again.
     */
    private Calendar joinDateCalendar = null;

    @Expose
    @SerializedName("MemberHistoryText")
    private String memberHistoryText = null;

    @Expose
    @SerializedName("MemberHistoryStatus")
    private String memberHistoryStatusText = null;

    @Expose
    @SerializedName("MemberHistoryDate")
    private String memberHistoryDate;

    /**
     * Caches for memberHistoryDate: a display string and a parsed Calendar. The display string is
     * parcelled; the Calendar is not and is rebuilt on demand.
     */
    private String memberHistoryDateStr = null;
    private Calendar memberHistoryDateTimeCalendar = null;

    @Expose
    @SerializedName("Telephone")
    private String telephone = null;

    @Expose
    @SerializedName("Email")
    private String email = null;

    @Expose
    @SerializedName("Notes")
    private String notes = null;

    @Expose
    @SerializedName("ReminderScheduleDateTime")
    private String reminderScheduleDate;

    /**
     * Caches derived from reminderScheduleDate. Only the display string travels through a parcel.
     */
    private Calendar reminderScheduleDateTimeCalendar = null;
    private String reminderScheduleDateTimeStr = null;

    /**
     * stateInt here and attendingInt below both start at -1 and keep it when the JSON supplies no
     * value.
     */
    @Expose
    @SerializedName("ProspectState")
    private int stateInt = -1;

    @Expose
    @SerializedName("Language")
    private String language = null;

    @Expose
    @SerializedName("Country")
    private String country = null;

    /**
     * Name of the default image. getPhotoIVStr puts it back whenever the field has become null,
     * for example after setPhotoIVStr(null).
     */
    private String photoIVStr = "send_view_icon_verify_user.png";
    @Expose
    @SerializedName("ShippingAddress")
    private ShippingAddress shippingAddress = null;

    @Expose
    @SerializedName("Attending")
    private int attendingInt = -1;

    /**
     * Selection flag that is neither copied by the copy constructor nor parcelled, so copies and
     * unparcelled items start unchecked.
     */
    private boolean checked = false;


	public MemberItem(){}


	/**
	 * Shallow copy: the interest list, the Calendar caches and the shipping address object are
	 * shared with the source, so mutating any of them through one item changes the other. Cached
	 * display strings are copied too, so the copy shows the same text without re-parsing. The
	 * checked flag is not copied.
	 */
	public MemberItem(MemberItem other){
        this.interestTypes = other.interestTypes;
        this.joinDateCalendar = other.joinDateCalendar;
        this.memberHistoryText = other.memberHistoryText;
        this.memberHistoryStatusText = other.memberHistoryStatusText;
        this.memberHistoryDateStr = other.memberHistoryDateStr; //NOTE: Cached DisplayDate String
        this.memberHistoryDateTimeCalendar = other.memberHistoryDateTimeCalendar;
        this.telephone = other.telephone;
        this.email = other.email;
        this.notes = other.notes;
        this.stateInt = other.stateInt;
        this.reminderScheduleDateTimeCalendar = other.reminderScheduleDateTimeCalendar;
        this.reminderScheduleDateTimeStr = other.reminderScheduleDateTimeStr;

        this.memberId = other.memberId;
        this.firstName = other.firstName;
        this.lastName = other.lastName;
        this.role = other.role;
        this.language = other.language;
        this.country = other.country;

        this.shippingAddress = other.shippingAddress;
        this.joinDate = other.joinDate;
        this.memberHistoryDate = other.memberHistoryDate;
        this.reminderScheduleDate = other.reminderScheduleDate;
        this.attendingInt = other.attendingInt;
        this.photoIVStr = other.photoIVStr;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one method must
     * be mirrored in the other. The Calendar caches and checked are absent from the parcel and
     * start at their field defaults.
     */
    protected MemberItem(Parcel in) {
        memberId = in.readInt();
        firstName = in.readString();
        lastName = in.readString();
        role = in.readInt();
        interestTypes = in.createStringArrayList();
        joinDate = in.readString();
        memberHistoryDate = in.readString();
        memberHistoryDateStr = in.readString();
        reminderScheduleDate = in.readString();
        reminderScheduleDateTimeStr = in.readString();
        memberHistoryText = in.readString();
        memberHistoryStatusText = in.readString();
        telephone = in.readString();
        email = in.readString();
        notes = in.readString();
        language = in.readString();
        country = in.readString();
        stateInt = in.readInt();
        shippingAddress = in.readParcelable(ShippingAddress.class.getClassLoader());
        attendingInt = in.readInt();
        photoIVStr = in.readString();
    }

    public static final Creator<MemberItem> CREATOR = new Creator<MemberItem>() {
        @Override
        public MemberItem createFromParcel(Parcel in) {
            return new MemberItem(in);
        }

        @Override
        public MemberItem[] newArray(int size) {
            return new MemberItem[size];
        }
    };

    public int getMemberId() {
		return memberId;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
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

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

    public ArrayList<String> getInterestTypes() {
        return interestTypes;
    }

    public void setInterestTypes(ArrayList<String> interestTypes) {
        this.interestTypes = interestTypes;
    }

    /**
     * Parses joinDate with Lib.ApiStringToDate and caches the Calendar. Once the cache is non-null
     * it is reused. A null raw string returns null, and a parse that yields null is retried on the
     * next call.
     */
    public Calendar getJoinDate() {
        if (joinDateCalendar == null && joinDate != null) {
            joinDateCalendar = Lib.ApiStringToDate(joinDate);
        }
        return joinDateCalendar;
    }

    /**
     * Replaces only the Calendar cache. The raw joinDate string stays as it was, and that string
     * is what goes into a parcel and what an unparcelled copy parses.
     */
    public void setJoinDate(Calendar joinDate) {
        this.joinDateCalendar = joinDate;
    }

    public String getMemberHistoryText() {
        return memberHistoryText;
    }

    public void setMemberHistoryText(String memberHistoryText) {
        this.memberHistoryText = memberHistoryText;
    }

    public String getMemberHistoryStatusText() {
        return memberHistoryStatusText;
    }

    public void setMemberHistoryStatusText(String memberHistoryStatusText) {
        this.memberHistoryStatusText = memberHistoryStatusText;
    }

    /**
     * Builds the display text once by joining Lib's printable date and local time with a space,
     * then caches it. The value "0000-00-00 00:00" is treated as no date, so it and null both give
     * null. A cached value, including one set here or read from a parcel, is returned without
     * re-checking the raw date.
     */
    public String getMemberHistoryDateText() {
        if (memberHistoryDateStr == null
                && memberHistoryDate != null && !memberHistoryDate.equals("0000-00-00 00:00")) {
            memberHistoryDateStr = Lib.DateTimeStringToLocalPrintable3(memberHistoryDate)
                    + " " + Lib.DateTimeStringToLocalTime(memberHistoryDate);
        }

        return memberHistoryDateStr;
    }

    public void setMemberHistoryDateText(String memberHistoryDatePrintableText) {
        this.memberHistoryDateStr = memberHistoryDatePrintableText;
    }

    /**
     * Same lazy parse as getJoinDate, except that the "0000-00-00 00:00" placeholder is treated as
     * no date and yields null.
     */
    public Calendar getMemberHistoryDateTime() {
        if (memberHistoryDateTimeCalendar == null) {
            if (memberHistoryDate != null && !memberHistoryDate.equals("0000-00-00 00:00")) {
                memberHistoryDateTimeCalendar = Lib.ApiStringToDate(memberHistoryDate);
            }
        }
        return memberHistoryDateTimeCalendar;
    }

    public void setMemberHistoryDateTime(Calendar memberHistoryDateTime) {
        this.memberHistoryDateTimeCalendar = memberHistoryDateTime;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Parses the raw reminder string on first use. Unlike the history date, no placeholder is
     * checked: any non-null string goes to Lib.ApiStringToDate.
     */
    public Calendar getReminderScheduleDateTime() {
        if (reminderScheduleDateTimeCalendar == null && reminderScheduleDate != null) {
            reminderScheduleDateTimeCalendar = Lib.ApiStringToDate(reminderScheduleDate);
        }
        return reminderScheduleDateTimeCalendar;
    }

    /**
     * Keeps the Calendar and the raw string in step, so the getters and the parcel see the same
     * time. The instant is formatted as "yyyy-MM-dd HH:mm" in UTC with the US locale, so digits
     * stay ASCII and seconds are dropped. For example, 14:30 in a UTC+2 zone is stored as 12:30.
     * Passing null clears the raw value.
     */
    public void setReminderScheduleDateTime(Calendar reminderScheduleDateTime) {
        this.reminderScheduleDateTimeCalendar = reminderScheduleDateTime;

        if (reminderScheduleDateTimeCalendar != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            reminderScheduleDate = simpleDateFormat.format(reminderScheduleDateTimeCalendar.getTime());
            // Cleared so getReminderScheduleDateTimeStr rebuilds the text from the new raw value.
            reminderScheduleDateTimeStr = null;
        } else {
            reminderScheduleDate = null;
            reminderScheduleDateTimeStr = null;
        }
    }

    /**
     * Joins Lib's printable date and local time like the history text, built once from the raw
     * reminder string and cached until the setter clears it.
     */
    public String getReminderScheduleDateTimeStr() {
        if (reminderScheduleDateTimeStr == null && reminderScheduleDate != null) {
            reminderScheduleDateTimeStr = Lib.DateTimeStringToLocalPrintable3(reminderScheduleDate)
                    + " " + Lib.DateTimeStringToLocalTime(reminderScheduleDate);
        }
        return reminderScheduleDateTimeStr;
    }

    public void setReminderScheduleDateTimeStr(String reminderScheduleDateTimeStr) {
        this.reminderScheduleDateTimeStr = reminderScheduleDateTimeStr;
    }

    public int getState() {
        return stateInt;
    }

    public void setState(int state) {
        this.stateInt = state;
    }

    public String getPhotoIVStr() {
        if (photoIVStr == null) {
            photoIVStr = "send_view_icon_verify_user.png";
        }
        return photoIVStr;
    }

    public void setPhotoIVStr(String photoIVStr) {
        this.photoIVStr = photoIVStr;
    }

    public ShippingAddress getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(ShippingAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public int getAttendingInt() {
        return attendingInt;
    }

    public void setAttendingInt(int attendingInt) {
        this.attendingInt = attendingInt;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }



    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(memberId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeInt(role);
        dest.writeStringList(interestTypes);
        dest.writeString(joinDate);
        dest.writeString(memberHistoryDate);
        dest.writeString(memberHistoryDateStr);
        dest.writeString(reminderScheduleDate);
        dest.writeString(reminderScheduleDateTimeStr);
        dest.writeString(memberHistoryText);
        dest.writeString(memberHistoryStatusText);
        dest.writeString(telephone);
        dest.writeString(email);
        dest.writeString(notes);
        dest.writeString(language);
        dest.writeString(country);
        dest.writeInt(stateInt);
        dest.writeParcelable(shippingAddress, flags);
        dest.writeInt(attendingInt);
        dest.writeString(photoIVStr);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Identity rests on memberId alone: two items with memberId 7 are equal and hash alike even if
     * names or dates differ, so a hash set keeps only one of them. hashCode and equals must keep
     * using the same field.
     */
    @Override
    public int hashCode(){
        return this.memberId;
    }

    @Override
    public boolean equals(Object o){
        if(o == this)
            return true;
        if(!(o instanceof MemberItem))
            return false;

        MemberItem other = (MemberItem)o;

        if(this.memberId != other.memberId)
            return false;

        return true;
    }
}
