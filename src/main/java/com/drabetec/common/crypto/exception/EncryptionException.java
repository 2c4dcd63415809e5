/*
 * A checked exception for cryptographic failures that wraps the underlying cause, with or without
 * a message.
 */
package com.drabetec.common.crypto.exception;

public class EncryptionException  extends Exception {
    private static final long serialVersionUID = 1254264072395105667L;

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }

    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
