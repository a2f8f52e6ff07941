package com.pridalor.nm.model.message;

/**
 * Request 43: asks for a password reset.
 */
public class ForgotPasswordMessage {

    public static ForgotPasswordMessage create() {
        return new ForgotPasswordMessage();
    }
}
