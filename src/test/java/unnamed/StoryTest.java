/*
 * Plays the opening and chapter scripts by ticking frames and answering their prompts with keys,
 * then checks the quest flags and the task log held in the static Device storage. device() wraps
 * Device's int-returning static methods, such as find, which turns a task number into the index
 * that entry takes. kill() serves the defeat-task test: it waits for the enemy to come back,
 * brings it into reach and swings, so each call adds one kill toward task 702.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The opening and chapter scripts run through QuestScript as the game loop ticks them. */
public class StoryTest {
    /**
     * Calls a static int method of Device by name with one int argument, loading the class through
     * Game.loader, the same loader that runs the game.
     */
    static int device(String name, int arg) throws Exception {
        return ((Number) Game.call(Game.loader.loadClass("engine.system.storage.Device"), name, new Integer(arg))).intValue();
    }

    @Test
    public void theOpeningRunsItsScenesTheSecondChoiceAndTheChapter() throws Exception {
        Game game = TitleTest.title();
        game.key(-5);
        boolean panned = false, walked = false, faded = false, placed = false, chose = false;
        Object npcs = game.get("npcs");
        // Runs at most 3000 frames, until the game state is back at 0. The f > 20 guard gives the
        // opening frames to leave state 0 before that check can end the loop.
        for (int f = 0; f < 3000 && !(f > 20 && ((Number) PlayTest.gameState()).intValue() == 0); f++) {
            // Each flag records that a stage happened at some frame, because the stages pass while
            // the loop is busy answering prompts.
            panned |= PlayTest.camera("getX") > 0;
            // The NPC's pixel position divided by 16 must be 10 and 6, for example any x from 160
            // to 175.
            walked |= CombatTest.call(npcs, "getX", 0) / 16 == 10 && CombatTest.call(npcs, "getY", 0) / 16 == 6;
            faded |= ((Number) game.get("quest.fadeLevel")).intValue() >= 250;
            // the scene set during the fade puts the elder in place
            placed |= CombatTest.call(npcs, "getX", 0) == 166 && CombatTest.call(npcs, "getY", 0) == 123;
            if (Boolean.TRUE.equals(game.get("quest.dialogOpen"))) {
                // DOWN moves to the second option and Fire picks it.
                game.key(-2);
                game.key(-5);
                chose = true;
                game.frame();
                // the second option's branch speaks
                assertEquals(Boolean.TRUE, game.get("quest.active"));
                Object lines = game.get("textPanel.lines");
                assertEquals("\u51c6\u5907\u597d\u4e86\u518d\u6765\u627e\u6211\u3002", Game.call(lines, "elementAt", new Integer(0)));
            } else if (Boolean.TRUE.equals(game.get("quest.introShown")) || Boolean.TRUE.equals(game.get("quest.active"))) {
                // Key 48 advances the intro and active quest lines, while the title card is left
                // with SOFT_RIGHT (-7).
                game.key(48);
            } else if (Boolean.TRUE.equals(game.get("quest.titleShown"))) {
                game.key(-7);
            } else {
                game.frame();
            }
        }
        assertTrue("panned", panned);
        assertTrue("walked", walked);
        assertTrue("faded", faded);
        assertTrue("chose", chose);
        assertTrue("placed", placed);
        // The choice stored 1 in the script's first flag.
        assertEquals(1, ((byte[]) Game.get(Game.type("QuestScript"), "flags"))[0]);
        // the chapter's tasks are in the log: 703 applied, 704 completed
        assertEquals(4, ((Number) Game.call(Game.loader.loadClass("engine.system.storage.Device"), "size")).intValue());
        int[] applied = (int[]) Game.call(Game.loader.loadClass("engine.system.storage.Device"), "entry", new Integer(device("find", 703)));
        int[] completed = (int[]) Game.call(Game.loader.loadClass("engine.system.storage.Device"), "entry", new Integer(device("find", 704)));
        // Field 3 of a log entry holds the task's status.
        assertEquals(1, applied[3]);
        assertEquals(2, completed[3]);
        assertEquals(Boolean.TRUE, game.get("battleReady"));
    }

    /** Kills the class-1 enemy with a swing once it is back. */
    static void kill(Game game) throws Exception {
        Object enemies = game.get("enemies");
        // Waits, at most 400 frames, while the enemy is still done from the last kill, so the next
        // swing meets a live one.
        for (int f = 0; f < 400 && CombatTest.done(enemies, CombatTest.ENEMY); f++) game.frame();
        ((int[][]) game.get("enemies.stateTable"))[CombatTest.ENEMY][11] = 1;
        CombatTest.below(game, CombatTest.ENEMY, 30);
        game.frames(4);
        // Key 49 is the swing, paid from the funds stance() set.
        game.key(49);
        assertTrue(CombatTest.done(enemies, CombatTest.ENEMY));
        // One frame after the kill lets the quest react before the caller reads quest.active.
        game.frame();
    }

    @Test
    public void aDefeatTaskPlaysItsLabelOnceThenIsComplete() throws Exception {
        Game game = SkillTest.stance();
        // One kill is not enough for task 702, so no label plays.
        kill(game);
        assertEquals(Boolean.FALSE, game.get("quest.active"));
        // task 702 asks for two: the second kill plays its label
        kill(game);
        assertEquals(Boolean.TRUE, game.get("quest.active"));
        // Key 48 dismisses the label's lines.
        game.key(48);
        assertEquals(Boolean.FALSE, game.get("quest.active"));
        // A third kill, after the task is complete, plays nothing.
        kill(game);
        assertEquals(Boolean.FALSE, game.get("quest.active"));
        int[] task = (int[]) Game.call(Game.loader.loadClass("engine.system.storage.Device"), "entry", new Integer(device("find", 702)));
        assertEquals(2, task[3]);
    }

    @Test
    public void theChapterScriptSetsTheCompanionFollowingThePlayer() throws Exception {
        Game game = PlayTest.newGame();
        Object npcs = game.get("npcs");
        int companion = game.num("npcs.companionIndex");
        assertEquals(Boolean.TRUE, game.get("npcs.following"));
        // Starts the player at (100, 250) and walks right for 30, so the companion has ground to
        // cover.
        PlayTest.place(game, 100, 250);
        PlayTest.walk(game, PlayTest.RIGHT, 30);
        game.frames(120);
        int dx = CombatTest.call(npcs, "getX", companion) - PlayTest.unit(game, "getX");
        int dy = CombatTest.call(npcs, "getY", companion) - PlayTest.unit(game, "getY");
        // After 120 frames the companion is within 40 pixels of the player, counting |dx| + |dy|
        // together.
        assertTrue(Math.abs(dx) + Math.abs(dy) <= 40);
    }
}
