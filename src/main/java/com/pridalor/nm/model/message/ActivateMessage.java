/*
 * Builds the activation request body. The no-argument factory leaves every field null, and since
 * Gson omits null fields it goes out as an empty object. The other factory fills AppMode,
 * ActivationId and Views, taking each row's value from its item through valueOf.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.ActivationItem;
import com.pridalor.nm.model.Types;

import java.util.ArrayList;
import java.util.List;

/**
 * Request 1: starts the activation, or sends the rows the user filled in, one list per view.
 */
public class ActivateMessage {

    @SerializedName("AppMode")
    private Integer appMode;
    @SerializedName("ActivationId")
    private Integer activationId;
    @SerializedName("Views")
    private List<List<Row>> views;

    /**
     * One activation row: its name and what was typed, selected or pressed (a text row has none).
     */
    private static class Row {
        @SerializedName("Name")
        private String name;
        @SerializedName("Value")
        private String value;
    }

    public static ActivateMessage create() {
        return new ActivateMessage();
    }

    public static ActivateMessage create(Types.RoleType appMode, int activationId,
                                         List<ArrayList<ActivationItem>> viewItems) {
        ActivateMessage message = new ActivateMessage();
        // A null role leaves AppMode null, so the key is left out rather than sent as 0.
        message.appMode = appMode == null ? null : appMode.getValue();
        message.activationId = activationId;
        // Views is never null here, so with no view items it goes out as an empty array; each
        // inner list, when present, must be non-null.
        message.views = new ArrayList<>();
        if (viewItems != null) {
            for (ArrayList<ActivationItem> viewItem : viewItems) {
                List<Row> rows = new ArrayList<>();
                // Order is kept, so two views of 3 and 1 items give [[r,r,r],[r]].
                for (ActivationItem item : viewItem) {
                    Row row = new Row();
                    row.name = item.name;
                    row.value = valueOf(item);
                    rows.add(row);
                }
                message.views.add(rows);
            }
        }
        return message;
    }

    /**
     * Takes the first source present: a set value, then item.et's text (empty when it has none),
     * then item.sp's selection, then the radio button at selectedIndex when in range. Otherwise it
     * returns null, which drops Value from the row.
     */
    private static String valueOf(ActivationItem item) {
        if (item.value != null) {
            return item.value;
        }
        if (item.et != null) {
            return item.et.getText() == null ? "" : item.et.getText().toString();
        }
        if (item.sp != null) {
            return item.sp.getSelectedItem() == null ? null : item.sp.getSelectedItem().toString();
        }
        if (item.radioBtns != null && item.selectedIndex >= 0 && item.selectedIndex < item.radioBtns.size()) {
            return item.radioBtns.get(item.selectedIndex).getText().toString();
        }
        return null;
    }
}
