package com.tx.im;

// 主播踢出连麦：type kickout
public class KickoutResponse {
    public String type;
    public String roomID;
    public long timestamp;
}
