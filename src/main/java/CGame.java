/*
 * MIDlet entry point that keeps the display, itself and the single game canvas in statics so that
 * other classes can reach them. Starting the app shows the canvas, and pausing clears the held key
 * flags.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CGame extends MIDlet {
    public static Display display;
    public static GameCanvas gameCanvas;
    public static MIDlet midlet;
    public static boolean visible = true;
    public static boolean debugMode = false;
    public static boolean soundEnabled = true;
    public static SoundPlayer soundPlayer;
    public static boolean gameActive = true;
    private static byte lastKey = -1;

    public CGame() {
        display = Display.getDisplay(this);
        midlet = this;
        // Creating the canvas also starts its game-loop thread.
        gameCanvas = new GameCanvas();
    }

    public static void quit() {
        CGame.midlet.notifyDestroyed();
    }

    public void startApp() throws MIDletStateChangeException {
        CGame.display.setCurrent(CGame.gameCanvas);
    }

    public void pauseApp() {
        GameCanvas.clearFlags();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
}
