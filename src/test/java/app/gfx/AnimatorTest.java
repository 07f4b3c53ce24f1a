package app.gfx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import calvitec.com.game.anzhi.Device;
import calvitec.com.game.anzhi.GTS;
import com.badlogic.gdx.graphics.g2d.Sprite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drawing on the host's Device (run under Xvfb). */
@RunWith(RobolectricTestRunner.class)
public class AnimatorTest {
    @Test
    public void aTintedCellIsMirroredAsDrawFrameMirrorsItEveryFrame() {
        Device.start(GTS.class);
        // One frame of one cell: part 0, an 8x8 rectangle of the sheet.
        AnimationData data = new AnimationData();
        data.partStarts = new short[]{0, 3};
        data.cellRects = new short[]{0, 0, 8, 8};
        data.cellData = new short[]{0, 0, 0, 2};
        data.sprites = new Sprite[]{new Sprite(UiPainter.utilSheet, 0, 0, 8, 8)};
        Sprite sprite = data.sprites[0];
        Animator animator = new Animator(data);
        UiPainter.batch.begin();
        // Flags 2 are flip 1: mirrored along x, on the next frame too.
        for (int i = 0; i < 2; i++) {
            animator.drawTinted(UiPainter.batch, 0, 0, 0, 1, 1);
            assertTrue(sprite.isFlipX());
            assertFalse(sprite.isFlipY());
        }
        // Flags 4 are flip 2 (along y), and 0 none.
        data.cellData[3] = 4;
        animator.drawTinted(UiPainter.batch, 0, 0, 0, 1, 1);
        assertFalse(sprite.isFlipX());
        assertTrue(sprite.isFlipY());
        data.cellData[3] = 0;
        animator.drawTinted(UiPainter.batch, 0, 0, 0, 1, 1);
        assertFalse(sprite.isFlipY());
        UiPainter.batch.end();
    }
}
