/*
 * Builds one full-screen activity that stacks a main ExoPlayer, a muted preview ExoPlayer in a
 * feathered box, a VLC video layout, a black cover view and a WebView that loads the app's page.
 * The web page drives native code through a JavaScript interface and gets native events and
 * remote-control keys back as script calls and DOM keydown events. Both ExoPlayers share one
 * OkHttp client, one data source factory, one codec selector and one set of audio attributes. The
 * lifecycle methods pause, stop and release the players and the VLC engine, remembering across
 * onPause and onResume whether playback should restart.
 */
package com.galbero.tv;

import support.AssetPathHandler;

import savedstate.StateProvider;
import savedstate.StateRegistry;

import app.player.PlayerDiagListener;
import app.player.MainPlayerListener;
import app.player.PreviewPlayerListener;
import app.player.CustomRenderersFactory;
import app.player.VlcEngine;
import app.player.PlayerBridge;
import app.player.FrameRateMeasurer;
import app.player.FrameRateMatcher;
import app.player.MessageRunnable;
import app.player.PlatformProbe;
import app.player.DolbyVisionCodecSelector;
import app.player.AssetWebViewClient;
import app.player.HostBackCallbacks;
import app.player.DiagnosticsListener;
import app.player.PlayerUiListener;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import activity.BaseActivity;
import activity.ContextListener;

import webassets.AssetHandler;
import webassets.PathRule;
import webassets.PathRuleRegistry;

import functions.ByteFormatter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.text.Charsets;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

import app.player.DispatchRunnable;


/** Hosts the WebView + a native ExoPlayer surface. */
@UnstableApi
public final class MainActivity extends BaseActivity {

    /**
     * Each Lazy wraps a PlatformProbe with its own mode number (0, 1 or 2) and is computed on the
     * first getValue() call, not in the constructor; lowLatencyMode is first read inside
     * createLoadControl during onCreate.
     */
    public final Lazy lowLatencyMode;
    public final Lazy orientationLocked;
    public final Lazy featureEnabled;
    /**
     * Posted on the WebView 500 ms after onCreate finishes building the views, and removed again
     * in onDestroy so it cannot run after the views are torn down.
     */
    public final DispatchRunnable coverHider;

    public ExoPlayer player;
    public PlayerView playerView;
    public View cover; public WebView web; public FrameLayout root;
    public ExoPlayer preview;
    public PlayerView previewView; public FrameLayout previewBox;
    public AudioAttributes audioAttrs; public FrameRateMatcher afr; public VlcEngine vlc;
    /**
     * Both are cleared to null in onStop along with the preview's media items.
     */
    public String currentUrl; public String currentTitle;
    public long lastDropReport; public int droppedFrames; public long lastEventTime;
    /**
     * wasPlayingBeforePause is captured in onPause and consumed, then reset to false, in onResume;
     * seekOnResume is only read in onResume, when the main player has to be prepared again.
     */
    public boolean active; public boolean ready; public boolean seekOnResume; public boolean wasPlayingBeforePause;
    public OkHttpClient httpClient;

    /**
     * Runs before onCreate: the state provider and context listener are registered here, while the
     * three Lazy flags are only set up and not yet evaluated.
     */
    public MainActivity() {
        ((StateRegistry) stateController.registry).registerProvider("androidx:appcompat", new StateProvider(this));
        addContextListener(new ContextListener(this));
        lowLatencyMode = LazyKt.lazy(new PlatformProbe(this, 0));
        orientationLocked = LazyKt.lazy(new PlatformProbe(this, 1));
        featureEnabled = LazyKt.lazy(new PlatformProbe(this, 2));
        coverHider = new DispatchRunnable(1, this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root FrameLayout holds every view; children added later draw on top of earlier ones,
        // which sets the stacking order built below.
        root = new FrameLayout(this); getRoot().setBackgroundColor(0xFF0C0C0E);

        // ── OkHttpClient + data source shared by both players ──
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Connection setup may take up to 15 s and each read may wait up to 30 s; failed
        // connections are retried by OkHttp.
        clientBuilder.connectTimeout(15L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(30L, TimeUnit.SECONDS);
        clientBuilder.retryOnConnectionFailure(true);
        httpClient = new OkHttpClient(clientBuilder);
        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(httpClient).setUserAgent("GalbeRo/1.0 (Android TV)");
        // One selector instance is handed to both renderers factories.
        DolbyVisionCodecSelector dvSelector = new DolbyVisionCodecSelector();

        audioAttrs = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
        // Extension renderers are enabled and decoder fallback lets playback try another decoder
        // when the first fails to initialize; the media source targets a live offset of 6000 ms.
        player = new ExoPlayer.Builder(this, new CustomRenderersFactory(this).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON).setEnableDecoderFallback(true).setMediaCodecSelector(dvSelector))
            .setLoadControl(createLoadControl(this))
            .setMediaSourceFactory(new DefaultMediaSourceFactory(
                dataSourceFactory,
                new DefaultExtractorsFactory().setTsExtractorFlags(9).setConstantBitrateSeekingEnabled(true)).setLiveTargetOffsetMs(6000))
            .setLivePlaybackSpeedControl(new DefaultLivePlaybackSpeedControl.Builder().setFallbackMinPlaybackSpeed(1f).setFallbackMaxPlaybackSpeed(1f).build())
            .setAudioAttributes(audioAttrs, true)
            .setHandleAudioBecomingNoisy(true)
            .build();
        getPlayer().setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

        playerView = new PlayerView(this);
        getPlayerView().setUseController(false); getPlayerView().setPlayer(getPlayer());
        getPlayerView().setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT);
        getPlayerView().setShutterBackgroundColor(0xFF000000);
        getPlayerView().setBackgroundColor(0xFF000000);
        // Keeping content on reset leaves the last frame visible between items; the view stays
        // GONE until something shows it.
        getPlayerView().setKeepContentOnPlayerReset(true); getPlayerView().setVisibility(View.GONE);

        // ── Subtitulos — estilo TV: blancos con contorno negro ──
        SubtitleView sv = getPlayerView().getSubtitleView();
        if (sv != null) {
            // Embedded styles and font sizes are ignored so the fixed style set just below always
            // applies: text height is 5.8% of the view and the bottom padding is 7%.
            sv.setApplyEmbeddedStyles(false); sv.setApplyEmbeddedFontSizes(false);
            sv.setFractionalTextSize(0.058f); sv.setBottomPaddingFraction(0.07f);
            // Arguments are foreground, background, window color, edge type, edge color and
            // typeface; edge type 1 is the library's outline type and a null typeface keeps the
            // default.
            sv.setStyle(new CaptionStyleCompat(
                Color.WHITE, 0, Color.TRANSPARENT, 1, 0xFF000000, null));
        }

        getRoot().addView(getPlayerView(), new ViewGroup.LayoutParams(-1, -1));
        View coverView = new View(this); coverView.setBackgroundColor(0xFF000000); coverView.setVisibility(View.GONE);
        setCover(coverView);
        getRoot().addView(getCover(), new ViewGroup.LayoutParams(-1, -1));
        vlc = new VlcEngine(this);
        // ── VLC video surface, inserted below the cover ──
        VlcEngine vlcEngine = getVlc();
        ViewGroup group = getRoot();
        // The VLC layout is inserted at the cover's current index, so the order becomes player
        // view, VLC layout, cover: the cover can hide both video surfaces.
        int coverIndex = getRoot().indexOfChild(getCover());
        VLCVideoLayout videoLayout = new VLCVideoLayout(vlcEngine.activity);
        videoLayout.setVisibility(View.GONE);
        videoLayout.setBackgroundColor(0xFF000000);
        vlcEngine.videoLayout = videoLayout;
        group.addView(videoLayout, coverIndex, new ViewGroup.LayoutParams(-1, -1));
        // Built like the main player, except that passing false for audio focus together with no
        // audio-becoming-noisy handling keeps this player from touching audio focus.
        preview = new ExoPlayer.Builder(this, new CustomRenderersFactory(this).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON).setEnableDecoderFallback(true).setMediaCodecSelector(dvSelector))
            .setLoadControl(createLoadControl(this))
            .setMediaSourceFactory(new DefaultMediaSourceFactory(
                dataSourceFactory,
                new DefaultExtractorsFactory().setTsExtractorFlags(9).setConstantBitrateSeekingEnabled(true)).setLiveTargetOffsetMs(6000))
            .setLivePlaybackSpeedControl(new DefaultLivePlaybackSpeedControl.Builder().setFallbackMinPlaybackSpeed(1f).setFallbackMaxPlaybackSpeed(1f).build())
            .setAudioAttributes(audioAttrs, false)
            .build();
        // Volume 0 and no repeat keep the preview silent and stop it once at the end of its item;
        // applyAudioSettings can turn it audible later.
        getPreview().setVolume(0f);
        getPreview().setRepeatMode(Player.REPEAT_MODE_OFF);
        previewView = new PlayerView(this);
        getPreviewView().setUseController(false); getPreviewView().setPlayer(getPreview()); getPreviewView().setKeepContentOnPlayerReset(true);
        getPreviewView().setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        getPreviewView().setShutterBackgroundColor(0xFF0C0C0E); getPreviewView().setVisibility(View.GONE);

        getPreview().addListener(new PreviewPlayerListener(getPreview(), this));
        // Each listener instance is bound to one player, so the same listener types are created
        // once per player rather than shared.
        getPlayer().addListener(new PreviewPlayerListener(getPlayer(), this));
        // One reference to the last diagnostics message is shared by the listeners of both players.
        Ref.ObjectRef diagState = new Ref.ObjectRef();
        getPlayer().addAnalyticsListener(new DiagnosticsListener(getPlayer(), this, diagState));
        getPreview().addAnalyticsListener(new DiagnosticsListener(getPreview(), this, diagState));
        // Unlike the listeners above, this single instance is registered on both players.
        PlayerUiListener uiListener = new PlayerUiListener(this);
        getPlayer().addListener(uiListener);
        getPreview().addListener(uiListener);

        // ── Auto Frame Rate switching ──
        afr = new FrameRateMatcher(this);
        // Each measurer reports to the shared FrameRateMatcher for its own player.
        getPlayer().setVideoFrameMetadataListener(new FrameRateMeasurer(getAfr(), getPlayer()));
        getPreview().setVideoFrameMetadataListener(new FrameRateMeasurer(getAfr(), getPreview()));

        // ── Disable text tracks ──
        disableTextTracks(getPlayer());
        disableTextTracks(getPreview());

        // Orientation is left at the system default when the lazy flag is true; otherwise any
        // orientation the user allows is accepted.
        if (!(Boolean) orientationLocked.getValue()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        web = new WebView(this); getWeb().setBackgroundColor(0xFF0C0C0E);
        getWeb().getSettings().setJavaScriptEnabled(true);
        getWeb().getSettings().setDomStorageEnabled(true);
        getWeb().getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Compatibility mode lets a secure page load some insecure subresources, and autoplay
        // without a user gesture lets page media start on load.
        getWeb().getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        getWeb().getSettings().setAllowFileAccess(true);
        getWeb().getSettings().setTextZoom(100);
        getWeb().getSettings().setSupportZoom(false); getWeb().getSettings().setUseWideViewPort(false);
        getWeb().getSettings().setLoadWithOverviewMode(false);
        getWeb().getSettings().setUserAgentString(getWeb().getSettings().getUserAgentString() + " GalbeRo/1.0 AndroidTV");
        // Methods exposed by PlayerBridge are reachable from page scripts as the global object
        // AxoAndroid.
        getWeb().addJavascriptInterface(new PlayerBridge(this), "AxoAndroid");
        // ── Setup local asset serving ──
        ArrayList rules = new ArrayList<>();
        AssetHandler assetHandler = new AssetHandler();
        AssetPathHandler pathHandler = new AssetPathHandler(9, false);
        pathHandler.context = this;
        assetHandler.pathHandler = pathHandler;
        rules.add(new Pair("/", assetHandler));
        ArrayList pathRuleList = new ArrayList<>();
        for (Pair rule : (ArrayList<Pair>) rules) {
            pathRuleList.add(new PathRule((String) rule.getFirst(), (AssetHandler) rule.getSecond()));
        }
        PathRuleRegistry pathRules = new PathRuleRegistry(pathRuleList);
        // The WebView client gets the rule registry and this activity so requests can be matched
        // against the rules.
        getWeb().setWebViewClient(new AssetWebViewClient(pathRules, this));
        getRoot().addView(getWeb(), new ViewGroup.LayoutParams(-1, -1));
        // ── Preview box with feathered edges ──
        previewBox = new FrameLayout(this);
        getPreviewBox().setVisibility(View.GONE);
        getPreviewBox().setBackgroundColor(0xFF0C0C0E);
        getPreviewBox().addView(getPreviewView(), new FrameLayout.LayoutParams(-1, -1));

        // Left feather
        View leftF = new View(this);
        // Three-stop gradient from fully opaque to partly opaque to fully transparent in the same
        // base color, so the video edge fades into the background.
        leftF.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xFF0C0C0E, 0xB00C0C0E, 0x000C0C0E}));
        leftF.setTag("feather");
        // Bottom feather
        View bottomF = new View(this);
        bottomF.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{0xFF0C0C0E, 0xB00C0C0E, 0x000C0C0E}));
        bottomF.setTag("feather");
        // Top feather
        View topF = new View(this);
        // The top feather uses only two stops and starts less opaque than the left and bottom
        // ones.
        topF.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xD00C0C0E, 0x000C0C0E}));
        topF.setTag("feather");

        // Feathers start one pixel thick and the box starts at 1 by 1 pixel, all GONE; the
        // "feather" tag is the only way to find these views again.
        getPreviewBox().addView(leftF, new FrameLayout.LayoutParams(1, -1, android.view.Gravity.START));
        getPreviewBox().addView(bottomF, new FrameLayout.LayoutParams(-1, 1, android.view.Gravity.BOTTOM));
        getPreviewBox().addView(topF, new FrameLayout.LayoutParams(-1, 1, android.view.Gravity.TOP));

        // Inserting at the WebView's index puts the preview box directly under the web page,
        // giving the final order player view, VLC layout, cover, preview box, WebView.
        getRoot().addView(getPreviewBox(), getRoot().indexOfChild(getWeb()),
            new FrameLayout.LayoutParams(1, 1));

        setContentView(getRoot());

        // These listeners are added only after setContentView, after the listeners and analytics
        // listeners registered above.
        getPlayer().addListener(new MainPlayerListener(getPlayer(), this));
        getPreview().addListener(new MainPlayerListener(getPreview(), this));

        PlayerDiagListener diagMain = new PlayerDiagListener(getPlayer(), this);
        PlayerDiagListener diagPrev  = new PlayerDiagListener(getPreview(), this);
        getPlayer().addAnalyticsListener(diagMain);
        getPreview().addAnalyticsListener(diagPrev);

        // Because it is posted on the WebView, the runnable runs on the UI thread after the first
        // layout has had a chance to happen.
        getWeb().postDelayed(coverHider, 500L);

        // ── Back callbacks ──
        BackDispatch.register(this, new HostBackCallbacks(this));

        // The page is loaded last, once the JavaScript interface, the asset rules and every native
        // view already exist.
        getWeb().loadUrl("https://app.media.example/www/index.html");

    }

    /**
     * Each call builds a new DefaultLoadControl, so the main and preview players each get their
     * own instance.
     */
    public static final DefaultLoadControl createLoadControl(MainActivity activity) {
        DefaultLoadControl built;
        // └── Buffer strategy depends on mode:
        //     Normal: larger buffers
        //     Low-Latency: small buffers
        if ((Boolean) activity.lowLatencyMode.getValue()) {
            // With 1500 ms, playback starts as soon as 1.5 s is buffered and after a stall it
            // needs 2.5 s; because time does not take priority here, reaching 24 MiB (25,165,824
            // bytes) can stop loading before 8 s are buffered.
            built = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    /* minBufferMs= */ 8000,          // -> 8s min
                    /* maxBufferMs= */ 20000,          // -> 20s max
                    /* bufferForPlaybackMs= */ 1500,    // -> 1.5s
                    /* bufferForPlaybackAfterRebufferMs= */ 2500
                )
                .setTargetBufferBytes(24 * 1024 * 1024) // -> 24 MB
                .setPrioritizeTimeOverSizeThresholds(false)
                .setBackBuffer(0, false) // -> sin back-buffer
                .build();
        } else {
            // No byte target is set, so the library default applies, but with time prioritized the
            // 12 s minimum is filled even if that default is exceeded; the 20 s back buffer is
            // kept without snapping to a keyframe.
            built = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    /* minBufferMs= */ 12000,          // -> 12s min
                    /* maxBufferMs= */ 50000,          // -> 50s max
                    /* bufferForPlaybackMs= */ 1500,
                    /* bufferForPlaybackAfterRebufferMs= */ 3000
                )
                .setPrioritizeTimeOverSizeThresholds(true)  // -> buffer por tiempo, no por MB
                .setBackBuffer(20000, false) // -> 20s back-buffer
                .build();
        }
        return built;
    }

    /**
     * The input's UTF-8 bytes are hashed with SHA-256 and only the first 12 of the 32 digest bytes
     * are kept; each byte is turned to text by ByteFormatter and joined with no separator, prefix
     * or postfix, and a limit of -1 means the "..." truncation marker never appears.
     */
    public static String sha256Prefix(String input) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes(Charsets.UTF_8));
        return CollectionsKt.joinToString(ArraysKt.take(hash, 12), "", "", "", -1, "...", new ByteFormatter(6));
    }

    /**
     * Reads the player's current parameters, drops any text-track overrides and marks the whole
     * text type disabled, so no subtitle track is chosen until the parameters are changed again.
     */
    public static void disableTextTracks(ExoPlayer p) {
        p.setTrackSelectionParameters(p.getTrackSelectionParameters()
            .buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build());
    }

    // ── Map key codes to web key codes ──
    public static final Map keyCodeMap;

    static {
        // Each entry maps an Android key code to a pair of web keyCode and key name; for example
        // entry 19 yields keyCode 38 named ArrowUp, and five Android codes all become Enter with
        // keyCode 13.
        Map baseKeys = MapsKt.mapOf(
            new Pair(19, new Pair(38, "ArrowUp")),
            new Pair(20, new Pair(40, "ArrowDown")),
            new Pair(21, new Pair(37, "ArrowLeft")),
            new Pair(22, new Pair(39, "ArrowRight")),
            new Pair(23, new Pair(13, "Enter")),
            new Pair(66, new Pair(13, "Enter")),
            new Pair(160, new Pair(13, "Enter")),
            new Pair(96, new Pair(13, "Enter")),
            new Pair(109, new Pair(13, "Enter")),
            new Pair(85, new Pair(10252, "MediaPlayPause")),
            new Pair(126, new Pair(415, "MediaPlay")),
            new Pair(127, new Pair(19, "MediaPause")),
            new Pair(86, new Pair(413, "MediaStop")),
            new Pair(89, new Pair(412, "MediaRewind")),
            new Pair(90, new Pair(417, "MediaFastForward")),
            new Pair(166, new Pair(427, "ChannelUp")),
            new Pair(167, new Pair(428, "ChannelDown")),
            new Pair(92, new Pair(33, "PageUp")),
            new Pair(93, new Pair(34, "PageDown")),
            new Pair(183, new Pair(403, "ColorF0Red")),
            new Pair(184, new Pair(404, "ColorF1Green")),
            new Pair(185, new Pair(405, "ColorF2Yellow")),
            new Pair(186, new Pair(406, "ColorF3Blue")),
            new Pair(165, new Pair(457, "Info")),
            new Pair(172, new Pair(458, "Guide")));
        // Digits 0-9 from the number row and the numpad
        IntProgression digits = new IntRange(0, 9);
        // For digit d the number-row code is d + 7 and the numpad code is d + 144, both mapped to
        // keyCode d + 48, the character code of the digit; for d = 3 codes 10 and 147 both map to
        // (51, "3").
        ArrayList digitKeys = new ArrayList<>();
        Iterator iterator = digits.iterator();
        while (iterator.hasNext()) {
            int index = ((IntIterator) iterator).nextInt();
            int androidCode = index + 7;
            String label = String.valueOf(index);
            CollectionsKt.addAll(digitKeys, CollectionsKt.listOf(new Pair[]{
                new Pair(androidCode, new Pair(index + 48, label)),
                new Pair(index + 144, new Pair(index + 48, label))}));
        }
        // baseKeys is never empty here, so the LinkedHashMap branch runs: it keeps the base
        // entries in order and appends the 20 digit entries after them, and no digit code collides
        // with a base code.
        Map merged;
        if (baseKeys.isEmpty()) {
            merged = MapsKt.toMap(digitKeys);
        } else {
            LinkedHashMap combined = new LinkedHashMap<>(baseKeys);
            MapsKt.putAll(combined, digitKeys);
            merged = combined;
        }
        keyCodeMap = merged;
    }

    // ── Forward hardware keys to the web app as keydown events ──
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on both down and up so the activity never handles it itself; only the
        // down event reaches the page, as an Escape keydown with keyCode 27.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                getWeb().evaluateJavascript(
                    "window.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',keyCode:27,bubbles:true}))", null);
                return true;
            }
            return true;
        }
        Pair mapped = (Pair) keyCodeMap.get(event.getKeyCode());
        // Keys missing from the map keep the normal Android handling.
        if (mapped == null) return super.dispatchKeyEvent(event);
        // Only these three codes are treated as select; the other two codes that map to Enter are
        // not in the set, so their auto-repeat still reaches the page.
        boolean isSelect = event.getKeyCode() == KeyEvent.KEYCODE_ENTER
            || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER
            || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER;
        // Key-up events are never forwarded, and held select keys send only the first keydown;
        // held arrows and other mapped keys repeat.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && !(isSelect && event.getRepeatCount() > 0)) {
            // The script builds a keydown whose key comes from the pair's name and whose keyCode
            // and which both come from the pair's number, for example key 'ArrowDown' with keyCode
            // 40.
            getWeb().evaluateJavascript(
                "window.dispatchEvent(new KeyboardEvent('keydown',{key:'" + String.valueOf(mapped.getSecond()) + "',keyCode:"
                + mapped.getFirst() + ",which:" + mapped.getFirst() + ",bubbles:true,cancelable:true}))", null);
        }
        // Every mapped key is consumed, including key-up and suppressed repeats, so none of them
        // reaches views or default handling.
        return true;
    }

    /**
     * Turns one player fully on or off as a sound source: true gives audio focus handling, pause
     * on audio becoming noisy and volume 1; false drops all three and sets volume 0.
     */
    public final void applyAudioSettings(ExoPlayer p, boolean audible) {
        p.setAudioAttributes(audioAttrs, audible);
        p.setHandleAudioBecomingNoisy(audible);
        p.setVolume(audible ? 1f : 0f);
    }

    public final void sendWebEvent(String eventType, JSONObject data) {
        // Wrapping the send in a runnable posted with runOnUiThread lets callers on any thread
        // hand data to the WebView, which must be used on the UI thread.
        runOnUiThread(new MessageRunnable(this, eventType, data, 0));
    }

    // ── cierra los motores y players antes de morir. ──
    @Override
    public final void onDestroy() {
        // The delayed cover runnable is removed first so it cannot run once the views below are
        // destroyed.
        getWeb().removeCallbacks(coverHider);
        VlcEngine vlcEngine = getVlc();
        // VLC player and library are released inside one try, so a failure there still lets the
        // ExoPlayers and WebView be released below.
        try {
            MediaPlayer mediaPlayer = vlcEngine.mediaPlayer;
            if (mediaPlayer != null) mediaPlayer.release();
            LibVLC vlc = vlcEngine.vlc;
            if (vlc != null) vlc.release();
        } catch (Exception ignored) {}
        // Fields are cleared whether or not release succeeded, so later checks of active or the
        // handles see a released engine.
        vlcEngine.mediaPlayer = null; vlcEngine.vlc = null; vlcEngine.active = false;
        getPlayer().release(); getPreview().release();
        ViewParent p = getWeb().getParent();
        // The WebView is detached from its parent before destroy() is called on it.
        if (p instanceof ViewGroup) ((ViewGroup) p).removeView(getWeb());
        getWeb().destroy(); super.onDestroy();
    }

    // ── pausa los players al irse a segundo plano y restaura la sincronizacion de FPS. ──
    @Override
    public final void onPause() {
        super.onPause();
        // Frame-rate measuring stops and a pending restore is cancelled before setDisplayMode is
        // called with mode 0 and the reason "background".
        FrameRateMatcher frameRate = getAfr();
        frameRate.measuring = false;
        frameRate.handler.removeCallbacks(frameRate.restoreRunnable);
        frameRate.setDisplayMode(0, "background");
        // Whichever engine is active decides the flag: VLC reports actual playback, while
        // ExoPlayer reports playWhenReady, which stays true even while buffering.
        wasPlayingBeforePause = getVlc().active ? getVlc().isPlaying() : getPlayer().getPlayWhenReady();
        getPlayer().pause(); getPreview().pause();
        VlcEngine vlcEngine = getVlc();
        if (vlcEngine.active) { MediaPlayer mediaPlayer = vlcEngine.mediaPlayer; if (mediaPlayer != null) mediaPlayer.pause(); }
    }
    @Override
    public final void onResume() { super.onResume();
        // VLC is resumed only if it was playing at pause and is still active; otherwise the
        // ExoPlayer path below applies.
        if (wasPlayingBeforePause && getVlc().active) { VlcEngine vlcEngine = getVlc(); if (vlcEngine.active) { MediaPlayer mediaPlayer = vlcEngine.mediaPlayer; if (mediaPlayer != null) mediaPlayer.play(); } }
        else if (wasPlayingBeforePause && getPlayer().getMediaItemCount() > 0) { if (getPlayer().getPlaybackState() == Player.STATE_IDLE) { if (seekOnResume) getPlayer().seekToDefaultPosition(); getPlayer().prepare(); } getPlayer().play(); }
        // Cleared so a later resume without a new pause does not restart playback.
        wasPlayingBeforePause = false;
    }
    @Override
    public final void onStop() {
        try {
            super.onStop();
            getPlayer().stop();
            // Visibility is read before the preview is hidden, so the ended event below is sent
            // only if the preview was showing.
            boolean pwas = getPreviewView().getVisibility() == View.VISIBLE;
            getPreview().stop(); getPreview().clearMediaItems();
            // Stopping the main player keeps its media items, which lets onResume prepare it
            // again, while the preview's items are cleared outright.
            currentUrl = null; currentTitle = null;
            getPreviewView().setVisibility(View.GONE); getPreviewBox().setVisibility(View.GONE);
            if (pwas) sendWebEvent("preview", new JSONObject().put("state", "ended"));
        } catch (Throwable thrown) {
            // JSONObject.put declares a checked JSONException; this catch passes any throwable on
            // unchanged without a throws clause on onStop.
            throw rethrow(thrown);
        }
    }

    public final FrameRateMatcher getAfr() { return afr; }

    public final View getCover() { return cover; }

    public final ExoPlayer getPlayer() { return player; }

    public final PlayerView getPlayerView() { return playerView; }

    public final void setCover(View view) { cover = view; }

    public final ExoPlayer getPreview() { return preview; }

    public final FrameLayout getPreviewBox() { return previewBox; }

    public final PlayerView getPreviewView() { return previewView; }

    public final FrameLayout getRoot() { return root; }

    public final VlcEngine getVlc() { return vlc; }

    public final WebView getWeb() { return web; }

    /**
     * Returns the same preview instance as getPreview, just as getFrameRateSwitcher and getWebView
     * return the same objects as getAfr and getWeb.
     */
    public final ExoPlayer getPreviewPlayer() { return preview; }

    public final FrameRateMatcher getFrameRateSwitcher() { return afr; }

    public final WebView getWebView() { return web; }

    // Rethrows any exception unchanged, checked ones included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at run time and the original throwable leaves
        // unchanged; the declared RuntimeException return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }

}
