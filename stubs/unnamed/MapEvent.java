/*
 * Stand-in for an event of the map engine: the event of map m (id m) is ready while no battle is
 * on; it shows dialog 70 + m and, on maps 1 to 10, sets event flag 158 + m for the capital's
 * event list.
 */
package unnamed;

public class MapEvent {
    public GameCanvas game;
    public int id;

    public MapEvent(GameCanvas game, int id) {
        this.game = game;
        this.id = id;
    }

    public boolean isReady() {
        return !game.inBattle;
    }

    public void run() {
        if (id >= 1 && id <= 10) {
            game.eventFlags[158 + id] = 1;
        }
        game.dialogScene.dialogId = 70 + id;
        game.dialogScene.open();
    }
}
