/*
 * Replacement of the embedded database runtime (UltraLite for Java), written for this app:
 * the error every runtime call throws.
 */
package com.ianywhere.ultralitejni12;

public class ULjException extends Exception {
    public ULjException(String message) {
        super(message);
    }

    public ULjException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
