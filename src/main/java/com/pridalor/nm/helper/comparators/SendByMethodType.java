/*
 * Holds one send method's flags, label, image resource ids and view references, and sorts by its
 * sequence number.
 */
package com.pridalor.nm.helper.comparators;

import android.widget.Button;
import android.widget.ImageView;

public class SendByMethodType implements Comparable<SendByMethodType> {
    public int tag;
    public int serverTag;
    public Boolean exists;
    public Boolean askFor;
    public Boolean enabled;
    public Button btn;
    public ImageView btnIV;
    public int btnImg;
    public ImageView checkIV;
    public int checkImg;
    public String label;
    public int sequence;

    /**
     * Sets all flags to false and all view references to null, so calling this on a reused
     * instance drops any views held from before.
     */
    public void init(int tag2,String label2, int btnImg2,int checkImg2,int serverTag2,int sequence2)
    {
        exists=false;
        askFor=false;
        enabled=false;
        btn=null;
        tag=tag2;
        btnImg=btnImg2;
        sequence=sequence2;
        serverTag=serverTag2;
        label=label2;
        checkImg=checkImg2;
        checkIV=null;
        btnIV=null;
    }

    @Override
    public int compareTo(SendByMethodType other) {
        // Subtraction sorts in ascending sequence order; for example, sequences 3 and 5 give -2,
        // so 3 comes first.
        return (sequence - other.sequence);
    }

}
