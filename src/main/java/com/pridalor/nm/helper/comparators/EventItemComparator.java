/*
 * Orders event items oldest first by date in milliseconds. If an item or its date is null, the
 * stack trace is printed and the pair compares as equal.
 */
package com.pridalor.nm.helper.comparators;

import com.pridalor.nm.model.EventItem;

import java.util.Comparator;

public class EventItemComparator implements Comparator<EventItem>
{
    public int compare(EventItem m1, EventItem m2)
    {
        try {
            if (m1.getDate().getTimeInMillis() > m2.getDate().getTimeInMillis()) {
                return 1;
            }
            if (m1.getDate().getTimeInMillis() < m2.getDate().getTimeInMillis()) {
                return -1;
            }
        }
        catch(Exception ignored) {
            ignored.printStackTrace();
        }
        return 0;
    }
}
