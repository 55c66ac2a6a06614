// Stand-in for Mojang's authlib (not served here): a failed sign-in.
package com.mojang.authlib.exceptions;

public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }
}
