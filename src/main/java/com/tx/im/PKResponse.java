/*
 * Public fields of an answer to a PK request.
 */
package com.tx.im;

public class PKResponse {
    public String type;
    public String result;
    public String reason;
    public String accelerateURL;
}
