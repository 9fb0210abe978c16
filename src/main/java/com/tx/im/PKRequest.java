package com.tx.im;

// PK 请求（C2C 自定义消息 cmd pk）：type request，action start / stop
public class PKRequest {
    public String type;
    public String action;
    public String userID;
    public String userName;
    public String userAvatar;
    public String accelerateURL;
}
