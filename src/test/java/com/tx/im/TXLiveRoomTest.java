package com.tx.im;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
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
    private final TXLiveRoom room = TXLiveRoom.sharedInstance(context);
    private final String me = "me" + (++lastID), peerID = "p" + me, g = "group" + lastID;
    private final Recorder js = new Recorder();        // onIMMessage 收到的事件
    private final Recorder replies = new Recorder();   // 各方法的回复
    private final List<String> peerGot = new ArrayList<>();   // 另一用户收到的消息
    private final Map<String, Object[]> heard = new HashMap<>();   // 原生监听者：方法名 -> 参数

    static class Recorder implements JSCallback {
        final List<JSONObject> got = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            throw new AssertionError("invoke drops the callback");
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            got.add((JSONObject) data);
        }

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

    static class Outcome<T> implements V2TIMCallback, V2TIMValueCallback<T> {
        int code = -1;

        @Override
        public void onError(int code, String desc) {
            this.code = code;
        }

        @Override
        public void onSuccess() {
            code = 0;
        }

        @Override
        public void onSuccess(T t) {
            code = 0;
        }
    }

    @Before
    public void logIn() {
        room.setListener((IMLVBLiveRoomListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMLVBLiveRoomListener.class}, (proxy, method, args) -> {
                    heard.put(method.getName(), args);
                    return null;
                }));
        room.onIMMessage(js);
        room.login(json("sdkAppID", 1400000001, "sdkAppKey", "key", "userId", me, "userName", "Me", "userAvatar", "me.png"), context, replies);
        idle();
    }

    static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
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
        peer.initSDK(context, 1, new V2TIMSDKConfig(), new V2TIMSDKListener() {
        });
        peer.addSimpleMsgListener(new V2TIMSimpleMsgListener() {
            @Override
            public void onRecvC2CTextMessage(String msgID, V2TIMUserInfo sender, String text) {
                peerGot.add(sender.getUserID() + ": " + text);
            }

            @Override
            public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, byte[] data) {
                peerGot.add(sender.getNickName() + " " + sender.getFaceUrl() + ": " + new String(data, StandardCharsets.UTF_8));
            }
        });
        peer.login(userID, "sig", new Outcome<>());
        return peer;
    }

    private void createGroup(String groupId) {
        room.createGroup(json("groupType", "AVChatRoom", "groupId", groupId, "groupName", "room"), context, replies);
    }

    // 本用户建群 g，另一用户加入
    private V2TIMManager roomWithPeer() {
        createGroup(g);
        V2TIMManager peer = peer(peerID);
        peer.joinGroup(g, "", new Outcome<>());
        return peer;
    }

    private void sendC2CCustom(V2TIMManager peer, String cmd, Object... data) {
        peer.sendC2CCustomMessage(json("cmd", cmd, "data", json(data)).toJSONString().getBytes(StandardCharsets.UTF_8), me, new Outcome<>());
        idle();
    }

    @Test
    public void j1_eventsReachTheRegisteredCallback() {
        peer(peerID).sendC2CTextMessage("hello", me, new Outcome<>());
        assertEquals(json("userId", peerID, "message", "hello", "type", "onCustomMessage"), js.last("onCustomMessage"));
    }

    @Test
    public void j2_loginRepliesAndRefusesAnEmptyUserId() {
        assertEquals(0, replies.code("loginTxIm"));
        room.login(json("userId", "", "userSig", "sig"), context, replies);
        assertNotEquals(0, replies.code("loginTxIm"));
        assertNotEquals("", replies.last("loginTxIm").getString("errMsg"));
    }

    @Test
    public void j3_logoutEndsEvents() {
        room.logout(replies);
        assertEquals(0, replies.code("logoutTxIm"));
        peer(peerID).sendC2CTextMessage("hello", me, new Outcome<>());
        assertNull(js.last("onCustomMessage"));
    }

    @Test
    public void j4_unInitializeThenLoginAgain() {
        room.unInitialize(context);
        peer(peerID).sendC2CTextMessage("hello", me, new Outcome<>());
        assertNull(js.last("onCustomMessage"));
        replies.got.clear();
        room.login(json("userId", me, "userSig", "sig"), context, replies);
        assertEquals(0, replies.code("loginTxIm"));
    }

    @Test
    public void j5_othersSeeTheProfile() {
        roomWithPeer();
        room.setSelfProfile(json("userName", "Ann", "userAvatar", "ann.png"), context, replies);
        assertEquals(0, replies.code("setSelfProfile"));
        room.sendRoomTextMsg(json("message", "hi"), replies);
        assertTrue(peerGot.get(peerGot.size() - 1).startsWith("Ann ann.png: "));
    }

    @Test
    public void j6_createGroupRepliesWithTheIdAndRefusesAnIdInUse() {
        createGroup(g);
        assertEquals(json("code", 0, "errMsg", "", "type", "createGroup", "groupId", g), replies.last("createGroup"));
        createGroup(g);
        assertNotEquals(0, replies.code("createGroup"));
        createGroup(null);
        assertNotNull(replies.last("createGroup").getString("groupId"));
    }

    @Test
    public void j7_deleteGroupTellsTheMembers() {
        V2TIMManager owner = peer(peerID);
        owner.createGroup("AVChatRoom", g, "room", new Outcome<>());
        room.joinGroup(json("groupId", g), context, replies);
        room.deleteGroup(json("groupId", g), context, replies);
        assertNotEquals(0, replies.code("deleteGroup"));   // 只有群主能解散
        owner.dismissGroup(g, new Outcome<>());
        idle();
        assertEquals(g, js.last("onGroupDestroyed").getString("groupID"));
        assertEquals(g, heard.get("onRoomDestroy")[0]);
        createGroup(g);
        room.deleteGroup(json("groupId", g), context, replies);
        assertEquals(0, replies.code("deleteGroup"));
    }

    @Test
    public void j8_joinGroupTellsTheMembers() throws InterruptedException {
        peer(peerID).createGroup("AVChatRoom", g, "room", new Outcome<>());
        room.joinGroup(json("groupId", g), context, replies);
        assertEquals(0, replies.code("joinGroup"));

        createGroup(g + "b");
        Thread.sleep(2100);   // TXLiveRoom 每 2 秒最多转发一次成员进入
        peer("q" + me).joinGroup(g + "b", "", new Outcome<>());
        idle();
        assertEquals("q" + me, js.last("onGroupMemberEnter").getString("userId"));
        assertEquals("q" + me, ((AudienceInfo) heard.get("onAudienceEnter")[0]).userID);
    }

    @Test
    public void j9_quitGroupTellsTheMembers() {
        roomWithPeer().quitGroup(g, new Outcome<>());
        assertEquals(peerID, js.last("onGroupMemberExit").getString("userId"));
        room.quiteGroup(json("groupId", g), context, replies);
        assertEquals(0, replies.code("quiteGroup"));
    }

    @Test
    public void j10_roomTextMessageCarriesNameAndAvatar() {
        room.sendRoomTextMsg(json("message", "early"), replies);
        assertNotEquals(0, replies.code("sendRoomTextMsg"));   // 尚未建群或入群

        V2TIMManager peer = roomWithPeer();
        room.sendRoomTextMsg(json("message", "hi"), replies);
        assertEquals(json("code", 0, "errMsg", "", "type", "sendRoomTextMsg", "message", "hi"), replies.last("sendRoomTextMsg"));
        String sent = peerGot.get(peerGot.size() - 1);   // 原样发回本用户
        peer.sendGroupCustomMessage(sent.substring(sent.indexOf('{')).getBytes(StandardCharsets.UTF_8), g, 0, new Outcome<>());
        idle();
        assertEquals(json("groupId", g, "userId", peerID, "userName", "Me", "userAvatar", "me.png", "message", "hi",
                "type", "onGroupTextMessage"), js.last("onGroupTextMessage"));
        assertEquals("Me", heard.get("onRecvRoomTextMsg")[2]);
    }

    @Test
    public void j11_userTextMessageReachesTheReceiver() {
        peer(peerID);
        room.sendUserTextMsg(json("userId", peerID, "body", "yo"), replies);
        assertEquals(json("code", 0, "errMsg", "", "type", "sendUserTextMsg", "userId", peerID), replies.last("sendUserTextMsg"));
        assertEquals(Arrays.asList(me + ": yo"), peerGot);
    }

    @Test
    public void j12_imageMessageNeedsAFile() throws Exception {
        String image = File.createTempFile("image", ".png").getPath();
        room.sendImageMessage(json("imagePath", image, "userId", peerID), context, replies);
        assertEquals(0, replies.code("sendImageMessage"));
        room.sendImageMessage(json("imagePath", image + ".missing", "userId", peerID), context, replies);
        assertNotEquals(0, replies.code("sendImageMessage"));
    }

    @Test
    public void j13_mutedMemberCannotSend() {
        V2TIMManager peer = roomWithPeer();
        room.setGroupMemberMuteTime(json("groupId", g, "userId", peerID, "muteTime", 60), replies);
        assertEquals(0, replies.code("setGroupMemberMuteTime"));
        Outcome<V2TIMMessage> sent = new Outcome<>();
        peer.sendGroupCustomMessage("{}".getBytes(StandardCharsets.UTF_8), g, 0, sent);
        assertTrue(sent.code > 0);
    }

    @Test
    public void j14_groupCustomMessage() {
        String data = "{\"userName\":\"P\",\"userAvatar\":\"p.png\",\"cmd\":\"gift\",\"msg\":\"rose\"}";
        roomWithPeer().sendGroupCustomMessage(data.getBytes(StandardCharsets.UTF_8), g, 0, new Outcome<>());
        idle();
        assertEquals(data, js.last("onGroupCustomMessage").getString("message"));
        assertArrayEquals(new Object[]{g, peerID, "P", "p.png", "gift", "rose"}, heard.get("onRecvRoomCustomMsg"));
    }

    @Test
    public void j15_linkMicRequestAndKickoutButNotStaleOnes() {
        createGroup(g);
        V2TIMManager peer = peer(peerID);
        long now = System.currentTimeMillis();
        sendC2CCustom(peer, "linkmic", "type", "request", "roomID", g, "userID", peerID, "userName", "P", "reason", "hi", "timestamp", now - 20000);
        assertEquals(peerID, js.last("onC2CCustomMessage").getString("sendID"));
        assertNull(heard.get("onRequestJoinAnchor"));
        sendC2CCustom(peer, "linkmic", "type", "request", "roomID", g, "userID", peerID, "userName", "P", "reason", "hi", "timestamp", now);
        assertEquals("P", ((AnchorInfo) heard.get("onRequestJoinAnchor")[0]).userName);
        assertEquals("hi", heard.get("onRequestJoinAnchor")[1]);
        sendC2CCustom(peer, "linkmic", "type", "kickout", "roomID", g, "timestamp", now);
        assertTrue(heard.containsKey("onKickoutJoinAnchor"));
    }

    @Test
    public void j16_pkStartAndStop() {
        V2TIMManager peer = peer(peerID);
        sendC2CCustom(peer, "pk", "type", "request", "action", "start", "userID", peerID, "userName", "P");
        assertEquals(peerID, ((AnchorInfo) heard.get("onRequestRoomPK")[0]).userID);
        sendC2CCustom(peer, "pk", "type", "request", "action", "stop", "userID", peerID, "userName", "P");
        assertEquals("P", ((AnchorInfo) heard.get("onQuitRoomPK")[0]).userName);
    }

    @Test
    public void j17_forcedOffline() {
        peer(me);
        idle();
        assertNotNull(js.last("onForceOffline"));
        assertEquals(-7, heard.get("onError")[0]);
    }

    @Test
    public void j18_connectionStateReachesTheDebugLog() {
        assertEquals("[IM] online", heard.get("onDebugLog")[0]);
    }
}
