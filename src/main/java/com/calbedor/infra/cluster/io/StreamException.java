package com.calbedor.infra.cluster.io;

import java.io.IOException;

/**
 * An IOException subtype, so callers can catch stream errors apart from other I/O failures.
 */
public class StreamException extends IOException {
    private static final long serialVersionUID = -3883953574791740331L;

    /**
     * Constructs an IOException with null as its error detail
     * message.
     */
    public StreamException() {
	super();
    }

    /**
     * Constructs an IOException with the specified detail
     * message.
     * 
     * @param s the detail message.
     */
    public StreamException(String s) {
	super(s);
    }
}
