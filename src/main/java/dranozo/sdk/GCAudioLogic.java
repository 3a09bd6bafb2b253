/*
 * Decides the game's effective music and sound-effect volumes from the user's saved levels and
 * three mutes: the DranoZo UI being shown, audio from other apps, and deactivation. It requests
 * and abandons Android audio focus, and the focus listener flips the other-audio flag. State
 * changes end in refreshVolume, which notifies the registered callback so the game can reread the
 * getters. Audio starts deactivated, so both volumes read zero until reactivateAudio is called.
 */
package dranozo.sdk;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import dranozo.sdk.utilities.Log;

public
class GCAudioLogic {
	private AudioManager audioManager;

	private Log log = new Log(GCAudioLogic.class.getSimpleName(), false, true, true);
	private float gameMusicVolume = 1.0f;
	private float gameSoundFxVolume = 1.0f;
	private DranoZo.VolumeCallback volumeCallback = null;
	private boolean isDranoZoUIVisible = false;
	private boolean isDeactivated = true;
	private boolean isOtherAudioPlaying = false;
	/**
	 * Set by ContentProvider.onCreate from isMusicActive, and copied into isOtherAudioPlaying by
	 * the constructor.
	 */
	public static boolean otherAudioPlayingAtLaunch;
	private AudioFocusRequest audioFocusRequest;
	private AudioManager.OnAudioFocusChangeListener audioFocusListener =
			focusChange -> onFocusChanged(focusChange);

	public
	GCAudioLogic(AudioManager audioManager) {
		isOtherAudioPlaying = otherAudioPlayingAtLaunch;
		gameMusicVolume = GCState.getGameMusicVolume();
		gameSoundFxVolume = GCState.getGameSoundFxVolume();
		this.audioManager = audioManager;

		// Focus is only requested when music would be audible; a zero saved volume or other audio
		// at launch leaves focus with the other app.
		if (gameMusicVolume > 0.0f && !isOtherAudioPlaying)
			requestAudioFocus();
	}

	private
	void onFocusChanged(int focusChange) {
		switch (focusChange) {
			// Any loss of focus, transient or not, mutes music; any other change, such as a gain,
			// unmutes it.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS:
				log.info("Changing isOtherAudioPlaying from " + isOtherAudioPlaying + " -> " + true + " due to " + focusChange);
				isOtherAudioPlaying = true;
				refreshVolume();
				break;
			default:
				log.info("Changing isOtherAudioPlaying from " + isOtherAudioPlaying + " -> " + false + " due to " + focusChange);
				isOtherAudioPlaying = false;
				refreshVolume();
		}
	}

	private
	void abandonAudioFocus() {
		// On API 26+ the cached AudioFocusRequest is abandoned and cleared, so the next
		// requestAudioFocus builds a fresh one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (audioFocusRequest != null) {
				audioManager.abandonAudioFocusRequest(audioFocusRequest);
				audioFocusRequest = null;
			}
		} else
			audioManager.abandonAudioFocus(audioFocusListener);
	}

	private
	void refreshVolume() {
		if (volumeCallback != null)
			volumeCallback.onVolumeChanged();
	}

	private
	boolean requestAudioFocus() {
		boolean acquired = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (audioFocusRequest == null) {
				// setAcceptsDelayedFocusGain lets the system grant focus later through the
				// listener; such a delayed result is not counted as acquired here.
				audioFocusRequest =
						new AudioFocusRequest
								.Builder(AudioManager.AUDIOFOCUS_GAIN)
								.setAcceptsDelayedFocusGain(true)
								.setOnAudioFocusChangeListener(audioFocusListener).build();
			}

			if (audioManager.requestAudioFocus(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				acquired = true;
		} else {
			if (audioManager.requestAudioFocus(
					audioFocusListener,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN) ==
					AudioManager.AUDIOFOCUS_REQUEST_GRANTED
			)
				acquired = true;
		}
		return acquired;
	}

	public
	void beginDranoZoUI() {
		isDranoZoUIVisible = true;
		refreshVolume();
	}

	public
	void deactivateAudio() {
		if (!isDeactivated) {
			isDeactivated = true;
			abandonAudioFocus();
			refreshVolume();
		}
	}

	public
	void endDranoZoUI() {
		isDranoZoUIVisible = false;
		refreshVolume();
	}

	public
	float getMusicVolume() {
		// Each flag multiplies by 0 or 1: a saved volume of 0.8 with the UI hidden, no other audio
		// and audio active gives 0.8, and any set flag gives 0.
		float actualVolume = gameMusicVolume *
				(isDranoZoUIVisible ? 0 : 1) *
				(isOtherAudioPlaying ? 0 : 1) *
				(isDeactivated ? 0 : 1);
		if (actualVolume == 0) {
			log.info("gameMusicVolume is " + actualVolume +
					", music=" + gameMusicVolume +
					" isDranoZoUIVisible=" + isDranoZoUIVisible +
					" isOtherAudioPlaying:" + isOtherAudioPlaying +
					" decativated=" + isDeactivated
			);
		}
		return actualVolume;
	}

	public
	float getSoundFxVolume() {
		// Sound effects ignore isOtherAudioPlaying, so they keep playing alongside other apps'
		// audio.
		return gameSoundFxVolume *
				(isDranoZoUIVisible ? 0 : 1) *
				(isDeactivated ? 0 : 1);
	}

	public
	void reactivateAudio() {
		log.debug("Reactivating audio" +
				" (isDeactivated=" + isDeactivated +
				", isOtherAudioPlaying=" + isOtherAudioPlaying +
				", isMusicActive=" + audioManager.isMusicActive()
		);
		if (isDeactivated) {
			// isDeactivated is cleared before getMusicVolume so the check reflects only the
			// remaining mutes; otherwise it would read 0 and focus would not be requested.
			isDeactivated = false;
			float currentVolume = getMusicVolume();
			if (currentVolume > 0.0f) {
				log.debug("Requesting audio focus");
				requestAudioFocus();
			} else
				log.debug("Volume is zero, " +
						"Not requesting audio focus"
				);

			refreshVolume();
		}
	}

	public
	void setMusicVolume(float volume) {
		gameMusicVolume = volume;
		GCState.setGameMusicVolume(gameMusicVolume);

		if (volume > 0.0f) {
			// Only a granted focus request clears the other-audio mute; if it is denied, the new
			// volume is saved but music stays silent.
			if (requestAudioFocus()) {
				log.debug("Changing isOtherAudioPlaying from " + isOtherAudioPlaying + " -> " + false + " due to user input (" + volume + ")");
				isOtherAudioPlaying = false;
			}
		}

		refreshVolume();
	}

	public
	void setSoundFxVolume(float volume) {
		gameSoundFxVolume = volume;
		GCState.setGameSoundFxVolume(gameSoundFxVolume);
		refreshVolume();
	}

	public
	void setVolumeCallback(DranoZo.VolumeCallback callback) {
		this.volumeCallback = callback;
	}
}
