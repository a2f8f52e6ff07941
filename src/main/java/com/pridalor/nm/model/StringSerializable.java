package com.pridalor.nm.model;

import java.io.Serializable;

/**
 * A String that can go into the serializable maps of a Bundle.
 */
public class StringSerializable implements Serializable {
    public String str;

    public StringSerializable(String str) {
        this.str = str;
    }

    @Override
    public String toString() {
        return str;
    }
}
