package com.almeren.client.android;

/**
 * A failed call to the server or an unreadable answer.
 */
class AgentException extends Exception {

    private static final long serialVersionUID = 1L;

    public AgentException(String message) {
        super(message);
    }

    public AgentException(String message, Throwable cause) {
        super(message, cause);
    }
}
