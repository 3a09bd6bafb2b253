/*
 * Plays one video at a time into a TextureView, keeping the MediaPlayer, the Surface built from
 * the view's texture and the playback settings in step in whatever order they arrive. Each
 * setDataSource releases the previous player, builds a new one with the saved looping, volume and
 * surface, and prepares it asynchronously. play() only records the request until onPrepared starts
 * playback. The surface and the player may appear in either order, and whichever comes second
 * connects them. In CENTER_CROP mode the transform matrix is recomputed whenever the video size,
 * the view size or the texture size changes.
 */
package dranozo.sdk.ui.texturevideoview;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

import dranozo.sdk.utilities.Log;

/**
 * A TextureView playing a video with a MediaPlayer. play() may come before the video is prepared:
 * it then starts once prepared. stop() (also on leaving the window) releases the player; a new data
 * source is needed after it.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final Log log = new Log("TextureVideoView", false, true, true);

    public enum ScaleType {
        CENTER_CROP, // fills the view, cropping the video's overflow
        CUSTOM       // no transform: the video is stretched to the view
    }

    public interface MediaPlayerListener {
        void onVideoPrepared();

        void onVideoEnd();
    }

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private MediaPlayerListener listener;
    private ScaleType scaleType = ScaleType.CENTER_CROP;
    /**
     * True only from onPrepared of the current player until release(), so playback calls are made
     * only on a prepared, live player.
     */
    private boolean prepared = false;
    /**
     * Stays set until pause() or stop(), so a play() made before preparation starts the video once
     * it is prepared.
     */
    private boolean playRequested = false;
    private boolean looping = false;
    private float volume = 1f;
    private int videoWidth;
    private int videoHeight;

    public TextureVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        // Switching to CUSTOM clears any crop matrix left from CENTER_CROP; updateTransform does
        // nothing outside CENTER_CROP.
        if (scaleType != ScaleType.CENTER_CROP)
            setTransform(null);
        updateTransform();
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        // The value is stored so that newPlayer also applies it to every later player.
        if (mediaPlayer != null)
            mediaPlayer.setLooping(looping);
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null)
            mediaPlayer.setVolume(volume, volume);
    }

    public void setDataSource(String path) {
        try {
            // Failures are logged, not thrown. The new player stays in place unprepared, so play()
            // only records the request.
            newPlayer().setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            log.error("Could not open video " + path, e);
        }
    }

    public void setDataSource(Context context, Uri uri) {
        try {
            newPlayer().setDataSource(context, uri);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            log.error("Could not open video " + uri, e);
        }
    }

    public void setDataSource(AssetFileDescriptor afd) throws IOException {
        try {
            newPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepareAsync();
        } catch (RuntimeException e) {
            log.error("Could not open video asset", e);
        } finally {
            // The descriptor is closed even when opening fails; an IOException from close reaches
            // the caller.
            afd.close();
        }
    }

    public void play() {
        playRequested = true;
        // Before preparation only the flag is set, and onPrepared starts playback.
        if (prepared && !mediaPlayer.isPlaying())
            mediaPlayer.start();
    }

    public void pause() {
        playRequested = false;
        if (prepared && mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    public void stop() {
        playRequested = false;
        release();
    }

    public boolean isPlaying() {
        // The prepared check keeps isPlaying from being called after release has set the player to
        // null.
        return prepared && mediaPlayer.isPlaying();
    }

    private MediaPlayer newPlayer() {
        // Releasing first keeps a single player at a time and clears prepared for the new one.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(looping);
        mediaPlayer.setVolume(volume, volume);
        // The surface is null until the texture is available; onSurfaceTextureAvailable then
        // attaches it.
        if (surface != null)
            mediaPlayer.setSurface(surface);
        mediaPlayer.setOnPreparedListener(this::onPrepared);
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> onVideoSize(width, height));
        mediaPlayer.setOnCompletionListener(mp -> {
            if (listener != null)
                listener.onVideoEnd();
        });
        return mediaPlayer;
    }

    private void release() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void onPrepared(MediaPlayer mp) {
        // Ignores the callback of a player that was replaced before it finished preparing.
        if (mp != mediaPlayer)
            return;
        prepared = true;
        onVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
        if (listener != null)
            listener.onVideoPrepared();
        // mediaPlayer is checked again because the listener's onVideoPrepared may have stopped the
        // view.
        if (playRequested && mediaPlayer != null)
            mediaPlayer.start();
    }

    private void onVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        updateTransform();
    }

    private void updateTransform() {
        if (scaleType != ScaleType.CENTER_CROP || videoWidth == 0 || videoHeight == 0 || getWidth() == 0 || getHeight() == 0)
            return;
        // the texture is stretched to the view: rescale it so the video keeps its aspect and covers the view
        final float scale = Math.max((float) getWidth() / videoWidth, (float) getHeight() / videoHeight);
        final Matrix matrix = new Matrix();
        // Example: a view of 1080x1920 with a video of 1920x1080 gives scale = max(0.5625, 1.778)
        // = 1.778. The x factor is then about 3.16 and the y factor 1.0, both about the centre, so
        // the video's height fills the view and the sides are cropped.
        matrix.setScale(scale * videoWidth / getWidth(), scale * videoHeight / getHeight(), getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTransform();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the window releases the player and drops any play request.
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The new surface is attached to the current player, and newPlayer gives it to later
        // players as well.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null)
            mediaPlayer.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is detached before the surface is released, so it no longer draws into it.
        if (mediaPlayer != null)
            mediaPlayer.setSurface(null);
        surface.release();
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
