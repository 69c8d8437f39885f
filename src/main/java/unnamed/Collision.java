package unnamed;

import engine.core.Entity;

/**
 * The npc set, with the indices of its named members and the state of their walking and
 * following; also the box test every set uses.
 */
public class Collision extends Entity {
    int leaderIndex;
    int companionIndex;
    int doorIndex;
    int exitIndex;
    int gateIndex;
    int speakerIndex;
    /** The npc that follows the player, -1 for none. */
    int followTarget = -1;
    boolean following;
    /** While true npcs neither walk nor follow. */
    boolean frozen;
    int guardMode;
    boolean labelsVisible;
    boolean talkEnabled;
    boolean pathReset;
    int pathStep;
    int pathX;
    int pathY;
    int rowOffset;
    int walkStep;
    int walkTimer;
    int channelTimer;

    public Collision() {
        super(true);
    }

    /** Steps walked toward a path point before the player's position is taken anew. */
    static final int PATH_STEPS = 16;

    /**
     * While following and not frozen, the companion walks after the player along a path of
     * points: it heads for (pathX, pathY), where the player stood when the point was taken, one
     * axis at a time, and takes the player's position anew on a reset, on arriving, or after
     * PATH_STEPS steps (pathStep counts them). Close to the player it stands.
     */
    void follow(Entity player) {
        int i = companionIndex;
        if (!following || frozen || i >= getEntityCount() || isDone(i)) return;
        int dx = pathX - getX(i);
        int dy = pathY - getY(i);
        if (pathReset || pathStep >= PATH_STEPS || Math.abs(dx) < 2 && Math.abs(dy) < 2) {
            pathReset = false;
            pathStep = 0;
            pathX = player.getX(0);
            pathY = player.getY(0);
            dx = pathX - getX(i);
            dy = pathY - getY(i);
        }
        int action;
        if (Math.abs(player.getX(0) - getX(i)) + Math.abs(player.getY(0) - getY(i)) <= 24) {
            action = getAction(i) >= 3 ? getAction(i) - 3 : getAction(i);
        } else if (Math.abs(dx) >= Math.abs(dy)) {
            setFacing(i, dx < 0);
            action = 5;
        } else {
            action = dy < 0 ? 3 : 4;
        }
        if (getAction(i) != action) setAction(i, action, 0);
        pathStep++;
    }

    /** Names a member of the set: leader, companion, door, exit, gate or speaker. */
    void setRole(String role, int index) {
        if (role.equals("leader")) leaderIndex = index;
        else if (role.equals("companion")) companionIndex = index;
        else if (role.equals("door")) doorIndex = index;
        else if (role.equals("exit")) exitIndex = index;
        else if (role.equals("gate")) gateIndex = index;
        else if (role.equals("speaker")) speakerIndex = index;
    }

    /** Boxes given as top-left corner and size; a box reaches from x to x + w inclusive on its right, exclusive on its left. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 + w1 > x2 && x1 <= x2 + w2 && y1 + h1 > y2 && y1 <= y2 + h2;
    }
}
