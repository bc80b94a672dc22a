package cn.alralio.uhfmagicrf.api;

import android.content.Context;

import cn.alralio.uhfmagicrf.sound.SoundManager;

/**
 * The beep after a successful inventory, played through the shared SoundManager.
 */
public class Util {
    private static SoundManager soundManager;

    public static void initSoundPool(Context context) {
        soundManager = SoundManager.getInstance(context);
    }

    public static void play() {
        soundManager.playSuccess();
    }
}
