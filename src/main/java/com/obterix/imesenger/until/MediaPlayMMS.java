/*
 * Plays one sound at a time, either a raw resource or the system default notification sound, and
 * reports its end through PlayComplete. play releases any earlier player through stop before
 * creating a new one. The completion listener releases the player and then calls back.
 */
package com.obterix.imesenger.until;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import com.obterix.imesenger.constant.Constant;

public class MediaPlayMMS {
    public interface PlayComplete {
        void complete();
    }

    /**
     * May be null, so each use checks it first.
     */
    private PlayComplete playComplete;

    public MediaPlayMMS(PlayComplete playComplete) {
        this.playComplete = playComplete;
    }

    private MediaPlayer mMediaPlayer;

    /**
     * Releases the player and clears the field so the next play starts fresh. Does nothing when no
     * player exists.
     */
    private void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * SOUND_DEFAULT selects the system default notification sound instead of a raw resource.
     */
    public void play(Context context, int rid) {
        // A sound cut off by a later play call is released here without its completion callback.
        stop();
        if (rid != Constant.SOUND_DEFAULT) {
            mMediaPlayer = MediaPlayer.create(context, rid);
        } else {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mMediaPlayer = MediaPlayer.create(context, notification);
        }
        // MediaPlayer.create returns null if the source can't be prepared: nothing plays.
        if (mMediaPlayer == null) {
            if (playComplete != null) {
                playComplete.complete();
            }
            return;
        }
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stop();
                if (playComplete != null) {
                    playComplete.complete();
                }
            }
        });
        mMediaPlayer.start();
    }

}
