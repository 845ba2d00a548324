import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class SoundPlayer {
    private Sound effectSound = null;
    private Sound ambientSound = null;
    
    private volatile int priority = 0;

    // Short UI and effect tones (kept as raw Nokia UI tracks)
    private static final byte[] clickTone = new byte[] {
        0x2, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x0, (byte) 0xf3, 0x48, 0x22, (byte) 0xc3, 0x4c, 0x35, 0x2, (byte) 0xac, 0x22, (byte) 0xc0, 0x0
    };
    private static final byte[] claimTone = new byte[] {
        0x2, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x1, 0x52, 0x48, 0x2d, 0x2, 0x71, 0x49, 0x18, 0x20, (byte) 0xd4, 0x12, 0x72, 0x0, 0x0
    };
    private static final byte[] lifeLostTone = new byte[] {
        0x2, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x0, (byte) 0xd2, (byte) 0xc8, 0x31, 0x3, (byte) 0x90, 0x23, 0x12, (byte) 0xb0, 0x0
    };
    private static final byte[] alertTone = new byte[] {
        0x2, 0x4a, 0x3a, 0x40, 0x4, 0x0, 0xd, 0x1c, (byte) 0x82, 0x29, 0x30, (byte) 0x82, (byte) 0xc8, 0x23, 0x0, 0x0
    };
    private static final byte[] musicTone = new byte[] {
        0x2, 0x4a, 0x3a, 0x40, 0x4, 0x0, 0x47, 0x1c, 0x62, 0x6, 0x18, 0x55, (byte) 0x84, (byte) 0xe0,
        0x55, 0x4, 0x58, 0x45, 0xa, 0x23, 0x2, 0x2c, 0x49, (byte) 0xc6, 0x1a, (byte) 0x81, (byte) 0xc4, 0x18, 0x61,
        (byte) 0x84, 0x18, (byte) 0x81, (byte) 0x86, 0x15, 0x61, 0x38, 0x15, 0x41, 0x16, 0x11, 0x42, 0xd, 0x40,
        (byte) 0xd3, 0xe, 0x31, 0x24, 0x60, 0x55, (byte) 0x84, (byte) 0xe0, 0x4d, (byte) 0x85, 0x60, 0x45, 0x0, 0x0
    };

    /**
     * Play a one-shot sound effect with interrupt priority. The effectivePriority is used to decide
     * if this sound should replace the currently playing one. Higher value => higher priority.
     */
    private void playWithPriority(int effectivePriority, byte[] toneData) {
        if (!MenuCanvas.sfxOn) return;

        try {
            if (this.effectSound != null && this.effectSound.getState() == Sound.SOUND_PLAYING) {
                // While an effect is playing, only a strictly higher priority replaces it. An
                // equal or lower one is dropped, not queued.
                if (effectivePriority > this.priority) {
                    this.effectSound.stop();
                    this.effectSound.init(toneData, Sound.FORMAT_TONE);
                    // Integer division runs first, so a volume of 15 gives 1 * 12 = 12, and any
                    // volume under 10 gives a gain of 0.
                    effectSound.setGain(MenuCanvas.sfxVolume / 10 * 12);
                    this.effectSound.play(1);
                    this.priority = effectivePriority;
                }
            } else {
                // Nothing is playing here, so any priority may start. The stored priority is
                // overwritten even if it is lower than before. The finished sound is released first.
                if (this.effectSound != null) this.effectSound.release();
                this.effectSound = new Sound(toneData, Sound.FORMAT_TONE);
                effectSound.setGain(MenuCanvas.sfxVolume / 10 * 12);
                this.effectSound.play(1);
                this.priority = effectivePriority;
            }
        } catch (Exception e) {
            // On any audio error reset priority to a safe default
            this.priority = 0;
        }
    }

    /**
     * Play a looped ambient/background tone. Starts only when no ambient sound is playing.
     */
    private void playLooped(byte[] toneData) {
        if (!MenuCanvas.musicOn) return;

        try {
            // A loop that is already playing is left alone, so calling this with a different track
            // while one loops does nothing.
            if (this.ambientSound == null || this.ambientSound.getState() != Sound.SOUND_PLAYING) {
                this.ambientSound = new Sound(toneData, Sound.FORMAT_TONE);
                ambientSound.setGain(MenuCanvas.musicVolume / 10 * 12);
                // 0 loops endlessly
                this.ambientSound.play(0);
            }
        } catch (Exception e) {
            this.priority = 0;
        }
    }

    /**
     * Stops all sounds and restarts the music loop with the current music volume.
     */
    public void setMusicVolume(int newVolume) {
        // This has to come first because it clears the ambient sound, so the music can then start
        // again at the current music volume.
        stopAll();
        
        if (ambientSound != null) {
            ambientSound.setGain(MenuCanvas.musicVolume / 10 * 12);
        }
        
        playMusic();
    }

    void vibrate() {
        if (MenuCanvas.vibrationOn) {
            try {
                // With the Nokia UI API, this vibrates for 300 ms.
                DeviceControl.startVibra(100, 300L);
            } catch (Exception e) {
                // ignore
            }
        }
    }
    
    void silence() { stopAll(); }

    void onStart() {}

    void stopAll() {
        if (effectSound != null) effectSound.stop();
        
        try {
            if (ambientSound != null) {
                ambientSound.stop();
                ambientSound.release();
                // Released and cleared so the next looped play builds a new Sound, while the effect
                // sound is only stopped and kept.
                ambientSound = null;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    void stop() {
        try {
            if (effectSound != null) {
                effectSound.stop();
                effectSound.release();
                effectSound = null;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    void onStop() {}

    void onShow() {}

        void vibrateOnly() { vibrate(); }

    void onIdle() {
    }

    void playTestSound() {
        stopAll();
        // Releasing the effect sound leaves it null, so the click takes the fresh-sound path and
        // plays whatever priority was stored before.
        stop();
        playWithPriority(1, clickTone); // play click
    }

    void playMusic() {
        playLooped(musicTone);
    }

    void playAlert() {
        playWithPriority(5, alertTone);
    }

    // Game events: a weightier event gets a higher priority, so game over replaces a lost life.
    void onGameOver() {
        playAlert();
    }

    void onLifeLost() {
        vibrate();
        playWithPriority(4, lifeLostTone);
    }

    void onAreaClaimed() {
        playWithPriority(3, claimTone);
    }

    void onBonusCollected() {
        playWithPriority(2, clickTone);
    }

    void onEnemyKilled() {
        playWithPriority(2, clickTone);
    }
}
