package unnamed;

/**
 * The state of the world around the player: the alert and its damage values, the boss shadow,
 * settings that are saved, and the level.
 */
public class World {
    GameCanvas game;
    int shadowX;
    int shadowY;
    /** Once true, trigger tiles arm. */
    boolean alerted;
    int attackTimer;
    int contactDamage = 50;
    int projectileDamage = 80;
    int hazardDamage = 30;
    /** While true, hazards remove themselves. */
    boolean clearHazards;
    boolean cameraOn = true;
    boolean vibrationOn = true;
    int level = 1;
    int experience;

    public World(GameCanvas game) {
        this.game = game;
    }

    /** The tile column of the player set's index i. */
    public int getColumn(int i) {
        return game.unit.getX(i) / GameCanvas.tileSize;
    }

    public void setLevel(byte level) {
        this.level = level;
    }
}
