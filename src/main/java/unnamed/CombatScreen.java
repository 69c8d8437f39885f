/*
 * Runs combat for the scene's entities, each addressed by its index i into the Entity base class.
 * Enemies of types 102 and 103 keep their numbers in stateTable rows. Type 113 keeps its numbers
 * in actionTable and follows a phase routine in updateAi. onEntityTouched is the hub: it applies
 * hits in both directions, lowers enemy hit points and GameUnit.budget, and queues damage numbers
 * that drawFloatTexts animates later. An enemy whose hit points run out goes through onDestroyed,
 * which grants gold and a drop and parks the enemy in the lockedTargets ring until
 * updateLockedTargets revives it at its stored home position. initArrays must run before any
 * method that touches the tables, and clearCounters before updateLockedTargets; boss timers such
 * as aiPhase are single instance fields, not per-index state.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import engine.data.inventory.model.Bag;
import engine.data.inventory.model.Format;
import engine.data.inventory.model.ItemGrid;
import engine.system.storage.Device;
import engine.graphics.text.TextPainter;
import engine.world.Camera;
import engine.core.Entity;

public class CombatScreen extends Entity {
    GameCanvas game;
    public int unitCode = 101;
    public int moveSpeed = 6;
    public static boolean paused = false;
    public static boolean gameOver = false;
    public static boolean bossKilled = false;
    /**
     * Ring of ten respawn slots, each holding {entity index, ticks counted}. A -1 in column 0
     * marks a free slot. The array starts all zero, so clearCounters has to fill it with -1 before
     * updateLockedTargets reads it, or entity 0 would look queued. Being static, the ring is
     * shared by every CombatScreen instance.
     */
    public static int lockedTargets[][] = new int[10][2];
    public static int counters[] = new int[4];
    /**
     * Write cursor into lockedTargets, advanced by onDestroyed. It wraps from 9 back to 0, so the
     * eleventh destruction reuses the first slot.
     */
    public static int lockedIndex = 0;
    public static int pendingCount = 0;
    int tick = 0;
    public int stageTable[][] = {
        {
            40, 30
        }, {
            30, 40
        }, {
            50, 60
        }, {
            60, 80
        }, {
            50, 60
        }, {
            40, 80
        }, {
            8000, 100
        }, {
            12000, 150
        }, {
            20000, 200
        }
    };
    public boolean pendingFlag = false;
    final int baseLevel;
    public int turnCount;
    public int spawnDelay;
    boolean dirty;
    public int chaseRange;
    public int attackRange;
    public int sightRange;
    public boolean hidden;
    public boolean dropped;
    int alertTimer;
    public boolean active;
    int hitFlag;
    public int attackCount;
    public int spawnCount;
    int lastHit;
    int effectTimer;
    int combo;
    int restTimer;
    int bonusCount;
    int spawnInterval;
    /**
     * Single generator for every roll in the class. Each roll takes Math.abs(random.nextInt() %
     * n), which gives 0 to n-1: % keeps the sign of the dividend, so the raw result lies in
     * -(n-1)..n-1, and abs folds it onto the non-negative range.
     */
    Random random;
    public final int spriteWidthUnit;
    public final int kindNone;
    public final int kindSmall;
    public final int kindMedium;
    public final int kindLarge;
    public final int kindBoss;
    public final int kindFinal;
    int stepCount;
    int checkTimer;
    int aiStep;
    /**
     * One row of 50 ints per entity, used by types 102 and 103. Column 0 is full hit points, 1 is
     * attack and 11 is current hit points. COL_X and COL_Y hold the home position, COL_INIT the
     * first-contact flag and COL_ATTACK the hit-reaction flag. Columns 3, 5, 7, 8 and 9 hold the
     * wander, detect and chase counters.
     */
    public int stateTable[][];
    /**
     * Fixed at 20 rows of 30 ints and indexed by entity index for type 113. Column 0 is full hit
     * points, 1 is attack and hpSlot holds current hit points. Any entity index used here must be
     * below 20, whatever getEntityCount returns.
     */
    public int actionTable[][];
    public int slotOrderA[];
    public int slotOrderB[];
    int stepIndex;
    int phase;
    /**
     * One row of 20 ints per entity. resetEntity and updateLockedTargets zero columns 0 to 7 and
     * 10 when an enemy starts or respawns.
     */
    public int hpTable[][];
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_LEFT = 1;
    public static final byte STATE_RIGHT = 2;
    public static final byte STATE_UP = 3;
    public static final byte STATE_DOWN = 4;
    public static final byte STATE_ATTACK = 5;
    public static final byte STATE_HIT = 6;
    public static final byte STATE_DEAD = 8;
    public static final byte STATE_FALL = 9;
    public static final byte STATE_STUN = 7;
    public static final byte STATE_JUMP = 10;
    public static final byte POSE_0 = 0;
    public static final byte POSE_1 = 1;
    public static final byte POSE_2 = 2;
    public static final byte POSE_3 = 3;
    public static final byte POSE_4 = 4;
    public static final byte POSE_5 = 5;
    public static final byte POSE_6 = 6;
    public static final byte POSE_7 = 7;
    public static final byte POSE_8 = 8;
    public static final byte POSE_9 = 9;
    public static final byte POSE_10 = 10;
    public static final byte POSE_11 = 11;
    /**
     * Column indexes into stateTable rows. They are static and not final, so a change here moves
     * the columns for every instance at once.
     */
    public static int COL_X = 13;
    public static int COL_Y = 14;
    public static int COL_INIT = 15;
    public static int COL_ATTACK = 16;
    public static final byte CODE_0 = 0;
    public static final byte CODE_1 = 1;
    public static final byte CODE_2 = 2;
    public static final byte CODE_3 = 3;
    public static final byte CODE_4 = 4;
    public static final byte CODE_5 = 5;
    public static final byte CODE_6 = 6;
    public static final byte CODE_8 = 8;
    public static final byte CODE_9 = 9;
    public static final byte CODE_10 = 10;
    public static final byte CODE_11 = 11;
    public static final byte CODE_12 = 12;
    public static final byte CODE_13 = 13;
    public static final byte CODE_14 = 14;
    public static final byte CODE_15 = 15;
    public static final byte CODE_16 = 16;
    public static final byte CODE_17 = 17;
    public static final byte CODE_18 = 18;
    /**
     * Column of actionTable that holds current hit points. drawHpBar and the type 113 damage code
     * read and write this column.
     */
    public static int hpSlot = 7;
    int damageLight;
    int damageMedium;
    int damageHeavy;
    int damageMin;
    int bonusA;
    int bonusB;
    int levelIndex;
    public int targetId;
    /**
     * Twenty damage-number slots of 9 ints. Column 0 is the value, with -9999 meaning the slot is
     * free. Columns 1 and 2 are the world x and y, 3 is the digit count (0 until measured), 4 the
     * age in frames, 5 the motion step and 6 the sideways drift (0 left, 1 right, -1 after
     * release).
     */
    int floatTexts[][];
    /**
     * Next slot addFloatText writes. Slots are reused round-robin, not searched for a free one.
     */
    int floatTextIndex;
    byte dirState;
    byte targetDir;
    byte spriteSet;
    /**
     * Set by each hit that starts an enemy reaction. drawAlert counts ticks while it is set and
     * clears it after 30.
     */
    boolean attackPending;
    byte maxWait;
    int effectTicks;
    int flashTicks;
    int retreatFrames;
    int lastRoll;
    int showDelay;
    int lastAction;
    byte pendingAction;
    byte soundA;
    byte soundB;
    byte soundC;
    int slotIndex;
    byte mirror;
    byte priority;
    /**
     * Entity index of the most recent target, or -1 for none. drawHpBar reads
     * actionTable[lastTouched] while the value is not -1.
     */
    short lastTouched;
    int kindCounter;
    int rallyTimer;
    boolean fleeing;
    int lastQueued;
    boolean wanderOn;
    boolean chasing;
    int jumpTimer;
    int fleeTimer;
    int hitCount;
    int missCount;
    int burstCount;
    int deadCount;
    /**
     * Item entity (types 108 to 126) that the player's body currently overlaps, or -1. onSelectKey
     * uses it as the item to apply.
     */
    int lockTarget;
    int lastPlaced;
    /**
     * Interactive entity (types 123, 127, 128, 129) the player overlaps, or -1. onKeyPress acts on
     * it.
     */
    int hoverTarget;
    boolean itemUsed;
    int lastTile;
    byte itemKind;
    int pendingDamage;
    /**
     * Result of the last critical roll. While it is true, drawAlert stops advancing effectTicks.
     */
    boolean critical;
    int recoilTimer;
    /**
     * Twenty flags indexed by entity index. onEntityTouched sets one to 1 when an enemy is touched
     * while the unit is waiting, so the index written must stay below 20.
     */
    int touchedFlags[];
    int chargeTimer;
    int deathTimer;
    int reactTimer;
    byte moveMode;
    boolean turnedBack;
    boolean stuck;
    int attackDelay;
    int charge;
    int reloadTimer;
    int flashCount;
    int flipTimer;
    int stunTimer;
    int bonusTimer;
    int rawTimer;
    int wanderDir;
    int choiceRoll;
    /**
     * Phase of the boss routine in updateAi: 0 decide, 1 idle, 2 walk, 3 attack, 4 volley, 6 spawn
     * burst. The death handler sets it to -1, which matches no case.
     */
    int aiPhase;
    int idleTimer;
    int walkTimer;
    int pauseCounter;
    int waitCounter;
    int retreatCounter;
    int approachCounter;
    int dialogTimer;
    boolean jumpReady;
    boolean exitFlag;
    boolean onTarget;
    int mapX;
    int mapY;
    boolean detected;
    int touchedId;
    int lastEnemy;
    int lastBonus;
    byte targetState;
    int lastHitId;
    byte wanderState;
    byte routeState;
    byte moveState;
    boolean canMove;
    byte animState;
    short damageDealt;
    boolean interrupted;
    int lastSlot;
    byte bonusState;
    /**
     * Set by onKeyPress for interactive types 127, 129 and 128 respectively. loadedA also keeps
     * the type 127 grid from loading twice.
     */
    boolean loadedA;
    boolean loadedB;
    boolean loadedC;
    boolean dialogHeld;
    boolean actionDone;
    int lastTickId;
    boolean flag2;
    int counter2;
    int goldWait;
    byte flagByte;
    int tickCounter;
    int shakeTimer;
    int targetCheck;
    int targetCheck2;
    boolean someFlag;
    boolean specialFlag;
    int countdown;
    int scoreInt;
    int rotation;
    boolean hurt;
    public int maxHp;
    public int hpCap;
    public int hitPoints;
    int pendingLevel;
    int animCounter;
    int damageBonus;
    int accumulator;
    int spawnTicks;
    int idleCount;
    int flagC;
    int choice;
    int turnsWaited;
    boolean hitReacting;
    /**
     * Revive countdown for retreatTarget. -1 means off; updateRetreat counts up from any other
     * value.
     */
    public int retreatTimer;
    int retreatTarget;
    int dropItem;
    int dropCount;
    int dropTimer;
    int extraSlots[];
    byte sfxCount;
    byte lockIndex;
    /**
     * Gold for the current kill. As a byte it wraps past 127, so goldReward times goldScale must
     * stay at or below 127; for example 30 times 4 gives 120, which fits.
     */
    byte goldReward;
    byte poseState;
    byte goldScale;
    /**
     * Only seeds fields. hpTable, stateTable and actionTable stay null until initArrays runs.
     */
    public CombatScreen(GameCanvas game) {
        super(true);
        baseLevel = 0;
        dirty = false;
        chaseRange = 40;
        attackRange = 10;
        sightRange = 90;
        hidden = false;
        dropped = false;
        active = false;
        hitFlag = 0;
        attackCount = 0;
        spawnCount = 0;
        lastHit = 0;
        effectTimer = 0;
        combo = 0;
        spawnInterval = 30;
        spriteWidthUnit = 10;
        kindNone = 0;
        kindSmall = 1;
        kindMedium = 2;
        kindLarge = 3;
        kindBoss = 4;
        kindFinal = 5;
        stepCount = 0;
        checkTimer = 0;
        slotOrderA = (new int[] {
            3, 4, 5
        });
        slotOrderB = (new int[] {
            0, 1, 2
        });
        phase = 0;
        damageLight = 0;
        damageMedium = 0;
        damageHeavy = 0;
        damageMin = 0;
        bonusA = 0;
        bonusB = 0;
        levelIndex = 0;
        targetId = 0;
        floatTextIndex = 0;
        dirState = 0;
        targetDir = -1;
        spriteSet = 0;
        attackPending = false;
        maxWait = 10;
        effectTicks = 0;
        flashTicks = 0;
        retreatFrames = 30;
        lastAction = 0;
        pendingAction = 0;
        soundA = 0;
        soundB = 0;
        soundC = 0;
        mirror = 0;
        priority = 0;
        lastTouched = -1;
        kindCounter = 0;
        rallyTimer = 0;
        fleeing = false;
        lastQueued = 0;
        wanderOn = false;
        chasing = false;
        jumpTimer = 0;
        fleeTimer = 0;
        hitCount = 0;
        missCount = 0;
        burstCount = 0;
        deadCount = 0;
        lockTarget = -1;
        lastPlaced = 0;
        hoverTarget = -1;
        itemUsed = false;
        lastTile = 0;
        itemKind = 0;
        pendingDamage = 0;
        critical = false;
        recoilTimer = 0;
        touchedFlags = (new int[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        });
        chargeTimer = 0;
        deathTimer = 0;
        reactTimer = 0;
        moveMode = 0;
        turnedBack = false;
        stuck = false;
        attackDelay = 0;
        charge = 0;
        reloadTimer = 0;
        flashCount = 0;
        flipTimer = 0;
        stunTimer = 0;
        bonusTimer = 0;
        rawTimer = 0;
        wanderDir = 0;
        choiceRoll = 0;
        aiPhase = 0;
        idleTimer = 0;
        walkTimer = 0;
        pauseCounter = 0;
        waitCounter = 0;
        retreatCounter = 0;
        approachCounter = 0;
        dialogTimer = 0;
        jumpReady = false;
        exitFlag = false;
        onTarget = false;
        detected = false;
        touchedId = 0;
        lastEnemy = 0;
        lastBonus = 0;
        targetState = 0;
        lastHitId = 0;
        wanderState = 0;
        routeState = 0;
        moveState = 0;
        canMove = true;
        animState = 0;
        damageDealt = 0;
        interrupted = false;
        lastSlot = 0;
        bonusState = 0;
        loadedA = false;
        loadedB = false;
        loadedC = false;
        dialogHeld = false;
        actionDone = false;
        lastTickId = -1;
        flag2 = false;
        counter2 = 0;
        goldWait = 0;
        flagByte = 0;
        shakeTimer = 0;
        targetCheck = -1;
        targetCheck2 = -1;
        someFlag = false;
        specialFlag = false;
        countdown = 0;
        scoreInt = 0;
        rotation = 0;
        hurt = false;
        maxHp = 24;
        hpCap = 24;
        pendingLevel = 0;
        animCounter = 0;
        damageBonus = 0;
        accumulator = 0;
        spawnTicks = 0;
        idleCount = 0;
        flagC = 0;
        choice = 0;
        turnsWaited = 0;
        hitReacting = false;
        retreatTimer = -1;
        retreatTarget = 0;
        dropItem = 0;
        dropCount = 0;
        dropTimer = 0;
        lockIndex = 0;
        sfxCount = 0;
        goldReward = 0;
        poseState = 1;
        goldScale = 1;
        this.game = game;
        random = new Random();
        // Marks all 20 damage-number slots free. drawFloatTexts skips any slot whose value is
        // -9999.
        floatTexts = new int[20][9];
        for(int i = 0; i < floatTexts.length; i++)
            floatTexts[i][0] = -9999;

    }

    /**
     * Sizes the per-entity tables from getEntityCount() at the moment of the call, so it has to
     * run after the scene's entities exist. It runs again if the count changes. actionTable always
     * gets 20 rows.
     */
    public void initArrays() {
        hpTable = new int[getEntityCount()][20];
        stateTable = new int[getEntityCount()][50];
        actionTable = new int[20][30];
    }

    /**
     * Zeroes every stateTable row and marks all ten lockedTargets slots free with -1, which is
     * what updateLockedTargets treats as empty.
     */
    public void clearCounters() {
        for(int i = 0; i < stateTable.length; i++) {
            for(int j = 0; j < stateTable[i].length; j++)
                stateTable[i][j] = 0;

        }

        for(int i = 0; i < lockedTargets.length; i++) {
            for(int j = 0; j < lockedTargets[i].length; j++)
                lockedTargets[i][j] = -1;

        }

    }

    public void clearStates() {
        for(int i = 0; i < actionTable.length; i++) {
            for(int j = 0; j < actionTable[i].length; j++)
                actionTable[i][j] = 0;

        }

    }

    /**
     * isBattleStarting returning true skips the whole reset. For type 113 the full value is 5000. The
     * current value starts at 5000 when endingIndex is nonzero and at 10000 when it is 0. Damage
     * tiers are fixed at 200, 300 and 500, with a minimum of 100.
     */
    public void initEntity(int i) {
        if(GameCanvas.isBattleStarting())
            return;
        // Zeroes action-table columns 5, 6 and 8 to 17 of row i. Columns 0, 1 and hpSlot are left
        // alone here and set only in the type 113 branch below.
        actionTable[i][5] = 0;
        actionTable[i][6] = 0;
        actionTable[i][8] = 0;
        actionTable[i][9] = 0;
        actionTable[i][10] = 0;
        actionTable[i][11] = 0;
        actionTable[i][12] = 0;
        actionTable[i][13] = 0;
        actionTable[i][14] = 0;
        actionTable[i][15] = 0;
        actionTable[i][16] = 0;
        actionTable[i][17] = 0;
        // These boss timers are shared instance fields, so each initEntity call resets them for
        // all entities. initAllEntities therefore resets them once per live entity.
        aiPhase = 0;
        attackDelay = 0;
        charge = 0;
        reloadTimer = 0;
        flashCount = 0;
        flipTimer = 0;
        stunTimer = 0;
        bonusTimer = 0;
        rawTimer = 0;
        wanderDir = 0;
        choiceRoll = 0;
        aiPhase = 0;
        idleTimer = 0;
        walkTimer = 0;
        pauseCounter = 0;
        waitCounter = 0;
        retreatCounter = 0;
        approachCounter = 0;
        dialogTimer = 0;
        targetCheck = -1;
        // Full hit points are 5000. When endingIndex is 0, current hit points start at 10000, so
        // the bar in drawHpBar would be scaled past its 140-pixel width until the boss has lost
        // 5000.
        if(getType(i) == 113) {
            actionTable[i][0] = 5000;
            actionTable[i][1] = game.getEnemyAttack(i);
            if(game.endingIndex != 0)
                actionTable[i][hpSlot] = actionTable[i][0];
            else
                actionTable[i][hpSlot] = 10000;
            damageLight = 200;
            damageMedium = 300;
            damageHeavy = 500;
            damageMin = 100;
        }
    }

    /**
     * Skips entities already marked done, so destroyed or hidden ones keep their action-table
     * rows.
     */
    public void initAllEntities() {
        for(int i = 0; i < getEntityCount(); i++)
            if(!isDone(i))
                initEntity(i);

    }

    /**
     * Prepares a type 102 or 103 enemy at scene start. updateLockedTargets repeats the same steps
     * when the enemy respawns.
     */
    public void resetEntity(int i) {
        hpTable[i][0] = 0;
        hpTable[i][1] = 0;
        hpTable[i][2] = 0;
        hpTable[i][3] = 0;
        hpTable[i][4] = 0;
        hpTable[i][5] = 0;
        hpTable[i][6] = 0;
        hpTable[i][7] = 0;
        hpTable[i][10] = 0;
        stateTable[i][2] = 0;
        // A wander mode of 10 makes the next wander call pick a fresh short or long wander before
        // moving.
        stateTable[i][3] = 10;
        stateTable[i][4] = 0;
        stateTable[i][5] = 0;
        stateTable[i][6] = 0;
        stateTable[i][7] = 0;
        stateTable[i][8] = 0;
        stateTable[i][9] = 0;
        stateTable[i][10] = 0;
        // Stores the spawn point as the home position; updateLockedTargets and updateRetreat move
        // the enemy back here.
        stateTable[i][COL_X] = getX(i);
        stateTable[i][COL_Y] = getY(i);
        stateTable[i][COL_INIT] = 0;
        stateTable[i][COL_ATTACK] = 0;
        // COL_INIT ends at 1, so chaseTarget takes its counted branch rather than its
        // first-contact branch for a freshly reset enemy.
        stateTable[i][COL_INIT] = 1;
        // Maps class id 1 to 22 onto levelIndex 0 to 21; class id 5, for example, gives 4. Other
        // ids leave levelIndex at the value the previous entity set, because the field is shared.
        for(int level = 0; level < 22; level++)
            if(getClassId(i) == level + 1)
                levelIndex = level;

        // Both enemy types read full hit points and attack from the game's tables for their level,
        // and start current hit points at full.
        if(getType(i) == 102) {
            stateTable[i][0] = game.getEnemyHp(levelIndex);
            stateTable[i][1] = game.getEnemyAttack(levelIndex);
            stateTable[i][11] = stateTable[i][0];
        } else
        if(getType(i) == 103) {
            stateTable[i][0] = game.getEnemyHp(levelIndex);
            stateTable[i][1] = game.getEnemyAttack(levelIndex);
            stateTable[i][11] = stateTable[i][0];
        }
    }

    public void resetAllEntities() {
        for(int i = 0; i < getEntityCount(); i++)
            if(!isDone(i))
                resetEntity(i);

    }

    public void drawHpBar(Graphics g) {
        // A target marked done since the last frame is dropped here, so the bar disappears.
        if(lastTouched != -1) {
            if(isDone(lastTouched)) {
                lastTouched = -1;
                return;
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(210, 36, 8);
            // Draws a 2-pixel bar at y 60, up to 140 pixels wide. Example: current 2500 of 5000
            // gives 2500000/5000 = 500, then 500*140/1000 = 70 pixels.
            g.fillRect(0, 60, scaleValue(actionTable[lastTouched][hpSlot], actionTable[lastTouched][0], 140), 2);
        }
    }

    /**
     * Copies each live entity's world position into game.entityCache rows, with column 0 for x and
     * column 1 for y. Done entities keep their last cached values.
     */
    public void syncPositions() {
        for(int i = 0; i < getEntityCount(); i++) {
            if(isDone(i))
                continue;
            game.entityCache[i][0] = getX(i);
            game.entityCache[i][1] = getY(i);
        }

    }

    /**
     * The beam is drawn only in loadedStage 2 or 8 while the entity is in state 4; getHitOffsetX
     * picks the stage. Stages 1 and 9 span 7 px, 2 and 8 span 13 px, 3 and 6 span 21 px, and 4, 5
     * and 7 span 29 px, all centered on x.
     */
    public void drawEffects(Graphics g, int i) {
        // Each beam stripe starts at the entity's screen y and gets a height of getY +
        // screenHeight - cameraY, so it runs down past the bottom of the screen. The stripes are
        // drawn from the outer edge inward on the left, then outward on the right.
        if((game.loadedStage == 2 || game.loadedStage == 8) && getAction(i) == 4)
            if(getHitOffsetX(i) == 1) {
                g.setColor(75, 4, 14);
                g.fillRect((getX(i) - 3) - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect((getX(i) - 2) - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect((getX(i) - 1) - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(225, 216, 255);
                g.fillRect(getX(i) - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect(getX(i) + 1 - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect(getX(i) + 2 - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(75, 4, 14);
                g.fillRect(getX(i) + 3 - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
            } else
            if(getHitOffsetX(i) == 2) {
                g.setColor(75, 4, 14);
                g.fillRect((getX(i) - 6) - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect((getX(i) - 3) - Camera.getX(), getY(i) - Camera.getY(), 2, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect((getX(i) - 1) - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(225, 216, 255);
                g.fillRect(getX(i) - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect(getX(i) + 1 - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect(getX(i) + 2 - Camera.getX(), getY(i) - Camera.getY(), 2, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(75, 4, 14);
                g.fillRect(getX(i) + 4 - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
            } else
            if(getHitOffsetX(i) == 3) {
                g.setColor(75, 4, 14);
                g.fillRect((getX(i) - 10) - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect((getX(i) - 7) - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect((getX(i) - 4) - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(225, 216, 255);
                g.fillRect((getX(i) - 1) - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect(getX(i) + 2 - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect(getX(i) + 5 - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(75, 4, 14);
                g.fillRect(getX(i) + 8 - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
            } else
            if(getHitOffsetX(i) == 4) {
                g.setColor(75, 4, 14);
                g.fillRect((getX(i) - 14) - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect((getX(i) - 10) - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect((getX(i) - 6) - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(225, 216, 255);
                g.fillRect((getX(i) - 2) - Camera.getX(), getY(i) - Camera.getY(), 5, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect(getX(i) + 3 - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect(getX(i) + 7 - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(75, 4, 14);
                g.fillRect(getX(i) + 11 - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
            } else
            if(getHitOffsetX(i) == 5) {
                g.setColor(75, 4, 14);
                g.fillRect((getX(i) - 14) - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect((getX(i) - 10) - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect((getX(i) - 6) - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(225, 216, 255);
                g.fillRect((getX(i) - 2) - Camera.getX(), getY(i) - Camera.getY(), 5, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect(getX(i) + 3 - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect(getX(i) + 7 - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(75, 4, 14);
                g.fillRect(getX(i) + 11 - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
            } else
            if(getHitOffsetX(i) == 6) {
                g.setColor(75, 4, 14);
                g.fillRect((getX(i) - 10) - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect((getX(i) - 7) - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect((getX(i) - 4) - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect((getX(i) - 1) - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(151, 137, 200);
                g.fillRect(getX(i) + 2 - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect(getX(i) + 5 - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(75, 4, 14);
                g.fillRect(getX(i) + 8 - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
            } else
            if(getHitOffsetX(i) == 7) {
                g.setColor(75, 4, 14);
                g.fillRect((getX(i) - 14) - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect((getX(i) - 10) - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect((getX(i) - 6) - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(225, 216, 255);
                g.fillRect((getX(i) - 2) - Camera.getX(), getY(i) - Camera.getY(), 5, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect(getX(i) + 3 - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect(getX(i) + 7 - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(75, 4, 14);
                g.fillRect(getX(i) + 11 - Camera.getX(), getY(i) - Camera.getY(), 4, getY(i) + GameCanvas.screenHeight - Camera.getY());
            } else
            if(getHitOffsetX(i) == 8) {
                g.setColor(75, 4, 14);
                g.fillRect((getX(i) - 6) - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect((getX(i) - 3) - Camera.getX(), getY(i) - Camera.getY(), 2, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect((getX(i) - 1) - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(225, 216, 255);
                g.fillRect(getX(i) - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect(getX(i) + 1 - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect(getX(i) + 2 - Camera.getX(), getY(i) - Camera.getY(), 2, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(75, 4, 14);
                g.fillRect(getX(i) + 4 - Camera.getX(), getY(i) - Camera.getY(), 3, getY(i) + GameCanvas.screenHeight - Camera.getY());
            } else
            if(getHitOffsetX(i) == 9) {
                g.setColor(75, 4, 14);
                g.fillRect((getX(i) - 3) - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect((getX(i) - 2) - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect((getX(i) - 1) - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(225, 216, 255);
                g.fillRect(getX(i) - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(250, 111, 131);
                g.fillRect(getX(i) + 1 - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(130, 0, 17);
                g.fillRect(getX(i) + 2 - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
                g.setColor(75, 4, 14);
                g.fillRect(getX(i) + 3 - Camera.getX(), getY(i) - Camera.getY(), 1, getY(i) + GameCanvas.screenHeight - Camera.getY());
            }
        // Only types 102 and 103 get a bar. Type 102 draws it 25 px above y and type 103 35 px
        // above y, as a 22x3 white outline with a green fill of up to 21 px. Example: 15 of 30 hit
        // points gives 15000/30 = 500, then 500*21/1000 = 10 px.
        switch(getType(i)) {
        case 102: 
        case 103: 
            if(getType(i) == 101 || getType(i) == 102 || getType(i) == 106) {
                g.setColor(255, 255, 255);
                g.drawRect((getX(i) - 11) - Camera.getX(), (getY(i) - 25) - Camera.getY(), 22, 3);
                g.setColor(72, 250, 155);
                g.fillRect((getX(i) - 10) - Camera.getX(), (getY(i) - 24) - Camera.getY(), scaleValue(stateTable[i][11], stateTable[i][0], 21), 2);
            } else
            if(getType(i) == 103 || getType(i) == 109) {
                g.setColor(255, 255, 255);
                g.drawRect((getX(i) - 11) - Camera.getX(), (getY(i) - 35) - Camera.getY(), 22, 3);
                g.setColor(72, 250, 155);
                g.fillRect((getX(i) - 10) - Camera.getX(), (getY(i) - 34) - Camera.getY(), scaleValue(stateTable[i][11], stateTable[i][0], 21), 2);
            } else
            {
                g.setColor(255, 255, 255);
                g.drawRect((getX(i) - 11) - Camera.getX(), (getY(i) - 45) - Camera.getY(), 22, 3);
                g.setColor(72, 250, 155);
                g.fillRect((getX(i) - 10) - Camera.getX(), (getY(i) - 44) - Camera.getY(), scaleValue(stateTable[i][11], stateTable[i][0], 21), 2);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Queues one damage number at world position x, y. A positive value is drawn in the small
     * digit set, a negative one in the large set (as its absolute value), and 0 as a fixed text.
     * drift chooses the sideways direction.
     */
    public void addFloatText(int value, int x, int y, int drift) {
        floatTexts[floatTextIndex][0] = value;
        floatTexts[floatTextIndex][1] = x;
        floatTexts[floatTextIndex][2] = y;
        floatTexts[floatTextIndex][3] = 0;
        floatTexts[floatTextIndex][4] = 0;
        floatTexts[floatTextIndex][5] = 0;
        floatTexts[floatTextIndex][6] = drift;
        // Pre-increments and wraps: index 19 becomes 20, which fails the <= 19 test, so it resets
        // to 0. The 21st text queued overwrites the first even if that text is still showing.
        floatTextIndex = ++floatTextIndex <= floatTexts.length - 1 ? floatTextIndex : 0;
    }

    public void drawFloatTexts(Graphics g) {
        for(int i = 0; i < floatTexts.length; i++)
            if(floatTexts[i][0] != -9999)
                if(floatTexts[i][3] == 0) {
                    // first frame only measures the digit count
                    floatTexts[i][3] = Integer.toString(MediaHelper.abs(floatTexts[i][0])).length();
                } else {
                    // The clip is reset to the full screen before drawing, so numbers are not cut
                    // off by a clip left over from earlier drawing.
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if(floatTexts[i][0] > 0) {
                        // The step column drives a bounce. Steps 0-4 rise 10 px a frame, 5-9 fall
                        // 11, 10-14 rise 5 and 15-19 fall 5. A step of 20 or more matches no case,
                        // so nothing is drawn that frame.
                        switch(floatTexts[i][5]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // Centres the number by shifting it left by half its width at 11 px
                            // per digit, and lifts it 14 px. Example: a 3-digit value starts 33/2
                            // = 16 px left of x.
                            TextPainter.drawNumber(g, game.szImages[0], floatTexts[i][0], (floatTexts[i][1] - Camera.getX()) - (floatTexts[i][3] * 11) / 2, (floatTexts[i][2] - Camera.getY()) - 14, game.szImages[0].getWidth() / 10, game.szImages[0].getHeight(), floatTexts[i][3], false);
                            floatTexts[i][2] -= 10;
                            break;

                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            TextPainter.drawNumber(g, game.szImages[0], floatTexts[i][0], (floatTexts[i][1] - Camera.getX()) - (floatTexts[i][3] * 11) / 2, (floatTexts[i][2] - Camera.getY()) - 14, game.szImages[0].getWidth() / 10, game.szImages[0].getHeight(), floatTexts[i][3], false);
                            floatTexts[i][2] += 11;
                            break;

                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            TextPainter.drawNumber(g, game.szImages[0], floatTexts[i][0], (floatTexts[i][1] - Camera.getX()) - (floatTexts[i][3] * 11) / 2, (floatTexts[i][2] - Camera.getY()) - 14, game.szImages[0].getWidth() / 10, game.szImages[0].getHeight(), floatTexts[i][3], false);
                            floatTexts[i][2] -= 5;
                            break;

                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                            TextPainter.drawNumber(g, game.szImages[0], floatTexts[i][0], (floatTexts[i][1] - Camera.getX()) - (floatTexts[i][3] * 11) / 2, (floatTexts[i][2] - Camera.getY()) - 14, game.szImages[0].getWidth() / 10, game.szImages[0].getHeight(), floatTexts[i][3], false);
                            floatTexts[i][2] += 5;
                            break;
                        }
                        // Drift 0 slides the number 2 px left per frame and drift 1 slides it 2 px
                        // right. The -1 set on release leaves x unchanged.
                        if(floatTexts[i][6] == 0)
                            floatTexts[i][1] -= 2;
                        else
                        if(floatTexts[i][6] == 1)
                            floatTexts[i][1] += 2;
                    } else
                    if(floatTexts[i][0] < 0) {
                        // Negative values come from critical hits. Their absolute value is drawn
                        // in the second digit set at 18 px per digit, 26 px up, rising 2 px a
                        // frame.
                        TextPainter.drawNumber(g, game.szImages[1], MediaHelper.abs(floatTexts[i][0]), (floatTexts[i][1] - Camera.getX()) - (floatTexts[i][3] * 18) / 2, (floatTexts[i][2] - Camera.getY()) - 26, game.szImages[1].getWidth() / 10, game.szImages[1].getHeight(), floatTexts[i][3], false);
                        floatTexts[i][2] -= 2;
                    } else
                    if(floatTexts[i][0] == 0) {
                        // A value of exactly 0 draws a fixed string in white instead of digits.
                        TextPainter.drawString(g, "\u672A\u547D\u4E2D", floatTexts[i][1] - Camera.getX(), (floatTexts[i][2] - Camera.getY()) - 26, 0, 0xffffff, 17);
                        floatTexts[i][2] -= 2;
                    }
                    // Age and step advance only on frames after the measuring frame, so they stay
                    // equal.
                    floatTexts[i][4]++;
                    floatTexts[i][5]++;
                    // Frees the slot once age passes 20. That gives 21 drawn frames after the one
                    // measuring frame.
                    if(floatTexts[i][4] > 20) {
                        floatTexts[i][6] = -1;
                        floatTexts[i][5] = 0;
                        floatTexts[i][0] = -9999;
                    }
                }

    }

    /**
     * Counts ticks while an attack result is pending and returns true once 30 have passed,
     * clearing the pending flag. Ticks advance only while the last result was not critical. In mode
     * 2 the cost number is drawn rising 1 px per tick.
     */
    public boolean drawAlert(Graphics g, int i) {
        if(attackPending) {
            if(effectTicks >= 30) {
                attackPending = false;
                effectTicks = 0;
                return true;
            }
            // effectTicks is cleared only when it reaches 30, not when a new hit sets
            // attackPending again. A hit that lands mid-count therefore inherits the ticks already
            // counted.
            if(!critical) {
                effectTicks++;
                if(game.mode == 2) {
                    TextPainter.drawNumber(g, game.szImages[0], GameUnit.unitCosts[2], getX(i), getY(i) - effectTicks, game.szImages[0].getWidth() / 10, game.szImages[0].getHeight(), 2, true);
                }
            }
        }
        return false;
    }

    /**
     * For 102 and 103, being in state 9, 10 or 11 here clears hitReacting and COL_ATTACK, which ends
     * the hit reaction set in onEntityTouched. For 113, state 4 zeroes the attack fields so phase
     * 3 can fire again.
     */
    public void onEvent(int i) {
        // Runs the Entity handler before the type-specific work below.
        super.onEvent(i);
        switch(getType(i)) {
        default:
            break;

        case 102: 
        case 103: 
            if(getAction(i) == 9 || getAction(i) == 10 || getAction(i) == 11) {
                hitReacting = false;
                stateTable[i][COL_ATTACK] = 0;
            }
            break;

        case 113: 
            if(getAction(i) == 4) {
                aiPhase = 0;
                attackDelay = 0;
                shakeTimer = 0;
            } else
            if(getAction(i) == 5) {
                actionTable[i][5] = 0;
                actionTable[i][15] = 0;
            }
            break;

        // Type 215 switches game.mode to 2, which is the mode in which drawAlert shows the cost
        // number. It retires both itself and the entity last recorded for type 100, and puts the
        // unit into action 40.
        case 215: 
            game.mode = 2;
            setDone(lastQueued, true);
            game.unit.setFacing(0, false);
            game.unit.setAction(0, 40, 0);
            setDone(i, true);
            break;

        // Type 211 always retires itself. When the avatar's lockInput is set, it also retires the
        // type 113 entity recorded in touchedId.
        case 211: 
            if(game.avatar.lockInput) {
                setDone(touchedId, true);
                setDone(i, true);
            }
            setDone(i, true);
            break;
        }
    }

    public void updateAi(int i) {
        // Each call advances the shared boss phase once. onEntityTouched calls it only for type
        // 113 while chasing is true.
        switch(aiPhase) {
        default:
            break;

        case 0:
            // Without detection, the boss idles 30 to 39 ticks and then returns to phase 0.
            if(!detected) {
                idleTimer = Math.abs(random.nextInt() % 10) + 30;
                aiPhase = 1;
                break;
            }
            // The post-increment compares the old value, so the burst in phase 6 starts on the
            // 17th phase-0 pass. It also turns off bossEffects auto-spawning and restarts its tick
            // count.
            if(waitCounter++ > 15) {
                game.bossEffects.autoSpawn = false;
                stunTimer = 0;
                flipTimer = 0;
                aiPhase = 6;
                game.bossEffects.spawnTick = 0;
                break;
            }
            // Evaluated only when the waitCounter test fails. The volley in phase 4 therefore
            // fires on the 5th such pass, before the burst is reached.
            if(approachCounter++ > 3) {
                exitFlag = false;
                dialogTimer = 0;
                reloadTimer = 0;
                aiPhase = 4;
                break;
            }
            // The attack starts when the player's x lies strictly inside the boss body's
            // horizontal span and the player's adjusted y lies below the body's top.
            if(game.unit.getX(0) > getX(i) + getOffsetX(i) && game.unit.getX(0) < getX(i) + getOffsetX(i) + getW(i) && game.unit.getY(0) + game.unit.getOffsetY(0) > getY(i) + getOffsetY(i)) {
                aiPhase = 3;
                break;
            }
            // With pauseCounter at 0, a coin flip picks either an idle of 5 to 14 ticks or a walk
            // of 10 to 19 ticks.
            if(pauseCounter == 0) {
                choiceRoll = Math.abs(random.nextInt() % 2);
                if(choiceRoll == 0) {
                    idleTimer = Math.abs(random.nextInt() % 10) + 5;
                    aiPhase = 1;
                    break;
                }
                if(choiceRoll == 1) {
                    charge = 0;
                    walkTimer = Math.abs(random.nextInt() % 10) + 10;
                    aiPhase = 2;
                }
            }
            break;

        case 1:
            // The post-decrement means a timer of 30 passes the test at 30, 29, down to 0, and
            // switches back on the 32nd call.
            if(idleTimer-- < 0)
                aiPhase = 0;
            else
            if(getAction(i) != 0)
                setAction(i, 0, 0);
            break;

        case 2:
            if(walkTimer-- < 0) {
                aiPhase = 0;
            } else
            if(charge == 0) {
                charge = 1;
                wanderDir = Math.abs(random.nextInt() % 4);
                if(wanderDir == 0)
                    setAction(i, 1, 0);
                else
                if(wanderDir == 1)
                    setAction(i, 2, 0);
                else
                if(wanderDir == 2) {
                    setFacing(i, false);
                    setAction(i, 3, 0);
                } else {
                    setFacing(i, true);
                    setAction(i, 3, 0);
                }
            }
            break;

        case 3:
            // shakeTimer counts only while attackDelay is 0, because && stops early, so action 4
            // starts on the 22nd eligible pass. attackDelay then blocks repeats until onEvent sees
            // action 4 and resets aiPhase, attackDelay and shakeTimer.
            if(attackDelay == 0 && shakeTimer++ > 20 && getAction(i) != 4) {
                setAction(i, 4, 0);
                shakeTimer = 0;
                setNextAction(i, (byte)0);
                attackDelay = 1;
            }
            break;

        case 4:
            // reloadTimer makes the volley fire once: action 5 plus two effects of type 113, the
            // second 9 px to the right with its boolean argument set to true.
            if(reloadTimer == 0) {
                setAction(i, 5, 0);
                setNextAction(i, (byte)0);
                game.bossEffects.spawn(getX(i), getY(i), (short)113, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)8, (short)-1);
                game.bossEffects.spawn(getX(i) + 9, getY(i), (short)113, (byte)0, (byte)0, true, "", (byte)0, (byte)0, (byte)8, (short)-1);
                reloadTimer = 1;
            }
            // After 51 more ticks the phase ends by clearing the counters on game.bossCombat, not
            // on this instance. exitFlag is raised as it does so.
            if(reloadTimer == 1 && dialogTimer++ > 50) {
                exitFlag = true;
                dialogTimer = 0;
                game.bossCombat.reloadTimer = 0;
                game.bossCombat.approachCounter = 0;
                game.bossCombat.aiPhase = 0;
            }
            break;

        case 6:
            // flipTimer makes actions 6 then 7 start once per burst.
            if(flipTimer == 0) {
                setAction(i, 6, 0);
                setNextAction(i, (byte)7);
                flipTimer = 1;
            }
            // While stunTimer is 0, bossEffects.spawnTick counts each pass, and one effect spawns
            // at ticks 10, 30, 40, 50, 60, 70, 80, 90 and 100.
            if(stunTimer == 0) {
                game.bossEffects.spawnTick++;
                if(game.bossEffects.spawnTick == 10)
                    game.bossEffects.spawn(getX(i), getY(i), (short)113, (byte)0, (byte)0, false, "", (byte)7, (byte)0, (byte)9, (short)-1);
                else
                if(game.bossEffects.spawnTick == 60)
                    game.bossEffects.spawn(getX(i), getY(i), (short)113, (byte)0, (byte)0, false, "", (byte)7, (byte)0, (byte)9, (short)-1);
                else
                if(game.bossEffects.spawnTick == 30)
                    game.bossEffects.spawn(getX(i), getY(i), (short)113, (byte)0, (byte)0, false, "", (byte)7, (byte)0, (byte)9, (short)-1);
                else
                if(game.bossEffects.spawnTick == 40)
                    game.bossEffects.spawn(getX(i), getY(i), (short)113, (byte)0, (byte)0, false, "", (byte)7, (byte)0, (byte)9, (short)-1);
                else
                if(game.bossEffects.spawnTick == 50)
                    game.bossEffects.spawn(getX(i), getY(i), (short)113, (byte)0, (byte)0, false, "", (byte)7, (byte)0, (byte)9, (short)-1);
                else
                if(game.bossEffects.spawnTick == 60)
                    game.bossEffects.spawn(getX(i), getY(i), (short)113, (byte)0, (byte)0, false, "", (byte)7, (byte)0, (byte)9, (short)-1);
                else
                if(game.bossEffects.spawnTick == 70)
                    game.bossEffects.spawn(getX(i), getY(i), (short)113, (byte)0, (byte)0, false, "", (byte)7, (byte)0, (byte)9, (short)-1);
                else
                if(game.bossEffects.spawnTick == 80)
                    game.bossEffects.spawn(getX(i), getY(i), (short)113, (byte)0, (byte)0, false, "", (byte)7, (byte)0, (byte)9, (short)-1);
                else
                if(game.bossEffects.spawnTick == 90)
                    game.bossEffects.spawn(getX(i), getY(i), (short)113, (byte)0, (byte)0, false, "", (byte)7, (byte)0, (byte)9, (short)-1);
                else
                if(game.bossEffects.spawnTick == 100)
                    game.bossEffects.spawn(getX(i), getY(i), (short)113, (byte)0, (byte)0, false, "", (byte)7, (byte)0, (byte)9, (short)-1);
                else
                if(game.bossEffects.spawnTick > 100) {
                    // Past tick 100 the burst stops and auto-spawning resumes. aiPhase stays 6;
                    // only the blocked-tile checks in onEntityTouched and the action-4 event in
                    // onEvent set it back to 0.
                    setAction(i, 0, 0);
                    game.bossEffects.autoSpawn = true;
                    waitCounter = 0;
                    stunTimer = 1;
                }
            }
            break;
        }
    }

    public void onEntityTouched(int i) {
        // Called once per touched entity. Each case records indexes or applies hits for its type,
        // then refreshCell runs at the end unless a branch returned early.
        switch(getType(i)) {
        case 17:
            lastEnemy = i;
            break;

        // Records the type 100 entity as the unit's queued cell. When endingIndex is nonzero, it
        // is retired at once.
        case 100: 
            game.unit.queuedCell = i;
            lastQueued = i;
            if(game.endingIndex != 0)
                setDone(i, true);
            break;

        case 102: 
        case 103: 
            // Enemies do nothing while an item is in use, while the screen is fading, or while
            // canAct refuses them.
            if(itemUsed)
                return;
            if(game.fading)
                return;
            if(!canAct(i))
                return;
            lastHitId = i;
            if(!itemUsed && !game.fading) {
                // The detection box around the body origin is 76x60, starting 20 left and 16 up,
                // for type 102. For type 103 it is 59x56, starting 13 left and 29 up. tryAttack
                // chases the player inside this box.
                if(getType(i) == 102)
                    tryAttack(i, (getX(i) + getOffsetX(i)) - 20, (getY(i) + getOffsetY(i)) - 16, 76, 60);
                else
                if(getType(i) == 103)
                    tryAttack(i, (getX(i) + getOffsetX(i)) - 13, (getY(i) + getOffsetY(i)) - 29, 59, 56);
                // Enemy hit box against the player's body. The damage taken from GameUnit.budget
                // is attack minus GameUnit.budgetScale.
                if(collides(getX(i) + getHitOffsetX(i), getY(i) + getHitOffsetY(i), getHitW(i), getHitH(i), game.unit.getX(0) + game.unit.getOffsetX(0), game.unit.getY(0) + game.unit.getOffsetY(0), game.unit.getW(0), game.unit.getH(0))) {
                    // Example: attack 40 with budgetScale 25 deals 15. With budgetScale 50 the
                    // result of -10 is raised to the floor of 10.
                    damageDealt = (short)(stateTable[i][1] - GameUnit.budgetScale);
                    if(damageDealt <= 0)
                        damageDealt = 10;
                    GameUnit.budget -= damageDealt;
                    addFloatText(damageDealt, game.unit.getX(0), game.unit.getY(0), Math.abs(random.nextInt() % 2));
                }
                // While the unit is in action 52, each touch takes the unit cost plus 0 to 2 from
                // current hit points. It then returns, which skips every check below and
                // refreshCell.
                if(game.unit.getAction(0) == 52 && canAct(i)) {
                    stateTable[i][11] -= GameUnit.unitCosts[game.mode] + Math.abs(random.nextInt() % 3);
                    addFloatText(GameUnit.unitCosts[game.mode] + Math.abs(random.nextInt() % 3), getX(i), getY(i), Math.abs(random.nextInt() % 2));
                    if(stateTable[i][11] <= 0) {
                        // The kill script is looked up by class id minus 1. A missing slot, or a
                        // script that throws, still lets onDestroyed run.
                        int slot = Device.findSlot(getClassId(i) - 1);
                        if(slot >= 0)
                            try {
                                soundA = 0;
                                soundB = 0;
                                game.avatar.messages.playScript(Device.getScriptLabel(slot));
                            }
                            catch(Exception e) { }
                        onDestroyed(i);
                    }
                    return;
                }
                // Player hit box against the enemy body.
                if(collides(game.unit.getX(0) + game.unit.getHitOffsetX(0), game.unit.getY(0) + game.unit.getHitOffsetY(0), game.unit.getHitW(0), game.unit.getHitH(0), getX(i) + getOffsetX(i), getY(i) + getOffsetY(i), getW(i), getH(i))) {
                    // The zero check comes before any subtraction. The hit that takes hit points
                    // to 0 or below leaves the enemy standing, and the next overlapping pass calls
                    // onDestroyed.
                    if(stateTable[i][11] <= 0) {
                        int slot = Device.findSlot(getClassId(i) - 1);
                        if(slot >= 0)
                            try {
                                if(!game.effects.isDone(game.effects.markerIndex))
                                    game.effects.setDone(game.effects.markerIndex, true);
                                soundA = 0;
                                soundB = 0;
                                game.avatar.messages.playScript(Device.getScriptLabel(slot));
                            }
                            catch(Exception e) { }
                        onDestroyed(i);
                    } else {
                        hitReacting = true;
                        stateTable[i][COL_ATTACK] = 1;
                        // The reaction follows the action group: 0, 3, 6 go to 9 and then back to
                        // 0; 1, 4, 7 go to 10 and then 1; 2, 5, 8 go to 11 and then 2. Damage sits
                        // inside this guard, so an enemy already reacting takes no player-hit
                        // damage.
                        if(getAction(i) != 9 && getAction(i) != 10 && getAction(i) != 11) {
                            if(getAction(i) == 0 || getAction(i) == 3 || getAction(i) == 6) {
                                if(getAction(i) != 9) {
                                    setAction(i, 9, 0);
                                    setNextAction(i, (byte)0);
                                }
                            } else
                            if((getAction(i) == 1 || getAction(i) == 4 || getAction(i) == 7) && getAction(i) != 10) {
                                setAction(i, 10, 0);
                                setNextAction(i, (byte)1);
                            } else
                            if((getAction(i) == 2 || getAction(i) == 5 || getAction(i) == 8) && getAction(i) != 11) {
                                setFacing(i, isFacing(i));
                                setAction(i, 11, 0);
                                setNextAction(i, (byte)2);
                            }
                            // With a chosen slot, damage is column 2 of that slot's unitData row;
                            // otherwise it is the unit cost for the current mode. Either way, 0 to
                            // 2 more is subtracted.
                            if(game.unit.chosenSlot != -1)
                                stateTable[i][11] = (stateTable[i][11] - game.unitData[game.slots[game.unit.chosenSlot]][2]) - Math.abs(random.nextInt() % 3);
                            else
                                stateTable[i][11] -= GameUnit.unitCosts[game.mode] + Math.abs(random.nextInt() % 3);
                            attackPending = true;
                            // The roll is 0 to 99, so a levelLimit of 9 gives 10 chances in 100. A
                            // levelLimit of 99 or more always crits and a negative one never does.
                            if(Math.abs(random.nextInt() % 100) <= GameUnit.levelLimit) {
                                game.shakeAmplitude = 6;
                                game.startShake(1);
                                // The negative value makes drawFloatTexts use the large digits.
                                // Its size is twice the unit cost plus 0 to 2; for example, a cost
                                // of 10 shows 20 to 22.
                                addFloatText(-(GameUnit.unitCosts[game.mode] * 2 + Math.abs(random.nextInt() % 3)), getX(i), getY(i), Math.abs(random.nextInt() % 2));
                                critical = true;
                            } else {
                                addFloatText(GameUnit.unitCosts[game.mode] + Math.abs(random.nextInt() % 3), getX(i), getY(i), Math.abs(random.nextInt() % 2));
                                critical = false;
                            }
                        }
                    }
                    lastTouched = (short)i;
                }
                // A shot effect overlapping the enemy body follows the same kill-or-react flow.
                // Its damage has no random part and is applied outside the reaction guard, so a
                // reacting enemy still loses hit points to shots.
                if(!game.effects.isDone(game.effects.shotIndex) && collides(game.effects.getX(game.effects.shotIndex) + game.effects.getHitOffsetX(game.effects.shotIndex), game.effects.getY(game.effects.shotIndex) + game.effects.getHitOffsetY(game.effects.shotIndex), game.effects.getHitW(game.effects.shotIndex), game.effects.getHitH(game.effects.shotIndex), getX(i) + getOffsetX(i), getY(i) + getOffsetY(i), getW(i), getH(i)) && !game.effects.isDone(game.effects.shotIndex)) {
                    if(stateTable[i][11] <= 0) {
                        int slot = Device.findSlot(getClassId(i) - 1);
                        if(slot >= 0)
                            try {
                                if(!game.effects.isDone(game.effects.markerIndex))
                                    game.effects.setDone(game.effects.markerIndex, true);
                                soundA = 0;
                                soundB = 0;
                                game.avatar.messages.playScript(Device.getScriptLabel(slot));
                            }
                            catch(Exception e) { }
                        onDestroyed(i);
                    } else {
                        if(game.unit.chosenSlot != -1)
                            stateTable[i][11] -= game.unitData[game.slots[game.unit.chosenSlot]][2];
                        else
                            stateTable[i][11] -= GameUnit.unitCosts[game.mode];
                        if(getAction(i) != 9 && getAction(i) != 10 && getAction(i) != 11) {
                            if(getAction(i) == 0 || getAction(i) == 3 || getAction(i) == 6) {
                                if(getAction(i) != 9) {
                                    setAction(i, 9, 0);
                                    setNextAction(i, (byte)0);
                                }
                            } else
                            if((getAction(i) == 1 || getAction(i) == 4 || getAction(i) == 7) && getAction(i) != 10) {
                                setAction(i, 10, 0);
                                setNextAction(i, (byte)1);
                            } else
                            if((getAction(i) == 2 || getAction(i) == 5 || getAction(i) == 8) && getAction(i) != 11) {
                                setFacing(i, isFacing(i));
                                setAction(i, 11, 0);
                                setNextAction(i, (byte)2);
                            }
                            lastTouched = (short)i;
                            attackPending = true;
                            if(Math.abs(random.nextInt() % 100) <= GameUnit.levelLimit) {
                                game.shakeAmplitude = 6;
                                game.startShake(1);
                                addFloatText(-(GameUnit.unitCosts[game.mode] * 2 + Math.abs(random.nextInt() % 3)), getX(i), getY(i), Math.abs(random.nextInt() % 2));
                                critical = true;
                            } else {
                                addFloatText(GameUnit.unitCosts[game.mode] + Math.abs(random.nextInt() % 3), getX(i), getY(i), Math.abs(random.nextInt() % 2));
                                critical = false;
                            }
                        }
                    }
                }
                // Moves the enemy against the unit's blocked tiles after all hit checks for this
                // touch.
                GameUnit.moveObject(this, i, false, game.unit.blockedTiles);
            }
            // Reached by every 102/103 touch that passes the guards and does not return early, so
            // the latest such enemy becomes the target drawHpBar reads.
            lastTouched = (short)i;
            // While the unit waits, an enabled enemy spawns a type 209 effect at its vertical
            // middle and gets its touchedFlags entry set. A small shake of amplitude 1 plays
            // either way.
            if(game.unit.waiting) {
                if(canAct(i)) {
                    game.effects.spawn(getX(i), getY(i) + getOffsetY(i) + getH(i) / 2, (short)209, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0, (short)-1);
                    touchedFlags[i] = 1;
                }
                game.shakeAmplitude = 1;
                game.startShake(1);
            }
            break;

        case 108: 
        case 114: 
        case 115: 
        case 116: 
        case 117: 
        case 118: 
        case 119: 
        case 120: 
        case 121: 
        case 122: 
        case 124: 
        case 126: 
            // Item kinds 0 and 1 each raise their own flag, soundA or soundB, once. The kill paths
            // above reset both flags to 0.
            itemKind = Device.getItemKind(getItemId(i));
            if(itemKind == 0) {
                if(soundA == 0)
                    soundA = 1;
            } else
            if(itemKind == 1 && soundB == 0)
                soundB = 1;
            if(getType(i) == 114)
                lastPlaced = i;
            // Overlap claims the lock. Leaving clears it only when this entity holds it, so
            // stepping off an item never clears another item's lock.
            if(collides(game.unit.getX(0) + game.unit.getOffsetX(0), game.unit.getY(0) + game.unit.getOffsetY(0), game.unit.getW(0), game.unit.getH(0), getX(i) + getOffsetX(i), getY(i) + getOffsetY(i), getW(i), getH(i)))
                lockTarget = i;
            else
            if(lockTarget == i)
                lockTarget = -1;
            break;

        case 113: 
            // In loadedStage 8 with endingIndex 0, the boss is retired here, but the checks below
            // still run for this touch.
            if(game.endingIndex == 0 && game.loadedStage == 8)
                setDone(i, true);
            if(itemUsed)
                return;
            if(!canAct(i))
                return;
            touchedId = i;
            // All boss behaviour, including damage, runs only while chasing is true; the death
            // handler turns it off.
            if(chasing) {
                updateAi(i);
                GameUnit.moveObject(this, i, false, game.unit.enemyBlockedTiles);
                // If the boss is blocked in any of the four half-cell directions, its phase and
                // action-table column 5 are reset. The next updateAi call then starts from a new
                // decision.
                if(GameUnit.blockedHalfRight(this, i, game.unit.enemyBlockedTiles)) {
                    aiPhase = 0;
                    actionTable[i][5] = 0;
                } else
                if(GameUnit.blockedHalfBelowRight(this, i, game.unit.enemyBlockedTiles)) {
                    aiPhase = 0;
                    actionTable[i][5] = 0;
                } else
                if(GameUnit.blockedHalfBelow(this, i, game.unit.enemyBlockedTiles)) {
                    aiPhase = 0;
                    actionTable[i][5] = 0;
                } else
                if(GameUnit.blockedHalfRightBelow(this, i, game.unit.enemyBlockedTiles)) {
                    aiPhase = 0;
                    actionTable[i][5] = 0;
                }
                // While the unit is in action 52, each touch takes the cost plus 0 to 2 from the
                // boss and returns, skipping the death check below.
                if(game.unit.getAction(0) == 52 && canAct(i)) {
                    actionTable[i][hpSlot] -= GameUnit.unitCosts[game.mode] + Math.abs(random.nextInt() % 3);
                    addFloatText(GameUnit.unitCosts[game.mode] + Math.abs(random.nextInt() % 3), getX(i), getY(i), Math.abs(random.nextInt() % 2));
                    return;
                }
                // Only when the beam is at stage 4 is the player checked against a 26x300 strip,
                // from 12 px left of x and down from y. Each overlapping pass takes damageLight
                // (200) from the budget.
                if(getAction(i) == 4 && getHitOffsetX(i) == 4 && collides(getX(i) - 12, getY(i), 26, 300, game.unit.getX(0) + game.unit.getOffsetX(0), game.unit.getY(0) + game.unit.getOffsetY(0), game.unit.getW(0), game.unit.getH(0))) {
                    addFloatText(damageLight, game.unit.getX(0), game.unit.getY(0), Math.abs(random.nextInt() % 2));
                    GameUnit.budget -= damageLight;
                }
                // A shot or a player hit on the boss rolls for a critical first, for shake and the
                // displayed number. It then subtracts the cost plus 0 to 2 from hpSlot.
                if(collides(game.effects.getX(game.effects.shotIndex) + game.effects.getHitOffsetX(game.effects.shotIndex), game.effects.getY(game.effects.shotIndex) + game.effects.getHitOffsetY(game.effects.shotIndex), game.effects.getHitW(game.effects.shotIndex), game.effects.getHitH(game.effects.shotIndex), getX(i) + getOffsetX(i), getY(i) + getOffsetY(i), getW(i), getH(i)) && !game.effects.isDone(game.effects.shotIndex)) {
                    if(Math.abs(random.nextInt() % 100) <= GameUnit.levelLimit) {
                        game.shakeAmplitude = 6;
                        game.startShake(1);
                        addFloatText(-(GameUnit.unitCosts[game.mode] * 2 + Math.abs(random.nextInt() % 3)), getX(i), getY(i), Math.abs(random.nextInt() % 2));
                        critical = true;
                    } else {
                        addFloatText(GameUnit.unitCosts[game.mode] + Math.abs(random.nextInt() % 3), getX(i), getY(i), Math.abs(random.nextInt() % 2));
                        critical = false;
                    }
                    actionTable[i][hpSlot] -= GameUnit.unitCosts[game.mode] + Math.abs(random.nextInt() % 3);
                }
                if(collides(game.unit.getX(0) + game.unit.getHitOffsetX(0), game.unit.getY(0) + game.unit.getHitOffsetY(0), game.unit.getHitW(0), game.unit.getHitH(0), getX(i) + getOffsetX(i), getY(i) + getOffsetY(i), getW(i), getH(i))) {
                    if(Math.abs(random.nextInt() % 100) <= GameUnit.levelLimit) {
                        game.shakeAmplitude = 6;
                        game.startShake(1);
                        addFloatText(-(GameUnit.unitCosts[game.mode] * 2 + Math.abs(random.nextInt() % 3)), getX(i), getY(i), Math.abs(random.nextInt() % 2));
                        critical = true;
                    } else {
                        addFloatText(GameUnit.unitCosts[game.mode] + Math.abs(random.nextInt() % 3), getX(i), getY(i), Math.abs(random.nextInt() % 2));
                        critical = false;
                    }
                    actionTable[i][hpSlot] -= GameUnit.unitCosts[game.mode] + Math.abs(random.nextInt() % 3);
                }
                // The boss's own hit box on the player costs damageLight minus budgetScale; for
                // example, 200 - 50 = 150. No floor of 10 applies, unlike types 102 and 103.
                if(collides(getX(i) + getHitOffsetX(i), getY(i) + getHitOffsetY(i), getHitW(i), getHitH(i), game.unit.getX(0) + game.unit.getOffsetX(0), game.unit.getY(0) + game.unit.getOffsetY(0), game.unit.getW(0), game.unit.getH(0))) {
                    addFloatText(damageLight - GameUnit.budgetScale, game.unit.getX(0), game.unit.getY(0), Math.abs(random.nextInt() % 2));
                    GameUnit.budget -= damageLight - GameUnit.budgetScale;
                }
                lastTouched = (short)i;
                // At 0 or below, bossDown is raised and the item lock is dropped on every such
                // pass. deadCount limits the rest to one run.
                if(actionTable[i][hpSlot] <= 0) {
                    game.bossDown = true;
                    lockTarget = -1;
                    if(deadCount == 0) {
                        fleeing = true;
                        chasing = false;
                        // With a nonzero endingIndex, the class's message script plays. Index 0
                        // then loads and plays a fixed plot script, and index 1 additionally plays
                        // TaskSw; each path sets endingShown.
                        if(game.endingIndex != 0) {
                            int slot = Device.findSlot(getClassId(i) - 1);
                            if(slot >= 0) {
                                try {
                                    game.avatar.messages.playScript(Device.getMessage(slot));
                                }
                                catch(Exception e) { }
                                GameCanvas.endingShown = 1;
                            }
                        }
                        if(game.endingIndex == 0) {
                            try {
                                aiPhase = -1;
                                game.avatar.messages.loadScript("Game_JQx");
                                game.avatar.messages.playScript("plot_001");
                                chasing = false;
                            }
                            catch(Exception e) { }
                            GameCanvas.endingShown = 1;
                        } else
                        if(game.endingIndex == 1) {
                            game.avatar.messages.playScript("TaskSw");
                            GameCanvas.endingShown = 1;
                        }
                        deadCount = 1;
                        setAction(i, 0, 0);
                        // Clearing the boss effects, stopping auto-spawn and setting stunTimer to
                        // 1 keeps the phase-6 burst from spawning again.
                        game.bossEffects.clear();
                        game.bossEffects.autoSpawn = false;
                        stunTimer = 1;
                        if(game.endingIndex != 0)
                            game.bossEffects.clear();
                    }
                }
            }
            break;

        case 123: 
        case 127: 
        case 128: 
        case 129: 
            // Same claim-and-release rule as lockTarget, applied to the interactive types that
            // onKeyPress reads.
            if(collides(game.unit.getX(0) + game.unit.getOffsetX(0), game.unit.getY(0) + game.unit.getOffsetY(0), game.unit.getW(0), game.unit.getH(0), getX(i) + getOffsetX(i), getY(i) + getOffsetY(i), getW(i), getH(i)))
                hoverTarget = i;
            else
            if(hoverTarget == i)
                hoverTarget = -1;
            break;

        case 208: 
            lastAction = i;
            // Variant 1 shows the avatar hint; variant 11 marks the hint done and hides it. Other
            // variants only record lastAction.
            if(getVariant(i) == 1) {
                game.avatar.hintVisible = true;
                break;
            }
            if(getVariant(i) == 11) {
                game.avatar.hintDone = true;
                game.avatar.hintVisible = false;
            }
            break;

        case 214: 
            lastSlot = i;
            break;

        default: 
            break;
        }
        // Type 117 has already been handled as an item above; this also records it as the last
        // bonus entity.
        if(getType(i) == 117)
            lastBonus = i;
        // In loadedStage 2 these hit checks run for every touched type after the type handling,
        // writing to actionTable row i.
        if(game.loadedStage == 2) {
            // Returning here also skips refreshCell for this touch.
            if(game.unit.getAction(0) == 52 && canAct(i)) {
                stateTable[i][11] -= GameUnit.unitCosts[game.mode] + Math.abs(random.nextInt() % 3);
                addFloatText(GameUnit.unitCosts[game.mode] + Math.abs(random.nextInt() % 3), getX(i), getY(i), Math.abs(random.nextInt() % 2));
                return;
            }
            if(collides(game.effects.getX(game.effects.shotIndex) + game.effects.getHitOffsetX(game.effects.shotIndex), game.effects.getY(game.effects.shotIndex) + game.effects.getHitOffsetY(game.effects.shotIndex), game.effects.getHitW(game.effects.shotIndex), game.effects.getHitH(game.effects.shotIndex), getX(i) + getOffsetX(i), getY(i) + getOffsetY(i), getW(i), getH(i)) && !game.effects.isDone(game.effects.shotIndex)) {
                if(Math.abs(random.nextInt() % 100) <= GameUnit.levelLimit) {
                    game.shakeAmplitude = 6;
                    game.startShake(1);
                    addFloatText(-(GameUnit.unitCosts[game.mode] * 2 + Math.abs(random.nextInt() % 3)), getX(i), getY(i), Math.abs(random.nextInt() % 2));
                    critical = true;
                } else {
                    addFloatText(GameUnit.unitCosts[game.mode] + Math.abs(random.nextInt() % 3), getX(i), getY(i), Math.abs(random.nextInt() % 2));
                    critical = false;
                }
                actionTable[i][hpSlot] -= GameUnit.unitCosts[game.mode] + Math.abs(random.nextInt() % 3);
            }
            if(collides(game.unit.getX(0) + game.unit.getHitOffsetX(0), game.unit.getY(0) + game.unit.getHitOffsetY(0), game.unit.getHitW(0), game.unit.getHitH(0), getX(i) + getOffsetX(i), getY(i) + getOffsetY(i), getW(i), getH(i))) {
                if(Math.abs(random.nextInt() % 100) <= GameUnit.levelLimit) {
                    game.shakeAmplitude = 6;
                    game.startShake(1);
                    addFloatText(-(GameUnit.unitCosts[game.mode] * 2 + Math.abs(random.nextInt() % 3)), getX(i), getY(i), Math.abs(random.nextInt() % 2));
                    critical = true;
                } else {
                    addFloatText(GameUnit.unitCosts[game.mode] + Math.abs(random.nextInt() % 3), getX(i), getY(i), Math.abs(random.nextInt() % 2));
                    critical = false;
                }
                actionTable[i][hpSlot] -= GameUnit.unitCosts[game.mode] + Math.abs(random.nextInt() % 3);
            }
        }
        // Runs for every touch that did not return early, including types with no case above.
        refreshCell(i);
    }

    public void onKeyPress(int keyCode) {
        // Only keys 53 and 8 act, and only while an interactive entity is hovered.
        if((keyCode == 53 || keyCode == 8) && hoverTarget != -1) {
            if(getType(hoverTarget) == 123) {
                // Type 123 only sets dialogHeld; whatever reads it acts on the next frame.
                dialogHeld = true;
            } else
            if(getType(hoverTarget) == 127) {
                // loadedA is set even when loading throws, so a failed load is not retried. The
                // file follows loadedStage groups 5/10, 15/18 and 23/26/29; other states load
                // nothing.
                if(!loadedA) {
                    if(game.loadedStage == 5 || game.loadedStage == 10) {
                        try {
                            game.itemGrid = new ItemGrid("/ZB_0.dat");
                            game.itemGrid.load(1, 5, false);
                        }
                        catch(Exception e) { }
                    } else
                    if(game.loadedStage == 15 || game.loadedStage == 18) {
                        try {
                            game.itemGrid = new ItemGrid("/ZB_1.dat");
                            game.itemGrid.load(1, 5, false);
                        }
                        catch(Exception e) { }
                    } else
                    if(game.loadedStage == 23 || game.loadedStage == 26 || game.loadedStage == 29) {
                        try {
                            game.itemGrid = new ItemGrid("/ZB_2.dat");
                            game.itemGrid.load(1, 5, false);
                        }
                        catch(Exception e) { }
                    }
                    loadedA = true;
                }
            } else
            if(getType(hoverTarget) == 128) {
                loadedC = true;
            } else
            if(getType(hoverTarget) == 129) {
                // Unlike type 127, type 129 has no once-only guard, so each press builds a new
                // grid from the file.
                try {
                    game.itemGrid = new ItemGrid("/Wp.dat");
                    game.itemGrid.load(1, 5, false);
                }
                catch(Exception e) { }
                loadedB = true;
            }
            // Set for any press on a hovered target, including one whose load failed.
            actionDone = true;
        }
    }

    public boolean onSelectKey(int keyCode) {
        // Any other key returns false, so the caller can pass it elsewhere.
        if(keyCode != 53 && keyCode != 8)
            return false;
        if(keyCode != 53 && keyCode != 8 || lockTarget == -1 || itemUsed)
            return false;
        // With no items, the key is still consumed: the method returns true with no effect. The
        // same holds when the match fails.
        if(Device.getItemTotal() > 0) {
            game.promptActive = false;
            Device.select(getItemId(lockTarget));
            int result = Device.match(game.board, getItemId(lockTarget));
            // The match must return exactly 1, and the selection needs a script label. Setting
            // itemUsed then stops all type 102, 103 and 113 touch handling.
            if(result >= 0 && result == 1 && Device.getScriptLabel(Device.selection[0]) != null) {
                itemUsed = true;
                // Each of the nine unit actions listed maps to the action three below it; for
                // example, 9 becomes 6 and 43 becomes 40. Other actions are left as they are.
                if(game.unit.getAction(0) == 9)
                    game.unit.setAction(0, 6, 0);
                else
                if(game.unit.getAction(0) == 10)
                    game.unit.setAction(0, 7, 0);
                else
                if(game.unit.getAction(0) == 11)
                    game.unit.setAction(0, 8, 0);
                else
                if(game.unit.getAction(0) == 27)
                    game.unit.setAction(0, 24, 0);
                else
                if(game.unit.getAction(0) == 28)
                    game.unit.setAction(0, 25, 0);
                else
                if(game.unit.getAction(0) == 29)
                    game.unit.setAction(0, 26, 0);
                else
                if(game.unit.getAction(0) == 43)
                    game.unit.setAction(0, 40, 0);
                else
                if(game.unit.getAction(0) == 44)
                    game.unit.setAction(0, 41, 0);
                else
                if(game.unit.getAction(0) == 45)
                    game.unit.setAction(0, 42, 0);
                game.unit.setFacing(0, game.unit.isFacing(0));
                // The message for the selected slot plays. Avatar scenes 19, 20 and 36 are
                // refreshed so they show its result.
                game.avatar.messages.playScript(Device.getMessage(Device.selection[0]));
                if(game.avatar.sceneType == 19 || game.avatar.sceneType == 20 || game.avatar.sceneType == 36)
                    game.avatar.refresh();
                if(!game.effects.isDone(game.effects.markerIndex))
                    game.effects.setDone(game.effects.markerIndex, true);
                // The marker effect is retired before the whole effects list is cleared.
                game.effects.clear();
            }
        }
        return true;
    }

    /**
     * Returns value as a share of total, scaled to width, with the ratio kept to thousandths in
     * integer math. Example: value=12, total=24, width=140 gives 12000/24 = 500, then 500*140 =
     * 70000, then /1000 = 70. A zero total returns 0 instead of dividing by zero, and a zero value
     * also returns 0 at once. The product value*1000 overflows int once value passes about 2.1
     * million.
     */
    public static int scaleValue(int value, int total, int width) {
        if(total == 0 || value == 0)
            return 0;
        else
            return (value * 1000) / total * width / 1000;
    }

    public void trackTarget(int i) {
        // The camera terms cancel, so these are world-space tests. The horizontal gap must be over
        // attackRange 10 and under chaseRange 40, and the enemy's y must lie strictly between the
        // player's y and that y minus its offsetY.
        if(Math.abs((getX(i) - Camera.getX()) - (game.unit.getX(0) - Camera.getX())) < chaseRange && Math.abs((getX(i) - Camera.getX()) - (game.unit.getX(0) - Camera.getX())) > attackRange && getY(i) - Camera.getY() < (game.unit.getY(0) - game.unit.getOffsetY(0)) - Camera.getY() && getY(i) - Camera.getY() > game.unit.getY(0) - Camera.getY()) {
            if(game.unit.getX(0) > getX(i)) {
                setFacing(i, false);
                setAction(i, 8, 0);
            } else
            if(game.unit.getX(0) < getX(i)) {
                setFacing(i, true);
                setAction(i, 8, 0);
            }
        }
        // The vertical test runs independently and can override the action set above: action 6
        // when the player is lower on screen (greater y), 7 when higher. Equal values change
        // nothing.
        if(Math.abs((getY(i) - Camera.getY()) - (game.unit.getY(0) - Camera.getY())) < chaseRange && Math.abs((getY(i) - Camera.getY()) - (game.unit.getY(0) - Camera.getY())) > attackRange)
            if(game.unit.getY(0) > getY(i)) {
                setAction(i, 6, 0);
            } else
            if(game.unit.getY(0) < getY(i))
                setAction(i, 7, 0);
    }

    public static boolean collides(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // A box with zero width and zero height never collides, even when it lies inside the
        // other.
        if(w1 == 0 && h1 == 0 || w2 == 0 && h2 == 0)
            return false;
        // Compares the distance between centres on each axis with half the summed sizes. Example:
        // (0,0,10,10) and (8,0,10,10) have centres 5 and 13, and 8 < 10, so they hit. At x 10 the
        // gap of 10 is not below 10, so touching edges do not count.
        int gapX = Math.abs((x1 + (w1 >> 1)) - (x2 + (w2 >> 1)));
        int gapY = Math.abs((y1 + (h1 >> 1)) - (y2 + (h2 >> 1)));
        // Addition binds tighter than the shift, so w1 + w2 >> 1 is (w1 + w2) / 2, rounded down for
        // non-negative sizes.
        return gapX < Math.abs(w1 + w2 >> 1) && gapY < Math.abs(h1 + h2 >> 1);
    }

    public boolean collidesWithPlayer(int i, int x, int y, int w, int h) {
        int playerX = game.unit.getX(0);
        int playerY = game.unit.getY(0);
        // The given box is tested against the unit's body box, entity 0 plus its offsets. i plays
        // no part in the result.
        if(collides(x, y, w, h, playerX + game.unit.getOffsetX(0), playerY + game.unit.getOffsetY(0), game.unit.getW(0), game.unit.getH(0)))
            return true;
        return false;
    }

    public void tryAttack(int i, int x, int y, int w, int h) {
        // An enemy that is reacting to a hit (COL_ATTACK 1) neither chases nor wanders. Outside
        // the box, it wanders only when detectPlayer reports the player beyond its 100x100 area.
        if(stateTable[i][COL_ATTACK] != 1)
            if(collidesWithPlayer(i, x, y, w, h))
                chaseTarget(i);
            else
            if(detectPlayer(i))
                wander(i);
    }

    public boolean chaseTarget(int i) {
        int x = getX(i);
        int y = getY(i);
        int playerX = game.unit.getX(0);
        int playerY = game.unit.getY(0);
        // The enemy chases on the axis with the larger gap; a tie goes horizontal. When both gaps
        // are 0 no action changes.
        if(Math.abs(x - playerX) < Math.abs(y - playerY)) {
            if(y > playerY) {
                if(stateTable[i][COL_INIT] == 0) {
                    stateTable[i][COL_INIT] = 1;
                    setAction(i, 6, 0);
                    setNextAction(i, (byte)0);
                } else
                if(stateTable[i][7]++ > 20) {
                    stateTable[i][7] = 0;
                    setAction(i, 6, 0);
                    setNextAction(i, (byte)0);
                    stateTable[i][7] = 0;
                } else
                if(getAction(i) != 0 && getAction(i) != 6)
                    setAction(i, 0, 0);
            } else
            if(y < playerY)
                if(stateTable[i][COL_INIT] == 0) {
                    stateTable[i][COL_INIT] = 1;
                    setAction(i, 7, 0);
                    setNextAction(i, (byte)1);
                } else
                if(stateTable[i][7]++ > 20) {
                    stateTable[i][7] = 0;
                    setAction(i, 7, 0);
                    setNextAction(i, (byte)1);
                    stateTable[i][7] = 0;
                } else
                if(getAction(i) != 1 && getAction(i) != 7)
                    setAction(i, 1, 0);
        } else
        if(x > playerX) {
            if(stateTable[i][COL_INIT] == 0) {
                stateTable[i][COL_INIT] = 1;
                setFacing(i, true);
                setAction(i, 8, 0);
                setNextAction(i, (byte)2);
            } else
            if(stateTable[i][7]++ > 20) {
                stateTable[i][7] = 0;
                setFacing(i, true);
                setAction(i, 8, 0);
                setNextAction(i, (byte)2);
            } else
            if(getAction(i) != 2 && getAction(i) != 8) {
                setFacing(i, true);
                setAction(i, 2, 0);
            }
        } else
        if(x < playerX)
            if(stateTable[i][COL_INIT] == 0) {
                stateTable[i][COL_INIT] = 1;
                setFacing(i, false);
                setAction(i, 8, 0);
                setNextAction(i, (byte)2);
            } else
            if(stateTable[i][7]++ > 20) {
                stateTable[i][7] = 0;
                setFacing(i, false);
                setAction(i, 8, 0);
                setNextAction(i, (byte)2);
            } else
            if(getAction(i) != 2 && getAction(i) != 8) {
                setFacing(i, false);
                setAction(i, 2, 0);
            }
        // Always false; callers cannot tell from the return value whether anything changed.
        return false;
    }

    public boolean wander(int i) {
        // Column 3 is the wander mode. Mode 10 picks a mode; modes 0 and 1 run a countdown in
        // column 9 and choose one random action when column 8 is 0.
        switch(stateTable[i][3]) {
        case 0:
            // The post-decrement means a countdown of 5 allows 6 more calls before mode 10 picks
            // again.
            if(stateTable[i][9]-- < 0) {
                stateTable[i][2] = 0;
                stateTable[i][3] = 10;
            } else
            if(stateTable[i][8] == 0) {
                choice = Math.abs(random.nextInt() % 4);
                if(choice == 0)
                    setAction(i, 3, 0);
                else
                if(choice == 1)
                    setAction(i, 4, 0);
                else
                if(choice == 2) {
                    setFacing(i, true);
                    setAction(i, 5, 0);
                } else
                if(choice == 3) {
                    setFacing(i, false);
                    setAction(i, 5, 0);
                }
                stateTable[i][8] = 1;
            }
            break;

        case 1:
            if(stateTable[i][9]-- < 0) {
                stateTable[i][2] = 0;
                stateTable[i][3] = 10;
            } else
            if(stateTable[i][8] == 0) {
                // Mode 1 uses the same four actions as mode 0, but rolls 2 and 3 face the opposite
                // ways.
                choice = Math.abs(random.nextInt() % 4);
                if(choice == 0)
                    setAction(i, 3, 0);
                else
                if(choice == 1)
                    setAction(i, 4, 0);
                else
                if(choice == 2) {
                    setFacing(i, false);
                    setAction(i, 5, 0);
                } else
                if(choice == 3) {
                    setFacing(i, true);
                    setAction(i, 5, 0);
                }
                stateTable[i][8] = 1;
            }
            break;

        case 10: 
            // A coin flip gives either a short wander of 5 to 14 calls (mode 0) or a long one of
            // 40 to 49 calls (mode 1).
            int mode = Math.abs(random.nextInt() % 2);
            if(mode == 0) {
                stateTable[i][9] = Math.abs(random.nextInt() % 10) + 5;
                stateTable[i][8] = 0;
                stateTable[i][3] = 0;
            } else
            if(mode == 1) {
                stateTable[i][9] = Math.abs(random.nextInt() % 10) + 40;
                stateTable[i][8] = 0;
                stateTable[i][3] = 1;
            }
            break;
        }
        // If the enemy is blocked on two neighbouring sides (above and below, right and
        // below-right, above and right, or below and below-right), a short wander is forced.
        // Column 8 is cleared so a new random action is chosen on the next call.
        if(GameUnit.blockedAbove(this, i, game.unit.blockedTiles) && GameUnit.blockedBelow(this, i, game.unit.blockedTiles) || GameUnit.blockedRight(this, i, game.unit.blockedTiles) && GameUnit.blockedBelowRight(this, i, game.unit.blockedTiles) || GameUnit.blockedAbove(this, i, game.unit.blockedTiles) && GameUnit.blockedRight(this, i, game.unit.blockedTiles) || GameUnit.blockedBelow(this, i, game.unit.blockedTiles) && GameUnit.blockedBelowRight(this, i, game.unit.blockedTiles)) {
            stateTable[i][9] = Math.abs(random.nextInt() % 10) + 5;
            stateTable[i][8] = 0;
            stateTable[i][3] = 0;
        }
        // Always true; tryAttack does not depend on the result.
        return true;
    }

    public boolean detectPlayer(int i) {
        // The detection area is a 100x100 box centred on the entity's position. Inside it, the
        // method steers the enemy and returns false; outside, it returns true and tryAttack
        // wanders.
        if(collides(getX(i) - 50, getY(i) - 50, 100, 100, game.unit.getX(0) + game.unit.getOffsetX(0), game.unit.getY(0) + game.unit.getOffsetY(0), game.unit.getW(0), game.unit.getH(0))) {
            int gapX = Math.abs(getX(i) - game.unit.getX(0));
            int gapY = Math.abs(getY(i) - game.unit.getY(0));
            // Column 5 alternates between two calls. Step 0 picks the axis with the larger gap (a
            // tie picks vertical), and the next call steers on that axis and returns to step 0.
            switch(stateTable[i][5]) {
            case 0:
                if(gapX > gapY)
                    stateTable[i][5] = 1;
                else
                    stateTable[i][5] = 2;
                break;

            // Horizontal steering faces the player and starts action 5 unless it is already
            // running. Equal x only resets the step.
            case 1:
                if(getX(i) > game.unit.getX(0)) {
                    setFacing(i, true);
                    if(getAction(i) != 5)
                        setAction(i, 5, 0);
                } else
                if(getX(i) < game.unit.getX(0)) {
                    setFacing(i, false);
                    if(getAction(i) != 5)
                        setAction(i, 5, 0);
                }
                stateTable[i][5] = 0;
                break;

            // Vertical steering uses action 3 when the player is above (smaller y) and 4 when
            // below.
            case 2:
                if(getY(i) > game.unit.getY(0)) {
                    if(getAction(i) != 3)
                        setAction(i, 3, 0);
                } else
                if(getY(i) < game.unit.getY(0))
                    if(getAction(i) != 4)
                        setAction(i, 4, 0);
                stateTable[i][5] = 0;
                break;
            }
            return false;
        }
        return true;
    }

    public void updateRetreat() {
        // Counts only while active, so the revive fires when the count passes 100, 101 ticks after
        // starting from 0.
        if(retreatTimer != -1)
            retreatTimer++;
        // Revived enemies get fixed stats instead of the level tables: type 102 gets 30 hit points
        // and 40 attack, type 103 gets 50 and 60.
        if(retreatTimer > 100) {
            setDone(retreatTarget, false);
            if(getType(retreatTarget) == 102) {
                stateTable[retreatTarget][0] = 30;
                stateTable[retreatTarget][1] = 40;
                stateTable[retreatTarget][11] = 30;
            } else
            if(getType(retreatTarget) == 103) {
                stateTable[retreatTarget][0] = 50;
                stateTable[retreatTarget][1] = 60;
                stateTable[retreatTarget][11] = 50;
            }
            retreatTimer = -1;
            // The enemy returns to the home position resetEntity stored.
            setPosition(retreatTarget, stateTable[retreatTarget][COL_X], stateTable[retreatTarget][COL_Y]);
        }
    }

    public void updateLockedTargets() {
        // Each call services one ring slot. A queued slot's counter therefore grows once every 10
        // calls, and the respawn at a count above 20 comes after about 210 calls.
        if(lockedTargets[lockIndex][0] != -1) {
            lockedTargets[lockIndex][1]++;
            // respawn a destroyed enemy after its delay runs out
            if(lockedTargets[lockIndex][1] > 20) {
                setDone(lockedTargets[lockIndex][0], false);
                hpTable[lockedTargets[lockIndex][0]][0] = 0;
                hpTable[lockedTargets[lockIndex][0]][1] = 0;
                hpTable[lockedTargets[lockIndex][0]][2] = 0;
                hpTable[lockedTargets[lockIndex][0]][3] = 0;
                hpTable[lockedTargets[lockIndex][0]][4] = 0;
                hpTable[lockedTargets[lockIndex][0]][5] = 0;
                hpTable[lockedTargets[lockIndex][0]][6] = 0;
                hpTable[lockedTargets[lockIndex][0]][7] = 0;
                hpTable[lockedTargets[lockIndex][0]][10] = 0;
                stateTable[lockedTargets[lockIndex][0]][2] = 0;
                stateTable[lockedTargets[lockIndex][0]][3] = 10;
                stateTable[lockedTargets[lockIndex][0]][4] = 0;
                stateTable[lockedTargets[lockIndex][0]][5] = 0;
                stateTable[lockedTargets[lockIndex][0]][6] = 0;
                stateTable[lockedTargets[lockIndex][0]][7] = 0;
                stateTable[lockedTargets[lockIndex][0]][8] = 0;
                stateTable[lockedTargets[lockIndex][0]][9] = 0;
                stateTable[lockedTargets[lockIndex][0]][10] = 0;
                stateTable[lockedTargets[lockIndex][0]][COL_INIT] = 0;
                stateTable[lockedTargets[lockIndex][0]][COL_ATTACK] = 0;
                stateTable[lockedTargets[lockIndex][0]][COL_INIT] = 1;
                setPosition(lockedTargets[lockIndex][0], stateTable[lockedTargets[lockIndex][0]][COL_X], stateTable[lockedTargets[lockIndex][0]][COL_Y]);
                // The respawn repeats the resetEntity steps, plus a move back home, so the enemy
                // comes back with full level stats.
                for(int level = 0; level < 22; level++)
                    if(getClassId(lockedTargets[lockIndex][0]) == level + 1)
                        levelIndex = level;

                if(getType(lockedTargets[lockIndex][0]) == 102) {
                    stateTable[lockedTargets[lockIndex][0]][0] = game.getEnemyHp(levelIndex);
                    stateTable[lockedTargets[lockIndex][0]][1] = game.getEnemyAttack(levelIndex);
                    stateTable[lockedTargets[lockIndex][0]][11] = stateTable[lockedTargets[lockIndex][0]][0];
                } else
                if(getType(lockedTargets[lockIndex][0]) == 103) {
                    stateTable[lockedTargets[lockIndex][0]][0] = game.getEnemyHp(levelIndex);
                    stateTable[lockedTargets[lockIndex][0]][1] = game.getEnemyAttack(levelIndex);
                    stateTable[lockedTargets[lockIndex][0]][11] = stateTable[lockedTargets[lockIndex][0]][0];
                }
                // Frees the slot so the next pass over it does nothing until onDestroyed fills it
                // again.
                lockedTargets[lockIndex][0] = -1;
            }
        }
        // lockIndex is a byte, but it never goes past 10 before wrapping to 0.
        lockIndex = ++lockIndex < lockedTargets.length ? lockIndex : 0;
    }

    /**
     * Stores the entity in the next slot of the 10-slot lockedTargets ring, so an 11th kill before
     * earlier respawns overwrites the oldest entry. Half the enemy attack goes to roundTimer with
     * integer division, e.g. 45 adds 22.
     */
    public void onDestroyed(int i) {
        game.effects.spawn(getX(i), getY(i), (short)211, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0, (short)-1);
        setDone(i, true);
        bossKilled = true;
        // The tick count starts at 0 so updateLockedTargets delays the respawn in full.
        lockedTargets[lockedIndex][0] = i;
        lockedTargets[lockedIndex][1] = 0;
        for(int level = 0; level < 22; level++)
            if(getClassId(i) == level + 1)
                levelIndex = level;

        GameUnit.roundTimer += game.getEnemyAttack(levelIndex) / 2;
        lockedIndex = ++lockedIndex < lockedTargets.length ? lockedIndex : 0;
        int row = game.dropRow(i);
        // One roll sets how many drops: 0-69 gives 1, 70-89 gives 2 and 90-99 gives 3, a split of
        // 70, 20 and 10 percent.
        int roll = Math.abs(random.nextInt() % 100);
        if(roll < 70)
            dropCount = 1;
        else
        if(roll >= 70 && roll < 90)
            dropCount = 2;
        else
        if(roll >= 90)
            dropCount = 3;
        // sfxCount rises whenever Device.sizeOf(0) is 0 at the time of a kill.
        if(Device.sizeOf(0) == 0)
            sfxCount++;
        // One second roll is shared by every drop pass, so weighted passes over the same row land
        // on the same slot.
        roll = Math.abs(random.nextInt() % 100);
        int weightSum = 0;
        // For rows 0 to 17, the first pass takes the row's item 0. Other passes walk the weights
        // until the roll falls under the running sum; for example, weights 50, 30, 20 with roll 65
        // pick slot 1. Each pass overwrites dropItem, and the code below grants the value left
        // after the last pass.
        for(int drop = 0; drop < dropCount; drop++)
            if(drop == 0 && row >= 0 && row <= 17)
                dropItem = game.getDropItem(row, 0);
            else
            for(int slot = weightSum = 0; slot < game.getDropCount(row); slot++) {
                weightSum += game.getDropWeight(row, slot);
                if(roll < weightSum) {
                    dropItem = game.getDropItem(row, slot);
                    break;
                }
            }

        // Gold by class id: 1 gives 10, 2 gives 13, 3-7 give 15, 11 gives 20 and any other id 30.
        // The amount is then multiplied by goldScale, which starts at 1.
        if(getClassId(i) == 1)
            goldReward = 10;
        else
        if(getClassId(i) == 2)
            goldReward = 13;
        else
        if(getClassId(i) == 3)
            goldReward = 15;
        else
        if(getClassId(i) == 4)
            goldReward = 15;
        else
        if(getClassId(i) == 5)
            goldReward = 15;
        else
        if(getClassId(i) == 6)
            goldReward = 15;
        else
        if(getClassId(i) == 7)
            goldReward = 15;
        else
        if(getClassId(i) == 11)
            goldReward = 20;
        else
            goldReward = 30;
        // goldScale starts at 1, so unscaled amounts range from 10 to 30.
        goldReward *= goldScale;
        // Gold and the item reach the board only while it holds fewer than 100 entries. An item
        // whose flag 0 equals 5 is added with a count of 2.
        if(game.board.size() < 100) {
            game.prepareLoot();
            Bag.gold += goldReward;
            if(Format.getFlag(dropItem, 0) == 5)
                game.board.addItem(dropItem, 2);
            else
                game.board.addItem(dropItem, 1);
        }
        // Device.collect is called even when the board is full and nothing was added.
        Device.collect(dropItem);
    }

    public void syncAlert(int i) {
        // The entity stays live only while its class id equals the current action of entity 0; any
        // mismatch retires it.
        if(getClassId(i) == getAction(0))
            return;
        setDone(i, true);
    }
}
