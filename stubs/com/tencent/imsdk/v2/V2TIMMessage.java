// Stand-in for the Tencent IM SDK, see V2TIMManager.
package com.tencent.imsdk.v2;

public class V2TIMMessage {
    final String imagePath;

    V2TIMMessage(String imagePath) {
        this.imagePath = imagePath;
    }
}
