/*
 * Unchecked wrapper for checked failures, or an error whose text comes from a MessageResource;
 * that text is resolved at construction and formatted with args when any are given.
 */
package com.sytetro.commons;

public class WMRuntimeException extends RuntimeException {

    public WMRuntimeException(Throwable cause) {
        super(cause);
    }

    public WMRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public WMRuntimeException(MessageResource resource, Object... args) {
        super(resource.getMessage(args));
    }

    public WMRuntimeException(MessageResource resource, Throwable cause) {
        super(resource.getMessage(), cause);
    }
}
