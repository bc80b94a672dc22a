package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * Stand-in for the uni-app host's module base class: the host sets both SDK-instance fields
 * before it calls a module method.
 */
public class UniModule {
    public Instance mUniSDKInstance;
    public Instance mWXSDKInstance;

    /**
     * Stand-in for the host's SDK instance of a page, whose context is the page's Activity.
     */
    public static class Instance {
        private final Context context;

        public Instance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
