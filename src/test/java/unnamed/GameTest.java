package unnamed;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts MicroEmulator headless once, lets the game's loop bring up the title, then stops the
 * loop so each test drives the real canvas frame by frame.
 */
public abstract class GameTest {
    static GameCanvas game;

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
