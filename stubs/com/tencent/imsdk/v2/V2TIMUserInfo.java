// Stand-in for the Tencent IM SDK, see V2TIMManager.
package com.tencent.imsdk.v2;

/**
 * Only getUserID is public here, whereas the SDK also has getNickName and getFaceUrl.
 */
public class V2TIMUserInfo {
    String userID;
    String nickName;
    String faceUrl;

    public String getUserID() {
        return userID;
    }
}
