/*
 * Checks that a hit on a mode-3 sprite draws it at scale 5 on frame 4, and that a hit in mode 2
 * draws it at scale 1.02.
 */
package app.gfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimatedSpriteTest {
    @Test
    public void aHitKeepsAStretchOnItsFrameAndRestartsAPulse() {
        AnimatedSprite s = new AnimatedSprite();
        // A player that is not playing draws nothing, so no batch is needed.
        s.setPlayer(new Animator(new AnimationData()));
        s.width = 40;
        s.height = 20;
        s.setModeParams(3, 0, 0, 0);
        // (10,10) lies inside the 40x20 size set above, so this counts as a hit.
        assertTrue(s.containsPoint(10, 10));
        s.draw(null);
        assertEquals(5.0f, s.scale, 0f);
        assertEquals(4, s.frame);
        // Same hit point again, now in mode 2.
        s.setModeParams(2, 0, 0, 0);
        assertTrue(s.containsPoint(10, 10));
        s.draw(null);
        assertEquals(1.02f, s.scale, 0f);
    }
}
