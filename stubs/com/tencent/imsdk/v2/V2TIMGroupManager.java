// Stand-in for the Tencent IM SDK, see V2TIMManager.
package com.tencent.imsdk.v2;

public class V2TIMGroupManager {
    private final V2TIMManager client;

    V2TIMGroupManager(V2TIMManager client) {
        this.client = client;
    }

    public void muteGroupMember(String groupID, String userID, int seconds, V2TIMCallback callback) {
        client.muteGroupMember(groupID, userID, seconds, callback);
    }
}
