/*
 * Exposes the room to Weex JS. Each @JSMethod looks up the TXLiveRoom singleton for the Context of
 * the module's WXSDKInstance and forwards the JSON parameters, in most cases that Context, and the
 * JS callback. mWXSDKInstance must be set before the first call, as the host and the tests do,
 * because context() reads it on every call. Replies and events come back through the callbacks;
 * the tests require every one to use invokeAndKeepAlive.
 */
package com.tx.im;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

// Weex 模块：宿主按方法名调用，交给 TXLiveRoom
public class TXImModule extends WXModule {
    private Context context() {
        // Throws NullPointerException while mWXSDKInstance is unset.
        return mWXSDKInstance.getContext();
    }

    private TXLiveRoom room() {
        return TXLiveRoom.sharedInstance(context());
    }

    @JSMethod
    public void onIMMessage(JSCallback callback) {
        // The callback registered here receives room events, each tagged with a type such as
        // onCustomMessage or onGroupTextMessage.
        room().onIMMessage(callback);
    }

    @JSMethod
    public void login(JSONObject params, JSCallback callback) {
        room().login(params, context(), callback);
    }

    @JSMethod
    public void logout(JSCallback callback) {
        room().logout(callback);
    }

    @JSMethod
    public void sendRoomTextMsg(JSONObject params, JSCallback callback) {
        room().sendRoomTextMsg(params, callback);
    }

    @JSMethod
    public void sendUserTextMsg(JSONObject params, JSCallback callback) {
        room().sendUserTextMsg(params, callback);
    }

    @JSMethod
    public void createGroup(JSONObject params, JSCallback callback) {
        room().createGroup(params, context(), callback);
    }

    @JSMethod
    public void deleteGroup(JSONObject params, JSCallback callback) {
        room().deleteGroup(params, context(), callback);
    }

    @JSMethod
    public void joinGroup(JSONObject params, JSCallback callback) {
        room().joinGroup(params, context(), callback);
    }

    @JSMethod
    public void quiteGroup(JSONObject params, JSCallback callback) {
        room().quiteGroup(params, context(), callback);
    }

    @JSMethod
    public void setSelfProfile(JSONObject params, JSCallback callback) {
        room().setSelfProfile(params, context(), callback);
    }

    @JSMethod
    public void unInitialize() {
        room().unInitialize(context());
    }

    @JSMethod
    public void sendImageMessage(JSONObject params, JSCallback callback) {
        room().sendImageMessage(params, context(), callback);
    }

    @JSMethod
    public void setGroupMemberMuteTime(JSONObject params, JSCallback callback) {
        // Unlike the other group calls, no Context is passed.
        room().setGroupMemberMuteTime(params, callback);
    }
}
