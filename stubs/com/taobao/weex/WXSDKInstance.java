// Stand-in for Weex's WXSDKInstance (one page of the JS host): only its Context.
package com.taobao.weex;

import android.content.Context;

/**
 * Holds only the Context, unlike Weex's full page instance.
 */
public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
