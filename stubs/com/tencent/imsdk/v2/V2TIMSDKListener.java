// Stand-in for the Tencent IM SDK, see V2TIMManager.
package com.tencent.imsdk.v2;

/**
 * Lacks the SDK's other callbacks, such as onConnecting and onUserSigExpired.
 */
public abstract class V2TIMSDKListener {
    public void onConnectSuccess() {
    }

    public void onConnectFailed(int code, String error) {
    }

    public void onKickedOffline() {
    }
}
