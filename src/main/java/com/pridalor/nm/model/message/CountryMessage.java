package com.pridalor.nm.model.message;

/**
 * Request 73: fetches the countries and states.
 */
public class CountryMessage {

    public static CountryMessage create() {
        return new CountryMessage();
    }
}
