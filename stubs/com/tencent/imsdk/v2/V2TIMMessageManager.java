// Stand-in for the Tencent IM SDK, see V2TIMManager: the app client's messages.
package com.tencent.imsdk.v2;

import java.io.File;

public class V2TIMMessageManager {
    private final V2TIMManager client;

    V2TIMMessageManager(V2TIMManager client) {
        this.client = client;
    }

    public V2TIMMessage createImageMessage(String imagePath) {
        return new V2TIMMessage(imagePath);
    }

    // simple-message listeners get no images: only the file and the receiver are checked
    public String sendMessage(V2TIMMessage message, String receiver, String groupID, int priority, boolean onlineUserOnly,
                              V2TIMOfflinePushInfo offlinePushInfo, V2TIMSendCallback<V2TIMMessage> callback) {
        if (message.imagePath == null || !new File(message.imagePath).isFile()) {
            callback.onError(6017, "no such image file: " + message.imagePath);
            return null;
        }
        // priority, onlineUserOnly and offlinePushInfo are ignored and no upload progress is
        // reported, unlike in the SDK.
        return client.send(message, receiver, groupID, callback, (msgID, listener) -> { });
    }
}
