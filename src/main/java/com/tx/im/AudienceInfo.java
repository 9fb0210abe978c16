/*
 * Public fields describing a user who entered, as given to onAudienceEnter.
 */
package com.tx.im;

public class AudienceInfo {
    public String userID;
    public String userName;
    public String userAvatar;
}
