package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game loads the stage and its opening script; the player walks it. */
public class PlayTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static Object gameState() throws Exception {
        return Game.get(Game.type("GameCanvas"), "gameState");
    }

    /**
     * A new game from the title, played through its opening script: keys close each box, fire
     * takes the first choice. The player is then free, in the stance.
     */
    static Game newGame() throws Exception {
        Game game = TitleTest.title();
        game.key(-5);
        opening(game);
        return game;
    }

    static void opening(Game game) throws Exception {
        for (int f = 0; f < 3000; f++) {
            if (Boolean.TRUE.equals(game.get("quest.dialogOpen"))) game.key(-5);
            else if (Boolean.TRUE.equals(game.get("quest.introShown")) || Boolean.TRUE.equals(game.get("quest.active"))) game.key(48);
            else if (Boolean.TRUE.equals(game.get("quest.titleShown"))) game.key(-7);
            else game.frame();
            if (f > 20 && ((Number) gameState()).intValue() == 0 && Boolean.FALSE.equals(Game.call(game.get("quest.scriptEngine"), "isRunning"))) return;
        }
        throw new AssertionError("the opening did not end");
    }

    static int unit(Game game, String getter) throws Exception {
        return ((Number) Game.call(game.get("unit"), getter, new Integer(0))).intValue();
    }

    static void place(Game game, int x, int y) throws Exception {
        Game.call(game.get("unit"), "setPosition", new Integer(0), new Integer(x), new Integer(y));
    }

    /** Holds a direction key for some frames. */
    static void walk(Game game, int key, int frames) throws Exception {
        Game.call(game.canvas, "keyPressed", new Integer(key));
        game.frames(frames);
        Game.call(game.canvas, "keyReleased", new Integer(key));
        game.frame();
    }

    static int camera(String getter) throws Exception {
        return ((Number) Game.call(Game.loader.loadClass("engine.world.Camera"), getter)).intValue();
    }

    @Test
    public void newGameLoadsTheStageAndRunsTheOpeningScript() throws Exception {
        Game game = TitleTest.title();
        game.key(-5);
        game.frame();
        assertEquals(3, game.num("state"));
        assertEquals(5, game.num("stage"));
        assertEquals(480, ((Number) Game.call(Game.loader.loadClass("engine.core.Offsets"), "getMapWidth")).intValue());
        assertEquals(2, ((Number) Game.call(game.get("unit"), "getEntityCount")).intValue());
        assertEquals(8, ((Number) Game.call(game.get("enemies"), "getEntityCount")).intValue());
        // the opening task script is running its intro scroll, and holds the player
        assertEquals(Boolean.TRUE, game.get("quest.introShown"));
        assertEquals(1, ((Number) gameState()).intValue());
        opening(game);
        assertEquals(2, game.num("inputMode"));
        assertEquals(7, game.num("quest.missionId"));
    }

    @Test
    public void aSecondNewGameStartsAsTheFirst() throws Exception {
        Game game = newGame();
        // the boss is seen and a round ends, then the in-game menu goes back to the title
        CombatTest.below(game, CombatTest.BOSS, 110);
        place(game, 340, 206);
        Game.set(Game.type("GameUnit"), "roundTimer", new Integer(game.num("unit.baseCost")));
        game.frame();
        assertEquals(Boolean.TRUE, game.get("world.alerted"));
        assertEquals(2, ((Number) Game.get(Game.type("GameUnit"), "round")).intValue());
        game.key(-6);
        game.key(DOWN);
        game.key(DOWN);
        game.key(-5);
        for (int k = 0; k < 20 && game.num("menuScreen.screenState") != 0; k++) game.key(-5);
        assertEquals(0, game.num("menuScreen.screenState"));
        game.key(-5);
        opening(game);
        assertEquals(1, ItemTest.held(game, 114));
        assertEquals(1, ((Number) Game.get(Game.type("GameUnit"), "round")).intValue());
        assertEquals(300, ((int[]) Game.get(Game.type("GameUnit"), "unitCosts"))[0]);
        assertEquals(Boolean.FALSE, game.get("world.alerted"));
        CombatTest.below(game, CombatTest.BOSS, 110);
        place(game, 340, 206);
        game.frame();
        assertEquals(Boolean.TRUE, game.get("enemies.chasing"));
    }

    @Test
    public void walkingMovesThePlayerAndTheCameraFollows() throws Exception {
        Game game = newGame();
        place(game, 64, 200);
        walk(game, RIGHT, 10);
        assertEquals(104, unit(game, "getX"));
        walk(game, RIGHT, 30);
        assertTrue(camera("getX") > 0);
        walk(game, DOWN, 3);
        assertEquals(212, unit(game, "getY"));
    }

    @Test
    public void aWallStopsThePlayerAndACornerSlidesIt() throws Exception {
        Game game = newGame();
        // the wall block covers columns 8-11, rows 5-7 (x 128-191, y 80-127)
        place(game, 100, 110);
        walk(game, RIGHT, 20);
        assertEquals(116, unit(game, "getX"));
        // only the top corner meets the block's bottom row: the player is pushed down as it walks
        place(game, 100, 150);
        int before = unit(game, "getY");
        walk(game, RIGHT, 6);
        assertTrue(unit(game, "getY") > before);
    }

    @Test
    public void anExitTileLoadsTheNextStageAtItsEntrance() throws Exception {
        Game game = newGame();
        place(game, 456, 152);
        walk(game, RIGHT, 4);
        assertEquals(1, game.num("stage"));
        assertTrue(unit(game, "getX") >= 40 && unit(game, "getX") < 64);
        assertEquals(256, ((Number) Game.call(Game.loader.loadClass("engine.core.Offsets"), "getMapWidth")).intValue());
    }

    @Test
    public void aPlaceEntryQueuesItsMessage() throws Exception {
        Game game = newGame();
        place(game, 88, 150);
        walk(game, DOWN, 4);
        assertEquals("\u8fd9\u91cc\u662f\u6751\u53e3\u3002", game.get("message"));
        // the stance walk (44) stops on the entry (41)
        assertEquals(41, ((Number) Game.call(game.get("unit"), "getAction", new Integer(0))).intValue());
        // the player walks on and off the tile
        int y = unit(game, "getY");
        walk(game, DOWN, 10);
        assertTrue(unit(game, "getY") > y + 16);
    }
}
