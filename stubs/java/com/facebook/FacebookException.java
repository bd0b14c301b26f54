// Stand-in for the Facebook SDK (not served here): the error a login or request ends in.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
