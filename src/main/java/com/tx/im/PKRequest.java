/*
 * Public fields of a PK request, including its action.
 */
package com.tx.im;

public class PKRequest {
    public String type;
    public String action;
    public String userID;
    public String userName;
    public String userAvatar;
    public String accelerateURL;
}
