package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * Stand-in for the uni-app host's app-start hook: the host calls the registered hooksClass.
 */
public interface UniAppHookProxy {
    void onSubProcessCreate(Application application);

    void onCreate(Application application);
}
