package com.pridalor.nm.model;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.pridalor.nm.R;
import com.pridalor.nm.util.LocStringUtil;

/**
 * The app's enumerations. Those stored or sent as numbers carry their int value; of(int) returns
 * null for a value no constant has, unless noted.
 */
public class Types {

    /**
     * The "AppMode" of the activation and login replies. An unknown mode reads as NONE.
     */
    public enum RoleType {
        NONE(0),
        DISTRIBUTOR(1);

        private final int value;

        RoleType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static RoleType of(int value) {
            for (RoleType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NONE;
        }
    }

    public enum AlertFilterType {
        ALL,
        READ,
        UNREAD,
        DELETED
    }

    /**
     * An alert's "Status" on the wire is the constant's name.
     */
    public enum AlertStatusType {
        READ,
        UNREAD,
        DELETED
    }

    /**
     * A member's "Attending" value in an event's invitee list; -1 (absent) has no constant.
     */
    public enum EventAttendingType {
        NOT_ATTENDING(0),
        ATTENDING(1);

        private final int value;

        EventAttendingType(int value) {
            this.value = value;
        }

        public static EventAttendingType of(int value) {
            for (EventAttendingType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }

        public String toString(Context context) {
            return LocStringUtil.getString(context, this == ATTENDING ? R.string.ATTENDING_LBL_TAG : R.string.NOT_ATTENDING_LBL_TAG);
        }

        public int getColor(Context context) {
            return ContextCompat.getColor(context, this == ATTENDING ? R.color.green1 : R.color.darkRed);
        }
    }

    public enum EventGlobalType {
        YES,
        NO;

        public String toString(Context context) {
            return LocStringUtil.getString(context, this == YES ? R.string.YES_LBL_TAG : R.string.NO_LBL_TAG);
        }
    }

    /**
     * A helper's "Status" on the wire is the constant's name. An accepted helper is listed as active.
     */
    public enum HelperStatusType {
        ACCEPTED,
        PENDING;

        public String toString(Context context) {
            return LocStringUtil.getString(context, this == ACCEPTED ? R.string.ACTIVE_LBL_TAG : R.string.PENDING_LBL_TAG);
        }
    }

    /**
     * Values are the rows of the sort menu; MEMBER_SORT_MAX_VALUE counts them and means no sort.
     */
    public enum MemberSortType {
        MEMBER_SORT_LAST_NAME(0),
        MEMBER_SORT_FIRST_NAME(1),
        MEMBER_SORT_ACTIVITY(2),
        MEMBER_SORT_MAX_VALUE(3);

        private final int value;

        MemberSortType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static MemberSortType of(int value) {
            for (MemberSortType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }

        public String getString(Context context) {
            switch (this) {
                case MEMBER_SORT_LAST_NAME:
                    return LocStringUtil.getString(context, R.string.LAST_NAME_LBL_TAG);
                case MEMBER_SORT_FIRST_NAME:
                    return LocStringUtil.getString(context, R.string.FIRST_NAME_LBL_TAG);
                case MEMBER_SORT_ACTIVITY:
                    return LocStringUtil.getString(context, R.string.ACTIVITY_LBL_TAG);
                default:
                    return "";
            }
        }
    }

    /**
     * The "memberTemplateViewType" a send view is opened with.
     */
    public enum SendType {
        NONE(0),
        MEMBER(1),
        EVENT(2);

        private final int value;

        SendType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static SendType of(int value) {
            for (SendType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum ThreeWayCallFilterType {
        ALL,
        ACTIVE,
        PENDING
    }

    public enum UpgradeType {
        UPGRADE_TYPE_INSTALL,
        UPGRADE_TYPE_UPGRADE
    }

    /**
     * Stored as "SharedPreferencesEventListViewIndex"; its default 1 is the month view, as is the
     * field default in Globals.
     */
    public enum ViewType {
        VIEW_LIST(0),
        VIEW_MONTH(1);

        private final int value;

        ViewType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ViewType of(int value) {
            for (ViewType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * No web screen type is named by the app, so every value reads as none.
     */
    public enum WebViewType {
        ;

        public static WebViewType of(int value) {
            return null;
        }
    }

    /**
     * Travels as its name in the "YOUTUBE_ERROR_METHOD" extra. Anything else reads as the player API.
     */
    public enum YouTubePlayerType {
        YOUTUBE_PLAYER_API,
        YOUTUBE_PLAYER_INT_HTML,
        YOUTUBE_PLAYER_EXT_APP,
        YOUTUBE_PLAYER_EXT_HTML;

        public String getString() {
            return name();
        }

        public static YouTubePlayerType of(String value) {
            for (YouTubePlayerType type : values()) {
                if (type.name().equals(value)) {
                    return type;
                }
            }
            return YOUTUBE_PLAYER_API;
        }
    }
}
