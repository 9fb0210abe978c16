/*
 * Public fields of a message removing a user from link-mic.
 */
package com.tx.im;

public class KickoutResponse {
    public String type;
    public String roomID;
    public long timestamp;
}
