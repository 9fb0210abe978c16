/*
 * Methods a native listener implements to hear room events: errors, debug logs, room destruction,
 * audience entries, link-mic and PK requests, and room messages. It also holds two nested result
 * interfaces, one for a PK request and one for a join-anchor request, each ending in accept,
 * reject or error.
 */
package com.tx.im;

import android.os.Bundle;

// 原生监听者，TXLiveRoom 在 mListenerHandler 线程上按方法名回调
public interface IMLVBLiveRoomListener {
    /**
     * In the tests, a forced offline arrives here with errCode -7.
     */
    void onError(int errCode, String errMsg, Bundle extraInfo);

    void onDebugLog(String log);

    void onRoomDestroy(String roomID);

    void onAudienceEnter(AudienceInfo audienceInfo);

    void onRequestJoinAnchor(AnchorInfo anchorInfo, String reason);

    void onKickoutJoinAnchor();

    void onRequestRoomPK(AnchorInfo anchorInfo);

    void onQuitRoomPK(AnchorInfo anchorInfo);

    void onRecvRoomTextMsg(String roomID, String userID, String userName, String userAvatar, String message);

    /**
     * In the tests, cmd and message are the cmd and msg fields parsed from a CustomMessage body.
     */
    void onRecvRoomCustomMsg(String roomID, String userID, String userName, String userAvatar, String cmd, String message);

    interface RequestRoomPKCallback {
        void onAccept(AnchorInfo anchorInfo);

        void onReject(String reason);

        void onError(int errCode, String errInfo);
    }

    interface RequestJoinAnchorCallback {
        /**
         * Takes no anchor info, unlike RequestRoomPKCallback.onAccept.
         */
        void onAccept();

        void onReject(String reason);

        void onError(int errCode, String errInfo);
    }
}
