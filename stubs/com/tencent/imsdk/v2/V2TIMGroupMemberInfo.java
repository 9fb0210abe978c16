// Stand-in for the Tencent IM SDK, see V2TIMManager.
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberInfo {
    private final V2TIMUserInfo user;

    V2TIMGroupMemberInfo(V2TIMUserInfo user) {
        this.user = user;
    }

    public String getUserID() {
        return user.userID;
    }

    public String getNickName() {
        return user.nickName;
    }

    public String getFaceUrl() {
        return user.faceUrl;
    }
}
