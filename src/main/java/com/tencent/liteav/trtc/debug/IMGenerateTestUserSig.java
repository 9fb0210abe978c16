/*
 * Signs a userSig for userId with the app's key through TLSSigAPIv2, valid for EXPIRE_SECONDS,
 * which is 604800 seconds.
 */
package com.tencent.liteav.trtc.debug;

import com.tencentyun.TLSSigAPIv2;

// 仅供开发测试：用 sdkAppKey 在客户端生成 userSig
public class IMGenerateTestUserSig {
    private static final long EXPIRE_SECONDS = 7 * 24 * 60 * 60;   // 签名有效期一周

    public static String genTestUserSig(String userId, int sdkAppID, String sdkAppKey) {
        return new TLSSigAPIv2(sdkAppID, sdkAppKey).genUserSig(userId, EXPIRE_SECONDS);
    }
}
