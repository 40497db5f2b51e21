/*
 * Carries an error text and a Response as two public mutable fields.
 */
package com.dravivan.sdk.utils.request.network;

public class Message {
    public Message() {
    }

    public String error;
    public Response response;
}
