package com.pridalor.nm.model;

/**
 * The recipient of an invitation or a sample, as typed or picked in the send view.
 */
public class InvitationItem {
    public int memberId;
    public boolean isProspect;
    public String firstName;
    public String lastName;
    public String telephone;
    public String email;
    public ShippingAddress address;
}
