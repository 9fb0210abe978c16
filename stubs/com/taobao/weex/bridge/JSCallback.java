// Stand-in for Weex's JSCallback (the JS host's callback): only what the plug-in calls.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
