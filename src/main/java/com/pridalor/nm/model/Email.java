package com.pridalor.nm.model;

import java.io.Serializable;

/**
 * An e-mail address of a contact picked from the address book.
 */
public class Email implements Serializable {
    public String type;
    public String address;
}
