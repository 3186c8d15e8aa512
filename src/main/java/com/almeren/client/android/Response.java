/*
 * Wraps the outcome of an HTTP call: callers read the status code, then ask for the body converted
 * to a chosen type.
 */
package com.almeren.client.android;

/**
 * Status and body of an HTTP call.
 */
interface Response {

    int getStatusCode();

    /**
     * @param type JSONObject or String
     * @return the body as that type, null when there is none
     * @throws AgentException if the body cannot be read as that type
     */
    <T> T getAs(Class<T> type) throws AgentException;
}
