/*
 * Orders alert items so pinned ones come before unpinned ones, and items with the same pin state
 * come newest first by creation time in milliseconds. If an exception is thrown, for example by a
 * null item, its stack trace is printed and the pair compares as equal.
 */
package com.pridalor.nm.helper.comparators;

import com.pridalor.nm.model.AlertItem;

import java.util.Comparator;

/**
 * Used to sort Alerts. Pinned alerts come first, then alerts are ordered newest to oldest.
 */
public class AlertItemComparator implements Comparator<AlertItem>
{
    public int compare(AlertItem x, AlertItem y)
    {
        try
        {
            if(x.isPinToTopInApp()==y.isPinToTopInApp())
            {
                // If either creation date is null or both times match, control falls through to 0,
                // so a stable sort keeps such pairs in their current order.
                if ((x.getCreateDate() != null) && (y.getCreateDate() != null)) {
                    if (x.getCreateDate().getTimeInMillis() > y.getCreateDate().getTimeInMillis()) {
                        return -1;
                    }
                    if (x.getCreateDate().getTimeInMillis() < y.getCreateDate().getTimeInMillis()) {
                        return 1;
                    }
                }
            }else
            {
                if(x.isPinToTopInApp())
                {
                    return -1;
                }
                return 1;
            }
        }
        catch(Exception ignored) {
            ignored.printStackTrace();
        }
        return 0;
    }
}
