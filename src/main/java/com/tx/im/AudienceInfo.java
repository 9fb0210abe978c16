package com.tx.im;

// 直播间观众
public class AudienceInfo {
    public String userID;
    public String userName;
    public String userAvatar;
}
