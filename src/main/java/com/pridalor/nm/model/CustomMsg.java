package com.pridalor.nm.model;

/**
 * A custom invitation text handed to InviteMessage. The app never fills one in.
 */
public class CustomMsg {
}
