/*
 * Saves and restores a game snapshot as one flat byte record through Codec, then passes the rest
 * to the storage and Device saves. writeState copies settings and progress from the game object
 * and several static classes into the Codec buffer in a fixed order and stores it as record 1.
 * readState loads that record and walks the same order with a running offset, so a field that is
 * added, removed or resized must change both methods and computeStateSize together. On/off
 * settings are kept as bytes where 0 means on and 1 means off. A separate pair of methods handles
 * the menu cursor byte.
 */
package unnamed;

import engine.data.inventory.model.Bag;
import engine.system.storage.Device;

public class SaveState {
    GameCanvas game;
    boolean saveExists = false;
    int spriteDelay = 0;
    /**
     * Each is* byte holds a setting inverted: 0 when the feature is on, 1 when it is off.
     */
    byte isCamera = 0;
    byte level = 0;
    /**
     * Round and score of session slot 0, kept so readState can pass them to session.restore.
     */
    int cRound = 0;
    int cScore = 0;
    byte isMusic = 0;
    byte isVibration = 0;
    byte isEffects = 0;
    byte isAutoSave = 0;
    byte[] loadStateArr;
    short ff_data = 0;

    public SaveState(GameCanvas game) {
        this.game = game;
    }

    /**
     * Clears the Codec buffer, sizes it to stateSize and writes the cursor as its first byte;
     * nothing is stored to a record here.
     */
    public void writeCursor() {
        Codec.clear();
        Codec.allocate(this.stateSize());
        Codec.writeByte(game.menu.cursor);
    }

    /**
     * Takes the cursor from the first byte of record 1, the same record writeState fills, where
     * that first byte is the auto-save flag.
     */
    public void readCursor() {
        byte[] data = Codec.loadRecord((byte)1, this.stateSize());
        int offset = 0;
        byte firstByte = Codec.loadRecord((byte)1, 1)[0];
        if (firstByte == -1) {
        }

        game.menu.cursor = data[offset++];
    }

    /**
     * A fixed size for the cursor buffer, independent of the game's array lengths.
     */
    public int stateSize() {
        return 100;
    }

    public void writeState() {
        // Each boolean is inverted on the way out: true is written as 0 and false as 1.
        this.isAutoSave = (byte)(game.autoSave ? 0 : 1);
        this.isCamera = (byte)(game.world.cameraOn ? 0 : 1);
        this.isMusic = (byte)(MediaHelper.musicOn ? 0 : 1);
        this.isVibration = (byte)(game.world.vibrationOn ? 0 : 1);
        this.cRound = game.session.getRound(0);
        this.isEffects = (byte)(game.effectsOn ? 0 : 1);
        this.cScore = game.session.getScore(0);
        // level holds world.level as a byte; readState hands it back through world.setLevel.
        this.level = (byte)game.world.level;
        Codec.clear();
        // The buffer is sized from the current array lengths, so everything written below must fit
        // in computeStateSize bytes.
        Codec.allocate(this.computeStateSize());
        // writeByte takes one byte, writeShort two and writeInt four, matching the one, two and
        // four bytes readState consumes for each field.
        Codec.writeByte(this.isAutoSave);
        Codec.writeInt(this.cRound);
        Codec.writeInt(this.cScore);

        int i;
        for(i = 0; i < QuestScript.flags.length; ++i) {
            Codec.writeByte(QuestScript.flags[i]);
        }

        Codec.writeInt(Bag.gold);
        Codec.writeInt(game.points);
        Codec.writeByte(this.level);
        Codec.writeInt(GameUnit.round);
        Codec.writeInt(game.session.time);
        Codec.writeInt(GameUnit.roundTimer);
        Codec.writeInt(GameUnit.baseBudget);
        Codec.writeInt(GameUnit.budget);
        Codec.writeInt(GameUnit.baseFunds);
        Codec.writeInt(GameUnit.funds);
        Codec.writeInt(game.unit.baseCost);

        for(i = 0; i < GameUnit.unitCosts.length; ++i) {
            Codec.writeInt(GameUnit.unitCosts[i]);
        }

        Codec.writeInt(GameUnit.gridSpacing);
        Codec.writeInt(GameUnit.gapX);
        Codec.writeInt(GameUnit.gapY);
        Codec.writeInt(GameUnit.levelLimit);
        Codec.writeInt(game.difficulty);
        Codec.writeShort(game.selectedItem);
        Codec.writeByte(game.stageIndex);
        Codec.writeByte(game.areaIndex);
        Codec.writeByte(this.isVibration);
        Codec.writeByte(this.isEffects);
        Codec.writeByte(this.isCamera);
        Codec.writeInt(game.world.experience);
        Codec.writeByte(game.session.phase);
        Codec.writeInt(game.currentDifficulty);
        Codec.writeByte(game.inputMode);
        Codec.writeByte(game.hintIndex);
        Codec.writeByte(game.tutorialStep);

        int j;
        for(i = 0; i < game.unlocked.length; ++i) {
            Codec.writeByte(game.unlocked[i]);
        }

        for(i = 0; i < game.slotGrid.length; ++i) {
            for(j = 0; j < game.slotGrid[i].length; ++j) {
                Codec.writeShort(game.slotGrid[i][j]);
            }
        }

        for(i = 0; i < game.tiles.length; ++i) {
            for(j = 0; j < game.tiles[i].length; ++j) {
                Codec.writeByte(game.tiles[i][j]);
            }
        }

        for(i = 0; i < game.quests.length; ++i) {
            Codec.writeByte(game.quests[i]);
        }

        for(i = 0; i < game.items.length; ++i) {
            Codec.writeByte(game.items[i]);
        }

        for(i = 0; i < game.stats.length; ++i) {
            for(j = 0; j < game.stats[i].length; ++j) {
                Codec.writeInt(game.stats[i][j]);
            }
        }

        for(i = 0; i < game.upgrades.length; ++i) {
            Codec.writeByte(game.upgrades[i]);
        }

        for(i = 0; i < game.timers.length; ++i) {
            for(j = 0; j < game.timers[i].length; ++j) {
                Codec.writeInt(game.timers[i][j]);
            }
        }

        for(i = 0; i < game.records.length; ++i) {
            for(j = 0; j < game.records[i].length; ++j) {
                Codec.writeInt(game.records[i][j]);
            }
        }

        // Every row is written with the length of row 0, so grid must be rectangular; readState
        // reads it the same way.
        for(i = 0; i < game.grid.length; ++i) {
            for(j = 0; j < game.grid[0].length; ++j) {
                Codec.writeByte(game.grid[i][j]);
            }
        }

        for(i = 0; i < game.counters.length; ++i) {
            Codec.writeShort(game.counters[i]);
        }

        Codec.writeByte(this.isMusic);
        // Record 1 gets the whole buffer before it is cleared. The storage and Device saves that
        // follow write their own data.
        Codec.saveRecord(Codec.getBuffer(), (byte)1);
        Codec.clear();
        game.storage.saveData(0);
        game.storage.saveExtras(0);

        // A failure in Device.save is dropped, so the last storage save still runs.
        try {
            Device.save(0);
        } catch (Exception e) {
        }

        game.storage.save("xy");
    }

    /**
     * Reads in exactly writeState's order. Before the fields it resets the map loader and marks
     * the game loaded; afterwards it restores storage and Device data, restarts session slot 0
     * with the saved round and score, and applies the level and the settings.
     */
    public void readState() {
        game.mapLoader.reset(false);
        game.loaded = true;
        byte[] data = Codec.loadRecord((byte)1, this.computeStateSize());
        int offset = 0;
        byte firstByte = Codec.loadRecord((byte)1, 1)[0];
        if (firstByte == -1) {
        }

        this.isAutoSave = data[offset++];
        // Java evaluates arguments left to right, so the four offset++ reads pass bytes in record
        // order and move offset on by 4.
        this.cRound = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        this.cScore = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);

        for(int k = 0; k < QuestScript.flags.length; ++k) {
            QuestScript.flags[k] = data[offset++];
        }

        Bag.gold = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        game.points = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        this.level = data[offset++];
        GameUnit.round = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        game.session.time = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        GameUnit.roundTimer = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        GameUnit.baseBudget = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        GameUnit.budget = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        GameUnit.baseFunds = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        GameUnit.funds = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        game.unit.baseCost = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);

        int i;
        for(i = 0; i < GameUnit.unitCosts.length; ++i) {
            GameUnit.unitCosts[i] = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        }

        GameUnit.gridSpacing = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        GameUnit.gapX = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        GameUnit.gapY = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        GameUnit.levelLimit = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        game.difficulty = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        // Two-byte values move offset on by 2, matching writeShort.
        game.selectedItem = Codec.toShort(data[offset++], data[offset++]);
        game.stageIndex = data[offset++];
        game.areaIndex = data[offset++];
        this.isVibration = data[offset++];
        this.isEffects = data[offset++];
        this.isCamera = data[offset++];
        game.world.experience = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        game.session.phase = data[offset++];
        game.currentDifficulty = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
        game.inputMode = data[offset++];
        game.hintIndex = data[offset++];
        game.tutorialStep = data[offset++];

        int j;
        for(i = 0; i < game.unlocked.length; ++i) {
            game.unlocked[i] = data[offset++];
        }

        for(i = 0; i < game.slotGrid.length; ++i) {
            for(j = 0; j < game.slotGrid[i].length; ++j) {
                game.slotGrid[i][j] = Codec.toShort(data[offset++], data[offset++]);
            }
        }

        for(i = 0; i < game.tiles.length; ++i) {
            for(j = 0; j < game.tiles[i].length; ++j) {
                game.tiles[i][j] = data[offset++];
            }
        }

        for(i = 0; i < game.quests.length; ++i) {
            game.quests[i] = data[offset++];
        }

        for(i = 0; i < game.items.length; ++i) {
            game.items[i] = data[offset++];
        }

        for(i = 0; i < game.stats.length; ++i) {
            for(j = 0; j < game.stats[i].length; ++j) {
                game.stats[i][j] = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
            }
        }

        for(i = 0; i < game.upgrades.length; ++i) {
            game.upgrades[i] = data[offset++];
        }

        for(i = 0; i < game.timers.length; ++i) {
            for(j = 0; j < game.timers[i].length; ++j) {
                game.timers[i][j] = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
            }
        }

        for(i = 0; i < game.records.length; ++i) {
            for(j = 0; j < game.records[i].length; ++j) {
                game.records[i][j] = Codec.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
            }
        }

        for(i = 0; i < game.grid.length; ++i) {
            for(j = 0; j < game.grid[0].length; ++j) {
                game.grid[i][j] = data[offset++];
            }
        }

        for(i = 0; i < game.counters.length; ++i) {
            game.counters[i] = Codec.toShort(data[offset++], data[offset++]);
        }

        this.isMusic = data[offset++];
        // 0 means on, the inverse of the encoding in writeState.
        if (this.isMusic == 0) {
            MediaHelper.musicOn = true;
        } else {
            MediaHelper.musicOn = false;
        }

        if (this.isVibration == 0) {
            game.world.vibrationOn = true;
        } else {
            game.world.vibrationOn = false;
        }

        // Exceptions from these storage loads are dropped; Device.load below is outside the try.
        try {
            game.storage.loadData(0);
            game.storage.loadExtras(0);
        } catch (Exception e) {
        }

        Device.load(0);
        game.menu.open = false;
        game.session.restore(0, this.cRound, this.cScore);
        // Difficulty picks the speed for session slot 0: 0 gives 6, 1 gives 24, 2 gives 40 and any
        // other value 0.
        if (game.difficulty == 0) {
            game.session.setSpeed(0, 6, 0);
        } else if (game.difficulty == 1) {
            game.session.setSpeed(0, 24, 0);
        } else if (game.difficulty == 2) {
            game.session.setSpeed(0, 40, 0);
        } else {
            game.session.setSpeed(0, 0, 0);
        }

        // The currentDifficulty read from the record is replaced here by difficulty, and further
        // down it is set to 0 when world.level is below 1.
        game.currentDifficulty = game.difficulty;
        game.world.setLevel(this.level);
        game.menu.tick = 0;
        game.storage.load("xy");
        if (this.isEffects == 0) {
            game.effectsOn = true;
        } else {
            game.effectsOn = false;
        }

        if (this.isCamera == 0) {
            game.world.cameraOn = true;
        } else {
            game.world.cameraOn = false;
        }

        if (game.world.level < 1) {
            game.currentDifficulty = 0;
        }

        if (this.isAutoSave == 0) {
            game.autoSave = true;
        } else {
            game.autoSave = false;
        }

    }

    /**
     * Joins two bytes little-endian: low 0x34 and high 0x12 give 0x1234. The masks drop the
     * sign-extended bits of negative bytes.
     */
    static short packShort(byte low, byte high) {
        return (short)(low & 255 | high << 8 & 0xff00);
    }

    /**
     * Joins four bytes little-endian, b0 lowest: 0x78, 0x56, 0x34, 0x12 give 0x12345678. Each
     * shifted byte is masked, so a byte such as 0x80 (-128) adds only its own eight bits.
     */
    static int packInt(byte b0, byte b1, byte b2, byte b3) {
        return b0 & 255 | b1 << 8 & 0xff00 | b2 << 16 & 0xff0000 | b3 << 24 & 0xff000000;
    }

    /**
     * Sums the byte widths of the encoded groups from the current array lengths, taking row 0 as
     * the length of every row, plus fixed extra bytes. The result sizes both the write buffer and
     * the read in readState, so it must not fall below the bytes writeState produces.
     */
    public int computeStateSize() {
        return game.slotGrid.length * game.slotGrid[0].length * 2 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + GameUnit.unitCosts.length * 4 + 4 + 4 + 4 + 4 + 4 + 4 + 2 + game.tiles.length * game.tiles[0].length + game.quests.length + game.items.length + 1 + 4 + 4 + QuestScript.flags.length + 1 + game.stats.length * game.stats[0].length * 4 + game.upgrades.length + game.records.length * game.records[0].length * 4 + game.upgrades.length * game.timers[0].length * 4 + 3 + game.counters.length * 2 + 1 + 1 + 4 + 8 + 100 + 5 + 1 + 4 + 4 + 1 + 1 + 1;
    }
}
