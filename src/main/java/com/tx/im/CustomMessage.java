/*
 * Gson maps a group custom message body to and from these four fields.
 */
package com.tx.im;

// 群自定义消息的内容，cmd 为 CustomTextMsg 时是文本消息
public class CustomMessage {
    public String userName;
    public String userAvatar;
    public String cmd;
    public String msg;
}
