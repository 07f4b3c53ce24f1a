/*
 * Plays and draws frame animations described by a shared AnimationData. An animation is a range of
 * frames, each frame points at a run of cells, and each cell places one image part at an offset
 * with flip and texture bits. setAnimation or setFrame picks the frame, and advance steps it by
 * tick counts, then wraps or stops according to loopLimit. draw and drawTinted walk the current
 * frame's cells and combine each cell's flip with flipMode before painting. Cells whose low flag
 * bit is set are never painted; findFrame, findSpriteFrame and countMarkerFrames read those cells
 * as markers, mirrored by the same flipMode.
 */
package app.gfx;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class Animator {
    /**
     * Set by setAnimation; cleared by stop, and by advance when it reaches the last frame with a
     * negative loopLimit.
     */
    public boolean active;
    /**
     * 0 leaves cells as authored, 1 mirrors x coordinates (x becomes -x - width) and 2 mirrors y;
     * drawing, marker lookups and frame events all read it.
     */
    public byte flipMode;
    private AnimationData data;
    private int animation;
    private int frameIndex;
    /**
     * Pair index into data.partStarts for the current frame, taken by setFrame from the first of
     * the frame's four frameParts shorts; every cell walk starts from it.
     */
    private int frameBase;
    /**
     * Number of frames in the current animation, counting both bounds.
     */
    private int frameCount;
    /**
     * Ticks spent on the current frame; setFrame zeroes it and advance compares it with the
     * frame's duration.
     */
    private int tickCounter;
    /**
     * Negative means advance deactivates on the last frame; otherwise it is the frame index to
     * resume at, so 0 loops the whole animation.
     */
    private int loopLimit;
    /**
     * Shared x, y, width, height buffer that findFrame fills and returns, so the next lookup
     * overwrites a caller's earlier result.
     */
    public int[] frameData;
    public int offsetX;
    public int offsetY;
    /**
     * Counts of type 5 cells, type 1 or 3 cells and type 11 or 13 cells, refreshed only by
     * countMarkerFrames.
     */
    public int typeFiveCount;
    public int typeOneThreeCount;
    public int typeElevenThirteenCount;

    public Animator(AnimationData data) {
        this.active = false;
        this.flipMode = 0;
        this.frameData = new int[4];
        this.data = data;
    }

    /**
     * Paints one cell through UiPainter. It looks up the part's source rectangle (four shorts per
     * part in cellRects), composes the cell's flip with flipMode and mirrors the cell position the
     * way findFrame does. It then shifts the position by offsetX/offsetY minus refX/refY. Nothing
     * is drawn when data.compact is set.
     */
    private void drawFrame(SpriteBatch batch, int x, int y, byte textureIndex, int partIndex, byte flip, int refX, int refY) {
        int offset = partIndex * 4;
        short srcX = this.data.cellRects[offset];
        short srcY = this.data.cellRects[offset + 1];
        short width = this.data.cellRects[offset + 2];
        short height = this.data.cellRects[offset + 3];
        byte currentFlipMode = this.getFlipMode();
        byte drawFlip = 0;
        // Equal flips cancel, a zero flip yields the other one, and two different nonzero flips
        // give 3 (both axes). Example: cell flip 1 with flipMode 1 gives 0, cell flip 2 with
        // flipMode 0 gives 2, and cell flip 1 with flipMode 2 gives 3.
        if (flip == currentFlipMode) {
            drawFlip = 0;
        } else if (flip == 0 || currentFlipMode == 0) {
            drawFlip = (byte)(flip + currentFlipMode);
        } else {
            drawFlip = 3;
        }
        // Mirror about the origin so the part keeps its extent: x 10 with width 20 becomes -30,
        // covering -30..-10.
        if (currentFlipMode == 1) {
            x = -x - width;
        } else if (currentFlipMode == 2) {
            y = -y - height;
        }
        if (!this.data.compact) {
            Texture texture = this.data.textures[textureIndex];
            int drawType = 0;
            // drawType swaps the numbering: drawFlip 1 becomes case 2 (first flip flag true) and
            // drawFlip 2 becomes case 1 (second flag true).
            if (drawFlip == 1) {
                drawType = 2;
            } else if (drawFlip == 2) {
                drawType = 1;
            } else if (drawFlip == 3) {
                drawType = 3;
            }
            int drawX = x + this.getOffsetX() - refX;
            int drawY = y + this.getOffsetY() - refY;
            // a frame flipped on both axes is not drawn
            switch (drawType) {
                case 1 -> {
                    UiPainter.drawTextureRegionFlipped(texture, srcX, srcY, width, height, drawX, drawY, false, true);
                }
                case 2 -> {
                    UiPainter.drawTextureRegionFlipped(texture, srcX, srcY, width, height, drawX, drawY, true, false);
                }
                case 0 -> {
                    UiPainter.drawTextureRegion(texture, srcX, srcY, width, height, drawX, drawY);
                }
            }
        }
    }

    /**
     * Sprite counterpart of drawFrame that also applies rotation, scale and alpha to the part's
     * Sprite in data.sprites. The flip and mirroring steps match drawFrame; only the destination
     * math differs.
     */
    private void drawSpriteFrame(SpriteBatch batch, int x, int y, byte textureIndex, int partIndex, byte flip, int refX, int refY, float angle, float scale, float alpha) {
        int offset = partIndex * 4;
        short srcX = this.data.cellRects[offset];
        short srcY = this.data.cellRects[offset + 1];
        short width = this.data.cellRects[offset + 2];
        short height = this.data.cellRects[offset + 3];
        byte currentFlipMode = this.getFlipMode();
        byte drawFlip = 0;
        if (flip == currentFlipMode) {
            drawFlip = 0;
        } else if (flip == 0 || currentFlipMode == 0) {
            drawFlip = (byte)(flip + currentFlipMode);
        } else {
            drawFlip = 3;
        }
        if (currentFlipMode == 1) {
            x = -x - width;
        } else if (currentFlipMode == 2) {
            y = -y - height;
        }
        if (!this.data.compact) {
            int drawType = 0;
            if (drawFlip == 1) {
                drawType = 2;
            } else if (drawFlip == 2) {
                drawType = 1;
            } else if (drawFlip == 3) {
                drawType = 3;
            } else {
                drawType = 0;
            }
            float drawX = x + this.getOffsetX() - refX;
            // Converts to a bottom-up y: the part's top edge y becomes screenHeight - y - height,
            // then offsetY is subtracted and refY added, the opposite signs to drawFrame.
            float drawY = (float)(UiPainter.screenHeight - y - height) - this.getOffsetY() + refY;
            // Lowers the sprite by half of the height lost to scaling: height 40 at scale 0.5
            // moves drawY down by 10.
            drawY -= height * (1.0F - scale) * 0.5F;
            // A part with no Sprite is skipped without drawing.
            if (this.data.sprites[partIndex] == null) return;
            // a frame flipped on both axes is not drawn
            switch (drawType) {
                case 1: {
                    // Each case sets every property because the same Sprite in data.sprites is
                    // reused by every cell with this part index and keeps whatever was set last.
                    this.data.sprites[partIndex].setColor(1.0F, 1.0F, 1.0F, alpha);
                    this.data.sprites[partIndex].setX(drawX);
                    this.data.sprites[partIndex].setY(drawY);
                    this.data.sprites[partIndex].setRotation(angle);
                    this.data.sprites[partIndex].setScale(scale);
                    this.data.sprites[partIndex].setFlip(false, true);
                    this.data.sprites[partIndex].draw(batch);
                    break;
                }
                case 2: {
                    this.data.sprites[partIndex].setColor(1.0F, 1.0F, 1.0F, alpha);
                    this.data.sprites[partIndex].setX(drawX);
                    this.data.sprites[partIndex].setY(drawY);
                    this.data.sprites[partIndex].setRotation(angle);
                    this.data.sprites[partIndex].setScale(scale);
                    this.data.sprites[partIndex].setFlip(true, false);
                    this.data.sprites[partIndex].draw(batch);
                    break;
                }
                case 0: {
                    this.data.sprites[partIndex].setColor(1.0F, 1.0F, 1.0F, alpha);
                    this.data.sprites[partIndex].setRotation(angle);
                    this.data.sprites[partIndex].setScale(scale);
                    this.data.sprites[partIndex].setX(drawX);
                    this.data.sprites[partIndex].setY(drawY);
                    this.data.sprites[partIndex].setFlip(false, false);
                    this.data.sprites[partIndex].draw(batch);
                }
            }
        }
    }

    /**
     * Receives the frame's event offset, already negated on the flipped axis, each time advance
     * moves to a new frame; the body is empty.
     */
    private void onFrameEvent(int x, int y) {}

    private int getOffsetX() {
        return this.offsetX;
    }

    private int getOffsetY() {
        return this.offsetY;
    }

    private void deactivate() {
        this.active = false;
    }

    private void activate() {
        this.active = true;
    }

    /**
     * Uses a negative loop limit, so playback stops at the last frame, and then takes one advance
     * step.
     */
    public void start() {
        this.setLoopLimit(-1);
        this.advance();
    }

    public void setFlipMode(int flipMode) {
        this.flipMode = (byte)flipMode;
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * Walks cellData from partStarts[2*frameBase] up to partStarts[2*frameBase+1], skipping cells
     * whose flag bit 0 is set.
     */
    public void draw(SpriteBatch batch, int x, int y) {
        int index = this.data.partStarts[this.frameBase << 1];
        int endIndex = this.data.partStarts[(this.frameBase << 1) + 1];
        // each cell is four shorts: part, x, y and flags
        while (index < endIndex) {
            short partIndex = this.data.cellData[index++];
            short cellX = this.data.cellData[index++];
            short cellY = this.data.cellData[index++];
            byte flags = (byte)this.data.cellData[index++];
            if ((flags & 1) == 0) {
                // Flags bits 3-7 hold the texture index and bits 1-2 the flip: flags 0x0A gives
                // texture 1 and flip 1.
                byte textureIndex = (byte)((flags & 0xF8) >> 3);
                byte drawFlip = (byte)(flags & 7);
                this.drawFrame(batch, cellX, cellY, textureIndex, partIndex, (byte)(drawFlip >> 1), x, y);
            }
        }
    }

    /**
     * Same cell walk as draw, but paints through drawSpriteFrame with rotation, scale and alpha
     * applied to each part.
     */
    public void drawTinted(SpriteBatch batch, int x, int y, float angle, float scale, float alpha) {
        int index = this.data.partStarts[this.frameBase << 1];
        int endIndex = this.data.partStarts[(this.frameBase << 1) + 1];
        while (index < endIndex) {
            short partIndex = this.data.cellData[index++];
            short cellX = this.data.cellData[index++];
            short cellY = this.data.cellData[index++];
            byte flags = (byte)this.data.cellData[index++];
            if ((flags & 1) != 0) continue;
            byte textureIndex = (byte)((flags & 0xF8) >> 3);
            byte drawFlip = (byte)(flags & 7);
            this.drawSpriteFrame(batch, cellX, cellY, textureIndex, partIndex, (byte)(drawFlip >> 1), x, y, angle, scale, alpha);
        }
    }

    /**
     * Loop limit 0 makes the animation wrap from its last frame back to frame 0; one advance
     * follows.
     */
    public void reset() {
        this.setLoopLimit(0);
        this.advance();
    }

    public void setAnimation(int animation) {
        this.animation = animation;
        // frameBounds holds an inclusive start and end frame per animation, so bounds 4 and 7 give
        // 4 frames.
        this.frameCount = this.data.frameBounds[(this.animation << 1) + 1] - this.data.frameBounds[this.animation << 1] + 1;
        // Must come after animation is assigned, since setFrame reads frameBounds for it.
        this.setFrame(0);
        this.activate();
    }

    /**
     * Height of marker number frame (only type 15 cells count); with no such marker, the buffer
     * still holds the previous lookup's value.
     */
    public int getHeight(int frame) {
        this.findFrame(frame);
        return this.frameData[3];
    }

    public void stop() {
        this.active = false;
    }

    public int getAnimation() {
        return this.animation;
    }

    /**
     * Returns the marker's width. It falls back to the previous lookup's value in the same way as
     * getHeight.
     */
    public int getWidth(int frame) {
        this.findFrame(frame);
        return this.frameData[2];
    }

    public int getAnimationCount() {
        // Two frameBounds entries per animation.
        return this.data.frameBounds.length >>> 1;
    }

    /**
     * Mirrored x of marker number frame, read from findFrame's shared buffer.
     */
    public int getX(int frame) {
        this.findFrame(frame);
        return this.frameData[0];
    }

    /**
     * Returns the number of type 15 marker cells in the current frame and refreshes the three
     * public counters. The type is the whole flags value, so these odd-valued cells are exactly
     * the kind draw skips.
     */
    public int countMarkerFrames() {
        int counter = 0;
        this.typeFiveCount = 0;
        this.typeOneThreeCount = 0;
        this.typeElevenThirteenCount = 0;
        int index = this.data.partStarts[this.frameBase << 1];
        int endIndex = this.data.partStarts[(this.frameBase << 1) + 1];
        while (index < endIndex) {
            // Skips part, x and y; only the flags short matters here.
            index += 3;
            byte type = (byte)this.data.cellData[index++];
            if (type == 15) {
                ++counter;
                continue;
            }
            if (type == 11 || type == 13) {
                ++this.typeElevenThirteenCount;
                continue;
            }
            if (type == 1 || type == 3) {
                ++this.typeOneThreeCount;
                continue;
            }
            if (type != 5) continue;
            ++this.typeFiveCount;
        }
        return counter;
    }

    /**
     * Mirrored y of marker number frame; on a miss it is the previous lookup's value.
     */
    public int getY(int frame) {
        this.findFrame(frame);
        return this.frameData[1];
    }

    public byte getFlipMode() {
        return this.flipMode;
    }

    /**
     * Finds the targetIndex-th type 15 cell of the current frame, counting from 0 because
     * markerCount starts at -1 and grows only on type 15 cells. Width and height come from shapes,
     * two shorts per part, and the position is mirrored by flipMode. It returns null on a miss
     * without touching frameData.
     */
    public int[] findFrame(int targetIndex) {
        int index = this.data.partStarts[this.frameBase << 1];
        int endIndex = this.data.partStarts[(this.frameBase << 1) + 1];
        int markerCount = -1;
        while (index < endIndex) {
            short partIndex = this.data.cellData[index++];
            int cellX = this.data.cellData[index++];
            int cellY = this.data.cellData[index++];
            byte type = (byte)this.data.cellData[index++];
            if (type != 15 || ++markerCount != targetIndex) continue;
            int baseIndex = partIndex << 1;
            this.frameData[2] = this.data.shapes[baseIndex];
            this.frameData[3] = this.data.shapes[baseIndex + 1];
            byte flipMode = this.getFlipMode();
            if (flipMode == 1) {
                cellX = -cellX - this.frameData[2];
            } else if (flipMode == 2) {
                cellY = -cellY - this.frameData[3];
            }
            this.frameData[0] = cellX;
            this.frameData[1] = cellY;
            return this.frameData;
        }
        return null;
    }

    /**
     * Steps playback one tick. While tickCounter is below the current frame's duration (the second
     * frameParts short), it only counts. On the tick that reaches the duration it moves to the
     * next frame; at the last frame it instead deactivates (negative loopLimit) or continues at
     * frame loopLimit. The switching tick leaves tickCounter at 1, so a frame entered by advance
     * is left one call sooner than one set by setFrame.
     */
    public void advance() {
        int frame = this.data.frameBounds[this.animation << 1] + this.frameIndex;
        if (this.tickCounter < this.data.frameParts[(frame << 2) + 1]) {
            ++this.tickCounter;
            return;
        }
        if (this.frameIndex >= this.frameCount - 1) {
            if (this.loopLimit < 0) {
                this.deactivate();
                return;
            }
            // Subtracts one because setFrame below adds it back: loopLimit 2 resumes at frame 2.
            this.frameIndex = this.loopLimit - 1;
        }
        this.setFrame(this.frameIndex + 1);
        frame = this.data.frameBounds[this.animation << 1] + this.frameIndex;
        frame <<= 2;
        short eventX = this.data.frameParts[frame + 2];
        short eventY = this.data.frameParts[frame + 3];
        // The event offset is only negated on the flipped axis, unlike cell positions, which also
        // subtract their size.
        this.onFrameEvent(this.getFlipMode() == 1 ? -eventX : eventX, this.getFlipMode() == 2 ? -eventY : eventY);
        ++this.tickCounter;
    }

    /**
     * Like findFrame, but for the targetIndex-th cell of type 11 or 13, taking width and height
     * from the first two of five anchors entries per part. It returns a fresh array each call, so
     * results overwrite neither frameData nor each other; it returns null on a miss.
     */
    public int[] findSpriteFrame(int targetIndex) {
        int[] frameData = new int[4];
        int index = this.data.partStarts[this.frameBase << 1];
        int endIndex = this.data.partStarts[(this.frameBase << 1) + 1];
        int count = -1;
        while (index < endIndex) {
            short partIndex = this.data.cellData[index++];
            int cellX = this.data.cellData[index++];
            int cellY = this.data.cellData[index++];
            byte type = (byte)this.data.cellData[index++];
            if (type != 11 && type != 13 || ++count != targetIndex) continue;
            int anchorIndex = partIndex * 5;
            frameData[2] = this.data.anchors[anchorIndex];
            frameData[3] = this.data.anchors[anchorIndex + 1];
            byte flipMode = this.getFlipMode();
            if (flipMode == 1) {
                cellX = -cellX - frameData[2];
            } else if (flipMode == 2) {
                cellY = -cellY - frameData[3];
            }
            frameData[0] = cellX;
            frameData[1] = cellY;
            return frameData;
        }
        return null;
    }

    /**
     * frameIndex is relative to the current animation and should stay within 0..frameCount-1 to
     * stay inside it. The frame's first frameParts short selects frameBase, the cell run that draw
     * and the marker lookups walk.
     */
    public void setFrame(int frameIndex) {
        this.frameIndex = frameIndex;
        this.tickCounter = 0;
        int offset = this.data.frameBounds[this.animation << 1] + frameIndex;
        this.frameBase = this.data.frameParts[offset << 2];
    }

    public void setLoopLimit(int loopLimit) {
        this.loopLimit = loopLimit;
    }
}
