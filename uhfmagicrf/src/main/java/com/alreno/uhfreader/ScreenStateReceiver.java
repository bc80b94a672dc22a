/*
 * On each broadcast it receives, it only fetches the UhfReader singleton into a field. It reads
 * nothing from the intent or context.
 */
package com.alreno.uhfreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alreno.uhfreaderlib.reader.UhfReader;

public class ScreenStateReceiver extends BroadcastReceiver {
    private UhfReader reader;

    @Override
    public void onReceive(Context context, Intent intent) {
        reader = UhfReader.getInstance();
    }
}
