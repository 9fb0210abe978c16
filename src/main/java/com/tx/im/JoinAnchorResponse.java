/*
 * Public fields of an answer to a link-mic request.
 */
package com.tx.im;

public class JoinAnchorResponse {
    public String type;
    public String roomID;
    public String result;
    public String reason;
    public long timestamp;
}
