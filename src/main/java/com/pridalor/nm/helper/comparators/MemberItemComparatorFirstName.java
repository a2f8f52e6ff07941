/*
 * Orders members by first name ignoring case, then by last name with case counted. If an exception
 * is thrown, such as for a null name, it is printed and the pair gives 0.
 */
package com.pridalor.nm.helper.comparators;

import com.pridalor.nm.model.MemberItem;

import java.util.Comparator;

public class MemberItemComparatorFirstName implements Comparator<MemberItem>
{
    public int compare(MemberItem m1, MemberItem m2)
    {
        try {
            if (m1.getFirstName().toLowerCase().equals(m2.getFirstName().toLowerCase())) {
                return m1.getLastName().compareTo(m2.getLastName());
            }
            return m1.getFirstName().toLowerCase().compareTo(m2.getFirstName().toLowerCase());
        }
        catch(Exception ignored) {
            ignored.printStackTrace();
        }
        return 0;
    }
}
