/*
 * Drives TXLiveRoom through TXImModule as the JS host would. Recorder callbacks collect replies
 * and onIMMessage events, and a proxy native listener records the latest arguments of each method
 * in heard. Extra V2TIMManager instances act as other users. A fresh user logs in before each
 * test, and idle() drains the main looper so posted events arrive before the assertions.
 */
package com.tx.im;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class TXLiveRoomTest {
    private static int lastID;   // 单例与 IM 服务跨测试共享，每个测试用新的 id

    private final Context context = RuntimeEnvironment.getApplication();
    private final TXImModule module = new TXImModule();   // 宿主经 Weex 模块调用 TXLiveRoom
    /**
     * JUnit builds a new instance per test and ++lastID runs first, so the first test gets me
     * "me1", peerID "pme1" and g "group1".
     */
    private final String me = "me" + (++lastID), peerID = "p" + me, g = "group" + lastID;
    private final Recorder js = new Recorder();        // onIMMessage 收到的事件
    private final Recorder replies = new Recorder();   // 各方法的回复
    private final List<String> peerGot = new ArrayList<>();   // 另一用户收到的消息
    /**
     * Holds only the arguments of the latest call per method name; earlier calls are overwritten.
     */
    private final Map<String, Object[]> heard = new HashMap<>();   // 原生监听者的调用

    static class Recorder implements JSCallback {
        final List<JSONObject> got = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            // Fails the test whenever code uses invoke, so every reply and event must go through
            // invokeAndKeepAlive.
            throw new AssertionError("invoke drops the callback");
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            got.add((JSONObject) data);
        }

        /**
         * Returns the latest recorded object of that type, or null if none; code() then throws
         * NullPointerException.
         */
        JSONObject last(String type) {
            JSONObject found = null;
            for (JSONObject json : got) {
                found = type.equals(json.getString("type")) ? json : found;
            }
            return found;
        }

        int code(String type) {
            return last(type).getIntValue("code");
        }
    }

    /**
     * Discards the results of calls made on the other users' clients.
     */
    static class Ignored<T> implements V2TIMCallback, V2TIMValueCallback<T> {
        @Override
        public void onError(int code, String desc) {
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onSuccess(T t) {
        }
    }

    @Before
    public void logIn() {
        module.mWXSDKInstance = new WXSDKInstance(context);
        // The proxy returns null for every method, which fits because all listener methods are
        // void.
        TXLiveRoom.sharedInstance(context).setListener((IMLVBLiveRoomListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMLVBLiveRoomListener.class}, (proxy, method, args) -> {
                    heard.put(method.getName(), args);
                    return null;
                }));
        module.onIMMessage(js);
        // Login parameters use the key userId, and the reply comes back with type "loginTxIm".
        module.login(json("sdkAppID", 1400000001, "sdkAppKey", "key", "userId", me, "userName", "Me", "userAvatar", "me.png"), replies);
        idle();
    }

    static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        // Pairs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
        // assertEquals on two results compares their maps, so key order does not matter.
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // 另一个用户的客户端，把收到的消息记入 peerGot
    private V2TIMManager peer(String userID) {
        V2TIMManager peer = new V2TIMManager();
        peer.initSDK(context, 1, new V2TIMSDKConfig(), new V2TIMSDKListener() { });
        peer.addSimpleMsgListener(new V2TIMSimpleMsgListener() {
            @Override
            public void onRecvC2CTextMessage(String msgID, V2TIMUserInfo sender, String text) {
                peerGot.add(sender.getUserID() + ": " + text);
            }

            @Override
            public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, byte[] data) {
                // Records each group message as "nickname faceUrl: body", which later tests cut
                // apart at the first '{'.
                peerGot.add(sender.getNickName() + " " + sender.getFaceUrl() + ": " + new String(data, StandardCharsets.UTF_8));
            }
        });
        peer.login(userID, "sig", new Ignored<>());
        return peer;
    }

    private void createGroup(String groupId) {
        module.createGroup(json("groupType", "AVChatRoom", "groupId", groupId, "groupName", "room"), replies);
    }

    // 本用户建群 g，另一用户加入
    private V2TIMManager roomWithPeer() {
        createGroup(g);
        V2TIMManager peer = peer(peerID);
        peer.joinGroup(g, "", new Ignored<>());
        return peer;
    }

    private void sendC2CCustom(V2TIMManager peer, String cmd, Object... data) {
        // Builds {"cmd": cmd, "data": {...}}, the shape IMMessageMgr parses from C2C custom data,
        // then drains the looper so the event arrives.
        peer.sendC2CCustomMessage(json("cmd", cmd, "data", json(data)).toJSONString().getBytes(StandardCharsets.UTF_8), me, new Ignored<>());
        idle();
    }

    @Test
    public void eventsReachTheRegisteredCallback() {
        peer(peerID).sendC2CTextMessage("hello", me, new Ignored<>());
        // A C2C text reaches JS with keys userId and message under type onCustomMessage.
        assertEquals(json("userId", peerID, "message", "hello", "type", "onCustomMessage"), js.last("onCustomMessage"));
    }

    @Test
    public void loginRepliesAndRefusesAnEmptyUserId() {
        assertEquals(0, replies.code("loginTxIm"));
        module.login(json("userId", "", "userSig", "sig"), replies);
        // A second login with an empty userId must reply with a non-zero code.
        assertNotEquals(0, replies.code("loginTxIm"));
    }

    @Test
    public void logoutEndsEvents() {
        module.logout(replies);
        assertEquals(0, replies.code("logoutTxIm"));
        peer(peerID).sendC2CTextMessage("hello", me, new Ignored<>());
        // After logout, a C2C text from the peer must no longer reach the registered callback.
        assertNull(js.last("onCustomMessage"));
    }

    @Test
    public void unInitializeThenLoginAgain() {
        module.unInitialize();
        peer(peerID).sendC2CTextMessage("hello", me, new Ignored<>());
        assertNull(js.last("onCustomMessage"));
        replies.got.clear();
        // Logging in again after unInitialize, with only userId and userSig, must still reply 0.
        module.login(json("userId", me, "userSig", "sig"), replies);
        assertEquals(0, replies.code("loginTxIm"));
    }

    @Test
    public void othersSeeTheProfile() {
        roomWithPeer();
        module.setSelfProfile(json("userName", "Ann", "userAvatar", "ann.png"), replies);
        assertEquals(0, replies.code("setSelfProfile"));
        module.sendRoomTextMsg(json("message", "hi"), replies);
        // The peer sees the new name and avatar at the front of the room message.
        assertTrue(peerGot.get(peerGot.size() - 1).startsWith("Ann ann.png: "));
    }

    @Test
    public void createGroupRepliesWithTheIdAndRefusesAnIdInUse() {
        createGroup(g);
        assertEquals(json("code", 0, "errMsg", "", "type", "createGroup", "groupId", g), replies.last("createGroup"));
        createGroup(g);
        // Reusing the id must fail, and a null id must get an id in the reply.
        assertNotEquals(0, replies.code("createGroup"));
        createGroup(null);
        assertNotNull(replies.last("createGroup").getString("groupId"));
    }

    @Test
    public void deleteGroupTellsTheMembers() {
        V2TIMManager owner = peer(peerID);
        owner.createGroup("AVChatRoom", g, "room", new Ignored<>());
        module.joinGroup(json("groupId", g), replies);
        module.deleteGroup(json("groupId", g), replies);
        // Only the owner may dismiss, so this must fail; the owner's dismissal then reaches JS
        // under the key groupID and the native listener as onRoomDestroy.
        assertNotEquals(0, replies.code("deleteGroup"));   // 只有群主能解散
        owner.dismissGroup(g, new Ignored<>());
        idle();
        assertEquals(g, js.last("onGroupDestroyed").getString("groupID"));
        assertEquals(g, heard.get("onRoomDestroy")[0]);
    }

    @Test
    public void joinGroupTellsTheMembers() throws InterruptedException {
        peer(peerID).createGroup("AVChatRoom", g, "room", new Ignored<>());
        module.joinGroup(json("groupId", g), replies);
        assertEquals(0, replies.code("joinGroup"));

        createGroup(g + "b");
        // Sleeping 2.1 s keeps this entry outside the window of any earlier forwarded entry;
        // otherwise it would be dropped. This makes the test take at least that long.
        Thread.sleep(2100);   // TXLiveRoom 每 2 秒最多转发一次成员进入
        peer("q" + me).joinGroup(g + "b", "", new Ignored<>());
        idle();
        // JS sees the new member's id under userId, and the native listener gets an AudienceInfo
        // with the same id.
        assertEquals("q" + me, js.last("onGroupMemberEnter").getString("userId"));
        assertEquals("q" + me, ((AudienceInfo) heard.get("onAudienceEnter")[0]).userID);
    }

    @Test
    public void quitGroupTellsTheMembers() {
        roomWithPeer().quitGroup(g, new Ignored<>());
        // The peer's departure reaches JS with its id, before this user's own quit replies under
        // "quiteGroup".
        assertEquals(peerID, js.last("onGroupMemberExit").getString("userId"));
        module.quiteGroup(json("groupId", g), replies);
        assertEquals(0, replies.code("quiteGroup"));
    }

    @Test
    public void roomTextMessageCarriesNameAndAvatar() {
        module.sendRoomTextMsg(json("message", "early"), replies);
        assertNotEquals(0, replies.code("sendRoomTextMsg"));   // 尚未建群或入群

        V2TIMManager peer = roomWithPeer();
        module.sendRoomTextMsg(json("message", "hi"), replies);
        assertEquals(json("code", 0, "errMsg", "", "type", "sendRoomTextMsg", "message", "hi"), replies.last("sendRoomTextMsg"));
        String sent = peerGot.get(peerGot.size() - 1);   // 原样发回本用户
        // Cutting at the first '{' drops the "nickname faceUrl: " prefix, so the body goes back
        // exactly as this user sent it.
        peer.sendGroupCustomMessage(sent.substring(sent.indexOf('{')).getBytes(StandardCharsets.UTF_8), g, 0, new Ignored<>());
        idle();
        // The name and avatar come from the message body, not the sender's profile, so the peer's
        // message still shows "Me" and "me.png".
        assertEquals(json("groupId", g, "userId", peerID, "userName", "Me", "userAvatar", "me.png", "message", "hi",
                "type", "onGroupTextMessage"), js.last("onGroupTextMessage"));
        assertEquals("Me", heard.get("onRecvRoomTextMsg")[2]);
    }

    @Test
    public void userTextMessageReachesTheReceiver() {
        peer(peerID);
        module.sendUserTextMsg(json("userId", peerID, "body", "yo"), replies);
        // The text goes under the key body, and the reply echoes userId but not the text.
        assertEquals(json("code", 0, "errMsg", "", "type", "sendUserTextMsg", "userId", peerID), replies.last("sendUserTextMsg"));
        assertEquals(Arrays.asList(me + ": yo"), peerGot);
    }

    @Test
    public void imageMessageNeedsAFile() throws Exception {
        String image = File.createTempFile("image", ".png").getPath();
        module.sendImageMessage(json("imagePath", image, "userId", peerID), replies);
        // A temp file that exists lets the send succeed; a path that does not exist must fail.
        assertEquals(0, replies.code("sendImageMessage"));
        module.sendImageMessage(json("imagePath", image + ".missing", "userId", peerID), replies);
        assertNotEquals(0, replies.code("sendImageMessage"));
    }

    @Test
    public void mutedMemberCannotSend() {
        V2TIMManager peer = roomWithPeer();
        module.setGroupMemberMuteTime(json("groupId", g, "userId", peerID, "muteTime", 60), replies);
        assertEquals(0, replies.code("setGroupMemberMuteTime"));
        peer.sendGroupCustomMessage("{}".getBytes(StandardCharsets.UTF_8), g, 0, new Ignored<>());
        // muteTime is in seconds; with 60 set, the muted peer's group message must never reach JS.
        assertNull(js.last("onGroupCustomMessage"));
    }

    @Test
    public void groupCustomMessage() {
        String data = "{\"userName\":\"P\",\"userAvatar\":\"p.png\",\"cmd\":\"gift\",\"msg\":\"rose\"}";
        V2TIMManager peer = roomWithPeer();
        // Each body is also sent C2C; only the group event is checked.
        for (String body : Arrays.asList(data, "", "not json")) {   // 后两者原样交给 JS
            peer.sendGroupCustomMessage(body.getBytes(StandardCharsets.UTF_8), g, 0, new Ignored<>());
            peer.sendC2CCustomMessage(body.getBytes(StandardCharsets.UTF_8), me, new Ignored<>());
            idle();
            assertEquals(body, js.last("onGroupCustomMessage").getString("message"));
        }
        // Because heard keeps only the latest call, this passes only if the empty and non-JSON
        // bodies did not reach onRecvRoomCustomMsg.
        assertArrayEquals(new Object[]{g, peerID, "P", "p.png", "gift", "rose"}, heard.get("onRecvRoomCustomMsg"));
    }

    @Test
    public void linkMicRequestAndKickoutButNotStaleOnes() {
        createGroup(g);
        V2TIMManager peer = peer(peerID);
        long now = System.currentTimeMillis();
        // A request 20000 ms old still reaches JS as a raw C2C custom message, but it must not
        // reach onRequestJoinAnchor.
        sendC2CCustom(peer, "linkmic", "type", "request", "roomID", g, "userID", peerID, "timestamp", now - 20000);
        assertEquals(peerID, js.last("onC2CCustomMessage").getString("sendID"));
        assertNull(heard.get("onRequestJoinAnchor"));
        sendC2CCustom(peer, "linkmic", "type", "request", "roomID", g, "userID", peerID, "userName", "P", "reason", "hi", "timestamp", now);
        // A current request reaches the native listener with the sender's name in an AnchorInfo
        // and the reason as the second argument.
        assertEquals("P", ((AnchorInfo) heard.get("onRequestJoinAnchor")[0]).userName);
        assertEquals("hi", heard.get("onRequestJoinAnchor")[1]);
        sendC2CCustom(peer, "linkmic", "type", "kickout", "roomID", g, "timestamp", now);
        assertTrue(heard.containsKey("onKickoutJoinAnchor"));
    }

    @Test
    public void pkStartAndStop() {
        V2TIMManager peer = peer(peerID);
        // PK requests carry no timestamp; action start goes to onRequestRoomPK and stop goes to
        // onQuitRoomPK.
        sendC2CCustom(peer, "pk", "type", "request", "action", "start", "userID", peerID, "userName", "P");
        assertEquals(peerID, ((AnchorInfo) heard.get("onRequestRoomPK")[0]).userID);
        sendC2CCustom(peer, "pk", "type", "request", "action", "stop", "userID", peerID, "userName", "P");
        assertEquals("P", ((AnchorInfo) heard.get("onQuitRoomPK")[0]).userName);
    }

    @Test
    public void forcedOffline() {
        // Logging in as the same user on another client forces this one offline.
        peer(me);
        idle();
        assertNotNull(js.last("onForceOffline"));
        assertEquals(-7, heard.get("onError")[0]);
    }

    @Test
    public void connectionStateReachesTheDebugLog() {
        // Because heard keeps only the latest debug log, "[IM] online" must be the last one
        // written during logIn.
        assertEquals("[IM] online", heard.get("onDebugLog")[0]);
    }
}
