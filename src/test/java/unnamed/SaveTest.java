package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saving from the in-game menu, continuing from the title, and continuing without a save. */
public class SaveTest {
    static Object unitStatic(String name) throws Exception {
        return Game.get(Game.type("GameUnit"), name);
    }

    @Test
    public void aSaveIsRestoredByContinue() throws Exception {
        Game game = PlayTest.newGame();
        // a round ended in play: round 2 and its raised cost, with more on its timer than round 1's cost
        Game.set(Game.type("GameUnit"), "roundTimer", new Integer(game.num("unit.baseCost")));
        game.frame();
        Game.set(Game.type("GameUnit"), "roundTimer", new Integer(150));
        PlayTest.place(game, 120, 220);
        Game.set(Game.type("GameUnit"), "funds", new Integer(321));
        ((byte[]) Game.get(Game.type("QuestScript"), "flags"))[4] = 1;
        game.key(-6);
        assertEquals(Boolean.TRUE, game.get("menu.open"));
        game.key(-2);
        game.key(-5);
        assertEquals(Boolean.TRUE, game.get("hasSave"));

        // a fresh start, with round 1 as a relaunch has it, then Continue from the title
        Game.set(Game.type("GameUnit"), "round", new Integer(1));
        Game.set(Game.type("GameUnit"), "roundTimer", new Integer(0));
        Game next = TitleTest.title();
        Game.set(Game.type("GameUnit"), "funds", new Integer(1));
        ((byte[]) Game.get(Game.type("QuestScript"), "flags"))[4] = 0;
        next.key(-2);
        next.key(-5);
        assertEquals(3, next.num("state"));
        assertEquals(5, next.num("stage"));
        assertEquals(120, PlayTest.unit(next, "getX"));
        assertEquals(220, PlayTest.unit(next, "getY"));
        assertEquals(321, ((Number) unitStatic("funds")).intValue());
        next.frame();
        assertEquals(2, ((Number) unitStatic("round")).intValue());
        assertEquals(150, ((Number) unitStatic("roundTimer")).intValue());
        assertEquals(1, ((byte[]) Game.get(Game.type("QuestScript"), "flags"))[4]);
        assertEquals(1, ((Number) Game.call(next.get("board"), "countOf", new Integer(114))).intValue());
        assertEquals(4, ((Number) Game.call(Game.loader.loadClass("engine.system.storage.Device"), "size")).intValue());
        // a continued game does not play the opening again
        assertEquals(Boolean.FALSE, Game.call(next.get("quest.scriptEngine"), "isRunning"));
        // it plays as the saved one: the stance's skill on key 1 (facing down, as reloaded), the
        // chapter's task message
        next.key(49);
        assertEquals(50, SkillTest.tile(next));
        assertEquals(221, ((Number) unitStatic("funds")).intValue());
        next.frames(4);
        ItemTest.onto(next, ItemTest.TARGET);
        next.key(-5);
        next.frame();
        assertEquals(Boolean.TRUE, next.get("quest.active"));
    }

    @Test
    public void continueWithoutASaveOffersANewGame() throws Exception {
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
        }
        Game game = TitleTest.title();
        assertEquals(Boolean.FALSE, game.get("hasSave"));
        game.key(-2);
        game.key(-5);
        assertEquals(1, game.num("menuScreen.screenState"));
        game.key(-7);
        assertEquals(0, game.num("menuScreen.screenState"));
        game.key(-5);
        game.key(-5);
        assertEquals(3, game.num("state"));
        assertTrue(Boolean.TRUE.equals(game.get("quest.introShown")));
    }
}
