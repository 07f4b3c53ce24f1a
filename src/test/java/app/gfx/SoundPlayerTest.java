/*
 * Builds a SoundPlayer with both constructor arguments null; sound and music calls then run and
 * musicIndex stays -1.
 */
package app.gfx;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundPlayerTest {
    @Test
    public void aPlayerWithoutPathsPlaysNothing() {
        SoundPlayer player = new SoundPlayer(null, null);
        player.playSound(1);
        player.playSoundAtLevel(1, 0);
        player.playMusic(1);
        assertEquals(-1, player.musicIndex);
    }
}
