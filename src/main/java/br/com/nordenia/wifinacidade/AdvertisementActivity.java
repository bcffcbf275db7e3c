/*
 * Plays an ad video chosen by a token, then reports the completed viewing to the server. onCreate
 * builds an ExoPlayer whose progressive source uses a URL carrying the token from the launching
 * intent, and registers this activity for player events. When playback reaches the ended state, a
 * WebServiceTask sends the token; a successful reply opens the returned URL in a browser and
 * closes the screen. A playback error or the close button ends the activity without reporting, and
 * the lifecycle callbacks pause, resume and release the player.
 */
package br.com.nordenia.wifinacidade;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.nordenia.androidframework.app.MessageListener;
import br.com.nordenia.androidframework.dao.WebService;
import br.com.nordenia.androidframework.dao.WebServiceTask;
import br.com.nordenia.androidframework.util.AndroidUtil;
import br.com.nordenia.wifinacidade.dao.WCWebService;
import br.com.nordenia.wifinacidade.util.Common;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class AdvertisementActivity extends LoadingActivity implements View.OnClickListener
        , WebServiceTask.ResultListener, Player.EventListener {

    /**
     * Intent extra key for the ad token; the same key also names the token in the report request's
     * params.
     */
    static final String EXTRA_TOKEN = "token";

    /**
     * Stays null until the video ends, and the ended-state check relies on it to send the report
     * only once.
     */
    private WebServiceTask   mServiceTask;
    private String           mToken;
    private SimpleExoPlayer  mPlayer;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token selects which video is streamed and is sent back in the report.
        mToken             = getIntent().getStringExtra(EXTRA_TOKEN);
        // The data source factory tags its HTTP requests with a user agent that ExoPlayer's Util
        // builds from the WnC prefix.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "WnC"));

        // The token is appended to the query string as it is.
        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse("https://web.video-ads.example/ads/api_video.php?token=" + mToken));

        mPlayer = new SimpleExoPlayer.Builder(this).build();
        mPlayer.addListener(this);
        // playWhenReady is set before prepare, so playback starts as soon as enough data is
        // buffered.
        mPlayer.setPlayWhenReady(true);
        ((PlayerView) findViewById(R.id.video_plyer)).setPlayer(mPlayer);
        // Preparing starts loading; state changes and errors then arrive in this activity's
        // listener methods.
        mPlayer.prepare(videoSource);

        // Close ends the screen at any moment without reporting the view.
        findViewById(R.id.btn_close).setOnClickListener(this);
    }

    @Override protected void onResume() {
        super.onResume();
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        if (mPlayer != null) {
            // Playback stops while the activity is in the background, and onResume restarts it.
            mPlayer.setPlayWhenReady(false);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            // After release the player must not be used again.
            mPlayer.release();
        }

        if (mServiceTask != null) {
            mServiceTask.cancel();
        }
    }

    @Override public void onClick(View v) {
        finish();
    }

    @Override public void onFinish(@NonNull Message msg) {
        switch (msg.what) {
            // Reports that the ad was watched; on success "item" holds the URL to open.
            case Common.ACTION_ADS_DISPLAYED:
                if (msg.arg1 == WebService.SUCCESS) {
                    Toast.makeText(this, R.string.wc_msg_ads_display_success, Toast.LENGTH_SHORT).show();
                    // The string under the item key is the address opened before the screen
                    // closes.
                    AndroidUtil.browseIn(this, msg.getData().getString(WebService.EXTRA_RESULT_ITEM));
                    finish();
                }
                else {
                    // On failure the screen stays open, but mServiceTask stays set, so a later
                    // ended state does not send the report again.
                    showProgress(false);
                    Common.showSnackMessage(mContainerView, WebService.getMessage(msg)
                            , MessageListener.TYPE_ERROR);
                }
                break;
        }
    }

    @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // STATE_ENDED fires after the video fully finishes, so the server is told only about
        // complete viewings, and only once: pausing and resuming repeat the ended state.
        if (playbackState == Player.STATE_ENDED && mServiceTask == null) {
            // Progress is shown while the report is in flight.
            showProgress(true);
            Bundle params = new Bundle();
            // The token is sent under the same key used for the intent extra.
            params.putString(EXTRA_TOKEN, mToken);
            mServiceTask = WebServiceTask.start(getApplicationContext()
                    , Common.ACTION_ADS_DISPLAYED, new WCWebService(), this, params);
        }
    }

    @Override public void onPlayerError(ExoPlaybackException error) {
        // Any playback error ends the ad with a toast and reports nothing.
        Toast.makeText(this, R.string.wc_error_display_ads, Toast.LENGTH_SHORT).show();
        finish();
        Log.e(Common.LOG_TAG, "Erro exibindo video de anuncio", error);
    }

    /**
     * Supplies this screen's layout to LoadingActivity.
     */
    @Override int getContentViewResourceId() {
        return R.layout.wc_activity_advertisement;
    }

    // The rest of Player callback methods.
    @Override public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) { }
    @Override public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) { }
    @Override public void onLoadingChanged(boolean isLoading) { }
    @Override public void onRepeatModeChanged(int repeatMode) { }
    @Override public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { }
    @Override public void onPositionDiscontinuity(int reason) { }
    @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }
    @Override public void onSeekProcessed() { }
}
