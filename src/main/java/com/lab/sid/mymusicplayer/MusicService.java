/*
 * Plays songs from the device's media store using a MediaPlayer owned by a service that is both
 * started and bound. It keeps its own song list, an index into it and the current title. loadSong
 * resets the player, prepares the track at the index asynchronously, and onPrepared starts it. It
 * sends two broadcasts back to the activity: position and duration about once a second while
 * playing, and a reused intent that flags a headset unplug or an auto-advance. It also pauses on
 * headset unplug and during calls, resuming after a call only if the call caused the pause.
 */
package com.lab.sid.mymusicplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Created in onCreate and released in onDestroy; every public method expects onCreate to have
     * run.
     */
    private MediaPlayer mediaPlayer;

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    private ArrayList<Song> songList;
    private String songTitle = "";
    /**
     * Only playNext and playPrevious wrap this. setSongIndex stores any value, and setSongList
     * resets it when it falls out of range.
     */
    private int songIndex;
    private int songCount;


    /**
     * The service's own flag, which gates pause and play. isPlaying asks the MediaPlayer instead,
     * so the two can differ, for example while a track is still preparing.
     */
    private boolean playing = false;
    private final IBinder binder = new MusicBinder();

    private Intent headsetRemovedIntent;
    private Intent progressIntent;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneListener;
    /**
     * Set only when a call pauses playback, so a song the user paused stays paused after the call.
     */
    private boolean resumeAfterCall = false;
    /**
     * 1 means a headset is plugged in, 0 means unplugged or not yet known; the field starts at 0.
     */
    private int headsetState = 0;
    private boolean receiverRegistered = false;

    private final Handler handler = new Handler();

    public int getSongIndex() {
        return songIndex;
    }

    // SetUp Player
    public void setupPlayer() {
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    // Pause Player
    public void pause() {
        // Skips the player call when the flag says playback is already paused.
        if (!playing) return;

        mediaPlayer.pause();
        playing = false;
    }

    // Resume Player
    public void play() {
        if (playing) return;

        // start resumes from the paused position rather than from the beginning.
        mediaPlayer.start();
        playing = true;
    }

    public String getSongTitle() {
        return songTitle;
    }

    // Play Next Track
    public void playNext() {
        songIndex++;
        // Wraps forward. For example, with 5 songs, index 4 becomes 5 and then 0.
        if (songIndex >= songCount) songIndex = 0;
        loadSong();
    }

    // Play Previous Track
    public void playPrevious() {
        songIndex--;
        // Wraps backward. For example, with 5 songs, index 0 becomes -1 and then 4.
        if (songIndex < 0) songIndex = songCount - 1;
        loadSong();
    }

    public void loadSong() {
        // reset returns the player to idle, so a new data source can be set even in the middle of
        // playback.
        mediaPlayer.reset();
        // Marked as playing before preparation finishes, since onPrepared starts the track without
        // touching this flag.
        playing = true;

        Song playSong = songList.get(songIndex);
        songTitle = playSong.getTitle();

        long currentSongId = playSong.getId();
        // Builds the track URI from the song id. For example, id 42 becomes the external audio
        // content URI with 42 appended.
        Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currentSongId);

        try {
            mediaPlayer.setDataSource(getApplicationContext(), trackUri);
        } catch (Exception e) {
            Log.e("MUSIC SERVICE", "Error setting data source", e);
            // The player stays idle, where prepareAsync would throw.
            return;
        }
        // Returns at once; playback begins in onPrepared.
        mediaPlayer.prepareAsync();
        // Restarting the ticker delays the first progress broadcast by one second after each load.
        restartProgressTimer();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A completion reported at position 0 is ignored, so no advance or broadcast happens for
        // it.
        if (mediaPlayer.getCurrentPosition() > 0) {
            mp.reset();
            playNext();

            // Removing hd keeps this broadcast from flipping the activity's button. songChanged
            // stays on the reused intent for every later broadcast.
            headsetRemovedIntent.removeExtra("hd");
            headsetRemovedIntent.putExtra("songChanged", true);
            sendBroadcast(headsetRemovedIntent);
        }
    }

    /**
     * Used only in-process: the activity gets the service object itself and calls its methods
     * directly.
     */
    class MusicBinder extends Binder {
        MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it, and onCreate then rescans songs,
        // because songList starts out null.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        if (songList == null) {
            SongLoader songLoader = new SongLoader();
            songList = songLoader.loadSongs(this);
            songCount = songList.size();
        }

        mediaPlayer = new MediaPlayer();

        setupPlayer();
        setupPhoneListener();

        headsetRemovedIntent = new Intent("com.lab.sid.mymusicplayer.headsetremoved");
        progressIntent = new Intent("com.lab.sid.mymusicplayer.updateUi");

        // Headset plug is a sticky broadcast, so the current state arrives right after
        // registration and sets headsetPlugged.
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        receiverRegistered = true;

        super.onCreate();
    }

    public void seekTo(int i) {
        mediaPlayer.seekTo(i);
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setSongIndex(int position) {
        songIndex = position;
    }

    // Takes a copy, as MainActivity clears its own list when destroyed.
    public void setSongList(ArrayList<Song> songs) {
        songList = new ArrayList<>(songs);
        songCount = songList.size();
        // Keeps the index valid. For example, if 12 songs shrink to 8 and the index is 10, it
        // becomes 0.
        if (songIndex >= songCount) songIndex = 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        // Starts false, so the first state-0 event after registration is not reported as an
        // unplug.
        private boolean headsetPlugged = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                // Only a change from plugged to unplugged sends hd to the activity.
                if (headsetPlugged && intent.getIntExtra("state", 0) == 0) {
                    headsetPlugged = false;
                    // Broadcasting current status of headset to the current running activity.
                    headsetRemovedIntent.putExtra("hd", true);
                    sendBroadcast(headsetRemovedIntent);

                    headsetState = 0;
                } else if (!headsetPlugged && intent.getIntExtra("state", 0) == 1) {
                    headsetPlugged = true;
                    headsetState = 1;
                }
            }

            // Runs on every headset intent, including repeated ones. pause() does nothing when the
            // flag is already false.
            if (headsetState == 0) {
                pause();
            }
        }
    };

    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            broadcastProgress();
            // Reposts itself every 1000 ms until onDestroy removes it. While paused it keeps
            // running but sends nothing.
            handler.postDelayed(this, 1000);
        }
    };

    int currentPosition;
    int duration;

    private void broadcastProgress() {
        if (mediaPlayer.isPlaying()) {
            currentPosition = mediaPlayer.getCurrentPosition();
            duration = mediaPlayer.getDuration();

            // Sent as strings; the activity parses them back with Integer.parseInt.
            progressIntent.putExtra("cp", String.valueOf(currentPosition));
            progressIntent.putExtra("td", String.valueOf(duration));

            sendBroadcast(progressIntent);
        }
    }

    /**
     * Calling this again with the same id does not create a second channel, so it can run on every
     * promotion to the foreground.
     */
    private String createNotificationChannel(String channelId, String channelNm) {
        NotificationChannel channel =
                new NotificationChannel(channelId, channelNm, NotificationManager.IMPORTANCE_NONE);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    @Override
    public void onDestroy() {
        // true also removes the ongoing notification.
        stopForeground(true);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        handler.removeCallbacks(progressTicker);
        if (receiverRegistered) {
            unregisterReceiver(headsetReceiver);
            receiverRegistered = false;
        }
        // Frees the native player and its wake lock.
        mediaPlayer.release();
        super.onDestroy();
    }

    public void showForegroundNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings back an existing MainActivity instead of stacking another copy on top
        // of it.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = null;
        // Android O and later require a channel for notifications; older builders take none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_music_service";
            String channelName = "My Background Music Service";
            NOTIFICATION_CHANNEL_ID = createNotificationChannel(NOTIFICATION_CHANNEL_ID, channelName);

            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setContentIntent(pendingIntent)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setTicker(songList.get(songIndex).getTitle())
                .setOngoing(true).setContentTitle("Playing")
                .setContentText(songTitle);
        Notification notification = builder.build();
        // Id 1 identifies this notification, which stays until onDestroy calls stopForeground.
        startForeground(1, notification);
    }


    private void restartProgressTimer() {
        // Removing before posting keeps a single ticker chain, however often loadSong is called.
        handler.removeCallbacks(progressTicker);
        handler.postDelayed(progressTicker, 1000);
    }

    private void setupPhoneListener() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK: // turn off when call hits
                    case TelephonyManager.CALL_STATE_RINGING: {
                        if (mediaPlayer == null) return;
                        if (mediaPlayer.isPlaying()) {
                            // Pausing here sets the resume flag, so only music that was playing
                            // restarts when the call ends.
                            pause();
                            resumeAfterCall = true;
                        }
                        return;
                    }
                    case TelephonyManager.CALL_STATE_IDLE: {
                        if (mediaPlayer == null) return;
                        // Resumes only if a call paused the music; the flag is then cleared.
                        if (resumeAfterCall) {
                            play();
                            resumeAfterCall = false;
                        }
                    }
                }
            }
        };
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

}
