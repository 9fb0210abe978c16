// Stand-in for the Tencent IM SDK, see V2TIMManager.
package com.tencent.imsdk.v2;

/**
 * Declares no onProgress here, unlike the SDK's send callback.
 */
public interface V2TIMSendCallback<T> extends V2TIMValueCallback<T> {
}
