/*
 * Loads the game's fixed data tables from the "/x" resource when the class initialises, derives a
 * tangent table and text renderers from them, and then serves drawing, hit-box and animation
 * lookups from those shared static arrays. Per-stage sheet data and decoded pixel banks come later
 * from "/v" through loadStage, and clearCaches drops them. Tiles, frames, hit-box parts and draw
 * parts are stored flat, with prefix tables whose entry n+1 marks where entry n ends. The
 * constructor restores mission, difficulty and high scores from record storage before it opens the
 * first scene. setScene creates or reuses the controller for each scene id.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

/**
 * Core game class containing utility functions, data loading, and constants.
 *
 * <p>Handles resource loading, record storage, high score management,
 * sprite rendering, animation and hitbox tables, and scene transitions.
 */
public final class GameMain extends RandomSource
{

    // ── Game state fields ──────────────────────────────────────────────────

    public static byte state = 0;

    /**
     * Has 77 characters, the same count as fontGlyphs, the table passed with it to fontRenderer.
     */
    public static final char[] fullCharset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.:!?()'+-%*/\" ".toCharArray();
    /**
     * Has 67 characters, the same count as textGlyphs, which the three other renderers pair with
     * it.
     */
    public static final char[] shortCharset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.:() ".toCharArray();

    /**
     * One slot per rank; saveHighScore keeps rank r in storage record r + 1 of "HighScore".
     */
    public static final short[] highScores = new short[5];
    public static final String[] highScoreNames = new String[5];

    /**
     * Default values, used until loadMission and loadDifficulty replace them from the "Mission"
     * and "DiffLv" stores; on a first run these defaults are written out.
     */
    public static byte mission = 0;
    public static byte difficulty = 1;

    // ── Sprite and game data tables ────────────────────────────────────────

    public static final short[] spriteWidths = new short[69];
    public static final byte[] spriteHeights = new byte[69];
    /**
     * Sine for whole degrees 0..90; sinOf folds every other angle onto these 91 entries, and the
     * static initializer builds tanTable from them.
     */
    public static final short[] sinTable = new short[91];
    public static final byte[] directionSteps = new byte[24];
    public static final byte[] spriteCodes = new byte[117];
    public static final byte[] shotOffsets = new byte[120];
    public static final byte[] resourceRanges = new byte[38];
    public static final byte[] missionResources = new byte[11];
    public static final byte[] animationTable = new byte[42];
    public static final byte[] aimAngles = new byte[11];
    public static final byte[] fontGlyphs = new byte[77];
    public static final byte[] textGlyphs = new byte[67];

    // ── Sprite sheet regions, stage objects and tile animation tables ─────

    public static final byte[] spriteSheetImage = new byte[128];
    /**
     * Together with spriteSheetImage, these six parallel arrays describe 128 sheet regions, read
     * six bytes per region in loadGameData and used by drawTile, drawFrame and drawObjects.
     */
    public static final byte[] spriteSheetTransform = new byte[128];
    public static final byte[] spriteSheetSrcX = new byte[128];
    public static final byte[] spriteSheetSrcY = new byte[128];
    public static final byte[] spriteSheetClipW = new byte[128];
    public static final byte[] spriteSheetClipH = new byte[128];
    public static final short[] stageStarts = new short[7];
    public static final short[] stageSizes = new short[7];
    /**
     * Prefix table over the object arrays: the objects of group g lie in [stageOffsets[g],
     * stageOffsets[g + 1]), so 7 groups need 8 entries, the last being the total.
     */
    public static final short[] stageOffsets = new short[8];
    /**
     * Objects of all seven groups are packed one after another, 10 in total, indexed through
     * stageOffsets.
     */
    public static final byte[] objectTypes = new byte[10];
    public static final byte[] objectIds = new byte[10];
    public static final byte[] objectX = new byte[10];
    public static final byte[] objectY = new byte[10];
    public static final byte[] objectFlags = new byte[10];
    public static final short[] tileRowStarts = new short[114];
    public static final short[] tileWidths = new short[114];
    public static final short[] tileHeights = new short[114];
    /**
     * Entry t is the first global frame of tile t, and entry t + 1 ends it, so 114 tiles need 115
     * entries.
     */
    public static final short[] tileFrameStarts = new short[115];
    /**
     * Both prefix tables index per global frame, 431 frames plus one closing entry;
     * frameDataStarts points into the draw-part arrays, hitboxStarts into the part-rectangle
     * arrays.
     */
    public static final short[] frameDataStarts = new short[432];
    public static final short[] hitboxStarts = new short[432];
    public static final byte[] frameDurations = new byte[431];
    /**
     * Hit-box rectangles for all frames, packed flat, 62 in total; getHitbox reads them relative
     * to the tile anchor.
     */
    public static final byte[] partOffsetX = new byte[62];
    public static final byte[] partOffsetY = new byte[62];
    public static final byte[] partWidths = new byte[62];
    public static final byte[] partHeights = new byte[62];
    public static final byte[] anchorX = new byte[114];
    public static final byte[] anchorY = new byte[114];
    /**
     * Draw parts for all frames, 676 in total; per part a type (whole sprite or sheet region), an
     * index, an offset and a transform for drawFrame.
     */
    public static final byte[] drawPartTypes = new byte[676];
    public static final byte[] drawPartSprites = new byte[676];
    public static final byte[] drawPartX = new byte[676];
    public static final byte[] drawPartY = new byte[676];
    public static final byte[] drawPartFlags = new byte[676];

    // ── Animation part and bank data ───────────────────────────────────────

    public static final short[] animFrameStarts = new short[80];
    public static final byte[] animPartX = new byte[79];
    public static final byte[] animPartY = new byte[79];
    public static final byte[] animPartW = new byte[79];
    public static final byte[] animPartH = new byte[79];
    /**
     * Per sheet, the first bank slot and the number of banks; bankTypes, bankCompressed and
     * bankIds then hold one entry per bank slot.
     */
    public static final short[] bankStarts = new short[4];
    public static final byte[] bankSizes = new byte[4];
    public static final byte[] bankTypes = new byte[13];
    public static final boolean[] bankCompressed = new boolean[13];
    public static final short[] bankIds = new short[13];
    /**
     * Decoded pixel data indexed by bank id, not by bank slot; loadStage fills these and
     * clearCaches drops them.
     */
    public static final byte[][] bankPixels = new byte[4][];
    public static final byte[][] paletteRows = new byte[9][];
    public static final byte[][] paletteIndex = new byte[9][];
    public static final byte[][] maskRows = new byte[9][];

    // ── Sprite sheet configs and RLE pixel cache ──────────────────────────

    public static final byte[] sheetIds = new byte[4];
    public static final short[] sheetWidths = new short[4];
    public static final short[] sheetHeights = new short[4];
    public static final short[] sheetOffsetX = new short[4];
    public static final short[] sheetOffsetY = new short[4];
    public static final byte[] sheetFlags = new byte[4];
    public static final short[] sheetStride = new short[4];
    /**
     * Tick counter of each tile's shared animation, counted up by updateTileFrames until the
     * frame's duration is reached.
     */
    public static final byte[] tileFrameTicks = new byte[114];
    /**
     * Current frame of each tile's shared animation, advanced by updateTileFrames and read by
     * drawAnimatedTile.
     */
    public static final int[] tileFrameCursor = new int[114];

    /**
     * Visible bounds checked by isOutOfClip; by default 0..128 on both axes, the same 128 used as
     * the screen extent for titleY, hudY and reloadBarY.
     */
    public static int clipRight = 128;
    public static int clipBottom = 128;
    public static int clipLeft = 0;
    public static int clipTop = 0;

    /**
     * Ticks added per call in advanceFrame and updateTileFrames; this class assigns it only here.
     */
    private static int frameStep = 1;

    /**
     * Shared result buffer returned by getHitbox: each call overwrites it, so a caller must copy
     * the four values before asking for another box.
     */
    public static final int[] hitboxResult = new int[4];
    public static FontRenderer fontRenderer;
    public static FontRenderer smallRenderer;
    public static FontRenderer missionRenderer;
    public static FontRenderer menuRenderer;
    /**
     * Tangent of degrees 0..89 scaled by 32768; 90 is left out because its tangent is unbounded.
     */
    public static final int[] tanTable = new int[90];
    public static final int titleY;

    /**
     * Countdown byte driven by tickIdle.
     */
    public static byte idleTimer;
    public static final int hudY;

    public static final int reloadBarY;
    /**
     * Indexes: 0..4 difficulty names, 5..9 mission briefings, 10..14 objective markers, 15..19
     * mission titles and 20..24 pause menu entries.
     */
    public static final String[] menuLabels;
    /**
     * Priority of the current sound; playSound plays only tracks whose priority is at least this
     * value.
     */
    public static byte musicPriority;

    // Static initializer: Loads all game data tables and builds the text renderers and labels

    static
    {
        // Every statement below reads tables that this call fills, so it has to run first.
        loadGameData();
        for (int index = 0; index < tanTable.length; index++){
            // Divides sin(i) by cos(i) = sin(90 - i) in 1/32768 units; at index 45 both reads hit
            // the same entry sinTable[45], giving exactly 1 << 15 = 32768.
            tanTable[index] = (sinTable[index] << 15) / sinTable[90 - index];
        }
        // fontRenderer pairs the 77 glyph bytes with the 77-character set; the other three share
        // textGlyphs and shortCharset and differ only in their first argument.
        fontRenderer = new FontRenderer((short)1, fontGlyphs, (byte)7, fullCharset);
        smallRenderer = new FontRenderer((short)2, textGlyphs, (byte)10, shortCharset);
        missionRenderer = new FontRenderer((short)69, textGlyphs, (byte)10, shortCharset);
        menuRenderer = new FontRenderer((short)70, textGlyphs, (byte)10, shortCharset);
        // -1 sets every bit of the colour value.
        fontRenderer.setColor(-1);
        smallRenderer.setColor(-1);
        missionRenderer.setColor(-1);
        menuRenderer.setColor(-1);
        // Centres sprite 3 vertically on the 128-pixel height; a height of 40 gives (128 - 40) >>
        // 1 = 44.
        titleY = (128 - spriteHeights[3]) >> 1;
        idleTimer = 30;
        // Puts the top of sheet region 57 so that its bottom edge meets the bottom of the
        // 128-pixel screen.
        hudY = 128 - spriteSheetClipH[57];
        // Places sprite 54 so that it ends 2 pixels above the bottom of the screen.
        reloadBarY = 128 - spriteHeights[54] - 2;
        menuLabels = new String[]{
            " Beginner",
            " Easy",
            " Normal",
            " Hard",
            " Expert",
            "Mission: Flee from Fenrir's Base via the Main Path.\n\nUlf, \"We were too radical. The squad shouldn't be sacrificed.\"\n\nNik, \"It's not the time to mourn. Flee from Fenrir's base. The main path is blocked. Good luck.\"",
            "Mission: Rescue The Allied Force.\n\nUlf, \"I received abnormal signals from an unknown party.\"\n\nNik, \"please investigate.\"\n\nNik, \"Copy.\"\n\nNik, \"The Allied Force is blockaded by Fenrir's squad.\"\n\nUlf, \"Where are they? I need to save them!\"\n\nNik, \"There are loads of tanks there. They cannot be cleared with one's own effort.\"\n\nUlf, \"I cannot stand! No one should be sacrificed again!\"\n\nNik, \"They are located at the end tip of the lawn battlefield. Good luck!\"",
            "Mission: Shield The Allied Force from Attack.\n\nUlf, \"The porthole of The Allied Force is malfunctioned.\"\n\nNik, \"I'll call auxiliaries. Shield it from further attacks.\"",
            "Mission: Defeat the Sub Lute of Fenrir's Camp.\n\nNik, \"You should flee now. The auxiliaries will not come in time.\"\n\nUlf, \"No! My squad and The Allied Force are sacrificed. I must wreak my anger and revenge on Fenrir!\"\n\nNik, \"This is suicide!\"\n\nUlf, \"I'll be cautious. I may start an assault from the backyard of their base.\"\n\nNik, \"Visit their base across the river for further information.\"",
            "Mission: Destroy the three gateways and defeat Fenrir.\n\nUlf, \"Fenrir is not at their base.\"\n\nNik, \"From the information, Fenrir fled a day before your attack. He's now situated in another base.\"\n\nUlf, \"Where can I find it? My tank is exhausted.\"\n\nNik, \"Destroy the three gateways there. You will find the underground base unlocked.\"\n\nUlf, \"Cool! I will destroy the three gateways.\"\n\nNik, \"Wait...there's another squad from Central Warfare attacking that base. It helps!\"\n\nUlf, \"Excellent! I will attack it from the backyard while the squad is attacking the base.\"\n\nNik, \"I hope we can meet again at Central Warfare.\"",
            "Reach Here!",
            "Go here and rescue!",
            "Lead The Allied Force there.",
            "Destroy it.",
            "Destroy it.",
            "1. An Assault",
            "2. Rescue",
            "3. Candle in the Wind",
            "4. Exploration",
            "5. Evolution",
            "Resume",
            "Restart",
            "Hint",
            "Settings",
            "Back to Title"
        };
        // Starting at 0 lets the first playSound with any non-negative priority through.
        musicPriority = 0;
    }

    // Constructor: Loads saved progress and opens the starting scene

    public GameMain(MIDlet midlet, byte startScene, short width, short height) {
        // The three stored settings are loaded before setScene so that the first scene sees the
        // saved values.
        super(midlet, width, height);
        loadHighScores();
        loadMission();
        loadDifficulty();
        // One controller slot per scene id 0..11, the ids setScene knows how to build.
        screens = new AppController[12];
        setFrameDelay(100);
        setScene(startScene);
        getView().setActive(true);
    }

    // Sets the current game scene and initializes the appropriate controller

    public synchronized final void setScene(byte sceneId) {
        // In state 3 the leaving scene's controller stays in its slot; in state 2 no new one is
        // built, so a scene left in state 3 can later be re-entered in state 2 with its old
        // controller.
        if(state != 3) {
            screens[currentScene] = null;
        }
        currentScene = sceneId;
        // In state 2 no controller is built; screens[sceneId] must already hold one, or reset()
        // fails.
        if(state != 2) {
            // Ids 0..10 all get a MenuScreen and 11 a MissionScreen; for any other id nothing is
            // built, and reset below finds no controller.
            switch(sceneId) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    screens[sceneId] = new MenuScreen(this);
                    break;

                case 11:
                    screens[11] = new MissionScreen(this);
                    break;
            }
        }
        // Runs after currentScene is updated, so the controller resets while already marked as the
        // current scene.
        screens[sceneId].reset();
    }

    // Sets the current game state

    public final void setState(byte newState) {
        state = newState;
    }

    // Returns the current game state

    public static int getState() {
        return state;
    }

    // Loads the mission progress from persistent storage

    private static void loadMission() {
        // Any storage exception is swallowed, so mission keeps its default of 0.
        try
        {
            if(RecordStorage.exists("Mission")) {
                byte data[] = RecordStorage.read("Mission", 1);
                // Only the first byte of record 1 is used.
                mission = data[0];
                return;
            }
            // On first run the default value is written as the store's record, which later loads
            // read back as record 1 and saveMission replaces.
            RecordStorage.delete("Mission");
            RecordStorage.add("Mission", new byte[] {
                mission
            });
            return;
        }
        catch(Exception e) { }
    }

    // Saves the current mission progress to persistent storage

    public static void saveMission(byte missionValue)
    {
        try
        {
            // Only the stored record changes; the in-memory mission field keeps its value until
            // the next loadMission.
            RecordStorage.set("Mission", 1, new byte[] {
                missionValue
            });
            return;
        }
        catch(Exception e) { }
    }

    // Loads the difficulty level from persistent storage

    private static void loadDifficulty()
    {
        try
        {
            // Same scheme as loadMission: read record 1 if the store exists, otherwise write the
            // current default; failures leave difficulty at 1.
            if(RecordStorage.exists("DiffLv")) {
                byte data[] = RecordStorage.read("DiffLv", 1);
                difficulty = data[0];
                return;
            }
            RecordStorage.delete("DiffLv");
            RecordStorage.add("DiffLv", new byte[] {
                difficulty
            });
            return;
        }
        catch(Exception e) { }
    }

    // Saves the difficulty level to persistent storage

    public final void setDifficulty(byte diff)
    {
        // The field changes before the write, so the game uses the new level even if storing it
        // fails.
        difficulty = diff;
        try
        {
            RecordStorage.set("DiffLv", 1, new byte[] {
                diff
            });
            return;
        }
        catch(Exception e) { }
    }

    // Loads high scores from persistent storage

    private static void loadHighScores()
    {
        // Names default to "Anonymous" and scores to 0, so a record that cannot be read leaves its
        // slot at these defaults.
        for(int index = highScoreNames.length; --index >= 0;)
            highScoreNames[index] = "Anonymous";

        if(RecordStorage.exists("HighScore")) {
            // Each record is read in its own try, so a failing record skips only that slot and the
            // loop goes on.
            for(int i = 0; i < 7; i++)
                try
                {
                    // Record i + 1 holds a UTF name followed by a short score, the layout
                    // saveHighScore writes.
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(RecordStorage.read("HighScore", i + 1)));
                    highScoreNames[i] = stream.readUTF();
                    highScores[i] = stream.readShort();
                }
                catch(Exception e) { }
        } else {
            RecordStorage.delete("HighScore");
            // Creates the records in order, each holding a default name and a score of 0, so that
            // saveHighScore has records to replace.
            for(int i = 0; i < 7; i++)
                try
                {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    DataOutputStream stream = new DataOutputStream(bout);
                    stream.writeUTF(highScoreNames[i]);
                    stream.writeShort(highScores[i]);
                    RecordStorage.add("HighScore", bout.toByteArray());
                    bout.close();
                    stream.flush();
                }
                catch(Exception e) { }

        }
    }

    // Checks if a given score is a new high score

    public static boolean isHighScore(byte rank, short score)
    {
        // Strictly greater: a score of 150 against a stored 150 does not qualify.
        return score > highScores[rank];
    }

    // Saves a new high score to persistent storage

    public static void saveHighScore(byte rank, String name, short score)
    {
        // Memory is updated before the write, so if storing fails the table in memory and the
        // stored record differ until the next load.
        highScoreNames[rank] = name;
        highScores[rank] = score;
        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bout);
            stream.writeUTF(highScoreNames[rank]);
            stream.writeShort(highScores[rank]);
            // Rank r is stored in record r + 1, so rank 0 goes to record 1.
            RecordStorage.set("HighScore", rank + 1, bout.toByteArray());
            bout.close();
            stream.flush();
            return;
        }
        catch(Exception e) { }
    }

    // Loads initial game data from the '/x' resource file

    private static void loadGameData()
    {
        // The resource is read strictly in order: 128 six-byte sheet regions, then 7 object
        // groups, then 114 tiles with their frames, then the fixed tables. A read error stops
        // loading silently and leaves every later table at zero.
        DataInputStream stream = RecordStorage.openResource("/x");
        try
        {
            for(int index = 0; index < 128; index++)
            {
                spriteSheetImage[index] = stream.readByte();
                spriteSheetTransform[index] = stream.readByte();
                spriteSheetSrcX[index] = stream.readByte();
                spriteSheetSrcY[index] = stream.readByte();
                spriteSheetClipW[index] = stream.readByte();
                spriteSheetClipH[index] = stream.readByte();
            }

            // Running total of objects read so far, which becomes each group's start; counts 3, 0,
            // 2 give starts 0, 3, 3 and a running total of 5.
            short objectIndex = 0;
            for(int stage = 0; stage < 7; stage++)
            {
                stageStarts[stage] = stream.readShort();
                stageSizes[stage] = stream.readShort();
                stageOffsets[stage] = objectIndex;
                short objCount = stream.readShort();
                for(int objIdx = 0; objIdx < objCount; objIdx++)
                {
                    objectTypes[objectIndex + objIdx] = stream.readByte();
                    objectIds[objectIndex + objIdx] = stream.readByte();
                    objectX[objectIndex + objIdx] = stream.readByte();
                    objectY[objectIndex + objIdx] = stream.readByte();
                    objectFlags[objectIndex + objIdx] = stream.readByte();
                }
                objectIndex += objCount;
            }
            // Closing entry so that drawObjects can read stageOffsets[group + 1] for the last
            // group.
            stageOffsets[7] = objectIndex;

            // Three running cursors, into the global frame arrays, the hit-box part arrays and the
            // draw-part arrays; each frame's start is recorded before its parts are read.
            short frameIndex = 0;
            short dataIndex = 0;
            short drawPartIndex = 0;
            for(int tile = 0; tile < 114; tile++)
            {
                tileRowStarts[tile] = stream.readShort();
                tileWidths[tile] = stream.readShort();
                tileHeights[tile] = stream.readShort();
                anchorX[tile] = stream.readByte();
                anchorY[tile] = stream.readByte();
                short frameCount = stream.readShort();
                tileFrameStarts[tile] = frameIndex;
                for(int frame = 0; frame < frameCount; frame++)
                {
                    frameDurations[frameIndex + frame] = stream.readByte();
                    hitboxStarts[frameIndex + frame] = dataIndex;
                    short partCount = stream.readShort();
                    for(int part = 0; part < partCount; part++)
                    {
                        partOffsetX[dataIndex + part] = stream.readByte();
                        partOffsetY[dataIndex + part] = stream.readByte();
                        partWidths[dataIndex + part] = stream.readByte();
                        partHeights[dataIndex + part] = stream.readByte();
                    }
                    dataIndex += partCount;
                    short drawPartCount = stream.readShort();
                    // frameDataStarts indexes the draw entries (drawPartSprites and the like),
                    // read by drawFrame.
                    frameDataStarts[frameIndex + frame] = drawPartIndex;
                    for(int drawPart = 0; drawPart < drawPartCount; drawPart++)
                    {
                        drawPartTypes[drawPartIndex + drawPart] = stream.readByte();
                        drawPartSprites[drawPartIndex + drawPart] = stream.readByte();
                        drawPartX[drawPartIndex + drawPart] = stream.readByte();
                        drawPartY[drawPartIndex + drawPart] = stream.readByte();
                        drawPartFlags[drawPartIndex + drawPart] = stream.readByte();
                    }
                    drawPartIndex += drawPartCount;
                }
                frameIndex += frameCount;
            }

            // Closing entries for the last tile and frame; they fit only if the resource holds
            // exactly 431 frames in total.
            tileFrameStarts[114] = frameIndex;
            frameDataStarts[431] = drawPartIndex;
            hitboxStarts[431] = dataIndex;

            // Widths are stored as shorts and heights as bytes, so only widths can exceed 127.
            for(int index = 0; index < 69; index++)
                spriteWidths[index] = stream.readShort();

            for(int index = 0; index < 69; index++)
                spriteHeights[index] = stream.readByte();

            for(int index = 0; index < sinTable.length; index++)
                sinTable[index] = stream.readShort();

            for(int index = 0; index < directionSteps.length; index++)
                directionSteps[index] = stream.readByte();

            for(int index = 0; index < spriteCodes.length; index++)
                spriteCodes[index] = stream.readByte();

            for(int index = 0; index < shotOffsets.length; index++)
                shotOffsets[index] = stream.readByte();

            for(int index = 0; index < resourceRanges.length; index++)
                resourceRanges[index] = stream.readByte();

            for(int index = 0; index < missionResources.length; index++)
                missionResources[index] = stream.readByte();

            for(int index = 0; index < animationTable.length; index++)
                animationTable[index] = stream.readByte();

            for(int index = 0; index < aimAngles.length; index++)
                aimAngles[index] = stream.readByte();

            for(int index = 0; index < fontGlyphs.length; index++)
                fontGlyphs[index] = stream.readByte();

            for(int index = 0; index < textGlyphs.length; index++)
                textGlyphs[index] = stream.readByte();

            stream.close();
            return;
        }
        catch(Exception e) { }
    }

    // Loads stage-specific data and sprite sheet information

    public static void loadStage(int stage, boolean loadAnimations)
    {
        // The "/v" layout is: one int that is read and ignored, the byte size of the animation
        // block, four per-sheet byte sizes, the animation block, then the four sheet blocks in
        // order.
        DataInputStream stream = RecordStorage.openResource("/v");
        try
        {
            stream.readInt();
            int animFrameDataSize = stream.readInt();
            int sheetSizes[] = new int[4];
            for(int index = 0; index < 4; index++)
                sheetSizes[index] = stream.readInt();

            // When animations are not wanted, the block is skipped by its stored byte size so that
            // the stream lands on the first sheet.
            if(loadAnimations)
            {
                short partIndex = 0;
                for(int frame = 0; frame < 79; frame++)
                {
                    animFrameStarts[frame] = partIndex;
                    short partCount = stream.readShort();
                    for(int part = 0; part < partCount; part++)
                    {
                        animPartX[partIndex + part] = stream.readByte();
                        animPartY[partIndex + part] = stream.readByte();
                        animPartW[partIndex + part] = stream.readByte();
                        animPartH[partIndex + part] = stream.readByte();
                    }
                    partIndex += partCount;
                }
                animFrameStarts[79] = 79;
            } else
            {
                stream.skip(animFrameDataSize);
            }

            short bankIndex = 0;
            for(int sheet = 0; sheet < 4; sheet++)
            {
                // Stage -1 loads all four sheets; stage s skips the earlier sheets by their stored
                // sizes, loads sheet s and stops, so later sheets are never read.
                if(stage == -1 || stage == sheet)
                {
                    sheetIds[sheet] = stream.readByte();
                    sheetWidths[sheet] = stream.readShort();
                    sheetHeights[sheet] = stream.readShort();
                    sheetOffsetX[sheet] = stream.readShort();
                    sheetOffsetY[sheet] = stream.readShort();
                    sheetFlags[sheet] = stream.readByte();
                    sheetStride[sheet] = stream.readShort();
                    // Each decoded bank gets one byte per pixel of the sheet; a 16 by 8 sheet
                    // gives 128 bytes.
                    int pixelCount = sheetWidths[sheet] * sheetHeights[sheet];
                    // bankIndex starts at 0, so when only one stage is loaded, that sheet's banks
                    // take slots from 0 upward.
                    bankStarts[sheet] = bankIndex;
                    short bankCount = stream.readShort();
                    bankSizes[sheet] = (byte)bankCount;
                    for(int bank = 0; bank < bankCount; bank++)
                    {
                        byte bankType = bankTypes[bankIndex + bank] = stream.readByte();
                        boolean compressed = bankCompressed[bankIndex + bank] = stream.readByte() == 1;
                        short bankId = bankIds[bankIndex + bank] = stream.readShort();
                        if(bankType == 2)
                        {
                            bankPixels[bankId] = new byte[pixelCount];
                            int pixelIndex = 0;
                            do
                            {
                                // Non-negative runs write 1, negative runs write 0
                                byte rleValue = stream.readByte();
                                // As a worked example, the bytes 3, -2 decode to 1, 1, 1, 0, 0; a
                                // 0 byte writes nothing. A run that passes pixelCount throws, and
                                // the outer catch ends the load.
                                int value = rleValue >= 0 ? 1 : 0;
                                int count = value == 1 ? rleValue : -rleValue;
                                for(int run = 0; run < count; run++)
                                    bankPixels[bankId][pixelIndex++] = (byte)value;

                            } while(pixelIndex < pixelCount);
                        }
                        // Uncompressed type-0 banks and other types get no per-pixel data here;
                        // only the id and flags are recorded.
                        if(bankType == 0 && compressed)
                        {
                            // Palette pairs come first, then run-length coded mask bytes.
                            short paletteCount = stream.readShort();
                            paletteIndex[bankId] = new byte[paletteCount];
                            paletteRows[bankId] = new byte[paletteCount];
                            for(int index = 0; index < paletteCount; index++)
                            {
                                paletteIndex[bankId][index] = stream.readByte();
                                paletteRows[bankId][index] = stream.readByte();
                            }

                            int pixelIndex = 0;
                            maskRows[bankId] = new byte[pixelCount];
                            do
                            {
                                byte rleValue = stream.readByte();
                                // A byte n < 0 writes |n| entries of -1, n > 0 writes the single
                                // value n - 1, and 0 reads a count and then a value, writing value
                                // - 1 that many times: the bytes -2, 4, 0, 3, 6 give -1, -1, 3, 5,
                                // 5, 5.
                                if(rleValue < 0)
                                {
                                    int repeatCount = rleValue * -1;
                                    for(int repeat = 0; repeat < repeatCount; repeat++)
                                        maskRows[bankId][pixelIndex++] = -1;

                                } else
                                if(rleValue > 0)
                                {
                                    maskRows[bankId][pixelIndex++] = (byte)(rleValue - 1);
                                } else
                                {
                                    // The count is a signed byte, so a stored count above 127
                                    // reads as negative and writes nothing.
                                    byte repeatCount = stream.readByte();
                                    byte paletteVal = (byte)(stream.readByte() - 1);
                                    for(int repeat = 0; repeat < repeatCount; repeat++)
                                        maskRows[bankId][pixelIndex++] = paletteVal;

                                }
                            } while(pixelIndex < pixelCount);
                        }
                    }

                    bankIndex += bankCount;
                    if(sheet == stage)
                        break;
                } else
                {
                    // Unwanted sheets are passed over using the sizes read from the header.
                    stream.skip(sheetSizes[sheet]);
                }
            }

            stream.close();
            return;
        }
        catch(Exception e) { }
    }

    // Clears all cached pixel and palette data

    public static final void clearCaches()
    {
        // The three palette and mask tables all have 9 slots, so one loop clears them; bankPixels
        // has 4 and needs its own loop.
        for(int index = 0; index < maskRows.length; index++)
        {
            maskRows[index] = null;
            paletteIndex[index] = null;
            paletteRows[index] = null;
        }

        for(int index = 0; index < bankPixels.length; index++)
            bankPixels[index] = null;

    }

    // Checks if a bounding box is outside the clipping region

    private static boolean isOutOfClip(int x, int y, int width, int height)
    {
        // A box counts as out only when it lies wholly beyond an edge; touching counts as inside,
        // so x equal to clipRight 128 is not out.
        return x > clipRight || y > clipBottom || x + width < clipLeft || y + height < clipTop;
    }

    // Draws a tile from the sprite sheet with transformation

    public static void drawTile(Graphics graphics, int sprite, int x, int y, int flags)
    {
        // The region's stored transform is XORed with the caller's flags, so a flag bit already
        // set in the region is toggled off.
        graphics.drawRegion(spriteSheetImage[sprite], x, y, spriteSheetClipW[sprite], spriteSheetClipH[sprite], spriteSheetSrcX[sprite], spriteSheetSrcY[sprite], spriteSheetTransform[sprite] ^ flags);
    }

    // Draws all objects in a stage

    public static void drawObjects(Graphics graphics, int group, int offsetX, int offsetY)
    {
        // The objects of this group span [stageOffsets[group], stageOffsets[group + 1]).
        short objStart = stageOffsets[group];
        short objEnd = stageOffsets[group + 1];
        for(int index = objStart; index < objEnd; index++)
        {
            int screenX = objectX[index] + offsetX;
            int screenY = objectY[index] + offsetY;
            byte spriteIdx = objectIds[index];
            // Type 0 draws a whole sprite by its index, type 1 a sheet region; any other type is
            // skipped.
            switch(objectTypes[index])
            {
            case 0: short width = spriteWidths[spriteIdx];
                byte height = spriteHeights[spriteIdx];
                if(isOutOfClip(screenX, screenY, width, height))
                    continue;
                if(objectFlags[index] != 0)
                    graphics.drawRegion(spriteIdx, screenX, screenY, width, height, 0, 0, objectFlags[index]);
                else
                {
                    graphics.resetTransform();
                    graphics.drawImage(spriteIdx, screenX, screenY);
                }
                break;

            case 1: if(isOutOfClip(screenX, screenY, spriteSheetClipW[spriteIdx], spriteSheetClipH[spriteIdx]))
                    continue;
                drawTile(graphics, spriteIdx, screenX, screenY, objectFlags[index]);
                break;
            }
        }

    }

    // Draws the current frame of a stage object's animation

    public static void drawAnimatedTile(Graphics graphics, int tile, int offsetX, int offsetY, int flags)
    {
        // Reads the shared cursor, so every instance of a tile shows the same frame.
        drawFrame(graphics, tile, tileFrameCursor[tile], offsetX, offsetY, flags);
    }

    // Draws a specific animation frame of a tile

    public static void drawFrame(Graphics graphics, int tile, int frame, int x, int y, int flags)
    {
        short tileWidth = tileWidths[tile];
        short tileHeight = tileHeights[tile];
        int partX = 0;
        int partY = 0;
        int anchorOffsetX = anchorX[tile];
        int anchorOffsetY = anchorY[tile];
        // Flags 1 mirror the anchor across the width and flags 2 across the height; for width 20
        // and anchorX 5, flags 1 give 20 - 5 - 1 = 14.
        if(flags == 1)
            anchorOffsetX = tileWidth - anchorOffsetX - 1;
        else if(flags == 2)
            anchorOffsetY = tileHeight - anchorOffsetY - 1;
        short frameStart = tileFrameStarts[tile];
        // The part range of a frame ends where the next frame's begins, so frame must be below the
        // tile's frame count.
        short partEndIndex = frameDataStarts[frameStart + frame + 1];
        for(int index = frameDataStarts[frameStart + frame]; index < partEndIndex; index++)
        {
            byte spriteIdx = drawPartSprites[index];
            short partWidth;
            byte partHeight;
            byte srcX;
            byte srcY;
            // Type 0 parts are whole sprites drawn from 0, 0; other parts read the sheet region,
            // and spriteIdx is replaced by the region's image only after the region's fields have
            // been read.
            if(drawPartTypes[index] == 0)
            {
                partWidth = spriteWidths[spriteIdx];
                partHeight = spriteHeights[spriteIdx];
                srcX = 0;
                srcY = 0;
            } else
            {
                partWidth = spriteSheetClipW[spriteIdx];
                partHeight = spriteSheetClipH[spriteIdx];
                srcX = spriteSheetSrcX[spriteIdx];
                srcY = spriteSheetSrcY[spriteIdx];
                spriteIdx = spriteSheetImage[spriteIdx];
            }
            // Flags other than 0, 1 and 2 leave partX and partY at their values from the previous
            // part, or 0 for the first part.
            if(flags == 0)
            {
                partX = drawPartX[index];
                partY = drawPartY[index];
            } else if(flags == 1)
            {
                // The part is mirrored inside the tile box: width 20, x 2 and part width 6 give 20
                // - 2 - 6 = 12.
                partX = tileWidth - drawPartX[index] - partWidth;
                partY = drawPartY[index];
            } else if(flags == 2)
            {
                partX = drawPartX[index];
                partY = tileHeight - drawPartY[index] - partHeight;
            }
            graphics.drawRegion(spriteIdx, partX - anchorOffsetX + x, partY - anchorOffsetY + y, partWidth, partHeight, srcX, srcY, drawPartFlags[index] ^ flags);
        }

    }

    // Checks if the animation is on the last tick of its last frame

    public static boolean isLastFrame(int tile, int frame, int tick)
    {
        short frameStart = tileFrameStarts[tile];
        int frameCount = tileFrameStarts[tile + 1] - frameStart;
        // With 3 frames and a duration of 4 on frame 2, this is true from tick 3 upward, the last
        // tick before advanceFrame would wrap.
        int duration = frameDurations[frameStart + frame] - 1;
        return frame == frameCount - 1 && tick >= duration;
    }

    // Calculates the hitbox for a specific part of a tile frame

    public static int[] getHitbox(int tile, int frame, int offset, int x, int y, int flags)
    {
        // The offset picks one part rectangle of the frame; a frame without parts yields a 1 by 1
        // box at x, y. The result is left, top, right and bottom, with right and bottom exclusive.
        short hitboxStart = hitboxStarts[tileFrameStarts[tile] + frame];
        short hitboxEnd = hitboxStarts[tileFrameStarts[tile] + frame + 1];
        int index = hitboxStart + offset;
        if(hitboxStart == hitboxEnd)
        {
            hitboxResult[0] = x;
            hitboxResult[1] = y;
            hitboxResult[2] = x + 1;
            hitboxResult[3] = y + 1;
        } else
        {
            if(flags == 0)
            {
                hitboxResult[0] = (x - anchorX[tile]) + partOffsetX[index];
                hitboxResult[1] = (y - anchorY[tile]) + partOffsetY[index];
            } else if(flags == 1)
            {
                // Mirrored horizontally: with x 50, anchorX 10, part x 4 and width 8, left is 50 -
                // 8 + 10 - 4 = 48 and right is 56.
                hitboxResult[0] = ((x - partWidths[index]) + anchorX[tile]) - partOffsetX[index];
                hitboxResult[1] = (y - anchorY[tile]) + partOffsetY[index];
            } else if(flags == 2)
            {
                hitboxResult[0] = (x - anchorX[tile]) + partOffsetX[index];
                hitboxResult[1] = ((y - partHeights[index]) + anchorY[tile]) - partOffsetY[index];
            }
            hitboxResult[2] = hitboxResult[0] + partWidths[index];
            hitboxResult[3] = hitboxResult[1] + partHeights[index];
        }
        return hitboxResult;
    }

    // Advances the animation frame of a tile

    public static void advanceFrame(int tile, int frame, int tick, boolean reverse, byte result[])
    {
        short frameStart = tileFrameStarts[tile];
        int frameCount = tileFrameStarts[tile + 1] - frameStart;
        byte duration = frameDurations[frameStart + frame];
        // A tick past the duration moves on by only one frame per call, carrying the surplus ticks
        // over.
        tick += frameStep;
        if(tick >= duration)
        {
            tick -= duration;
            // Reverse adds frameCount - 1, which is one step back modulo the count: with 4 frames,
            // frame 0 goes to 3.
            frame = (frame + (!reverse ? 1 : frameCount - 1)) % frameCount;
        }
        result[0] = (byte)frame;
        result[1] = (byte)tick;
    }

    // Updates the frame index for multiple tiles' animations

    public static void updateTileFrames()
    {
        // The six tiles listed at animationTable[36..41] share one cursor each; a tile listed
        // twice would advance twice per call.
        for(int index = 0; index < 6; index++)
        {
            int frame = tileFrameCursor[animationTable[36 + index]];
            byte tick = tileFrameTicks[animationTable[36 + index]];
            short frameStart = tileFrameStarts[animationTable[36 + index]];
            int frameCount = tileFrameStarts[animationTable[36 + index] + 1] - frameStart;
            byte duration = frameDurations[frameStart + frame];
            tick += frameStep;
            if(tick >= duration)
            {
                tick -= duration;
                frame = (frame + 1) % frameCount;
            }
            tileFrameCursor[animationTable[36 + index]] = frame;
            tileFrameTicks[animationTable[36 + index]] = tick;
        }

    }

    // Returns the smallest angle in degrees whose fixed-point tangent reaches the given value

    public static byte angleIndex(int tangent)
    {
        // Linear scan for the first index whose tangent is at least the input; any negative input
        // therefore returns 1, and inputs above tanTable[89] return 90. If the table rises with
        // the index, 32768 gives 45.
        if(tangent == 0)
            return 0;
        for(byte index = 1; index < tanTable.length; index++)
            if(tangent <= tanTable[index])
                return index;

        return 90;
    }

    // Calculates the sine of an angle in degrees using a lookup table

    public static int sinOf(int angle)
    {
        // Brings the angle into 0..360; 360 itself stays and takes the last branch as
        // -sinTable[0]. As worked examples, 120 reads sinTable[60], 200 reads -sinTable[20] and
        // 300 reads -sinTable[60].
        for(; angle > 360; angle -= 360);
        for(; angle < 0; angle += 360);
        if(angle < 90)
            return sinTable[angle];
        if(angle < 180)
            return sinTable[180 - angle];
        if(angle < 270)
            return -sinTable[angle - 180];
        else
            return -sinTable[360 - angle];
    }

    // Counts the idle timer down and restarts it with a random delay

    public static void tickIdle()
    {
        idleTimer--;
        // The countdown runs to -1, then restarts at 16 plus nextInt(8).
        if(idleTimer < 0)
            idleTimer = (byte)(nextInt(8) + 16);
    }

    // Plays a sound if its priority is not lower than the current one

    public static void playSound(byte trackId, boolean loop, byte newPriority)
    {
        // Equal priority replaces the current track; this method never lowers musicPriority.
        if(newPriority >= musicPriority)
        {
            musicPriority = newPriority;
            Settings.play(trackId, loop);
        }
    }

    /**
     * For Integer.MIN_VALUE the negation overflows and returns the same negative value.
     */
    public static int absValue(int value)
    {
        if(value >= 0)
            return value;
        else
            return -value;
    }

    public static int maxValue(int a, int b)
    {
        if(a >= b)
            return a;
        else
            return b;
    }

    /**
     * On ties, returns b.
     */
    public static int minValue(int a, int b)
    {
        if(a >= b)
            return b;
        else
            return a;
    }
}
