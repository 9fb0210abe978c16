package com.tx.im;

// 连麦请求（C2C 自定义消息 cmd linkmic）：type request
public class JoinAnchorRequest {
    public String type;
    public String roomID;
    public String userID;
    public String userName;
    public String userAvatar;
    public String reason;
    public long timestamp;
}
