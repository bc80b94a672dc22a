/*
 * Exposes success and error sounds to uni-app JavaScript, passing the hosting instance's Context
 * to the shared SoundManager.
 */
package cn.alralio.uhfmagicrf.sound;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class SoundModule extends UniModule {
    @UniJSMethod
    public void playSuccess() {
        SoundManager.getInstance(mWXSDKInstance.getContext()).playSuccess();
    }

    @UniJSMethod
    public void playError() {
        SoundManager.getInstance(mWXSDKInstance.getContext()).playError();
    }

}
