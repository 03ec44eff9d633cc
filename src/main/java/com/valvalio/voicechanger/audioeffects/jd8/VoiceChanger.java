/*
 * Records microphone audio to a WAV file, changes it with a chosen voice effect, pitch shift or
 * speed change, and plays, saves or shares the result from one screen. Pressing record sets
 * isMICRecording, which both RecordAudioTask's read loop and its timer thread poll; clearing it
 * ends both, and the timer thread then waits for the task, re-enables the controls and plays the
 * new recording. The spinner and both seek bars start a VoiceChangeTask that cancels any earlier
 * one, and its result path lands in outputFilePath, while isEffectApplayed decides whether play,
 * save and share use that file or the raw recording. On start it fetches home ad data over the
 * network, caches the JSON in a file and falls back to that file when offline or when the call
 * fails; onResume may show an update dialog, and the records screen opens behind an interstitial
 * ad when online.
 */
package com.valvalio.voicechanger.audioeffects.jd8;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.valvalio.voicechanger.audioeffects.jd8.Ads.adsconfig.AdsConfig;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.receiver.ConnectivityChangeReceiver;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.rest.ApiClient;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.rest.ApiInterface;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.rest.model.HomeAdsData;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.rest.model.VersionData;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.utils.FileUtil;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.utils.RequestUtils;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.utils.UpdateUtils;
import com.valvalio.voicechanger.audioeffects.jd8.audio.AudioRecordUtils;
import com.valvalio.voicechanger.audioeffects.jd8.audio.VoiceEffect;
import com.valvalio.voicechanger.audioeffects.jd8.audio.VoiceEffect.Type;
import com.valvalio.voicechanger.audioeffects.jd8.audio.WAVUtils;
import com.valvalio.voicechanger.audioeffects.jd8.exitdailog.ExitAppDialog;
import com.valvalio.voicechanger.audioeffects.jd8.views.SpinnerViewAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.gson.Gson;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Holds every piece of screen state in fields that the listeners, the two AsyncTask subclasses and
 * the timer thread all read and write, so a change to one field's meaning touches most methods
 * below.
 */
@SuppressLint("WrongConstant")
public class VoiceChanger extends AppCompatActivity {
    /**
     * Both this field and localActivity are set to this activity in onCreate; context serves
     * resource lookups and localActivity is handed to the update dialog's button callback.
     */
    private Context context;
    private AlertDialog alertDialog;
    private VoiceChanger localActivity;

    /**
     * Shows elapsed recording time as mm:ss, written by recTimerUpdateUITask each second and reset
     * to 00:00 when a recording starts or the activity stops.
     */
    private TextView audioRECTimeLabel;
    private ImageButton audioRECButton;
    /**
     * Only one recording task is tracked; starting a new recording or stopping the activity
     * cancels the previous one.
     */
    private RecordAudioTask audioRECTask = null;
    /**
     * Seconds recorded so far, incremented by the timer thread and read by the UI-thread runnable,
     * hence volatile.
     */
    public volatile int audioRECTime = 0;
    /**
     * Stays null until the first recording starts, and every listener checks it so no play, save,
     * effect or share of a file runs before a recording exists; it is replaced with a fresh
     * instance for each new recording after the old file is deleted.
     */
    private AudioRecordUtils audioRecordUtils = null;
    /**
     * True once a VoiceChangeTask has produced a file; play, save and share then use
     * outputFilePath instead of the raw recording path, and the reset buttons set it back to
     * false.
     */
    public volatile boolean isEffectApplayed = false;
    /**
     * Loop condition for both the recording loop and the timer thread; clearing it on the UI
     * thread is what stops a recording.
     */
    private volatile boolean isMICRecording = false;

    public boolean isPause = false;
    /**
     * Decides whether the play button stops playback or starts it; set true after a successful
     * start and false on completion or reset.
     */
    private boolean isPlay = false;
    private MediaPlayer mediaPlayer = null;

    /**
     * Path of the last file a VoiceChangeTask returned, or the raw recording after a reset button;
     * only read while isEffectApplayed is true, except by the reset buttons which play it
     * directly.
     */
    private String outputFilePath = null;

    private Spinner voiceEffectsSpinner;
    private SeekBar pitchSeekbar;
    private Button pitchSeekbarResetButton;
    /**
     * Set when a pitch seek bar release starts a task and cleared when that task returns a file or
     * another task cancels it; while set, further pitch releases are ignored.
     */
    private boolean pitchShiftingTask = false;
    private SeekBar speedSeekbar;
    private Button speedSeekbarResetButton;
    /**
     * Same gate as pitchShiftingTask, for speed seek bar releases.
     */
    private boolean speedShiftingTask = false;

    private ImageButton playButton;
    private ImageButton saveButton;
    private ImageButton recordsButton;
    private ImageButton shareButton;

    /**
     * Each new effect, pitch or speed request cancels this task before replacing it, so at most
     * one tracked processing task runs.
     */
    private VoiceChangeTask voiceChangeTask = null;

    /**
     * Static handler on the main looper, created in onCreate; runOnUI posts through it, so it must
     * be set before the timer thread first ticks.
     */
    public static Handler UIHandler;

    /**
     * Last spinner position, compared in onItemSelected to ignore a repeated selection; the seek
     * bars set it to 0 before resetting the spinner.
     */
    public int pos;
    /**
     * Last pitch offset in cents passed to a PITCH task.
     */
    public int cent;
    /**
     * Last speed value passed to a SPEED task.
     */
    public int speed;

    /**
     * Builds the screen and attaches every control's listener; no recording exists yet, so each
     * listener that needs a file does nothing until the record button is pressed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, which the platform enforces
        // by throwing otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// no title bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later storage and microphone access are granted at run time, so they
            // are asked for here with request code 101.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 101);
        }
        setContentView(R.layout.main_screen);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);// activity is full screen
        context = VoiceChanger.this;
        localActivity = VoiceChanger.this;
        // Created here so runOnUI, which the background timer thread calls, has a main-looper
        // handler to post to.
        UIHandler = new Handler(Looper.getMainLooper());
//============ Records Time ===========================
        audioRECTimeLabel = findViewById(R.id.mpRecTime);
//============ Record Button===========================
        audioRECButton = findViewById(R.id.mpRecBtn);
        // Toggles between starting and stopping a recording; stopping only flips flags here, and
        // the background task and timer thread finish the file and re-enable the controls.
        audioRECButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing isMICRecording ends RecordAudioTask's read loop, which then writes the
                // WAV file; the timer thread notices the same flag within a second.
                if (isMICRecording) {
                    audioRECButton.setImageResource(R.drawable.button_rec);
                    isMICRecording = false;
                    audioRECTime = 0;
                } else {
                    // isMICRecording is set before the spinner is reset below, so if that reset
                    // fires onItemSelected it starts no effect task.
                    isMICRecording = true;
                    isEffectApplayed = false;
                    audioRECTime = 0;
                    audioRECButton.setImageResource(R.drawable.button_rec_active);

                    audioRECTimeLabel.setText("00:00");
                    voiceEffectsSpinner.setSelection(0, false);
                    // Controls stay disabled for the whole recording and are re-enabled by the
                    // timer thread once the WAV file is ready.
                    disableButtons();
                    // Stops any playback so the old file is not in use when it is deleted just
                    // below.
                    resetMediaPlayer();
                    if (audioRecordUtils != null) {
                        // The previous recording file is removed before a new AudioRecordUtils
                        // takes its place, so only the latest recording remains on disk.
                        audioRecordUtils.deleteRecordFile(audioRecordUtils.getRecordFilePath());
                    }
                    audioRecordUtils = new AudioRecordUtils();
                    //Start Record Task
                    if (audioRECTask != null) {
                        // Cancelling with interruption stops a recording task that may still be
                        // running from before.
                        audioRECTask.cancel(true);
                        audioRECTask = null;
                    }
                    audioRECTask = new RecordAudioTask();
                    // The AudioRecordUtils instance is passed in so the task sets its file paths
                    // on the same object the listeners later read.
                    audioRECTask.execute(audioRecordUtils);
                }
            }
        });
//============ Spinner Voice Effects =======================
        final String[] effects = VoiceEffect.effects;
        voiceEffectsSpinner = findViewById(R.id.voiceEffectsSpinner);
        // The prompt appears as the title of the spinner's dialog-mode list.
        voiceEffectsSpinner.setPrompt(context.getResources().getString(R.string.message_voice_effects));
        SpinnerViewAdapter spinnerViewAdapter = new SpinnerViewAdapter(this, R.layout.effects_spinner_row, effects);
        voiceEffectsSpinner.setAdapter(spinnerViewAdapter);
        voiceEffectsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int itemPosition, long id) {
                // A selection reported again, or the reset to "You" that a seek bar's release
                // makes after setting pos to 0, starts no task. Also fires for the initial
                // selection when the layout is set up. audioRecordUtils is still null then, so no
                // task starts.
                boolean changed = itemPosition != pos;
                // pos is updated even when no task starts, so the next comparison uses the latest
                // selection.
                pos=itemPosition;
                if (changed && audioRecordUtils != null && !isMICRecording)
                {
                    try {
                        if (voiceChangeTask != null)
                        {
                            try
                            {
                                voiceChangeTask.cancel(true);
                                voiceChangeTask = null;
                                // A cancelled task may have been a pitch or speed task, so both
                                // gates are cleared to let the seek bars start new tasks.
                                pitchShiftingTask = speedShiftingTask = false;
                            }
                            catch (Exception e) {e.printStackTrace();}
                        }
                        voiceChangeTask = new VoiceChangeTask();
                        // The three arguments are file path, task type and value, which is the
                        // order and count VoiceChangeTask.doInBackground checks for.
                        voiceChangeTask.execute(audioRecordUtils.getRecordFilePath(), Type.EFFECT, pos);
                    }
                    catch (Exception e) {e.printStackTrace();}
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
//============ Pitch Seekbar =======================
        pitchSeekbar = findViewById(R.id.pitchSeekbar);
        pitchSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A release starts a task only when a recording exists and no pitch task is
                // running.
                if (audioRecordUtils != null && !pitchShiftingTask){
                    try
                    {
                        pos=0;
                        voiceEffectsSpinner.setSelection(0);
                        // Raised before the task is created so a second release while this task
                        // runs is ignored.
                        pitchShiftingTask=true;
                        //Pitch shifting from 0 to 2400 cent.
                        //Pitch base =1200 cent.
                        // Moves the 0..2400 progress so 1200 is zero: 300 becomes -900 cents, 1200
                        // becomes 0 and 2400 becomes +1200.
                        cent = seekBar.getProgress() - 1200;
                        if (voiceChangeTask != null)
                        {
                            try
                            {
                                voiceChangeTask.cancel(true);
                                voiceChangeTask = null;
                                // Only the speed gate is cleared, since the cancelled task may
                                // have been a speed task, while the pitch gate now belongs to the
                                // task started next.
                                speedShiftingTask = false;
                            }
                            catch (Exception e) {e.printStackTrace();}
                        }
                        voiceChangeTask = new VoiceChangeTask();
                        voiceChangeTask.execute(audioRecordUtils.getRecordFilePath(), Type.PITCH, cent);
                    }
                    catch (Exception e){e.printStackTrace();}
                }
            }
        });
//============ Pitch Reset Button =======================
        pitchSeekbarResetButton = findViewById(R.id.pitchSeekbarResetBtn);
        pitchSeekbarResetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Centers the thumb at 1200, which the release handler maps to 0 cents;
                // setProgress from code fires no tracking callback, so no pitch task starts.
                pitchSeekbar.setProgress(1200);
                if (audioRecordUtils != null) {
                    try {
                        // Playing the raw recording and clearing isEffectApplayed makes play, save
                        // and share use the unchanged file again.
                        outputFilePath = audioRecordUtils.getRecordFilePath();

                        isEffectApplayed = false;
                        playAudioFile(outputFilePath);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
//============ Speed Seekbar =======================
        speedSeekbar = findViewById(R.id.speedSeekbar);
        speedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A release starts a task only when a recording exists and no speed task is
                // running.
                if (audioRecordUtils != null && !speedShiftingTask){
                    try
                    {
                        pos=0;
                        voiceEffectsSpinner.setSelection(0);
                        speedShiftingTask=true;
                        //Maps seekbar progress to the speed value passed to the effect.
                        speed = (int) (seekBar.getProgress()/0.16+3500);
                        if (voiceChangeTask != null)
                        {
                            try
                            {
                                voiceChangeTask.cancel(true);
                                voiceChangeTask = null;
                                // Only the pitch gate is cleared here, for the same reason the
                                // pitch handler clears only the speed gate.
                                pitchShiftingTask = false;
                            }
                            catch (Exception e) {e.printStackTrace();}
                        }
                        voiceChangeTask = new VoiceChangeTask();
                        voiceChangeTask.execute(audioRecordUtils.getRecordFilePath(), Type.SPEED, speed);
                    }
                    catch (Exception e){e.printStackTrace();}
                }
            }
        });
//============ Speed Reset Button =======================
        speedSeekbarResetButton = findViewById(R.id.speedSeekbarResetBtn);
        speedSeekbarResetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setProgress from code fires no tracking callback, so this starts no speed task;
                // the raw recording is played instead.
                speedSeekbar.setProgress(1200);
                if (audioRecordUtils != null) {
                    try {
                        outputFilePath = audioRecordUtils.getRecordFilePath();
                        isEffectApplayed = false;
                        playAudioFile(outputFilePath);
                    }
                    catch (Exception e) {e.printStackTrace();}
                }
            }
        });
//============ Play Button =======================
        playButton = findViewById(R.id.mpPlayBtn);
        // Acts as a play and stop toggle; there is no pause step, so a second press stops and the
        // next press starts from the beginning.
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if (audioRecordUtils != null)
                {
                    try
                    {
                        String playFile = null;
                        // Chooses the processed file once an effect has been applied, otherwise
                        // the raw recording.
                        if (!isEffectApplayed) playFile = audioRecordUtils.getRecordFilePath();
                        else playFile = outputFilePath;
                        if (isPlay)
                        {
                            try {resetMediaPlayer();}
                            catch (Exception e) {e.printStackTrace();}
                        } else
                        {
                            try {playAudioFile(playFile);}
                            catch (Exception e) {e.printStackTrace();}
                        }
                    }
                    catch (Exception e) {e.printStackTrace();}
                }
            }
        });
//============ Save Button =======================
        saveButton = findViewById(R.id.mpSaveBtn);
        // Saves whichever file play would use, and reports the boolean result of saveRecordFile in
        // a toast.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if (audioRecordUtils != null) {
                    try
                    {
                        boolean isSave = false;
                        String sourcefile = null;
                        if (!isEffectApplayed) sourcefile = audioRecordUtils.getRecordFilePath();
                        else sourcefile = outputFilePath;
                        isSave = audioRecordUtils.saveRecordFile(sourcefile);

                        if (isSave) {
                            try{Toast.makeText(VoiceChanger.this, context.getResources().getString(R.string.message_file_saved), Toast.LENGTH_SHORT).show();}
                            catch (Resources.NotFoundException e) {e.printStackTrace();}
                        }
                        else {
                            try{Toast.makeText(VoiceChanger.this, context.getResources().getString(R.string.message_file_save_error), Toast.LENGTH_SHORT).show();}
                            catch (Resources.NotFoundException e) {e.printStackTrace();}
                        }
                    }
                    catch (Resources.NotFoundException e) {e.printStackTrace();}
                }
            }
        });

//============ Records Button =======================
        recordsButton = findViewById(R.id.mpRecordsBtn);
        recordsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passing true starts the ad chain with the first ad network; recordsClick falls
                // back to the second on failure.
                recordsClick(true);
            }
        });
//============ Share Button =======================
        shareButton = findViewById(R.id.mpShareBtn);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showShareWindow();
            }
        });
    }

    /**
     * Runs on every return to the screen, but VersionData.isShownUpdateDialog is set once the
     * dialog shows, so it is offered at most once while that flag stays set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(AdsConfig.isUpdateAvailable && !VersionData.isShownUpdateDialog)
        {
            showUpdateDialog();
        }
    }

    /**
     * Opens the records screen, behind an interstitial ad when the device is online; with true it
     * uses the first ad network, and a load failure calls back with false to try the second, whose
     * hidden or not-displayed callbacks both open the screen.
     */
    private void recordsClick(boolean isAdmobAdsLoad)
    {
        if(ConnectivityChangeReceiver.isConnected())
        {
            if(isAdmobAdsLoad)
            {
                AdsConfig.setAdmobInterstitial(new AdListener(){
                    @Override
                    public void onAdFailedToLoad(int i) {
                        // Calling with false takes the other branch, so the fallback happens once
                        // and does not recurse again.
                        recordsClick(false);
                    }
                    @Override
                    public void onAdClosed() {
                        // The records screen opens only after the ad is closed.
                        startActivity(new Intent(getApplicationContext(), RecordsWindow.class));
                    }
                });
            }
            else
                AdsConfig.setStartAppInterstitialAds(VoiceChanger.this, StartAppAd.AdMode.AUTOMATIC, new AdDisplayListener(){
                    @Override
                    public void adHidden(Ad ad) {
                        startActivity(new Intent(getApplicationContext(), RecordsWindow.class));
                    }
                    @Override
                    public void adDisplayed(Ad ad) {}
                    @Override
                    public void adClicked(Ad ad) {}
                    @Override
                    public void adNotDisplayed(Ad ad) {
                        startActivity(new Intent(getApplicationContext(), RecordsWindow.class));
                    }
                });
        }
        else
            startActivity(new Intent(getApplicationContext(), RecordsWindow.class));
    }

    /**
     * Inflates the menu holding the about, rate and exit entries handled in onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_about:
                showAboutWindow();
                return true;
            case R.id.menu_rateus:
                // Opens the app's store page through any app that handles a view intent.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.valvalio.voicechanger.audioeffects.jd8")));
                return true;
            case R.id.menu_exit:
                finish();
                // The process is ended right after finish, so nothing else in the app keeps
                // running.
                System.exit(0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds the record context menu entries to any view registered for a context menu.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.rec_context_menu, menu);
    }

	/**
	 * Tears down playback, processing and recording and deletes the current recording whenever the
	 * screen leaves view.
	 */
	@Override
	protected void onStop() {
		super.onStop();
//------ Reset MediaPlayer -------------------------------------------------------------
        resetMediaPlayer();
//------ Stop Voice Change Task --------------------------------------------------------
        if (voiceChangeTask != null)
        {
            try
            {
                voiceChangeTask.cancel(true);
                voiceChangeTask = null;
                pitchShiftingTask = speedShiftingTask = false;
            }
            catch (Exception e) {e.printStackTrace();}
        }
//------ Reset Record Button & Time ----------------------------------------------------
        isMICRecording = false;
        audioRECTime = 0;
        audioRECTimeLabel.setText("00:00");
        audioRECButton.setImageResource(R.drawable.button_rec);
//------ Stop Audio Record Task --------------------------------------------------------
        if (audioRECTask != null)
        {
            try
            {
                audioRECTask.cancel(true);
                audioRECTask = null;
            }
            catch (Exception e) {e.printStackTrace();}
        }
//------ Delete Record File ------------------------------------------------------------
        if (audioRecordUtils != null)
        {
            try {audioRecordUtils.deleteRecordFile(audioRecordUtils.getRecordFilePath());}
            catch (Exception e) {e.printStackTrace();}
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * True only when external storage reports the mounted state.
     */
    public static boolean isSDCardAvailable()
    {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) return true;
        return false;
    }

    /**
     * Plays a file from its start, replacing any earlier player; a null path, one shorter than
     * four characters or a file that does not exist is ignored without a message.
     */
    private void playAudioFile(String file)
    {
        if (file != null && file.length() >= 4)
        {
            if (new File(file).exists())
            {
                // The old player is stopped and released first so only one MediaPlayer holds audio
                // resources.
                resetMediaPlayer();//Stop Play and Recycle
                mediaPlayer = new MediaPlayer();
                // On natural end the state flags are cleared and the play icon returns.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        isPlay = false;
                        isPause = false;
                        showPlayButton(true);
                    }
                });
                try
                {
                    // With external storage mounted the path is handed straight to the player;
                    // otherwise the file is opened and its descriptor passed.
                    if (isSDCardAvailable())
                    {
                        try {mediaPlayer.setDataSource(file);}
                        catch (IOException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                        {
                        // The platform lets a descriptor be closed once setDataSource returns, so
                        // try-with-resources closes the stream right after.
                        try (FileInputStream stream = new FileInputStream(file)) {mediaPlayer.setDataSource(stream.getFD());}
                        catch (IOException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    // Synchronous prepare blocks the calling thread until the file is ready; if
                    // setDataSource failed above, this throws and the outer catch leaves the flags
                    // and icon unchanged.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    isPlay = true;
                    isPause = false;
                    showPlayButton(false);
                } catch (Exception e){e.printStackTrace();}
            }
        }
    }

    /**
     * Stops and releases the player if there is one, then clears both playback flags and shows the
     * play icon in every case.
     */
    private void resetMediaPlayer()
    {
        if (mediaPlayer != null)
        {
            try
            {
                // stop throws IllegalStateException in some player states, so the catch still
                // releases the player and drops the reference.
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            catch (IllegalStateException e) {e.printStackTrace(); mediaPlayer.release(); mediaPlayer = null;}
        }
        isPlay = false;
        isPause = false;
        showPlayButton(true);
    }

    /**
     * Swaps the play button between its play and pause icons; posting through runOnUiThread lets
     * the completion listener and background callers use it, and on the UI thread it runs at once.
     */
    private void showPlayButton(final boolean show)
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (show)
                {
                    try {playButton.setImageResource(R.drawable.button_play);}
                    catch (Exception e) {e.printStackTrace();}
                }
                else
                    {
                    try {playButton.setImageResource(R.drawable.button_pause);}
                    catch (Exception e) {e.printStackTrace();}
                }
            }
        });
    }

    /**
     * Disables every control that could read or replace the recording while recording is in
     * progress.
     */
    private void disableButtons()
    {
        voiceEffectsSpinner.setEnabled(false);
        pitchSeekbar.setEnabled(false);
        pitchSeekbarResetButton.setEnabled(false);
        speedSeekbar.setEnabled(false);
        speedSeekbarResetButton.setEnabled(false);
        playButton.setEnabled(false);
        saveButton.setEnabled(false);
        recordsButton.setEnabled(false);
        shareButton.setEnabled(false);
    }

    /**
     * Mirror of disableButtons, called by the timer thread's UI runnable once the WAV file is
     * written.
     */
    private void enableButtons()
    {
        voiceEffectsSpinner.setEnabled(true);
        pitchSeekbar.setEnabled(true);
        pitchSeekbarResetButton.setEnabled(true);
        speedSeekbar.setEnabled(true);
        speedSeekbarResetButton.setEnabled(true);
        playButton.setEnabled(true);
        saveButton.setEnabled(true);
        recordsButton.setEnabled(true);
        shareButton.setEnabled(true);
    }

    /**
     * Opens a share chooser with a subject and message, attaching the current audio file only when
     * a recording exists.
     */
    public void showShareWindow()
    {
        String subject = null;
        String message = null;
        try
        {
            subject = getResources().getString(R.string.share_title);
            message = getResources().getString(R.string.share_message) + " https://play.google.com/store/apps/details?id=com.valvalio.voicechanger.audioeffects.jd8";
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/wav");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);

            Uri uri;
            if (audioRecordUtils != null)
            {
                String filePath = "";
                // From API 24 a file URI passed to another app throws, so a content URI from the
                // FileProvider is used with a read grant; the authority has to match the provider
                // the app declares.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (!isEffectApplayed) filePath = audioRecordUtils.getRecordFilePath();
                    else filePath = outputFilePath;
                    uri = FileProvider.getUriForFile(this, "com.valvalio.voicechanger.audioeffects.jd8.fileprovider", new File(filePath));
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                else
                {
                    if (!isEffectApplayed)
                        filePath = audioRecordUtils.getRecordFilePath();
                    else filePath = outputFilePath;
                    // Before API 24 a plain file URI is accepted.
                    uri = Uri.fromFile(new File(filePath));
                }

                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                System.out.println("======uri==="+uri);
            }

            // Any failure building the intent is caught and printed, so no chooser appears.
            startActivity(Intent.createChooser(shareIntent, getString(R.string.app_name)));
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("======Exception==="+e.getMessage());
        }
    }

    /**
     * Shows a cancelable about dialog whose logo opens the site URL from resources.
     */
    public void showAboutWindow()
    {
        final Dialog dialog = new Dialog(VoiceChanger.this);
        dialog.setContentView(R.layout.about_window);
        dialog.setCancelable(true);
        dialog.setTitle(context.getResources().getString(R.string.about_title));
        final TextView text_version = dialog.findViewById(R.id.tvversion);
        // The shown version is a fixed text, not read from the package.
        text_version.setText("1.0");
        dialog.findViewById(R.id.about_logo).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.about_site_url))));
            }
        });
        dialog.show();
    }

    /**
     * Posts work to the main thread from any thread; needs UIHandler from onCreate.
     */
    public static void runOnUI(Runnable action)
    {
        UIHandler.post(action);
    }

    /**
     * Called by the timer thread once per second and posts the label update to the UI thread; the
     * isMICRecording check runs when the post executes, so a tick queued just before stopping
     * changes nothing.
     */
    public synchronized void recTimerUpdateUITask()
    {
        runOnUI(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (isMICRecording)
                    {
                        try
                        {
                            // calculating minutes and seconds
                            int min = audioRECTime / 60;
                            // For example 75 seconds gives min 1 and sec 75 - 60 = 15, shown as
                            // 01:15; 5 seconds shows 00:05, and from 600 seconds the minutes print
                            // unpadded as 10:00.
                            int sec = audioRECTime;
                            try
                            {
                                // keep only the seconds within the current minute
                                if (min > 0) sec = sec - (60 * min);
                            }
                            catch (Exception e) {e.printStackTrace();}
                            audioRECTimeLabel.setText(((min < 10) ? "0" : "")+min+":"+((sec >= 10) ? "" : "0")+sec);
                        }
                        catch (Exception e) {e.printStackTrace();}
                    }
                }
                catch (Exception e) {e.printStackTrace();}
            }
        });
    }

    /**
     * Fetches the home ad data each time the screen starts; on success the JSON is parsed and
     * cached, and on failure or when offline the cached copy is read instead.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if(ConnectivityChangeReceiver.isConnected())
        {
            Call<ResponseBody> call = ApiClient.getClient().create(ApiInterface.class).getHomeAdsData(getPackageName());
            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // A response with no body leaves homeAdsData and the cache untouched and
                        // does not read the cached copy.
                        if(response.body()!=null) {
                            String json = response.body().string();
                            UpdateUtils.homeAdsData = new Gson().fromJson(json, HomeAdsData.class);
                            if (UpdateUtils.homeAdsData != null) {
                                arrangeHomeAdsData();
                                // The raw JSON is written to the cache file only after it parsed
                                // to a non-null object.
                                FileUtil.saveFileToSdCard(FileUtil.getHomeAdFile(VoiceChanger.this), json);
                            }
                            else
                                checkAdsInLocal();
                        }
                    } catch (Exception e) {e.printStackTrace(); checkAdsInLocal();}
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    try { t.printStackTrace();}catch (Exception e){}
                    checkAdsInLocal();
                }
            });
        }
        else checkAdsInLocal();
    }

    /**
     * Reads the cached ad JSON line by line and parses it into homeAdsData; a missing cache file
     * is caught and leaves the previous data in place.
     */
    private void checkAdsInLocal()
    {
        BufferedReader bufferedReaderdata = null;
        String json = null;
        String line;
        try
        {
            bufferedReaderdata = new BufferedReader(new FileReader(FileUtil.getHomeAdFile(this)));
            StringBuilder builder = new StringBuilder();
            try {line = bufferedReaderdata.readLine();} catch (IOException e) {line = null; e.printStackTrace();}
            while (line != null)
            {
                // Lines are rejoined with a newline, which JSON parsing treats as whitespace.
                builder.append(line).append("\n");
                try {line = bufferedReaderdata.readLine();}catch (IOException e){e.printStackTrace();}
            }
            json = builder.toString();
            UpdateUtils.homeAdsData = new Gson().fromJson(json, HomeAdsData.class);
            if (UpdateUtils.homeAdsData != null) arrangeHomeAdsData();
        }
        catch (FileNotFoundException e) {e.printStackTrace();}
        finally
        {
            // The reader is closed in finally whether parsing succeeded or not.
            try {if (bufferedReaderdata != null) bufferedReaderdata.close();} catch (IOException e){e.printStackTrace();}
        }
    }

    /**
     * Copies the full-screen ad list into UpdateUtils.fullAdData only when it is non-null and
     * non-empty, so an empty list keeps any earlier value; onBackPressed uses that value to choose
     * the exit dialog.
     */
    private void arrangeHomeAdsData()
    {
        if (UpdateUtils.homeAdsData.getFullAdsSubList() !=null && UpdateUtils.homeAdsData.getFullAdsSubList().size()!=0)
        {
            UpdateUtils.fullAdData = UpdateUtils.homeAdsData.getFullAdsSubList();
        }
    }

    /**
     * Builds an update dialog whose positive button hands off to RequestUtils.selectRateUs and
     * whose negative button only dismisses it.
     */
    private void showUpdateDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New Version "+ AdsConfig.versionCode +" Available");
        builder.setMessage(getResources().getString(R.string.getUpdateData));
        builder.setPositiveButton("Update", (dialog, which) -> {
            if (alertDialog != null) alertDialog.dismiss();
            RequestUtils.selectRateUs(localActivity, getPackageName());
        });
        builder.setNegativeButton("No Thanks", (dialog, which) -> {
            if (alertDialog != null) alertDialog.dismiss();
        });
        try
        {
            alertDialog = builder.create();
            runOnUiThread(() -> {
                if (alertDialog != null) {
                    alertDialog.show();
                    // The flag is set only once the dialog has actually been shown, which is what
                    // onResume checks.
                    VersionData.isShownUpdateDialog = true;
                }
            });
        }
        catch (Exception e) { e.printStackTrace();}
    }

    /**
     * With a network connection and full-screen ad data loaded, back opens the exit dialog;
     * otherwise the app closes its task stack and ends the process.
     */
    @Override
    public void onBackPressed() {
        if(ConnectivityChangeReceiver.isConnected() && UpdateUtils.fullAdData != null)
        {
            new ExitAppDialog(this).show();
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // finishAffinity exists from API 16, so older versions go straight to System.exit.
                finishAffinity();
            }
            System.exit(0);
        }
    }

    /**
     * Records 16-bit mono PCM at 8000 Hz into a temporary raw file in the background, then wraps
     * it as a WAV file at the recording path and deletes the raw file, while a separate timer
     * thread counts seconds.
     */
    private class RecordAudioTask extends AsyncTask<AudioRecordUtils, Double, Void>
    {
        final String AUDIO_RECORD_FOLDER = "VoiceChangerBlack";
        final String AUDIO_RECORD_FILE = "input";
        final String AUDIO_RECORD_TEMP_FILE = "record_temp.raw";
        final byte AUDIO_RECORD_BITS_PER_SAMPLE = 16;
        final int AUDIO_RECORD_SAMPLE_RATE = 8000;
        final int AUDIO_RECORD_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
        final int AUDIO_RECORD_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

        private Thread recordTimerThread = null;
        /**
         * Ticks once a second while recording, then waits for the recording to finish before
         * handing control back to the UI.
         */
        private Runnable recordTimerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Ends when isMICRecording is cleared, the thread is interrupted or the task is
                // cancelled.
                while (isMICRecording && !Thread.currentThread().isInterrupted())
                {
                    try
                    {
                        Thread.sleep(1000);
                        if (!isCancelled())
                        {
                            // Counts only completed one-second sleeps, so a stop mid-second does
                            // not add the partial second.
                            audioRECTime++;
                            recTimerUpdateUITask();
                        }
                        else break;
                    }
                    catch (InterruptedException e)
                    {
                        // Restores the interrupt flag the sleep cleared, so the loop condition
                        // sees it and exits.
                        Thread.currentThread().interrupt();
                    }
                }
                audioRECTime = 0;
                // Waits until the record loop has written the WAV file, which can take longer
                // than the timer's last sleep.
                try { get(); } catch (Exception e) { e.printStackTrace(); }
                // A cancelled task, as from onStop or a new recording, skips the re-enable and
                // playback.
                if (!isCancelled())
                {
                    runOnUI(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // If a new recording has begun by the time this runs, the controls
                            // stay disabled and nothing plays.
                            if (!isMICRecording)
                            {
                                enableButtons();
                                if (audioRecordUtils != null)
                                {
                                    isPlay = false;
                                    isPause = false;
                                    // Plays the finished recording once its WAV file exists.
                                    playAudioFile(audioRecordUtils.getRecordFilePath());
                                }
                            }
                        }
                    });
                }
            }
        };


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(getApplicationContext(), context.getResources().getText(R.string.message_file_recording), Toast.LENGTH_LONG).show();
        }

        @Override
        protected Void doInBackground(AudioRecordUtils... recordUtils) {
            try
            {
                if (recordUtils.length == 0)
                {
                    return null;
                }
                AudioRecordUtils currentRecordUtils = recordUtils[0];
                // The final WAV path is stored on the shared instance before recording so
                // listeners and onStop can find and delete it.
                currentRecordUtils.setRecordFilePath(currentRecordUtils.getRecordFilePath(AUDIO_RECORD_FOLDER, AUDIO_RECORD_FILE));

                // getMinBufferSize returns bytes, and a short array of that length holds twice as
                // many bytes; each read fills up to that many samples.
                int recordBufferSize = AudioRecord.getMinBufferSize(AUDIO_RECORD_SAMPLE_RATE, AUDIO_RECORD_CHANNELS, AUDIO_RECORD_AUDIO_ENCODING);
                short[] recorderBuffer = new short[recordBufferSize];

                FileOutputStream fileOutputStream = new FileOutputStream(currentRecordUtils.getTempRecordFilePath(AUDIO_RECORD_FOLDER, AUDIO_RECORD_TEMP_FILE));

                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_RECORD_SAMPLE_RATE, AUDIO_RECORD_CHANNELS, AUDIO_RECORD_AUDIO_ENCODING, recordBufferSize);

//======== Start Timer ================================
                if (recordTimerThread != null)
                {
                    try
                    {
                        audioRECTime = 0;
                        recordTimerThread.interrupt();
                        recordTimerThread = null;
                    } catch (Exception e) {e.printStackTrace();}
                }
                // The timer runs on its own thread because this background thread is blocked in
                // the read loop.
                recordTimerThread = new Thread(recordTimerRunnable);
                recordTimerThread.start();
//======= Record Time =================================
                audioRecord.startRecording();
                // Stops when isMICRecording is cleared or the task is cancelled.
                while (isMICRecording && !isCancelled())
                {
                    int samplesRead = audioRecord.read(recorderBuffer, 0, recordBufferSize);
                    // A read that returns ERROR_INVALID_OPERATION writes nothing; otherwise only
                    // the samples actually read are converted and appended.
                    if (samplesRead != AudioRecord.ERROR_INVALID_OPERATION)
                    {
                        try { fileOutputStream.write(WAVUtils.shortToByte(recorderBuffer, samplesRead)); }
                        catch (IOException e){ e.printStackTrace(); }
                    }
                }
                // The recorder is stopped and released and the raw file closed before conversion,
                // so the WAV copy reads a complete file.
                audioRecord.stop();
                audioRecord.release();
                fileOutputStream.close();
//======= Create WAV file & delete temp ===============
                WAVUtils.copyWAVFile(currentRecordUtils.getTempFilePath(), currentRecordUtils.getRecordFilePath()
                        , AUDIO_RECORD_SAMPLE_RATE, AUDIO_RECORD_BITS_PER_SAMPLE, recordBufferSize);
                currentRecordUtils.deleteRecordFile(currentRecordUtils.getTempFilePath());
            } catch (Exception error) { error.printStackTrace(); }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
        }
    }

    /**
     * Applies a voice effect, pitch shift or speed change to a file in the background behind an
     * indeterminate progress dialog, then plays the returned file.
     */
    private class VoiceChangeTask extends AsyncTask<Object, Double, Object>
    {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
            progressDialog = new ProgressDialog(VoiceChanger.this);
            progressDialog.setTitle(context.getResources().getString(R.string.message_wait));
            progressDialog.setMessage(context.getResources().getString(R.string.message_file_processing));
            // Back dismisses the dialog, but nothing here cancels the task, which keeps running.
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            try
            {
                if (params != null && params.length == 3)// 0:file,1:type,2:value
                {
                    String inputFile = String.valueOf(params[0]);
                    Type type = (Type) params[1];
                    if (type == Type.EFFECT)
                    {
                        Integer effectId = (Integer) params[2];
                        if (effectId != null && effectId >= 0)
                        {
                            // The effect index picks a name from VoiceEffect.effects, so an index
                            // outside the array throws and is caught, giving null.
                            VoiceEffect voiceEffect = new VoiceEffect(inputFile, type, VoiceEffect.effects[effectId], VoiceChanger.this);
                            String outputFile = voiceEffect.getOutputFile();
                            // Set on the background thread as soon as a file exists, before
                            // onPostExecute stores the path on the UI thread.
                            isEffectApplayed = true;
                            return outputFile;
                        }
                    }
                    else if (type == Type.PITCH)
                    {
                        Integer pitch = (Integer) params[2];
                        if (pitch != null)
                        {
                            VoiceEffect voiceEffect = new VoiceEffect(inputFile, type, pitch, VoiceChanger.this);
                            String outputFile = voiceEffect.getOutputFile();
                            isEffectApplayed = true;
                            // pitchShiftingTask is cleared here, after a PITCH task has
                            // produced a file, or where another task cancels this one; until
                            // then, pitch seekbar releases start no new task.
                            pitchShiftingTask = false;
                            return outputFile;
                        }
                    }
                    else if (type == Type.SPEED)
                    {
                        Integer speed = (Integer) params[2];
                        if (speed != null)
                        {
                            VoiceEffect voiceEffect = new VoiceEffect(inputFile, type, speed, VoiceChanger.this);
                            String outputFile = voiceEffect.getOutputFile();
                            isEffectApplayed = true;
                            // speedShiftingTask is cleared here, after a SPEED task has
                            // produced a file, or where another task cancels this one; until
                            // then, speed seekbar releases start no new task.
                            speedShiftingTask = false;
                            return outputFile;
                        }
                    }
                }
            }
            catch (Exception e) { e.printStackTrace(); }
            return null;
        }

        /**
         * On the UI thread, stores and plays the returned path, then dismisses the dialog in
         * either case.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            if (result != null)
            {
                try
                {
                    outputFilePath = (String) result;
                    playAudioFile(outputFilePath);
                }
                catch (Exception error) { error.printStackTrace(); }
            }
            if (progressDialog != null) { try { progressDialog.dismiss(); progressDialog = null; } catch (Exception e) { e.printStackTrace(); } }
        }

        @Override
        protected void onCancelled(Object result)
        {
            // A cancelled task gets no onPostExecute, so its dialog is dismissed here.
            if (progressDialog != null) { try { progressDialog.dismiss(); progressDialog = null; } catch (Exception e) { e.printStackTrace(); } }
        }
    }
}
