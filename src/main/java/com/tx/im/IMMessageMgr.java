/*
 * Wraps the V2TIM singleton for one logged-in user. initialize registers an SDK listener, a
 * message listener and a group listener, then logs in; those listeners turn SDK events into
 * IMMessageListener calls. Outgoing calls give V2TIM a Result adapter, which forwards the outcome
 * to a caller's Callback or, through reply, as a JSON object to a Weex JSCallback. mGroupID is set
 * when createGroup or joinGroup succeeds and is the only group sendGroupTextMessage can target.
 * setIMMessageListener must run before initialize, because initialize and every listener call
 * mListener without a null check.
 */
package com.tx.im;

import android.content.Context;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.*;

import java.nio.charset.StandardCharsets;
import java.util.List;

// 通过 V2TIM 收发 IM 消息、管理群组，事件交给 IMMessageListener
public class IMMessageMgr {
    /**
     * Marks a group custom message as room text. sendGroupTextMessage writes this value and the
     * group handler matches it, so both sides must agree on it.
     */
    private static final String CMD_TEXT = "CustomTextMsg";
    /**
     * Passed as the priority argument of every send in this class.
     */
    private static final int PRIORITY = 0;

    private final Context mContext;
    /**
     * Stays null until setIMMessageListener; initialize and every SDK event dereference it.
     */
    private IMMessageListener mListener;
    /**
     * Cleared by initialize. Not cleared by quitGroup, destroyGroup or unInitialize, so after
     * those it can still name a group this user has left.
     */
    private String mGroupID;   // 本次登录最近创建或加入的群组

    public interface Callback {
        void onError(int code, String errInfo);
        /**
         * Result calls this with no arguments for plain results and with one argument for value
         * results; reply ignores the arguments.
         */
        void onSuccess(Object... args);
    }

    public interface IMMessageListener {
        void onConnected();
        void onDisconnected();
        void onForceOffline();
        void onPusherChanged();
        void onGroupTextMessage(String groupID, String userID, String userName, String userAvatar, String content);
        void onGroupCustomMessage(String groupID, String userID, String data);
        void onC2CCustomMessage(String sendID, String cmd, String message);
        void onCustomMessage(String userID, String data);
        void onGroupDestroyed(String groupID);
        void onDebugLog(String log);
        void onGroupMemberEnter(String groupId, List<V2TIMGroupMemberInfo> members);
        void onGroupMemberExit(String groupId, V2TIMGroupMemberInfo member);
    }

    private final V2TIMSDKListener mSDKListener = new V2TIMSDKListener() {
        @Override
        public void onConnectSuccess() {
            mListener.onConnected();
        }

        @Override
        public void onConnectFailed(int code, String error) {
            // The failure code and error text are dropped; the listener learns only that the
            // connection is down.
            mListener.onDisconnected();
        }

        @Override
        public void onKickedOffline() {
            mListener.onForceOffline();
        }
    };

    private final V2TIMSimpleMsgListener mMsgListener = new V2TIMSimpleMsgListener() {
        @Override
        public void onRecvC2CTextMessage(String msgID, V2TIMUserInfo sender, String text) {
            // A plain C2C text reaches the listener as onCustomMessage with the sender's id, not
            // as a text-message event.
            mListener.onCustomMessage(sender.getUserID(), text);
        }

        // C2C 自定义消息：{"cmd": ..., "data": {...}}
        @Override
        public void onRecvC2CCustomMessage(String msgID, V2TIMUserInfo sender, byte[] customData) {
            JSONObject json = null;
            try {
                // fastjson returns null for empty text and throws JSONException for text that is
                // not a JSON object, so both cases leave json null and raise no event.
                json = JSONObject.parseObject(new String(customData, StandardCharsets.UTF_8));
            } catch (JSONException e) {   // 不是 JSON 对象
            }
            if (json != null) {
                // getString returns a nested object as JSON text and returns null for an absent
                // key. For example, {"cmd":"pk","data":{"action":"start"}} gives cmd "pk" and data
                // "{\"action\":\"start\"}".
                mListener.onC2CCustomMessage(sender.getUserID(), json.getString("cmd"), json.getString("data"));
            }
        }

        @Override
        public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, byte[] customData) {
            String data = new String(customData, StandardCharsets.UTF_8);
            CustomMessage msg = null;
            try {
                // Gson yields null for an empty body and throws JsonSyntaxException for text such
                // as "not json", so neither case can take the text branch.
                msg = new Gson().fromJson(data, CustomMessage.class);
            } catch (JsonSyntaxException e) {   // 不是 JSON 对象
            }
            // Only cmd "CustomTextMsg" counts as text. A body such as {"cmd":"gift","msg":"rose"}
            // goes to onGroupCustomMessage as the whole raw string, so the listener must parse it
            // again.
            if (msg != null && CMD_TEXT.equals(msg.cmd)) {
                mListener.onGroupTextMessage(groupID, sender.getUserID(), msg.userName, msg.userAvatar, msg.msg);
            } else {
                mListener.onGroupCustomMessage(groupID, sender.getUserID(), data);
            }
        }
    };

    private final V2TIMGroupListener mGroupListener = new V2TIMGroupListener() {
        @Override
        public void onMemberEnter(String groupID, List<V2TIMGroupMemberInfo> memberList) {
            mListener.onGroupMemberEnter(groupID, memberList);
        }

        @Override
        public void onMemberLeave(String groupID, V2TIMGroupMemberInfo member) {
            mListener.onGroupMemberExit(groupID, member);
        }

        @Override
        public void onGroupDismissed(String groupID, V2TIMGroupMemberInfo opUser) {
            // The operator who dismissed the group is dropped; only the group id is forwarded.
            mListener.onGroupDestroyed(groupID);
        }
    };

    public IMMessageMgr(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setIMMessageListener(IMMessageListener listener) {
        mListener = listener;
    }

    public void initialize(String userID, String userSig, int sdkAppID, Callback callback) {
        // A new login forgets the previous session's group, so room text fails until a group is
        // created or joined again.
        mGroupID = null;
        mListener.onDebugLog("[IM] login " + userID);
        V2TIMManager manager = V2TIMManager.getInstance();
        manager.initSDK(mContext, sdkAppID, new V2TIMSDKConfig(), mSDKListener);
        manager.addSimpleMsgListener(mMsgListener);
        manager.setGroupListener(mGroupListener);
        // On success, login calls callback.onSuccess with no arguments. On failure it calls
        // onError with the SDK's code and text.
        manager.login(userID, userSig, new Result<>(callback));
    }

    public void logout(JSCallback jsCallback) {
        // Only logs out. The listeners stay registered until unInitialize removes them.
        V2TIMManager.getInstance().logout(new Result<>(reply(jsCallback, "logoutTxIm")));
    }

    public void unInitialize() {
        V2TIMManager manager = V2TIMManager.getInstance();
        // Listeners are detached before unInitSDK, so no later SDK event reaches mListener.
        manager.removeSimpleMsgListener(mMsgListener);
        manager.setGroupListener(null);
        manager.unInitSDK();
    }

    public void setSelfProfile(String userName, String userAvatar, JSCallback jsCallback) {
        V2TIMUserFullInfo info = new V2TIMUserFullInfo();
        info.setNickname(userName);
        info.setFaceUrl(userAvatar);
        V2TIMManager.getInstance().setSelfInfo(info, new Result<>(reply(jsCallback, "setSelfProfile")));
    }

    // 未给 groupId 时由服务生成，回复其 id
    public void createGroup(String groupType, String groupId, String groupName, final JSCallback jsCallback) {
        // This base reply keeps the requested groupId, which may be null, and is used only for
        // errors; success goes through the override below.
        V2TIMManager.getInstance().createGroup(groupType, groupId, groupName, new Result<String>(reply(jsCallback, "createGroup", "groupId", groupId)) {
            @Override
            public void onSuccess(String groupID) {
                // The id comes from the service, so a null requested id still gives a usable
                // mGroupID and a reply whose groupId is the generated id.
                mGroupID = groupID;
                // reply ignores onSuccess arguments, so a new reply carrying the real id is built
                // here.
                reply(jsCallback, "createGroup", "groupId", groupID).onSuccess();
            }
        });
    }

    public void destroyGroup(String groupId, JSCallback jsCallback) {
        // Replies with type "deleteGroup", the JS method's name. mGroupID is left unchanged even
        // when it names this group.
        V2TIMManager.getInstance().dismissGroup(groupId, new Result<>(reply(jsCallback, "deleteGroup", "groupId", groupId)));
    }

    public void joinGroup(final String groupId, JSCallback jsCallback) {
        // The empty string is the message sent with the join request.
        V2TIMManager.getInstance().joinGroup(groupId, "", new Result<>(reply(jsCallback, "joinGroup", "groupId", groupId)) {
            @Override
            public void onSuccess() {
                // Recorded before the reply is sent, so JS that sends room text as soon as it
                // hears the reply targets this group.
                mGroupID = groupId;
                super.onSuccess();
            }
        });
    }

    public void quitGroup(String groupId, JSCallback jsCallback) {
        // The reply type "quiteGroup" matches the JS method name.
        V2TIMManager.getInstance().quitGroup(groupId, new Result<>(reply(jsCallback, "quiteGroup", "groupId", groupId)));
    }

    // params: groupId、userId、muteTime（秒）
    public void setGroupMemberMuteTime(JSONObject params, JSCallback jsCallback) {
        String groupId = params.getString("groupId");
        String userId = params.getString("userId");
        // getIntValue reads a missing muteTime as 0. The reply echoes both ids.
        V2TIMManager.getGroupManager().muteGroupMember(groupId, userId, params.getIntValue("muteTime"),
                new Result<>(reply(jsCallback, "setGroupMemberMuteTime", "groupId", groupId, "userId", userId)));
    }

    // params: imagePath，以及 groupId（群消息）或 userId（单聊）
    public void sendImageMessage(JSONObject params, JSCallback jsCallback) {
        String groupId = params.getString("groupId");
        String userId = params.getString("userId");
        V2TIMMessage message = V2TIMManager.getMessageManager().createImageMessage(params.getString("imagePath"));
        // Both ids go to sendMessage exactly as read, and either may be null.
        V2TIMManager.getMessageManager().sendMessage(message, userId, groupId, PRIORITY, false, null,
                new Result<>(reply(jsCallback, "sendImageMessage", "groupId", groupId, "userId", userId)));
    }

    // 群文本消息以自定义消息发到当前群组，带上发送者的名称和头像
    public void sendGroupTextMessage(String userName, String userAvatar, String text, Callback callback) {
        if (mGroupID == null) {
            // -1 is this class's own code, not one from the SDK.
            callback.onError(-1, "[IM] 尚未创建或加入群组");
            return;
        }
        CustomMessage msg = new CustomMessage();
        msg.userName = userName;
        msg.userAvatar = userAvatar;
        msg.cmd = CMD_TEXT;
        msg.msg = text;
        // Gson writes fields in declaration order and skips nulls, for example
        // {"userName":"Me","userAvatar":"me.png","cmd":"CustomTextMsg","msg":"hi"}; receivers
        // parse this in onRecvGroupCustomMessage.
        byte[] data = new Gson().toJson(msg).getBytes(StandardCharsets.UTF_8);
        V2TIMManager.getInstance().sendGroupCustomMessage(data, mGroupID, PRIORITY, new Result<>(callback));
    }

    public void sendC2CTextMessage(String userID, String text, Callback callback) {
        V2TIMManager.getInstance().sendC2CTextMessage(text, userID, new Result<>(callback));
    }

    // 回复 JS：code 0 为成功，ids 为成对的键和值
    private static Callback reply(final JSCallback jsCallback, final String type, final String... ids) {
        return new Callback() {
            @Override
            public void onError(int code, String errInfo) {
                JSONObject child = new JSONObject();
                child.put("code", code);
                child.put("errMsg", errInfo);
                child.put("type", type);
                for (int i = 0; i + 1 < ids.length; i += 2) {
                    child.put(ids[i], ids[i + 1]);
                }
                if (jsCallback != null) {
                    // invokeAndKeepAlive leaves the JS callback usable for later replies. With a
                    // null jsCallback the reply does nothing.
                    jsCallback.invokeAndKeepAlive(child);
                }
            }

            @Override
            public void onSuccess(Object... args) {
                onError(0, "");
            }
        };
    }

    // 把 V2TIM 的结果交给 Callback
    private static class Result<T> implements V2TIMCallback, V2TIMSendCallback<T> {
        private final Callback mCallback;

        Result(Callback callback) {
            mCallback = callback;
        }

        @Override
        public void onError(int code, String desc) {
            mCallback.onError(code, desc);
        }

        @Override
        public void onSuccess() {
            mCallback.onSuccess();
        }

        @Override
        public void onSuccess(T result) {
            mCallback.onSuccess(result);
        }
    }
}
