// Stand-in for the Tencent IM SDK's V2TIMManager: one in-memory IM service per process, shared by every
// client. getInstance() is the app's client; new V2TIMManager() is another client (another user).
package com.tencent.imsdk.v2;

import android.content.Context;

import java.util.*;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class V2TIMManager {
    private static final List<V2TIMManager> clients = new ArrayList<>();   // initialised clients
    private static final Map<String, Group> groups = new HashMap<>();
    private static final Map<String, V2TIMUserInfo> profiles = new HashMap<>();
    private static final V2TIMManager instance = new V2TIMManager();
    private static int lastID;

    private V2TIMSDKListener sdkListener;
    private final List<V2TIMSimpleMsgListener> msgListeners = new ArrayList<>();
    private V2TIMGroupListener groupListener;
    private String userID;   // null while offline

    private static final class Group {
        String owner;
        final Set<String> members = new HashSet<>();
        final Map<String, Long> mutedUntil = new HashMap<>();
    }

    private static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    public static V2TIMManager getInstance() {
        return instance;
    }

    public static V2TIMMessageManager getMessageManager() {
        return new V2TIMMessageManager(instance);
    }

    public static V2TIMGroupManager getGroupManager() {
        return new V2TIMGroupManager(instance);
    }

    /**
     * Reports success at once and never fails, ignoring context, sdkAppID and config, whereas the
     * SDK connects over the network and reports later, possibly through onConnectFailed.
     */
    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config, V2TIMSDKListener listener) {
        sdkListener = listener;
        clients.remove(this);
        clients.add(this);
        listener.onConnectSuccess();
        return true;
    }

    public void unInitSDK() {
        userID = null;
        clients.remove(this);
    }

    public void login(String userID, String userSig, V2TIMCallback callback) {
        run(callback, () -> {
            // userSig is only checked to be non-empty here and is never verified as the SDK does.
            check(userID != null && !userID.isEmpty() && userSig != null && !userSig.isEmpty(), 6017, "userID and userSig are required");
            for (V2TIMManager client : online(Collections.singleton(userID))) {
                client.userID = null;
                client.sdkListener.onKickedOffline();
            }
            this.userID = userID;
        });
    }

    public void logout(V2TIMCallback callback) {
        run(callback, () -> userID = null);
    }

    public void addSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        removeSimpleMsgListener(listener);
        msgListeners.add(listener);
    }

    public void removeSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        msgListeners.remove(listener);
    }

    public void setGroupListener(V2TIMGroupListener listener) {
        groupListener = listener;
    }

    public void setSelfInfo(V2TIMUserFullInfo info, V2TIMCallback callback) {
        run(callback, () -> {
            profile().nickName = info.nickName;
            profile().faceUrl = info.faceUrl;
        });
    }

    public String sendC2CTextMessage(String text, String userID, V2TIMValueCallback<V2TIMMessage> callback) {
        return send(null, userID, null, callback, (id, l) -> l.onRecvC2CTextMessage(id, profile(), text));
    }

    public String sendC2CCustomMessage(byte[] data, String userID, V2TIMValueCallback<V2TIMMessage> callback) {
        return send(null, userID, null, callback, (id, l) -> l.onRecvC2CCustomMessage(id, profile(), data));
    }

    public String sendGroupCustomMessage(byte[] data, String groupID, int priority, V2TIMValueCallback<V2TIMMessage> callback) {
        return send(null, null, groupID, callback, (id, l) -> l.onRecvGroupCustomMessage(id, groupID, new V2TIMGroupMemberInfo(profile()), data));
    }

    // C2C: to the receiver's clients; else to the group's other online members (sender a member, not muted)
    String send(V2TIMMessage message, String receiver, String groupID, V2TIMValueCallback<V2TIMMessage> callback,
                BiConsumer<String, V2TIMSimpleMsgListener> deliver) {
        String msgID = "msg" + (++lastID);
        run(callback, () -> {
            profile();
            List<V2TIMManager> to;
            if (receiver != null && !receiver.isEmpty()) {
                to = online(Collections.singleton(receiver));
            } else {
                Group group = member(groupID);
                check(System.currentTimeMillis() >= group.mutedUntil.getOrDefault(userID, 0L), 10017, "muted in group " + groupID);
                to = online(group.members);
            }
            // Only clients online right now receive the message, whereas the SDK also keeps it for
            // offline users and message history.
            for (V2TIMManager client : to) {
                new ArrayList<>(client.msgListeners).forEach(listener -> deliver.accept(msgID, listener));
            }
            return message;
        });
        return msgID;
    }

    public void createGroup(String groupType, String groupID, String groupName, V2TIMValueCallback<String> callback) {
        run(callback, () -> {
            // groupType and groupName are neither checked nor stored here, unlike in the SDK.
            String id = groupID == null || groupID.isEmpty() ? "@group" + (++lastID) : groupID;
            check(!groups.containsKey(id), 10021, "group id in use: " + id);
            Group group = new Group();
            group.owner = profile().userID;
            group.members.add(userID);
            groups.put(id, group);
            return id;
        });
    }

    public void joinGroup(String groupID, String message, V2TIMCallback callback) {
        run(callback, () -> {
            List<V2TIMGroupMemberInfo> joined = Collections.singletonList(new V2TIMGroupMemberInfo(profile()));
            Group group = group(groupID);
            if (group.members.add(userID)) {
                tell(group, listener -> listener.onMemberEnter(groupID, joined));
            }
        });
    }

    public void quitGroup(String groupID, V2TIMCallback callback) {
        run(callback, () -> {
            Group group = member(groupID);
            group.members.remove(userID);
            tell(group, listener -> listener.onMemberLeave(groupID, new V2TIMGroupMemberInfo(profile())));
        });
    }

    public void dismissGroup(String groupID, V2TIMCallback callback) {
        run(callback, () -> {
            tell(owned(groupID), listener -> listener.onGroupDismissed(groupID, new V2TIMGroupMemberInfo(profile())));
            groups.remove(groupID);
        });
    }

    void muteGroupMember(String groupID, String userID, int seconds, V2TIMCallback callback) {
        // Only the owner may mute here, whereas the SDK also lets group admins mute; this stub
        // keeps no admin role.
        run(callback, () -> owned(groupID).mutedUntil.put(userID, System.currentTimeMillis() + seconds * 1000L));
    }

    // the logged-in user's profile; refused while offline
    private V2TIMUserInfo profile() {
        check(userID != null, 6014, "not logged in");
        return profiles.computeIfAbsent(userID, id -> {
            V2TIMUserInfo info = new V2TIMUserInfo();
            info.userID = id;
            return info;
        });
    }

    private static Group group(String groupID) {
        Group group = groups.get(groupID);
        check(group != null, 10010, "no such group: " + groupID);
        return group;
    }

    private Group member(String groupID) {
        Group group = group(groupID);
        check(group.members.contains(profile().userID), 10007, "not a member of " + groupID);
        return group;
    }

    private Group owned(String groupID) {
        Group group = group(groupID);
        check(profile().userID.equals(group.owner), 10007, "only the owner may do this in " + groupID);
        return group;
    }

    // the online clients of userIDs, but this one
    private List<V2TIMManager> online(Collection<String> userIDs) {
        List<V2TIMManager> found = new ArrayList<>();
        for (V2TIMManager client : clients) {
            if (client != this && userIDs.contains(client.userID)) {
                found.add(client);
            }
        }
        return found;
    }

    private void tell(Group group, Consumer<V2TIMGroupListener> event) {
        for (V2TIMManager client : online(group.members)) {
            if (client.groupListener != null) {
                event.accept(client.groupListener);
            }
        }
    }

    private static void check(boolean allowed, int code, String desc) {
        if (!allowed) {
            throw new Refusal(code, desc);
        }
    }

    /**
     * Callbacks run on the caller's thread before the calling method returns, whereas the SDK
     * delivers them asynchronously.
     */
    private static void run(V2TIMCallback callback, Runnable work) {
        try {
            work.run();
        } catch (Refusal refusal) {
            callback.onError(refusal.code, refusal.getMessage());
            return;
        }
        callback.onSuccess();
    }

    private static <T> void run(V2TIMValueCallback<T> callback, Supplier<T> work) {
        T result;
        try {
            result = work.get();
        } catch (Refusal refusal) {
            callback.onError(refusal.code, refusal.getMessage());
            return;
        }
        callback.onSuccess(result);
    }
}
