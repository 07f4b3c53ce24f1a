/*
 * Works as a number picker with three modes, 0 to 2, which keys 2 and 3 step down and up. In mode
 * 0, keys 0 and 1 move index within 0 to maxIndex, and tick repeats the step while a hold flag is
 * set. Key 4 sets index to maxIndex in mode 1 and returns 1 in mode 2. Every other key or case
 * returns 0. init must run before use.
 */
package calvitec.com.game.anzhi;

import app.gfx.UiPainter;

class OptionSelector
{
    private String label;
    public int mode;
    public int index;
    public int maxIndex;
    public int repeatCounter;

    public int handleKey(int key)
    {
        switch (key)
        {
            case 0:
                // Keys 0 and 1 only change index in mode 0, and they stop at the bounds.
                if (this.mode == 0)
                {
                    if (this.index >= this.maxIndex)
                    {
                        return 0;
                    }

                    ++this.index;
                }

                return 0;

            case 1:
                if (this.mode == 0)
                {
                    if (this.index <= 0)
                    {
                        return 0;
                    }

                    --this.index;
                }

                return 0;

            case 2:
                if (this.mode <= 0)
                {
                    return 0;
                }

                --this.mode;
                return 0;

            case 3:
                if (this.mode >= 2)
                {
                    return 0;
                }

                ++this.mode;
                return 0;

            // With no break, mode 0 and mode 1 fall through to default and return 0. Only mode 2
            // confirms with 1.
            case 4:
                if (this.mode == 1)
                {
                    this.index = this.maxIndex;
                }

                if (this.mode == 2)
                {
                    return 1;
                }

            default:
                return 0;
        }
    }

    /**
     * While a flag is held, index steps once every fifth tick: ticks 1 to 4 only count, and tick 5
     * steps and resets the counter. Increase is checked first. The counter is not cleared on
     * release.
     */
    public void tick()
    {
        if (this.mode > 0)
        {
            return;
        }

        if (GameData.increaseHeld == 1)
        {
            ++this.repeatCounter;

            if (this.repeatCounter <= 4)
            {
                return;
            }

            this.repeatCounter = 0;

            if (this.index < this.maxIndex)
            {
                ++this.index;
            }
        }
        else if (GameData.decreaseHeld == 1)
        {
            ++this.repeatCounter;

            if (this.repeatCounter <= 4)
            {
                return;
            }

            this.repeatCounter = 0;

            if (this.index > 0)
            {
                --this.index;
            }
        }
    }

    public void init(int max, String dialogText)
    {
        this.label = dialogText;
        // A negative max becomes 0.
        this.maxIndex = max < 0 ? 0 : max;
        this.mode = 0;
        this.index = 0;
        this.repeatCounter = 0;
    }

    public void draw(MenuAnimation menuRes)
    {
        // Region 0 of animation 26 places the label and region 1 places the number.
        int[][] frameData = menuRes.sprites[26].cells;
        menuRes.menuItems[1].setAnimation(26);
        menuRes.menuItems[1].setOffset(UiPainter.screenWidth / 2, UiPainter.screenHeight/ 2);
        menuRes.menuItems[1].start();
        menuRes.menuItems[1].draw(UiPainter.batch, 0, 0);
        UiPainter.drawColoredText(this.label, frameData[0][0], frameData[0][1], 3);
        UiPainter.drawNumber(0, frameData[1][0], frameData[1][1], this.index, 0);
    }
}
