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
