/*
 * Converts raw libGDX touch events into the 854x480 virtual space using UiPainter's scale factors.
 * It records positions and touch status in GameData statics and forwards presses, drags and
 * releases to the current screen. Keyboard, mouse-move and scroll events are ignored.
 */
package calvitec.com.game.anzhi;

import app.gfx.UiPainter;
import com.badlogic.gdx.InputProcessor;

class TouchInput implements InputProcessor {

    //光标按下
    public  boolean touchDown(int x, int y, int pointer, int button) {
        x = (int) (x * UiPainter.iconScale);
        y = (int) (y * UiPainter.uiScale);
        GameData.touchStartX = x;
        GameData.touchStartY = y;
        GameData.touchX = x;
        GameData.touchY = y;
        GameData.touching = 1;
        // A positive overlayDepth routes the press to the modal handler instead of the main one;
        // drags and releases have no such split.
        if (GameData.overlayDepth > 0)
            GameApp.screen.pressModal(x, y);
        else
            GameApp.screen.press(x, y);
            return true;
    }

  //光标拖动
    public  boolean touchDragged(int x, int y, int pointer) {
        x = (int) (x * UiPainter.iconScale);
        y = (int) (y * UiPainter.uiScale);
        GameData.touchX=x;
        GameData.touchY = y;
        GameApp.screen.dragTo(x, y);
        return false;
    }

    public  boolean touchUp(int x, int y, int pointer, int button) {
        x = (int) (x * UiPainter.iconScale);
        y = (int) (y * UiPainter.uiScale);
        GameData.touchX = x;
        GameData.touchY = y;
        GameData.touching = 0;
        // Drag distance is start minus end, so a touch that moves left by 30 gives a dragX of 30.
        GameData.dragX = GameData.touchStartX - x;
        GameData.dragY = GameData.touchStartY - y;
        GameApp.screen.release(x, y);
        return false;
    }

    public  boolean keyTyped(char character) {
        return false;
    }


    public  boolean mouseMoved(int x, int y) {
        return false;
    }

    public  boolean scrolled(float amountX, float amountY) {
        return false;
    }

    public  boolean keyDown(int keycode) {
        return false;
    }

    public  boolean keyUp(int keycode) {
        return false;
    }
}
