package com.pridalor.nm.model;

import java.io.Serializable;

/**
 * A telephone number of a contact picked from the address book.
 */
public class Telephone implements Serializable {
    public String description;
    public String number;
}
