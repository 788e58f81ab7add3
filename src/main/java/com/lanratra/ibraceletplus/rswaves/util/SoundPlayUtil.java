/*
 * Plays short alert sounds from the application context: a system default sound, an asset file
 * through MediaPlayer, or a generated beep when either of those cannot play. Each player frees
 * itself: MediaPlayer on completion or on failure, and ToneGenerator through a delayed release on
 * the main thread.
 */
package com.lanratra.ibraceletplus.rswaves.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanratra.ibraceletplus.rswaves.AppMng;

public class SoundPlayUtil {
    private static final String TAG = "SoundPlayUtil";

    /**
     * Plays the phone's default sound of a RingtoneManager type (1 ringtone, 2 notification,
     * 4 alarm).
     */
    public static void playSystem(int type) {
        Context context = AppMng.getInstance();
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(type));
        // getRingtone returns null when the type has no usable default, so a full-volume beep
        // plays instead.
        if (ringtone == null) {
            playTone(1.0f);
            return;
        }
        ringtone.play();
    }

    /**
     * Plays a sound of the assets at volume 0..1; a sound that is missing or cannot play is a
     * short plain tone.
     */
    public static void playShort(String assetName, float volume) {
        MediaPlayer player = new MediaPlayer();
        try {
            AssetFileDescriptor afd = AppMng.getInstance().getAssets().openFd(assetName);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource returns, because MediaPlayer holds
            // its own reference.
            afd.close();
            player.setVolume(volume, volume);
            // prepare blocks the calling thread until the sound is ready to play.
            player.prepare();
            // Registered before start, so the player is released as soon as the sound ends.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        } catch (Exception e) {
            Log.i(TAG, "playShort " + assetName + " " + e.getMessage());
            // Any exception, a missing asset included, lands here; the failed player is released
            // before the tone replaces it.
            player.release();
            playTone(volume);
        }
    }

    private static void playTone(float volume) {
        // The 0..1 volume maps to ToneGenerator's 0..100 scale on the alarm stream, so 0.5 gives
        // 50.
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, (int) (volume * 100));
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 500);
        // The release runs 600 ms later on the main looper, 100 ms after the 500 ms beep ends, so
        // the tone is not cut short.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toneGenerator.release();
            }
        }, 600);
    }
}
