/*
 * Holds the game's shared lookup tables, layout constants and saved settings, and picks which
 * screen object is active. The first static block reads the packed resource "/x" into flat
 * parallel arrays and then derives tanTable from sinTable. Static blocks and field initialisers
 * run in textual order, so the frame-size-based constants declared after it see the loaded values.
 * The constructor restores high scores, mission and difficulty from RecordStorage before calling
 * setScene. loadMissionData fills the per-layer card tables from "/v", clearCache drops them, and
 * the drawing and animation helpers walk the stage, cell, piece and part index tables that
 * loadTables builds.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

/**
 * screens, currentScene, setFrameDelay, getView and the static nextInt used below are not declared
 * here, so they come from RandomSource.
 */
public final class GameScreen extends RandomSource {
  /**
   * Starts at 0, so until something sets it to 2 every setScene call builds a fresh screen object.
   */
  public byte startMode;
	
    /**
     * Handed to smallFont together with charset.
     */
    public static final byte[] widthTable = new byte[]{5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,3,5,5,1,3,4,1,7,5,5,5,5,4,5,3,5,5,5,5,5,5,5,3,5,5,5,5,5,5,5,5,2,1,1,1,5,2,2,2,7,7,7,7,4,4};
    public static final char[] charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.:!?()'+-%*/ ".toCharArray();

    /**
     * Shared by menuFont, highlightFont and dimFont, each paired with charsetExtended.
     */
    public static final byte[] stepTable = new byte[]{7,6,6,6,5,5,6,6,2,4,7,4,8,6,6,5,6,6,5,6,6,7,9,5,6,6,5,5,5,5,5,4,5,5,2,3,6,2,8,5,5,5,5,4,5,4,5,7,9,5,6,5,4,5,5,7,6,6,5,5,6,6,2,2,6,2,2,2,9,3,3,4};
    public static final char[] charsetExtended = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890,.?!:;&() ".toCharArray();

    /**
     * maxScores sizes scores and sets how many records loadHighScores reads or writes, so
     * playerNames must keep the same length.
     */
    private byte maxScores = 7;
    /**
     * scores starts at all zeros, so on first run every slot is "Anonymous" with 0, and any
     * positive score passes beatsScore.
     */
    public short[] scores = new short[maxScores];
    public String[] playerNames = new String[]{"Anonymous","Anonymous","Anonymous","Anonymous","Anonymous","Anonymous","Anonymous"};

    /**
     * Default written to storage on first run and kept when reading the record fails.
     */
    public byte missionNo = 0x00;

    /**
     * Default written to storage on first run and kept when reading the record fails.
     */
    public byte difficulty = 0x01;

    /**
     * Indexed by the sprite id that drawPieces passes to g.drawRegion; both arrays stay zero until
     * loadTables runs.
     */
    public static final short[] frameW = new short[473];
    public static final short[] frameH = new short[473];
    
    /**
     * Read from "/x" right after the frame sizes; tanTable needs entries 1 through 90 to be
     * non-zero.
     */
    public static final short[] sinTable = new short[91];

    /**
     * This and the next three arrays are read from "/x" in this order, so their lengths must match
     * the resource layout exactly.
     */
    public static final short[] resourceRanges = new short[218];

    public static final short[] missionRangeStarts = new short[12];

    public static final short[] resourceCounts = new short[11];
    public static final byte[] aimAngles = new byte[11];

    /**
     * Per-stage size and, with originX and originY, the anchor point that drawing and hit boxes
     * are placed relative to.
     */
    public static final short[] stageX = new short[129];
    public static final short[] stageW = new short[129];
    public static final short[] stageH = new short[129];

    /**
     * Index of each stage's first cell in the flat cell arrays, plus one closing entry. For
     * example, if stage 0 has 3 cells and stage 1 has 2, the entries start 0, 3, 5, and
     * stageSegStart[s+1]-stageSegStart[s] gives a stage's cell count.
     */
    public static final short[] stageSegStart = new short[130];
    /**
     * cellStart and cellPartStart carry one closing entry past the last cell, so looking up cell+1
     * gives the end of the last cell's pieces or parts. cellCount holds each cell's duration in
     * ticks.
     */
    public static final short[] cellStart = new short[649];
    public static final short[] cellPartStart = new short[649];
    public static final byte[] cellCount = new byte[648];

    /**
     * Flat list of box parts, found for a cell through cellPartStart and used by getPieceBox.
     */
    public static final byte[] partDx = new byte[159];
    public static final byte[] partDy = new byte[159];
    public static final byte[] partW = new byte[159];
    public static final byte[] partH = new byte[159];
    public static final byte[] originX = new byte[129];
    public static final byte[] originY = new byte[129];

    /**
     * Flat list of drawn pieces, found for a cell through cellStart and used by drawPieces.
     */
    public static final byte[] pieceSprite = new byte[1274];
    public static final short[] pieceId = new short[1274];
    public static final byte[] pieceDx = new byte[1274];
    public static final byte[] pieceDy = new byte[1274];
    public static final byte[] pieceFlip = new byte[1274];

    /**
     * Filled only when loadMissionData is called with loadSequences true.
     */
    public static final short[] seqStart = new short[119];
    public static final byte[] seqSprite = new byte[118];
    public static final short[] seqFrame = new short[118];
    public static final byte[] seqDx = new byte[118];
    public static final byte[] seqDy = new byte[118];

    /**
     * cardStart and cardCount give each layer's slice of the card arrays; cellBitmap holds the
     * slot index in rowBitmaps or the run arrays for that card.
     */
    public static final short[] cardStart = new short[10];
    public static final byte[] cardCount = new byte[10];
    public static final byte[] cellKind = new byte[27];
    public static final boolean[] cellFlag = new boolean[27];
    public static final short[] cellBitmap = new short[27];

    /**
     * Slots are created for kind 2 cards, each holding one 0 or 1 per cell of the layer.
     */
    public static final byte[][] rowBitmaps = new byte[6][];

    /**
     * Slots are created for kind 0 cards with the flag set; clearCache nulls them again.
     */
    public static final short[][] runX = new short[21][];
    public static final byte[][] runCount = new byte[21][];
    public static final byte[][] runValue = new byte[21][];

    /**
     * Per-layer header values read from "/v" in this order before the layer's cards.
     */
    public static final byte[] layerType = new byte[10];
    public static final short[] layerW = new short[10];
    public static final short[] layerH = new short[10];
    public static final short[] layerDx = new short[10];
    public static final short[] layerDy = new short[10];
    public static final byte[] layerFlag = new byte[10];
    public static final short[] layerSkip = new short[10];

    /**
     * Current tick and cell for each stage, advanced by advanceCounter and read by drawStage.
     */
    public static final byte[] stageTick = new byte[129];
    public static final int[] stageCell = new int[129];

    /**
     * Ticks added on each advance; advanceFrame and advanceCounter roll over to the next cell at
     * most once per call, which holds while this stays below every cell duration.
     */
    private static int stepSize = 1;

    /**
     * Shared result buffer of getPieceBox as left, top, right, bottom; each call overwrites it, so
     * a caller must copy values before the next call.
     */
    public static final int[] outBox = new int[4];

    /**
     * Built before the following static block loads the tables; their colours are set only in the
     * later static block.
     */
    public static final FontRenderer smallFont = new FontRenderer((short)1, widthTable, (byte)9, charset);
    public static final FontRenderer menuFont = new FontRenderer((short)3, stepTable, (byte)12, charsetExtended);
    public static final FontRenderer highlightFont = new FontRenderer((short)473, stepTable, (byte)12, charsetExtended);
    public static final FontRenderer dimFont = new FontRenderer((short)474, stepTable, (byte)12, charsetExtended);

    /**
     * Has 90 entries, so i runs 0 to 89 and the divisor index 90-i runs from 90 down to 1, never
     * touching sinTable[0].
     */
    public static final int[] tanTable = new int[90];
    static {
        // loadTables has to run before the ratio loop, since sinTable stays all zeros until it
        // does.
        loadTables();
        for (int i=0; i<tanTable.length; i++) {
            // The ratio of mirrored entries is stored in 17.15 fixed point. For example, if
            // sinTable[i] is 100 and sinTable[90-i] is 200, the result is (100<<15)/200 =
            // 16384, which is 0.5. A zero entry at 90-i would throw during class initialisation.
            tanTable[i] = (sinTable[i] << 15) / sinTable[90-i];
        }
    }

    /**
     * These finals are assigned in the second static block, which runs after loadTables, so the
     * frameW and frameH values they read are already loaded.
     */
    public static final short briefingWrapWidth;
    public static final short boardBottom;

    public static final byte rowCount;

    public static final int quarterWidth;
    public static final int restWidth;
    public static final int cellRows;
    public static final int textLeft;
    public static final int textWrapWidth;
    public static final int boardHeight;
    public static final int pageRows;
    public static final int pageTop;
    public static final short dialogueWrapWidth;

    public static final byte boxRows;

    public static final int topArrowX;
    public static final int topArrowY;
    public static final int bottomArrowX;
    public static final int bottomArrowY;

    public static final byte[] rowLayout = {0,1,2,2,3,4,5,6,7,8,9};

    public static final short[] backdropImages = {166,167,168,168,167,168,166,166,168,166,167};

    public static final byte[] rowLeft = {0,1,2,2,3,4,5,-1,-1,-1,-1};
    public static final byte[] rowOffsetA = {0,2,4,5,7,9,11,13,15,17,19};
    public static final byte[] rowOffsetB = {1,3,6,6,8,10,12,14,16,18,20};
    public static final short[] rowFrames = {10,5,4,6,7,8,9,11,12,13,2,3};

    /**
     * Counts down in tickBlink; the first cycle starts at 30 rather than the refill range.
     */
    public static byte blinkTimer = 30;

    /**
     * Each list climbs to its seventh entry and steps back down, so cycling through it in order
     * and wrapping gives a back-and-forth loop that does not repeat either end.
     */
    public static final byte[] iconFrames1 = {58,59,60,61,62,63,64,63,62,61,60,59};
    public static final byte[] iconFrames2 = {65,66,67,68,69,70,71,70,69,68,67,66};
    public static final byte[] iconFrames3 = {89,90,91,92,93,94,95,94,93,92,91,90};
    public static final byte[] iconFrames4 = {98,99,100,101,102,103,104,103,102,101,100,99};
    public static final byte[] iconFrames5 = {107,108,109,110,111,112,113,112,111,110,109,108};
    public static final byte[] iconFrames6 = {118,119,120,121,122,123,124,123,122,121,120,119};
    public static final byte[] iconFrames7 = {81,82,-1,83,-1,84,85,84,-1,83,-1,82};
    public static final byte[] iconFrames8 = {49,50,51,52,53,54,55,54,53,52,51,50};

    public static final byte[] iconFrames10 = {26,27,28,29,30,31,32,31,30,29,28,27};

    public static final byte[] iconFrames11 = {34,35,36,37,38,39,40,39,38,37,36,35};

    public static final short[] blastAnims = {33,41,33,33,33,33,128};
    public static final byte[] pickupAnims = {75,76};

    /**
     * Declared after the first static block, so frameW and frameH are loaded here. For example, if
     * frameW[442] were 40, menuX would be 200 and menuTextX 210.
     */
    public static final int menuX = 240-frameW[442];
    public static final int menuY = 240-frameH[442];
    public static final int menuTextX = menuX+10;
    public static final int menuBottom = 240-frameH[443]-2;

    /**
     * Subtraction binds tighter than the shift, so this is (240-frameW[451])>>1; a width of 100
     * gives 70.
     */
    public static final int centerX = 240-frameW[451]>>1;
    public static final int topRowY = frameH[466]+10;
    public static final int centerOffset = centerX+2;
    public static final int topTextY = topRowY+5;

    public static final int rowIconX = centerX+10;
    public static final int rowTextX = centerX+18;
    public static final int rowValueX = centerX+70;
    /**
     * With frameH[3] at 8, this gives 5*10+2 = 52.
     */
    public static final int rowStep = 5*(frameH[3]+2)+2;
    public static final int lowerRowY = topRowY+frameH[451];
    public static final int bottomY = lowerRowY+rowStep;

    /**
     * musicPriority is the level that playSound compares against and raises; it is shared by every
     * caller since it is static.
     */
    public static byte musicPriority = 0;
    public static byte missionPriority = 0;
    public static byte menuPriority = 1;

    static {
        // Two frame-439 widths are taken off the total, plus a 4-pixel margin; with frameW[439] at
        // 10, this gives 216.
        briefingWrapWidth = (short)(240-frameW[439]*2-4);
        boardBottom = (short)(240-frameH[466]-frameH[454]-1-frameH[3]);
        // Rows have the font height plus a 2-pixel gap, and the +2 cancels the gap after the last
        // row. With boardBottom 100 and height 9, 102/11 gives 9 rows.
        rowCount = (byte)((boardBottom+2)/(smallFont.getHeight()+2));
        quarterWidth = frameW[454]>>2;
        restWidth = frameW[454]-quarterWidth;
        // Integer division drops any leftover space, so a partial row is not counted.
        cellRows = (240-frameH[466]-frameH[454]-4)/(frameH[3]+frameH[4]+4);
        textLeft = frameW[439]+2;
        textWrapWidth = 240-textLeft*2;
        boardHeight = 240-frameH[466]-frameH[454]-3;
        pageRows = (boardHeight+5)/(smallFont.getHeight()+5);
        // Centres the page rows vertically inside boardHeight. The "+5" cancels the gap that would
        // otherwise be counted after the last row.
        pageTop = frameH[466]+(boardHeight-pageRows*(smallFont.getHeight()+5)+5)/2;
        dialogueWrapWidth = (short)(172-frameW[439]);
        // With a font height of 9, this gives 3 rows.
        boxRows = (byte)(27/smallFont.getHeight());
        topArrowX = 231-frameW[439]-2;
        topArrowY = 72-frameH[439]-2;
        bottomArrowX = 188-frameW[439]-2;
        bottomArrowY = 200-frameH[439]-2;

        // Passes -1, an int with every bit set, to all four fonts.
        smallFont.setColor(-1);
        menuFont.setColor(-1);
        highlightFont.setColor(-1);
        dimFont.setColor(-1);
    }

    /**
     * Saved values are loaded before setScene, so the first screen built sees the stored high
     * scores, mission and difficulty; screens has to be allocated before setScene indexes it.
     */
    public GameScreen(MIDlet app, byte scene, short w, short h) {
        super(app, w, h);

        loadHighScores();
        loadMission();
        loadDifficulty();

        this.screens = new AppController[10];
        setFrameDelay(80);
        setScene(scene);

        getView().setActive(true);
    }

    /**
     * Synchronized so a scene change and the reset of its screen happen as one step with respect
     * to other synchronized calls on this object.
     */
    public final synchronized void setScene(byte scene){
		currentScene = scene;

        // While startMode is 2, the mission screen is not rebuilt, and the call reuses the
        // object already in screens[8]; menu scenes are always built.
        if(this.startMode != 2 || scene < 8) {
            switch(scene) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    screens[scene] = new MenuScreen(this);
                    break;
                case 8:
                case 9:
                    // Scenes 8 and 9 share a single MissionScreen instance.
                    screens[8] = new MissionScreen(this);
                    screens[9] = screens[8];
                    break;
            }
        }

		// If screens[scene] was never created, for example when the scene falls outside 0-9, this
		// throws.
		screens[scene].reset();
	}
	
	/**
	 * Any exception is swallowed, so on failure missionNo keeps its default of 0; only the first
	 * byte of record 1 is used.
	 */
	private void loadMission() {
		try {
			if(RecordStorage.exists("Mission")) {
				missionNo = RecordStorage.read("Mission", 1)[0];
			} else {
				// The first time the game runs, the default value is stored so that later
				// set calls to id 1 have a record to update.
				RecordStorage.delete("Mission");
				RecordStorage.add("Mission", new byte[]{missionNo} );
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Writes only to storage; the missionNo field of a GameScreen is not changed here.
	 */
	public static void saveMission(byte mission){
		try {
			RecordStorage.set("Mission", 1, new byte[]{mission} );
		} catch (Exception e) {
		}
	}

    /**
     * Same pattern as loadMission: read byte 0 of record 1, or store the default on first run, and
     * ignore failures.
     */
    private void loadDifficulty() {
        try {
            if (RecordStorage.exists("DiffLv")) {
                difficulty = RecordStorage.read("DiffLv", 1)[0];
            } else {
                RecordStorage.delete("DiffLv");
                RecordStorage.add("DiffLv", new byte[]{difficulty} );
            }
        } catch (Exception e) {
        }
    }

    /**
     * The field is set before the write, so the in-memory level changes even when saving fails.
     */
    public final void setDifficulty(byte value) {
        difficulty = value;
        try {
            RecordStorage.set("DiffLv", 1, new byte[]{value} );
        } catch (Exception e) {
        }
    }

    /**
     * Each record holds a UTF name followed by a short score, written and read in that order; slot
     * i maps to record i+1.
     */
    private void loadHighScores() {
        DataInputStream dis;
        if (RecordStorage.exists("HighScore")) {
            // Each slot has its own try, so one unreadable record leaves that slot at its default
            // and the loop goes on.
            for (int i=0; i<maxScores; i++) {
                try {
                    dis = new DataInputStream (new ByteArrayInputStream (RecordStorage.read("HighScore", i+1)));
                    playerNames[i] = dis.readUTF();
                    scores[i] = dis.readShort();
                } catch (Exception e) {
                }
            }
        } else {
            RecordStorage.delete("HighScore");

            ByteArrayOutputStream baos;
            DataOutputStream dos;

            for (int i = 0; i < maxScores; i++) {
                try {
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);

                    dos.writeUTF(playerNames[i]);
                    dos.writeShort(scores[i]);

                    RecordStorage.add("HighScore", baos.toByteArray());

                    baos.close();
                    dos.flush();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * rank has to be less than maxScores. A tie does not count as beating the score.
     */
    public final boolean beatsScore(byte rank, short score) {
        return score > this.scores[rank];
    }

    /**
     * Replaces only the given slot in memory and storage; lower ranks are not shifted down.
     */
    public final void setHighScore(byte rank, String name, short score) {
        this.playerNames[rank] = name;
        this.scores[rank] = score;

        ByteArrayOutputStream baos;
        DataOutputStream dos;
            
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeUTF(playerNames[rank]);
            dos.writeShort(scores[rank]);

            // This overwrites record rank+1, which loadHighScores created on first run.
            RecordStorage.set("HighScore", rank+1, baos.toByteArray());

            baos.close();
            dos.flush();
        } catch (Exception e) {
        }
    }

    /**
     * Parses "/x" in one pass: per stage, its size and origin, then per cell its duration, parts
     * and pieces, then frame sizes and the remaining tables. Any exception ends the read, and the
     * arrays not yet reached stay zero.
     */
    private static void loadTables() {
        DataInputStream dis = RecordStorage.openResource("/x");
        try{
            short totalCells = 0;
            short totalPieces = 0;
            short totalParts = 0;

            // The three totals flatten the nested lists. For example, if stage 0 has cells with 2
            // and 3 pieces, cellStart gets 0 and 2, and the next stage's first cell starts at 5.
            for (int i = 0; i < 129; i++) {
                stageX[i] = dis.readShort();
                stageW[i] = dis.readShort();
                stageH[i] = dis.readShort();

                originX[i] = dis.readByte();
                originY[i] = dis.readByte();

                short numCells = dis.readShort();
                stageSegStart[i] = totalCells;

                for (int j = 0; j < numCells; j++) {
                    cellCount[totalCells+j] = dis.readByte();

                    cellPartStart[totalCells+j] = totalParts;
                    short numParts = dis.readShort();
                    for (int k = 0; k < numParts; k++) {
                        partDx[totalParts+k] = dis.readByte();
                        partDy[totalParts+k] = dis.readByte();
                        partW[totalParts+k] = dis.readByte();
                        partH[totalParts+k] = dis.readByte();
                    }
                    totalParts += numParts;

                    short numPieces = dis.readShort();
                    cellStart[totalCells+j] = totalPieces;
                    for (int k = 0; k < numPieces; k++) {
                        pieceSprite[totalPieces+k] = dis.readByte();
                        pieceId[totalPieces+k] = dis.readShort();
                        pieceDx[totalPieces+k] = dis.readByte();
                        pieceDy[totalPieces+k] = dis.readByte();
                        pieceFlip[totalPieces+k] = dis.readByte();
                    }
                    totalPieces += numPieces;
                }
                totalCells += numCells;
            }
            // These closing entries let cell+1 lookups work for the last stage and the last cell.
            stageSegStart[129] = totalCells;
            cellStart[648] = totalPieces;
            cellPartStart[648] = totalParts;

            for (int i = 0; i < 473; i++) frameW[i] = dis.readShort();
            for (int i = 0; i < 473; i++) frameH[i] = dis.readShort();

            for (int i = 0; i < sinTable.length; i++) sinTable[i] = dis.readShort();
            for (int i = 0; i < resourceRanges.length; i++) resourceRanges[i] = dis.readShort();
            for (int i = 0; i < missionRangeStarts.length; i++) missionRangeStarts[i] = dis.readShort();
            for (int i = 0; i < resourceCounts.length; i++) resourceCounts[i] = dis.readShort();
            for (int i = 0; i < aimAngles.length; i++) aimAngles[i] = dis.readByte();

            dis.close();
        } catch(Exception e) {
        }
    }

    /**
     * layer -1 loads all ten layers; any other value loads only that layer, skipping earlier ones
     * by their byte sizes and stopping after it. When a single layer is loaded, its cardStart is 0
     * because cellBufferCount counts only loaded layers.
     */
    public static void loadMissionData(int layer, boolean loadSequences) {
        DataInputStream dis = RecordStorage.openResource("/v");
        try{
            // The first int is read and dropped; the second is the byte length of the sequence
            // block, used to skip it.
            dis.readInt();
            int sequenceBlockSize = dis.readInt();

            int[] layerSizes = new int[10];
            for (int i = 0 ; i < 10 ; i++) layerSizes[i] = dis.readInt();

            if (!loadSequences)
                dis.skip(sequenceBlockSize);
            else{
                short total = 0;
                // Same flattening as in loadTables: seqStart[i] is the running total before
                // sequence i's entries.
                for (short i = 0; i < 118; i++) {
                    seqStart[i] = total;
                    short seqEntries = dis.readShort();

                    for (short j = 0; j < seqEntries; j++) {
                        seqSprite[total+j] = dis.readByte();
                        seqFrame[total+j] = dis.readShort();
                        seqDx[total+j] = dis.readByte();
                        seqDy[total+j] = dis.readByte();
                    }
                    total += seqEntries;
                }
                seqStart[118] = 118;
            }
        
            short cellBufferCount = 0;
            for (short i = 0; i < 10; i++) {
                if (layer == -1 || layer == i) {
                    layerType[i] = dis.readByte();
                    layerW[i] = dis.readShort();
                    layerH[i] = dis.readShort();
                    layerDx[i] = dis.readShort();
                    layerDy[i] = dis.readShort();
                    layerFlag[i] = dis.readByte();
                    layerSkip[i] = dis.readShort();

                    // Every bitmap or value grid for this layer has one byte per cell, for example
                    // 60 for a 10 by 6 layer.
                    int layerArea = layerW[i]*layerH[i];
                
                    cardStart[i] = cellBufferCount;

                    short cardCnt = dis.readShort();
                    cardCount[i] = (byte)cardCnt;

                    for (int j = 0; j < cardCnt; j++) {
                        byte kind = cellKind[cellBufferCount+j] = dis.readByte();
                        boolean flag = cellFlag[cellBufferCount+j] = (dis.readByte() == 1);
                        short index = cellBitmap[cellBufferCount+j] = dis.readShort();

                        if (kind == 2) {
                            rowBitmaps[index] = new byte[layerArea];

                            // run-length mask: positive runs are set cells, negative runs are empty cells
                            byte[] bitmap = rowBitmaps[index];
                            // For example, with an area of 5, the bytes 3 then -2 give 1,1,1,0,0.
                            // Reading stops once m reaches the area, and a run that passes the end
                            // throws into the outer catch, which ends the whole load.
                            int m = 0;
                            while (true){
                                byte value = dis.readByte();
                                boolean show = value >= 0;
                                int runLength = show ? value :-value;
                                for (int k = 0; k < runLength; k++) {
                                    bitmap[m] = (byte)(show ? 1 : 0);
                                    m++;
                                }
                                if (m >= layerArea) break;
                            }
                        }
                        if (kind == 0 && flag) {
                            // The run table comes first, then the value grid.
                            short runEntries = dis.readShort();

                            runCount[index] = new byte[runEntries];
                            runX[index] = new short[runEntries];

                            for (int k = 0; k < runEntries; k++) {
                                runCount[index][k] = dis.readByte();
                                runX[index][k] = dis.readShort();
                            }

                            // negative: run of empty cells, positive: single value+1, zero: count followed by value+1
                            int m = 0;
                            runValue[index] = new byte[layerArea];
                            while (true){
                                byte value = dis.readByte();
                                if (value < 0) {
                                    int count = value * -1;
                                    for (int k = 0; k < count; k++) {
                                        runValue[index][m] = -1;
                                        m++;
                                    }
                                } else if (value > 0) {
                                    runValue[index][m] = (byte)(value-1);
                                    m++;
                                } else{
                                    byte count = dis.readByte();
                                    value = (byte)(dis.readByte()-1);
                                    for (int k = 0; k < count; k++) {
                                        runValue[index][m] = value;
                                        m++;
                                    }
                                }
                                if (m >= layerArea) break;
                            }
                        }
                    }
                
                    cellBufferCount += cardCnt;

                    // Once the requested layer is read, the later layers are neither read nor
                    // skipped.
                    if (i == layer) break;
                } else {
                    // layerSizes[i] is the byte length of layer i, and it lets the reader jump over
                    // layers that were not asked for.
                    dis.skip(layerSizes[i]);
                }
            }

            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Releases only the per-card arrays; the layer headers and card tables keep their values until
     * the next loadMissionData.
     */
    public static final void clearCache() {
        for (int i=0; i<runValue.length; i++) {
            runValue[i] = null;
            runCount[i] = null;
            runX[i] = null;
        }
        for (int i=0; i<rowBitmaps.length; i++) {
            rowBitmaps[i] = null;
        }
    }

    /**
     * Draws the cell that advanceCounter last stored for this stage.
     */
    public static void drawStage(Graphics g, int stage, int x, int y, int flip) {
        drawPieces(g, stage, stageCell[stage], x, y, flip);
    }

    /**
     * flip 0 draws as stored, 1 mirrors across the stage width and 2 mirrors across its height.
     * The anchor is mirrored the same way, so the stage stays placed by its origin. For example,
     * with width 20, originX 5, pieceDx 2 and a sprite 6 wide, flip 0 draws at x-3 and flip 1 at
     * 12-14+x = x-2. The piece's own flip is XORed with the stage flip, so equal values cancel
     * out.
     */
    public static void drawPieces(Graphics g, int stage, int cell, int x, int y, int flip){
        short width = stageW[stage];
        short height = stageH[stage];

        int pieceX=0,pieceY=0;
        int anchorX = originX[stage];
        int anchorY = originY[stage];

        if (flip == 1)
            anchorX = width-anchorX-1;
        else if (flip == 2)
            anchorY = height-anchorY-1;

        short offset = stageSegStart[stage];
        short pieceEnd = cellStart[offset+cell+1];
        for (int i = cellStart[offset+cell]; i < pieceEnd; i++) {
            short sprite = pieceId[i];
            short spriteWidth = frameW[sprite];
            short spriteHeight = frameH[sprite];

            if (flip == 0) {
                pieceX = pieceDx[i];
                pieceY = pieceDy[i];
            } else if (flip == 1) {
                pieceX = width-pieceDx[i]-spriteWidth;
                pieceY = pieceDy[i];
            } else if (flip == 2) {
                pieceX = pieceDx[i];
                pieceY = height-pieceDy[i]-spriteHeight;
            }

            g.drawRegion(sprite, pieceX-anchorX+x, pieceY-anchorY+y, spriteWidth, spriteHeight, 0, 0, pieceFlip[i]^flip);
        }
    }

    /**
     * The cell count comes from the next stage's start; for example, starts of 10 and 14 give 4
     * cells, so only cell 3 can end.
     */
    public static boolean isLastFrame(int stage, int cell, int tick) {
        short offset = stageSegStart[stage];
        int countCell = stageSegStart[stage+1]-offset;
        int lastTick = cellCount[offset+cell]-1;

        // The result is true only on the final cell of the stage once tick reaches that cell's
        // last frame.
        return ((cell == (countCell-1)) && (tick >= lastTick));
    }

    /**
     * Returns left, top, right and bottom, with right and bottom one past the box. part is not
     * checked against the cell's part count. For example, with x 100, originX 5, partDx 2 and
     * partW 10, flip 0 gives 97 to 107 and flip 1 gives 100-10+5-2 = 93 to 103, the same box
     * mirrored about x.
     */
    public static int[] getPieceBox(int stage, int cell, int part, int x, int y, int flip) {
        short partStart = cellPartStart[stageSegStart[stage]+cell];
        short partEnd = cellPartStart[stageSegStart[stage]+cell+1];

        int p = partStart+part;
        // A cell with no parts gives a 1x1 box at (x, y).
        if (partStart == partEnd) {
            outBox[0] = x;
            outBox[1] = y;
            outBox[2] = x+1;
            outBox[3] = y+1;
        } else {
            if (flip == 0) {
                outBox[0] = x-originX[stage]+partDx[p];
                outBox[1] = y-originY[stage]+partDy[p];
            } else if (flip == 1) {
                outBox[0] = x-partW[p]+originX[stage]-partDx[p];
                outBox[1] = y-originY[stage]+partDy[p];
            } else if (flip == 2) {
                outBox[0] = x-originX[stage]+partDx[p];
                outBox[1] = y-partH[p]+originY[stage]-partDy[p];
            }
            outBox[2] = outBox[0]+partW[p];
            outBox[3] = outBox[1]+partH[p];
        }
        return outBox;
    }

    /**
     * Adding countCell-1 modulo countCell steps back by one cell without going negative. For
     * example, with 4 cells, reversed from cell 0 gives (0+3)%4 = 3. The leftover tick is carried:
     * duration 3, tick 2 plus 1 gives tick 0 of the next cell. Both results are stored as bytes in
     * result.
     */
    public static void advanceFrame(int stage, int cell, int tick, boolean isReversed, byte[] result) {
        short offset = stageSegStart[stage];
        int countCell = stageSegStart[stage+1]-offset;
        int duration = cellCount[offset+cell];
        tick += stepSize;
        if (tick >= duration) {
            tick -= duration;
            cell = (cell+(isReversed ? (countCell-1) : 1))%countCell;
        }
        result[0] = (byte)cell;
        result[1] = (byte)tick;
    }

    /**
     * tick is a byte, and the compound += narrows the sum back to a byte.
     */
    public static void advanceCounter(int stage, boolean isReversed) {
        int cell = GameScreen.stageCell[stage];
        byte tick = stageTick[stage];

        short offset = stageSegStart[stage];
        int countCell = stageSegStart[stage+1]-offset;
        int duration = cellCount[offset+cell];

        tick += stepSize;
        // Does the same as advanceFrame, but keeps its result in stageCell and stageTick for each
        // stage, not in a caller buffer.
        if (tick >= duration) {
            tick -= duration;
            cell = (cell+(isReversed ? (countCell-1) : 1))%countCell;
        }
        GameScreen.stageCell[stage] = cell;
        stageTick[stage] = tick;
    }

    /**
     * Meant to be called once per update; each call lowers the timer by one.
     */
    public static void tickBlink() {
        blinkTimer--;
        // After it runs out, the timer restarts at 16 plus nextInt(8).
        if (blinkTimer < 0)
            blinkTimer = (byte)(16+nextInt(8));
    }

    /**
     * An equal priority also plays and replaces the level; a lower one is dropped with no
     * queueing.
     */
    public static void playSound(byte sound, boolean loop, byte priority) {
        // A sound plays only if its priority is at least the current level. It then raises the
        // level, so lower-priority sounds stay blocked until musicPriority is reset.
        if (priority >= musicPriority) {
            musicPriority = priority;
            Settings.play(sound, loop);
        }
    }

    /**
     * For Integer.MIN_VALUE the negation overflows, and the result stays negative.
     */
    public static int abs(int a) { return (a>=0) ? a : -a; }
    /**
     * On a tie, either argument is returned, since they are equal.
     */
    public static int max(int a, int b) { return (a>=b) ? a : b; }
    /**
     * On a tie, b is returned, which equals a.
     */
    public static int min(int a, int b) { return (a>=b) ? b : a; }
}
