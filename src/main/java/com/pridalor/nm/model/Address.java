package com.pridalor.nm.model;

import java.io.Serializable;

/**
 * A postal address of a contact picked from the address book.
 */
public class Address implements Serializable {
    public String type;
    public String description;
    public String street;
    public String street2;
    public String city;
    public String state;
    public String zipCode;
    public String country;
}
