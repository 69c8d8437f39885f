/*
 * Plays a new game on stage 5 and checks what the fire key, -5, does when the player stands on an
 * entity. It covers using the held item 114 on its target, buying from a shop's listed rows, and
 * opening the weapon list. It also checks that the hint is visible in the village and hidden after
 * leaving for stage 1. All state is read through the Game helper's field paths.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Using a held item on its target, the shop lists, and the hints. */
public class ItemTest {
    // stage 5's enemies set: 4 the item target (114), 5 the hint, 6 the shop (127), 7 the weapon shop (129)
    static final int TARGET = 4, SHOP = 6, WEAPONS = 7;

    /**
     * The frame after placing the player on the entity's position lets the game take that entity
     * as its lock target.
     */
    static void onto(Game game, int i) throws Exception {
        Object enemies = game.get("enemies");
        PlayTest.place(game, CombatTest.call(enemies, "getX", i), CombatTest.call(enemies, "getY", i));
        game.frame();
    }

    static int held(Game game, int id) throws Exception {
        return ((Number) Game.call(game.get("board"), "countOf", new Integer(id))).intValue();
    }

    @Test
    public void theHeldItemIsUsedOnItsTarget() throws Exception {
        Game game = PlayTest.newGame();
        assertEquals(1, held(game, 114));
        onto(game, TARGET);
        assertEquals(TARGET, game.num("enemies.lockTarget"));
        game.key(-5);
        assertEquals(Boolean.TRUE, game.get("enemies.itemUsed"));
        assertEquals(0, held(game, 114));
        game.frame();
        // the task's message plays through the script runner
        assertEquals(Boolean.TRUE, game.get("quest.active"));
    }

    @Test
    public void theShopsShowTheirListsAndSell() throws Exception {
        Game game = PlayTest.newGame();
        Class bag = Game.loader.loadClass("engine.data.inventory.model.Bag");
        Game.set(bag, "gold", new Integer(100));
        onto(game, SHOP);
        game.key(-5);
        assertEquals(Boolean.TRUE, game.get("shopOpen"));
        // Each row holds an item id and its price, as the purchase below reads them; this shop
        // lists three.
        int[][] shown = (int[][]) game.get("itemGrid.shown");
        assertEquals(3, shown.length);
        // The first fire opened the shop; this one buys its first row at that row's price.
        game.key(-5);
        assertEquals(100 - shown[0][1], ((Number) Game.get(bag, "gold")).intValue());
        assertEquals(2, held(game, shown[0][0]));
        game.key(-7);
        assertEquals(Boolean.FALSE, game.get("shopOpen"));
        onto(game, WEAPONS);
        game.key(-5);
        assertEquals(Boolean.TRUE, game.get("enemies.loadedB"));
        assertEquals(120, ((int[][]) game.get("itemGrid.shown"))[0][0]);
    }

    @Test
    public void theHintShowsInTheVillageAndHidesInTheHouse() throws Exception {
        Game game = PlayTest.newGame();
        assertEquals(Boolean.TRUE, game.get("avatar.hintVisible"));
        PlayTest.place(game, 456, 152);
        // -4 is PlayTest.RIGHT; from x 456 it reaches the exit to stage 1.
        PlayTest.walk(game, -4, 4);
        assertEquals(1, game.num("stage"));
        assertEquals(Boolean.TRUE, game.get("avatar.hintDone"));
        assertEquals(Boolean.FALSE, game.get("avatar.hintVisible"));
    }
}
