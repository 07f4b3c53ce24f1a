/*
 * Draws a vertical menu of labelled rows from AnimatedSprite frames in two layouts. Mode 0 is a
 * plain list with one row per item; mode 1 is a scrolling list framed by a top and a bottom row
 * that act as scroll buttons. setFrames or setScrollFrames fixes the layout and row size,
 * setLabels supplies the items, and show centres the menu and makes it live. drawMenu (or drawAt)
 * then paints it and pick maps a touch to an item. While state is not 1, pick returns -999 and
 * drawMenu paints nothing.
 */
package app.gfx;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class ListMenu {
    public AnimatedSprite normalFrame;
    public AnimatedSprite selectedFrame;
    public AnimatedSprite topFrame;
    public AnimatedSprite bottomFrame;
    public AnimatedSprite rowFrame;
    public String[] labels;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * 1 while shown; 0 after hide or after either frame setter.
     */
    public int state;
    public int itemCount;
    /**
     * Item index of the highlighted row; show sets it to -999, meaning none.
     */
    public int selectedIndex;
    public int itemWidth;
    public int itemHeight;
    /**
     * 0 for the plain list and 1 for the scrolling list, chosen by whichever frame setter ran
     * last.
     */
    public int mode = 0;
    public int scrollOffset = 0;
    public int visibleRows;

    /**
     * Hit-tests a point against the rows and returns the item index under it, or -999 for a miss,
     * a scroll row or a hidden menu. Row edges use strict comparisons, so a point on a border hits
     * nothing. It also updates selectedIndex, which the next drawMenu highlights.
     */
    public int pick(int px, int py) {
        if (this.state != 1) {
            return -999;
        } else {
            int i;
            if (this.mode == 0) {
                for(i = 0; i < this.itemCount; ++i) {
                    if (px > this.x && px < this.x + this.width && py > this.y + i * this.itemHeight && py < this.y + i * this.itemHeight + this.itemHeight) {
                        this.selectedIndex = i;
                        return i;
                    }
                }
            } else if (this.mode == 1) {
                // Tests rows 0..visibleRows+1: row 0 is the top frame, the last row is the bottom
                // frame and the rest are items.
                this.selectedIndex = -1;

                for(i = 0; i < this.visibleRows + 2; ++i) {
                    if (px > this.x && px < this.x + this.width && py > this.y + i * this.itemHeight && py < this.y + i * this.itemHeight + this.itemHeight) {
                        this.selectedIndex = i;
                        break;
                    }
                }

                if (this.selectedIndex < 0) {
                    return -999;
                }

                if (this.selectedIndex == 0) {
                    if (this.scrollOffset <= 0) {
                        return -999;
                    }

                    // A tap on the top row scrolls up one item and reports no pick.
                    --this.scrollOffset;
                    return -999;
                }

                if (this.selectedIndex == this.visibleRows + 1) {
                    // Scrolling stops once the last item is visible: with 10 items and 4 visible
                    // rows it ends at offset 6.
                    if (this.scrollOffset + this.visibleRows >= this.itemCount) {
                        return -999;
                    }

                    ++this.scrollOffset;
                    return -999;
                }

                // Converts a screen row to an item: row 3 with scrollOffset 2 gives item 4, since
                // row 1 is the first item row.
                this.selectedIndex += this.scrollOffset - 1;
                if (this.selectedIndex >= this.itemCount) {
                    return -999;
                }

                return this.selectedIndex;
            }

            return -999;
        }
    }

    public void hide() {
        this.state = 0;
    }

    /**
     * Sets up a plain list. A null normal sprite leaves the menu unchanged, and a null selected
     * sprite makes both frames one object, so the highlight looks the same as a normal row. Call
     * it before setLabels, which sizes the list from itemHeight.
     */
    public void setFrames(Sprite normalSprite, Sprite selectedSprite) {
        if (normalSprite == null) {
            return;
        }

        this.normalFrame = new AnimatedSprite();
        this.normalFrame.setSprite(normalSprite);
        if (selectedSprite == null) {
            this.selectedFrame = this.normalFrame;
        } else {
            this.selectedFrame = new AnimatedSprite();
            this.selectedFrame.setSprite(selectedSprite);
        }

        this.mode = 0;
        this.itemWidth = this.normalFrame.width;
        this.itemHeight = this.normalFrame.height;
        this.state = 0;
    }

    public void setScrollFrames(Sprite normalSprite, Sprite selectedSprite, Sprite topSprite, Sprite rowSprite, Sprite bottomSprite, int visibleRows) {
        if (normalSprite == null) {
            return;
        }

        this.normalFrame = new AnimatedSprite();
        this.normalFrame.setSprite(normalSprite);
        if (selectedSprite == null) {
            this.selectedFrame = this.normalFrame;
        } else {
            this.selectedFrame = new AnimatedSprite();
            this.selectedFrame.setSprite(selectedSprite);
        }

        this.topFrame = new AnimatedSprite();
        this.topFrame.setSprite(topSprite);
        this.rowFrame = new AnimatedSprite();
        this.rowFrame.setSprite(rowSprite);
        this.bottomFrame = new AnimatedSprite();
        this.bottomFrame.setSprite(bottomSprite);
        this.mode = 1;
        this.itemWidth = this.normalFrame.width;
        this.itemHeight = this.normalFrame.height;
        this.width = this.rowFrame.width;
        // Two extra rows for the top and bottom frames.
        this.height = (visibleRows + 2) * this.itemHeight;
        this.visibleRows = visibleRows;
        this.state = 0;
    }

    public void drawMenu(SpriteBatch batch) {
        if (this.state != 1) {
            return;
        }

        int i;
        if (this.mode == 0) {
            for(i = 0; i < this.itemCount; ++i) {
                int itemY = this.y + i * this.itemHeight;
                this.normalFrame.setOrigin(this.x, itemY);
                this.selectedFrame.setOrigin(this.x, itemY);
                AnimatedSprite itemFrame = i == this.selectedIndex ? this.selectedFrame : this.normalFrame;

                itemFrame.drawAt(batch,0,0);
                if (this.labels[i] != null) {
                    // Centres the label by character count: an item width of 100 and 5 characters
                    // of 8 px give an inset of 30.
                    int textX = this.x + (this.itemWidth - this.labels[i].length() * UiPainter.charWidth) / 2;
                    int textY = itemY + (this.itemHeight - UiPainter.lineHeight) / 2;
                    UiPainter.drawText(this.labels[i], textX, textY);
                }
            }
        } else {
            if (this.mode != 1) {
                return;
            }

            this.topFrame.setOrigin(this.x, this.y);
            this.topFrame.drawAt(batch,0,0);
            // The bottom frame sits below the top row and all visible rows, at y + (visibleRows +
            // 1) * itemHeight.
            this.bottomFrame.setOrigin(this.x, this.y + this.visibleRows * this.itemHeight + this.itemHeight);
            this.bottomFrame.drawAt(batch,0,0);

            for(i = 0; i < this.visibleRows; ++i) {
                int itemY = i * this.itemHeight + this.y + this.itemHeight;
                this.rowFrame.setOrigin(this.x, itemY);
                this.rowFrame.drawAt(batch,0,0);
                if (this.scrollOffset + i < this.itemCount) {
                    this.normalFrame.setOrigin(this.x + 6, itemY);
                    // The selected frame is drawn one pixel right and down of the normal one,
                    // while the label stays centred from x.
                    this.selectedFrame.setOrigin(this.x + 7, itemY + 1);
                    AnimatedSprite itemFrame = this.scrollOffset + i == this.selectedIndex ? this.selectedFrame : this.normalFrame;
                    itemFrame.drawAt(batch,0,0);
                    if (this.labels[i + this.scrollOffset] != null) {
                        int textX = this.x + (this.itemWidth - this.labels[this.scrollOffset + i].length() * UiPainter.charWidth) / 2;
                        int textY = itemY + (this.itemHeight - UiPainter.lineHeight) / 2;
                        UiPainter.drawText(this.labels[this.scrollOffset + i], textX, textY);
                    }
                }
            }
        }

    }

    /**
     * Replaces the centred position from show for this draw and for later picks.
     */
    public void drawAt(SpriteBatch batch, int x, int y) {
        this.x = x;
        this.y = y;
        this.drawMenu(batch);
    }

    /**
     * count, not labels.length, sets how many items exist, and it must not exceed the array length
     * because drawing indexes labels up to count-1. Only a plain list is resized here; a scrolling
     * menu keeps the size set by setScrollFrames.
     */
    public void setLabels(String[] labels, int count) {
        if (labels == null) {
            return;
        }

        this.labels = labels;
        this.itemCount = count;
        if (this.mode == 0) {
            this.height = count * this.itemHeight;
            this.width = this.itemWidth;
        }

    }

    /**
     * Centres the menu using width and height, so the frames and labels must be set first.
     */
    public void show() {
        this.x = (UiPainter.screenWidth - this.width) / 2;
        this.y = (UiPainter.screenHeight - this.height) / 2;
        this.selectedIndex = -999;
        this.state = 1;
        this.scrollOffset = 0;
    }
}
