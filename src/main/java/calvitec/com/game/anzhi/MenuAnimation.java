/*
 * Loads a menu animation from an index file with two shared textures and creates five Animators
 * over the same AnimationData. For each animation, it measures marker frames into screen-space
 * rectangles stored in sprites[i].cells and sprites[i].cellsCopy. hitTest matches a touch against
 * the cells of one animation. loadMenu has to run before hitTest or before any code that reads
 * menuItems or sprites.
 */
package calvitec.com.game.anzhi;

import app.gfx.AnimationData;
import app.gfx.Animator;
import app.gfx.UiPainter;

import com.badlogic.gdx.graphics.Texture;

class MenuAnimation
{
    /**
     * Static, so each loadMenu call replaces these textures for every instance.
     */
    public static Texture titleTexture;
    public static Texture iconTexture;
    public AnimationData animation;
    public Animator[] menuItems;
    public BoardState[] sprites;

    /**
     * Returns the index of the first rectangle that strictly contains the touch, so a touch on an
     * edge misses. A hit plays sound 36. For example, cell {100,200,50,40} matches x 101 to 149
     * and y 201 to 239. Returns -1 if there is no hit or the animation has no cells.
     */
    public int hitTest(int spriteIndex, int touchX, int touchY)
    {
        if (this.sprites[spriteIndex] == null || this.sprites[spriteIndex].cells == null)
        {
            return -1;
        }

        for (int i = 0; i < this.sprites[spriteIndex].cells.length; ++i)
        {
            if (touchX > this.sprites[spriteIndex].cells[i][0] && touchX < this.sprites[spriteIndex].cells[i][0] + this.sprites[spriteIndex].cells[i][2]
                    && touchY > this.sprites[spriteIndex].cells[i][1] && touchY < this.sprites[spriteIndex].cells[i][1] + this.sprites[spriteIndex].cells[i][3])
            {
            	GameData.sound.playSound(36);
                return i;
            }
        }

        return -1;
    }

    public void loadMenu(String indexPath, String titlePath, String iconPath)
    {
        // Marker positions are relative to the screen centre. For an 800x480 screen, dx is 400 and
        // dy is 240, so a marker at (-50,10) ends up at (350,250).
        int dx = UiPainter.screenWidth / 2;
        int dy = UiPainter.screenHeight / 2;
        titleTexture = UiPainter.loadTexture(titlePath);
        iconTexture = UiPainter.loadTexture(iconPath);

        // Only a missing title texture stops loading here. When it does, menuItems and sprites
        // stay unset.
        if (titleTexture == null)
        {
            System.out.print("\n载入菜单动画图片出错");
            return;
        }

        this.animation = new AnimationData();
        this.animation.setTexture(0, titleTexture);
        this.animation.setTexture(1, iconTexture);
        this.animation.load(indexPath);

        if (this.animation.frameBounds ==null)
        {
            System.out.print("\n生成菜单动画源出错");
            return;
        }

        // menuItems[0] serves only as a measuring tool below, while the other callers shown draw
        // with menuItems[1].
        this.menuItems = new Animator[5];

        for (int i = 0; i < this.menuItems.length; ++i)
        {
            this.menuItems[i] = new Animator(this.animation);
        }

        // One BoardState for each animation in the shared data.
        this.sprites = new BoardState[this.menuItems[0].getAnimationCount()];

        for (int i = 0; i < this.sprites.length; ++i)
        {
        	
            this.sprites[i] = new BoardState();
            this.menuItems[0].setAnimation(i);
            int count = this.menuItems[0].countMarkerFrames();

            if (count > 0)
            {
            	this.sprites[i].cells = new int[count][4];

                for (int j = 0; j < count; ++j)
                {
                    // The four frameData values become the x, y, width and height that hitTest
                    // reads. Only x and y are shifted to screen space.
                    this.menuItems[0].findFrame(j);
                    this.sprites[i].cells[j][0] = this.menuItems[0].frameData[0];
                    this.sprites[i].cells[j][1] = this.menuItems[0].frameData[1];
                    this.sprites[i].cells[j][2] = this.menuItems[0].frameData[2];
                    this.sprites[i].cells[j][3] = this.menuItems[0].frameData[3];
                    this.sprites[i].cells[j][0] += dx;
                    this.sprites[i].cells[j][1] += dy;
                }
            }

            // countMarkerFrames is called again before typeElevenThirteenCount is read.
            this.menuItems[0].countMarkerFrames();
            count = this.menuItems[0].typeElevenThirteenCount;

            if (count > 0)
            {
                this.sprites[i].cellsCopy = new int[count][4];

                for (int j = 0; j < count; ++j)
                {
                    // cellsCopy rows are shifted by the same screen centre as cells.
                    this.sprites[i].cellsCopy[j] = this.menuItems[0].findSpriteFrame(j);
                    this.sprites[i].cellsCopy[j][0] += dx;
                    this.sprites[i].cellsCopy[j][1] += dy;
                }
            }
        }
    }
}
