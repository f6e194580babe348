/*
 * Runs the player screen. It asks for storage read permission, scans songs into a list view,
 * starts MusicService and, once songs are loaded, binds to it in onResume and unbinds in onPause.
 * Buttons, list taps and the seek bar call the service directly, then redraw the title, the
 * "n/count" label and the play/pause glyph from the service's state. Two receivers carry service
 * events back: one action refreshes labels after an auto-advance or a headset unplug, and the
 * other carries position and duration as strings for the seek bar. songsLoaded gates all binding
 * and registering, and the bound and registered flags record what onPause must undo.
 */
package com.lab.sid.mymusicplayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set only in onServiceConnected and cleared on disconnect, so it stays null until a bind
     * completes; most handlers check it for that reason.
     */
    private MusicService musicService;
    /**
     * Becomes true once loadSongs runs. Until then onResume, onPause and onDestroy leave the
     * service and receivers alone.
     */
    private boolean songsLoaded = false;
    private ArrayList<Song> songList = null;

    private Button playPauseButton;
    private TextView songNumberView, startTimeView, endTimeView, songTitleView, nowPlayingView;
    private ListView songListView;
    private SeekBar seekBar;
    /**
     * Size of the activity's own list. It is the denominator of the "n/count" label and the
     * empty-list guard for the transport buttons.
     */
    private int songCount;
    /**
     * Read only while the service's index is 0, to tell a paused first song from one never
     * started. Nothing in this class sets it back to false.
     */
    boolean pausedManually = false;
    /**
     * Set true as soon as bindService is called, not when the connection arrives, so it can be
     * true while musicService is still null.
     */
    private boolean serviceBound = false;
    private boolean headsetReceiverRegistered = false;
    private boolean uiReceiverRegistered = false;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the in-process MusicBinder, so the cast gives direct access to the
            // service object.
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicService = binder.getService();
            serviceBound = true;

            // Restores the labels when the activity returns while music plays. For example, index
            // 2 of 10 songs shows "3/10". When nothing is playing, the labels keep the values
            // loadSongs set.
            if (musicService.isPlaying()) {
                playPauseButton.setText("||");
                songNumberView.setText((musicService.getSongIndex() + 1) + "/" + songCount);
                songTitleView.setText(musicService.getSongTitle());
                nowPlayingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
            serviceBound = false;
        }
    };

    /**
     * Receives the service's "headsetremoved" action. songChanged comes after an auto-advance on
     * completion, and hd comes after a headset unplug. The service reuses one Intent: songChanged
     * rides on every later broadcast, and a completion clears hd.
     */
    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Title and index are read from the service, so the labels are refreshed only while
            // connected.
            if (intent.getBooleanExtra("songChanged", false)) {
                if (musicService != null && serviceBound) {
                    songTitleView.setText(musicService.getSongTitle());
                    songNumberView.setText((musicService.getSongIndex() + 1) + "/" + songCount);
                }
            }
            if (intent.getBooleanExtra("hd", false)) {
                // Only the glyph changes here; the service has already paused itself on the
                // unplug.
                playPauseButton.setText(">");
            }
        }
    };

    BroadcastReceiver uiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fired by the service about once a second while playing.
            updateProgress(intent);
        }
    };


    AdView upperAdView;

    // ALL Ads Methods
    private static int adLoadCount = 0;
    private void setupAds() {
        // Upper Ad View
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        upperAdView = findViewById(R.id.adView_up);
        AdRequest upperAdRequest = new AdRequest.Builder().build();

        // Ads keep loading while the count is at most 10. For example, once 11 ads have loaded,
        // the view is hidden instead of requesting another.
        if (adLoadCount <= 10) {
            upperAdView.loadAd(upperAdRequest);
        } else {
            upperAdView.setVisibility(View.GONE);
        }
        upperAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                adLoadCount++;
            }

            @Override
            public void onAdOpened() {

            }
        });
    }

    /**
     * Looks up the views and wires the five transport buttons to onClick. It must run before
     * loadSongs and before any service connection, because both write to these fields.
     */
    private void bindViews() {
        Button previousButton = findViewById(R.id.previousButton);
        Button backwardButton = findViewById(R.id.backwardButton);
        playPauseButton = findViewById(R.id.playPauseButton);
        Button forwardButton = findViewById(R.id.forwardButton);
        Button nextButton = findViewById(R.id.nextButton);

        previousButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        songNumberView = findViewById(R.id.songNumberTv);
        startTimeView = findViewById(R.id.itialTimeInSeekBar);
        endTimeView = findViewById(R.id.endiTimeInSeekBar);
        songTitleView = findViewById(R.id.songTitleTv);
        nowPlayingView = findViewById(R.id.songNowPlayingTv);
        // Stays hidden until a song is started from a button or a list tap, or the user seeks.
        nowPlayingView.setVisibility(View.INVISIBLE);

        songListView = findViewById(R.id.songListView);

        seekBar = findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in milliseconds. This fires for user drags and for setProgress calls
                // from updateProgress, so the left label tracks both.
                startTimeView.setText(SongLoader.formatDuration(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking happens only when the thumb is released, so a drag produces one seek
                // rather than one per change.
                if (musicService != null && songList.size() > 0) {
                    musicService.seekTo(seekBar.getProgress());
                    nowPlayingView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // GoTo Settings of an app
    private void openAppSettings() {
        // Opens this app's details page in system settings, where the user can grant the storage
        // permission after denying the prompt.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + this.getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    @SuppressLint("SetTextI18n")
    private void loadSongs() {
        // Set first, so every later lifecycle call treats songs as loaded.
        songsLoaded = true;

        Intent serviceIntent = new Intent(this, MusicService.class);
        // Starting the service, as well as binding to it, keeps it running after the activity
        // unbinds; only stopService in onDestroy ends it.
        startService(serviceIntent);

        SongLoader songLoader = new SongLoader();
        // The service scans its own list in onCreate. A tapped list position becomes the service's
        // index, so this list must be in the same order as the service's list.
        songList = songLoader.loadSongs(MainActivity.this);
        songCount = songList.size();

        // Shows zero as the current number until a song is started.
        songNumberView.setText("0/" + songCount);

        SongAdapter songAdapter = new SongAdapter(this, songList);
        songListView.setAdapter(songAdapter);

        songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored until the service connects. Setting the index and calling
                // loadSong starts the chosen track; the labels are then read back from the
                // service.
                if (musicService != null) {
                    musicService.setSongIndex(position);
                    musicService.loadSong();

                    songTitleView.setText(musicService.getSongTitle());
                    nowPlayingView.setVisibility(View.VISIBLE);
                    songNumberView.setText((musicService.getSongIndex() + 1) + "/" + songCount);
                    playPauseButton.setText("||");
                }
            }
        });
    }

    /**
     * If read permission is already granted, songs load at once. Otherwise the permission is
     * requested, and onRequestPermissionsResult continues the flow.
     */
    private void checkStoragePermission() {
        int readPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> permissionNeeded = new ArrayList<>();

        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            permissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!permissionNeeded.isEmpty()) {
            // Request code 1 must match the case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(MainActivity.this, permissionNeeded.toArray(new String[permissionNeeded.size()]), 1);
        } else {
            loadSongs();
            // Songs are loaded.
        }
    }
    private void updateProgress(Intent intent) {
        // Both extras are decimal strings in milliseconds, written by the service's progress
        // broadcast.
        int currentPosition = Integer.parseInt(intent.getStringExtra("cp"));

        String tdStr = intent.getStringExtra("td");
        int td = Integer.parseInt(tdStr);
        // The maximum is set before the progress, because SeekBar clamps progress to its current
        // max. For example, td "215000" allows progress up to 215000, and the right label shows
        // formatDuration(215000).
        seekBar.setMax(td);

        endTimeView.setText(SongLoader.formatDuration(Long.parseLong(tdStr)));
        seekBar.setProgress(currentPosition);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View view) {
        // Dispatches on the id of the clicked button; the five transport buttons all share this
        // listener.
        switch (view.getId()) {
            case R.id.previousButton:
                if (musicService != null && serviceBound && songCount > 0) {
                    // The service wraps from the first song to the last, then loads and starts it.
                    musicService.playPrevious();
                    playPauseButton.setText("||");
                    songTitleView.setText(musicService.getSongTitle());
                    songNumberView.setText((musicService.getSongIndex() + 1)+ "/" + songCount);
                }
                break;

            case R.id.backwardButton:
                if (musicService != null && serviceBound && songCount > 0) {
                    // Jumps back 5 s. If that would reach 0 or below, nothing happens. For
                    // example, at 3000 ms the target is -2000, so no seek is made.
                    int backwardPosition = musicService.getCurrentPosition() - 5000;
                    if (backwardPosition > 0) {
                        musicService.seekTo(backwardPosition);
                    } else {
                        break;
                    }
                }
                break;

            case R.id.playPauseButton:
                if (songsLoaded && serviceBound && songCount > 0) {
                    // Index 0 is both the service's starting index and a real song, so extra state
                    // is needed there. If nothing is playing and there was no manual pause, the
                    // song is loaded from the start. That includes a first song that was paused by
                    // an unplug or a call, which then restarts rather than resumes.
                    if (musicService.getSongIndex() == 0) {
                        if (musicService.isPlaying() || pausedManually) {
                            if (musicService.isPlaying()) {
                                musicService.pause();
                                playPauseButton.setText(">");
                                pausedManually = true;
                            } else {
                                if (pausedManually) {
                                    musicService.play();
                                    playPauseButton.setText("||");
                                }
                            }
                        } else {
                            // Nothing has been played or paused yet: load and start the first song.
                            musicService.loadSong();
                            playPauseButton.setText("||");
                            songNumberView.setText("1/" + songCount);
                            songTitleView.setText(musicService.getSongTitle());
                            nowPlayingView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // At any other index, the button simply toggles the service between pause
                        // and play.
                        if (musicService.isPlaying()) {
                            playPauseButton.setText(">");
                            musicService.pause();
                        } else {
                            playPauseButton.setText("||");
                            musicService.play();
                        }
                    }
                }
                break;

            case R.id.forwardButton:
                if (musicService != null && serviceBound && songCount > 0) {
                    // Jumps ahead 5 s only if that stays before the end. For example, at 178000 of
                    // 180000 ms the target 183000 is past the end, so nothing happens.
                    int forwardPosition = musicService.getCurrentPosition() + 5000;
                    if (forwardPosition < musicService.getDuration()) {
                        musicService.seekTo(musicService.getCurrentPosition() + 5000);
                    } else {
                        break;
                    }
                }
                break;

            case R.id.nextButton:
                if (musicService != null && serviceBound && songCount > 0) {
                    // The service wraps from the last song to the first, then loads and starts it.
                    musicService.playNext();
                    playPauseButton.setText("||");
                    songTitleView.setText(musicService.getSongTitle());
                    songNumberView.setText((musicService.getSongIndex() + 1) + "/" + songCount);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the layout must exist before the ad view and toolbar are found, and
        // bindViews must run before checkStoragePermission, because loadSongs writes to the bound
        // views.
        setContentView(R.layout.activity_main);

        setupAds();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        bindViews();
        checkStoragePermission();
    }

    // Option Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // The service is stopped only when it is not playing, so music keeps going after the
        // screen closes. The service holds its own list, so clearing this one does not affect it.
        if (songsLoaded) {
            if (musicService != null) {
                if (!musicService.isPlaying()) {
                    Intent musicServiceIntent = new Intent(this, MusicService.class);
                    stopService(musicServiceIntent);
                }
            }
            songList.clear();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // If not yet connected, this retries the permission and binds and registers once songs are
        // loaded. Otherwise it rescans the device and hands the new list to the service as well,
        // so a tapped position stays the service's index.
        if (id == R.id.action_search_songs) {
            if (musicService == null) {
                checkStoragePermission();
                // checkStoragePermission may only have requested permission, in which case
                // songsLoaded is still false and no bind happens on this tap.
                if (!serviceBound && songsLoaded) {
                    Intent bindIntent = new Intent(this, MusicService.class);
                    bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                    serviceBound = true;
                }
                // Both receivers are registered on this path even when songs did not load.
                registerReceiver(headsetReceiver, new IntentFilter("com.lab.sid.mymusicplayer.headsetremoved"));
                registerReceiver(uiReceiver, new IntentFilter("com.lab.sid.mymusicplayer.updateUi"));
                headsetReceiverRegistered = true;
                uiReceiverRegistered = true;
            } else {
                SongLoader songLoader = new SongLoader();
                // Rescans the device for songs.
                songList = songLoader.loadSongs(MainActivity.this);
                songCount = songList.size();
                // Passing the new list to the service keeps its indices in line with the rows
                // shown.
                musicService.setSongList(songList);

                SongAdapter songAdapter = new SongAdapter(this, songList);
                songListView.setAdapter(songAdapter);

                songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (musicService != null) {
                            musicService.setSongIndex(position);
                            musicService.loadSong();

                            songTitleView.setText(musicService.getSongTitle());
                            nowPlayingView.setVisibility(View.VISIBLE);
                            songNumberView.setText((musicService.getSongIndex() + 1) + "/" + songCount);
                            playPauseButton.setText("||");
                        }
                    }
                });
            }
            return true;
        } else if (id == R.id.rateTheApp) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Rate the App")
                    .setMessage("Please, rate the app at PlayStore")
                    .setPositiveButton("RATE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String packageName = "com.android.vending";   // Package Name of the store app

                            try {
                                // Throws NameNotFoundException when the store app is not
                                // installed, which selects the web prefix.
                                getPackageManager().getPackageInfo(packageName, 0);
                                packageName = "market://details?id=";
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                packageName = "https://play.google.com/store/apps/details?id=";
                            }
                            // The store app opens the market URI; without it, the web page opens.
                            // Either prefix is completed with this app's package name.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(packageName + getPackageName())));
                        }
                    }).setNegativeButton("CANCEL", null)
                    .show();
            return true;
        } else if (id == R.id.privacyPolicy) {
            // Opens the in-app WebViewPage, which receives the address in the "url" extra.
            Intent intent = new Intent(getBaseContext(), WebViewPage.class);
            intent.putExtra("url", "https://docs.example/privacy-policy");
            startActivity(intent);
            return true;
        } else if (id == R.id.termsOfService) {
        Intent intent = new Intent(getBaseContext(), WebViewPage.class);
        intent.putExtra("url", "https://docs.example/terms-of-service");
        startActivity(intent);
        return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Undoes only what onResume or the menu set up, and only once songs were loaded.
        if (songsLoaded) {
            if (serviceBound) {
                // serviceBound is set when the bind is asked for, so the service may not have
                // connected yet.
                if (musicService != null && musicService.isPlaying()) {
                    // The service moves to the foreground before the unbind, so playback continues
                    // while no activity is bound.
                    musicService.showForegroundNotification();
                }
                // The unbind is made even if the connection never arrived, since a bind was
                // requested.
                unbindService(serviceConnection);
                serviceBound = false;
            }
            if (headsetReceiverRegistered) {
                unregisterReceiver(headsetReceiver);
                headsetReceiverRegistered = false;
            }
            if (uiReceiverRegistered) {
                unregisterReceiver(uiReceiver);
                uiReceiverRegistered = false;
            }
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted, and it is handled like
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadSongs();
                } else {
                    // After a denial, false here means the system will not show the prompt again,
                    // so the user is sent to settings. When it returns true, nothing happens; the
                    // search menu item can ask again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Toast.makeText(MainActivity.this, "Permission Missing.", Toast.LENGTH_LONG).show();
                        openAppSettings();
                    }
                }
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        // Binds and registers only after songs are loaded. On first launch, loadSongs runs in
        // onCreate when permission is already held, so the first resume binds.
        if (songsLoaded) {
            if (!serviceBound) {
                Intent bindIntent = new Intent(this, MusicService.class);
                bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                serviceBound = true;
            }

            registerReceiver(headsetReceiver, new IntentFilter("com.lab.sid.mymusicplayer.headsetremoved"));
            registerReceiver(uiReceiver, new IntentFilter("com.lab.sid.mymusicplayer.updateUi"));
            headsetReceiverRegistered = true;
            uiReceiverRegistered = true;
        }
        super.onResume();
    }
}
