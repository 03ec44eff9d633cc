/*
 * Lists the saved recordings, plays one at a time with taps that pause and resume it, and deletes
 * a recording after a long-press confirmation. A single MediaPlayer is shared by all rows, and
 * mediaPlayerPosition records which row it holds, with -1 meaning none. The click handler uses
 * that index with isPlaying() and mediaPlayerIsPause to tell a pause or resume tap from a tap that
 * must start a new player. Deletion shifts the index so it stays on the same recording. Around the
 * list, a pulsing ad icon moves through the circle ads on each resume and click, a banner falls
 * back through three providers on load errors, and onStop empties the banner and releases the
 * player.
 */
package com.valvalio.voicechanger.audioeffects.jd8;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.adsconfig.AdsConfig;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.receiver.ConnectivityChangeReceiver;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.utils.RequestUtils;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.utils.UpdateUtils;
import com.valvalio.voicechanger.audioeffects.jd8.audio.AudioRecordUtils;
import com.valvalio.voicechanger.audioeffects.jd8.views.RecordsListViewAdapter;
import com.valvalio.voicechanger.audioeffects.jd8.views.RecordsListViewItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class RecordsWindow extends Activity implements View.OnClickListener {
    /**
     * Set to this in onCreate and used as the context for Glide and for the link opened by the ad
     * icon.
     */
    private RecordsWindow localActivity;
    /**
     * The one player shared by every row; null until the first tap starts a recording and again
     * after onStop releases it.
     */
    private MediaPlayer mediaPlayer = null;
    private RelativeLayout llAdView;
    private ImageView imgAd;

    /**
     * True only while the recording at mediaPlayerPosition was paused by a tap; with isPlaying()
     * it picks the pause or the resume branch.
     */
    private boolean mediaPlayerIsPause = false;
    private boolean mediaPlayerIsPlay = false;
    /**
     * Row index of the loaded recording, or -1 for none. List positions start at 0, so -1 never
     * equals a tap and the start branch runs before mediaPlayer is ever dereferenced while null.
     */
    private int mediaPlayerPosition = -1;
    private RelativeLayout adView;

    @SuppressLint("WrongConstant")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to come before setContentView, because Android throws if a window feature is
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.records_window);
        localActivity = this;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final TextView windowMessage = findViewById(R.id.window_empty_message);
        final ListView recordsListView = findViewById(R.id.recordsListView);
        // The adapter is built on this same list, so removing an item here and calling
        // notifyDataSetChanged is what updates the rows.
        final List < RecordsListViewItem > recordsItems = AudioRecordUtils.readSavedRecords(getApplicationContext());
        final RecordsListViewAdapter recordsArrayAdapter = new RecordsListViewAdapter(getApplicationContext(), recordsItems);
        recordsListView.setAdapter(recordsArrayAdapter);
        recordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView < ? > parent, final View view, final int position, final long id) {
                String filePath = recordsItems.get(position).getFilePath();
                if (filePath != null && filePath.length() > 0) {
                    try {
                        // A tap on the row that is playing and not paused pauses it and switches
                        // only that row's icon back to play.
                        if (position == mediaPlayerPosition && mediaPlayer.isPlaying() && !mediaPlayerIsPause) {
                            try {
                                mediaPlayerIsPause = true;
                                mediaPlayer.pause();
                                ((ImageButton)(view.findViewById(R.id.item_play))).setImageResource(R.drawable.ic_action_play);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        } else if (position == mediaPlayerPosition && !mediaPlayer.isPlaying() && mediaPlayerIsPause) {
                            try {
                                mediaPlayerIsPause = false;
                                mediaPlayer.start();
                                ((ImageButton)(view.findViewById(R.id.item_play))).setImageResource(R.drawable.ic_action_pause);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any other tap starts the tapped recording: a different row, or the
                            // same row after playback ended and the index went back to -1. Every
                            // row's flag and icon are reset first, with the tapped row showing
                            // pause, and each row's failure is caught so the loop goes on to the
                            // rest.
                            for (int i = 0; i < recordsItems.size(); i++) {
                                if (i == position) {
                                    try {
                                        recordsItems.get(i).setPlay(true);
                                        ((ImageButton)(getViewByPosition(i, recordsListView).findViewById(R.id.item_play))).setImageResource(R.drawable.ic_action_pause);
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        recordsItems.get(i).setPlay(false);
                                        ((ImageButton)(getViewByPosition(i, recordsListView).findViewById(R.id.item_play))).setImageResource(R.drawable.ic_action_play);
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // The old player is stopped and released before a new one is made, so
                            // only one recording plays at a time.
                            if (mediaPlayer != null) {
                                try {
                                    mediaPlayerIsPlay = false;
                                    mediaPlayerIsPause = false;
                                    mediaPlayerPosition = -1;
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                    mediaPlayer.release();
                                }
                            }
                            mediaPlayer = new MediaPlayer();
                            // When a recording ends on its own, the index goes back to -1 so the
                            // next tap on that row starts it again. Only the tapped row's view
                            // gets its play icon back.
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    mediaPlayerIsPlay = false;
                                    mediaPlayerIsPause = false;
                                    mediaPlayerPosition = -1;
                                    ((ImageButton)(view.findViewById(R.id.item_play))).setImageResource(R.drawable.ic_action_play);
                                    for (RecordsListViewItem item:recordsItems) {
                                        try {
                                            item.setPlay(false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            try {
                                // With an SD card the path is passed as it is. Otherwise the file
                                // is opened and its descriptor passed; closing that stream right
                                // after setDataSource returns is allowed, since the player keeps
                                // its own reference.
                                if (VoiceChanger.isSDCardAvailable()) {
                                    try {
                                        mediaPlayer.setDataSource(filePath);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try (FileInputStream stream = new FileInputStream(filePath)) {
                                        mediaPlayer.setDataSource(stream.getFD());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // prepare runs synchronously. If setDataSource failed above, it
                                // throws and the catch below leaves the index at -1 and the flags
                                // false, so the next tap starts over.
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                                mediaPlayerIsPlay = true;
                                mediaPlayerIsPause = false;
                                // The index is stored only after start succeeds, so it never
                                // points at a player that failed to start.
                                mediaPlayerPosition = position;
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        recordsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView < ? > parent, final View view, final int position, final long id) {
                // The dialog is built on the activity itself rather than the application context,
                // because showing a dialog needs an activity window.
                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(RecordsWindow.this);
                LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
                View promptView = layoutInflater.inflate(R.layout.prompt_window, null);
                alertDialogBuilderUserInput.setView(promptView);
                final AlertDialog alertDialog = alertDialogBuilderUserInput.create();
                alertDialog.show();
                TextView windowTitle = promptView.findViewById(R.id.window_title);
                windowTitle.setText(getApplicationContext().getResources().getString(R.string.message_file_delete));
                promptView.findViewById(R.id.yesBtn).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String filePath = recordsItems.get(position).getFilePath();
                        File file = new File(filePath);
                        file.delete();
                        // For example, deleting row 1 while row 3 is loaded makes the loaded
                        // recording row 2.
                        recordsItems.remove(position);
                        // The loaded recording's row moves up with the rows after it; a deleted
                        // one is no longer on the list.
                        if (position < mediaPlayerPosition) mediaPlayerPosition--;
                        else if (position == mediaPlayerPosition) mediaPlayerPosition = -1;
                        recordsArrayAdapter.notifyDataSetChanged();
                        alertDialog.dismiss();
                        // Rows can only be removed on this screen, so once the last one is deleted
                        // the empty message stays visible.
                        if (recordsItems.size() == 0) {
                            windowMessage.setVisibility(View.VISIBLE);
                        }
                    }
                });
                promptView.findViewById(R.id.noBtn).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                // Returning true consumes the long press, so lifting the finger delivers no item
                // click to the row.
                return true;
            }
        });
        // Covers the case where there are no saved recordings when the screen opens.
        if (recordsItems.size() == 0) {
            try {
                windowMessage.setVisibility(View.VISIBLE);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // Each animation starts the other from its end callback, so the pair keeps alternating for
        // as long as the screen lives.
        final Animation zoomOutImgAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_out_img_animation);
        final Animation zoomInImgAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_img_animation);
        llAdView = findViewById(R.id.llAdView);
        imgAd = findViewById(R.id.imgAd);
        // Taps on the icon go to onClick, which opens the link of the current ad.
        imgAd.setOnClickListener(this);
        // Zoom in and out alternately so the ad icon keeps pulsing.
        llAdView.startAnimation(zoomInImgAnimation);
        zoomInImgAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                llAdView.startAnimation(zoomOutImgAnimation);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        zoomOutImgAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                llAdView.startAnimation(zoomInImgAnimation);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The banner container is looked up on every start. Offline, it is hidden, and any
            // exception here is swallowed so the screen still opens.
            adView = findViewById(R.id.adView);
            if (ConnectivityChangeReceiver.isConnected()) {
                // Starts the fallback chain with the Facebook banner.
                loadBannerAd(true, false);
            } else {
                adView.setVisibility(View.GONE);
            }
        } catch(Exception e) {}
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgAd) {
            // Opens the link of the ad at the current index and then advances it, wrapping at the
            // list size. With three ads, index 2 becomes 3 and resets to 0. The index is static in
            // AdsConfig, so all screens share it.
            RequestUtils.selectRateUs(localActivity, UpdateUtils.homeAdsData.getAdvDetailCircleAds().get(AdsConfig.blinkAdsIndex).getAppLink());
            AdsConfig.blinkAdsIndex++;
            if (AdsConfig.blinkAdsIndex == UpdateUtils.homeAdsData.getAdvDetailCircleAds().size())
                AdsConfig.blinkAdsIndex = 0;
        }
    }

    /**
     * The index is advanced before the icon is shown, so each resume shows the ad after the last
     * one shown. For example, an index of 0 displays ad 1.
     */
    private void showBlinkingAds() {
        AdsConfig.blinkAdsIndex++;
        if (AdsConfig.blinkAdsIndex == UpdateUtils.homeAdsData.getAdvDetailCircleAds().size())
            AdsConfig.blinkAdsIndex = 0;
        llAdView.setVisibility(View.VISIBLE);
        // The ad's icon name is appended to a fixed base address, and Glide loads the result into
        // imgAd.
        String img = "http://ads.example/" + UpdateUtils.homeAdsData.getAdvDetailCircleAds().get(AdsConfig.blinkAdsIndex).getAppIcon();
        Glide.with(localActivity).load(img).into(imgAd);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The icon is shown only when there is a connection and at least one circle ad; in any
            // other case it is hidden.
            if (ConnectivityChangeReceiver.isConnected() && UpdateUtils.homeAdsData != null && UpdateUtils.homeAdsData.getAdvDetailCircleAds() != null && UpdateUtils.homeAdsData.getAdvDetailCircleAds().size() != 0) {
                showBlinkingAds();
            } else {
                llAdView.setVisibility(View.GONE);
            }
        } catch(Exception e) {}
    }

    /**
     * Tries Facebook first, then AdMob, then the third AdsConfig banner. Each failure callback
     * calls this method again with the next flags: (true, false), then (false, true), then (false,
     * false). The admob flag is read only when facebook is false. An exception while adding a
     * banner hides the container.
     */
    private void loadBannerAd(boolean facebook, final boolean admob) {
        try {
            if (facebook) {
                adView.addView(AdsConfig.setFbBanner(this, new AdListener() {
                    public void onError(Ad ad, AdError error) {
                        loadBannerAd(false, true);
                    }
                    public void onAdLoaded(Ad ad) {}
                    public void onAdClicked(Ad ad) {}
                    public void onLoggingImpression(Ad ad) {}
                }));
            } else if (admob) {
                adView.addView(AdsConfig.setAdmobBanner(this, new com.google.android.gms.ads.AdListener() {
                    public void onAdFailedToLoad(int error) {
                        loadBannerAd(false, false);
                    }
                }));
            } else {
                adView.addView(AdsConfig.setStartAppBanner(this));
            }
        } catch(Exception e) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Rows on screen return their live child view, and positions off screen get a new, detached
     * view from the adapter. For example, with the first visible position 5 and four children,
     * positions 5 to 8 are visible and position 7 maps to child 2.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Emptying the container here keeps the next onStart from stacking a second banner on top
        // of the first.
        try { adView.removeAllViews(); } catch(Exception e) {}
        // Leaving the screen resets all playback state, so on return the first tap starts a
        // recording from the beginning.
        mediaPlayerIsPlay = false;
        mediaPlayerIsPause = false;
        mediaPlayerPosition = -1;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch(IllegalStateException e) { e.printStackTrace(); mediaPlayer.release(); mediaPlayer = null; }
        }
    }
}
