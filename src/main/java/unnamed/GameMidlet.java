/*
 * The MIDlet: shows the game's canvas full-screen and starts its loop.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public GameCanvas canvas;

    protected void startApp() {
        // startApp also runs when the phone resumes the MIDlet; the game keeps running then
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.thread = new Thread(canvas);
            canvas.thread.start();
        }
    }

    protected void pauseApp() {
        // the loop goes on; the phone shows the canvas again when it resumes
    }

    protected void destroyApp(boolean unconditional) {
        canvas.thread = null;
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
