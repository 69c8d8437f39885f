/*
 * Runs an Entity whose cell 0 is steered by keys, along with the cells it spawns and a round
 * economy kept in static fields. handleInput() and handleRelease() send direction keys to
 * queueSelection()/clearSelection(), or to handleShiftMenu()/releaseShiftMenu() when
 * game.inputMode is 2. Other keys go to spendOnUnit(), which pays from funds only when tryAction()
 * accepts the unit id. onEvent() reacts to cell events: it advances cell 0's action chains, or it
 * resolves a kind-215 prompt, which may call chooseMove() to spawn a kind-100 cell that
 * processCell() then records. processCell() applies stage transitions, moves cells through the
 * static collision helpers, posts place messages and times rally spawns, while scrollView() steers
 * the Camera and nextRound() scales the static round values shared by every instance.
 */
package unnamed;

import engine.system.storage.Device;
import engine.core.Entity;
import engine.core.Offsets;
import engine.world.Camera;

/**
 * Every cell operation goes through the Entity accessors by index. The static fields below are
 * shared by all instances, so nextRound() and spendOnUnit() change the same round and funds values
 * for every GameUnit.
 */
public class GameUnit extends Entity {

    // ── Game reference ───────────────────────────
    GameCanvas game;

    int[] tileCache;

    public int level = 1;

    // ── Cursor ───────────────────────────────────
    // Refreshed from the processed cell on every processCell() call.
    public static int cursorX;
    public static int cursorY;
    public static int cursorWidth;
    public static int cursorHeight;

    public int turnCount = 0;
    public int pendingMoves = 0;

    // ── Round ────────────────────────────────────
    // Increments each time nextRound() is called.
    public static int round = 1;
    /**
     * Evaluated once per instance from the static round at construction. With round 1 the product
     * term is 0, so the result is (0 + 60) + 60 = 120. nextRound() then adds to it, for example
     * 180 when round becomes 2, which gives 300.
     */
    public int baseCost = (((round - 1) * (round - 1) + 60) / 2 * (round - 1) * 2 + 60) + 60;
    // Reset to 0 by nextRound().
    public static int roundTimer = 0;
    /**
     * Uses the same formula as baseCost, so it is 120 when built in round 1. nextRound() leaves
     * this value unchanged.
     */
    public int baseLimit = (((round - 1) * (round - 1) + 60) / 2 * (round - 1) * 2 + 60) + 60;
    public int retryCount = 3;

    // Grows by a tenth each round.
    public static int baseBudget = 1000000;
    /**
     * nextRound() resets this to the grown baseBudget, so 1000000 becomes 1100000 after one round.
     * Integer division drops any remainder of the tenth.
     */
    public static int budget = 1000000;

    public boolean paused = false;

    // ── Funds ────────────────────────────────────
    // Spent on units in spendOnUnit(); grows by a tenth each round.
    public static int baseFunds = 500;
    /**
     * Spendable funds. nextRound() refills them to baseFunds (500, then 550, then 605), and
     * spendOnUnit() floors them at 0 after every charge.
     */
    public static int funds = 500;
    /**
     * nextRound() adds 3 to the first three entries only, so after one round they read 303 and the
     * fourth stays at 300.
     */
    public static int[] unitCosts = {300, 300, 300, 300};

    public static int selectionIndex = 0;

    // Grows by 10 each round.
    public static int gridSpacing = 20;

    public static int lastFrame;

    /**
     * nextRound() raises gapY by one per round and does not touch gapX.
     */
    public static int gapX = 10;
    public static int gapY = 10;

    /**
     * nextRound() adds one, so this is 31 after the first round.
     */
    public static int levelLimit = 30;

    public int moveStep = 0;

    // ── Wave ─────────────────────────────────────
    // Increments each time nextRound() is called.
    public static int wave = 0;

    // ── Stats ────────────────────────────────────
    public static int killCount;
    public static int lossCount;
    public static int hitCount;
    public static int missCount;

    public final int gridOrigin = 0;
    public final int cellWidth = 20;
    public final int cellHeight = 20;
    public final int halfCellWidth = 10;
    public final int halfCellHeight = 10;

    public boolean fireHeld = false;
    public boolean dragging = false;
    public boolean pendingTurn = false;
    public boolean inMenu = false;
    public boolean hasTarget = false;
    public boolean confirmed = false;

    public int selected = 0;

    final int startIndex = 0;

    // Index of the last processed cell of kind 100; -1 before the first, so no index is handled.
    int queuedCell = -1;

    // Set when the main object is handled while the UI is ready.
    boolean attacking = false;

    byte phaseA = 0;
    byte phaseB = 0;
    byte phaseC = 0;
    int stepIndex = 0;
    // Tile ids treated as blocked by the collision checks.
    int[] blockedTiles = new int[]{1};
    int[] enemyBlockedTiles = new int[]{4};
    /**
     * Used instead of blockedTiles in stage 12 while subState is 1.
     */
    int[] stage12BlockedTiles = new int[]{3, 1};
    // Distance from the unit at which chooseMove() spawns.
    int reach = 20;

    // ── Navigation ───────────────────────────────
    // Position recorded before each movement step.
    int lastX;
    int lastY;
    // While true, processCell() skips the stage transition checks.
    boolean frozen = false;
    /**
     * processCell() sets this when stage 6 or 11 holds cell 0 at a fixed point. While it is true,
     * a transition tile refreshes the UI and sets endTurnFlag instead of changing stage.
     */
    boolean showingDialog = false;
    /**
     * Set together with ui.refreshNeeded when showingDialog makes processCell() skip a stage
     * change.
     */
    boolean endTurnFlag = false;

    boolean flagA = false;
    boolean flagB = false;
    // While true, processCell() does not apply a stage transition.
    boolean suppressTransition = false;
    /**
     * Set to 1 the first time stage 11 lets cell 0 through while ui.kind is 13. After that, the
     * same tile holds cell 0 in place instead.
     */
    byte stateA = 0;
    /**
     * Set to 1 by the fourth rally spawn in processCell().
     */
    byte rallyDone = 0;
    int counterA = 0;

    // ── Camera ───────────────────────────────────
    // Screen position and size of the followed cell, computed in scrollView().
    int adjustedX = 0;
    int adjustedY = 0;
    int targetWidth = 0;
    int targetHeight = 0;
    // Camera step for the current scrollView() call.
    int clampX = 0;
    int clampY = 0;
    /**
     * Index of the cell that scrollView() follows; it is 0 by default.
     */
    byte targetCell = 0;
    // Step used when the cell does not move, and the cap for the step.
    byte minClamp = 8;
    /**
     * Worked case: a step of 15 stays 15, while a step of 16 or 20 is replaced by maxClamp - 2 =
     * 14.
     */
    byte maxClamp = 16;

    int counterB = 0;
    // Added to the round by nextRound(), then reset.
    public int roundBonus = 0;
    public boolean shielded = false;
    public boolean stunned = false;
    public boolean rooted = false;
    // 1-4: which direction key set the current action.
    int selectionMode;
    // True while the special key is held in shift mode.
    public boolean selecting = false;
    public int shiftAmount = 0;
    boolean firstPass = true;
    int delay = 0;
    boolean blinking = false;
    // Set by tryAction(3), cleared after two frames.
    boolean waiting = false;
    int waitTicks = 0;
    boolean active = false;
    byte lastAction = 0;
    // -1 while no slot is chosen.
    int chosenSlot = -1;
    public boolean abilityUsed = false;
    // While true, spawns appear around the unit at 10-frame intervals.
    public boolean rallying = false;
    /**
     * 3 * 20 = 60, the distance of each rally spawn from cell 0 along its axis.
     */
    public int rallyRange = 3 * 20;
    public int rallyTimer = 0;
    /**
     * Set by tryAction(1) together with abilityUsed.
     */
    boolean movedThisTurn = false;
    // Subtracted from every enemy hit, floored at 10 by the caller.
    public static int budgetScale = 10;
    // The party's second member, the stage copied in by a battle selection, and the marker flag.
    int partnerIndex = 1;
    byte stage;
    boolean showMarker;

    /**
     * Keeps the canvas because every method reads or writes UI, effects, audio, stage and
     * input-mode state through game.
     */
    public GameUnit(GameCanvas canvas) {
        super(true);
        game = canvas;
    }


    // ── Input ────────────────────────────────────

    public void onEvent(int cell) {
        // Only cells of kind 0 and 215 react here; any other kind passes through the switch
        // untouched.
        switch (getType(cell)) {
            case 0:
                // While the special key is held in shift mode, events step cell 0 along the chains
                // that handleShiftMenu() starts, for example 73 to 74 to 75. The last step of a
                // chain spawns the chain's effect again and returns to its first action, so
                // holding the key repeats the effect.
                if (selecting) {
                    if (getAction(0) == 73) setNextAction(0, (byte) 74);
                    else if (getAction(0) == 74) setNextAction(0, (byte) 75);
                    else if (getAction(0) == 75) {
                        // The byte before the final short picks the chain's variant: 5 for the 73
                        // chain, 8 for 76 and 11 for 79. These are the same values
                        // handleShiftMenu() uses to start each chain.
                        game.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, false, "", (byte) 55, (byte) 0, (byte) 5, (short) -1);
                        setNextAction(0, (byte) 73);
                    } else if (getAction(0) == 76) setNextAction(0, (byte) 77);
                    else if (getAction(0) == 77) setNextAction(0, (byte) 78);
                    else if (getAction(cell) == 78) {
                        setNextAction(0, (byte) 76);
                        game.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, false, "", (byte) 55, (byte) 0, (byte) 8, (short) -1);
                    } else if (getAction(0) == 79) {
                        setFacing(0, isFacing(0));
                        setNextAction(0, (byte) 80);
                    } else if (getAction(0) == 80) {
                        setFacing(0, isFacing(0));
                        setNextAction(0, (byte) 81);
                    } else if (getAction(cell) == 81) {
                        setNextAction(0, (byte) 79);
                        game.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, isFacing(0), "", (byte) 55, (byte) 0, (byte) 11, (short) -1);
                    }
                }
                // An event on a cell whose action is 49, 50 or 51 (the actions tryAction(0) sets)
                // frees chosenSlot, so spendOnUnit() will accept the next slot key.
                if (getAction(cell) == 49 || getAction(cell) == 50 || getAction(cell) == 51) {
                    chosenSlot = -1;
                }
                break;
            case 215:
                // These are checked in order. A ready UI takes the event and marks attacking, and
                // a pending UI only plays the cue. Otherwise QuestScript.lastSelect decides.
                if (game.ui.ready) {
                    setDone(cell, true);
                    attacking = true;
                } else if (game.ui.pending) {
                    game.ui.pending = false;
                    game.audio.play(game.ui.cue, true);
                    setDone(cell, true);
                } else if (QuestScript.lastSelect == 0) {
                    // Selection 0 marks both the prompt and the queued kind-100 cell as done.
                    // inputMode ends at 2, the mode in which direction keys go to
                    // handleShiftMenu().
                    game.ui.busy = true;
                    setDone(cell, true);
                    setDone(queuedCell, true);
                    game.inputMode = phaseA;
                    game.inputMode = 2;
                    // Maps each facing group onto its inputMode-2 rest action: 0, 40 or 43 becomes
                    // 40; 1, 41 or 44 becomes 41; 2, 42 or 45 becomes 42. Any other action, such
                    // as a running chain, is left alone.
                    if (getAction(0) == 43 || getAction(0) == 40 || getAction(0) == 0) {
                        setAction(0, 40, 0);
                    } else if (getAction(0) == 44 || getAction(0) == 41 || getAction(0) == 1) {
                        setAction(0, 41, 0);
                    } else if (getAction(0) == 45 || getAction(0) == 42 || getAction(0) == 2) {
                        setFacing(0, isFacing(0));
                        setAction(0, 42, 0);
                    }
                } else if (QuestScript.lastSelect == 1) {
                    // Selection 1 spawns a move target through chooseMove(). That call also sets
                    // inputMode to 3 when the current action falls in one of its groups.
                    chooseMove();
                    game.ui.busy = true;
                    setDone(cell, true);
                } else if (QuestScript.lastSelect == 2) {
                    // When leaving inputMode 2, the 40-series actions are first turned back into
                    // the base actions 0, 1 and 2, so chooseMove() sets the base action for the
                    // same group.
                    if (game.inputMode == 2) {
                        if (getAction(0) == 43 || getAction(0) == 40) {
                            setAction(0, 0, 0);
                        } else if (getAction(0) == 44 || getAction(0) == 41) {
                            setAction(0, 1, 0);
                        } else if (getAction(0) == 45 || getAction(0) == 42) {
                            setFacing(0, isFacing(0));
                            setAction(0, 2, 0);
                        }
                    }
                    chooseMove();
                    game.ui.busy = true;
                    setDone(cell, true);
                } else {
                    // Any other selection only consumes the prompt.
                    setDone(cell, true);
                }
                break;
        }
    }

    /**
     * Chooses a point at distance reach (20) from the unit, based on the tile group of cell 0.
     * Candidates are tried in order, and a kind-100 cell is spawned at the first one whose tile is
     * not in blockedTiles. processCell() stores such cells in queuedCell. If no candidate
     * qualifies, nothing spawns, but the action and inputMode 3 are still set. If the tile is in
     * no group, nothing changes.
     */
    public void chooseMove() {
        // Group 0 covers actions 0, 3, 6, 9, 24, 27, 40 and 43. It tries left, then right, then
        // up, and the first free tile wins. With cell 0 at (200, 100) and reach 20, the candidates
        // are (180, 100), (220, 100) and (200, 80).
        if (getAction(0) == 0 || getAction(0) == 9 || getAction(0) == 27 || getAction(0) == 43 || getAction(0) == 3 || getAction(0) == 6 || getAction(0) == 24 || getAction(0) == 40) {
            if (!this.isTileBlocked(this.getX(0) - this.reach, this.getY(0), this.blockedTiles)) {
                // The byte before the final short carries the group number: 0 here, and 1 and 2 in
                // the branches below.
                spawn(this.getX(0) - this.reach, this.getY(0), (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 0, (short) 11);
            } else if (!this.isTileBlocked(this.getX(0) + this.reach, this.getY(0), this.blockedTiles)) {
                spawn(this.getX(0) + this.reach, this.getY(0), (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 0, (short) 11);
            } else if (!this.isTileBlocked(this.getX(0), this.getY(0) - this.reach, this.blockedTiles)) {
                spawn(this.getX(0), this.getY(0) - this.reach, (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 0, (short) 11);
            }
            // The action and mode are set even when every candidate was blocked, so state changes
            // without a target cell.
            setAction(0, 0, 0);
            game.inputMode = 3;
        } else if (getAction(0) == 1 || getAction(0) == 10 || getAction(0) == 28 || getAction(0) == 44 || getAction(0) == 7 || getAction(0) == 4 || getAction(0) == 25 || getAction(0) == 41) {
            if (!this.isTileBlocked(this.getX(0) + this.reach, this.getY(0), this.blockedTiles)) {
                spawn(this.getX(0) + this.reach, getY(0), (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 1, (short) 11);
            } else if (!this.isTileBlocked(this.getX(0) - this.reach, this.getY(0), this.blockedTiles)) {
                spawn(this.getX(0) - this.reach, this.getY(0), (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 1, (short) 11);
            } else if (!this.isTileBlocked(this.getX(0), this.getY(0) + this.reach, this.blockedTiles)) {
                spawn(this.getX(0), this.getY(0) + this.reach, (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 1, (short) 11);
            }
            setAction(0, 1, 0);
            game.inputMode = 3;
        } else if (getAction(0) == 2 || getAction(0) == 11 || getAction(0) == 29 || getAction(0) == 45 || getAction(0) == 8 || getAction(0) == 5 || getAction(0) == 26 || getAction(0) == 42) {
            // Group 2 branches on facing. When facing is true, it tests right and then,
            // separately, down or up. When facing is false, it tries left, down, then up. The
            // spawn's facing flag copies the unit's facing.
            if (this.isFacing(0)) {
                if (!this.isTileBlocked(this.getX(0) + this.reach, this.getY(0), this.blockedTiles)) {
                    spawn(this.getX(0) + this.reach, this.getY(0), (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                }
                if (!this.isTileBlocked(this.getX(0), this.getY(0) + this.reach, this.blockedTiles)) {
                    spawn(this.getX(0), this.getY(0) + this.reach, (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                } else if (!this.isTileBlocked(this.getX(0), this.getY(0) - this.reach, this.blockedTiles)) {
                    spawn(this.getX(0), this.getY(0) - this.reach, (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                }
                setFacing(0, isFacing(0));
                setAction(0, 2, 0);
                game.inputMode = 3;
            } else {
                if (!this.isTileBlocked(this.getX(0) - this.reach, this.getY(0), this.blockedTiles)) {
                    spawn(this.getX(0) - this.reach, this.getY(0), (short) 100, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                } else if (!this.isTileBlocked(this.getX(0), this.getY(0) + this.reach, this.blockedTiles)) {
                    spawn(this.getX(0), this.getY(0) + this.reach, (short) 100, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                } else if (!this.isTileBlocked(this.getX(0), this.getY(0) - this.reach, this.blockedTiles)) {
                    spawn(this.getX(0), this.getY(0) - this.reach, (short) 100, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                }
                setFacing(0, isFacing(0));
                setAction(0, 2, 0);
                game.inputMode = 3;
            }
        }
    }

    /**
     * Updates the cell at index cell. The order matters: stage transition from the unit's
     * tile, then cursor refresh, kind handling and movement, entry messages and rally spawns.
     * refreshCell() runs last so it sees every change made here.
     */
    public void processCell(int cell) {
        // stageData describes the tile under cell 0, whichever cell is being processed. Index 0 is
        // the target stage (-1 when the tile leads nowhere), index 1 is the variant, and index 2
        // is the first argument later passed to mapLoader.enterAt().
        short stageData[] = Offsets.tileInfo(this.getX(0), this.getY(0));
        // frozen skips everything in this block, including the transition itself, and a tile with
        // no target skips it too.
        if (!frozen && stageData[0] != -1) {
            // The stage-specific rules below only choose game.subState for the stage being left,
            // using quest flags and the tile's index 2, before the general transition runs. In
            // stage 3, the sub-state becomes 1 only once flag 0 is set and index 2 is 0.
            if (game.stage == 3 && game.subState == 0 && QuestScript.flags[0] == 1) {
                if (stageData[2] == 0) {
                    game.subState = 1;
                }
            }
            // In stage 4 sub-state 1, index-2 value 1 keeps sub-state 1 only when flag 6 is set.
            // Every other listed combination resets it to 0, and unlisted values leave it at 1.
            if (game.stage == 4 && game.subState == 1) {
                if (QuestScript.flags[6] == 1) {
                    if (stageData[2] == 0) {
                        game.subState = 0;
                    } else if (stageData[2] == 1) {
                        game.subState = 1;
                    }
                } else if (stageData[2] == 0) {
                    game.subState = 0;
                } else if (stageData[2] == 1) {
                    game.subState = 0;
                }
            } else if (game.stage == 5 && game.subState == 0) {
                // In stage 5 sub-state 0, index-2 value 0 moves to sub-state 1 and value 1 stays
                // at 0, whether or not flag 0 is set.
                if (QuestScript.flags[0] == 1) {
                    if (stageData[2] == 0) {
                        game.subState = 1;
                    } else if (stageData[2] == 1) {
                        game.subState = 0;
                    }
                } else if (stageData[2] == 0) {
                    game.subState = 1;
                } else if (stageData[2] == 1) {
                    game.subState = 0;
                }
            } else if (game.stage == 5 && game.subState == 1) {
                // In stage 5 sub-state 1 with flag 1 set, both 0 and 1 keep sub-state 1. Without
                // the flag, 1 drops to 0 and 0 keeps 1.
                if (QuestScript.flags[1] == 1) {
                    if (stageData[2] == 1) {
                        game.subState = 1;
                    } else if (stageData[2] == 0) {
                        game.subState = 1;
                    }
                } else if (stageData[2] == 1) {
                    game.subState = 0;
                } else if (stageData[2] == 0) {
                    game.subState = 1;
                }
            } else if (game.stage == 6 && game.subState == 0) {
                // In stage 6, tile value 1 passes only while ui.kind is 6. Otherwise cell 0 is put
                // back to a rest action (40 in inputMode 2, else 0) and placed at (366, 336), and
                // showingDialog turns the transition below into a UI refresh.
                if (stageData[2] == 1) {
                    if (game.ui.kind == 6) {
                        game.subState = 0;
                    } else {
                        if (game.inputMode == 2) {
                            setAction(0, 40, 0);
                        } else {
                            setAction(0, 0, 0);
                        }
                        setPosition(0, 366, 336);
                        this.showingDialog = true;
                    }
                } else if (stageData[2] == 0) {
                    game.subState = 0;
                }
            } else if (game.stage == 6 && game.subState == 1) {
                // Sub-state 1 applies the same ui.kind gate, but only while flag 1 is set; there
                // value 0 keeps 1 and value 2 drops to 0. Without the flag, nothing here changes
                // the sub-state.
                if (QuestScript.flags[1] == 1) {
                    if (stageData[2] == 0) {
                        game.subState = 1;
                    } else if (stageData[2] == 1) {

                        if (game.ui.kind == 6) {
                            game.subState = 0;
                        } else {
                            if (game.inputMode == 2) {
                                setAction(0, 40, 0);
                            } else {
                                setAction(0, 0, 0);
                            }
                            setPosition(0, 366, 336);
                            this.showingDialog = true;
                        }
                    } else if (stageData[2] == 2) {
                        game.subState = 0;
                    }
                }
            } else if (game.stage == 7 && game.subState == 0) {
                // In stage 7 sub-state 0 without flag 1, the sub-state stays 0 for any tile. With
                // the flag, value 0 moves it to 1.
                if (QuestScript.flags[1] == 1) {
                    if (stageData[2] == 0) {
                        game.subState = 1;
                    }
                } else {
                    game.subState = 0;
                }
            } else if (game.stage == 9) {
                // Stage 9 sets sub-state 1 on value 0, from either sub-state.
                if (stageData[2] == 0) {
                    game.subState = 1;
                }
            } else if (game.stage == 10 && game.subState == 0) {
                if (stageData[2] == 1) {
                }
            } else if (game.stage == 11 && game.subState == 0) {
                // In stage 11 with flag 2 set, tile value 1 passes once while ui.kind is 13,
                // recording stateA = 1 and sub-state 1. Any later crossing, or any other ui.kind,
                // holds cell 0 at (297, 100) behind showingDialog. Without the flag, values 0 to 2
                // leave sub-state 0.
                if (QuestScript.flags[2] == 1) {
                    if (stageData[2] == 1) {
                        if (game.ui.kind == 13 && this.stateA == 0) {
                            stateA = 1;
                            game.subState = 1;
                        } else {
                            if (game.inputMode == 2) {
                                setAction(0, 40, 0);
                            } else {
                                setAction(0, 0, 0);
                            }
                            setPosition(0, 297, 100);
                            this.showingDialog = true;
                        }
                    }
                } else if (stageData[2] == 0) {
                    game.subState = 0;
                } else if (stageData[2] == 1) {
                    game.subState = 0;
                } else if (stageData[2] == 2) {
                    game.subState = 0;
                }
            } else if (game.stage == 12 && game.subState == 1) {
                // Stage 12 sub-state 1 returns to 0 on value 0, whether or not flag 2 is set.
                if (QuestScript.flags[2] == 1) {
                    if (stageData[2] == 0) {
                        game.subState = 0;
                    }
                } else if (stageData[2] == 0) {
                    game.subState = 0;
                }
            } else if (game.stage == 15 && game.subState == 0) {
                // In stage 15, value 1 moves to sub-state 1 only when flag 3 is set; every other
                // listed case stays at 0.
                if (QuestScript.flags[3] == 1) {
                    if (stageData[2] == 1) {
                        game.subState = 1;
                    } else if (stageData[2] == 0) {
                        game.subState = 0;
                    }
                } else if (stageData[2] == 1) {
                    game.subState = 0;
                } else if (stageData[2] == 0) {
                    game.subState = 0;
                }
            } else if (game.stage == 16 && game.subState == 0) {
            } else if (game.stage == 16 && game.subState == 1) {
                // Stage 16 sub-state 1 drops to 0 on values 0 or 1, but only when flag 3 is set.
                if (QuestScript.flags[3] == 1) {
                    if (stageData[2] == 1) {
                        game.subState = 0;
                    }
                    if (stageData[2] == 0) {
                        game.subState = 0;
                    }
                }
            } else if (game.stage == 17) {
                // Stage 17 sets sub-state 1 on value 0, from either sub-state.
                if (stageData[2] == 0) {
                    game.subState = 1;
                }
            }
            // suppressTransition suppresses the transition entirely. showingDialog replaces the stage change
            // with a turn-state refresh and sets endTurnFlag.
            if (!this.suppressTransition) {
                if (!this.showingDialog) {
                    // The variant and stage are written before setState(3), refreshHud() and
                    // enterAt() run, so each of those sees the new stage. enterAt() also receives
                    // the raw tile values.
                    game.stageVariant = (byte) stageData[1];
                    game.stage = stageData[0];
                    GameCanvas.setState((byte) 3);
                    game.refreshHud();
                    game.mapLoader.enterAt(stageData[2], stageData[0], stageData[1]);
                } else {
                    game.ui.refreshNeeded = true;
                    endTurnFlag = true;
                }
            }
        }

        // cursorY sits half the cell's height above its y, so y 100 and height 20 give 90. Width
        // and height are copied unchanged.
        cursorX = getX(cell);
        cursorY = getY(cell) - getH(cell) / 2;
        cursorWidth = getW(cell);
        cursorHeight = getH(cell);

        switch (getType(cell)) {
            case 0:
                // The position is recorded before collision handling, and only for kind-0 cells.
                lastX = this.getX(cell);
                lastY = this.getY(cell);
                // Stage 12 in subState 1 collides against stage12BlockedTiles, which also blocks tile 3.
                if (game.stage == 12 && game.subState == 1) {
                    moveObject(this, cell, false, stage12BlockedTiles);
                } else {
                    moveObject(this, cell, false, blockedTiles);
                }
                // waitTicks counts kind-0 updates only. The first update makes it 1 and the second
                // makes it 2, which exceeds 1 and clears waiting.
                if (waiting) {
                    waitTicks++;
                    if (waitTicks > 1) {
                        waitTicks = 0;
                        waiting = false;
                    }
                }
                // Action 82 replaces whatever step collision left with a fixed y step of -5. It
                // runs after moveObject(), so it overrides any push.
                if (getAction(cell) == 82) {
                    setStep(cell, (byte) 0, (byte) -5);
                }
                break;
            case 100:
                // Remembers the latest kind-100 cell (the kind chooseMove() spawns), so onEvent()
                // can mark it done when selection 0 is taken.
                this.queuedCell = cell;
                break;
        }

        // Place messages are looked up only while a kind-0 cell has a nonzero step. The lookup
        // uses cell 0's tile column and row, not the processed cell's.
        if (getType(cell) == 0 && (getStepX(cell) != 0 || getStepY(cell) != 0)) {
            int entryIndex = Device.findEntry(game.stage, 0, Offsets.tileColumn(getX(0)), Offsets.tileRow(getY(0)));
            if (entryIndex >= 0) {
                // When an entry is found, each listed action is swapped for the one 3 below it (9
                // to 6, 27 to 24, 43 to 40, and so on), and other actions are left as they are,
                // before the message is queued.
                if (getAction(0) == 9) setAction(0, 6, 0);
                else if (getAction(0) == 10) setAction(0, 7, 0);
                else if (getAction(0) == 11) setAction(0, 8, 0);
                else if (getAction(0) == 27) setAction(0, 24, 0);
                else if (getAction(0) == 28) setAction(0, 25, 0);
                else if (getAction(0) == 29) setAction(0, 26, 0);
                else if (getAction(0) == 43) setAction(0, 40, 0);
                else if (getAction(0) == 44) setAction(0, 41, 0);
                else if (getAction(0) == 45) setAction(0, 42, 0);
                setFacing(0, isFacing(0));
                // The message is fetched by the index findEntry() returned, and it is queued again
                // on each moving update that finds an entry.
                game.ui.messages.add(Device.getPlaceMessage(entryIndex));
            }
        }

        // rallyTimer rises once per processCell() call on any cell, so processing several cells in
        // one frame speeds it up. Spawns come at 10, 20, 30 and 40, placed below, left, above and
        // then right of the unit, rallyRange (60) away. The last one also sets rallyDone. Past 40
        // this method spawns nothing more.
        if (rallying) {
            rallyTimer++;
            if (rallyTimer == 10) {
                game.effects.spawn(getX(0), getY(0) + rallyRange, (short) 206, (byte) 0, (byte) 0, false, "", (byte) 52, (byte) 0, (byte) 4, (short) -1);
            } else if (rallyTimer == 20) {
                game.effects.spawn(getX(0) - rallyRange, getY(0), (short) 206, (byte) 0, (byte) 0, false, "", (byte) 52, (byte) 0, (byte) 4, (short) -1);
            } else if (rallyTimer == 30) {
                game.effects.spawn(getX(0), getY(0) - rallyRange, (short) 206, (byte) 0, (byte) 0, false, "", (byte) 52, (byte) 0, (byte) 4, (short) -1);
            } else if (rallyTimer == 40) {
                game.effects.spawn(getX(0) + rallyRange, getY(0), (short) 206, (byte) 0, (byte) 0, false, "", (byte) 52, (byte) 1, (byte) 4, (short) -1);
                rallyDone = 1;
            }
        }
        refreshCell(cell);
    }

    /**
     * Returns 0 for any value while GameCanvas.isInputLocked() is true. Otherwise it returns the
     * magnitude, so -7 gives 7.
     */
    public int absValue(int value) {
        if (GameCanvas.isInputLocked()) return 0;
        if (value < 0) return value * -1;
        return value;
    }

    /**
     * Moves the camera so that targetCell's box stays inside a centered 80 by 80 zone, using
     * coordinates relative to Camera. Each axis is handled independently, then Camera.update()
     * applies both speeds.
     */
    public void scrollView() {
        adjustedX = (getX(targetCell) + getOffsetX(targetCell)) - Camera.getX();
        adjustedY = (getY(targetCell) + getOffsetY(targetCell)) - Camera.getY();
        targetWidth = getW(targetCell);
        targetHeight = getH(targetCell);
        // A resting cell has a step magnitude of 0, so minClamp (8) is used; otherwise the step's
        // magnitude is used, so step -3 gives 3. While input is locked, absValue() returns 0
        // everywhere, so both clamps become 8 and every speed set below comes out as 0.
        clampX = absValue(getStepX(targetCell)) == 0 ? minClamp : absValue(getStepX(targetCell));
        clampY = absValue(getStepY(targetCell)) == 0 ? minClamp : absValue(getStepY(targetCell));
        clampX = (clampX < maxClamp) ? clampX : maxClamp - 2;
        clampY = (clampY < maxClamp) ? clampY : maxClamp - 2;

        final int screenW = GameCanvas.screenWidth;
        final int screenH = GameCanvas.screenHeight;
        final int zoneWidth = 80;
        final int zoneHeight = 80;
        // For example, a 240-wide screen gives zoneX = (240 - 80) / 2 = 80, so the zone spans x 80
        // to 160.
        final int zoneX = (screenW - zoneWidth) / 2;
        final int zoneY = (screenH - zoneHeight) / 2;

        // Overshoot past the right edge is chased at no more than clampX. With the zone ending at
        // 160, a box right edge of 175 and clampX 8, the overshoot of 15 exceeds 8, so the speed
        // is 8. An overshoot of 5 moves exactly 5 and closes the gap in one update. The left edge
        // works the same way with negative speeds, and inside the zone the speed is 0.
        if (adjustedX + targetWidth > zoneX + zoneWidth && absValue((adjustedX + targetWidth) - (zoneX + zoneWidth)) > clampX) {
            Camera.setSpeedX(clampX);
        } else if (adjustedX + targetWidth > zoneX + zoneWidth && absValue((adjustedX + targetWidth) - (zoneX + zoneWidth)) <= clampX) {
            Camera.setSpeedX(absValue((adjustedX + targetWidth) - (zoneX + zoneWidth)));
        } else if (adjustedX < zoneX && absValue(adjustedX - zoneX) > clampX) {
            Camera.setSpeedX(clampX * -1);
        } else if (adjustedX < zoneX && absValue(adjustedX - zoneX) <= clampX) {
            Camera.setSpeedX(absValue(adjustedX - zoneX) * -1);
        } else {
            Camera.setSpeedX(0);
        }

        // The vertical axis repeats the same rules with adjustedY, targetHeight and clampY; a
        // positive speed follows a box that is past the bottom of the zone.
        if (adjustedY + targetHeight > zoneY + zoneHeight && absValue((adjustedY + targetHeight) - (zoneY + zoneHeight)) > clampY) {
            Camera.setSpeedY(clampY);
        } else if (adjustedY + targetHeight > zoneY + zoneHeight && absValue(adjustedY + targetHeight - (zoneY + zoneHeight)) <= clampY) {
            Camera.setSpeedY(absValue((adjustedY + targetHeight) - (zoneY + zoneHeight)));
        } else if (adjustedY < zoneY && absValue(adjustedY - zoneY) > clampY) {
            Camera.setSpeedY(clampY * -1);
        } else if (adjustedY < zoneY && absValue(adjustedY - zoneY) <= clampY) {
            Camera.setSpeedY(absValue(adjustedY - zoneY) * -1);
        } else {
            Camera.setSpeedY(0);
        }
        // Called once, after both speeds are set, so both axes move in the same update.
        Camera.update();
    }

    /**
     * Advances all the static round values together. Because they are static, every instance sees
     * the new round, budget, funds and costs.
     */
    public void nextRound() {
        roundTimer = 0;

        round++;
        // Uses round after the increment but before roundBonus. Going from 1 to 2 adds ((1 + 60) /
        // 2) * 1 * 2 + 60 + 60 = 30 * 2 + 120 = 180, with integer division dropping the half.
        baseCost += ((((round - 1) * (round - 1)) + 60) / 2) * (round - 1) * 2 + 60 + 60;
        // The bonus is added after the cost has grown, so rounds skipped by it add nothing to
        // baseCost. roundBonus is cleared at the end, so it applies only once.
        round += roundBonus;

        // Budget grows by a tenth each round
        baseBudget = baseBudget + (baseBudget / 10);
        // budget is overwritten, so whatever was left of it is replaced by the new base.
        budget = baseBudget;

        levelLimit += 1;

        gapY += 1;

        wave += 1;

        // Funds grow by a tenth each round
        baseFunds = baseFunds + (baseFunds / 10);
        // Like budget, funds are overwritten rather than added to.
        funds = baseFunds;

        // Raise the first three unit costs
        unitCosts[0] += 3;
        unitCosts[1] += 3;
        unitCosts[2] += 3;

        // 20 becomes 30 after the first round.
        gridSpacing += 10;

        roundBonus = 0;
    }


    // ── Input / layout ───────────────────────────
    public void handleInput(int keyCode) {
        // Ten key codes in five pairs (50/1, 56/6, 52/2, 54/5, 53/8) count as direction or special
        // keys. Any other code goes to spendOnUnit(), but only while no slot is chosen and
        // game.canSelect() allows it.
        if (keyCode == 50 || keyCode == 1
                || keyCode == 56 || keyCode == 6
                || keyCode == 52 || keyCode == 2
                || keyCode == 54 || keyCode == 5
                || keyCode == 53 || keyCode == 8) {
            // inputMode 2 uses the 40-series actions and the special-key chains. Any other mode
            // uses the base moving actions, where the 53/8 pair does nothing.
            if (game.inputMode == 2) {
                handleShiftMenu(keyCode);
            } else {
                queueSelection(keyCode);
            }
        } else if (chosenSlot == -1 && game.canSelect()) {
            spendOnUnit(keyCode);
        }
    }

    /**
     * Mirrors handleInput() for the same ten codes; releases of other keys are ignored.
     */
    public void handleRelease(int keyCode) {
        if (keyCode == 50 || keyCode == 1
                || keyCode == 56 || keyCode == 6
                || keyCode == 52 || keyCode == 2
                || keyCode == 54 || keyCode == 5
                || keyCode == 53 || keyCode == 8) {
            if (game.inputMode == 2) {
                releaseShiftMenu(keyCode);
            } else {
                clearSelection(keyCode);
            }
            // Releasing any of these keys frees game.unit's chosenSlot, so the next slot key can
            // be charged again.
            if (game.unit.chosenSlot != -1) {
                game.unit.chosenSlot = -1;
            }
        }
    }

    /**
     * Sets cell 0's moving action and records in selectionMode which pair set it, for
     * clearSelection() to match on release. The 52/2 and 54/5 pairs share action 5 and differ only
     * in facing.
     */
    public void queueSelection(int keyCode) {
        if (keyCode == 1 || keyCode == 50) {
            setFacing(0, false);
            setAction(0, 3, 0);
            selectionMode = 1;
        } else if (keyCode == 6 || keyCode == 56) {
            setFacing(0, false);
            setAction(0, 4, 0);
            selectionMode = 2;
        } else if (keyCode == 2 || keyCode == 52) {
            setFacing(0, true);
            setAction(0, 5, 0);
            selectionMode = 3;
        } else if (keyCode == 5 || keyCode == 54) {
            setFacing(0, false);
            setAction(0, 5, 0);
            selectionMode = 4;
        }
    }

    /**
     * Reverts to the rest action only if the released pair is the one that last set the action.
     * Press 50 (mode 1), then 56 (mode 2), then release 50, and the action from 56 is kept.
     */
    public void clearSelection(int keyCode) {
        if (keyCode == 1 || keyCode == 50) {
            if (selectionMode == 1) setAction(0, 0, 0);
        } else if (keyCode == 6 || keyCode == 56) {
            if (selectionMode == 2) setAction(0, 1, 0);
        } else if (keyCode == 2 || keyCode == 52) {
            if (selectionMode == 3) setAction(0, 2, 0);
        } else if (keyCode == 5 || keyCode == 54) {
            if (selectionMode == 4) setAction(0, 2, 0);
        }
    }

    /**
     * Uses the same mapping as queueSelection(), shifted to actions 43, 44 and 45. It adds the
     * special pair 53/8, which starts or advances a chain for the current facing group.
     */
    public void handleShiftMenu(int keyCode) {
        if (keyCode == 1 || keyCode == 50) {
            setFacing(0, false);
            setAction(0, 43, 0);
            selectionMode = 1;
        } else if (keyCode == 6 || keyCode == 56) {
            setFacing(0, false);
            setAction(0, 44, 0);
            selectionMode = 2;
        } else if (keyCode == 2 || keyCode == 52) {
            setFacing(0, true);
            setAction(0, 45, 0);
            selectionMode = 3;
        } else if (keyCode == 5 || keyCode == 54) {
            setFacing(0, false);
            setAction(0, 45, 0);
            selectionMode = 4;
        } else if (keyCode == 53 || keyCode == 8) {
            selecting = true;
            // From a rest or move action (40/43, 41/44, 42/45), the first press spawns the group's
            // effect and starts its chain at 73, 76 or 79. Inside a chain, a press queues the next
            // action. At the last action (75, 78 or 81) it does nothing, leaving onEvent() to loop
            // the chain.
            if (getAction(0) == 43 || getAction(0) == 40 || getAction(0) == 73 || getAction(0) == 74 || getAction(0) == 75) {
                if (getAction(0) == 73 || getAction(0) == 74 || getAction(0) == 75) {
                    if (getAction(0) == 73) setNextAction(0, (byte) 74);
                    else if (getAction(0) == 74) setNextAction(0, (byte) 75);
                } else {
                    game.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, false, "", (byte) 55, (byte) 0, (byte) 5, (short) -1);
                    setAction(0, 73, 0);
                }
            } else if (getAction(0) == 44 || getAction(0) == 41 || getAction(0) == 76 || getAction(0) == 77 || getAction(0) == 78) {
                if (getAction(0) == 76 || getAction(0) == 77 || getAction(0) == 78) {
                    if (getAction(0) == 76) setNextAction(0, (byte) 77);
                    else if (getAction(0) == 77) setNextAction(0, (byte) 78);
                } else {
                    game.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, false, "", (byte) 55, (byte) 0, (byte) 8, (short) -1);
                    setAction(0, 76, 0);
                }
            } else if (getAction(0) == 45 || getAction(0) == 42 || getAction(0) == 79 || getAction(0) == 80 || getAction(0) == 81) {
                if (getAction(0) == 79 || getAction(0) == 80 || getAction(0) == 81) {
                    if (getAction(0) == 79) {
                        setFacing(0, isFacing(0));
                        setNextAction(0, (byte) 80);
                    } else if (getAction(0) == 80) {
                        setFacing(0, isFacing(0));
                        setNextAction(0, (byte) 81);
                    }
                } else {
                    game.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, isFacing(0), "", (byte) 55, (byte) 0, (byte) 11, (short) -1);
                    setFacing(0, isFacing(0));
                    setAction(0, 79, 0);
                }
            }
        }
    }

    /**
     * Reverts to the 40-series rest action under the same selectionMode rule as clearSelection().
     * Releasing the special pair ends selecting, so onEvent() stops advancing chains.
     */
    public void releaseShiftMenu(int keyCode) {
        // While a menu is open nothing is released, so selecting and the action stay as they were.
        if (GameCanvas.isMenuOpen()) return;
        if (keyCode == 1 || keyCode == 50) {
            if (selectionMode == 1) setAction(0, 40, 0);
        } else if (keyCode == 6 || keyCode == 56) {
            if (selectionMode == 2) setAction(0, 41, 0);
        } else if (keyCode == 2 || keyCode == 52) {
            if (selectionMode == 3) setAction(0, 42, 0);
        } else if (keyCode == 5 || keyCode == 54) {
            if (selectionMode == 4) setAction(0, 42, 0);
        } else if (keyCode == 53 || keyCode == 8) {
            selecting = false;
        }
    }

    /**
     * unitId is a unit id taken from game.slots. lastAction is recorded even when nothing happens.
     * This acts only in inputMode 2 and returns false otherwise and for unknown ids, so
     * spendOnUnit() then charges nothing.
     */
    public boolean tryAction(int unitId) {
        this.lastAction = (byte) unitId;
        if (game.inputMode == 2) {
            // Id 0 sets action 49, 50 or 51 for the facing group, spawns a kind-207 effect and
            // queues rest action 40, 41 or 42 to follow. For group 2, the spawn's flag and the
            // byte after the action copy the facing (2 when facing, 3 otherwise).
            if (unitId == 0) {
                if (getAction(0) == 43 || getAction(0) == 40) {
                    setAction(0, 49, 0);
                    game.effects.spawn(getX(0), getY(0), (short) 207, (byte) 0, (byte) 0, false, "", (byte) 49, (byte) 0, (byte) 0, (short) -1);
                    setNextAction(0, (byte) 40);
                } else if (getAction(0) == 44 || getAction(0) == 41) {
                    setAction(0, 50, 0);
                    game.effects.spawn(getX(0), getY(0), (short) 207, (byte) 0, (byte) 0, false, "", (byte) 50, (byte) 1, (byte) 0, (short) -1);
                    setNextAction(0, (byte) 41);
                } else if (getAction(0) == 45 || getAction(0) == 42) {
                    if (this.isFacing(0)) {
                        setAction(0, 51, 0);
                        game.effects.spawn(getX(0), getY(0), (short) 207, (byte) 0, (byte) 0, true, "", (byte) 51, (byte) 2, (byte) 0, (short) -1);
                        setNextAction(0, (byte) 42);
                    } else {
                        setAction(0, 51, 0);
                        game.effects.spawn(getX(0), getY(0), (short) 207, (byte) 0, (byte) 0, false, "", (byte) 51, (byte) 3, (byte) 0, (short) -1);
                        setNextAction(0, (byte) 42);
                    }
                }
                // For ids 0 to 3 in inputMode 2, the result is true whether or not the guarded
                // branch ran, so spendOnUnit() charges on any of them.
                return true;
            } else if (unitId == 2) {
                // Id 2 starts rallying only while it is not already running; processCell() then
                // times the four spawns from rallyTimer. It also forces facing to false.
                if (!this.rallying) {
                    this.rallying = true;
                    setAction(0, 52, 0);
                    setNextAction(0, (byte) 42);
                    if (this.isFacing(0)) {
                        setFacing(0, false);
                    }
                    game.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, false, "", (byte) 52, (byte) 2, (byte) 3, (short) -1);
                }
                return true;
            } else if (unitId == 1) {
                // Id 1 runs once, guarded by abilityUsed, and sets game.effects.pendingCount to
                // zero.
                if (!this.abilityUsed) {
                    this.abilityUsed = true;
                    game.effects.pendingCount = 0;
                    this.movedThisTurn = true;
                    setAction(0, 53, 0);
                    setNextAction(0, (byte) 41);
                    game.effects.spawn(getX(0), getY(0), (short) 207, (byte) 0, (byte) 0, false, "", (byte) 53, (byte) 0, (byte) 0, (short) -1);
                }
                return true;
            } else if (unitId == 3) {
                // Id 3 starts the two-update wait that processCell() counts.
                this.waiting = true;
                this.waitTicks = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Keys 49, 51, 55 and 57 pick slots 0 to 3 in game.slots. An empty slot (-1), or a slot
     * already chosen, makes the key do nothing. The unit's price is unitData[id][3], charged only
     * when tryAction() accepts the id. Always returns true.
     */
    public boolean spendOnUnit(int keyCode) {
        if (keyCode == 49) {
            if (game.slots[0] != -1 && chosenSlot == -1) {
                // With funds 500 and price 300, one charge leaves 200, so a later press of a 300
                // slot raises fundsShortage instead.
                if (funds >= game.unitData[game.slots[0]][3]) {
                    chosenSlot = 0;
                    if (tryAction(game.slots[0])) {
                        funds -= game.unitData[game.slots[0]][3];
                    }
                } else {
                    // Too few funds only flags the shortage and asks the UI to refresh; no action
                    // runs and chosenSlot stays -1.
                    game.fundsShortage = true;
                    game.ui.refreshNeeded = true;
                }
            }
            if (funds <= 0) funds = 0;
        } else if (keyCode == 51) {
            if (game.slots[1] != -1 && chosenSlot == -1) {
                if (funds >= game.unitData[game.slots[1]][3]) {
                    if (tryAction(game.slots[1])) {
                        funds -= game.unitData[game.slots[1]][3];
                        chosenSlot = 1;
                    }
                } else {
                    game.fundsShortage = true;
                    game.ui.refreshNeeded = true;
                }
            }
            if (funds <= 0) funds = 0;
        } else if (keyCode == 55) {
            if (game.slots[2] != -1 && chosenSlot == -1) {
                if (funds >= game.unitData[game.slots[2]][3]) {
                    if (tryAction(game.slots[2])) {
                        funds -= game.unitData[game.slots[2]][3];
                        chosenSlot = 2;
                    }
                } else {
                    game.fundsShortage = true;
                    game.ui.refreshNeeded = true;
                }
            }
            if (funds <= 0) funds = 0;
        } else if (keyCode == 57) {
            if (game.slots[3] != -1 && chosenSlot == -1) {
                if (funds >= game.unitData[game.slots[3]][3]) {
                    if (tryAction(game.slots[3])) {
                        funds -= game.unitData[game.slots[3]][3];
                        chosenSlot = 3;
                    }
                } else {
                    game.fundsShortage = true;
                    game.ui.refreshNeeded = true;
                }
            }
            if (funds <= 0) funds = 0;
        }
        return true;
    }

    // ── Collision ────────────────────────────────

    public static void moveObject(Entity entity, int index, boolean keepOnScreen, int[] blockedTiles) {
        // Clamping to the screen runs first, so the collision probes start from the clamped
        // position.
        if (keepOnScreen) GameUnit.clampToScreen(entity, index);

        int pushX = 0;
        int pushY = 0;
        int collisionX = entity.getStepX(index);
        int collisionY = entity.getStepY(index);

        // collisionX and collisionY are captured before either push is computed, but the probes
        // read the live step. A stop set inside computeHorizontalPush() therefore makes
        // computeVerticalPush() probe with a zero step while still branching on the original
        // direction.
        pushX = GameUnit.computeHorizontalPush(entity, index, collisionX, collisionY, blockedTiles);
        pushY = GameUnit.computeVerticalPush(entity, index, collisionX, collisionY, blockedTiles);

        // A nonzero push replaces the whole step, so moving down onto a corner becomes a step of
        // (1, 0) or (-1, 0) that slides the box sideways. With no push, the step (possibly zeroed
        // by a stop) is kept.
        if (pushX != 0 || pushY != 0) {
            entity.setStep(index, (byte) pushX, (byte) pushY);
        }
    }

    /**
     * Pulls the box back inside the camera view one axis at a time: left or right edge first, then
     * top or bottom. With offsetX -10 and Camera x 0, a box whose left edge is left of 0 gets x =
     * 10, which puts its left edge at 0.
     */
    public static void clampToScreen(Entity entity, int index) {
        if (entity.getX(index) + entity.getOffsetX(index) < Camera.getX()) {
            entity.setPosition(index, Camera.getX() + MediaHelper.abs(entity.getOffsetX(index)), entity.getY(index));
        }
        else if (entity.getX(index) + entity.getOffsetX(index) + entity.getW(index) > Camera.getX() + GameCanvas.screenWidth) {
            entity.setPosition(index, Camera.getX() + GameCanvas.screenWidth - entity.getW(index) + MediaHelper.abs(entity.getOffsetX(index)), entity.getY(index));
        }
        if (entity.getY(index) + entity.getOffsetY(index) < Camera.getY()) {
            entity.setPosition(index, entity.getX(index), Camera.getY() + MediaHelper.abs(entity.getOffsetY(index)));
        }
        else if (entity.getY(index) + entity.getOffsetY(index) + entity.getH(index) > Camera.getY() + GameCanvas.screenHeight) {
            entity.setPosition(index, entity.getX(index), Camera.getY() + GameCanvas.screenHeight - entity.getH(index) + MediaHelper.abs(entity.getOffsetY(index)));
        }
    }

    /**
     * Handles vertical motion by sliding sideways. The probes below test corners and edge
     * midpoints of the box after the current step is applied, and the result is +1, -1 or 0 for
     * the x step.
     */
    public static int computeHorizontalPush(Entity entity, int index, int collisionX, int collisionY, int[] blockedTiles) {
        int pushX = 0;
        if (collisionY > 0) {
            // Moving down: if both bottom corners are blocked, or the bottom midpoint is, the cell
            // stops entirely.
            if (blockedBelow(entity, index, blockedTiles) && blockedBelowRight(entity, index, blockedTiles)
                    || blockedHalfBelowRight(entity, index, blockedTiles)) {
                GameUnit.alignBottomEdge(entity, index);
                entity.setStep(index, (byte) 0, (byte) 0);
            }
            else if (blockedBelow(entity, index, blockedTiles) && !blockedBelowRight(entity, index, blockedTiles)) {
                // Only the bottom-left corner hits: push right by 1 if the top-right corner and
                // the right-edge midpoint are free.
                GameUnit.alignBottomEdge(entity, index);
                if (!blockedRight(entity, index, blockedTiles) && !blockedHalfRightBelow(entity, index, blockedTiles)) {
                    pushX = 1;
                }
            }
            else if (blockedBelowRight(entity, index, blockedTiles) && !blockedBelow(entity, index, blockedTiles)) {
                // Only the bottom-right corner hits: push left by 1 if the top-left corner and the
                // left-edge midpoint are free.
                GameUnit.alignBottomEdge(entity, index);
                if (!blockedAbove(entity, index, blockedTiles) && !blockedHalfBelow(entity, index, blockedTiles)) {
                    pushX = -1;
                }
            }
        }
        else if (collisionY < 0) {
            // Moving up mirrors this with the top corners and top midpoint. A top-left hit pushes
            // right if the bottom-right corner and right midpoint are free, and a top-right hit
            // pushes left if the bottom-left corner and left midpoint are free.
            if (blockedAbove(entity, index, blockedTiles) && blockedRight(entity, index, blockedTiles)
                    || blockedHalfRight(entity, index, blockedTiles)) {
                GameUnit.alignTopEdge(entity, index);
                entity.setStep(index, (byte) 0, (byte) 0);
            }
            else if (blockedAbove(entity, index, blockedTiles) && !blockedRight(entity, index, blockedTiles)) {
                GameUnit.alignTopEdge(entity, index);
                if (!blockedBelowRight(entity, index, blockedTiles) && !blockedHalfRightBelow(entity, index, blockedTiles)) {
                    pushX = 1;
                }
            }
            else if (blockedRight(entity, index, blockedTiles) && !blockedAbove(entity, index, blockedTiles)) {
                GameUnit.alignTopEdge(entity, index);
                if (!blockedBelow(entity, index, blockedTiles) && !blockedHalfBelow(entity, index, blockedTiles)) {
                    pushX = -1;
                }
            }
        }
        return pushX;
    }

    /**
     * Handles horizontal motion by sliding vertically, returning +1, -1 or 0 for the y step.
     */
    public static int computeVerticalPush(Entity entity, int index, int collisionX, int collisionY, int[] blockedTiles) {
        int pushY = 0;
        if (collisionX > 0) {
            // Moving right: if both right corners are blocked, or the right-edge midpoint is, the
            // cell stops.
            if (blockedRight(entity, index, blockedTiles) && blockedBelowRight(entity, index, blockedTiles)
                    || blockedHalfRightBelow(entity, index, blockedTiles)) {
                GameUnit.alignLeftEdge(entity, index);
                entity.setStep(index, (byte) 0, (byte) 0);
            }
            else if (blockedRight(entity, index, blockedTiles) && !blockedBelowRight(entity, index, blockedTiles)) {
                // Top-right corner alone: push y by +1 if the bottom-left corner and the bottom
                // midpoint are free.
                GameUnit.alignLeftEdge(entity, index);
                if (!blockedBelow(entity, index, blockedTiles) && !blockedHalfBelowRight(entity, index, blockedTiles)) {
                    pushY = 1;
                }
            }
            else if (blockedBelowRight(entity, index, blockedTiles) && !blockedRight(entity, index, blockedTiles)) {
                // Bottom-right corner alone: push y by -1 if the top-left corner and the top
                // midpoint are free.
                GameUnit.alignLeftEdge(entity, index);
                if (!blockedAbove(entity, index, blockedTiles) && !blockedHalfRight(entity, index, blockedTiles)) {
                    pushY = -1;
                }
            }

        }
        else if (collisionX < 0) {
            // Moving left: both left corners, or the left-edge midpoint, stop the cell. A top-left
            // hit alone pushes y by +1 if the bottom-right corner and bottom midpoint are free. A
            // bottom-left hit alone pushes -1 if the top-right corner and top midpoint are free.
            if (blockedAbove(entity, index, blockedTiles) && blockedBelow(entity, index, blockedTiles)
                    || blockedHalfBelow(entity, index, blockedTiles)) {
                GameUnit.alignRightEdge(entity, index);
                entity.setStep(index, (byte) 0, (byte) 0);
            }
            else if (blockedAbove(entity, index, blockedTiles) && !blockedBelow(entity, index, blockedTiles)) {
                GameUnit.alignRightEdge(entity, index);
                if (!blockedBelowRight(entity, index, blockedTiles) && !blockedHalfBelowRight(entity, index, blockedTiles)) {
                    pushY = 1;
                }
            }
            else if (blockedBelow(entity, index, blockedTiles) && !blockedAbove(entity, index, blockedTiles)) {
                GameUnit.alignRightEdge(entity, index);
                if (!blockedRight(entity, index, blockedTiles) && !blockedHalfRight(entity, index, blockedTiles)) {
                    pushY = -1;
                }
            }
        }
        return pushY;
    }

    public static void alignBottomEdge(Entity entity, int index) {
        int y = entity.getY(index) + entity.getOffsetY(index);
        byte height = entity.getH(index);
        y = (y + height) * 16 / 16 - (height + entity.getOffsetY(index));
        entity.setPosition(index, entity.getX(index), y);
    }

    public static void alignTopEdge(Entity entity, int index) {
        int y = (entity.getY(index) + entity.getOffsetY(index)) * 16 / 16 - entity.getOffsetY(index);
        entity.setPosition(index, entity.getX(index), y);
    }

    public static void alignLeftEdge(Entity entity, int index) {
        int left = entity.getX(index) + entity.getOffsetX(index);
        byte width = entity.getW(index);
        entity.setPosition(index, (left + width) * 16 / 16 - (width + entity.getOffsetX(index)), entity.getY(index));
    }

    public static void alignRightEdge(Entity entity, int index) {
        entity.setPosition(index, (entity.getX(index) + entity.getOffsetX(index)) * 16 / 16 - entity.getOffsetX(index), entity.getY(index));
    }

    /**
     * All probes share one scheme: left = x + offsetX, top = y + offsetY, right = left + w, bottom
     * = top + h, each shifted by the current step. This one tests the top-left corner, so x 100,
     * offsetX -10 and step x 2 give a probe x of 92.
     */
    public static boolean blockedAbove(Entity entity, int index, int[] blockedTiles) {
        int collisionX = entity.getStepX(index);
        int collisionY = entity.getStepY(index);
        return GameUnit.isTileBlocked(entity.getX(index) + entity.getOffsetX(index) + collisionX,
                entity.getY(index) + entity.getOffsetY(index) + collisionY, blockedTiles);
    }

    /**
     * Tests the bottom-left corner.
     */
    public static boolean blockedBelow(Entity entity, int index, int[] blockedTiles) {
        int collisionX = entity.getStepX(index);
        int collisionY = entity.getStepY(index);
        return GameUnit.isTileBlocked(entity.getX(index) + entity.getOffsetX(index) + collisionX,
                entity.getY(index) + entity.getOffsetY(index) + entity.getH(index) + collisionY, blockedTiles);
    }

    /**
     * Tests the top-right corner; with x 100, offsetX -10, w 20 and step 2, the probe x is 112.
     */
    public static boolean blockedRight(Entity entity, int index, int[] blockedTiles) {
        int collisionX = entity.getStepX(index);
        int collisionY = entity.getStepY(index);
        return GameUnit.isTileBlocked(entity.getX(index) + entity.getOffsetX(index) + entity.getW(index) + collisionX,
                entity.getY(index) + entity.getOffsetY(index) + collisionY, blockedTiles);
    }

    /**
     * Tests the bottom-right corner.
     */
    public static boolean blockedBelowRight(Entity entity, int index, int[] blockedTiles) {
        int collisionX = entity.getStepX(index);
        int collisionY = entity.getStepY(index);
        return GameUnit.isTileBlocked(entity.getX(index) + entity.getOffsetX(index) + entity.getW(index) + collisionX,
                entity.getY(index) + entity.getOffsetY(index) + entity.getH(index) + collisionY, blockedTiles);
    }

    /**
     * Tests the midpoint of the top edge; w / 2 truncates, so a width of 15 probes 7 pixels in.
     */
    public static boolean blockedHalfRight(Entity entity, int index, int[] blockedTiles) {
        int collisionX = entity.getStepX(index);
        int collisionY = entity.getStepY(index);
        return GameUnit.isTileBlocked(entity.getX(index) + entity.getOffsetX(index) + entity.getW(index) / 2 + collisionX,
                entity.getY(index) + entity.getOffsetY(index) + collisionY, blockedTiles);
    }

    /**
     * Tests the midpoint of the bottom edge.
     */
    public static boolean blockedHalfBelowRight(Entity entity, int index, int[] blockedTiles) {
        int collisionX = entity.getStepX(index);
        int collisionY = entity.getStepY(index);
        return GameUnit.isTileBlocked(entity.getX(index) + entity.getOffsetX(index) + entity.getW(index) / 2 + collisionX,
                entity.getY(index) + entity.getOffsetY(index) + entity.getH(index) + collisionY, blockedTiles);
    }

    /**
     * Tests the midpoint of the left edge.
     */
    public static boolean blockedHalfBelow(Entity entity, int index, int[] blockedTiles) {
        int collisionX = entity.getStepX(index);
        int collisionY = entity.getStepY(index);
        return GameUnit.isTileBlocked(entity.getX(index) + entity.getOffsetX(index) + collisionX, entity.getY(index)
                + entity.getOffsetY(index) + entity.getH(index) / 2 + collisionY, blockedTiles);
    }

    /**
     * Tests the midpoint of the right edge.
     */
    public static boolean blockedHalfRightBelow(Entity entity, int index, int[] blockedTiles) {
        int collisionX = entity.getStepX(index);
        int collisionY = entity.getStepY(index);
        return GameUnit.isTileBlocked(entity.getX(index) + entity.getOffsetX(index) + entity.getW(index) + collisionX, entity.getY(index)
                + entity.getOffsetY(index) + entity.getH(index) / 2 + collisionY, blockedTiles);
    }

    /**
     * True when the tile at (x, y) equals any listed id, so an empty list never blocks.
     * Offsets.tileAt() is called once per entry, so a longer list means more lookups.
     */
    public static boolean isTileBlocked(int x, int y, int[] blockedTiles) {
        for (int k = 0; k < blockedTiles.length; ++k) {
            if (Offsets.tileAt(x, y) == blockedTiles[k]) return true;
        }
        return false;
    }
}
