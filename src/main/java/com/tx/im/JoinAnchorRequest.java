/*
 * Public fields of a link-mic request, including its timestamp.
 */
package com.tx.im;

public class JoinAnchorRequest {
    public String type;
    public String roomID;
    public String userID;
    public String userName;
    public String userAvatar;
    public String reason;
    public long timestamp;
}
