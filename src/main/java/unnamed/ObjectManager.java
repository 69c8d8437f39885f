package unnamed;

import engine.core.Entity;

/**
 * The effects set: shots, markers, prompts and explosions. Spawning remembers the index of the
 * latest shot (kind 207), marker (209) and prompt (215).
 */
public class ObjectManager extends Entity {
    int shotIndex;
    int markerIndex;
    int promptIndex;
    /** Effects waiting to be spawned by the current skill. */
    int pendingCount;

    public ObjectManager() {
        super(false);
    }

    public void spawn(int x, int y, short kind, byte unusedA, byte unusedB, boolean facing, String name, byte param, byte variant, byte action, short id) {
        super.spawn(x, y, kind, unusedA, unusedB, facing, name, param, variant, action, id);
        int i = last;
        if (kind == 207) shotIndex = i;
        else if (kind == 209) markerIndex = i;
        else if (kind == 215) promptIndex = i;
    }

    /** Shots (kind 207) fly 8 px a step the way their variant points: up, down, left, right. */
    protected void prepare(int i) {
        super.prepare(i);
        if (getType(i) == 207) {
            int direction = getVariant(i);
            setStep(i, (byte) (direction == 2 ? -8 : direction == 3 ? 8 : 0), (byte) (direction == 0 ? -8 : direction == 1 ? 8 : 0));
        }
    }

    /** Effects play their action once and are done. */
    public void onEvent(int i) {
        setDone(i, true);
    }
}
