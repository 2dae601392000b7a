package new_project;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance;

    private static GameCanvas canvas;

    private static Display display;
					
    public static volatile boolean paused = true;

    public GameMidlet() {
        instance = this;
        canvas = new GameCanvas();
    }

    /**
     * Runs on first start and again after every resume, so startGame is called each time the
     * canvas is shown again.
     */
    public final void startApp() {
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        if (canvas != null) {
            canvas.startGame();
        }
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {

        if (Display.getDisplay(this) != null) {
            Display.getDisplay(this).setCurrent(null);
        }
        notifyDestroyed();
    }
}
