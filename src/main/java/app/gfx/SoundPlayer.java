/*
 * Loads sound effects and looping music tracks through the libGDX audio API and plays them by
 * index; index 0 is never played. A sound cannot repeat until a short cooldown, counted down by
 * tickCooldown, runs out, and a volume below 0.1 acts as muted. Music keeps one current track in
 * musicIndex, which the pause, resume and stop methods act on.
 */
package app.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

public class SoundPlayer {
    public float sfxVolume = 0.7F;
    public float musicVolume = 1.0F;
    public int musicIndex = -1;
    public int soundIndex = 0;
    /**
     * Ticks left before the last sound may replay; each play sets it to 5.
     */
    private int cooldown = 0;
    private float[] volumeLevels;

    private Sound[] sounds;

    private Music[] musics;

    public SoundPlayer(String[] soundPaths, String[] musicPaths) {
        // Volumes for playSoundAtLevel levels 0..5, loudest first.
        this.volumeLevels = new float[]{0.9F, 0.7F, 0.5F, 0.3F, 0.2F, 0.1F};


        // Both path arrays are required. Otherwise sounds and musics stay null, the play methods
        // return early and musicIndex stays -1.
        if (soundPaths != null && musicPaths != null) {
            this.sounds = new Sound[soundPaths.length];

            for(int i = 0; i < soundPaths.length; ++i) {
                this.sounds[i] = Gdx.audio.newSound(Gdx.files.internal(soundPaths[i]));
            }

            this.musics = new Music[musicPaths.length];

            for(int i = 0; i < musicPaths.length; ++i) {
                this.musics[i] = Gdx.audio.newMusic(Gdx.files.internal(musicPaths[i]));
            }

        }
    }

    public void pauseMusic() {
        if (this.musicIndex >= 0) {
            this.musics[this.musicIndex].pause();
        }

    }

    public void playSound(int index) {
        if (this.sounds == null) {
            return;
        }
        if (index >= 1 && index < this.sounds.length && this.sfxVolume >= 0.1F) {
            // A different sound plays at once; repeating the same one waits until the cooldown
            // reaches 0.
            if (this.soundIndex != index || this.cooldown <= 0) {
                this.sounds[index].play(this.sfxVolume);
                this.soundIndex = index;
                this.cooldown = 5;
            }

        }
    }

    /**
     * Plays at a fixed table volume, ignoring the cooldown and leaving soundIndex unchanged,
     * though it still restarts the cooldown.
     */
    public void playSoundAtLevel(int index, int level) {
        if (this.sounds == null) {
            return;
        }
        if (level >= 0 && level <= 5 && index >= 1 && index < this.sounds.length && this.sfxVolume >= 0.1F) {
            this.sounds[index].play(this.volumeLevels[level]);
            this.cooldown = 5;
        }
    }

    public void resumeMusic() {
        if (this.musicIndex >= 0) {
            this.musics[this.musicIndex].setVolume(this.musicVolume);
            this.musics[this.musicIndex].play();
        }

    }

    public void playMusic(int index) {
        if (this.musics == null) {
            return;
        }
        if (index >= 1 && index < this.musics.length) {
            // While muted no track starts, and musicIndex keeps the old track.
            if (this.musicVolume < 0.1F) {
                return;
            }

            // Asking for the track already playing does not restart it.
            if (this.musicIndex == index) {
                return;
            }

            if (this.musicIndex >= 0) {
                this.musics[this.musicIndex].stop();
            }

            this.musicIndex = index;
            this.musics[index].setLooping(true);
            this.musics[index].setVolume(this.musicVolume);
            this.musics[index].play();
        }

    }

    public void tickCooldown() {
        if (this.cooldown > 0) {
            --this.cooldown;
        }

    }

    public void mute() {
        this.sfxVolume = 0.0F;
        this.musicVolume = 0.0F;
    }

    public void unmute() {
        this.sfxVolume = 0.6F;
        this.musicVolume = 0.6F;
    }

    /**
     * Unlike pauseMusic, forgets the track, so the next playMusic of the same index plays again.
     */
    public void stopMusic() {
        if (this.musicIndex >= 0) {
            this.musics[this.musicIndex].stop();
        }
        this.musicIndex = -1;
    }
}
