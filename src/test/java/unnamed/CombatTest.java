package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Enemies, the boss and its shots, trigger tiles and the shadow, on stage 0. */
public class CombatTest {
    // stage 0's enemies set: 0 the mode marker, 1 a 102 (class 1), 2 a 103, 3 the boss
    static final int ENEMY = 1, BOSS = 3;

    static int call(Object target, String name, int i) throws Exception {
        return ((Number) Game.call(target, name, new Integer(i))).intValue();
    }

    static boolean done(Object set, int i) throws Exception {
        return ((Boolean) Game.call(set, "isDone", new Integer(i))).booleanValue();
    }

    static int budget() throws Exception {
        return ((Number) Game.get(Game.type("GameUnit"), "budget")).intValue();
    }

    static int floatTexts(Game game) throws Exception {
        int[][] texts = (int[][]) game.get("enemies.floatTexts");
        int n = 0;
        for (int k = 0; k < texts.length; k++) if (texts[k][0] != -9999) n++;
        return n;
    }

    /** How many of the drop table's items the bag holds. */
    static int held(Game game) throws Exception {
        int n = 0;
        for (int id = 114; id <= 116; id++) n += ((Number) Game.call(game.get("board"), "countOf", new Integer(id))).intValue();
        return n;
    }

    /** The number of live entities of a kind in a set. */
    static int live(Object set, int kind) throws Exception {
        int n = 0;
        for (int i = 0; i < ((Number) Game.call(set, "getEntityCount")).intValue(); i++) {
            if (!done(set, i) && call(set, "getType", i) == kind) n++;
        }
        return n;
    }

    /** Puts the player below entity i of the enemies set, in reach of an upward swing. */
    static void below(Game game, int i, int gap) throws Exception {
        Object enemies = game.get("enemies");
        PlayTest.place(game, call(enemies, "getX", i), call(enemies, "getY", i) + gap);
        Game.call(Game.loader.loadClass("engine.world.Camera"), "setCameraPosition", new Integer(call(enemies, "getX", i) - 120), new Integer(call(enemies, "getY", i) - 160));
        Game.call(Game.loader.loadClass("engine.world.Camera"), "update");
    }

    @Test
    public void anEnemyWandersThenAttacksThePlayerInReach() throws Exception {
        Game game = SkillTest.stance();
        Object enemies = game.get("enemies");
        int x = call(enemies, "getX", ENEMY), y = call(enemies, "getY", ENEMY);
        below(game, ENEMY, 90);
        game.frames(40);
        assertTrue(call(enemies, "getX", ENEMY) != x || call(enemies, "getY", ENEMY) != y);
        int before = budget();
        below(game, ENEMY, 20);
        game.frames(30);
        assertTrue(budget() < before);
        assertTrue(floatTexts(game) > 0);
    }

    @Test
    public void swingsShrinkTheValueAndAKillPaysAndRespawns() throws Exception {
        Game game = SkillTest.stance();
        Object enemies = game.get("enemies");
        int[][] state = (int[][]) game.get("enemies.stateTable");
        int gold = ((Number) Game.get(Game.loader.loadClass("engine.data.inventory.model.Bag"), "gold")).intValue();
        int items = held(game);
        below(game, ENEMY, 30);
        int value = state[ENEMY][11];
        game.key(49);
        assertTrue(state[ENEMY][11] < value);
        // the ring slot the kill takes was used before: its old count is cleared
        int[][] locked = (int[][]) Game.get(Game.type("CombatScreen"), "lockedTargets");
        locked[((Number) Game.get(Game.type("CombatScreen"), "lockedIndex")).intValue()][1] = 21;
        // rolls alternate 10 and 80: the kill's count roll is 80 (two drops), its pick 10 (114)
        Game.set(enemies, "random", new java.util.Random() {
            boolean odd;
            public int nextInt() {
                return (odd = !odd) ? 10 : 80;
            }
        });
        state[ENEMY][11] = 1;
        below(game, ENEMY, 30);
        game.frames(4);
        game.key(49);
        assertTrue(done(enemies, ENEMY));
        assertEquals(114, game.num("enemies.dropItem"));
        assertEquals(gold + 10, ((Number) Game.get(Game.loader.loadClass("engine.data.inventory.model.Bag"), "gold")).intValue());
        assertTrue(held(game) > items);
        assertTrue(live(game.get("effects"), 211) > 0);
        game.frames(12);
        assertTrue(done(enemies, ENEMY));
        game.frames(220);
        assertFalse(done(enemies, ENEMY));
        assertEquals(state[ENEMY][0], state[ENEMY][11]);
    }

    @Test
    public void theBossShootsHurtsAndItsDefeatPlaysTheEnding() throws Exception {
        Game game = SkillTest.stance();
        Object actors = game.get("bossEffects");
        below(game, BOSS, 110);
        PlayTest.place(game, 340, 206);
        game.frame();
        assertEquals(Boolean.TRUE, game.get("enemies.chasing"));
        // its idles are random: the hazard pair comes within a few of its phases
        for (int f = 0; f < 300 && live(actors, 113) == 0; f++) game.frame();
        assertEquals(2, live(actors, 113));
        assertEquals(8, call(actors, "getAction", ((Number) Game.call(actors, "getEntityCount")).intValue() - 1));
        // the hazards go when the boss ends that phase
        for (int f = 0; f < 80 && live(actors, 113) > 0; f++) game.frame();
        assertEquals(0, live(actors, 113));
        // the barrage's homing shots reach the player
        int before = budget();
        for (int f = 0; f < 2000 && budget() == before; f++) game.frame();
        assertTrue(budget() < before);
        // after its barrage the boss goes back to its cycle, to hazards or a barrage again
        for (int f = 0; f < 2000 && game.num("enemies.aiPhase") != 6; f++) game.frame();
        for (int f = 0; f < 200 && game.num("enemies.aiPhase") == 6; f++) game.frame();
        assertTrue(game.num("enemies.aiPhase") != 6);
        int phase = 0;
        for (int f = 0; f < 2000 && phase != 4 && phase != 6; f++) {
            game.frame();
            phase = game.num("enemies.aiPhase");
        }
        assertTrue(phase == 4 || phase == 6);
        // the boss bar is drawn at y 60
        assertEquals(0xD22408, game.pixel(2, 60));
        int[][] table = (int[][]) game.get("enemies.actionTable");
        table[BOSS][game.num("enemies.hpSlot")] = 1;
        below(game, BOSS, 30);
        game.key(49);
        assertEquals(Boolean.TRUE, game.get("bossDown"));
        assertEquals(1, ((Number) Game.get(Game.type("GameCanvas"), "endingShown")).intValue());
        assertEquals(0, ((Number) Game.call(actors, "getEntityCount")).intValue());
        game.frames(2);
        assertEquals(Boolean.TRUE, game.get("quest.active"));
        game.key(48);
        game.frames(3);
        assertEquals(2, game.num("state"));
        assertEquals(10, game.num("menuScreen.screenState"));
    }

    @Test
    public void theAlertArmsTheTriggerWhichFiresOnceAndTheShadowIsDrawn() throws Exception {
        Game game = SkillTest.stance();
        // into the house and back: entrance 1 puts the player in the trigger's column
        PlayTest.place(game, 456, 152);
        PlayTest.walk(game, PlayTest.RIGHT, 4);
        PlayTest.place(game, 20, 116);
        PlayTest.walk(game, PlayTest.LEFT, 4);
        assertEquals(5, game.num("stage"));
        Object actors = game.get("bossEffects");
        assertEquals(0, call(actors, "getAction", 0));
        // the camera follows until the boss is in view: the alarm arms the trigger, which fires
        int before = budget();
        for (int f = 0; f < 60 && game.num("eventId") != 5; f++) game.frame();
        assertEquals(Boolean.TRUE, game.get("world.alerted"));
        assertEquals(5, game.num("eventId"));
        game.frame();
        assertTrue(budget() < before);
        game.frames(6);
        assertTrue(done(actors, 0));
        // the next load of a stage starts before the alarm
        PlayTest.walk(game, PlayTest.RIGHT, 8);
        assertEquals(1, game.num("stage"));
        assertEquals(Boolean.FALSE, game.get("world.alerted"));
        PlayTest.place(game, 20, 116);
        PlayTest.walk(game, PlayTest.LEFT, 4);
        // the shadow follows the boss
        below(game, BOSS, 110);
        game.frame();
        int cx = ((Number) Game.call(Game.loader.loadClass("engine.world.Camera"), "getX")).intValue();
        int cy = ((Number) Game.call(Game.loader.loadClass("engine.world.Camera"), "getY")).intValue();
        assertEquals((41 << 16) | (39 << 8) | 48, game.pixel(game.num("world.shadowX") - cx, game.num("world.shadowY") - cy + 6));
    }
}
