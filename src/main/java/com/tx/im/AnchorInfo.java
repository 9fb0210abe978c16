/*
 * Public holder for an anchor's id, name, avatar and accelerate URL, all set by the constructor
 * and passed to listener callbacks.
 */
package com.tx.im;

public class AnchorInfo {
    public String userID;
    public String userName;
    public String userAvatar;
    public String accelerateURL;

    public AnchorInfo(String userID, String userName, String userAvatar, String accelerateURL) {
        this.userID = userID;
        this.userName = userName;
        this.userAvatar = userAvatar;
        this.accelerateURL = accelerateURL;
    }
}
