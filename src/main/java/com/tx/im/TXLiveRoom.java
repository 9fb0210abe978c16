/*
 * Bridges a Weex JavaScript layer to an IM message manager for live rooms. JS-facing methods read
 * optional keys from a fastjson params object, default missing ones to empty strings or zero, and
 * forward the call to the shared IMMessageMgr. Results come back as JSON objects tagged with a
 * "type" field. In the other direction, IMMessageMgr.IMMessageListener events become JSON pushed
 * through the callback stored by onIMMessage, and also reflective calls on an
 * IMLVBLiveRoomListener posted to mListenerHandler. login must run first, because it creates the
 * manager and the account info that sending and group calls read. Link-mic and PK commands arrive
 * as C2C custom messages, are parsed with Gson, and are matched against pending callbacks and the
 * current room ID.
 */
package com.tx.im;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.liteav.trtc.debug.IMGenerateTestUserSig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class TXLiveRoom implements IMMessageMgr.IMMessageListener {
  private static final int STREAM_MIX_MODE_JOIN_ANCHOR       = 0;
  private static final int STREAM_MIX_MODE_PK                = 1;
  /**
   * Used by both member enter and exit handlers as a minimum gap; events arriving sooner than this
   * after the last accepted one are dropped, not queued.
   */
  private static final int REFRESH_AUDIENCE_INTERVAL_MS      = 2000; // 自定义群消息直播间成员进出消息太频繁，间隔一段时间刷新一次
  /**
   * Caps how many members of one enter batch are reported; the rest of that batch is skipped.
   */
  private static final int MAX_MEMBER_SIZE                   = 20;   // 直播间最多显示多少成员，后面不显示了
  protected Context mAppContext = null;
  protected IMLVBLiveRoomListener mListener = null;
    // 定义一个对象用于接收原生传入的回调
  private JSCallback mJsCallBack;

  /**
   * Every listener notification is posted here, so listener methods and the PK/link-mic callbacks
   * run on this handler's thread rather than on the IM callback thread.
   */
  protected Handler mListenerHandler  = null;

  /**
   * Lazily created by sharedInstance; group, profile and image calls go through this instance's
   * mIMMessageMgr, not through the receiver's field.
   */
  private static TXLiveRoom         instance = null;

  /**
   * Built by login and read by sendRoomTextMsg for the sender name and avatar, so sending before
   * login dereferences null.
   */
  protected LoginInfo               mSelfAccountInfo = null;
  /**
   * Filled from the first PK start request and kept afterwards; an accepted PK response writes the
   * peer's accelerateURL into it and hands it to the pending callback.
   */
  private AnchorInfo                mPKAnchorInfo = null;
  private Runnable                  mRequestPKTimeoutTask = null;

  protected IMMessageMgr            mIMMessageMgr;
  /**
   * Keyed by user ID; a link-mic request from a user already present here is ignored.
   */
  protected HashMap<String, AnchorInfo> mPushers = new LinkedHashMap<>();

  /**
   * Set by createGroup and joinGroup; link-mic requests, responses and kickouts are acted on only
   * when their roomID matches this value, ignoring case.
   */
  protected String                  mCurrRoomID = null;
  /**
   * One-shot callback for an outgoing PK request, cleared on the handler thread after accept,
   * reject or an unrecognised reply, so a second reply finds null and returns early.
   */
  private IMLVBLiveRoomListener.RequestRoomPKCallback  mRequestPKCallback;
  /**
   * One-shot link-mic callback; the handler-thread runnables null-check it again because it may be
   * cleared between parsing and posting.
   */
  private IMLVBLiveRoomListener.RequestJoinAnchorCallback mJoinAnchorCallback;
  private Runnable                  mJoinAnchorTimeoutTask;

  private LinkedHashMap<String, AudienceInfo> mAudiences = null;
  /**
   * Timestamps of the last accepted enter and exit batches; starting at zero means the first event
   * of each kind always passes the throttle.
   */
  private long mLastEnterAudienceTimeMS       = 0;
  private long mLastExitAudienceTimeMS        = 0;
  /**
   * Switched to the PK mode only when a PK request is accepted; nothing in this class switches it
   * back.
   */
  private int  mMixMode                       = STREAM_MIX_MODE_JOIN_ANCHOR;

  // 本地时间与服务器时间差，服务器时间 = 本地时间 + mTimeDiff
  private long                      mTimeDiff = 0;

  //构造函数
  protected TXLiveRoom(Context context) {
    mRequestPKCallback = null;
    mJoinAnchorCallback = null;
    mRequestPKTimeoutTask = null;
    // Holding the application context rather than the caller's context keeps this long-lived
    // singleton from pinning an Activity.
    mAppContext = context.getApplicationContext();
    // Defaults listener delivery to the main thread until setListenerHandler replaces it.
    mListenerHandler = new Handler(mAppContext.getMainLooper());
  }

  public void setListenerHandler(Handler mListenerHandler) {
    // A null handler is ignored, so callbacks keep going to the previous handler instead of
    // failing in post.
    if (null != mListenerHandler) {
      this.mListenerHandler = mListenerHandler;
    }
  }

  public void setListener(IMLVBLiveRoomListener mListener) {
    this.mListener = mListener;
  }

  public static TXLiveRoom sharedInstance(Context context) {
    // Only the first call's context is used; later calls return the existing instance whatever
    // context they pass.
    if (null == instance) {
      instance = new TXLiveRoom(context);
    }
    return instance;
  }
    /*
   接受IM消息
   */
    public void onIMMessage(JSCallback IMMsg) {
        // Kept for the lifetime of the singleton and reused for every incoming event, which works
        // because each push uses invokeAndKeepAlive.
        this.mJsCallBack = IMMsg;  //接收到原生返回的Im数据
    }

    public void setGroupMemberMuteTime(JSONObject params, JSCallback jsCallback){
        // Without a prior login the manager is null and the request is silently dropped, so
        // jsCallback is never answered.
        if (mIMMessageMgr != null) {
            mIMMessageMgr.setGroupMemberMuteTime(params, jsCallback);
        }
    }

  /*
  im登录
   */
    public void login(JSONObject params, final Context context, JSCallback jsCallback) {
        // Stays 0 when the key is absent, which is then passed to both signature generation and
        // initialize.
        int sdkAppID = 0;   // sdkAppID 是腾讯云im的appId
        if (params.containsKey("sdkAppID")) {
            sdkAppID = params.getInteger("sdkAppID");
        }
        String sdkAppKey = "";
        // sdkAppKey 是腾讯云im的AppKey
        if (params.containsKey("sdkAppKey")) {
            sdkAppKey = params.getString("sdkAppKey");
        }
        String userId = "";
        // userId 是登录用户的id
        if (params.containsKey("userId")) {
            userId = params.getString("userId");
        }
        String userName ="";
        if (params.containsKey("userName")) {
        // userName 是用户名称
            userName = params.getString("userName");
        }
        String userAvatar = "";
        // 用户头像
        if (params.containsKey("userAvatar")) {
            userAvatar = params.getString("userAvatar");
        }
        String userSig = "";
        // 用户签名
        if (params.containsKey("userSig")) {
            userSig = params.getString("userSig");
        }

        // 未传入 userSig 时生成测试用 userSig
        if ((null == userSig) || userSig.isEmpty()) {
        // IMGenerateTestUserSig 仅供开发测试使用
            userSig = IMGenerateTestUserSig.genTestUserSig(userId, sdkAppID, sdkAppKey);
        }

        // Replaced on every login, so a repeated login changes the name and avatar attached to
        // later group messages.
        mSelfAccountInfo = new LoginInfo();
        mSelfAccountInfo.sdkAppID = sdkAppID;
        mSelfAccountInfo.userID = userId;
        mSelfAccountInfo.userName = userName;
        mSelfAccountInfo.userAvatar = userAvatar;
        mSelfAccountInfo.userSig = userSig;
        // The manager and its listener registration are created once and reused; later logins only
        // re-run initialize, possibly with a different context ignored.
        if (mIMMessageMgr == null) {
            mIMMessageMgr = new IMMessageMgr(context);
            mIMMessageMgr.setIMMessageListener(this);
        }

        // The result is reported asynchronously; both branches tag it "loginTxIm" so one JS
        // handler can tell it apart from other replies on shared callbacks.
        mIMMessageMgr.initialize(mSelfAccountInfo.userID, mSelfAccountInfo.userSig, (int)mSelfAccountInfo.sdkAppID,
                new IMMessageMgr.Callback() {
                    @Override
                    public void onError(int code, String errInfo) {
                        JSONObject child = new JSONObject();
                        child.put("code", code);   // code错误码统一，成功的code传 0
                        child.put("errMsg", errInfo);
                        child.put("type", "loginTxIm");
                        if (jsCallback != null) {
                            jsCallback.invokeAndKeepAlive(child);
                        }
                    }

                    @Override
                    public void onSuccess(Object... args) {
                        JSONObject child = new JSONObject();
                        child.put("code", 0);
                        child.put("errMsg", "");
                        child.put("type", "loginTxIm");
                        if (jsCallback != null) {
                            jsCallback.invokeAndKeepAlive(child);
                        }
                    }
                });
    }

    public void logout(JSCallback data) {
        // No manager means nobody logged in, and the call does nothing, including never invoking
        // data.
        if (mIMMessageMgr != null) {
            mIMMessageMgr.logout(data);
        }
    }

    public void sendRoomTextMsg(JSONObject params, JSCallback jsCallback) {
        // A missing "message" key sends an empty text rather than failing.
        String message = "";
        if (params.containsKey("message")) {
            // message 是群消息内容
            message = params.getString("message");
        }
        if(mIMMessageMgr != null) {
            // Captured in a final copy so both result branches can echo the text back, letting JS
            // match a result to the message it sent.
            final String sendMessage = message;
            mIMMessageMgr.sendGroupTextMessage(mSelfAccountInfo.userName, mSelfAccountInfo.userAvatar, message, new IMMessageMgr.Callback() {
                @Override
                public void onError(int code, String errInfo) {
                    JSONObject child = new JSONObject();
                    child.put("code", code);   // code错误码统一，成功的code传 0
                    child.put("errMsg", errInfo);
                    child.put("type", "sendRoomTextMsg");
                    child.put("message", sendMessage);
                    if (jsCallback != null) {
                        jsCallback.invokeAndKeepAlive(child);
                    }
                }

                @Override
                public void onSuccess(Object... args) {
                    JSONObject child = new JSONObject();
                    child.put("code", 0);
                    child.put("errMsg", "");
                    child.put("type", "sendRoomTextMsg");
                    child.put("message", sendMessage);
                    if (jsCallback != null) {
                        jsCallback.invokeAndKeepAlive(child);
                    }
                }
            });
        }
    }

    public void sendUserTextMsg(JSONObject params, JSCallback jsCallback) {
        String userId = "";
        if (params.containsKey("userId")) {
            // userId 是接受消息的用户id
            userId = params.getString("userId");
        }
        String body = "";
        if (params.containsKey("body")) {
            // body 是用户发送数据
            body = params.getString("body");
        }
        if(mIMMessageMgr != null) {
            // Echoed in both result branches so JS can tell which recipient a reply belongs to
            // when several sends overlap.
            final String sendUserId = userId;
            mIMMessageMgr.sendC2CTextMessage(userId, body, new IMMessageMgr.Callback() {
                @Override
                public void onError(int code, String errInfo) {
                    JSONObject child = new JSONObject();
                    child.put("code", code);   // code错误码统一，成功的code传 0
                    child.put("errMsg", errInfo);
                    child.put("type", "sendUserTextMsg");
                    child.put("userId", sendUserId);
                    if (jsCallback != null) {
                        jsCallback.invokeAndKeepAlive(child);
                    }
                }

                @Override
                public void onSuccess(Object... args) {
                    JSONObject child = new JSONObject();
                    child.put("code", 0);
                    child.put("errMsg", "");
                    child.put("type", "sendUserTextMsg");
                    child.put("userId", sendUserId);
                    if (jsCallback != null) {
                        jsCallback.invokeAndKeepAlive(child);
                    }
                }
            });
        }
    }


  /*
  创建群组  createGroup
   */
  public void createGroup(JSONObject params, Context context, JSCallback data) {
      String groupType = "";
      if (params.containsKey("groupType")) {
          // groupType 是群组类型
          groupType = params.getString("groupType");
      }
      String groupId = "";
      if (params.containsKey("groupId")) {
          // groupId 是群组ID
          groupId = params.getString("groupId");
      }
      String groupName = "";
      if (params.containsKey("groupName")) {
          // groupName 是群组名称
          groupName = params.getString("groupName");
      }
      // Recorded before the create call and regardless of its outcome, so link-mic filtering uses
      // this ID even if creation fails.
      mCurrRoomID = groupId;
      // Goes through the singleton's manager, which exists only after login; calling earlier
      // throws a NullPointerException.
      TXLiveRoom.sharedInstance(context).mIMMessageMgr.createGroup(groupType, groupId, groupName, data);
  }

  /*
  删除群组
   */
  public void deleteGroup(JSONObject params, Context context, JSCallback data) {
      String groupId = "";
      if (params.containsKey("groupId")) {
          // groupId 是群组ID
          groupId = params.getString("groupId");
      }
      TXLiveRoom.sharedInstance(context).mIMMessageMgr.destroyGroup(groupId, data);
  }

  /*
  加入群组
   */
  public void joinGroup(JSONObject params, Context context, JSCallback data) {
      String groupId = "";
      if (params.containsKey("groupId")) {
          // groupId 是群组ID
          groupId = params.getString("groupId");
      }
      // The room is switched immediately, before the join result arrives, and quiteGroup never
      // clears it.
      mCurrRoomID = groupId;
      TXLiveRoom.sharedInstance(context).mIMMessageMgr.joinGroup(groupId, data);
  }

  /*
  退出群组
   */
  public void quiteGroup(JSONObject params, Context context, JSCallback data) {
      String groupId = "";
      if (params.containsKey("groupId")) {
          // groupId 是群组ID
          groupId = params.getString("groupId");
      }
      // Leaving a group leaves mCurrRoomID untouched, so room-scoped commands for that ID are
      // still matched afterwards.
      TXLiveRoom.sharedInstance(context).mIMMessageMgr.quitGroup(groupId, data);
  }

  /*
  设置个人信息（昵称+头像）
   */
  public void setSelfProfile(JSONObject params, Context context, JSCallback data) {
      String userName = "";
      if (params.containsKey("userName")) {
          // userName 是用户名称
          userName = params.getString("userName");
      }
      String userAvatar = "";
      if (params.containsKey("userAvatar")) {
          // userAvatar 是用户头像
          userAvatar = params.getString("userAvatar");
      }
      TXLiveRoom.sharedInstance(context).mIMMessageMgr.setSelfProfile(userName, userAvatar, data);
  }

  /*
  注销Im
   */
  public void unInitialize(Context context) {
      // Releases the manager's SDK state but keeps the object, so a later login reuses it through
      // initialize.
      TXLiveRoom.sharedInstance(context).mIMMessageMgr.unInitialize();
  }

  /*
  发送图片消息
   */
  public void sendImageMessage(JSONObject params, Context context, JSCallback data) {
      // The params object is passed through unchanged; reading its keys is left to the manager.
      TXLiveRoom.sharedInstance(context).mIMMessageMgr.sendImageMessage(params,data);
  }


  // 通过反射在 mListenerHandler 所在线程调用 object 上名为 methodName 的方法
  private void callbackOnThread(final Object object, final String methodName, final Object... methodArgs) {
    // A missing listener or method name makes the notification a no-op, which is how every
    // listener callback in this class tolerates an unset listener.
    if (object == null || methodName == null || methodName.length() == 0) {
      return;
    }
    mListenerHandler.post(new Runnable() {
      @Override
      public void run() {
        // Searches declared methods from the runtime class up through its superclasses, so a
        // method declared on any ancestor can be found.
        Class stub = object.getClass();

        while (stub != null) {
          Method[] methods = stub.getDeclaredMethods();
          for (Method mthd : methods) {
            // The first method whose name matches is invoked with the given arguments; overloads
            // are not distinguished, and a mismatch in argument types fails inside invoke.
            if (mthd.getName() == methodName) {
              try {
                mthd.invoke(object, methodArgs);
                return;
              } catch (IllegalAccessException e) {
                e.printStackTrace();
              } catch (InvocationTargetException e) {
                e.printStackTrace();
              }
              // After the first name match the search ends whether or not invoke succeeded, so a
              // failing call is printed and never retried on another overload.
              return;
            }
          }
          stub = stub.getSuperclass();
        }
      }
    });
  }

  /**
   * Runs arbitrary code on the listener thread; the PK and link-mic handlers use it so callback
   * state changes and timeout removal happen on the same thread as listener calls.
   */
  private void callbackOnThread(final Runnable runnable) {
    if (runnable == null) {
      return;
    }
    mListenerHandler.post(new Runnable() {
      @Override
      public void run() {
        runnable.run();
      }
    });
  }

  @Override
  public void onConnected() {
    callbackOnThread(mListener, "onDebugLog", "[IM] online");
  }

  @Override
  public void onDisconnected() {
    callbackOnThread(mListener, "onDebugLog", "[IM] offline");
  }

  @Override
  public void onForceOffline() {
      // JS is told of the forced logout with code 0 and its own type tag, while the native
      // listener receives it as error -7.
      JSONObject child = new JSONObject();
      child.put("code", 0);   // code错误码统一，成功的code传 0
      child.put("errMsg", "");
      child.put("type", "onForceOffline");
      if (mJsCallBack != null) {
          mJsCallBack.invokeAndKeepAlive(child);
      }
    callbackOnThread(mListener, "onError", -7, "[LiveRoom] IM 被强制下线[请确保已经不要多端登录]", new Bundle());
  }

  @Override
  public void onPusherChanged() {
  }

  @Override
  public void onGroupTextMessage(String groupID, String userID, String userName, String userAvatar, String content) {
      JSONObject child = new JSONObject();
      child.put("groupId", groupID);
      child.put("userId", userID);
      child.put("userName", userName);
      child.put("userAvatar", userAvatar);
      child.put("message", content);
      child.put("type", "onGroupTextMessage");
      if (mJsCallBack != null) {
          mJsCallBack.invokeAndKeepAlive(child);
      }
    // JS receives the text first, then the native listener call is posted, so the listener runs
    // later on the handler thread.
    callbackOnThread(mListener, "onRecvRoomTextMsg", groupID, userID, userName, userAvatar, content);
  }

  @Override
  public void onGroupCustomMessage(String groupID, String userID, String data) {
    CustomMessage msg = null;
    try {
      // A payload that does not parse leaves msg null; the exception is only printed.
      msg = new Gson().fromJson(data, CustomMessage.class);
    } catch (Exception e) {
      e.printStackTrace();
    }
      JSONObject child = new JSONObject();
      child.put("groupId", groupID);
      child.put("userId", userID);
      // The raw JSON string is forwarded to JS even when Gson parsing failed, so JS sees every
      // custom message.
      child.put("message", data);
      child.put("type", "onGroupCustomMessage");
      if (mJsCallBack != null) {
          mJsCallBack.invokeAndKeepAlive(child);
      }
    // The native listener is notified only for payloads that parsed, with the sender name, avatar,
    // cmd and msg taken from inside the payload.
    if (msg != null) {
      callbackOnThread(mListener, "onRecvRoomCustomMsg", groupID, userID, msg.userName, msg.userAvatar, msg.cmd, msg.msg);
    }
  }

  @Override
  public void onC2CCustomMessage(String sendID, String cmd, String message) {
      // Dispatch is case-insensitive on cmd; any other command is not interpreted here but still
      // reaches JS below.
      if ("linkmic".equalsIgnoreCase(cmd)) {
          onRecvLinkMicMessage(message);
      } else if ("pk".equalsIgnoreCase(cmd)) {
          onRecvPKMessage(message);
      }
      // Link-mic and PK commands are forwarded to JS as well, after being handled natively.
      JSONObject child = new JSONObject();
      child.put("sendID", sendID);
      child.put("message", message);
      child.put("type", "onC2CCustomMessage");
      if (mJsCallBack != null) {
          mJsCallBack.invokeAndKeepAlive(child);
      }
  }

    /**
     * 接收到自定义消息
     * @param userID 发送者ID
     * @param data 自定义消息
     */
    @Override
    public void onCustomMessage(String userID, String data) {
        // Only JS is notified of these messages; the native listener receives nothing for them.
        JSONObject child = new JSONObject();
        child.put("userId", userID);
        child.put("message", data);
        child.put("type", "onCustomMessage");
        if (mJsCallBack != null) {
            mJsCallBack.invokeAndKeepAlive(child);
        }
    }

  private void onRecvPKMessage(String message) {
    try {
      // The same text is tried first as a request and then as a response; a missing type field
      // throws inside the try and the message is dropped after printing the trace.
      PKRequest request = new Gson().fromJson(message, PKRequest.class);
      if (null != request && request.type.equalsIgnoreCase("request")) {
        if (null == mListener) {
          return;
        }
        if (request.action.equalsIgnoreCase("start")) {
          // PK请求
          if (mPKAnchorInfo == null) {
            mPKAnchorInfo = new AnchorInfo(request.userID, request.userName, request.userAvatar, request.accelerateURL);
          }
          AnchorInfo info = new AnchorInfo(request.userID, request.userName, request.userAvatar, request.accelerateURL);
          callbackOnThread(mListener, "onDebugLog", String.format("[LiveRoom] 收到PK请求, UserID {%s} UserName {%s}", request.userID, request.userName));
          callbackOnThread(mListener, "onRequestRoomPK", info);
        } else if (request.action.equalsIgnoreCase("stop")) {
          // PK 结束
          callbackOnThread(mListener, "onDebugLog", String.format("[LiveRoom] 对方主播停止PK, UserID {%s} UserName {%s}", request.userID, request.userName));
          AnchorInfo info = new AnchorInfo(request.userID, request.userName, request.userAvatar, request.accelerateURL);
          callbackOnThread(mListener, "onQuitRoomPK", info);
        }
        // A request with an action other than start or stop is consumed without any notification.
        return ;
      }
      PKResponse response = new Gson().fromJson(message, PKResponse.class);
      if (null != response && response.type.equalsIgnoreCase("response")) {
        // PK请求的应答
        if (mRequestPKCallback == null) {
          return;
        }
        String result = response.result;
        if (result != null) {
          if (result.equalsIgnoreCase("accept")) {
            // 对方接受了PK请求
            mMixMode = STREAM_MIX_MODE_PK;
            // This write happens on the IM thread, before the posted runnable hands the same
            // object to onAccept.
            mPKAnchorInfo.accelerateURL = response.accelerateURL;
            callbackOnThread(new Runnable() {
              @Override
              public void run() {
                mRequestPKCallback.onAccept(mPKAnchorInfo);
                mRequestPKCallback = null;
                mListenerHandler.removeCallbacks(mRequestPKTimeoutTask);
              }
            });
            return ;
          } else if (result.equalsIgnoreCase("reject")) {
            // 对方拒绝了PK请求
            callbackOnThread(new Runnable() {
              @Override
              public void run() {
                mRequestPKCallback.onReject(response.reason);
                mRequestPKCallback = null;
                mListenerHandler.removeCallbacks(mRequestPKTimeoutTask);
              }
            });
            return ;
          }
        }

        // A null result or a value other than accept or reject falls through to error -4, which
        // carries the raw message text.
        callbackOnThread(new Runnable() {
          @Override
          public void run() {
            String errInfo = "[LiveRoom] 无法识别的 PK 响应[" + message + "]";
            mRequestPKCallback.onError(-4, errInfo);
            mRequestPKCallback = null;
            mListenerHandler.removeCallbacks(mRequestPKTimeoutTask);
          }
        });
        return ;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Parsing tries request, response and kickout in that order; the first one whose type matches
   * handles the message and returns.
   */
  private void onRecvLinkMicMessage(String message) {
    try {
      JoinAnchorRequest request = new Gson().fromJson(message, JoinAnchorRequest.class);
      if (null != request && request.type.equalsIgnoreCase("request")) {
        // 连麦请求
        if (isCmdTimeOut(request.timestamp)) {
          return ;
        }
        if (request.roomID.equalsIgnoreCase(mCurrRoomID)) {
          // A user already listed as a pusher cannot trigger a second join request.
          if (mPushers.containsKey(request.userID)) {
            return ;
          }
          if (null == mListener) {
            return;
          }

          AnchorInfo info = new AnchorInfo(request.userID, request.userName, request.userAvatar, "");
          callbackOnThread(mListener, "onDebugLog", String.format("[LiveRoom] 收到连麦请求, UserID {%s} UserName {%s}", request.userID, request.userName));
          // The requester's reason is passed alongside the anchor info; the accelerate URL is left
          // empty for link-mic requests.
          callbackOnThread(mListener, "onRequestJoinAnchor", info, request.reason);
        }
        return ;
      }

      JoinAnchorResponse response = new Gson().fromJson(message, JoinAnchorResponse.class);
      if (null != response && response.type.equalsIgnoreCase("response")) {
        // 连麦应答
        if (isCmdTimeOut(response.timestamp)) {
          return ;
        }

        // A response with no pending outgoing link-mic request is ignored.
        if (null == mJoinAnchorCallback) {
          return ;
        }
        // A response for another room is dropped silently and leaves the pending callback and its
        // timeout in place.
        if (response.roomID.equalsIgnoreCase(mCurrRoomID)) {
          String result = response.result;
          if (result != null) {
            if (result.equalsIgnoreCase("accept")) {
              callbackOnThread(new Runnable() {
                @Override
                public void run() {
                  // Checked again on the handler thread because an earlier posted runnable may
                  // already have consumed and cleared the callback.
                  if (mJoinAnchorCallback != null) {
                    mJoinAnchorCallback.onAccept();
                    mJoinAnchorCallback = null;
                  }
                  // Removing the timeout task keeps it from firing after the reply has been
                  // delivered.
                  mListenerHandler.removeCallbacks(mJoinAnchorTimeoutTask);
                }
              });
              return ;
            } else if (result.equalsIgnoreCase("reject")) {
              callbackOnThread(new Runnable() {
                @Override
                public void run() {
                  if (mJoinAnchorCallback != null) {
                    mJoinAnchorCallback.onReject(response.reason);
                    mJoinAnchorCallback = null;
                  }
                  mListenerHandler.removeCallbacks(mJoinAnchorTimeoutTask);
                }
              });
              return ;
            }
          }

          // Unrecognised results are reported as error -4 with the raw message text, and the
          // callback is consumed as with accept or reject.
          callbackOnThread(new Runnable() {
            @Override
            public void run() {
              if (mJoinAnchorCallback != null) {
                mJoinAnchorCallback.onError(-4, "[LiveRoom] 无法识别的连麦响应[" + message + "]");
                mJoinAnchorCallback = null;
              }
              mListenerHandler.removeCallbacks(mJoinAnchorTimeoutTask);
            }
          });
        }

        return ;
      }

      KickoutResponse kickout = new Gson().fromJson(message, KickoutResponse.class);
      if (null != kickout && kickout.type.equalsIgnoreCase("kickout")) {
        // 自己被主播踢出连麦消息
        if (isCmdTimeOut(kickout.timestamp)) {
          return ;
        }

        // A kickout for another room is ignored; one for this room notifies the listener even when
        // the user is not in mPushers.
        if (kickout.roomID.equalsIgnoreCase(mCurrRoomID)) {
          if (null == mListener) {
            return;
          }
          callbackOnThread(mListener, "onDebugLog", "[LiveRoom] 被主播踢出连麦");
          callbackOnThread(mListener, "onKickoutJoinAnchor");
        }
        return ;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // 判断 onCustomMsg 消息的事件戳是否过期，过期不再处理
  private boolean isCmdTimeOut(long timestamp) {
    // The shift is applied to the sender's timestamp before comparison; a message is stale once
    // local time passes it by more than 10 000 ms. Example: timestamp 100 000, mTimeDiff 0, now
    // 111 000 gives 111 000 > 110 000, so it is dropped; at now 109 000 it is kept.
    timestamp += mTimeDiff;
    if (System.currentTimeMillis() > (timestamp + 10 * 1000)) {
      return true;
    }
    return false;
  }

  @Override
  public void onGroupDestroyed(String groupID) {
      JSONObject child = new JSONObject();
      // This event uses the key "groupID", unlike "groupId" in the other events, so JS must read
      // it under that name.
      child.put("groupID", groupID);
      child.put("type", "onGroupDestroyed");
      if (mJsCallBack != null) {
          mJsCallBack.invokeAndKeepAlive(child);
      }
    // 群组解散后，通知监听者房间已销毁
    callbackOnThread(mListener, "onDebugLog", "[LiveRoom] onGroupDestroyed called , group id is " + groupID);
    // The listener receives mCurrRoomID, not the destroyed group's ID, so the two differ if a
    // different room is current.
    callbackOnThread(mListener, "onRoomDestroy", mCurrRoomID);
  }

  @Override
  public void onDebugLog(String log) {
    callbackOnThread(mListener, "onDebugLog", log);
  }

  @Override
  public void onGroupMemberEnter(String groupId, List<V2TIMGroupMemberInfo> members) {
    long now = System.currentTimeMillis();
    // A batch arriving within the interval is dropped entirely. Example: batches at t=10 000 and
    // t=11 500 ms give a 1 500 ms gap, so the second batch is skipped and mLastEnterAudienceTimeMS
    // stays 10 000.
    if (now - mLastEnterAudienceTimeMS > REFRESH_AUDIENCE_INTERVAL_MS) {
      mLastEnterAudienceTimeMS = now;
      int count = 0;

      for (V2TIMGroupMemberInfo member : members) {
        // The counter is raised before processing, so members 1 to 20 are reported and the 21st
        // ends the loop.
        if (count < MAX_MEMBER_SIZE) {
          count++;
        } else {
          break;
        }
        AudienceInfo info = new AudienceInfo();
        info.userID = member.getUserID();
        info.userName = member.getNickName();
        info.userAvatar = member.getFaceUrl();
          JSONObject child = new JSONObject();
          child.put("userId", info.userID);
          child.put("userName", info.userName);
          child.put("userAvatar", info.userAvatar);
          child.put("groupId", groupId);
          child.put("type", "onGroupMemberEnter");
          if (mJsCallBack != null) {
              mJsCallBack.invokeAndKeepAlive(child);
          }
        // Each member triggers both a JS event and a separate listener post, so one batch can
        // queue up to 20 listener calls.
        callbackOnThread(mListener, "onAudienceEnter", info);
      }
    }
  }

  @Override
  public void onGroupMemberExit(String groupId, V2TIMGroupMemberInfo member) {
    long now = System.currentTimeMillis();
    // Uses its own timestamp, so exits are throttled independently of enters; within 2 000 ms of
    // the last accepted exit, later exits are not reported.
    if (now - mLastExitAudienceTimeMS > REFRESH_AUDIENCE_INTERVAL_MS) {
      mLastExitAudienceTimeMS = now;
      AudienceInfo info = new AudienceInfo();
      info.userID = member.getUserID();
      info.userName = member.getNickName();
      info.userAvatar = member.getFaceUrl();
        // Exits are reported only to JS; unlike enters, no native listener call is made.
        JSONObject child = new JSONObject();
        child.put("userId", info.userID);
        child.put("userName", info.userName);
        child.put("userAvatar", info.userAvatar);
        child.put("groupId", groupId);
        child.put("type", "onGroupMemberExit");
        if (mJsCallBack != null) {
            mJsCallBack.invokeAndKeepAlive(child);
        }
    }
  }
}
