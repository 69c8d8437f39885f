package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Entity;
import engine.core.Offsets;
import engine.data.inventory.model.Bag;
import engine.data.inventory.model.ItemGrid;
import engine.system.storage.Device;
import engine.world.Camera;

/**
 * The game screen: owns the screen size, the font, the entity sets and the other parts of the
 * game, and runs the one game loop that ticks, paints and hands keys to the part in charge.
 * State 2 is the title (MenuScreen), state 3 is play.
 */
public class GameCanvas extends MediaHelper implements Runnable {
    static GameCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static int tileSize = Offsets.TILE;
    /** Set by scripts: 1 while a task or battle script runs, 0 when the player is free. */
    static int gameState;
    /** Raised once the boss is down and its message shown. */
    static int endingShown;
    /** No billing exists here: the unpaid layout is what users get. */
    static boolean paid = false;
    /** True once the publisher data file loaded. */
    static boolean officialBuild;
    static final int FRAME_MS = 60;

    int state;
    boolean running;
    boolean paused;
    Vector keys = new Vector();

    MenuScreen menuScreen;
    QuestScript quest;
    SaveState saveState;
    TextPanel textPanel = new TextPanel();
    ChoiceBox cursor;
    World world;
    Session session = new Session();
    Storage storage = new Storage(this);
    GameMenu menu = new GameMenu();
    Hud ui;
    Sound audio = new Sound();
    Avatar avatar;
    MapLoader mapLoader = new MapLoader(this);
    Bag board = new Bag();
    ItemGrid itemGrid;

    GameUnit unit;
    Collision npcs;
    CombatScreen enemies;
    CombatScreen bossCombat;
    ActorSprite bossEffects;
    ObjectManager effects;
    Entity scenery;

    String[] menuItems = new String[]{"\u64cd\u4f5c\u8bf4\u660e", "\u6b66\u5668\u6280\u80fd", "\u6b66\u5668\u5347\u7ea7", "\u5b9d\u77f3\u5408\u6210", "\u5b9d\u77f3\u9576\u5d4c", "\u81ea\u52a8\u56de\u8840"};
    String[] mainMenuItems;
    /** The in-game menu: resume, save, title. */
    static final String[] MENU = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u8fd4\u56de\u6807\u9898"};

    Image titleImage;
    Image bottomImage;
    Image arrowIcon;
    Image cornerIcon;
    Image logoImage;
    Image speakerImage;
    Image tileImage;
    Image[] itemIcons = new Image[4];
    Image[] iconSheets = new Image[2];
    Image[] szImages = new Image[2];

    // ── Play state ───────────────────────────
    int mode;
    int levelIndex;
    boolean continueAllowed = true;
    boolean hasSave;
    boolean autoSave = true;
    boolean effectsOn = true;
    boolean loaded;
    int points;
    int difficulty;
    int currentDifficulty;
    short selectedItem;
    byte stageIndex;
    byte areaIndex;
    byte hintIndex;
    byte tutorialStep;
    int stage;
    byte stageVariant;
    int subState;
    int inputMode;
    boolean fundsShortage;
    int eventId;
    int endingIndex;
    int loadedStage;
    boolean fading;
    boolean bossDown;
    boolean promptActive;
    int shakeAmplitude;
    int shakeTimer;
    int quakeType;
    boolean menuOpen;
    boolean menuVisible;
    int menuIndex;
    short battleEnemy;
    byte battleMode;
    int battleStage;
    int battleFlag;
    boolean battleStarting;
    boolean battleReady;
    int stageTimer;
    int stageStep;
    boolean autoMode;
    boolean mapReady;
    boolean playerControl = true;
    boolean eventFlag;
    byte musicTrack;
    int fadeMode;
    int fadeDirection;
    int fadeStep;
    boolean fadeDone;
    int savedX;
    int savedY;
    /** The place message on show, and the frames it has left. */
    String message;
    int messageTimer;
    /** The chapter whose items were granted. */
    int chapter = -1;
    boolean shopOpen;

    /** Hotkeys 1, 3, 7 and 9: an id into unitData, -1 for none. */
    int[] slots = new int[]{0, 1, 2, 3};
    /** Per skill: [0] action, [1] effect kind, [2] damage, [3] cost. */
    int[][] unitData;
    int[][] entityCache = new int[64][2];
    int[] bossDefeated = new int[4];
    short[][] slotGrid = new short[4][2];
    byte[] unlocked = new byte[4];
    byte[][] tiles = new byte[2][4];
    byte[] quests = new byte[8];
    byte[] items = new byte[8];
    int[][] stats = new int[2][2];
    byte[] upgrades = new byte[2];
    int[][] timers = new int[2][2];
    int[][] records = new int[2][2];
    byte[][] grid = new byte[2][4];
    short[] counters = new short[4];
    /** Enemy classes: [class - 1] = {hp, attack}; drop rows: {row, item, weight, item, weight...}. */
    int[][] enemyTable;
    int[][] dropTable;

    public GameCanvas() {
        instance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        Camera.screenW = screenWidth;
        Camera.screenH = screenHeight;
        QuestScript.flags = new byte[15];
        mainMenuItems = paid
                ? new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u7cbe\u5f69", "\u97f3\u4e50\u8bbe\u7f6e", "\u5e2e\u52a9\u8bf4\u660e", "\u5173\u4e8e\u6e38\u620f", "\u66f4\u591a\u6e38\u620f"}
                : new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u97f3\u4e50\u8bbe\u7f6e", "\u5e2e\u52a9\u8bf4\u660e", "\u5173\u4e8e\u6e38\u620f", "\u66f4\u591a\u6e38\u620f"};
        titleImage = loadImage("title.png");
        bottomImage = loadImage("bottom.png");
        arrowIcon = loadImage("arrow.png");
        cornerIcon = loadImage("corner.png");
        logoImage = loadImage("logo.png");
        speakerImage = loadImage("speaker.png");
        tileImage = loadImage("tiles.png");
        for (int k = 0; k < 4; k++) itemIcons[k] = loadImage("item" + k + ".png");
        for (int k = 0; k < 2; k++) iconSheets[k] = loadImage("icon" + k + ".png");
        for (int k = 0; k < 2; k++) szImages[k] = loadImage("sz" + k + ".png");
        loadData("/publisher.dat");
        officialBuild = strings[8] != null;
        unitData = Entity.loadTable("/skills.txt");
        enemyTable = Entity.loadTable("/enemies.txt");
        dropTable = Entity.loadTable("/drops.txt");
        cursor = new ChoiceBox(screenWidth, screenHeight, 2, false, false);
        makeParts();
        saveState = new SaveState(this);
        hasSave = Codec.loadRecord((byte) 1, 1)[0] != -1;
        menuScreen = new MenuScreen(this);
        state = 2;
    }

    // ── Resources ────────────────────────────

    /** The play parts and their sets, as a launch makes them; each new game makes them again. */
    void makeParts() {
        world = new World(this);
        ui = new Hud();
        unit = new GameUnit(this);
        npcs = new Collision();
        enemies = new CombatScreen(this);
        bossCombat = enemies;
        bossEffects = new ActorSprite(this);
        effects = new ObjectManager();
        scenery = new Entity(true);
        quest = new QuestScript(this);
        avatar = new Avatar(this, quest);
        unit.sprite = loadImage("player.png");
        npcs.sprite = loadImage("npc.png");
        enemies.sprite = loadImage("enemy.png");
        effects.sprite = loadImage("effect.png");
        bossEffects.sprite = loadImage("actor.png");
        scenery.sprite = loadImage("scenery.png");
    }

    // ── State ────────────────────────────────

    /** 2 returns to the title, 3 enters play on the current stage. */
    static void setState(byte next) {
        GameCanvas game = instance;
        game.state = next;
        if (next == 2) {
            endingShown = 0;
            // Back from play, the title is entered through the copyright notice and the music
            // prompt, which end on the title screen.
            game.menuScreen = new MenuScreen(game);
            game.menuScreen.screenState = MenuScreen.STATE_COPYRIGHT;
            game.textPanel.clear();
        } else if (next == 3) {
            game.enterPlay();
        }
    }

    /** Loads the current stage and readies the sets in the order CombatScreen states. */
    void enterPlay() {
        if (MenuScreen.continueRequested) {
            MenuScreen.continueRequested = false;
            try {
                saveState.readState();
                stage = stageIndex;
                stageVariant = areaIndex;
            } catch (Exception e) {
                System.out.println("readState Error:" + e.toString());
            }
        }
        mapLoader.load(stage, stageVariant);
        quest.scriptEngine.setEnabled(true);
        // a loaded save puts the player back where it was saved
        if (loaded) {
            loaded = false;
            unit.setPosition(0, savedX, savedY);
            // the saved mode puts a reloaded player back in the stance; the log names the chapter
            if (inputMode == 2 && unit.getAction(0) < 3) unit.setAction(0, 40 + unit.getAction(0), 0);
            if (Device.size() > 0) {
                quest.loadChapter(Device.getId(Device.size() - 1) / 100);
                quest.scriptEngine.end();
                chapter = quest.missionId;
            }
        }
        Camera.reset();
        refreshHud();
        // a new game starts its opening task; a continued one does not
        if (session.autoStart) {
            session.autoStart = false;
            quest.startTask();
        }
    }

    /**
     * A new game, as the first after a launch: the village (stage 5), the first round's costs,
     * funds and budget, an empty bag and task log, and the parts made anew.
     */
    void resetGame() {
        GameUnit.round = 1;
        GameUnit.roundTimer = 0;
        GameUnit.baseBudget = GameUnit.budget = 1000000;
        GameUnit.baseFunds = GameUnit.funds = 500;
        GameUnit.unitCosts = new int[]{300, 300, 300, 300};
        GameUnit.levelLimit = 30;
        GameUnit.gapY = 10;
        GameUnit.wave = 0;
        GameUnit.gridSpacing = 20;
        Device.reset();
        makeParts();
        stage = 5;
        stageVariant = 0;
        subState = 0;
        inputMode = 0;
        chapter = -1;
        fundsShortage = false;
        board = new Bag();
        Bag.gold = 0;
        for (int k = 0; k < QuestScript.flags.length; k++) QuestScript.flags[k] = 0;
        gameState = 0;
        session.autoStart = true;
    }

    /** Saves the game into record 1 and the stores beside it. */
    void save() {
        stageIndex = (byte) stage;
        areaIndex = stageVariant;
        saveState.writeState();
        hasSave = true;
    }

    /** Clears the stage's sets and the camera, keeping the player. */
    void resetStage() {
        mapLoader.reset(false);
        Camera.reset();
    }

    boolean isReady() {
        return state == 3 && !fading;
    }

    void refreshHud() {
        ui.refreshNeeded = true;
    }

    /** Hotkeys are taken while the player is free and no script holds it. */
    boolean canSelect() {
        return state == 3 && gameState == 0 && playerControl;
    }

    void startEvent(int n) {
        eventFlag = true;
        startShake(n);
    }

    void startQuake(int n) {
        shakeAmplitude = quakeType;
        startShake(n);
    }

    void startShake(int n) {
        shakeTimer = 8 * n;
    }

    void playSound(int cue) {
        audio.play(cue, true);
    }

    /** Puts the camera so the tile is in the middle of the screen. */
    void centerOn(int col, int row, int size) {
        Camera.setCameraPosition(col * size + size / 2 - screenWidth / 2, row * size + size / 2 - screenHeight / 2);
        Camera.setSpeedX(0);
        Camera.setSpeedY(0);
        Camera.update();
    }

    /** A dialog panel: translucent blue with a white border. */
    void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(24, 120, 210);
        fillAlphaRect(g, x, y, w, h, 200);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
    }

    void drawUnderline(Graphics g, int x, int y, int w) {
        g.setColor(0xFFFF00);
        g.drawLine(x, y, x + w, y);
    }

    static boolean isHalted() {
        return instance.paused || instance.menu.open;
    }

    static boolean isInputLocked() {
        return gameState == 1 || instance.fading;
    }

    static boolean isMenuOpen() {
        return instance.menu.open;
    }

    /** True while a battle is starting: the enemies keep their state through its reloads. */
    static boolean isBattleStarting() {
        return instance.battleStarting;
    }

    // ── Enemy tables ─────────────────────────

    int getEnemyHp(int classIndex) {
        return enemyTable[classIndex % enemyTable.length][1];
    }

    int getEnemyAttack(int classIndex) {
        return enemyTable[classIndex % enemyTable.length][2];
    }

    /** The drop row of an enemy: its class id - 1 when a row exists, -1 otherwise. */
    int dropRow(int i) {
        int row = enemies.getClassId(i) - 1;
        return row >= 0 && row < dropTable.length ? row : -1;
    }

    int getDropItem(int row, int slot) {
        return dropTable[row][1 + slot * 2];
    }

    int getDropCount(int row) {
        return (dropTable[row].length - 1) / 2;
    }

    /** The slot's weight; the weights of a row add up to 100. */
    int getDropWeight(int row, int slot) {
        return dropTable[row][2 + slot * 2];
    }

    /** Loot counts toward the points. */
    void prepareLoot() {
        points++;
    }

    // ── Loop ─────────────────────────────────

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            long rest = FRAME_MS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: the queued keys, then the state's update, then the music. */
    synchronized void tick() {
        while (keys.size() > 0) {
            int key = ((Integer) keys.elementAt(0)).intValue();
            keys.removeElementAt(0);
            if (key >= 0x10000) release(key - 0x20000);
            else press(key);
        }
        if (paused) return;
        if (state == 3 && menu.open) menu.tick++;
        else if (state == 3) updatePlay();
        if (shakeTimer > 0) shakeTimer--;
        if (midiFileName.length() > 0) playMusic((byte) -1);
    }

    void press(int key) {
        if (state == 2) menuScreen.handleKey(key);
        else if (state == 3) pressPlay(key);
    }

    void release(int key) {
        if (state == 3) unit.handleRelease(key);
    }

    /** One play frame in the order the parts state: script, player, enemies, actors, the rest. */
    void updatePlay() {
        quest.scriptEngine.tick();
        for (int i = 0; i < unit.getEntityCount(); i++) {
            if (!unit.isDone(i)) unit.processCell(i);
        }
        unit.scrollView();
        for (int i = 0; i < enemies.getEntityCount() && i < 20; i++) {
            if (!enemies.isDone(i)) enemies.onEntityTouched(i);
        }
        enemies.updateLockedTargets();
        enemies.updateRetreat();
        enemies.syncPositions();
        watchBoss();
        for (int i = 0; i < bossEffects.getEntityCount(); i++) {
            if (!bossEffects.isDone(i)) bossEffects.updateActor(i);
        }
        advance(effects);
        npcs.follow(unit);
        advance(npcs);
        advance(scenery);
        // The player took the selection marker: the script waiting on it may go on.
        if (ui.busy) {
            ui.busy = false;
            quest.pendingReset = true;
        }
        // A chapter the script opened grants its items.
        if (quest.missionId != chapter) {
            chapter = quest.missionId;
            quest.loadItems();
        }
        // A press on a shop or a speaker opens the list it loaded.
        if (enemies.actionDone) {
            enemies.actionDone = false;
            shopOpen = itemGrid != null;
        }
        updateFade();
        // Defeats fill roundTimer; reaching the round's cost ends the round.
        if (GameUnit.roundTimer >= unit.baseCost) {
            unit.nextRound();
            session.rounds[0] = GameUnit.round;
        }
        updateMessage();
    }

    /**
     * The boss notices the player once both are on screen: it then chases, the alarm goes off
     * and its shadow follows it. Once defeated it flees and stops.
     */
    void watchBoss() {
        for (int i = 0; i < enemies.getEntityCount(); i++) {
            if (enemies.getType(i) != 113 || enemies.isDone(i)) continue;
            boolean seen = enemies.canAct(i) && !enemies.fleeing;
            enemies.detected = seen;
            if (seen) enemies.chasing = true;
            if (seen && !world.alerted) alert();
            // the boss ends its hazard phase by raising exitFlag: its hazards go
            world.clearHazards = enemies.exitFlag;
            // a barrage that is over hands the boss back to its cycle
            if (bossEffects.autoSpawn) {
                bossEffects.autoSpawn = false;
                enemies.aiPhase = 0;
            }
            world.shadowX = enemies.getX(i);
            world.shadowY = enemies.getY(i);
        }
    }

    /** The alarm: trigger tiles outside the player's column are dropped, the rest arm. */
    void alert() {
        world.alerted = true;
        for (int i = 0; i < bossEffects.getEntityCount(); i++) {
            if (!bossEffects.isDone(i) && bossEffects.getType(i) == 20) bossEffects.removeIfColumnChanged(i);
        }
    }

    static void advance(Entity set) {
        for (int i = 0; i < set.getEntityCount(); i++) {
            if (!set.isDone(i)) set.refreshCell(i);
        }
    }

    /** Shows the oldest queued place message for 40 frames; copies of the message on show are dropped. */
    void updateMessage() {
        while (ui.messages.size() > 0 && ui.messages.elementAt(0).equals(message)) ui.messages.removeElementAt(0);
        if (messageTimer > 0) {
            messageTimer--;
        } else if (ui.messages.size() > 0) {
            message = (String) ui.messages.elementAt(0);
            ui.messages.removeElementAt(0);
            messageTimer = 40;
        } else {
            message = null;
        }
    }

    /**
     * The fade the battle scripts set: fadeMode names it, fadeDirection 0 darkens and 1 lightens
     * over 8 frames; combat waits while it runs.
     */
    void updateFade() {
        fading = fadeMode != 0 && !fadeDone;
        if (!fading) return;
        if (++fadeStep >= 8) {
            fadeDone = true;
            fadeMode = 0;
            fadeStep = 0;
        }
    }

    /** The in-game menu pauses play; its cursor starts where record 1's first byte says. */
    void openMenu() {
        menu.open = true;
        menu.tick = 0;
        saveState.readCursor();
        if (menu.cursor < 0 || menu.cursor >= MENU.length) menu.cursor = 0;
    }

    /** Resume, save, or back to the title; the right soft key resumes. */
    void pressMenu(int key) {
        if (key == UP || key == KEY_2) menu.cursor = (byte) ((menu.cursor + MENU.length - 1) % MENU.length);
        else if (key == DOWN || key == KEY_8) menu.cursor = (byte) ((menu.cursor + 1) % MENU.length);
        else if (key == SOFT_KEY_RIGHT) menu.open = false;
        else if (key == FIRE || key == KEY_5) {
            menu.open = false;
            if (menu.cursor == 1) {
                save();
                ui.messages.addElement("\u5df2\u4fdd\u5b58");
            } else if (menu.cursor == 2) {
                setState((byte) 2);
            }
        }
    }

    /** Up and down move through the shop's list; fire buys with gold, the right soft key leaves. */
    void pressShop(int key) {
        int n = itemGrid.shown.length;
        if (key == UP || key == KEY_2) itemGrid.cursor = (itemGrid.cursor + n - 1) % n;
        else if (key == DOWN || key == KEY_8) itemGrid.cursor = (itemGrid.cursor + 1) % n;
        else if (key == SOFT_KEY_RIGHT) shopOpen = false;
        else if ((key == FIRE || key == KEY_5) && Bag.gold >= itemGrid.shown[itemGrid.cursor][1]) {
            Bag.gold -= itemGrid.shown[itemGrid.cursor][1];
            board.addItem(itemGrid.shown[itemGrid.cursor][0], 1);
        }
    }

    /** Keys go to the open script box first, then to the item and shop checks, then the player. */
    void pressPlay(int key) {
        if (menu.open) {
            pressMenu(key);
            return;
        }
        if (key == SOFT_KEY_LEFT && !quest.dialogOpen) {
            openMenu();
            return;
        }
        if (shopOpen) {
            pressShop(key);
            return;
        }
        boolean taken;
        if (quest.dialogOpen) taken = quest.advanceDialog(key);
        else taken = quest.handleIntroKey(key) | quest.handleTitleKey(key) | quest.handleMessageKey(key);
        if (taken) return;
        if (message != null && (key == FIRE || key == KEY_5)) {
            messageTimer = 0;
            return;
        }
        if (enemies.onSelectKey(key)) return;
        enemies.onKeyPress(key);
        if (enemies.actionDone) return;
        // once the boss is down the ending plays and the player waits
        if (gameState == 0 && endingShown == 0) unit.handleInput(key);
    }

    protected synchronized void paint(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (state == 2) {
            menuScreen.drawScreen(g);
        } else if (state == 3) {
            paintPlay(g);
        }
    }

    void paintPlay(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // a shake moves the world up and down by shakeAmplitude pixels on alternate frames
        int shake = shakeTimer > 0 ? (shakeTimer % 2 == 0 ? shakeAmplitude : -shakeAmplitude) : 0;
        g.translate(0, shake);
        int size = Offsets.TILE;
        int cols = Offsets.getMapWidth() / size;
        int rows = Offsets.getMapHeight() / size;
        for (int r = Camera.getY() / size; r < rows && r * size - Camera.getY() < screenHeight; r++) {
            for (int c = Camera.getX() / size; c < cols && c * size - Camera.getX() < screenWidth; c++) {
                int x = c * size - Camera.getX();
                int y = r * size - Camera.getY();
                g.setClip(x, y, size, size);
                g.drawImage(tileImage, x - Offsets.tileAt(c * size, r * size) * size, y, 0);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        scenery.paint(g);
        npcs.paint(g);
        enemies.paint(g);
        for (int i = 0; i < enemies.getEntityCount(); i++) {
            if (!enemies.isDone(i)) enemies.drawEffects(g, i);
        }
        effects.paint(g);
        bossEffects.paint(g);
        for (int i = 0; i < bossEffects.getEntityCount(); i++) {
            if (!bossEffects.isDone(i)) bossEffects.paint(g, i);
        }
        unit.paint(g);
        g.translate(0, -shake);
        enemies.drawHpBar(g);
        enemies.drawFloatTexts(g);
        if (enemies.lastTouched >= 0) enemies.drawAlert(g, enemies.lastTouched);
        paintHud(g);
        quest.drawIntro(g);
        quest.drawTitle(g);
        quest.drawBanner(g);
        quest.drawMessage(g);
        quest.drawBattleIntro(g);
        quest.drawPendingText(g);
        quest.drawPortraitOverlay(g);
        if (quest.dialogOpen) quest.drawSpeakerBox(g);
        quest.drawFade(g);
    }

    /** The status line: the player's value and funds bars, the round, and the place message. */
    void paintHud(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(210, 36, 8);
        g.fillRect(4, 4, Math.max(0, 80 * (GameUnit.budget / 1000) / Math.max(1, GameUnit.baseBudget / 1000)), 4);
        g.setColor(fundsShortage ? 0xFFFF00 : 0x3060FF);
        g.fillRect(4, 10, Math.max(0, 80 * GameUnit.funds / Math.max(1, GameUnit.baseFunds)), 4);
        g.setColor(0xFFFFFF);
        g.drawString("Lv " + GameUnit.round, screenWidth - 4, 2, Graphics.RIGHT | Graphics.TOP);
        ui.refreshNeeded = false;
        if (avatar.hintVisible) {
            g.drawImage(itemIcons[0], 4, 18, 0);
            g.setColor(0xFFFF00);
            g.drawString("\u63d0\u793a", 20, 16, 0);
        }
        if (fading) {
            g.setColor(0);
            fillAlphaRect(g, 0, 0, screenWidth, screenHeight, 32 * (fadeDirection == 0 ? fadeStep : 8 - fadeStep));
        }
        if (shopOpen) {
            drawFrame(g, 20, 40, screenWidth - 40, 30 + itemGrid.shown.length * 20);
            for (int k = 0; k < itemGrid.shown.length; k++) {
                g.setColor(k == itemGrid.cursor ? 0xFFFF00 : 0xFFFFFF);
                g.drawString(itemGrid.shown[k][0] + "  " + itemGrid.shown[k][1], 40, 55 + k * 20, 0);
            }
            g.setColor(0xFFFFFF);
            g.drawString("\u91d1 " + Bag.gold, screenWidth - 30, 45, Graphics.RIGHT | Graphics.TOP);
        }
        if (menu.open) {
            drawFrame(g, 40, screenHeight / 2 - 50, screenWidth - 80, 100);
            for (int k = 0; k < MENU.length; k++) {
                g.setColor(k == menu.cursor ? 0xFFFF00 : 0xFFFFFF);
                g.drawString(MENU[k], screenWidth / 2, screenHeight / 2 - 40 + k * 28, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (message != null) {
            drawFrame(g, 8, screenHeight / 2 - 20, screenWidth - 16, 40);
            g.setColor(0xFFFFFF);
            g.drawString(message, screenWidth / 2, screenHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // ── Keys ─────────────────────────────────

    /** Digits and soft keys pass as they are; the rest become MIDP game actions. */
    int translate(int keyCode) {
        if (keyCode >= KEY_0 && keyCode <= KEY_9 || keyCode == SOFT_KEY_LEFT || keyCode == SOFT_KEY_RIGHT || keyCode == KEY_POUND || keyCode == KEY_STAR) return keyCode;
        try {
            int action = getGameAction(keyCode);
            return action != 0 ? action : keyCode;
        } catch (Exception e) {
            return keyCode;
        }
    }

    protected void keyPressed(int keyCode) {
        keys.addElement(new Integer(translate(keyCode)));
    }

    protected void keyReleased(int keyCode) {
        keys.addElement(new Integer(translate(keyCode) + 0x20000));
    }

    protected void hideNotify() {
        paused = true;
    }

    protected void showNotify() {
        paused = false;
    }
}
