package com.pridalor.nm.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A contact picked from the address book, carried to the send view in an Intent.
 */
public class Person implements Serializable {
    public String firstName;
    public String lastName;
    public ArrayList<Telephone> telephones = new ArrayList<>();
    public ArrayList<Email> emails = new ArrayList<>();
    public ArrayList<Address> addresses = new ArrayList<>();

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
