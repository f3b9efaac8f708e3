package com.selnerio.klaksontelolet;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public class MediaPlayerPool {

    private static String TAG = "MediaPlayerPool";

    ConcurrentHashMap<String, MediaPlayer> map = new ConcurrentHashMap<>();
    int delayPlay = 0;

    MainActivity parent;

    public MediaPlayerPool(MainActivity parent) {
        this.parent = parent;
    }

    public void play(String sound) {
        try{
            final MediaPlayer player = MediaPlayer.create(KlaksonTeloletApplication.getAppContext(), Uri.parse(sound));
            // Playing the same sound again replaces its stored player, so only the newest one can
            // be reached through stop.
            map.put(sound, player);
            player.setLooping(true);
            // delayPlay only grows after a failure and is never lowered, so once any play fails
            // every later start is delayed.
            if (delayPlay > 0) {
                // new Handler() binds to the calling thread's looper, so play must be called from
                // a thread that has one, such as the main thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A sound stopped before its delayed start was released; leave it unstarted.
                        if (map.get(sound) == player)
                            player.start();
                    }
                }, delayPlay);
            }
            else
                player.start();
        } catch(Exception e) {
            // Back off the start delay after a failure, capped at 200 ms; at the cap ask the activity to refresh
            delayPlay += 50;
            if (delayPlay > 200) {
                delayPlay = 200;
                parent.refresh();
            }
            Log.d(TAG, "Error in playing sound");
        }
    }

    public void stop(String sound) {
        MediaPlayer player = map.get(sound);
        if (player != null) {
            try {
                // A player is stopped only while playing, and released and removed either way, so
                // one still waiting for its delayed start is freed too.
                if (player.isPlaying()) {
                    player.stop();
                }
                player.reset();
                player.release();
                map.remove(sound);
            } catch(Exception e) {
                Log.d(TAG, e.toString());
            }
        }
        Log.d(TAG, "Count " + map.size());
    }

    public void stopAll() {
        // ConcurrentHashMap iteration tolerates stop removing keys during the loop.
        for(String key: map.keySet()) {
            stop(key);
        }
        map.clear();
    }
}
