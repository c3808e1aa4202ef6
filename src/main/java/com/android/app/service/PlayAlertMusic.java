/*
 * Plays the default alarm ringtone in a loop while the service runs. The player is prepared once
 * in onCreate, started on each start request, and stopped when the service is destroyed.
 */
package com.android.app.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.IBinder;

public class PlayAlertMusic extends Service {

    private MediaPlayer myMediaPlayer;
    // 闹钟铃声准备好后才能播放和停止（没有铃声时只显示提醒）
    private boolean prepared;

    public PlayAlertMusic() {
        myMediaPlayer = new MediaPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        try {
            myMediaPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            myMediaPlayer.setLooping(true);
            // prepare() is synchronous and throws if no alarm tone can be loaded; the exception is
            // printed and prepared stays false, so later start and stop calls are skipped.
            myMediaPlayer.prepare();
            prepared = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (prepared) {
            myMediaPlayer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (prepared) {
            myMediaPlayer.start();
        }
        super.onStart(intent, startId);
    }

}
