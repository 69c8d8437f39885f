package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet opens the canvas, the intro box asks, accepting turns music on, the title follows. */
public class StartTest {
    @Test
    public void introAcceptTurnsMusicOnThenTitle() throws Exception {
        Game game = Game.start();
        assertEquals(2, game.num("state"));
        assertEquals(7, game.num("menuScreen.screenState"));
        game.frames(20);
        game.key(-6);
        assertEquals(Boolean.TRUE, Game.get(Game.type("MediaHelper"), "musicOn"));
        game.frames(60);
        assertEquals(0, game.num("menuScreen.screenState"));
        assertEquals("Fz_.mid", Game.get(Game.type("MediaHelper"), "midiFileName"));
        assertEquals(Boolean.TRUE, Game.get(Game.type("MediaHelper"), "playerStarted"));
        // the menu strip (bottom.png) is drawn along the bottom edge
        assertTrue(game.pixel(120, 300) != 0);
    }
}
