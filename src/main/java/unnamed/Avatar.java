package unnamed;

/**
 * The player's story side: the script runner that shows kill, item and ending messages, the
 * hint state and the scene the player stands in.
 */
public class Avatar {
    GameCanvas game;
    QuestScript messages;
    boolean lockInput;
    boolean hintVisible;
    boolean hintDone;
    int sceneType;

    public Avatar(GameCanvas game, QuestScript messages) {
        this.game = game;
        this.messages = messages;
    }

    /** Redraws the status line after the scene changed. */
    public void refresh() {
        game.refreshHud();
    }
}
