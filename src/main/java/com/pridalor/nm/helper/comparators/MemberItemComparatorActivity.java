/*
 * Orders members newest history date first by comparing m2 against m1, and puts members without
 * one last, where they compare as equal. Nothing here catches exceptions.
 */
package com.pridalor.nm.helper.comparators;

import com.pridalor.nm.model.MemberItem;

import java.util.Comparator;

public class MemberItemComparatorActivity implements Comparator<MemberItem>
{
    public int compare(MemberItem m1, MemberItem m2)
    {
        if((m1.getMemberHistoryDateTime()==null) && (m2.getMemberHistoryDateTime()==null)){
            return 0;
        }
        if(m1.getMemberHistoryDateTime()==null){
            return 1;
        }
        if(m2.getMemberHistoryDateTime()==null){
            return -1;
        }
        return m2.getMemberHistoryDateTime().compareTo(m1.getMemberHistoryDateTime());
    }
}
