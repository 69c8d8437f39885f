/*
 * Drives the title menu and its screens with negative device key codes, then reads back
 * menuScreen.screenState and the menu indices. title() gets past the intro by declining music.
 * open(n) then presses DOWN n times and Fire, so entry n chooses the screen: 2 music, 3 help, 4
 * about, 5 the overlay. Music, build and paid state are statics on MediaHelper, GameCanvas and
 * ChoiceBox, and screen 0, the title, is reached from each screen with SOFT_RIGHT.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The title screen's menu and the screens it opens, driven with device keys. */
public class TitleTest {
    /**
     * Device key codes as the canvas receives them: the four arrows, Fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** A fresh canvas past its intro (music declined), on the title. */
    static Game title() throws Exception {
        Game game = Game.start();
        game.frames(20);
        // SOFT_RIGHT declines the music prompt, where StartTest accepts with SOFT_LEFT, so music
        // stays off.
        game.key(SOFT_RIGHT);
        // Sixty frames cover the move from the intro to the title.
        game.frames(60);
        assertEquals(0, game.num("menuScreen.screenState"));
        return game;
    }

    static Game open(int entry) throws Exception {
        Game game = title();
        // Steps down from entry 0 by n entries before confirming.
        for (int k = 0; k < entry; k++) game.key(DOWN);
        game.key(FIRE);
        return game;
    }

    static Object media(String name) throws Exception {
        return Game.get(Game.type("MediaHelper"), name);
    }

    @Test
    public void menuWrapsOverTheUnpaidEntries() throws Exception {
        Game game = title();
        assertEquals(6, ((Object[]) game.get("mainMenuItems")).length);
        // UP from entry 0 wraps to the last entry, index 5 of 6.
        game.key(UP);
        assertEquals(5, game.num("menuScreen.menuIndex"));
        // RIGHT steps forward like DOWN, wrapping 5 to 0.
        game.key(RIGHT);
        assertEquals(0, game.num("menuScreen.menuIndex"));
        game.key(LEFT);
        game.key(LEFT);
        // LEFT twice from 0 goes to 5, then 4.
        assertEquals(4, game.num("menuScreen.menuIndex"));
        game.key(DOWN);
        game.key(DOWN);
        // DOWN twice from 4 goes to 5, then wraps to 0.
        assertEquals(0, game.num("menuScreen.menuIndex"));
    }

    @Test
    public void musicScreenTogglesTheTune() throws Exception {
        Game game = open(2);
        assertEquals(2, game.num("menuScreen.screenState"));
        // The first Fire turns music on and starts a player. The second Fire stops both.
        game.key(FIRE);
        assertEquals(Boolean.TRUE, media("musicOn"));
        assertEquals(Boolean.TRUE, media("playerStarted"));
        assertNotNull(media("player"));
        game.key(FIRE);
        assertEquals(Boolean.FALSE, media("musicOn"));
        assertEquals(Boolean.FALSE, media("playerStarted"));
        game.key(SOFT_RIGHT);
        assertEquals(0, game.num("menuScreen.screenState"));
    }

    @Test
    public void helpListPageAndBack() throws Exception {
        Game game = open(3);
        assertEquals(3, game.num("menuScreen.screenState"));
        game.key(UP);
        // UP from topic 0 wraps to the last topic, 5.
        assertEquals(5, game.num("menuScreen.helpTopicIndex"));
        game.key(FIRE);
        assertEquals(6, game.num("menuScreen.helpPage"));
        assertTrue(((Number) Game.call(game.get("textPanel"), "pageCount")).intValue() >= 1);
        // The first SOFT_RIGHT closes the page and resets page and topic to 0. The next press
        // leaves the help screen.
        game.key(SOFT_RIGHT);
        assertEquals(0, game.num("menuScreen.helpPage"));
        assertEquals(0, game.num("menuScreen.helpTopicIndex"));
        game.key(SOFT_RIGHT);
        assertEquals(0, game.num("menuScreen.screenState"));
    }

    @Test
    public void aboutTakesThePublisherStrings() throws Exception {
        Game game = open(4);
        // The about text carries the publisher strings in the official build, which this setup
        // reports.
        assertEquals(Boolean.TRUE, Game.get(Game.type("GameCanvas"), "officialBuild"));
        String text = (String) game.get("menuScreen.infoText");
        assertTrue(text.indexOf("Example Publisher") > 0 && text.indexOf("000-00000000") > 0 && text.indexOf("service@publisher.example") > 0);
        Object panel = game.get("textPanel");
        // The page index counts from 1.
        assertEquals(1, ((Number) Game.call(panel, "pageIndex")).intValue());
        // Padding the text gives the panel a second page for DOWN to reach.
        Game.call(panel, "showText", text + "#r#r#r#r#r#r#r#r#r#r#r#r#r#r#r#r", new Integer(220), new Integer(100), Boolean.FALSE, new Integer(0), new Integer(0xFFFFFF));
        game.key(DOWN);
        assertEquals(2, ((Number) Game.call(panel, "pageIndex")).intValue());
        game.key(UP);
        assertEquals(1, ((Number) Game.call(panel, "pageIndex")).intValue());
        game.key(SOFT_RIGHT);
        assertEquals(0, game.num("menuScreen.screenState"));
    }

    @Test
    public void copyrightThenMusicPromptThenTitle() throws Exception {
        Game game = title();
        Game.call(Game.type("GameCanvas"), "setState", new Byte((byte) 2));
        game.frame();
        assertEquals(10, game.num("menuScreen.screenState"));
        int pages = ((Number) Game.call(game.get("textPanel"), "pageCount")).intValue();
        for (int k = 0; k < pages; k++) game.key(FIRE);
        assertEquals(8, game.num("menuScreen.screenState"));
        game.key(FIRE);
        assertEquals(0, game.num("menuScreen.screenState"));
        assertEquals(Boolean.TRUE, media("musicOn"));
        // musicOn is static, so the test turns it off again and runs one frame with it off.
        Game.set(Game.type("MediaHelper"), "musicOn", Boolean.FALSE);
        game.frame();
    }

    @Test
    public void overlaySoftKeysAndThePaidCorner() throws Exception {
        Game game = open(5);
        assertEquals(11, game.num("menuScreen.screenState"));
        game.key(SOFT_LEFT);
        // SOFT_LEFT opens the ChoiceBox, whose static state becomes 1. SOFT_RIGHT closes it back
        // to 0, and a second SOFT_RIGHT leaves the overlay.
        assertEquals(1, ((Number) Game.get(Game.type("ChoiceBox"), "state")).intValue());
        game.key(SOFT_RIGHT);
        assertEquals(0, ((Number) Game.get(Game.type("ChoiceBox"), "state")).intValue());
        game.key(SOFT_RIGHT);
        assertEquals(0, game.num("menuScreen.screenState"));

        // paid adds a seventh menu entry, so open(2) lands on screen 6 instead of the music
        // screen.
        Game.set(Game.type("GameCanvas"), "paid", Boolean.TRUE);
        try {
            Game paid = open(2);
            assertEquals(7, ((Object[]) paid.get("mainMenuItems")).length);
            assertEquals(6, paid.num("menuScreen.screenState"));
            paid.key(FIRE);
            // Fire on screen 6 leaves the screen as it is.
            assertEquals(6, paid.num("menuScreen.screenState"));
            paid.key(SOFT_RIGHT);
            assertEquals(0, paid.num("menuScreen.screenState"));
        } finally {
            // paid is static on GameCanvas. Resetting it in finally keeps other tests on the
            // six-entry menu even when an assertion here fails.
            Game.set(Game.type("GameCanvas"), "paid", Boolean.FALSE);
        }
        assertFalse(((Boolean) Game.get(Game.type("GameCanvas"), "paid")).booleanValue());
    }
}
