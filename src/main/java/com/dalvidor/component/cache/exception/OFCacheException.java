/*
 * Unchecked exception for cache failures, with constructors taking a message, a message and cause,
 * or only a cause.
 */
package com.dalvidor.component.cache.exception;

public class OFCacheException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OFCacheException(String msg) {
        super(msg);
    }

    public OFCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public OFCacheException(Throwable cause) {
        super(cause);
    }
}
