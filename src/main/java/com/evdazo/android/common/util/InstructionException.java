package com.evdazo.android.common.util;

/**
 * Unchecked so it can propagate without throws clauses. The error code defaults to 1 and the HTTP
 * status to -1.
 */
public class InstructionException extends RuntimeException{
    /**
     * Error code.
     */
    private long errorCode;

    /**
     * HTTP status code, -1 when none.
     */
    private int httpStatusCode;

    /**
     * Initialize with an error code and an HTTP status code.
     */
    public InstructionException(final long errorCode,
                                final String message,
                                final int httpStatusCode) {
        super(message);
        this.errorCode = errorCode;
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Initialize with an error code and a cause.
     */
    public InstructionException(final long errorCode,
                                final String message,
                                final Throwable cause) {
        super(message, cause);
        httpStatusCode = -1;
        this.errorCode = errorCode;
    }

    /**
     * Initialize with a message.
     */
    public InstructionException(final String message) {
        super(message);
        httpStatusCode = -1;
        this.errorCode = 1;
    }

    /**
     * Initialize with an error code.
     */
    public InstructionException(final long errorCode,
                                final String message) {
        this(errorCode, message, -1);
    }

    public long getErrorCode() {
        return errorCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
