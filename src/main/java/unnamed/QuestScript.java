/*
 * Runs the story-script commands of a MIDP game. A ScriptEngine calls executeCommand with a
 * command id, and the matching method reads its arguments from the engine by position. It then
 * acts on the shared GameCanvas: its unit, NPC, scenery and effect layers, the camera, the text
 * panel or the Device store. The returned boolean tells the engine whether the command has
 * finished or must be called again on a later tick. Multi-tick commands keep their progress in
 * fields, finishing once a counter runs out or a draw or key method such as drawBanner, drawIntro,
 * drawFade or handleMessageKey has raised a completion flag, so those methods must be driven every
 * frame and fed input. Several waits share one counter (waitCounter, shortTicks or longTicks), so
 * a wait started while another is part-way begins from that count.
 */
package unnamed;

import java.util.Random;

import engine.core.Entity;
import engine.core.Offsets;
import engine.world.Camera;
import engine.system.script.ScriptEngine;
import engine.system.script.ScriptHandler;
import engine.system.storage.Device;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements ScriptHandler and creates its own ScriptEngine in the constructor, passing itself in;
 * executeCommand is the dispatcher that turns command ids into the methods below.
 */
public class QuestScript implements ScriptHandler {

    ScriptEngine scriptEngine;

    GameCanvas game;

    /**
     * True from the first showIntro call until the showIntro call that sees skipped set; while it
     * is false, drawIntro draws nothing and handleIntroKey ignores keys.
     */
    boolean introShown = false;

    int screenTicks = 0;

    Random random;

    boolean skipped = false;

    int loadMode = 0;

    boolean titleShown = false;

    boolean pendingFlag = false;

    public String speakerName;

    public String speakerLine;

    /**
     * Last type given to markSelection. It is static, so it is shared by all instances, and it
     * holds -1 until the first markSelection call after the class loads.
     */
    public static int lastSelect = -1;

    /**
     * Story flags, shared by every instance because the array is static; the static initializer
     * fills all entries with -1 and setFlag writes 1.
     */
    public static byte[] flags;

    boolean musicOn = true;

    byte stepFlag = 0;

    boolean textActive = false;

    String pendingText = "";

    byte mode = 0;

    boolean blinkFlag = false;

    boolean pauseFlag = false;

    int frameTick = 0;

    boolean showPortrait = false;

    int hudTimer = 0;

    boolean battleIntro = false;

    boolean battleDone = false;

    boolean sceneA = false;

    boolean sceneB = false;

    int actorFrame = 0;

    boolean leaving = false;

    boolean stepReady = true;

    byte actionIndex = 0;

    boolean actionDone = false;

    boolean markerSpawned = false;

    boolean markerPlaced = false;

    /**
     * Face-sheet frame that drawPortrait hands to drawFace. showBanner and showOverlayPortrait set
     * it, and the value 100 makes drawBanner skip the portrait entirely.
     */
    int faceIndex = 0;

    boolean bannerActive = false;

    boolean bannerDone = false;

    /**
     * Frames the current banner has been drawn for. A byte is enough because drawBanner closes the
     * banner after 32 frames and showBanner resets the count.
     */
    byte infoTicks = 0;

    int textDelay = 30;

    String introText = "教皇在城镇的右边，快去吧！";

    /**
     * One counter shared by waitBrief, advancePlayerAnimation, waitDelay, castSkillFirst,
     * waitPause, castSkillSecond and waitIdle. Each resets it only when it finishes, so a wait
     * left part-way hands its count to the next one.
     */
    int waitCounter = 0;

    boolean skipPending = false;

    /**
     * Counter used only by waitMedium; being separate, it is not disturbed by the other waits.
     */
    int waitTicks = 0;

    /**
     * Shared by faceRightDelayed, faceLeftDelayed, resetPlayerDelayed and waitShort. tickReady
     * below latches once the count passes 17, or 13 in waitShort.
     */
    int shortTicks = 0;

    boolean tickReady = false;

    boolean leaveFlag = false;

    int flagX = 0;

    int savedFlag = 0;

    byte codeValue = 0;

    int countdown = 0;

    int slotIndex = 0;

    boolean pendingReset = false;

    /**
     * Set to 1 after markSelection spawns its marker, so repeated calls for the same selection
     * spawn only one; it is cleared together with pendingReset.
     */
    int choiceFlag = 0;

    int frameTicks = 0;

    boolean dialogOpen = false;

    /**
     * Highlighted row of the speaker box: 0 is the name row and 1 the text row. advanceDialog
     * moves it and drawSpeakerBox underlines it.
     */
    byte dialogIndex = 0;

    /**
     * Level id from the last loadChapter; completeBattle maps it to a bossDefeated slot. It stays
     * -1 until a chapter is loaded.
     */
    int missionId = -1;

    boolean startReady = true;

    public boolean busy = false;

    public boolean doneFlag = false;

    int extraTicks = 0;

    public static boolean globalFlag;

    /**
     * Shared by waitFrames, waitShortFrames, waitAndEnd, waitLong, waitIfNotBusy, waitBattleStart
     * and finishBattleWait; each finishing call rewinds it to 0.
     */
    int longTicks = 0;

    boolean waitDone = false;

    /**
     * Two on/off slots handled by setFlagSlot, so valid channels are 0 and 1; the instance
     * initializer fills them with 0 before the constructor body runs.
     */
    int[] flagSlots;

    /**
     * active spans one showMessage exchange from its opening call to its closing call; closeReq is
     * raised by handleMessageKey and consumed by the next showMessage call.
     */
    boolean active = false;

    boolean closeReq = false;

    Image portraitImage = null;

    Image backgroundImage = null;

    byte messageUnit = 0;

    int actorSide = 0;

    boolean titleDone = false;

    boolean promptDone = false;

    public int messageAvatar = -1;

    boolean pickedFlag = false;

    /**
     * Animation step 0–7 shared by drawPortrait and drawCornerPortrait. Every call to either
     * method advances it, so the speed follows the number of draw calls.
     */
    public int portraitPhase = 0;

    /**
     * Player position recorded when showMessage opens a message.
     */
    int savedX;

    int savedY;

    int delayTicks = 0;

    int holdTicks = 0;

    boolean moveDone = false;

    int counterTicks = 0;

    int idleTicks = 0;

    /**
     * State for command 28. fadePhase steps 0, 1, 2, 3 inside drawFade, fadeLevel is the alpha
     * used in phases 0 and 3, and fadeScript is the label run while the screen is fully covered.
     */
    boolean fadeActive = false;

    String fadeScript = "";

    byte fadePhase = 0;

    short fadeRed = 0;

    short fadeGreen = 0;

    short fadeBlue = 0;

    short fadeLevel = 0;

    boolean fadeScriptDone = false;

    public boolean isGameReady() {
        // Command 110 returns this value directly, so the script stays on that command until the
        // canvas reports ready.
        return this.game.isReady();
    }

    /**
     * Puts the canvas back to state 2 with the text, menu, battle settings and stage counters
     * cleared. Command 111 ignores the return value and always advances.
     */
    public boolean resetGame() {
        this.game.textPanel.clear();
        this.game.menuOpen = false;
        this.game.menuIndex = 0;
        this.game.battleEnemy = 0;
        this.game.battleMode = 0;
        this.game.resetStage();
        GameCanvas.setState((byte) 2);
        this.game.stageTimer = 0;
        // gameState and stageStep are zeroed after setState has run, so both end at 0 whatever
        // setState leaves in them.
        GameCanvas.gameState = 0;
        this.game.stageStep = 0;
        return true;
    }

    public boolean enableAutoMode() {
        this.game.autoMode = true;
        return true;
    }

    public boolean setStepDone() {
        this.stepFlag = 1;
        return true;
    }

    public boolean clearFollowTarget() {
        this.game.npcs.followTarget = -1;
        return true;
    }

    public boolean showSelectionMarker() {
        this.game.unit.setAction(0, 40, 0);
        return true;
    }

    public boolean activateText() {
        // Turns on drawPendingText and returns false rather than true.
        this.textActive = true;
        return false;
    }

    public void drawPendingText(Graphics g) {
        if (this.textActive) {
            // The fixed text is handed to the panel only while the panel is empty, so it is laid
            // out once rather than on every frame. It is drawn 50 pixels above the bottom edge.
            if (this.game.textPanel.isEmpty()) {
                this.game.textPanel.clear();
                this.pendingText = "成为使魔后的布兰雪会改变自己的命运吗？奈特罗德与苏美尔女神的契约能够打破吗？";
                this.game.textPanel.showText(this.pendingText, GameCanvas.screenWidth - 20, 100, true, 0, 16777215);
            }
            this.game.textPanel.drawText(g, 10, GameCanvas.screenHeight - 50);
        }
    }

    public boolean hideMarker() {
        this.game.unit.showMarker = false;
        return true;
    }

    public boolean resetFollow() {
        this.game.unit.getX(0);
        this.game.unit.getY(0);
        // Freezes the NPC layer and stops it following the player, the same pair of settings
        // setScene applies first.
        this.game.npcs.frozen = true;
        this.game.npcs.following = false;
        return true;
    }

    public boolean showOverlayPortrait(int index) {
        // drawPortraitOverlay reads both fields every frame, and hideOverlayPortrait puts
        // faceIndex back to 0.
        this.faceIndex = index;
        this.showPortrait = true;
        return true;
    }

    public boolean hideOverlayPortrait() {
        this.showPortrait = false;
        this.faceIndex = 0;
        return true;
    }

    public void drawPortraitOverlay(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (this.showPortrait) {
            // The portrait sits 7 pixels left of and 55 pixels above the player's world position,
            // turned into screen space by subtracting the camera origin. With the player at
            // (200,300) and the camera at (100,200), it is drawn at (93,45).
            drawPortrait(g, (this.game.unit.getX(0) - 7) - Camera.getX(), (this.game.unit.getY(0) - 55) - Camera.getY());
        }
    }

    public boolean moveCameraToTarget() {
        // The leader NPC's pixel position is turned into a tile by integer division. With tileSize
        // 16, (166,123) gives tile (10,7), which centerOn receives together with the tile size.
        int x = this.game.npcs.getX(this.game.npcs.leaderIndex);
        int y = this.game.npcs.getY(this.game.npcs.leaderIndex);
        this.game.centerOn(x / GameCanvas.tileSize, y / GameCanvas.tileSize, GameCanvas.tileSize);
        return true;
    }

    public boolean setTalkMode(int value) {
        // 0 enables NPC talk and any other value disables it; the command finishes at once either
        // way.
        if (value == 0) {
            this.game.npcs.talkEnabled = true;
        } else {
            this.game.npcs.talkEnabled = false;
        }
        return true;
    }

    public boolean hideBattleIntro() {
        this.battleIntro = false;
        return true;
    }

    public boolean startBattleIntro() {
        // While the game is halted this returns false, so command 96 is retried on the next tick
        // instead of showing the frame.
        if (GameCanvas.isHalted()) {
            return false;
        }
        this.battleIntro = true;
        return true;
    }

    /**
     * Drawn only between startBattleIntro and hideBattleIntro, and never once battleDone is set.
     */
    public void drawBattleIntro(Graphics g) {
        if (this.battleIntro && !this.battleDone) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The frame is 85 by 30 pixels, placed 40 pixels left of and 16 above screen centre.
            // The clip is set back to the full screen after drawFrame, before the label is drawn.
            // The label is centred on the screen's middle and then moved 5 pixels right.
            this.game.drawFrame(g, (GameCanvas.screenWidth / 2) - 40, (GameCanvas.screenHeight / 2) - 16, 85, 30);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(255, 255, 255);
            String label = "进入战斗";
            g.drawString(label, ((GameCanvas.screenWidth / 2) - (GameCanvas.font.stringWidth(label) / 2)) + 5, (GameCanvas.screenHeight / 2) - 2, 0);
        }
    }

    public boolean markSceneA() {
        this.sceneA = true;
        return true;
    }

    public boolean markSceneB() {
        this.sceneB = true;
        return true;
    }

    public boolean setPhaseOne() {
        this.actorFrame = 1;
        return true;
    }

    public boolean setLeaveFlag() {
        this.leaving = true;
        return true;
    }

    public boolean endMission() {
        this.sceneB = true;
        this.game.npcs.setVisible(this.game.npcs.exitIndex, true);
        return true;
    }

    public boolean setStepReady() {
        this.stepReady = true;
        return true;
    }

    public boolean noop() {
        return true;
    }

    public boolean completeBattle() {
        // Missions 2, 11, 17 and 34 mark bossDefeated slots 0 to 3, and other missions record
        // nothing. The gate NPC is made visible in every case.
        if (this.missionId == 2) {
            this.game.bossDefeated[0] = 1;
        } else {
            if (this.missionId == 11) {
                this.game.bossDefeated[1] = 1;
            } else {
                if (this.missionId == 17) {
                    this.game.bossDefeated[2] = 1;
                } else {
                    if (this.missionId == 34) {
                        this.game.bossDefeated[3] = 1;
                    }
                }
            }
        }
        this.game.npcs.setVisible(this.game.npcs.gateIndex, true);
        return true;
    }

    public boolean runTimedSequence(int kind) {
        // quakeType is set to 6 on every call before kind is checked, so it changes even when kind
        // is neither 0 nor 1; such calls return false.
        this.game.quakeType = 6;
        if (kind == 0) {
            // actionIndex counts calls. On counts 0, 3, 6, 7, 10, 12, 15, 17, 19, 20, 21, 23 and
            // 26, effect 211 is spawned at an offset around the leader NPC with a one-unit quake;
            // other counts only advance.
            switch (this.actionIndex) {
                case 0: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex), this.game.npcs.getY(this.game.npcs.leaderIndex) - 30, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 3: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex), this.game.npcs.getY(this.game.npcs.leaderIndex) - 30, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 6: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) - 20, this.game.npcs.getY(this.game.npcs.leaderIndex), (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 7: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) - 30, this.game.npcs.getY(this.game.npcs.leaderIndex) - 10, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 10: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) + 26, this.game.npcs.getY(this.game.npcs.leaderIndex) - 20, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 12: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) + 3, this.game.npcs.getY(this.game.npcs.leaderIndex) - 10, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 15: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) + 30, this.game.npcs.getY(this.game.npcs.leaderIndex) + 30, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 17: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex), this.game.npcs.getY(this.game.npcs.leaderIndex) - 30, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 19: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) - 20, this.game.npcs.getY(this.game.npcs.leaderIndex), (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 20: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) - 30, this.game.npcs.getY(this.game.npcs.leaderIndex) - 10, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 21: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) + 26, this.game.npcs.getY(this.game.npcs.leaderIndex) - 20, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 23: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) + 3, this.game.npcs.getY(this.game.npcs.leaderIndex) - 10, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 26: {
                    // The last step also shows the leader and sets actionDone. actionIndex is
                    // zeroed here, bumped to 1 by the increment below, then zeroed again by the
                    // actionDone block, so the next run starts clean. From a fresh start, the 27th
                    // call returns true.
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) + 30, this.game.npcs.getY(this.game.npcs.leaderIndex) + 30, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    this.game.npcs.setVisible(this.game.npcs.leaderIndex, true);
                    this.actionIndex = 0;
                    this.actionDone = true;
                    break;
                }
                default:
                    break;
            }
            this.actionIndex = (byte) (this.actionIndex + 1);
        } else if (kind == 1) {
            // Kind 1 follows the same schedule and offsets as kind 0.
            switch (this.actionIndex) {
                case 0: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex), this.game.npcs.getY(this.game.npcs.leaderIndex) - 30, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 3: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex), this.game.npcs.getY(this.game.npcs.leaderIndex) - 30, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 6: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) - 20, this.game.npcs.getY(this.game.npcs.leaderIndex), (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 7: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) - 30, this.game.npcs.getY(this.game.npcs.leaderIndex) - 10, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 10: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) + 26, this.game.npcs.getY(this.game.npcs.leaderIndex) - 20, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 12: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) + 3, this.game.npcs.getY(this.game.npcs.leaderIndex) - 10, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 15: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) + 30, this.game.npcs.getY(this.game.npcs.leaderIndex) + 30, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 17: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex), this.game.npcs.getY(this.game.npcs.leaderIndex) - 30, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 19: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) - 20, this.game.npcs.getY(this.game.npcs.leaderIndex), (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 20: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) - 30, this.game.npcs.getY(this.game.npcs.leaderIndex) - 10, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 21: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) + 26, this.game.npcs.getY(this.game.npcs.leaderIndex) - 20, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 23: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) + 3, this.game.npcs.getY(this.game.npcs.leaderIndex) - 10, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    break;
                }
                case 26: {
                    this.game.effects.spawn(this.game.npcs.getX(this.game.npcs.leaderIndex) + 30, this.game.npcs.getY(this.game.npcs.leaderIndex) + 30, (short) 211, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.game.startQuake(1);
                    this.game.npcs.setVisible(this.game.npcs.leaderIndex, true);
                    this.actionIndex = 0;
                    this.actionDone = true;
                    break;
                }
                default:
                    break;
            }
            this.actionIndex = (byte) (this.actionIndex + 1);
        }
        // Returning true only after the final step keeps the script on command 83 for all 27
        // calls.
        if (this.actionDone) {
            this.actionIndex = 0;
            this.actionDone = false;
            return true;
        }
        return false;
    }

    public boolean waitForTarget() {
        // The first call spawns effect 215 ten pixels above the player and returns false. Later
        // calls wait for unit.attacking, then clear it and the spawn latch, show the player and
        // finish. The latch gives one spawn per wait.
        if (!this.markerSpawned) {
            this.game.unit.spawn(this.game.unit.getX(0), this.game.unit.getY(0) - 10, (short) 215, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 11);
            this.markerSpawned = true;
        } else {
            if (this.game.unit.attacking) {
                this.markerSpawned = false;
                this.game.unit.setVisible(0, true);
                this.game.unit.attacking = false;
                return true;
            }
        }
        return false;
    }

    public boolean placeMarker() {
        this.markerPlaced = true;
        // The position is read from the scenery layer using npcs.companionIndex as the index, and
        // the effect is spawned on the player unit layer 10 pixels above that point.
        this.game.unit.spawn(this.game.scenery.getX(this.game.npcs.companionIndex), this.game.scenery.getY(this.game.npcs.companionIndex) - 10, (short) 215, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
        return true;
    }

    public boolean setPlayerControl(int value) {
        // 0 hands control to the player and any other value takes it away.
        if (value == 0) {
            this.game.playerControl = true;
        } else {
            this.game.playerControl = false;
        }
        return true;
    }

    public boolean showBanner(String info, int face) {
        // On the first call, the text is laid out and the face is chosen. Later calls return false
        // until drawBanner raises bannerDone; then they clear the panel and reset faceIndex and
        // infoTicks so the next banner starts fresh. drawBanner must therefore run every frame for
        // the command to end.
        if (!this.bannerActive) {
            this.bannerActive = true;
            this.bannerDone = false;
            this.game.textPanel.clear();
            this.game.textPanel.showText(info, GameCanvas.screenWidth - 20, 50, true, 0, 16777215);
            this.faceIndex = face;
        } else {
            if (this.bannerDone) {
                this.faceIndex = 0;
                this.bannerActive = false;
                this.infoTicks = 0;
                this.game.textPanel.clear();
                return true;
            }
        }
        return false;
    }

    public void drawBanner(Graphics g) {
        if (this.bannerActive && !this.bannerDone) {
            this.game.drawFrame(g, 0, 0, GameCanvas.screenWidth - 16, 48);
            g.setClip(0, 0, GameCanvas.screenWidth, 64);
            this.game.textPanel.drawText(g, 10, 10);
            // Face index 100 shows the banner without a portrait.
            if (this.faceIndex != 100) {
                drawPortrait(g, (this.game.unit.getX(0) - 7) - Camera.getX(), (this.game.unit.getY(0) - 55) - Camera.getY());
            }
            int t = this.infoTicks;
            this.infoTicks = (byte) (t + 1);
            // infoTicks is read before it is incremented, so bannerDone is set on the draw where
            // the old value is 31, which is the 32nd frame.
            if (t > 30) {
                this.bannerDone = true;
            }
        }
    }

    public boolean waitBrief() {
        // The post-increment with "> 15" means the call that reads 16, the 17th call, returns true
        // and rewinds the shared counter.
        int t = this.waitCounter;
        this.waitCounter = t + 1;
        if (t > 15) {
            this.waitCounter = 0;
            return true;
        }
        return false;
    }

    public boolean advancePlayerAnimation() {
        int t = this.waitCounter;
        this.waitCounter = t + 1;
        // After 22 calls this steps the player's action chain: 73 queues 74, 74 queues 75, and 75
        // is left alone. Action 40 or 6 spawns effect 206 at the player and switches to 73. Other
        // actions are untouched, and the call still finishes, so a script repeats the command to
        // walk the chain.
        if (t > 20) {
            if (this.game.unit.getAction(0) == 40 || this.game.unit.getAction(0) == 6 || this.game.unit.getAction(0) == 73 || this.game.unit.getAction(0) == 74 || this.game.unit.getAction(0) == 75) {
                if (this.game.unit.getAction(0) == 73 || this.game.unit.getAction(0) == 74 || this.game.unit.getAction(0) == 75) {
                    if (this.game.unit.getAction(0) == 73) {
                        this.game.unit.setNextAction(0, (byte) 74);
                    } else {
                        if (this.game.unit.getAction(0) == 74) {
                            this.game.unit.setNextAction(0, (byte) 75);
                        }
                    }
                } else {
                    this.game.unit.selecting = true;
                    ObjectManager effects = this.game.effects;
                    int x = this.game.unit.getX(0);
                    int y = this.game.unit.getY(0);
                    effects.spawn(x, y, (short) 206, (byte) 0, (byte) 0, false, "", (byte) 55, (byte) 0, (byte) 5, (short) -1);
                    this.game.unit.setAction(0, 73, 0);
                }
            }
            // selecting is cleared on every finishing path, so it is raised only for the span of
            // the spawn above within the same call.
            this.game.unit.selecting = false;
            this.waitCounter = 0;
            return true;
        }
        return false;
    }

    public boolean waitDelay() {
        // This is the same 22-call wait as waitPause and waitIdle; all three share waitCounter.
        int t = this.waitCounter;
        this.waitCounter = t + 1;
        if (t > 20) {
            this.waitCounter = 0;
            return true;
        }
        return false;
    }

    public boolean castSkillFirst() {
        int t = this.waitCounter;
        this.waitCounter = t + 1;
        // The action is tried only on the call that ends the 22-call wait, not on every tick.
        if (t > 20) {
            this.waitCounter = 0;
            this.game.unit.tryAction(0);
            return true;
        }
        return false;
    }

    public boolean waitPause() {
        int t = this.waitCounter;
        this.waitCounter = t + 1;
        if (t > 20) {
            this.waitCounter = 0;
            return true;
        }
        return false;
    }

    public boolean castSkillSecond() {
        // The halt check comes before the counter, so ticks spent halted do not count toward the
        // wait.
        if (GameCanvas.isHalted()) {
            return false;
        }
        int t = this.waitCounter;
        this.waitCounter = t + 1;
        if (t > 20) {
            this.waitCounter = 0;
            this.game.unit.tryAction(1);
            return true;
        }
        return false;
    }

    public boolean waitIdle() {
        int t = this.waitCounter;
        this.waitCounter = t + 1;
        if (t > 20) {
            this.waitCounter = 0;
            return true;
        }
        return false;
    }

    public boolean castSkillThird() {
        if (GameCanvas.isHalted()) {
            return false;
        }
        int t = this.waitCounter;
        this.waitCounter = t + 1;
        if (t > 20) {
            this.waitCounter = 0;
            this.game.unit.tryAction(2);
            // After action 2 is tried, the NPC path is cleared to step 0 at origin (0,0), so
            // following starts over.
            this.game.npcs.pathReset = true;
            this.game.npcs.pathStep = 0;
            this.game.npcs.pathX = 0;
            this.game.npcs.pathY = 0;
            return true;
        }
        return false;
    }

    public boolean acceptValue(int i) {
        return true;
    }

    public boolean waitMedium() {
        int t = this.waitTicks;
        this.waitTicks = t + 1;
        // This counter is separate from the others; the 19th call returns true.
        if (t > 17) {
            this.waitTicks = 0;
            return true;
        }
        return false;
    }

    public boolean checkReady() {
        if (GameCanvas.isHalted()) {
            return false;
        }
        return true;
    }

    public boolean faceRightDelayed() {
        int t = this.shortTicks;
        this.shortTicks = t + 1;
        // On the 19th call (t = 18), tickReady latches, and the player is given facing true and
        // action 2; counter and latch are then cleared. If waitShort has already left tickReady
        // set, the very first call acts.
        if (t > 17) {
            this.tickReady = true;
        }
        if (this.tickReady) {
            this.game.unit.setFacing(0, true);
            this.game.unit.setAction(0, 2, 0);
            this.shortTicks = 0;
            this.tickReady = false;
            return true;
        }
        return false;
    }

    public boolean faceLeftDelayed() {
        int t = this.shortTicks;
        this.shortTicks = t + 1;
        // Same timing and latch as faceRightDelayed, but with facing false.
        if (t > 17) {
            this.tickReady = true;
        }
        if (this.tickReady) {
            this.game.unit.setFacing(0, false);
            this.game.unit.setAction(0, 2, 0);
            this.tickReady = false;
            this.shortTicks = 0;
            return true;
        }
        return false;
    }

    public boolean resetPlayerDelayed() {
        int t = this.shortTicks;
        this.shortTicks = t + 1;
        if (t > 17) {
            this.tickReady = true;
        }
        if (this.tickReady) {
            // Re-enables the prompt effect before the player is reset to facing false and action
            // 0.
            this.game.effects.setEnabled(this.game.effects.promptIndex, true);
            this.game.unit.setFacing(0, false);
            this.game.unit.setAction(0, 0, 0);
            this.shortTicks = 0;
            this.tickReady = false;
            return true;
        }
        return false;
    }

    public boolean waitShort() {
        int t = this.shortTicks;
        this.shortTicks = t + 1;
        // Returns true from the 15th call onward, because it resets neither shortTicks nor
        // tickReady. The next delayed facing or reset command therefore fires on its first call.
        if (t > 13) {
            this.tickReady = true;
            return true;
        }
        return false;
    }

    public boolean markLeave() {
        this.leaveFlag = true;
        return true;
    }

    public boolean setEventFlag(int index) {
        if (index == 1) {
            // Only index 1 sets the canvas flag, and nothing here clears it; every index finishes
            // at once.
            this.game.eventFlag = true;
        }
        return true;
    }

    public boolean endScript() {
        this.scriptEngine.end();
        return true;
    }

    public boolean setMusic(int value) {
        // 0 turns music on and freezes the NPCs. Any other value turns it off, unfreezes them and
        // sets gameState to 0.
        if (value == 0) {
            this.musicOn = true;
            this.game.npcs.frozen = true;
        } else {
            this.musicOn = false;
            GameCanvas.gameState = 0;
            this.game.npcs.frozen = false;
        }
        return true;
    }

    public boolean loadScript(String name) {
        // Load errors are swallowed and true is returned, so the script moves on even if the named
        // script failed to load.
        try {
            this.scriptEngine.load(name);
        } catch (Exception e) {
        }
        return true;
    }

    public boolean setFlag(int index) {
        // index must be 0–14, the size of flags.
        flags[index] = 1;
        return true;
    }

    public boolean setMusicTrack(int track) {
        this.game.npcs.channelTimer = 0;
        // The track is stored as a byte after the NPC channel timer is zeroed.
        this.game.musicTrack = (byte) track;
        return true;
    }

    public boolean setFlagX(int i) {
        // flagX becomes 1 whatever argument is passed.
        this.flagX = 1;
        return true;
    }

    public boolean setCodeValue(int value) {
        // The byte cast wraps values above 127; for example, 200 is stored as -56.
        this.codeValue = (byte) value;
        return true;
    }

    public boolean setCountdown(int value) {
        this.countdown = value;
        return true;
    }

    public boolean alwaysTrue() {
        return true;
    }

    public boolean setSlotIndex(int index) {
        this.slotIndex = index;
        return true;
    }

    public boolean setGuardMode(int guard) {
        // While halted it returns false, so the script retries on the next tick. Guard 1 selects
        // battleMode 1 and anything else selects 0; guardMode keeps the raw value.
        if (GameCanvas.isHalted()) {
            return false;
        }
        if (guard == 1) {
            this.game.battleMode = 1;
        } else {
            this.game.battleMode = 0;
        }
        this.game.npcs.guardMode = guard;
        return true;
    }

    public boolean placeAtDoor(int mode) {
        // Mode 0 puts the player 20 pixels below the door NPC in action 0, then the partner 20
        // pixels to the player's right. The player goes first because the partner's spot is read
        // from the player's new X. A door at (100,80) gives player (100,100) and partner
        // (120,100). Mode 1 moves only the player, and other modes do nothing.
        if (mode == 0) {
            this.game.unit.setAction(0, 0, 0);
            this.game.unit.setPosition(0, this.game.npcs.getX(this.game.npcs.doorIndex), this.game.npcs.getY(this.game.npcs.doorIndex) + 20);
            this.game.unit.setAction(this.game.unit.partnerIndex, 0, 0);
            this.game.unit.setPosition(this.game.unit.partnerIndex, this.game.unit.getX(0) + 20, this.game.unit.getY(0));
        } else if (mode == 1) {
            this.game.unit.setAction(0, 0, 0);
            this.game.unit.setPosition(0, this.game.npcs.getX(this.game.npcs.doorIndex), this.game.npcs.getY(this.game.npcs.doorIndex) + 20);
        }
        return true;
    }

    public boolean setBattleMode(int battleMode) {
        this.game.battleMode = (byte) battleMode;
        return true;
    }

    public boolean loadAndJump(String name, String label) {
        try {
            // If load throws, the jump is skipped. Either failure is swallowed, and the command
            // still finishes.
            this.scriptEngine.load(name);
            this.scriptEngine.jump(label);
        } catch (Exception e) {
        }
        return true;
    }

    public boolean jumpTo(String label) {
        // Exceptions from jump are not caught here, so they pass up through executeCommand.
        this.scriptEngine.jump(label);
        return true;
    }

    public boolean markSelection(int type) {
        // Type 0 spawns effect 215 over the partner and type 1 over the player. Type 2 first
        // copies battleStage into unit.stage, then spawns over the player. The command keeps
        // returning false until pendingReset is set, then clears both flags and finishes.
        // lastSelect is written on every call.
        lastSelect = type;
        if (type == 0) {
            if (this.choiceFlag == 0) {
                this.choiceFlag = 1;
                this.game.unit.spawn(this.game.unit.getX(this.game.unit.partnerIndex), this.game.unit.getY(this.game.unit.partnerIndex) - 10, (short) 215, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
            }
        } else {
            if (type == 1) {
                if (this.choiceFlag == 0) {
                    this.choiceFlag = 1;
                    this.game.unit.spawn(this.game.unit.getX(0), this.game.unit.getY(0) - 10, (short) 215, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                }
            } else {
                if (type == 2 && this.choiceFlag == 0) {
                    this.game.unit.stage = (byte) this.game.battleStage;
                    this.game.unit.spawn(this.game.unit.getX(0), this.game.unit.getY(0) - 10, (short) 215, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.choiceFlag = 1;
                }
            }
        }
        if (this.pendingReset) {
            this.choiceFlag = 0;
            this.pendingReset = false;
            return true;
        }
        return false;
    }

    public boolean setSpeaker(String name, String text) {
        // Opens the two-row box drawn by drawSpeakerBox, whose rows advanceDialog selects and
        // confirms.
        this.speakerName = name;
        this.speakerLine = text;
        this.dialogOpen = true;
        return true;
    }

    public boolean advanceDialog(int keyCode) {
        // 50, 56 and 53 are the MIDP codes for keys 2, 8 and 5; 1, 6 and 8 are the UP, DOWN and
        // FIRE game actions. Up selects row 0 and down selects row 1. Confirm jumps to Task_C_0 or
        // Task_C_1, resets battleMode and closes the box. Every key returns true.
        if (keyCode == 50 || keyCode == 1) {
            if (this.dialogIndex == 1) {
                this.dialogIndex = 0;
            }
        } else {
            if (keyCode == 56 || keyCode == 6) {
                if (this.dialogIndex != 0) {
                    return true;
                }
                this.dialogIndex = 1;
                return true;
            }
            if (keyCode == 53 || keyCode == 8) {
                if (this.dialogIndex == 0) {
                    this.dialogIndex = 0;
                    this.scriptEngine.jump("Task_C_0");
                    this.game.battleMode = 0;
                    this.dialogOpen = false;
                } else {
                    if (this.dialogIndex == 1) {
                        this.dialogIndex = 0;
                        this.scriptEngine.jump("Task_C_1");
                        this.game.battleMode = 0;
                        this.dialogOpen = false;
                    }
                }
            }
        }
        return true;
    }

    public boolean drawSpeakerBox(Graphics g) {
        // Both rows are centred horizontally and drawn with anchor 0, top-left. The name's top is
        // 11 pixels above centre, with its underline 8 pixels lower. The text row is 20 pixels
        // below centre, with its underline at 29. The returned dialogOpen tells the caller whether
        // the box is still up.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.game.drawFrame(g, (GameCanvas.screenWidth / 2) - 60, (GameCanvas.screenHeight / 2) - 30, 104, 70);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(255, 255, 255);
        g.drawString(this.speakerName, (GameCanvas.screenWidth / 2) - (GameCanvas.font.stringWidth(this.speakerName) / 2), (GameCanvas.screenHeight / 2) - 20 + 9, 0);
        g.drawString(this.speakerLine, (GameCanvas.screenWidth / 2) - (GameCanvas.font.stringWidth(this.speakerLine) / 2), (GameCanvas.screenHeight / 2) - 20 + 40, 0);
        switch (this.dialogIndex) {
            case 0: {
                int x = (GameCanvas.screenWidth / 2) - (GameCanvas.font.stringWidth(this.speakerName) / 2);
                int y = (GameCanvas.screenHeight / 2) - 20 + 17;
                this.game.drawUnderline(g, x, y, GameCanvas.font.stringWidth(this.speakerName));
                break;
            }
            case 1: {
                int x = (GameCanvas.screenWidth / 2) - (GameCanvas.font.stringWidth(this.speakerLine) / 2);
                int y = (GameCanvas.screenHeight / 2) - 20 + 49;
                this.game.drawUnderline(g, x, y, GameCanvas.font.stringWidth(this.speakerLine));
                break;
            }
            default:
                break;
        }
        return this.dialogOpen;
    }

    public boolean loadChapter(int levelId) {
        this.loadMode = 0;
        this.missionId = levelId;
        // Reads record levelId of /mission.dat. If the first string is present, a second string
        // read from the same handle names the task script to load.
        int handle = Device.open("/mission.dat", levelId);
        String result = Device.readString(handle);
        if (result != null) {
            try {
                // Ten listed levels switch on autoMode without loading a map. All others load map
                // levelId, passing 29 as the second argument, and turn autoMode off. Any exception
                // stops the rest of this block and is swallowed.
                if (levelId == 7 || levelId == 39 || levelId == 40 || levelId == 19 || levelId == 20 || levelId == 23 || levelId == 24 || levelId == 29 || levelId == 33 || levelId == 31) {
                    this.game.autoMode = true;
                } else {
                    this.game.mapLoader.load(levelId, 29);
                    this.game.autoMode = false;
                }
                this.game.mapReady = false;
                loadTask(Device.readString(handle));
            } catch (Exception e) {
            }
        }
        // The walk counters are reset even when the record is missing or loading failed.
        this.game.npcs.walkStep = 0;
        this.game.npcs.walkTimer = 0;
        return true;
    }

    public boolean loadItems() {
        int i = 0;
        // Device.count(0) is read again on each pass; item id and amount at index i of list 0 are
        // added to the board.
        while (i < Device.count(0)) {
            this.game.board.addItem(Device.getItem(0, i), Device.getAmount(0, i));
            i++;
        }
        return true;
    }

    public boolean loadSaveSlot(int slot) {
        Device.select(slot);
        int entry = Device.find(slot);
        // Type 2 entries are applied, type 1 entries restore the board, and anything else does
        // nothing; every case finishes the command.
        if (Device.getType(entry) == 2) {
            Device.apply(entry);
            return true;
        }
        if (Device.getType(entry) == 1) {
            Device.restore(this.game.board);
            return true;
        }
        return true;
    }

    public int findFreeSlot(int id) {
        // Returns 0 as soon as any index carries the id, and 1 when none does, including when
        // Device.size() is 0.
        int i = 0;
        while (i < Device.size()) {
            if (Device.getId(i) == id) {
                return 0;
            } else {
                i++;
            }
        }
        return 1;
    }

    public boolean markSlot(int id) {
        Device.setState(id, (byte) 1);
        return true;
    }

    public boolean loadEntry(int slot) {
        this.loadMode = 1;
        int entry = Device.find(slot);
        // mapLoader is reset when the type at index 0 is 0 or 3; the walk counters are zeroed in
        // all cases.
        if (Device.getType(0) == 0 || Device.getType(0) == 3) {
            this.game.mapLoader.reset(true);
        }
        this.game.npcs.walkStep = 0;
        this.game.npcs.walkTimer = 0;
        // A negative entry means nothing to finish. Otherwise, entries in mode 1 are completed and
        // all others are removed.
        if (entry >= 0) {
            if (Device.getType(entry) == 1) {
            }
            if (Device.getMode(entry) == 1) {
                Device.complete(entry);
            } else {
                Device.remove(entry);
            }
        }
        return true;
    }

    public boolean discardSlot(int slot) {
        Device.remove(slot);
        return true;
    }

    public boolean startTask() {
        // Does nothing until startReady is true; it starts true. Task_001 is loaded before the
        // jump to plot_0x1. An exception in either skips the rest of the try, but gameState is
        // still set to 1.
        if (!this.startReady) {
            return false;
        }
        try {
            loadTask("Task_001");
            playScript("plot_0x1");
        } catch (Exception e) {
        }
        GameCanvas.gameState = 1;
        return true;
    }

    public boolean shakeScreen(int length, int type) {
        // While halted, this returns false, so the shake waits for the next tick; otherwise the
        // type is set before the quake starts.
        if (GameCanvas.isHalted()) {
            return false;
        }
        this.game.quakeType = type;
        this.game.startQuake(length);
        return true;
    }

    public boolean noopCheck(int i) {
        return true;
    }

    public boolean setScene(int scene) {
        // Scene 0 places leader, player and companion at fixed pixel points. The companion is
        // placed twice, and the second placement wins: 40 pixels above the player's new spot,
        // (175,160).
        if (scene == 0) {
            this.game.npcs.frozen = true;
            this.game.npcs.following = false;
            this.game.npcs.setAction(this.game.npcs.leaderIndex, 0, 0);
            this.game.npcs.setPosition(this.game.npcs.leaderIndex, 166, 123);
            this.game.npcs.setPosition(this.game.npcs.companionIndex, 175, 158);
            this.game.unit.setPosition(0, 175, 200);
            this.game.unit.setAction(0, 0, 0);
            this.game.npcs.setPosition(this.game.npcs.companionIndex, this.game.unit.getX(0), this.game.unit.getY(0) - 40);
            this.game.npcs.setAction(this.game.npcs.companionIndex, 0, 0);
        } else {
            // Scene 1 resets the camera, places the leader and player, and spawns effect 100 22
            // pixels to the player's right unless battleEnemy is 7.
            if (scene == 1) {
                this.game.npcs.frozen = true;
                this.game.npcs.following = false;
                Camera.reset();
                this.game.npcs.setAction(this.game.npcs.leaderIndex, 0, 0);
                this.game.npcs.setPosition(this.game.npcs.leaderIndex, 300, 121);
                this.game.unit.setAction(0, 0, 0);
                this.game.unit.setPosition(0, 339, 161);
                if (this.game.battleEnemy != 7) {
                    this.game.unit.spawn(this.game.unit.getX(0) + 22, this.game.unit.getY(0), (short) 100, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                }
            }
        }
        // Every scene value, including unknown ones, ends by centring the view on the leader.
        moveCameraToTarget();
        return true;
    }

    public boolean setCameraRow(int value) {
        this.game.npcs.rowOffset = value;
        return true;
    }

    public boolean noopEvent(int i) {
        return true;
    }

    public boolean setFollowing(int value) {
        // 0 starts following with a fresh path (step 0, origin 0,0) and sets gameState to 0. Other
        // values stop following and leave the path as it is.
        if (value == 0) {
            this.game.npcs.following = true;
            GameCanvas.gameState = 0;
            this.game.npcs.pathReset = true;
            this.game.npcs.pathStep = 0;
            this.game.npcs.pathX = 0;
            this.game.npcs.pathY = 0;
        } else {
            this.game.npcs.following = false;
        }
        return true;
    }

    public boolean resetBattleState() {
        // Sets gameState to 1 and restarts the canvas fade as mode 7, direction 0, from step 0
        // with fadeDone cleared.
        GameCanvas.gameState = 1;
        this.game.fadeMode = 7;
        this.game.fadeDirection = 0;
        this.game.fadeDone = false;
        this.game.fadeStep = 0;
        return true;
    }

    public boolean waitFrames(int state, int text) {
        // State and fade fields are written again on every call. The 32nd call (t = 31) finishes
        // and rewinds longTicks.
        GameCanvas.gameState = state;
        this.game.fadeMode = 7;
        this.game.fadeDirection = 0;
        int t = this.longTicks;
        this.longTicks = t + 1;
        if (t > 30) {
            this.longTicks = 0;
            return true;
        }
        return false;
    }

    public boolean waitShortFrames() {
        // Holds fade mode 6, direction 1, while waiting; the 15th call finishes.
        this.game.fadeMode = 6;
        this.game.fadeDirection = 1;
        int t = this.longTicks;
        this.longTicks = t + 1;
        if (t > 13) {
            this.longTicks = 0;
            return true;
        }
        return false;
    }

    public boolean waitAndEnd() {
        // Keeps battleStarting true throughout the wait and sets waitDone when finished;
        // finishBattleWait later clears both.
        this.game.battleStarting = true;
        int t = this.longTicks;
        this.longTicks = t + 1;
        if (t > 13) {
            this.waitDone = true;
            this.longTicks = 0;
            return true;
        }
        return false;
    }

    public boolean waitLong() {
        int t = this.longTicks;
        this.longTicks = t + 1;
        if (t > 13) {
            this.longTicks = 0;
            return true;
        }
        return false;
    }

    public boolean waitIfNotBusy() {
        if (GameCanvas.isHalted()) {
            return false;
        }
        int t = this.longTicks;
        this.longTicks = t + 1;
        if (t > 13) {
            this.longTicks = 0;
            return true;
        }
        return false;
    }

    public boolean waitBattleStart() {
        // battleStage is held at 2 for the whole 15-call wait.
        this.game.battleStage = 2;
        int t = this.longTicks;
        this.longTicks = t + 1;
        if (t > 13) {
            this.longTicks = 0;
            return true;
        }
        return false;
    }

    public boolean finishBattleWait() {
        // This is the shortest wait: with "> 5", the 7th call finishes, moving the canvas from
        // starting to ready and hiding the menu.
        this.game.battleFlag = 2;
        this.game.battleStage = 2;
        int t = this.longTicks;
        this.longTicks = t + 1;
        if (t > 5) {
            this.longTicks = 0;
            this.waitDone = false;
            this.game.battleStarting = false;
            this.game.battleReady = true;
            this.game.menuVisible = false;
            return true;
        }
        return false;
    }

    public boolean playScript(String plot) {
        // Jumps within the loaded script and swallows errors; drawFade also calls this to run the
        // fade's label.
        try {
            this.scriptEngine.jump(plot);
        } catch (Exception e) {
        }
        return true;
    }

    public boolean loadTask(String name) {
        try {
            this.scriptEngine.load(name);
        } catch (Exception e) {
        }
        return true;
    }

    public boolean setFlagSlot(int type, int channel) {
        // Type 0 sets slot channel, type 2 clears it, and type 1 is a test that finishes only
        // while the slot is clear, so the script holds there while it is set. Other types finish
        // without change.
        if (type == 0) {
            this.flagSlots[channel] = 1;
        } else {
            if (type == 1) {
                if (this.flagSlots[channel] == 0) {
                    return true;
                }
                return false;
            }
            if (type == 2) {
                this.flagSlots[channel] = 0;
            }
        }
        return true;
    }

    public boolean showIntro(String text) {
        // The first call hands the text to the panel and returns false. Later calls wait for
        // skipped, which drawIntro sets at the end of the scroll and handleIntroKey sets on key 0.
        // They then play sound 5 if a track is set, reset the intro state and finish.
        if (!this.introShown) {
            this.introShown = true;
            this.skipped = false;
            this.screenTicks = 0;
            this.game.textPanel.clear();
            this.game.textPanel.showText(text, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 30, false, GameCanvas.screenHeight - 30, 16777215);
        } else {
            if (this.skipped) {
                if (this.game.musicTrack != 0) {
                    this.game.playSound(5);
                }
                this.introShown = false;
                this.skipped = false;
                this.screenTicks = 0;
                this.game.textPanel.clear();
                return true;
            }
        }
        return false;
    }

    public void drawIntro(Graphics g) {
        if (GameCanvas.isHalted()) {
            return;
        }
        // Paints the screen black and scrolls the panel. When the scroll reports done, skipped is
        // set and sound 5 plays once, which lets the next showIntro call finish. The hint is
        // centred with anchor 17 (HCENTER | TOP), 25 pixels above the bottom.
        if (this.introShown && !this.skipped) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.game.textPanel.drawScrolling(g, 10, 10, -2, 0, false);
            if (this.game.textPanel.isScrollDone() && !this.skipped) {
                this.skipped = true;
                this.game.playSound(5);
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(255, 255, 255);
            g.drawString("按0键跳过", GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 25, 17);
        }
    }

    public boolean handleIntroKey(int keyCode) {
        if (GameCanvas.isHalted()) {
            return false;
        }
        if (!this.introShown) {
            return false;
        }
        // Key 2 or UP scrolls up, key 8 or DOWN scrolls down, and key 0 (48) skips once. Any key
        // returns true while the intro is showing and the game is not halted.
        if (keyCode == 50 || keyCode == 1) {
            this.game.textPanel.scrollUp();
        } else {
            if (keyCode == 56 || keyCode == 6) {
                this.game.textPanel.scrollDown();
            } else {
                if (keyCode == 48 && !this.skipped) {
                    this.game.textPanel.clear();
                    this.skipped = true;
                    this.game.playSound(5);
                }
            }
        }
        return true;
    }

    public boolean showTitle(String text) {
        // Same two-phase pattern as showBanner, but completion comes from handleTitleKey raising
        // titleDone rather than from a frame count.
        if (!this.titleShown) {
            this.titleShown = true;
            this.titleDone = false;
            this.game.textPanel.clear();
            this.game.textPanel.showText(text, GameCanvas.screenWidth - 20, 50, true, 0, 16777215);
        } else {
            if (this.titleDone) {
                this.titleShown = false;
                this.game.textPanel.clear();
                return true;
            }
        }
        return false;
    }

    public boolean alwaysFalse() {
        return false;
    }

    public boolean noopTrue(int i) {
        return true;
    }

    public boolean noopTrueAlt(int i) {
        return true;
    }

    public boolean setLabelsVisible(int value) {
        // 0 hides the NPC labels and any other value shows them.
        if (value == 0) {
            this.game.npcs.labelsVisible = false;
        } else {
            this.game.npcs.labelsVisible = true;
        }
        return true;
    }

    public void drawTitle(Graphics g) {
        if (this.titleShown && !this.titleDone) {
            this.game.drawFrame(g, 0, 0, GameCanvas.screenWidth - 16, 48);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.game.textPanel.drawText(g, 10, 10);
            // The portrait is drawn at the right edge, at screenWidth minus half the sheet width,
            // because drawPortrait shows only a half-width window.
            drawPortrait(g, GameCanvas.screenWidth - (this.game.speakerImage.getWidth() / 2), 42);
        }
    }

    public boolean showMessage(int side, int unit, String text, int avatar, int enable) {
        // The first call records the player position, drops any images, stores the speaker details
        // and shows the text. For side 0 or 2 with enable above 0, pickedFlag is also raised.
        if (!this.active) {
            this.savedX = this.game.unit.getX(0);
            this.savedY = this.game.unit.getY(0);
            this.active = true;
            this.closeReq = false;
            if (this.portraitImage != null) {
                this.portraitImage = null;
            }
            if (this.backgroundImage != null) {
                this.backgroundImage = null;
            }
            this.messageAvatar = avatar;
            this.actorSide = side;
            this.messageUnit = (byte) unit;
            this.game.textPanel.clear();
            this.game.textPanel.showText(text, GameCanvas.screenWidth - 20, 50, true, 0, 16777215);
            if (side == 0) {
                if (enable > 0) {
                    if (!this.pickedFlag) {
                        this.pickedFlag = true;
                    }
                }
            } else {
                if (side == 2 && enable > 0) {
                    if (!this.pickedFlag) {
                        this.pickedFlag = true;
                    }
                }
            }
        } else {
            // The closing call comes only after handleMessageKey has set closeReq. With enable
            // above 0, it clears pickedFlag and re-enables the prompt effect, then resets the
            // message state and finishes.
            if (this.closeReq) {
                if (enable > 0) {
                    this.pickedFlag = false;
                    this.game.effects.setEnabled(this.game.effects.promptIndex, true);
                }
                this.game.textPanel.clear();
                this.closeReq = false;
                this.active = false;
                if (this.portraitImage != null) {
                    this.portraitImage = null;
                }
                if (this.backgroundImage != null) {
                    this.backgroundImage = null;
                }
                return true;
            }
        }
        return false;
    }

    public void drawPortrait(Graphics g, int x, int y) {
        // speakerImage holds two frames side by side, and the clip shows one half-width window.
        // Phases 0–4 draw the left frame, and phases 5–7 shift the image left by half its width to
        // show the right frame. Over 8 calls, the first frame shows for 5 and the second for 3.
        switch (this.portraitPhase) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                g.setClip(x, y, this.game.speakerImage.getWidth() / 2, this.game.speakerImage.getHeight());
                g.drawImage(this.game.speakerImage, x, y, 0);
                drawFace(g, this.faceIndex, x + 5, y + 4);
                break;
            case 5:
            case 6:
            case 7:
                g.setClip(x, y, this.game.speakerImage.getWidth() / 2, this.game.speakerImage.getHeight());
                g.drawImage(this.game.speakerImage, x - (this.game.speakerImage.getWidth() / 2), y, 0);
                drawFace(g, this.faceIndex, x + 6, y + 4);
                break;
            default:
                break;
        }
        this.portraitPhase++;
        if (this.portraitPhase > 7) {
            this.portraitPhase = 0;
        }
    }

    public void drawCornerPortrait(Graphics g, int x, int y) {
        switch (this.portraitPhase) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                g.setClip(x, y, this.game.speakerImage.getWidth() / 2, this.game.speakerImage.getHeight());
                g.drawImage(this.game.speakerImage, x, y, 0);
                // The face is drawn at fixed bottom-right screen coordinates rather than at x and
                // y, and always uses face frame 0. In phases 5–7 it sits one pixel further right.
                drawFace(g, 0, (GameCanvas.screenWidth - (this.game.speakerImage.getWidth() / 3)) - 1, (GameCanvas.screenHeight - this.game.speakerImage.getHeight()) + 4);
                break;
            case 5:
            case 6:
            case 7:
                g.setClip(x, y, this.game.speakerImage.getWidth() / 2, this.game.speakerImage.getHeight());
                g.drawImage(this.game.speakerImage, x - (this.game.speakerImage.getWidth() / 2), y, 0);
                drawFace(g, 0, GameCanvas.screenWidth - (this.game.speakerImage.getWidth() / 3), (GameCanvas.screenHeight - this.game.speakerImage.getHeight()) + 4);
                break;
            default:
                break;
        }
        this.portraitPhase++;
        if (this.portraitPhase > 7) {
            this.portraitPhase = 0;
        }
    }

    // The face sheet holds 12 frames side by side.
    public void drawFace(Graphics g, int frame, int x, int y) {
        // With a 240-pixel-wide sheet, each face is 20 pixels wide, so frame 3 draws the sheet at
        // x - 60 and the 20-pixel clip leaves only that face visible.
        g.setClip(x, y, this.game.iconSheets[1].getWidth() / 12, this.game.iconSheets[1].getHeight());
        g.drawImage(this.game.iconSheets[1], x - ((this.game.iconSheets[1].getWidth() / 12) * frame), y, 0);
    }

    public void drawMessage(Graphics g) {
        // Drawing stops as soon as closeReq is set, before the next showMessage call has cleaned
        // up.
        if (!this.active || this.closeReq) {
            return;
        }
        this.game.drawFrame(g, 0, GameCanvas.screenHeight - 64, GameCanvas.screenWidth - 16, 48);
        drawPortrait(g, GameCanvas.screenWidth - (this.game.speakerImage.getWidth() / 2), GameCanvas.screenHeight - this.game.speakerImage.getHeight());
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.game.textPanel.drawText(g, 10, GameCanvas.screenHeight - 50);
    }

    public boolean handleTitleKey(int keyCode) {
        if (GameCanvas.isHalted()) {
            return false;
        }
        if (!this.titleShown) {
            return false;
        }
        // Key 0 pages the text and sets titleDone when nextPage reports true, but returns false
        // either way; key -7 ends the title at once and returns true.
        if (keyCode == 48) {
            if (this.game.textPanel.nextPage()) {
                this.titleDone = true;
                return false;
            }
            return false;
        }
        if (keyCode == -7) {
            this.titleDone = true;
            return true;
        }
        return false;
    }

    public boolean handleMessageKey(int keyCode) {
        if (!this.active) {
            return false;
        }
        // Key 0 re-enables the prompt effect if it is off and pages the text, requesting close
        // when nextPage reports true. Key -7 requests close at once and drops both images. Both
        // keys return true; other keys return false.
        if (keyCode == 48) {
            if (!this.game.effects.isEnabled(this.game.effects.promptIndex)) {
                this.game.effects.setEnabled(this.game.effects.promptIndex, true);
            }
            if (this.game.textPanel.nextPage()) {
                this.closeReq = true;
            }
            return true;
        }
        if (keyCode == -7) {
            this.closeReq = true;
            if (this.backgroundImage != null) {
                this.backgroundImage = null;
            }
            if (this.portraitImage != null) {
                this.portraitImage = null;
                return true;
            }
            return true;
        }
        return false;
    }

    public boolean noopGoto(int i) {
        return true;
    }

    public boolean startBattle(int enemyType, int terrain) {
        // Stores the enemy as a short and the terrain as a byte in battleMode, then switches the
        // canvas to state 3.
        this.game.battleEnemy = (short) enemyType;
        this.game.battleMode = (byte) terrain;
        GameCanvas.setState((byte) 3);
        return true;
    }

    private Entity getLayer(int kind) {
        // Only kinds 0, 1 and 2 map to a layer. Callers handle kind 5, the player units,
        // themselves, and any other kind yields null.
        switch (kind) {
            case 0:
                return this.game.scenery;
            case 1:
                return this.game.npcs;
            case 2:
                return this.game.enemies;
            default:
                return null;
        }
    }

    public boolean moveUnit(int kind, int height, int animIndex) {
        // battleStage is zeroed on every call. animIndex 0 spawns effect 215 at the speaker NPC.
        // Values 1–4 switch the player from action 9 or 6 to 12, 15, 18 or 21, with 6 queued
        // after. The command always finishes at once.
        this.game.battleStage = 0;
        if (animIndex == 0) {
            this.game.npcs.spawn(this.game.npcs.getX(this.game.npcs.speakerIndex), this.game.npcs.getY(this.game.npcs.speakerIndex), (short) 215, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
            this.moveDone = true;
        } else {
            if (animIndex == 1) {
                if (this.game.unit.getAction(0) == 9 || this.game.unit.getAction(0) == 6) {
                    this.game.unit.setAction(0, 12, 0);
                    this.game.unit.setNextAction(0, (byte) 6);
                }
            } else {
                if (animIndex == 2) {
                    if (this.game.unit.getAction(0) == 9 || this.game.unit.getAction(0) == 6) {
                        this.game.unit.setAction(0, 15, 0);
                        this.game.unit.setNextAction(0, (byte) 6);
                    }
                } else {
                    if (animIndex == 3) {
                        if (this.game.unit.getAction(0) == 9 || this.game.unit.getAction(0) == 6) {
                            this.game.unit.setAction(0, 18, 0);
                            this.game.unit.setNextAction(0, (byte) 6);
                        }
                    } else {
                        if (animIndex == 4) {
                            if (this.game.unit.getAction(0) == 9 || this.game.unit.getAction(0) == 6) {
                                this.game.unit.setAction(0, 21, 0);
                                this.game.unit.setNextAction(0, (byte) 6);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    public boolean moveUnitToTile(int unitType, int targetIndex, int column, int row) {
        // Tiles become pixels by multiplying: column 3, row 5 with tileSize 16 gives (48,80). Kind
        // 5 treats targetIndex as a slot index, and other kinds look the id up with indexOf.
        int x = column * GameCanvas.tileSize;
        int y = row * GameCanvas.tileSize;
        if (unitType == 5) {
            this.game.unit.setPosition(targetIndex, x, y);
            return true;
        }
        Entity layer = getLayer(unitType);
        layer.setPosition(layer.indexOf((short) targetIndex), x, y);
        return true;
    }

    public boolean setUnitAction(int kind, int targetId, int action, int mode) {
        // Mode 0 ignores kind and action: it sets action 40 on player-layer slot targetId, and
        // only when battleStage is 2. Other modes set the action on the chosen layer, by slot for
        // kind 5 and by id otherwise.
        if (mode == 0) {
            if (this.game.battleStage == 2) {
                this.game.unit.setAction(targetId, 40, 0);
            }
            return true;
        }
        switch (kind) {
            case 5:
                this.game.unit.setAction(targetId, action, 0);
                break;
            default:
                Entity layer = getLayer(kind);
                layer.setAction(layer.indexOf((short) targetId), action, 0);
                break;
        }
        return true;
    }

    public boolean walkToColumn(int unitType, int targetId, int column, int moveAnim, int idleAnim) {
        int index = 0;
        // For kind 5, id 0 is used as slot 0 directly and other ids are looked up. The current
        // column is x divided by tileSize, so x = 47 with tileSize 16 counts as column 2.
        if (unitType == 5) {
            if (targetId != 0) {
                index = this.game.unit.indexOf((short) targetId);
            }
            int current = this.game.unit.getX(index) / GameCanvas.tileSize;
            return stepHorizontal(this.game.unit, index, moveAnim, idleAnim, current, column);
        }
        Entity layer = getLayer(unitType);
        int found = layer.indexOf((short) targetId);
        return stepHorizontal(layer, found, moveAnim, idleAnim, layer.getX(found) / GameCanvas.tileSize, column);
    }

    public boolean walkToRow(int kind, int characterId, int row, int upAnim, int downAnim, int upIdle, int downIdle) {
        // Kind 5 uses characterId as the slot index without a lookup; other kinds go through
        // indexOf.
        if (kind == 5) {
            int current = this.game.unit.getY(characterId) / GameCanvas.tileSize;
            return stepVertical(this.game.unit, characterId, upAnim, downAnim, upIdle, downIdle, current, row);
        }
        Entity layer = getLayer(kind);
        int found = layer.indexOf((short) characterId);
        return stepVertical(layer, found, upAnim, downAnim, upIdle, downIdle, layer.getY(found) / GameCanvas.tileSize, row);
    }

    // Walks one step towards the target column; true once it is reached.
    private boolean stepHorizontal(Entity entity, int index, int moveAnim, int idleAnim, int current, int target) {
        // Never moves the entity; it only sets facing and the move action each tick, then switches
        // to idleAnim when the tile column matches. Facing is true when the target lies at a
        // smaller column and false otherwise. Halted ticks return false.
        if (GameCanvas.isHalted()) {
            return false;
        }
        if (current > target) {
            entity.setFacing(index, true);
            if (entity.getAction(index) != moveAnim) {
                entity.setAction(index, moveAnim, 0);
            }
            return false;
        }
        if (current >= target) {
            entity.setAction(index, idleAnim, 0);
            return true;
        }
        entity.setFacing(index, false);
        if (entity.getAction(index) == moveAnim) {
            return false;
        }
        entity.setAction(index, moveAnim, 0);
        return false;
    }

    // Walks one step towards the target row; true once it is reached.
    private boolean stepVertical(Entity entity, int index, int upAnim, int downAnim, int upIdle, int downIdle, int current, int target) {
        // Facing is forced false on every call. On arrival, the idle pose follows the action in
        // progress: upAnim becomes upIdle, downAnim becomes downIdle, and any other action is
        // kept. Unlike stepHorizontal, there is no halt check.
        entity.setFacing(index, false);
        if (current > target) {
            if (entity.getAction(index) == upAnim) {
                return false;
            }
            entity.setAction(index, upAnim, 0);
            return false;
        }
        if (current >= target) {
            if (entity.getAction(index) == upAnim) {
                entity.setAction(index, upIdle, 0);
                return true;
            }
            if (entity.getAction(index) == downAnim) {
                entity.setAction(index, downIdle, 0);
                return true;
            }
            return true;
        }
        if (entity.getAction(index) == downAnim) {
            return false;
        }
        entity.setAction(index, downAnim, 0);
        return false;
    }

    public boolean tickCounter(int limit) {
        // Pre-increment means that with limit 3, the 4th call returns true and rewinds the
        // counter.
        this.counterTicks++;
        if (this.counterTicks > limit) {
            this.counterTicks = 0;
            return true;
        }
        return false;
    }

    public boolean setUnitFacing(int kind, int index, int value) {
        // A value of 0 means facing true. Kind 5 uses index as a slot index, and other kinds look
        // it up as an id.
        boolean facing = value == 0;
        switch (kind) {
            case 5:
                this.game.unit.setFacing(index, facing);
                return true;
            default:
                Entity layer = getLayer(kind);
                layer.setFacing(layer.indexOf((short) index), facing);
                return true;
        }
    }

    public boolean centerCamera(int targetX, int targetY, int speed) {
        // Example: tile (10,8) with tileSize 16 on a 176×208 screen gives pixel (160,128), so the
        // wanted camera origin is (160-88, 128-104) = (72,24).
        int pixelX = targetX * GameCanvas.tileSize;
        int pixelY = targetY * GameCanvas.tileSize;
        int cameraX = pixelX - (GameCanvas.screenWidth / 2);
        int cameraY = pixelY - (GameCanvas.screenHeight / 2);
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        // The map-edge clamp runs after the zero clamp, so on a map narrower than the screen the
        // origin ends negative; a map 160 wide on a 176 screen gives -16.
        if (cameraX + GameCanvas.screenWidth > Offsets.getMapWidth()) {
            cameraX = Offsets.getMapWidth() - GameCanvas.screenWidth;
        }
        if (cameraY + GameCanvas.screenHeight > Offsets.getMapHeight()) {
            cameraY = Offsets.getMapHeight() - GameCanvas.screenHeight;
        }
        // Speed is signed toward the target and zeroed once within speed pixels. A camera at 60
        // heading for 72 with speed 4 moves at +4.
        if (Camera.getX() != cameraX) {
            if (Camera.getX() > cameraX) {
                Camera.setSpeedX(-speed);
            } else {
                if (Camera.getX() < cameraX) {
                    Camera.setSpeedX(speed);
                }
            }
        }
        if (Math.abs(Camera.getX() - cameraX) <= speed) {
            Camera.setSpeedX(0);
        }
        if (Camera.getY() != cameraY) {
            if (Camera.getY() > cameraY) {
                Camera.setSpeedY(-speed);
            } else {
                if (Camera.getY() < cameraY) {
                    Camera.setSpeedY(speed);
                }
            }
        }
        if (Math.abs(Camera.getY() - cameraY) <= speed) {
            Camera.setSpeedY(0);
        }
        Camera.update();
        // Finishes only when both axes are within speed after the update; it then snaps exactly
        // onto the target and stops both speeds.
        if (Math.abs(Camera.getX() - cameraX) > speed || Math.abs(Camera.getY() - cameraY) > speed) {
            return false;
        }
        Camera.setSpeedX(0);
        Camera.setSpeedY(0);
        Camera.setCameraPosition(cameraX, cameraY);
        Camera.update();
        return true;
    }

    private boolean startFade(int red, int green, int blue, String script) {
        // The first call sets up the fade and returns false. Later calls finish only when drawFade
        // has reached phase 3 and brought the level to 0, and then clear fadeActive.
        if (!this.fadeActive) {
            this.fadeActive = true;
            // A script string ending in "null", in any letter case, means no script, so phase 1
            // skips straight to the fade-out.
            if (script.toLowerCase().endsWith("null")) {
                this.fadeScript = "";
            } else {
                this.fadeScript = script;
            }
            this.fadePhase = 0;
            this.fadeRed = (short) red;
            this.fadeGreen = (short) green;
            this.fadeBlue = (short) blue;
            // fadeScriptDone is cleared here so a finishFadeScript left over from an earlier fade cannot cut
            // phase 2 short.
            this.fadeScriptDone = false;
            return false;
        }
        if (!this.fadeActive || this.fadePhase != 3 || this.fadeLevel != 0) {
            return false;
        }
        this.fadeActive = false;
        return true;
    }

    private boolean finishFadeScript() {
        // Command 29 calls this; drawFade reads the flag in phase 2 to start the fade-out.
        this.fadeScriptDone = true;
        return true;
    }

    // Fades to the chosen colour, runs the optional script, then fades back.
    public void drawFade(Graphics g) {
        if (this.fadeActive) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(this.fadeRed, this.fadeGreen, this.fadeBlue);
            // Phase 0 raises fadeLevel by 10 each frame; starting from 0 it reaches 260 after 26
            // frames and moves to phase 1. Phase 1 goes straight to phase 3 when there is no
            // script. Otherwise it jumps to the script and waits in phase 2 until finishFadeScript
            // (command 29). Phase 3 lowers the level by 10 each frame until it is clamped at 0,
            // which is the point startFade waits for.
            switch (this.fadePhase) {
                case 0:
                    MediaHelper.fillAlphaRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, this.fadeLevel);
                    this.fadeLevel = (short) (this.fadeLevel + 10);
                    if (this.fadeLevel >= 255) {
                        this.fadePhase = 1;
                        return;
                    }
                    return;
                case 1:
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (this.fadeScript.length() == 0) {
                        this.fadePhase = 3;
                        return;
                    } else {
                        playScript(this.fadeScript);
                        this.fadePhase = 2;
                        return;
                    }
                case 2:
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (this.fadeScriptDone) {
                        this.fadePhase = 3;
                        return;
                    }
                    return;
                case 3:
                    // Phase 3 begins at level 260, so its first two frames (260 and 250) also get
                    // a solid fill before alpha alone is used.
                    if (this.fadeLevel > 240) {
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    MediaHelper.fillAlphaRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, this.fadeLevel);
                    this.fadeLevel = (short) (this.fadeLevel - 10);
                    if (this.fadeLevel <= 0) {
                        this.fadeLevel = 0;
                        return;
                    }
                    return;
                default:
                    break;
            }
        }
    }

    public void release() {
        // Skipped while halted. Otherwise it releases the engine and drops the canvas reference,
        // after which methods that use game must not be called.
        if (GameCanvas.isHalted()) {
            return;
        }
        this.scriptEngine.release();
        this.game = null;
    }

    public int getValue(int id) {
        // Returns 0 for every id.
        return 0;
    }

    public boolean setGameState(int state) {
        GameCanvas.gameState = state;
        return true;
    }

    public QuestScript(GameCanvas game) {
        // The engine is given this handler and switched off at creation, so no command runs until
        // it is enabled.
        this.scriptEngine = new ScriptEngine(this, false, 10, 10, 10);
        this.game = game;
        this.random = new Random();
        this.scriptEngine.setEnabled(false);
    }

    // Runs the script command with the given id; false keeps the script waiting on it.
    public boolean executeCommand(int id) {
        // nextScript starts true, so ids with no case always advance; so do 108 and 111, whose
        // results are not stored.
        boolean nextScript = true;
        switch (id) {
            case 0:
                // Arguments are fetched by position: getInt(n), getString(n) and getLabel(n)
                // follow each method's parameter order.
                nextScript = showIntro(this.scriptEngine.getString(0));
                break;
            case 1:
                nextScript = showTitle(this.scriptEngine.getString(0));
                break;
            case 5:
                nextScript = showMessage(this.scriptEngine.getInt(0), this.scriptEngine.getInt(1), this.scriptEngine.getString(2), this.scriptEngine.getInt(3), this.scriptEngine.getInt(4));
                break;
            case 6:
                nextScript = walkToRow(this.scriptEngine.getInt(0), this.scriptEngine.getInt(1), this.scriptEngine.getInt(2), this.scriptEngine.getInt(3), this.scriptEngine.getInt(4), this.scriptEngine.getInt(5), this.scriptEngine.getInt(6));
                break;
            case 7:
                nextScript = setGameState(this.scriptEngine.getInt(0));
                break;
            case 8:
                nextScript = startBattle(this.scriptEngine.getInt(0), this.scriptEngine.getInt(1));
                break;
            case 9:
                nextScript = centerCamera(this.scriptEngine.getInt(0), this.scriptEngine.getInt(1), this.scriptEngine.getInt(2));
                break;
            case 10:
                nextScript = endScript();
                break;
            case 11:
                nextScript = walkToColumn(this.scriptEngine.getInt(0), this.scriptEngine.getInt(1), this.scriptEngine.getInt(2), this.scriptEngine.getInt(3), this.scriptEngine.getInt(4));
                break;
            case 13:
                nextScript = playScript(this.scriptEngine.getLabel(0));
                break;
            case 14:
                nextScript = setFlagSlot(this.scriptEngine.getInt(0), this.scriptEngine.getInt(1));
                break;
            case 16:
                nextScript = moveUnit(this.scriptEngine.getInt(0), this.scriptEngine.getInt(1), this.scriptEngine.getInt(2));
                break;
            case 17:
                nextScript = noopGoto(this.scriptEngine.getInt(0));
                break;
            case 18:
                nextScript = noopTrue(this.scriptEngine.getInt(0));
                break;
            case 19:
                nextScript = noopEvent(this.scriptEngine.getInt(0));
                break;
            case 20:
                nextScript = setLabelsVisible(this.scriptEngine.getInt(0));
                break;
            case 21:
                nextScript = waitFrames(this.scriptEngine.getInt(0), this.scriptEngine.getInt(1));
                break;
            case 23:
                nextScript = noopTrueAlt(this.scriptEngine.getInt(0));
                break;
            case 24:
                nextScript = setFollowing(this.scriptEngine.getInt(0));
                break;
            case 25:
                nextScript = setCameraRow(this.scriptEngine.getInt(0));
                break;
            case 27:
                nextScript = setScene(this.scriptEngine.getInt(0));
                break;
            case 28:
                nextScript = startFade(this.scriptEngine.getInt(0), this.scriptEngine.getInt(1), this.scriptEngine.getInt(2), this.scriptEngine.getString(3));
                break;
            case 29:
                nextScript = finishFadeScript();
                break;
            case 30:
                nextScript = noopCheck(this.scriptEngine.getInt(0));
                break;
            case 31:
                nextScript = shakeScreen(this.scriptEngine.getInt(0), this.scriptEngine.getInt(1));
                break;
            case 32:
                nextScript = startTask();
                break;
            case 33:
                nextScript = loadChapter(this.scriptEngine.getInt(0));
                break;
            case 34:
                nextScript = loadSaveSlot(this.scriptEngine.getInt(0));
                break;
            case 35:
                nextScript = loadEntry(this.scriptEngine.getInt(0));
                break;
            case 37:
                nextScript = setSpeaker(this.scriptEngine.getString(0), this.scriptEngine.getString(1));
                break;
            case 38:
                nextScript = markSelection(this.scriptEngine.getInt(0));
                break;
            case 39:
                nextScript = resetBattleState();
                break;
            case 40:
                nextScript = jumpTo(this.scriptEngine.getLabel(0));
                break;
            case 41:
                nextScript = waitShortFrames();
                break;
            case 42:
                nextScript = waitAndEnd();
                break;
            case 43:
                nextScript = waitLong();
                break;
            case 44:
                nextScript = waitIfNotBusy();
                break;
            case 45:
                nextScript = waitBattleStart();
                break;
            case 46:
                nextScript = finishBattleWait();
                break;
            case 48:
                nextScript = loadAndJump(this.scriptEngine.getString(0), this.scriptEngine.getString(1));
                break;
            case 49:
                nextScript = setBattleMode(this.scriptEngine.getInt(0));
                break;
            case 50:
                nextScript = placeAtDoor(this.scriptEngine.getInt(0));
                break;
            case 51:
                nextScript = setGuardMode(this.scriptEngine.getInt(0));
                break;
            case 52:
                nextScript = setSlotIndex(this.scriptEngine.getInt(0));
                break;
            case 53:
                nextScript = setCountdown(this.scriptEngine.getInt(0));
                break;
            case 54:
                nextScript = setCodeValue(this.scriptEngine.getInt(0));
                break;
            case 55:
                nextScript = setFlagX(this.scriptEngine.getInt(0));
                break;
            case 56:
                nextScript = setMusicTrack(this.scriptEngine.getInt(0));
                break;
            case 57:
                nextScript = loadScript(this.scriptEngine.getString(0));
                break;
            case 58:
                nextScript = setMusic(this.scriptEngine.getInt(0));
                break;
            case 60:
                nextScript = setFlag(this.scriptEngine.getInt(0));
                break;
            case 61:
                nextScript = setEventFlag(this.scriptEngine.getInt(0));
                break;
            case 62:
                nextScript = faceRightDelayed();
                break;
            case 63:
                nextScript = faceLeftDelayed();
                break;
            case 64:
                nextScript = resetPlayerDelayed();
                break;
            case 65:
                nextScript = waitShort();
                break;
            case 66:
                nextScript = markLeave();
                break;
            case 67:
                nextScript = checkReady();
                break;
            case 68:
                nextScript = waitMedium();
                break;
            case 69:
                nextScript = acceptValue(this.scriptEngine.getInt(0));
                break;
            case 70:
                nextScript = waitBrief();
                break;
            case 71:
                nextScript = advancePlayerAnimation();
                break;
            case 72:
                nextScript = waitDelay();
                break;
            case 73:
                nextScript = castSkillFirst();
                break;
            case 74:
                nextScript = waitPause();
                break;
            case 75:
                nextScript = castSkillSecond();
                break;
            case 76:
                nextScript = showBanner(this.scriptEngine.getString(0), this.scriptEngine.getInt(1));
                break;
            case 78:
                nextScript = waitIdle();
                break;
            case 79:
                nextScript = castSkillThird();
                break;
            case 80:
                nextScript = setPlayerControl(this.scriptEngine.getInt(0));
                break;
            case 81:
                nextScript = placeMarker();
                break;
            case 82:
                nextScript = waitForTarget();
                break;
            case 83:
                nextScript = runTimedSequence(this.scriptEngine.getInt(0));
                break;
            case 85:
                nextScript = completeBattle();
                break;
            case 86:
                nextScript = noop();
                break;
            case 87:
                nextScript = setStepReady();
                break;
            case 88:
                nextScript = moveUnitToTile(this.scriptEngine.getInt(0), this.scriptEngine.getInt(1), this.scriptEngine.getInt(2), this.scriptEngine.getInt(3));
                break;
            case 89:
                nextScript = setUnitAction(this.scriptEngine.getInt(0), this.scriptEngine.getInt(1), this.scriptEngine.getInt(2), this.scriptEngine.getInt(3));
                break;
            case 91:
                nextScript = endMission();
                break;
            case 92:
                nextScript = setLeaveFlag();
                break;
            case 93:
                nextScript = markSceneB();
                break;
            case 94:
                nextScript = setPhaseOne();
                break;
            case 95:
                nextScript = markSceneA();
                break;
            case 96:
                nextScript = startBattleIntro();
                break;
            case 97:
                nextScript = hideBattleIntro();
                break;
            case 98:
                nextScript = setTalkMode(this.scriptEngine.getInt(0));
                break;
            case 99:
                nextScript = moveCameraToTarget();
                break;
            case 100:
                nextScript = showOverlayPortrait(this.scriptEngine.getInt(0));
                break;
            case 101:
                nextScript = hideOverlayPortrait();
                break;
            case 102:
                nextScript = resetFollow();
                break;
            case 104:
                nextScript = hideMarker();
                break;
            case 106:
                nextScript = showSelectionMarker();
                break;
            case 107:
                nextScript = clearFollowTarget();
                break;
            case 108:
                setStepDone();
                break;
            case 109:
                nextScript = enableAutoMode();
                break;
            case 110:
                nextScript = isGameReady();
                break;
            case 111:
                resetGame();
                break;
        }
        return nextScript;
    }

    static {
        // Each of the 15 entries starts at -1, so the 1 written by setFlag can be told apart from
        // a flag never set.
        byte[] initialFlags = new byte[15];
        initialFlags[0] = -1;
        initialFlags[1] = -1;
        initialFlags[2] = -1;
        initialFlags[3] = -1;
        initialFlags[4] = -1;
        initialFlags[5] = -1;
        initialFlags[6] = -1;
        initialFlags[7] = -1;
        initialFlags[8] = -1;
        initialFlags[9] = -1;
        initialFlags[10] = -1;
        initialFlags[11] = -1;
        initialFlags[12] = -1;
        initialFlags[13] = -1;
        initialFlags[14] = -1;
        flags = initialFlags;
        globalFlag = false;
    }

    {
        // Both slots start clear, so a setFlagSlot type 1 test passes until a type 0 call sets the
        // slot.
        int[] slots = new int[2];
        slots[0] = 0;
        slots[1] = 0;
        this.flagSlots = slots;
    }
}
