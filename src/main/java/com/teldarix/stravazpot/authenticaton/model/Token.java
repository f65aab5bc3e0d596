package com.teldarix.stravazpot.authenticaton.model;

/**
 * An access token; toString() gives it as text.
 */
public class Token {
    public final String value;

    public Token(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
