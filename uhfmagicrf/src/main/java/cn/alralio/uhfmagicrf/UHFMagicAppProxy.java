/*
 * Hooks into uni-app application startup to prepare the sound pool that plays a tone whenever the
 * UHF manager reads tags.
 */
package cn.alralio.uhfmagicrf;

import android.app.Application;

import cn.alralio.uhfmagicrf.api.Util;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class UHFMagicAppProxy implements UniAppHookProxy {
    @Override
    public void onSubProcessCreate(Application application) {
    }

    @Override
    public void onCreate(Application application) {
        Util.initSoundPool(application);
    }
}
