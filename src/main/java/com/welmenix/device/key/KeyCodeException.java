/*
 * Unchecked error that carries a numeric code beside its message; tests compare the code, for
 * example 2 when no key is connected.
 */
package com.welmenix.device.key;

public class KeyCodeException extends RuntimeException {

    private final int code;

    public KeyCodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
