/*
 * Orders three-way call items by last name, then by first name, with case counted in both. Nothing
 * is caught, so a null name throws.
 */
package com.pridalor.nm.helper.comparators;

import com.pridalor.nm.model.ThreeWayCallItem;

import java.util.Comparator;

public class ThreeWayCallItemComparator implements Comparator<ThreeWayCallItem>
{
    @Override
    public int compare(ThreeWayCallItem o1, ThreeWayCallItem o2)
    {
        if(o1.lastName.equals(o2.lastName)){
            return o1.firstName.compareTo(o2.firstName);
        }
        return o1.lastName.compareTo(o2.lastName);
    }
}
