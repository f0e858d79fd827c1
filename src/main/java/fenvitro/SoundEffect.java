/*
 * Plays short sound effects through Mobile Media API players, gated by a pause flag and a priority
 * threshold. The block-clean player is built lazily from a WAV resource the first time it is
 * requested. pause stops any existing players and blocks new starts until resume is called, and
 * close releases both players. playSplash does nothing.
 */
package fenvitro;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Sound Effect
public class SoundEffect {
    /**
     * A sound starts only when its priority is strictly above this value; this class only ever
     * sets it to 0, after a failed start.
     */
    private volatile int currentSoundPriority = 0;

    /**
     * Starts true, so nothing plays until resume is called.
     */
    private volatile boolean isPaused = true;

    private Player splashSound = null;

    private Player blockCleanSound = null;

    private static final String SPLASH_SOUND_FILENAME = "/fenvitro/splash.mid";

    private static final String BLOCK_CLEAN_SOUND_FILENAME = "/fenvitro/mv.wav";

    private synchronized void setIsPaused(boolean isPaused) {
        this.isPaused = isPaused;
    }

    /**
     * Each field is nulled only after its close succeeds, so playBlockClean can later build a
     * fresh player.
     */
    void close() {
        if (splashSound != null) {
            try {
                splashSound.close();
                splashSound = null;
            } catch (Exception e) {
            }
        }

        if (blockCleanSound != null) {
            try {
                blockCleanSound.close();
                blockCleanSound = null;
            } catch (Exception e) {
            }
        }

        System.gc();
    }

    void pause() {
        setIsPaused(true);

        if (splashSound != null) {
            try {
                splashSound.stop();
            } catch (Exception e) {
            }
        }

        if (blockCleanSound != null) {
            try {
                blockCleanSound.stop();
            } catch (Exception e) {
            }
        }
    }

    void resume() {
        setIsPaused(false);
    }

    private void playSound(int priority, Player sound) {
        // Example: block-clean uses priority 2, which passes while currentSoundPriority is 0 or 1.
        if (!isPaused && priority > currentSoundPriority) {
            try {
                sound.start();
            } catch (Exception e) {
                currentSoundPriority = 0;
                e.printStackTrace();
            }
        }
    }

    void playSplash() {
    }

    void playBlockClean() {
        if (blockCleanSound == null) {
            try {
                // player is created lazily on first use
                InputStream in = this.getClass().getResourceAsStream(BLOCK_CLEAN_SOUND_FILENAME);
                blockCleanSound = Manager.createPlayer(in, "audio/x-wav");
            } catch (Exception e) {
            }
        }

        playSound(2, blockCleanSound);
    }

    void vibrate() {
        BaseApp.vibrator();
    }

}
