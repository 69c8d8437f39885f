/*
 * Tests the player's skills through the reflective Game helper, which reads and writes fields by
 * dotted path and calls methods by name. stance() builds the shared start: a new game already in
 * input mode 2 with the unit's action at 40, static GameUnit.funds set to 500, and a seeded random
 * for the enemies. Each skill test then presses or holds keys and reads back the unit's action
 * number, the static funds, round and timer fields, and the effect entities.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hotkey skills paid from funds in the stance, the charge steps, and rounds. */
public class SkillTest {
    /**
     * Reads a static field of GameUnit by name, because funds, round, roundTimer, budget and
     * unitCosts live on the type and not on a unit.
     */
    static Object unitStatic(String name) throws Exception {
        return Game.get(Game.type("GameUnit"), name);
    }

    static int tile(Game game) throws Exception {
        // Gives the action number of the unit's entity 0, read through getAction. The tests
        // compare it with 40 in the stance and with other numbers while a skill runs.
        return ((Number) Game.call(game.get("unit"), "getAction", new Integer(0))).intValue();
    }

    /** A new game after the opening's selection marker has put the player in the stance. */
    static Game stance() throws Exception {
        Game game = PlayTest.newGame();
        assertEquals(2, game.num("inputMode"));
        assertEquals(40, tile(game));
        // Funds are static, so they are set on the type. 500 covers key 49 (cost 100) and then key
        // 55 (cost 200).
        Game.set(Game.type("GameUnit"), "funds", new Integer(500));
        // a fixed seed makes the enemies' random idles and walks repeatable
        Game.set(game.get("enemies"), "random", new java.util.Random(7));
        return game;
    }

    @Test
    public void theOpeningsMarkersChooseAMoveCellThenRestoreTheStance() throws Exception {
        Game game = PlayTest.newGame();
        Object unit = game.get("unit");
        int cell = game.num("unit.queuedCell");
        assertEquals(100, ((Number) Game.call(unit, "getType", new Integer(cell))).intValue());
        // the stance marker handled the move cell
        assertEquals(Boolean.TRUE, Game.call(unit, "isDone", new Integer(cell)));
        assertEquals(2, game.num("inputMode"));
    }

    @Test
    public void hotkeysRunTheirSkillsAndChargeTheirCost() throws Exception {
        Game game = stance();
        game.key(49);
        assertEquals(49, tile(game));
        // 500 - 100: key 49 was charged 100.
        assertEquals(400, ((Number) unitStatic("funds")).intValue());
        Object effects = game.get("effects");
        int shot = game.num("effects.shotIndex");
        assertEquals(207, ((Number) Game.call(effects, "getType", new Integer(shot))).intValue());
        game.frames(4);
        // Four frames later the skill has ended and the unit is back in the stance action.
        assertEquals(40, tile(game));
        game.key(55);
        assertEquals(Boolean.TRUE, game.get("unit.rallying"));
        // 400 - 200: key 55 was charged 200.
        assertEquals(200, ((Number) unitStatic("funds")).intValue());
        game.key(-2);
        game.key(57);
        // After DOWN, key 57 finds only 200 left, so the funds stay as they were and fundsShortage
        // is set.
        assertEquals(200, ((Number) unitStatic("funds")).intValue());
        assertEquals(Boolean.TRUE, game.get("fundsShortage"));
    }

    @Test
    public void heldFireStepsThroughTheChargeAndSpawnsTheBurst() throws Exception {
        Game game = stance();
        int before = ((Number) Game.call(game.get("effects"), "getEntityCount")).intValue();
        // keyPressed is called without a matching release, so Fire stays held over the frames that
        // follow.
        Game.call(game.canvas, "keyPressed", new Integer(-5));
        game.frame();
        // Held Fire steps the action to 73, then to 74 after four frames, then back to 73 after
        // eight more.
        assertEquals(73, tile(game));
        game.frames(4);
        assertEquals(74, tile(game));
        game.frames(8);
        assertEquals(73, tile(game));
        Game.call(game.canvas, "keyReleased", new Integer(-5));
        game.frame();
        assertEquals(Boolean.FALSE, game.get("unit.selecting"));
        // Releasing Fire ends the selection and adds at least two effect entities to the count
        // taken before the press.
        assertTrue(((Number) Game.call(game.get("effects"), "getEntityCount")).intValue() >= before + 2);
        // with the funds spent, held Fire still hurts and defeats the enemy it touches
        Game.set(Game.type("GameUnit"), "funds", new Integer(0));
        int timer = ((Number) unitStatic("roundTimer")).intValue();
        CombatTest.below(game, CombatTest.ENEMY, 30);
        Game.call(game.canvas, "keyPressed", new Integer(-5));
        // Runs at most 200 frames with Fire held, stopping as soon as the enemy is done.
        for (int f = 0; f < 200 && !CombatTest.done(game.get("enemies"), CombatTest.ENEMY); f++) game.frame();
        assertTrue(CombatTest.done(game.get("enemies"), CombatTest.ENEMY));
        // The hit still adds to the round timer with zero funds.
        assertTrue(((Number) unitStatic("roundTimer")).intValue() > timer);
    }

    @Test
    public void aFullRoundTimerEndsTheRound() throws Exception {
        Game game = PlayTest.newGame();
        Game.set(Game.type("GameUnit"), "round", new Integer(1));
        int cost = game.num("unit.baseCost");
        int budget = ((Number) unitStatic("baseBudget")).intValue();
        int firstCost = ((int[]) unitStatic("unitCosts"))[0];
        // A timer equal to the unit's base cost counts as full, so one frame closes round 1.
        Game.set(Game.type("GameUnit"), "roundTimer", new Integer(cost));
        game.frame();
        assertEquals(2, ((Number) unitStatic("round")).intValue());
        assertEquals(0, ((Number) unitStatic("roundTimer")).intValue());
        assertTrue(game.num("unit.baseCost") > cost);
        // The budget grows by a tenth of the base, rounded down: a base of 1000 gives 1100, and a
        // base of 15 gives 16.
        assertEquals(budget + budget / 10, ((Number) unitStatic("budget")).intValue());
        // The first unit cost rises by 3 with the new round.
        assertEquals(firstCost + 3, ((int[]) unitStatic("unitCosts"))[0]);
    }
}
