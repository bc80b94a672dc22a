/*
 * Keeps one shared SoundPool, created and loaded with the raw msg sample on the first getInstance
 * call, and plays that sample for both success and error cues. The Context passed on that first
 * call is the only one used; later calls ignore their argument.
 */
package cn.alralio.uhfmagicrf.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import cn.alralio.uhfmagicrf.R;

public class SoundManager {
    private SoundPool mSoundPool = null;

    private static SoundManager instance = null;

    private SoundManager(){


    }


    public static SoundManager getInstance(Context context) {
        if (instance == null) {
            synchronized(SoundManager.class) {
                if (instance == null) {
                    instance = new SoundManager();
                    instance.init(context);
                }
            }
        }
        return instance;
    }
    private void init(Context context)
    {
        // One stream at a time on the music stream; the last argument is the sample-rate quality
        // setting, which SoundPool does not use.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mSoundPool.load(context, R.raw.msg, 1);
    }

    public void playSuccess() {
        // Plays the sample with ID 1 at full left and right volume, priority 10, no loop, normal
        // rate. playError below makes the identical call, so both cues sound the same.
        mSoundPool.play(1, 1, 1, 10, 0, 1);
    }

    public void playError() {
        mSoundPool.play(1, 1, 1, 10, 0, 1);
    }
}
