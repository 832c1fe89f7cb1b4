/*
 * Starts the game on the first startApp and keeps this MIDlet in a static field, so that quitApp
 * and other code can reach it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
    static CatMID instance;
    GameCanvas canvas;

    protected void startApp() {
        // MIDP may call startApp again after pauseApp, and this check stops a resume from building
        // a second canvas.
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas();
            if (instance != null) {
                Display.getDisplay(this).setCurrent(canvas);
            }
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quitApp() {
        instance.notifyDestroyed();
        instance = null;
    }
}
