/*
 * Draws a libGDX user interface from static helpers that share one SpriteBatch, one bitmap font, a
 * util sprite sheet and a fixed RGBA color table. Callers pass top-left screen coordinates, and
 * each helper flips y against screenHeight before drawing. Animated widgets keep their state in
 * static fields and advance one step per call, so each is meant to be called once per frame while
 * the batch is drawing: a typewriter dialog, a toast queue, a rising title, floating texts and a
 * rising number. init must run before any drawing because it creates the batch, font, textures,
 * sprites and the wrap buffers, and dispose releases them. Text splitting, integer sine lookup and
 * internal-file loading are also here.
 */
package app.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class UiPainter {
    public static String statusText;
    public static int frame;
    /**
     * Wrapped lines of the last text passed to drawWrappedText; created in init and refilled only
     * when the text's hash changes.
     */
    private static Vector lines;
    private static StringBuffer lineBuffer;
    /**
     * Number of lines scrolled up; drawWrappedText shifts every line up by scrollOffset *
     * lineHeight.
     */
    private static int scrollOffset;
    /**
     * Set by checkScrollable to the number of lines that overflow wrapHeight, rounded up;
     * advanceCursor caps scrollOffset at this value.
     */
    private static int visibleLines;
    private static int lineCount;
    private static int wrapHeight = 100;
    private static int maxLineWidth = 100;
    /**
     * Hash of the text last wrapped; -1 forces the first call to wrap.
     */
    private static int lastTextHash = -1;
    private static int cursorLine;
    private static int cursorCol;
    /**
     * Text length at the last wrap; a change moves the cursor by exactly one step in the direction
     * of the change.
     */
    private static int lastLength;
    private static boolean scrollable;
    /**
     * Lines produced by wrapText for the current dialog; a page shows dialogLines[dialogPage] and
     * dialogLines[dialogPage + 1].
     */
    private static String[] dialogLines;
    /**
     * Slide-in step of the dialog panel, 0 to 5; at 5 the text starts typing.
     */
    private static int dialogShown;
    /**
     * 0 while the first line of the page is typing, 1 while the second is.
     */
    private static int dialogLinePart;
    /**
     * Number of characters of the current line shown so far.
     */
    private static int dialogCharPos;
    private static int dialogPage;
    private static boolean dialogDone;
    private static int dialogTextHash = -1;
    private static String titleText;
    public static SpriteBatch batch;
    public static AssetManager assets;
    /**
     * Parameters handed to the AssetManager whenever a .flt texture is loaded.
     */
    public static FltLoadParams loaderParams;
    private static String toastText;
    public static BitmapFont font;
    /**
     * Frames the current toast has been shown; it is cleared once this passes 100.
     */
    private static int toastTimer;
    public static int charWidth;
    public static int lineHeight;
    /**
     * Horizontal offset of the toast text; starts at screenWidth and shrinks so the text slides in
     * from the right.
     */
    private static int toastX;
    public static float fontScale = 1.0F;
    public static int screenWidth;
    public static int screenHeight;
    public static int displayValue;
    private static String[] floatTexts = new String[20];
    /**
     * One row per float-text slot: [0] frames left (a slot is free at 0), [1] x, [2] y, [3] color
     * mode.
     */
    private static int[][] floatData = new int[20][4];
    /**
     * Indexed by frames left after the decrement, so a new text is drawn at 0.9 (index 19) and
     * grows each frame to 2.8 (index 0).
     */
    private static float[] floatScales = new float[]{2.8F, 2.7F, 2.6F, 2.5F, 2.4F, 2.3F, 2.2F, 2.1F, 2.0F, 1.9F, 1.8F, 1.7F, 1.6F, 1.5F, 1.4F, 1.3F, 1.2F, 1.1F, 1.0F, 0.9F, 0.8F};
    private static int effectValue;
    public static int padding;
    private static int effectX;
    public static float iconScale = 1.0F;
    private static int effectY;
    /**
     * Starts above 30 so updateEffect draws nothing until startEffect resets it.
     */
    private static int effectFrame = 999;
    public static float uiScale = 1.0F;
    public static Texture utilSheet;
    public static Texture maskTexture;
    public static Texture blackTexture;
    public static Texture backgroundTexture;
    public static AnimatedSprite[] bars;
    public static AnimatedSprite iconFifth;
    public static AnimatedSprite iconFourth;
    public static AnimatedSprite iconThird;
    public static AnimatedSprite iconPrimary;
    public static AnimatedSprite iconSecond;
    public static AnimatedSprite arrowLeft;
    public static AnimatedSprite arrowRight;
    public static String fileText;
    public static byte[] fileBytes = new byte[256];
    public static int[][] wobbleOffsets = new int[][]{{0, 0}, {-2, -2}, {0, 4}, {2, -2}, {2, -2}, {0, 4}, {-2, -2}, {-2, -2}, {0, 4}, {2, -2}, {2, -2}, {0, 4}, {-2, -2}};
    public static int[] bounceOffsets = new int[]{0, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0};
    /**
     * Starts below -30 so updateTitle stays idle until showTitle.
     */
    public static int titleY = -40;
    private static int titleX = 0;
    /**
     * FIFO of pending toasts; enqueueToast fills at most 63 of the 64 slots.
     */
    private static String[] toastQueue = new String[64];
    private static int toastCount = 0;
    // quarter-wave sine table, 0..90 degrees scaled to 256
    private static final int[] sineTable = new int[]{0, 22, 44, 66, 88, 108, 128, 147, 165, 181, 196, 210, 222, 232, 241, 247, 252, 255, 256};
    /**
     * Degrees covered by each sineTable entry; set in the static block.
     */
    private static final int sineStep;
    /**
     * RGBA rows selected by the color arguments of the text and clear methods; index 0 black, 1
     * white, 2 red, 3 green, 4 light blue, 5 yellow, 6 magenta, 7 cyan, 8 grey.
     */
    private static float[][] colorTable;

    public UiPainter() {
    }

    /**
     * Called when the player confirms; does nothing and returns 0 until drawDialog marks the page
     * done. If the page just finished held the last line, all dialog state resets and it returns
     * 1; otherwise it moves to the next page of two lines and returns 0. Example with 3 lines:
     * page 0 ends with dialogLinePart 1, 1 < 2 so dialogPage becomes 2; page 2 ends with part 0, 2
     * >= 2 so it returns 1.
     */
    public static int advanceDialog() {
        if (dialogDone) {
            dialogDone = false;
            // dialogShown goes back to 0 as well, so the panel slides in again on the next
            // drawDialog.
            if (dialogLinePart + dialogPage >= dialogLines.length - 1) {
                dialogLinePart = 0;
                dialogPage = 0;
                dialogCharPos = 0;
                dialogShown = 0;
                return 1;
            }

            dialogPage += 2;
            dialogLinePart = 0;
            dialogCharPos = 0;
        }

        return 0;
    }

    /**
     * MathUtils.random is inclusive at both ends, so the result runs from min to max - 1.
     */
    public static int randomRange(int min, int max) {
        return MathUtils.random(min, max - 1);
    }

    /**
     * Draws a number from digit cells of utilSheet and returns the x just after the last glyph.
     * The style chooses the sheet row and cell size; cells 0 to 9 are digits, cell 10 a plus sign
     * and cell 11 a minus sign. Each glyph advances x by cellW - 1, so neighbouring cells overlap
     * by one pixel. Mode 1 prefixes a plus sign to zero and positive values.
     */
    public static int drawNumber(int style, int x, int y, long value, int mode) {
        Texture sheet = utilSheet;
        boolean seenNonZero = false;
        int srcX = 0;
        int srcY = 0;
        int cellW = 0;
        int cellH = 0;
        switch(style) {
        case 0:
            srcX = 0;
            srcY = 112;
            cellW = 15;
            cellH = 12;
            break;
        case 1:
            srcX = 20;
            cellW = 26;
            cellH = 17;
            break;
        case 2:
            srcX = 20;
            srcY = 36;
            cellW = 18;
            cellH = 12;
            break;
        case 3:
            srcX = 20;
            srcY = 18;
            cellW = 26;
            cellH = 17;
            break;
        case 4:
            srcX = 20;
            srcY = 49;
            cellW = 18;
            cellH = 12;
            break;
        default:
            srcX = 0;
            srcY = 0;
            cellW = 18;
            cellH = 12;
        }

        // Zero is handled apart because the digit loop below suppresses leading zeros and would
        // otherwise draw nothing.
        if (value == 0L) {
            if (mode == 1) {
                drawTextureRegion(sheet, srcX + cellW * 10, srcY, cellW, cellH, x, y);
                x += cellW - 1;
            }

            drawTextureRegion(sheet, srcX, srcY, cellW, cellH, x, y);
            x += cellW - 1;
            return x;
        } else {
            if (value > 0L && mode == 1) {
                drawTextureRegion(sheet, srcX + cellW * 10, srcY, cellW, cellH, x, y);
                x += cellW - 1;
            }

            // A negative value draws the minus cell and continues with its magnitude.
            if (value < 0L) {
                drawTextureRegion(sheet, srcX + cellW * 11, srcY, cellW, cellH, x, y);
                x += cellW - 1;
                value = -value;
            }

            // The divisor starts at 10,000,000, so eight digit places are produced. Example: 305
            // in style 0 skips the five leading zeros, then draws 3, 0 and 5, since zeros after
            // the first nonzero digit are kept, and moves x by 3 * 14 = 42.
            for(long divisor = 10000000L; divisor > 0L; divisor /= 10L) {
                long digit = value / divisor;
                if (digit > 0L) {
                    seenNonZero = true;
                }

                int digitIndex = (int)digit;
                value %= divisor;
                if (seenNonZero) {
                    drawTextureRegion(sheet, srcX + digitIndex * cellW, srcY, cellW, cellH, x, y);
                    x += cellW - 1;
                }
            }

            return x;
        }
    }

    /**
     * Draws "left separator right" in style 0; the separator is cell 12 of that row (0 + 12 * 15 =
     * 180), and the 14-pixel advance matches the style's cellW - 1.
     */
    public static int drawNumberPair(int x, int y, long left, long right) {
        Texture sheet = utilSheet;
        x = drawNumber(0, x, y, left, 0);
        drawTextureRegion(sheet, 180, 112, 15, 12, x, y);
        x += 14;
        x = drawNumber(0, x, y, right, 0);
        return x;
    }

    /**
     * Estimates the height of text wrapped across the screen: characters per line come from the
     * width less a 10-pixel margin, one extra row is counted, and each row takes lineHeight + 2,
     * with 100 as the minimum. Example: width 480 and charWidth 20 give 23 per line; 50 characters
     * give (2 + 1) * 22 = 66, raised to 100.
     */
    public static int measureTextHeight(String text) {
        int charsPerLine = (screenWidth - 10) / charWidth;
        int lineTotal = (text.length() / charsPerLine + 1) * (lineHeight + 2);
        return lineTotal < 100 ? 100 : lineTotal;
    }

    /**
     * Draws text wrapped into the lines Vector and returns sy unchanged. Wrapping and cursor
     * tracking run only when the text's hash differs from the last one, so drawing the same text
     * each frame only redraws the cached lines. A null text skips wrapping and redraws the
     * previous lines. Flags 2 and 3 inset the text by 5 pixels on every side and draw a mask panel
     * behind it.
     */
    public static int drawWrappedText(String text, int sx, int sy, int w, int h, int flags, int color) {
        int x = sx;
        int y = sy;
        int width = w;
        int height = h;
        if (flags == 3 || flags == 2) {
            x = sx + 5;
            y = sy + 5;
            width = w - 10;
            height = h - 10;
        }

        int currentHash = text != null ? text.hashCode() : 0;
        int i;
        if (text != null && currentHash != lastTextHash) {
            // Clears lines, scroll and cursorLine; cursorCol and lastLength survive, so the cursor
            // logic below can compare with the previous text.
            resetWrap();
            // wrapHeight is the vertical limit used in checkScrollable.
            maxLineWidth = width;
            wrapHeight = height;

            for(i = 0; i < text.length(); ++i) {
                char c = text.charAt(i);
                // '&' and '\n' both end a line, and '\r' is dropped.
                if (c != '&' && c != '\n') {
                    if (c != '\r') {
                        lineBuffer.append(c);
                    }
                } else {
                    lines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                }

                // Checked after every character, so a line is closed as soon as it is wider than
                // maxLineWidth less one character. Example: width 200 and charWidth 20 give a 180
                // limit, so lines close at 10 characters (200 > 180).
                if (textWidth(lineBuffer.toString()) > maxLineWidth - charWidth) {
                    lines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                } else if (text.length() - 1 == i) {
                    lines.addElement(lineBuffer.toString());
                }
            }

            lineCount = lines.size();
            // Only one cursor step is taken whatever the size of the change, which matches typing
            // or deleting one character per wrap.
            if (lastLength != text.length()) {
                if (lastLength > text.length()) {
                    retreatCursor();
                } else {
                    advanceCursor();
                }

                lastLength = text.length();
            }

            // Runs after lineCount is final because it depends on it.
            checkScrollable();
            lastTextHash = currentHash;
            if (scrollable && cursorLine > lineCount - visibleLines - 1) {
                scrollOffset = cursorLine - (lineCount - visibleLines - 1);
            }
        }

        if (flags == 3 || flags == 2) {
            drawPanel(sx, sy, w, h);
        }

        // Lines scrolled above the top are still drawn at their shifted y; nothing here clips
        // them.
        for(i = 0; i < lines.size(); ++i) {
            String line = lines.elementAt(i).toString();
            drawColoredText(line, x, y + i * lineHeight - scrollOffset * lineHeight, color);
        }

        return sy;
    }

    public static void clearScreen(int colorIndex) {
        // colorIndex must be a row of colorTable, 0 to 8.
        Gdx.gl.glClearColor(colorTable[colorIndex][0], colorTable[colorIndex][1], colorTable[colorIndex][2], colorTable[colorIndex][3]);
        // Only the colour buffer is cleared.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Icons 0 to 4 are the 42-pixel cells also used for iconPrimary through iconFifth in init; 5
     * and 6 are 46-pixel cells; any other value draws nothing.
     */
    public static void drawIcon(int x, int y, int icon) {
        Texture sheet = utilSheet;
        switch(icon) {
        case 0:
            drawTextureRegion(sheet, 198, 119, 42, 42, x, y);
            break;
        case 1:
            drawTextureRegion(sheet, 246, 119, 42, 42, x, y);
            break;
        case 2:
            drawTextureRegion(sheet, 293, 119, 42, 42, x, y);
            break;
        case 3:
            drawTextureRegion(sheet, 339, 119, 42, 42, x, y);
            break;
        case 4:
            drawTextureRegion(sheet, 387, 119, 42, 42, x, y);
            break;
        case 5:
            drawTextureRegion(sheet, 47, 126, 46, 46, x, y);
            break;
        case 6:
            drawTextureRegion(sheet, 141, 126, 46, 46, x, y);
        }

    }

    public static void drawFrame(int x, int y, int width, int height) {
        // frame % 8 >> 1 runs 0,0,1,1,2,2,3,3, so the frame pulses outward by up to 3 pixels over
        // eight frames.
        int pad = frame % 8 >> 1;
        // The window sits 8 pixels plus the pulse outside the content on each side, and one pixel
        // taller.
        drawWindow(x - 8 - pad, y - 8 - pad, width + 16 + pad + pad, height + 16 + pad + pad + 1);
    }

    public static void drawProgressBar(int x, int y, int value, int max, int style) {
        if (max < 1) {
            return;
        }

        // Values above max are clamped; zero or negative values give a width under 1, which
        // drawTextureRegion skips.
        int filled = value > max ? max : value;
        // Scales to a full width of 106 pixels; example: 30 of 120 gives 3180 / 120 = 26 pixels.
        // Each style is a 17-pixel row starting at y 164.
        filled = filled * 106 / max;
        drawTextureRegion(utilSheet, 406, style * 17 + 164, filled, 17, x, y);
    }

    public static void drawBar(int x, int y, int value, int max, int width, int style) {
        // Only styles 0 to 4 exist in bars; other styles and a max below 1 draw nothing.
        if (max < 1 || style < 0 || style > 4) {
            return;
        }

        int filled = value > max ? max : value;
        // Example: 45 of 60 at width 100 gives 75 pixels.
        filled = filled * width / max;
        bars[style].setOrigin(x, y);
        bars[style].setSize(filled, 11);
        bars[style].draw(batch);
    }

    public static void drawLabelValue(int x, int y, String label, int value, int color) {
        drawColoredText(label, x, y, color);
        // The number starts where a fixed-width label ends (length times charWidth) and sits 6
        // pixels lower.
        drawNumber(0, x + label.length() * charWidth, y + 6, value, 0);
    }

    public static void drawLabelNumber(int x, int y, String label, int value1, int value2, int color) {
        drawColoredText(label, x, y, color);
        drawNumberPair(x + label.length() * charWidth, y + 6, value1, value2);
    }

    public static void drawLabelText(int x, int y, String label, String value, int labelColor, int valueColor) {
        drawColoredText(label, x, y, labelColor);
        drawColoredText(value, x + label.length() * charWidth, y, valueColor);
    }

    // anchor: 0 top-left, 1 center, 2 bottom-left, 3 bottom-right
    public static void drawTextureAligned(Texture texture, int x, int y, int anchor) {
        // Any anchor other than 0 to 3 returns without drawing.
        int width = texture.getWidth();
        int height = texture.getHeight();
        switch(anchor) {
        case 0:
            break;
        case 1:
            x -= width / 2;
            y -= height / 2;
            break;
        case 2:
            y -= height;
            break;
        case 3:
            x -= width;
            y -= height;
            break;
        default:
            return;
        }

        drawTextureRegion(texture, 0, 0, width, height, x, y);
    }

    public static void drawTextureAt(Texture texture, int x, int y, int width, int height) {
        // Stretches the whole texture to width by height.
        y = screenHeight - y - height;
        batch.draw(texture, x, y, width, height, 0, 0, texture.getWidth(), texture.getHeight(), false, false);
    }

    public static void drawTile(Texture texture, int tile, int x, int y, int size, int columns) {
        // Tiles are numbered row by row; example: tile 7 with 3 columns of 16 pixels reads source
        // (16, 32).
        drawTextureRegion(texture, tile % columns * size, tile / columns * size, size, size, x, y);
    }

    // x and y are top-left screen coordinates; the batch draws from the bottom-left
    public static void drawTextureRegion(Texture texture, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y) {
        // Zero or negative sizes are skipped, which lets the bar helpers pass an empty fill width.
        if (srcWidth >= 1 && srcHeight >= 1) {
            y = screenHeight - y - srcHeight;
            batch.draw(texture, x, y, srcX, srcY, srcWidth, srcHeight);
        }
    }

    public static void drawTextureRegionAligned(Texture texture, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y, int anchor) {
        // Same anchors as drawTextureAligned; other values draw nothing.
        switch(anchor) {
        case 0:
            drawTextureRegion(texture, srcX, srcY, srcWidth, srcHeight, x, y);
            break;
        case 1:
            drawTextureRegion(texture, srcX, srcY, srcWidth, srcHeight, x - srcWidth / 2, y - srcHeight / 2);
            break;
        case 2:
            drawTextureRegion(texture, srcX, srcY, srcWidth, srcHeight, x, y - srcHeight);
            break;
        case 3:
            drawTextureRegion(texture, srcX, srcY, srcWidth, srcHeight, x - srcWidth, y - srcHeight);
        }

    }

    public static void drawTextureRegionFlipped(Texture texture, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y, boolean flipX, boolean flipY) {
        // Unlike drawTextureRegion, sizes are not checked here.
        y = screenHeight - y - srcHeight;
        batch.draw(texture, x, y, srcWidth, srcHeight, srcX, srcY, srcWidth, srcHeight, flipX, flipY);
    }

    public static void drawSprite(Sprite sprite, int x, int y) {
        // Sprite positions are bottom-left, so the sprite height is subtracted after the flip.
        sprite.setPosition(x, screenHeight - y - (int)sprite.getHeight());
        sprite.draw(batch);
    }

    public static void drawText(String text, int x, int y) {
        y = screenHeight - y;
        // Color and scale are reset on every call because the font is shared and drawScaledText
        // leaves a different scale behind.
        font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        font.getData().setScale(fontScale);
        font.draw(batch, text, x, y);
    }

    public static void drawColoredText(String text, int x, int y, int color) {
        y = screenHeight - y;
        font.setColor(colorTable[color][0], colorTable[color][1], colorTable[color][2], colorTable[color][3]);
        font.getData().setScale(fontScale);
        font.draw(batch, text, x, y);
    }

    public static void drawScaledText(String text, int x, int y, int color, float scale) {
        y = screenHeight - y;
        font.setColor(colorTable[color][0], colorTable[color][1], colorTable[color][2], colorTable[color][3]);
        // The scale stays set after this call; drawText and drawColoredText restore fontScale.
        font.getData().setScale(scale);
        font.draw(batch, text, x, y);
    }

    // slides a dialog panel in from the bottom and types the text out character by character
    public static void drawDialog(String speaker, String text, int height) {
        // A new text, detected by hash, restarts the slide, the typing and the paging.
        if (text.hashCode() != dialogTextHash) {
            dialogShown = 0;
            dialogLinePart = 0;
            dialogCharPos = 0;
            dialogPage = 0;
            dialogDone = false;
            // Lines are wrapped to the screen width less 25 pixels.
            dialogLines = wrapText(text, screenWidth - 25);
            dialogTextHash = text.hashCode();
        }

        // The panel slides up in five steps of height / 5; example: height 100 puts its top at 20,
        // 40, 60, 80 and 100 pixels above the bottom. On the fifth step the block below runs in
        // the same call too.
        int step = height / 5;
        if (dialogShown < 5) {
            ++dialogShown;
            drawPanel(0, screenHeight - step * dialogShown, screenWidth, height);
        }

        if (dialogShown >= 5) {
            drawPanel(0, screenHeight - height, screenWidth, height);
            // Speaker and text rows are placed relative to the panel top, screenHeight - height +
            // 4.
            int top = height - 4;
            if (speaker != null) {
                drawColoredText(speaker, 10, screenHeight - top, 3);
            }

            String visible;
            int offset;
            // Part 0 types the first line of the page; part 1 draws the first line whole and types
            // the second.
            if (dialogLinePart == 0) {
                visible = dialogLines[dialogPage].substring(0, dialogCharPos);
                offset = lineHeight;
            } else {
                drawText(dialogLines[dialogPage], 10, screenHeight - top + lineHeight);
                visible = dialogLines[dialogPage + 1].substring(0, dialogCharPos);
                offset = lineHeight * 2;
            }

            drawText(visible, 10, screenHeight - top + offset);
            // One character is revealed per call; a finished line moves typing to the second line
            // of the page if there is one, otherwise the page is marked done for advanceDialog.
            if (dialogCharPos <= dialogLines[dialogPage + dialogLinePart].length() - 1) {
                ++dialogCharPos;
            } else {
                ++dialogLinePart;
                if (dialogLinePart <= 1 && dialogPage + dialogLinePart <= dialogLines.length - 1) {
                    dialogCharPos = 0;
                } else {
                    // The part is stepped back so the last typed line keeps being drawn whole
                    // while the page waits.
                    --dialogLinePart;
                    dialogDone = true;
                }
            }
        }

    }

    /**
     * Splits text into trimmed lines on '\n' or '&', and also before the character at which the
     * line so far is already wider than maxWidth. Returns null for null, empty or all-blank text,
     * and after printing any exception.
     */
    public static String[] wrapText(String text, int maxWidth) {
        try {
            if (text != null && !text.equals("")) {
                String trimmed = text.trim();
                Vector parts = new Vector();
                int start = 0;
                int next;

                for(int i = 0; i < trimmed.length(); i = next) {
                    next = i + 1;
                    String ch = trimmed.substring(i, next);
                    if (!ch.equals("\n") && !ch.equals("&")) {
                        // Width is measured on the text before character i, so a line can be one
                        // character wider than maxWidth. Example: maxWidth 455 and charWidth 20
                        // let 22 characters (440) pass, and the break comes at 23 characters
                        // (460).
                        if (textWidth(trimmed.substring(start, i).trim()) > maxWidth) {
                            parts.addElement(trimmed.substring(start, i).trim());
                            start = i;
                        }
                    } else {
                        // Consecutive separators yield empty strings in the result.
                        parts.addElement(trimmed.substring(start, i).trim());
                        start = next;
                    }
                }

                if (start != trimmed.length()) {
                    parts.addElement(trimmed.substring(start).trim());
                }

                if (parts.isEmpty()) {
                    return null;
                }

                int size = parts.size();
                String[] result = new String[size];

                for(int i = 0; i < size; ++i) {
                    result[i] = (String)parts.elementAt(i);
                }

                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads a whole internal file, decodes it as UTF-8, keeps it in fileText and returns it; any
     * failure returns null and leaves fileText as it was.
     */
    public static String readTextFile(String path) {
        path = normalizePath(path);

        try (InputStream in = Gdx.files.internal(path).read()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            while(true) {
                int read = in.read();
                if (read == -1) {
                    break;
                }

                out.write(read);
            }

            fileText = null;
            fileText = new String(out.toByteArray(), "UTF-8");
            return fileText;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Requires init to have run; every resource created there is released.
     */
    public static void dispose() {
        utilSheet.dispose();
        maskTexture.dispose();
        blackTexture.dispose();
        backgroundTexture.dispose();
        batch.dispose();
        font.dispose();
        assets.dispose();
    }

    public static void drawBackground(int style) {
        // Fills the screen with a grid of 80-pixel cells, each with a centered black square of
        // side (21 - style) * 4; example: style 1 gives 80 and fills the cell, style 11 gives 40.
        // One extra row and column cover partial cells at the edges.
        int size = (21 - style) * 4;
        int cols = screenWidth / 80 + 1;
        int rows = screenHeight / 80 + 1;

        for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < cols; ++col) {
                drawTextureAt(blackTexture, col * 80 + 40 - size / 2, row * 80 + 40 - size / 2, size, size);
            }
        }

    }

    public static void startEffect(int x, int y, int value) {
        // updateEffect then draws this value with a plus sign for 31 frames, rising one pixel per
        // frame.
        effectValue = value;
        effectX = x;
        effectY = y;
        effectFrame = 0;
    }

    public static void drawPanel(int x, int y, int width, int height) {
        // Stretches the mask texture over the rectangle, used as the backdrop of panels, dialogs,
        // toasts and the title.
        y = screenHeight - y - height;
        batch.draw(maskTexture, x, y, width, height, 0, 0, maskTexture.getWidth(), maskTexture.getHeight(), false, false);
    }

    /**
     * Takes the first free slot of 20, so a text is dropped when all are busy. x and y are random
     * multiples of 40 from 0 to 320; a nonzero color mode moves x 500 pixels right and draws in
     * red instead of yellow.
     */
    public static void addFloatText(String text, int colorMode) {
        for(int i = 0; i < 20; ++i) {
            if (floatData[i][0] <= 0) {
                floatTexts[i] = text;
                floatData[i][0] = 20;
                if (colorMode == 0) {
                    floatData[i][1] = randomBelow(9) * 40;
                } else {
                    floatData[i][1] = randomBelow(9) * 40 + 500;
                }

                floatData[i][2] = randomBelow(9) * 40;
                floatData[i][3] = colorMode;
                break;
            }
        }

    }

    public static int abs(int value) {
        // Integer.MIN_VALUE has no positive counterpart in int and comes back unchanged.
        return value < 0 ? -value : value;
    }

    public static void drawBackgroundImage() {
        drawTextureAligned(backgroundTexture, 0, 0, 0);
    }

    // nine-slice window frame built from 20px corner and edge tiles of the util sheet
    public static void drawWindow(int x, int y, int width, int height) {
        // Corners come from source x 423 and 485, y 0 and 63. Edges are tiled in 40-pixel pieces
        // plus one narrower remainder piece; example: width 130 leaves 90 inner pixels, drawn as
        // two pieces and a 10-pixel rest. The centre is not filled.
        drawTextureRegion(utilSheet, 423, 0, 20, 20, x, y);
        int right = x + width - 20;
        drawTextureRegion(utilSheet, 485, 0, 20, 20, right, y);
        int bottom = y + height - 20;
        drawTextureRegion(utilSheet, 423, 63, 20, 20, x, bottom);
        drawTextureRegion(utilSheet, 485, 63, 20, 20, right, bottom);
        int innerWidth = width - 40;

        int col;
        for(col = 0; col < innerWidth / 40; ++col) {
            int px = x + col * 40 + 20;
            drawTextureRegion(utilSheet, 443, 0, 40, 20, px, y);
            drawTextureRegion(utilSheet, 443, 63, 40, 20, px, bottom);
        }

        int restWidth = innerWidth % 40;
        if (restWidth > 0) {
            int px = x + col * 40 + 20;
            drawTextureRegion(utilSheet, 443, 0, restWidth, 20, px, y);
            drawTextureRegion(utilSheet, 443, 63, restWidth, 20, px, bottom);
        }

        int innerHeight = height - 40;

        int row;
        for(row = 0; row < innerHeight / 40; ++row) {
            int py = y + row * 40 + 20;
            drawTextureRegion(utilSheet, 423, 20, 20, 40, x, py);
            drawTextureRegion(utilSheet, 485, 20, 20, 40, right, py);
        }

        int restHeight = innerHeight % 40;
        if (restHeight > 0) {
            int py = y + row * 40 + 20;
            drawTextureRegion(utilSheet, 423, 20, 20, restHeight, x, py);
            drawTextureRegion(utilSheet, 485, 20, 20, restHeight, right, py);
        }

    }

    public static void enqueueToast(String text) {
        // Accepts at most 63 pending toasts; further ones are ignored.
        if (toastCount >= 63) {
            return;
        }

        toastQueue[toastCount++] = text;
    }

    public static int randomBelow(int bound) {
        // Returns 0 to bound - 1, and 0 for any bound below 2.
        return bound < 2 ? 0 : MathUtils.random(0, bound - 1);
    }

    public static void updateFloatTexts() {
        for(int i = 0; i < 20; ++i) {
            // Slots at 0 are free; the count is decremented before drawing, so it indexes
            // floatScales from 19 down to 0.
            if (floatData[i][0] >= 1) {
                --floatData[i][0];
                if (floatData[i][3] == 0) {
                    drawScaledText(floatTexts[i], floatData[i][1], floatData[i][2], 5, floatScales[floatData[i][0]]);
                } else {
                    drawScaledText(floatTexts[i], floatData[i][1], floatData[i][2], 2, floatScales[floatData[i][0]]);
                }
            }
        }

    }

    /**
     * Returns the contents of each {...} group, with one slot for every '}' in the text, or null
     * if there is none. A '}' without an open '{' leaves its slot null, and a second '{' restarts
     * the group. Example: "{ab}{}x}" gives ["ab", "", null].
     */
    public static String[] splitBraces(String text) {
        int count = 0;

        for(int i = 0; i < text.length(); ++i) {
            if ('}' == text.charAt(i)) {
                ++count;
            }
        }

        if (count < 1) {
            return null;
        } else {
            String[] parts = new String[count];
            int end = 0;
            int start = 0;
            int index = 0;

            for(int i = 0; i < text.length(); ++i) {
                char ch = text.charAt(i);
                if ('{' == ch) {
                    start = i + 1;
                    end = start;
                } else if ('}' == ch) {
                    // start is at least 1 after any '{', so 0 means no group is open.
                    if (start > 0 && end > 0) {
                        if (start < end) {
                            parts[index] = text.substring(start, end);
                        } else {
                            parts[index] = "";
                        }

                        ++index;
                    }

                    start = 0;
                    end = 0;
                } else {
                    ++end;
                }
            }

            return parts;
        }
    }

    private static int sineLookup(int angle) {
        // Rounds to the nearest table entry: with a 5-degree step, 47 gives (47 + 2) / 5 = 9, so
        // 181.
        int halfStep = sineStep >> 1;
        int index = (angle + halfStep) / sineStep;
        return sineTable[index];
    }

    /**
     * Shows the head of the queue when nothing is displayed, slides it in, and clears it after 101
     * frames so the next call pops the next one.
     */
    public static void updateToast() {
        if (toastCount == 0 && toastText == null) {
            return;
        }

        if (toastCount > 0 && toastText == null) {
            nextToast();
        }

        if (toastText != null) {
            int y = screenHeight - 22;
            if (toastX > 0) {
                // Each frame removes a quarter of the offset; example: 480, 360, 270, 203 and so
                // on. Below 4 the quarter rounds to 0, so the text settles one to three pixels
                // from the left edge.
                toastX -= toastX / 4;
            }

            if (toastX < 0) {
                toastX = 0;
            }

            drawPanel(0, y - 2, screenWidth, 24);
            drawColoredText(toastText, toastX, y, 5);
            ++toastTimer;
            if (toastTimer > 100) {
                toastText = null;
            }
        }

    }

    /**
     * Splits on '\n' after turning '\r' into spaces, into count + 1 slots; returns null when there
     * is no '\n'. The last slot stays null when the text ends with '\n'; example: "a\nb" gives
     * ["a", "b"] and "a\n" gives ["a", null].
     */
    public static String[] splitLines(String text) {
        text = text.replace('\r', ' ');
        int count = 0;

        int start;
        for(start = 0; start < text.length(); ++start) {
            if (text.charAt(start) == '\n') {
                ++count;
            }
        }

        if (count < 1) {
            return null;
        } else {
            String[] parts = new String[count + 1];
            start = 0;
            int index = 0;
            int end = 0;

            for(int i = 0; i < text.length(); ++i) {
                if ('\n' == text.charAt(i)) {
                    parts[index] = text.substring(start, end);
                    ++index;
                    start = i + 1;
                    end = start;
                } else {
                    ++end;
                }
            }

            if (end > start) {
                parts[index] = text.substring(start, end);
            }

            return parts;
        }
    }

    public static int cosLookup(int angle) {
        // cos(a) equals sin(a + 90), with the same 256 scale.
        return sinLookup(angle + 90);
    }

    public static int textWidth(String text) {
        // Every character counts as charWidth, matching the fixed-width layout used throughout.
        return text == null ? 0 : text.length() * charWidth;
    }

    public static void updateEffect() {
        if (effectFrame > 30) {
            return;
        }

        drawNumber(0, effectX, effectY - effectFrame, effectValue, 1);
        ++effectFrame;
    }

    /**
     * Integer sine in degrees scaled so 256 stands for 1.0, built from the quarter-wave table by
     * symmetry. Negative angles use sin(-a) = -sin(a); Java's % keeps the sign, so -370 becomes
     * -10 and then -sinLookup(10). Example: 300 gives -sineLookup(60) = -222.
     */
    public static int sinLookup(int angle) {
        angle %= 360;
        if (angle < 0) {
            return -sinLookup(-angle);
        } else if (angle <= 90) {
            return sineLookup(angle);
        } else if (angle <= 180) {
            return sineLookup(180 - angle);
        } else {
            return angle <= 270 ? -sineLookup(angle - 180) : -sineLookup(360 - angle);
        }
    }

    public static void updateTitle() {
        // Stops once the title has risen above -30.
        if (titleY < -30) {
            return;
        }

        drawPanel(0, titleY - 2, screenWidth, 30);
        drawText(titleText, titleX, titleY);
        // Rises 3 pixels per frame from the screen middle.
        titleY -= 3;
    }

    public static void showTitle(String text) {
        titleText = text;
        titleY = screenHeight / 2;
        // Centered by character count times charWidth.
        titleX = (screenWidth - text.length() * charWidth) / 2;
    }

    public static String normalizePath(String path) {
        // Strips one leading '/' so the path resolves as internal; an empty path throws
        // StringIndexOutOfBoundsException.
        return path.charAt(0) == '/' ? path.substring(1) : path;
    }

    public static void nextToast() {
        if (toastCount == 0) {
            return;
        }

        // Takes the oldest entry and shifts the rest down one slot, keeping FIFO order.
        toastText = toastQueue[0];

        for(int i = 0; i < toastCount - 1; ++i) {
            toastQueue[i] = toastQueue[i + 1];
        }

        --toastCount;
        toastTimer = 0;
        // Starting at screenWidth makes updateToast slide the text in from the right edge.
        toastX = screenWidth;
    }

    public static Texture loadTexture(String path) {
        path = normalizePath(path);
        Texture texture;
        // Paths ending in "flt" go through the AssetManager with the FltTexture loader registered
        // in init; other paths become plain textures.
        if (path.endsWith("flt")) {
            assets.load(path, FltTexture.class, loaderParams);

            // Blocks until the asset manager has finished loading, so the texture is ready when
            // returned.
            while(!assets.update()) {
            }

            texture = assets.get(path, FltTexture.class);
        } else {
            texture = new Texture(Gdx.files.internal(path));
        }

        return texture;
    }

    public static void init() {
        loadFileBytes("sys/a");
        // The batch holds up to 2048 sprites before flushing.
        batch = new SpriteBatch(2048);
        font = new BitmapFont(Gdx.files.internal("sys/hz20.fnt"), Gdx.files.internal("sys/hz20.png"), false);
        assets = new AssetManager();
        // Must be registered before any .flt path reaches loadTexture.
        assets.setLoader(FltTexture.class, new FltTextureLoader(new InternalFileHandleResolver()));
        loaderParams = new FltLoadParams();
        fontScale = 1.0F;
        // All text layout here assumes 20-pixel character cells and rows.
        charWidth = 20;
        lineHeight = 20;
        utilSheet = new Texture(Gdx.files.internal("sys/util.png"));
        maskTexture = new Texture(Gdx.files.internal("sys/mask.png"));
        blackTexture = new Texture(Gdx.files.internal("sys/black.png"));
        backgroundTexture = new Texture(Gdx.files.internal("sys/uibg.png"));
        iconPrimary = new AnimatedSprite();
        iconPrimary.setTextureRegion(utilSheet, 198, 119, 42, 42);
        iconSecond = new AnimatedSprite();
        iconSecond.setTextureRegion(utilSheet, 246, 119, 42, 42);
        iconThird = new AnimatedSprite();
        iconThird.setTextureRegion(utilSheet, 293, 119, 42, 42);
        iconFourth = new AnimatedSprite();
        iconFourth.setTextureRegion(utilSheet, 339, 119, 42, 42);
        iconFifth = new AnimatedSprite();
        iconFifth.setTextureRegion(utilSheet, 387, 119, 42, 42);
        arrowLeft = new AnimatedSprite();
        arrowLeft.setTextureRegion(utilSheet, 0, 126, 46, 46);
        arrowRight = new AnimatedSprite();
        arrowRight.setTextureRegion(utilSheet, 94, 126, 46, 46);
        bars = new AnimatedSprite[5];
        bars[0] = new AnimatedSprite();
        bars[0].setTextureRegion(utilSheet, 409, 167, 100, 11);
        bars[1] = new AnimatedSprite();
        bars[1].setTextureRegion(utilSheet, 409, 184, 100, 11);
        bars[2] = new AnimatedSprite();
        bars[2].setTextureRegion(utilSheet, 409, 201, 100, 11);
        bars[3] = new AnimatedSprite();
        bars[3].setTextureRegion(utilSheet, 409, 218, 100, 11);
        bars[4] = new AnimatedSprite();
        bars[4].setTextureRegion(utilSheet, 409, 235, 100, 11);
        // drawWrappedText and resetWrap use these two, so they must exist before the first wrap.
        lines = new Vector();
        lineBuffer = new StringBuffer();
    }

    public static void initBounceOffsets() {
        // Sets the first entry only while it is still 0, so repeated calls change nothing.
        if (bounceOffsets[0] == 0) {
            bounceOffsets[0] = 20;
        }

    }

    public static void loadFileBytes(String path) {
        path = normalizePath(path);

        try {
            FileHandle file = Gdx.files.internal(path);
            // On any failure fileBytes keeps its previous array.
            fileBytes = file.readBytes();
        } catch (Exception e) {
        }

    }

    public static void initWobbleOffsets() {
        if (wobbleOffsets[0][0] == 0) {
            wobbleOffsets[0][0] = 10;
        }

    }

    /**
     * Moves the cursor one column right. Past the end of a line that is not the last, it moves to
     * column 1 of the next line and, in a scrollable view, scrolls one line, capped at
     * visibleLines; on the last line the column is clamped to the line length.
     */
    public static void advanceCursor() {
        if (cursorLine < lineCount - 1) {
            ++cursorCol;
            if (cursorCol > lines.elementAt(cursorLine).toString().length()) {
                cursorCol = 1;
                if (lines.size() > 1) {
                    ++cursorLine;
                }

                if (scrollable) {
                    ++scrollOffset;
                    scrollOffset = scrollOffset > visibleLines ? visibleLines : scrollOffset;
                }
            }
        } else {
            ++cursorCol;
            if (cursorCol > lines.elementAt(cursorLine).toString().length()) {
                cursorCol = lines.elementAt(cursorLine).toString().length();
            }
        }

    }

    /**
     * Moves the cursor one column left; before column 1 it goes to the end of the previous line
     * and scrolls back one line, not below 0. On the first line the column stops at 0.
     */
    public static void retreatCursor() {
        if (cursorLine > 0) {
            --cursorCol;
            if (cursorCol < 1) {
                cursorCol = lines.elementAt(cursorLine - 1).toString().length();
                --cursorLine;
                if (scrollable) {
                    --scrollOffset;
                    scrollOffset = scrollOffset < 0 ? 0 : scrollOffset;
                }
            }
        } else {
            --cursorCol;
            cursorCol = cursorCol < 0 ? 0 : cursorCol;
        }

    }

    private static void resetWrap() {
        lineCount = 0;
        visibleLines = 0;
        scrollOffset = 0;
        scrollable = false;
        lines.removeAllElements();
        lineBuffer.delete(0, lineBuffer.length());
        cursorLine = 0;
    }

    /**
     * Compares the wrapped height with wrapHeight; when it overflows, visibleLines is the overflow
     * in lines, rounded up. Example: 8 lines of 20 pixels against 100 give (160 + 19 - 100) / 20 =
     * 3.
     */
    private static boolean checkScrollable() {
        scrollable = lineCount * lineHeight > wrapHeight;
        if (scrollable) {
            visibleLines = (lineCount * lineHeight + lineHeight - 1 - wrapHeight) / lineHeight;
        }

        return scrollable;
    }

    static {
        // 18 intervals over 90 degrees give 5 degrees per entry.
        sineStep = 90 / (sineTable.length - 1);
        colorTable = new float[][]{{0.0F, 0.0F, 0.0F, 1.0F}, {1.0F, 1.0F, 1.0F, 1.0F}, {1.0F, 0.0F, 0.0F, 1.0F}, {0.0F, 1.0F, 0.0F, 1.0F}, {0.0F, 0.5F, 1.0F, 1.0F}, {1.0F, 1.0F, 0.0F, 1.0F}, {1.0F, 0.0F, 1.0F, 1.0F}, {0.0F, 1.0F, 1.0F, 1.0F}, {0.5F, 0.5F, 0.5F, 1.0F}};
    }
}
