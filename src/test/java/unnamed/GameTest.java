package unnamed;

import java.awt.Graphics2D;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts MicroEmulator headless once, lets the game's loop bring up the title, then stops the
 * loop so each test drives the real canvas frame by frame.
 */
public abstract class GameTest {
    static GameCanvas game;

    private byte tutorials;
    private boolean[] hints;

    @BeforeClass
    public static void startGame() throws Exception {
        if (game != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--appclassloader", "system", "unnamed.GameMidlet"});
        while (GameScene.game == null || GameScene.game.thread == null || GameScene.game.state != 0) {
            Thread.sleep(10);
        }
        game = GameScene.game;
        Thread loop = game.thread;
        game.thread = null;
        loop.join();
    }

    /**
     * Tutorials and hints are off unless a test turns them on; both come back afterwards.
     */
    @Before
    public void tutorialsOff() {
        tutorials = game.settings[3];
        hints = game.hintShown;
        game.settings[3] = 0;
    }

    @After
    public void restoreTutorials() {
        game.settings[3] = tutorials;
        game.hintShown = hints;
    }

    /**
     * Presses the key and runs one frame.
     */
    static void press(int code) {
        game.keyPressed(code);
        game.frame();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.frame();
        }
    }

    /**
     * Closes the tutorial dialogs and hints a first visit opens, then paints once so the screen
     * under them is entered again.
     */
    static void closeTutorials() {
        while (top().state == 6 || top().state == 7) {
            press(-7);
        }
        game.frame();
    }

    /**
     * Paints the top screen as the canvas does and gives what it drew: "|" before and after each
     * string, "#n" for image n and "[OK]" for the OK label. An error fails the test here, where
     * MicroEmulator only prints errors in the canvas's paint.
     */
    static String screen() {
        J2SEMutableImage image = new J2SEMutableImage(176, 208);
        final StringBuffer out = new StringBuffer("|");
        Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, 176, 208);
        top().paint(new J2SEDisplayGraphics(awt, image) {
            public void drawString(String s, int x, int y, int anchor) {
                out.append(s).append('|');
                super.drawString(s, x, y, anchor);
            }

            public void drawImage(Image img, int x, int y, int anchor) {
                int i = Arrays.asList(game.images).indexOf(img);
                out.append(i == 8 && x == 9 ? "[OK]" : "#" + i).append('|');
                super.drawImage(img, x, y, anchor);
            }
        });
        return out.toString();
    }

    static GameScene top() {
        return (GameScene) game.sceneStack.lastElement();
    }

    /**
     * Back to the title with nothing else open, as the pause menu's "to title" does.
     */
    static void toTitle() {
        while (game.sceneStack.size() > 0) {
            ((GameScene) game.sceneStack.elementAt(0)).close();
        }
        game.resetScenes();
        game.titleScene.open();
        game.frame();
    }

    /**
     * A new game from the title's first entry, with the prologue closed.
     */
    static void newGame() {
        toTitle();
        press(-5);
        press(-7);
        game.frame();
    }
}
