/*
 * Public fields holding one user's login data.
 */
package com.tx.im;

public class LoginInfo {
    public long sdkAppID;
    public String userID;
    public String userName;
    public String userAvatar;
    public String userSig;
}
