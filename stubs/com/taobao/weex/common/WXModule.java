// Stand-in for Weex's WXModule (the JS host's module base): only what the plug-in uses.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
