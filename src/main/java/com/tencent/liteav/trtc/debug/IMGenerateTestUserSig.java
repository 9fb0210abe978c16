package com.tencent.liteav.trtc.debug;

import com.tencentyun.TLSSigAPIv2;

/*
 仅供开发测试使用：在客户端用 sdkAppKey 生成 userSig，正式环境应由业务服务器签发
 */
public class IMGenerateTestUserSig {
    private static final long EXPIRE_SECONDS = 7 * 24 * 60 * 60;   // 签名有效期一周

    public static String genTestUserSig(String userId, int sdkAppID, String sdkAppKey) {
        return new TLSSigAPIv2(sdkAppID, sdkAppKey).genUserSig(userId, EXPIRE_SECONDS);
    }
}
