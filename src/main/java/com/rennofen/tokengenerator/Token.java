package com.rennofen.tokengenerator;

import java.util.Date;

/**
 * Holds a tokenString and an expirationTime.
 */
public class Token {

    private long	expirationTime;
    private String	tokenString;

    /**
     * Construct a Token. Only the TokenGenerator uses this method.
     *
     * @param expirationTime
     * @param tokenString
     */
    public Token(long expirationTime, String tokenString) {
        super();
        this.expirationTime = expirationTime;
        this.tokenString = tokenString;
    }

    /**
     * Get the expiration time of this token.
     *
     * @return the expirationTime
     */
    public long getExpirationTime() {
        return expirationTime;
    }

    /**
     * Get the tokenString of this token.
     *
     * @return the tokenString
     */
    public String getTokenString() {
        return tokenString;
    }

    @Override
    public String toString() {
        return "Token[" + "value=" + tokenString + "," + "expDate=" + new Date(expirationTime).toGMTString() + "]";
    }
}
