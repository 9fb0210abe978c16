package com.tx.im;

// 连麦应答：type response，result accept / reject
public class JoinAnchorResponse {
    public String type;
    public String roomID;
    public String result;
    public String reason;
    public long timestamp;
}
