package com.tx.im;

// PK 应答：type response，result accept / reject
public class PKResponse {
    public String type;
    public String result;
    public String reason;
    public String accelerateURL;
}
