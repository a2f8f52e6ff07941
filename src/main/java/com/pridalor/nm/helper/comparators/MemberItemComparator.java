package com.pridalor.nm.helper.comparators;

import com.pridalor.nm.model.MemberItem;

import java.util.Comparator;

/**
 * Used to sort members. Members without a history date go last, the rest are sorted by last name, then first name.
 */
public class MemberItemComparator implements Comparator<MemberItem>
{
    public int compare(MemberItem m1, MemberItem m2)
    {
        try {
            // Two members without a history date compare equal, and their names are never
            // compared.
            if((m1.getMemberHistoryDateTime()==null) && (m2.getMemberHistoryDateTime()==null)){
                return 0;
            }
            // A member with a history date always sorts before one without.
            if(m1.getMemberHistoryDateTime()==null){
                return 1;
            }
            if(m2.getMemberHistoryDateTime()==null){
                return -1;
            }
            // Last names compare case-insensitively; first names break ties with case-sensitive
            // String.compareTo.
            if(m1.getLastName().toLowerCase().equals(m2.getLastName().toLowerCase())){
                return m1.getFirstName().compareTo(m2.getFirstName());
            }
            return m1.getLastName().toLowerCase().compareTo(m2.getLastName().toLowerCase());
        }
        catch(Exception ignored) {
            ignored.printStackTrace();
        }
        return 0;
    }
}
