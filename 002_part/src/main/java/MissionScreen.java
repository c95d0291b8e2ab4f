/**
 * Runs one screen of a tank game as a state machine that advances one frame per call. Handlers set
 * nextState, and update applies it through setState at the start of the next call. update then
 * either advances the loading counter or dispatches to the run method for the current state, and
 * paint draws the same state. Most data is static and shared between states: the camera, the
 * sprites array that spawnUnits splits into consecutive groups, and fixed pools of bullets and
 * pickups in which a type of -1 marks a free slot. onKeyPressed sets key flags, and most handlers
 * call onKeyReleased(-9999) after acting so that each press is consumed once. A mission runs
 * through loading, briefing, dialogue, target preview and battle, then ends in victory with a
 * score tally or in defeat; the prologue, interlude, epilogue and credits play as scripted scenes
 * on their own maps.
 */
public final class MissionScreen implements AppController {

	/* Game states */
	private static final byte LOAD_MISSION = 0;
	private static final byte BRIEFING = 1;
	private static final byte TARGET_PREVIEW = 2;
	private static final byte DIALOGUE = 3;
	private static final byte BATTLE = 4;
	private static final byte MISSION_COMPLETED = 6;
	private static final byte SCORE = 7;
	private static final byte MISSION_FAILED = 8;
	private static final byte PAUSE = 10;
	private static final byte CREDITS = 11;
	private static final byte SETTINGS = 12;
	private static final byte MISSION_SELECT = 13;
	private static final byte NAME_INPUT = 14;
	private static final byte PROLOGUE = 15;
	private static final byte INTERLUDE = 16;
	private static final byte EPILOGUE = 17;
	private static final byte HINT = 18;
	private static final byte DIFFICULTY = 19;

	/**
	 * Width handed to smallFont.wrapText by advanceDialogLine and the briefing setup. setState
	 * assigns it on entering BRIEFING, DIALOGUE and CREDITS, so it holds whatever the last of
	 * those states set.
	 */
	public static short wrapWidth;

	/* Printed text */
	public static final String[] difficultyNames = {" Beginner", " Easy", " Normal", " Hard", " Expert"};

	/**
	 * One objective per mission, indexed by missionIndex 0 to 6. setState wraps the entry into
	 * topLines when BRIEFING starts. It is indexed the same way as hintTexts, missionTitles,
	 * dialogueScripts and timeLimits, so all five must keep the same mission order.
	 */
	public static final String[] objectiveTexts = {
		"Flee from Fenrir\ufffds Base via the Main Path.\n",
		"Destroy the Gateway.\n",
		"Rescue The Allied Force\n",
		"Shield The Allied Force from Attack.\n",
		"Defeat the Sub Lute of Fenrir's Camp.\n",
		"Defeat the Two Colonels.\n",
		"Destroy the three gateways and defeat Fenrir.\n"
	};

	/**
	 * Caption shown at the bottom of the target preview once the camera has arrived. paint also
	 * places the bouncing arrow from this text's width, even when waitForScene is false and the
	 * fixed 'Destroy it.' is drawn instead.
	 */
	public static final String[] hintTexts = {
		"Reach Here!",
		"Destroy this gateway.",
		"Go here and rescue!",
		"Lead The Allied Force there.",
		"Destroy it.",
		"Destroy them.",
		"Destroy it."
	};

	/**
	 * Titles listed by drawMissionSelect, which walks indexes 0 to 6 and dims every title above
	 * the highest unlocked mission.
	 */
	public static final String[] missionTitles = {
		"1. An Assault",
		"2. Rush Hour",
		"3. Rescue",
		"4. Candle in the Wind",
		"5. Exploration",
		"6. Counterattack",
		"7. Evolution"
	};

	/* Lines starting with "G:" are spoken by the guide, "H:" by the hero */
	public static final String[] dialogueScripts = {
		"H:We were too radical.\nH:The squad shouldn't be sacrificed.\nG:It's not the time to mourn.\nG:Flee from Fenrir's base.\nG:The main path is blocked.\nG:Good luck.\n",
		"G:Well done!\nG:Get in touch with the allies now.\nH:They are far away.\nH:Is there any shortcut?\nG:Clear the way and destroy the gateway which is situated in the Southwest.\n",
		"H:I received abnormal signals from an unknown party.\nH:Nik, please investigate.\nG:Copy.\nG:The Allied Force is blockaded by Fenrir\ufffds squad in the desert.\nH:Where are they? I need to save them!\nG:There are loads of tanks there.\nG:They cannot be cleared with one's own effort.\nH:I cannot stand! No one should be sacrificed again!\nG:Okay. They are located at the end tip of the desert.\nG:Good luck!\n",
		"H:The porthole of The Allied Force are malfunctioned.\nG:I'll call auxiliaries.\nG:Shield it from further attacks.\n",
		"G:You should flee now.\nG:The auxiliaries will not come in time.\nH:No! My squad and The Allied Force are sacrificed.\nH:I must wreak my anger and revenge on Fenrir!\nG:This is suicide!\nH:I\ufffd'll be cautious.\nH:I may start an assault from the backyard of their base.\nG:Fine. You may visit their base across the river for further information.\n",
		"G:Ulf, The Central Warfare recalls you.\nG:You must report for duty.\nH:Fenrir is hiding somewhere else.\nH:Nik, I cannot go with you.\nG:Ulf, you are in danger.\nH:I will take care.\nH:Where is their weakest spot now?\nG:Their munition warehouse was on fire.\nG:Soldiers are now in chaos.\nG:Try your best to slip into the base.\n",
		"H:Fenrir is not at their base.\nH:I defeated two colonels.\nG:Great! From the information, Fenrir fled a day before your attack. He's now situated another base.\nH:Where can I find it? My tank is exhausted.\nG:Destroy the three gateways there.\nG:You will find the underground base unlocked.\nH:Cool! I will destroy the three gateways.\nG:Wait...there's another squad from Central Warfare attacking that base.\nG:It helps!\nH:Excellent! I will attack it from the backyard while the squad is attacking the base.\nG:I hope we can meet again at Central Warfare.\n"
	};

	/**
	 * Rows for the upper box: the guide's dialogue lines, the briefing objective, credit blocks
	 * and cutscene subtitles. setState sets it to null on every transition, so each state must
	 * fill it before anything draws it.
	 */
	public static String[] topLines;
	/**
	 * Rows for the lower dialogue box, filled by advanceDialogLine for lines spoken by the hero.
	 * drawDialogue skips the box while this is null.
	 */
	public static String[] bottomLines;
	/**
	 * Pause menu labels in the order runPauseMenu acts on them. The failure screen reuses entries
	 * 1 and 4 for its two choices.
	 */
	public static final String[] menuItems = {"Resume", "Restart", "Hint", "Settings", "Back to Title"};
	public static String soundLabel;
	public static String vibrationLabel;
	/**
	 * Shared index whose meaning depends on the state. It is a character offset into the dialogue
	 * script or the credits text, the first briefing row shown, the selected menu row, the name
	 * letter position, or the bonus item being tallied. Many cases in setState reset it on entry.
	 */
	public static int cursor;
	/**
	 * True when the line being shown starts with the guide's prefix. It decides which box receives
	 * the text and where drawDialogue puts the bouncing arrow.
	 */
	public static boolean isGuideSpeaker;
	/**
	 * Number of text rows a box can show in the briefing, the dialogue and mission select. In the
	 * credits it holds the length of the longest wrapped row instead.
	 */
	public static byte lineCount;
	/**
	 * Health bar pixels per health point, in 2^10 fixed point. Example: a 60-pixel bar and
	 * maxHealth 200 give (60 << 10) / 200 = 307, and 100 health then draws 307 * 100 >> 10 = 29
	 * pixels. runDifficultySelect recomputes it after changing maxHealth.
	 */
	public static int healthScale = (GameScreen.frameW[444] << 10) / Creature.maxHealth;
	/**
	 * Reload steps in 1/16 pixel per remaining frame. They are sized so that a timer of 100, 60 or
	 * 30 frames spans the whole power bar. updateReload picks one of them by weaponLevel.
	 */
	public static final int reloadStepSlow = (GameScreen.frameW[443] << 4) / 100;
	public static final int reloadStepMid = (GameScreen.frameW[443] << 4) / 60;
	public static final int reloadStepFast = (GameScreen.frameW[443] << 4) / 30;
	/**
	 * Output buffer for GameScreen.advanceFrame: callers read the next frame from element 0 and
	 * the timer from element 1. Every animation shares this buffer, so each caller copies both
	 * values out immediately.
	 */
	public static final byte[] scratch = new byte[2];
	/**
	 * Owning screen. It supplies startMode, missionNo, difficulty, resources, high scores and
	 * scene changes.
	 */
	private GameScreen owner;
	/**
	 * Frames spent in the current state or phase. setState and many phase changes reset it to 0,
	 * and it drives every timed step and animation phase.
	 */
	public static short tick;
	/**
	 * Set when pause interrupts a cutscene. update then does nothing until fire is pressed, and
	 * drawPrompts shows the continue banner in the meantime.
	 */
	public static boolean dialogPending;
	/**
	 * Loading countdown with three ranges. Above 0, resources are still loading one batch per
	 * frame. At 0, loading is done and update waits a few frames. At -1, the state runs normally.
	 * paint shows only the loading bar while the value is 0 or more.
	 */
	public static short loadStepsLeft;
	/**
	 * Next resource id to load, so that a load spread over several frames resumes where the last
	 * batch stopped. It is reset to 0 whenever a new load is queued.
	 */
	public static short nextResource;
	/**
	 * State being run. reset sets it to -1 so that the first update always differs from nextState
	 * and enters it through setState.
	 */
	public static byte state;
	/**
	 * State requested by the handlers. It is applied by setState at the start of the next update,
	 * unless the caller runs update again itself, as pause and the last tally phase do.
	 */
	public static byte nextState;
	/**
	 * Highlighted difficulty row, from 0 to menuSize - 1. setState starts it at the stored
	 * difficulty.
	 */
	public static byte menuCursor = 0;
	public static byte menuSize = 5;
	/**
	 * Step counter inside a multi-step state. It tracks the target preview camera cycle, the score
	 * tally stage, the credits block phase and each cutscene's script position.
	 */
	public static byte subPhase;
	/**
	 * Whether the skip prompt is shown and the skip key works in cutscenes and credits. Each scene
	 * clears it on entry and sets it once its opening has played.
	 */
	public static boolean skipAllowed;
	/**
	 * Ground layer, one tile index per map cell, stored row by row with the layer width as the row
	 * length. A negative value means the cell is empty. groundKinds and groundIds, indexed by that
	 * tile, say how to draw it and what to draw.
	 */
	public static byte[] groundCells;
	public static byte[] groundKinds;
	public static short[] groundIds;
	/**
	 * Object layer in the same layout. loadMap copies it because spawnUnits writes -1 into each
	 * cell it turns into a sprite, which leaves only scenery for drawSprites.
	 */
	public static byte[] objectCells;
	public static byte[] objectKinds;
	public static short[] objectIds;
	/**
	 * Per-cell flags for the current map. A 1 makes updateBullet explode a bullet in that cell,
	 * and loadMap sets 2 on some ground tiles. Maps 7 and up keep every flag at 0.
	 */
	public static byte[] blockMap;
	/**
	 * Map size in pixels at 18 pixels per cell. updateBullet removes any bullet that reaches these
	 * limits.
	 */
	public static int mapWidthPx;
	public static int mapHeightPx;
	/**
	 * Mission 0 to 6 during play. setState switches it to 7, 8, 9 or 10 for the prologue,
	 * interlude, epilogue and credits maps. On the mission select screen it holds the highest
	 * mission the player may pick.
	 */
	public static byte missionIndex;
	/**
	 * Mission chosen on the select screen. It is copied into missionIndex only when LOAD_MISSION
	 * is entered straight from DIFFICULTY.
	 */
	public static byte selectedMission;
	/**
	 * Seconds allowed per mission for the time bonus. The tally counts six battle frames as one
	 * second, as the clock in drawScore does.
	 */
	public final short[] timeLimits = {120, 600, 600, 720, 720, 720, 900};
	/**
	 * score is the total shown while the tally runs, and scoreTarget is the value it is counting
	 * towards. killBonus, damageBonus and timeBonus hold the parts shown in the right-hand column.
	 */
	public short score;
	public short timeBonus;
	public short damageBonus;
	public short killBonus;
	public short scoreTarget;
	/**
	 * Score scale in sixteenths, applied to every bonus. 8 halves the bonuses, 16 keeps them and
	 * 96 multiplies them by six. The difficulty choice sets it.
	 */
	public static int scoreMultiplier = 8;
	/**
	 * Battle frames counted by update, stopping at Integer.MAX_VALUE. initMission resets it, and
	 * the time bonus and the score screen clock read it.
	 */
	public int elapsedTicks;
	/**
	 * Item counters for the score screen. initMission zeroes them, and runScoreTally weights coins
	 * 1, medals 5, shields and hearts 10, bombs 50 and keys 250.
	 */
	public static byte bonusMedals;
	public static byte bonusHearts;
	public static byte bonusBombs;
	public static byte bonusKeys;
	public static byte bonusShields;
	public static byte bonusCoins;
	/**
	 * Five letter indexes into the 27-character alphabet string used by runNameEntry, where 26 is
	 * the space. Entering NAME_INPUT clears all five to 0, the letter 'A'.
	 */
	public static final byte[] nameLetters = new byte[5];
	public static String nameInput = "";
	/**
	 * Drawn width of the special weapon bar in pixels. It is full at frameW[443], and updateReload
	 * refills it as reloadTimer counts down.
	 */
	public static int reloadBarWidth;
	/**
	 * Frames left until the special weapon can fire again. applyPlayerInput issues the special
	 * command only when this is 0.
	 */
	public static short reloadTimer;
	/**
	 * Frames of blinking left on the power bar. It is set to 4 when the reload completes, and
	 * drawPowerBar counts it down.
	 */
	public static byte reloadFlash;
	/**
	 * Power level from 0 to 2, raised by type 1 pickups. It selects the reload speed and the HUD
	 * badge.
	 */
	public static byte weaponLevel;
	public int healthBarWidth;
	/**
	 * Units grouped by role. Slot 0 is the player; from squadStart follow the squad, tanks,
	 * convoy, guards, escorts, commander, reserve and the playerStart group. spawnUnits sets each
	 * group's start and size.
	 */
	public static Creature[] sprites;
	/**
	 * Start index into sprites and member count for each group. Each start is the previous group's
	 * start plus its count, so a group with count 0 shares its start with the next group.
	 */
	public static int squadStart;
	public static byte squadCount;
	public static int convoyStart;
	public static byte convoyCount;
	public static int guardStart;
	public static byte guardCount;
	public static int escortStart;
	public static byte escortCount;
	public static int commanderIndex;
	public static byte commanderCount;
	public static int tankStart;
	public static byte tankCount;
	public static int reserveStart;
	public static byte reserveCount;
	public static int playerStart;
	public static byte playerCount;
	/**
	 * Index in sprites of the unit placed from object id 72. Mission 1 is won when that unit's
	 * health reaches 0.
	 */
	public static short focusIndex;
	/**
	 * Pool of 10 pickups, where an effectTypes value of -1 marks a free slot. Type 0 heals and
	 * type 1 raises weaponLevel. effectVisible is refreshed each frame for the view plus a
	 * 10-pixel margin.
	 */
	public static short[] effectTypes = new short[10];
	public static int[] effectXs = new int[10];
	public static int[] effectYs = new int[10];
	public static short[] effectFrames = new short[10];
	public static short[] effectTimers = new short[10];
	public static boolean[] effectVisible = new boolean[10];
	/* Active sprites sorted by Y position */
	public static Creature[] activeSprites;
	public static short offsetX = 0;
	public static short offsetY = 0;
	/**
	 * Bullet speed per type, in tenths of a move step per frame. Each step moves about 3 pixels,
	 * so 40 gives four steps a frame and 15 alternates between one and two steps.
	 */
	public static final byte[] bulletSpeeds = {40, 40, 15, 20, 20, 30};
	/**
	 * Health change for a hit, indexed by bullet type. Every entry removes at least 5 points, so a
	 * unit left at 1 health is finished by any hit.
	 */
	public static final byte[] hitDamages = {-5, -10, -5, -10, -15, -10, -10};
	/**
	 * Pool of 20 bullets kept as parallel arrays. A negative bulletTypes entry marks a free slot,
	 * and spawnBullet takes the lowest free one. bulletProgress accumulates speed, and
	 * bulletExploding switches a slot from flight to its blast animation.
	 */
	public static final byte[] bulletTypes = new byte[20];
	public static final boolean[] bulletFromEnemy = new boolean[20];
	public static final int[] bulletXs = new int[20];
	public static final int[] bulletYs = new int[20];
	public static final short[] bulletDirections = new short[20];
	public static final short[] bulletProgress = new short[20];
	public static final short[] bulletAnims = new short[20];
	public static final short[] bulletAnimFrames = new short[20];
	public static final short[] bulletAnimTimers = new short[20];
	public static final boolean[] bulletFlipped = new boolean[20];
	public static final boolean[] bulletExploding = new boolean[20];
	/**
	 * Aircraft flyover. While planeActive is true, planeDir is the flight direction 0 to 3; while
	 * it is false, planeDir is a countdown in frames.
	 */
	public static boolean planeActive;
	public static int planeX;
	public static int planeY;
	public static byte planeDir;
	public static short planeAnim;
	/**
	 * HUD offset in pixels. runBriefing sets it to -20 and runBattle counts it up to 0, which
	 * slides the health bar down and the power bar up into place.
	 */
	public static byte hudSlide;
	/**
	 * Frames of blinking left on the health bar. updateHealthBar sets it to 4, and drawHealthBar
	 * counts it down and skips the bar on odd values.
	 */
	public static byte healthFlash;
	/**
	 * Toggled every frame while a type 1 blast plays and during the opening of the epilogue. While
	 * it is set, the drawn view is offset by one pixel.
	 */
	public static boolean screenShake = false;
	/**
	 * Camera position used for drawing: cameraX and cameraY plus the one-pixel shake offset.
	 */
	public static int drawX;
	public static int drawY;
	/**
	 * Briefing animation offsets. runBriefing grows hudShakeY by 3 each frame and resets both
	 * offsets to 0 at frameW[460]; drawBriefing shifts the sweeping image region by hudShakeY.
	 */
	public static short hudShakeX;
	public static short hudShakeY = 0;
	/**
	 * True during the first half of each briefing sweep. The arrow image is drawn only then, so it
	 * blinks once per sweep.
	 */
	public static boolean showArrow = true;
	/**
	 * Largest camera coordinates: the map size minus the 240-pixel view.
	 */
	public static int maxCameraX;
	public static int maxCameraY;
	/**
	 * Camera position the target preview scrolls to, already clamped to the map.
	 */
	public static int previewTargetX;
	public static int previewTargetY;
	/**
	 * Controls the target preview. When true, the mission's hint text is shown and, in mission 5,
	 * the camera cycles between both targets; when false, the fixed 'Destroy it.' is shown.
	 */
	public static boolean waitForScene;
	/**
	 * Top-left of the view in map pixels. cameraStartX and cameraStartY save it when a preview
	 * begins so that it can be restored afterwards.
	 */
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static int cameraStartX = 0;
	public static int cameraStartY = 0;
	/**
	 * Cell under the view's top-left corner, the camera position divided by the 18-pixel cell
	 * size. drawBackground and drawSprites start from this cell.
	 */
	public static int viewTileX = 0;
	public static int viewTileY = 0;
	/**
	 * Direction the camera leads in: 0 up, 3 right, 6 down, 9 left. These are the same codes as
	 * the tank's dir.
	 */
	public static int cameraDirection;
	/**
	 * Drawing cursor and view bounds shared by the draw methods. Each method sets them before
	 * using them.
	 */
	public static int penX = 0;
	public static int penY = 0;
	public static int rowOffset = 0;
	public static int viewStartX = 0;
	public static int viewStartY = 0;
	public static int viewEndX = 0;
	public static int viewEndY = 0;
	/**
	 * Key flags set by onKeyPressed and cleared by onKeyReleased. Most handlers clear them all
	 * after acting so that a press triggers only once.
	 */
	public static boolean keyUp;
	public static boolean keyDown;
	public static boolean keyLeft;
	public static boolean keyRight;
	public static boolean keyFire;
	public static boolean keyOk;
	public static boolean keyBack;
	public static boolean keyTurnLeft;
	public static boolean keyTurnRight;
	public static boolean keySpecial;
	public static boolean keyTurnLeftAlt;
	public static boolean keyTurnRightAlt;
	/**
	 * Earliest time, in milliseconds, at which another press is accepted. onKeyPressed drops any
	 * press that arrives within 100 ms of the last accepted one.
	 */
	public static long nextKeyTime;
	/* AI direction weights: 0-3 move up/right/down/left, 4-15 aim directions, 16 stay */
	public static final byte[] directionWeights = new byte[21];
	/**
	 * All-zero source that is copied over directionWeights to clear it before each unit is scored.
	 */
	public static final byte[] zeroWeights = new byte[21];

	public MissionScreen(GameScreen game) {
		owner = game;
	}

	/**
	 * Prepares a fresh entry. Setting state to -1 makes the next update run setState. Start mode 0
	 * opens the difficulty menu, which leads to the prologue; mode 1 opens mission select, with
	 * missionIndex set to the highest unlocked mission. Other modes keep the previous nextState.
	 */
	public final void reset() {
		state = -1;
		loadStepsLeft = -1;
		switch (owner.startMode) {
			case 0:
				nextState = DIFFICULTY;
				break;
			case 1:
				missionIndex = owner.missionNo;
				nextState = MISSION_SELECT;
				break;
			default:
				break;
		}
		onKeyReleased(-9999);
	}

	/**
	 * Called when the screen is interrupted. In battle it switches to PAUSE and runs update at
	 * once, so the pause menu is set up before the next frame. In a cutscene it stops the music
	 * and sets dialogPending, so play waits for fire. Keys are cleared in every case so that a
	 * held key does not act on return.
	 */
	public final void pause() {
		switch (nextState) {
			case BATTLE:
				nextState = PAUSE;
				update();
				break;
			case PROLOGUE:
			case INTERLUDE:
			case EPILOGUE:
				dialogPending = true;
				Settings.stopMusic();
				break;
			default:
				break;
		}
		onKeyReleased(-9999);
	}

	public final void onShow() {
	}

	public final void update() {
		// Transitions happen here before any handler runs, so a handler that sets nextState
		// finishes its own frame in the old state.
		if (nextState != state) {
			setState(nextState);
		}
		// While a paused cutscene waits, the whole frame is skipped. The fire press that ends the
		// wait is cleared so that it does not also act.
		if (dialogPending) {
			if (!keyFire) {
				return;
			}
			dialogPending = false;
			onKeyReleased(-9999);
		}
		// A loading batch takes the whole frame; nothing else updates until loadStepsLeft reaches
		// 0.
		if (loadStepsLeft > 0) {
			owner.getResources().setLoading(true);
			// missionRangeStarts indexes pairs for a mission; the next mission's start is this
			// one's end.
			loadResources(GameScreen.missionRangeStarts[missionIndex], GameScreen.missionRangeStarts[missionIndex + 1]);
			return;
		}
		if (loadStepsLeft == 0) {
			owner.getResources().setLoading(false);
			advanceTick();
			// After loading finishes the screen waits 6 more frames before loadStepsLeft drops to -1
			// and normal updates resume.
			if (tick > 5) {
				loadStepsLeft--;
				tick = 0;
				return;
			}
		} else {
			// Reached only when loadStepsLeft is -1, that is, when nothing is loading.
			switch (state) {
				case LOAD_MISSION:
					initMission();
					return;
				case BRIEFING:
					runBriefing();
					return;
				case TARGET_PREVIEW:
				case HINT:
					runTargetPreview();
					return;
				case DIALOGUE:
					runDialogue();
					return;
				case BATTLE:
					runBattle();
					// Battle time counts only while the battle state runs, and it stops at
					// Integer.MAX_VALUE instead of wrapping negative.
					if (elapsedTicks < Integer.MAX_VALUE) {
						elapsedTicks++;
						return;
					}
					break;
				case MISSION_COMPLETED:
					runVictory();
					return;
				case SCORE:
					runScoreTally();
					return;
				case MISSION_FAILED:
					runDefeat();
					return;
				case PAUSE:
					runPauseMenu();
					return;
				case CREDITS:
					runCredits();
					return;
				case SETTINGS:
					runSettings();
					return;
				case MISSION_SELECT:
					runMissionSelect();
					return;
				case NAME_INPUT:
					runNameEntry();
					return;
				case PROLOGUE:
					runPrologue();
					return;
				case INTERLUDE:
					runInterlude();
					return;
				case EPILOGUE:
					runEpilogue();
					return;
				case DIFFICULTY:
					runDifficultySelect();
					break;
				default:
					break;
			}
		}
	}

	/* Loads at most 30 items per frame so the loading bar can advance */
	private void loadResources(short start, short end) {
		byte loaded = 0;
		// resourceRanges holds inclusive [first,last] pairs; nextResource remembers where the
		// previous frame stopped so items are not marked twice.
		for (int k = start; k < end; k += 2) {
			// Pairs whose last id is below nextResource were finished in an earlier frame and are
			// skipped. Example: with the pair [5, 40] and nextResource 0, the first frame loads
			// ids 5 to 34 and stops with nextResource at 35. The next frame starts at max(5, 35) =
			// 35.
			if (GameScreen.resourceRanges[k + 1] >= nextResource) {
				for (int item = GameScreen.max(GameScreen.resourceRanges[k], nextResource); item <= GameScreen.resourceRanges[k + 1]; item++) {
					owner.getResources().loadResource(item);
					nextResource = (short) (item + 1);
					// Each loaded id counts down loadStepsLeft, and loading ends when it reaches
					// 0. The count that setState queues therefore decides when loading stops.
					loadStepsLeft--;
					if (++loaded >= 30) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Builds a mission from scratch each time LOAD_MISSION is entered, restarts included. It
	 * resets the counters, rebuilds the map and units, empties both pools, places the camera ahead
	 * of the player and fills the HUD bars, then moves on to the briefing.
	 */
	private void initMission() {
		elapsedTicks = 0;
		bonusMedals = 0;
		bonusHearts = 0;
		bonusBombs = 0;
		bonusKeys = 0;
		bonusShields = 0;
		bonusCoins = 0;
		loadMap(missionIndex);
		spawnUnits(missionIndex);
		for (int k = 0; k < bulletTypes.length; k++) {
			bulletTypes[k] = -1;
		}
		for (int k = 0; k < effectTypes.length; k++) {
			effectTypes[k] = -1;
		}
		// The camera must be placed before updateSpriteVisibility runs so that units inside the
		// first view wake up.
		centerCameraOnPlayer();
		updateSpriteVisibility();
		updateHealthBar();
		reloadBarWidth = GameScreen.frameW[443];
		advanceTick();
		nextState = BRIEFING;
	}

	private void runBriefing() {
		advanceTick();
		hudShakeX++;
		hudShakeY += 3;
		showArrow = hudShakeY < GameScreen.frameW[460] >> 1;
		if (hudShakeY >= GameScreen.frameW[460]) {
			hudShakeY = 0;
			hudShakeX = 0;
		}
		// Up and down scroll the objective rows. Back leaves for the title; ok or fire start the
		// dialogue with the HUD parked 20 pixels off screen.
		if (cursor > 0 && keyUp) {
			cursor--;
		}
		if (cursor < topLines.length - lineCount + 1 && keyDown) {
			cursor++;
		}
		if (keyBack) {
			tick = 0;
			exitToTitle();
		}
		if (keyOk || keyFire) {
			hudSlide = -20;
			nextState = DIALOGUE;
		}
	}

	/**
	 * Scrolls the camera to the mission target, lets the player look, then restores the camera.
	 * The same method serves the preview before battle and the hint opened from the pause menu.
	 */
	private void runTargetPreview() {
		// A key ends the preview only once tick has started or the camera has moved more than 150
		// pixels on either axis. tick stays at 0 while the camera is still travelling, so a press
		// during a short scroll is ignored. TARGET_PREVIEW then goes on to battle, and HINT
		// returns to the pause menu.
		if ((keyUp || keyDown || keyLeft || keyRight || keyFire || keyOk || keyTurnLeft || keyTurnRight || keySpecial || keyTurnLeftAlt || keyTurnRightAlt)
				&& (tick > 0 || GameScreen.abs(cameraX - cameraStartX) > 150 || GameScreen.abs(cameraY - cameraStartY) > 150)) {
			cameraX = cameraStartX;
			cameraY = cameraStartY;
			nextState = state == TARGET_PREVIEW ? BATTLE : PAUSE;
		}
		// Each axis moves 10 pixels per frame and snaps to the target once it is closer than that.
		// Example: going from 100 towards 135, the camera passes 110, 120 and 130, then lands on
		// 135.
		if (cameraX != previewTargetX || cameraY != previewTargetY) {
			// Scroll towards the target 10 pixels per frame
			cameraX = cameraX + 10 < previewTargetX ? cameraX + 10 : cameraX - 10 > previewTargetX ? cameraX - 10 : previewTargetX;
			cameraY = cameraY + 10 < previewTargetY ? cameraY + 10 : cameraY - 10 > previewTargetY ? cameraY - 10 : previewTargetY;
			if (tick > 0) {
				advanceTick();
			}
		} else {
			advanceTick();
		}
		// Mission 3, and mission 5 while both targets live, make the camera shuttle between two
		// points. Phase 0 waits to arrive, 1 waits 30 frames and aims at the second point, 2 waits
		// to arrive, and 3 waits 30 frames and aims back at the first before restarting at 0.
		if (missionIndex == 3 || missionIndex == 5 && waitForScene) {
			switch (subPhase) {
				case 0:
				case 2:
					if (cameraX == previewTargetX && cameraY == previewTargetY) {
						subPhase++;
						// tick restarts at a value from 0 to 2, so the next 30-frame wait starts
						// over while the arrow keeps its bounce phase.
						tick = (short) (tick % 6 / 2);
					}
					break;
				case 1:
					if (tick > 30) {
						// The second point is a fixed map position in mission 3 and the second
						// escort in mission 5.
						short destX = missionIndex == 3 ? (short) 882 : sprites[escortStart + 1].posX;
						short destY = missionIndex == 3 ? (short) 36 : sprites[escortStart + 1].posY;
						// An axis moves only when the point is out of view. If the point lies left
						// of or above the view, it ends up 60 pixels inside the near edge; if it
						// lies more than 180 pixels beyond, it ends up 60 pixels inside the far
						// edge. Example: camera 100 and point 400 give 400 + 60 - 240 = 220,
						// clamped to the map.
						if (destX < cameraX) {
							previewTargetX = GameScreen.min(GameScreen.max(0, destX - 60), maxCameraX);
						} else if (destX - cameraX > 180) {
							previewTargetX = GameScreen.min(GameScreen.max(0, destX + 60 - 240), maxCameraX);
						}
						if (destY < cameraY) {
							previewTargetY = GameScreen.min(GameScreen.max(0, destY - 60), maxCameraY);
						} else if (destY - cameraY > 180) {
							previewTargetY = GameScreen.min(GameScreen.max(0, destY + 60 - 240), maxCameraY);
						}
						subPhase++;
					}
					break;
				case 3:
					if (tick > 30) {
						// The first point is the squad leader in mission 3 and the first escort in
						// mission 5.
						short destX = sprites[missionIndex == 3 ? squadStart : escortStart].posX;
						short destY = sprites[missionIndex == 3 ? squadStart : escortStart].posY;
						if (destX < cameraX) {
							previewTargetX = GameScreen.min(GameScreen.max(0, destX - 60), maxCameraX);
						} else if (destX - cameraX > 180) {
							previewTargetX = GameScreen.min(GameScreen.max(0, destX + 60 - 240), maxCameraX);
						}
						if (destY < cameraY) {
							previewTargetY = GameScreen.min(GameScreen.max(0, destY - 60), maxCameraY);
						} else if (destY - cameraY > 180) {
							previewTargetY = GameScreen.min(GameScreen.max(0, destY + 60 - 240), maxCameraY);
						}
						subPhase = 0;
					}
					break;
				default:
					break;
			}
		}
		// The camera is set directly here rather than by followPlayer, so the tile origin and
		// drawX/drawY are refreshed by hand.
		viewTileX = cameraX / 18;
		viewTileY = cameraY / 18;
		drawX = cameraX;
		drawY = cameraY;
		updateSpriteVisibility();
		GameScreen.tickBlink();
		for (int k = 0; k < GameScreen.rowFrames.length; k++) {
			GameScreen.advanceCounter(GameScreen.rowFrames[k], false);
		}
	}

	/**
	 * Shows the mission dialogue one script line per key press. After the last line, a further
	 * press moves on to the target preview.
	 */
	private void runDialogue() {
		advanceTick();
		GameScreen.tickBlink();
		for (int k = 0; k < GameScreen.rowFrames.length; k++) {
			GameScreen.advanceCounter(GameScreen.rowFrames[k], false);
		}
		if (keyUp || keyDown || keyLeft || keyRight || keyFire || keyOk || keyTurnLeft || keyTurnRight || keySpecial || keyTurnLeftAlt || keyTurnRightAlt) {
			onKeyReleased(-9999);
			// setState or the previous press has already shown the current line. Once cursor has
			// passed the script's final newline, the next press ends the dialogue.
			if (cursor < dialogueScripts[missionIndex].length()) {
				advanceDialogLine();
				if (cursor < dialogueScripts[missionIndex].length()) {
					// tick restarts at a value from 0 to 3, which keeps the arrow's bounce phase,
					// unless this was the last line.
					tick = (short) ((tick & 6) >> 1);
				}
				onKeyReleased(-9999);
				return;
			}
			nextState = TARGET_PREVIEW;
		}
	}

	/**
	 * Reads the script line at cursor, skips its two-character speaker prefix, wraps the text for
	 * that speaker's box and moves cursor past the newline. Every script line has to end with
	 * '\n', because the end of the text is found with indexOf.
	 */
	private static void advanceDialogLine() {
		isGuideSpeaker = dialogueScripts[missionIndex].startsWith("G:", cursor);
		String line = dialogueScripts[missionIndex].substring(cursor + 2, dialogueScripts[missionIndex].indexOf("\n", cursor));
		String[] wrapped;
		if (isGuideSpeaker) {
			topLines = GameScreen.smallFont.wrapText(line.toCharArray(), wrapWidth);
			wrapped = topLines;
		} else {
			bottomLines = GameScreen.smallFont.wrapText(line.toCharArray(), wrapWidth);
			wrapped = bottomLines;
		}
		// A line that does not fit the box is split into a new line of the same speaker
		if (wrapped.length > lineCount) {
			// Example: with lineCount 2 and wrapped rows of 20, 18 and 10 characters, shown is 38.
			// A new prefix is inserted 38 characters into the text, so the last 10 characters
			// become a line of their own. The split is written back into dialogueScripts and stays
			// there for later visits.
			int shown = 0;
			for (int k = 0; k < lineCount; k++) {
				shown += wrapped[k].length();
			}
			dialogueScripts[missionIndex] = new StringBuffer().append(dialogueScripts[missionIndex].substring(0, shown + cursor + 2)).append(isGuideSpeaker ? "\nG:" : "\nH:")
					.append(dialogueScripts[missionIndex].substring(shown + cursor + 2)).toString();
		}
		cursor = dialogueScripts[missionIndex].indexOf("\n", cursor) + 1;
	}

	/**
	 * Runs one battle frame, and the order matters. Exits are checked first: pause, then victory
	 * before defeat, so reaching the goal on the frame the player dies still wins. The player then
	 * moves and the camera follows, before visibility and AI read the new position. The other
	 * units, bullets, pickups, the Y sort and the reload bar follow.
	 */
	private void runBattle() {
		// ok is ignored while the HUD slides in. After that, ok leaves for the title with start
		// mode 3.
		if (hudSlide < 0) {
			hudSlide++;
		} else if (keyOk) {
			owner.startMode = 3;
			exitToTitle();
		}
		for (int k = 0; k < GameScreen.rowFrames.length; k++) {
			GameScreen.advanceCounter(GameScreen.rowFrames[k], false);
		}
		updateFlyingSprite();
		if (keyBack) {
			onKeyReleased(-9999);
			nextState = PAUSE;
			return;
		}
		if (isMissionComplete()) {
			onKeyReleased(-9999);
			nextState = MISSION_COMPLETED;
			System.out.println("MISSION_COMPLETED_STATUS");
			return;
		}
		if (isPlayerDead()) {
			onKeyReleased(-9999);
			nextState = MISSION_FAILED;
			return;
		}
		// Input becomes a command only when the player's tank reports ready.
		if (sprites[0].ready) {
			applyPlayerInput();
		}
		sprites[0].update();
		followPlayer();
		updateSpriteVisibility();
		updateEnemyAttacks();
		// The loop starts at 1 because the player was already updated above.
		for (int k = 1; k < sprites.length; k++) {
			sprites[k].update();
		}
		updateProjectiles();
		updateEffects();
		sortSprites();
		updateReload();
		GameScreen.tickBlink();
		advanceTick();
	}

	/**
	 * Freezes the fight for the victory banner. The player and every ready AI unit are told to
	 * stop, and only bullets already exploding finish their blast. After 50 frames with the
	 * victory track playing, or with sound off, the screen moves to the score tally.
	 */
	private void runVictory() {
		followPlayer();
		// Track 1 is restarted whenever another track is playing, and again on the first frame.
		if (Settings.isSoundEnabled() && (Settings.currentMusic() != 1 || tick == 0)) {
			GameScreen.playSound((byte) 1, false, GameScreen.missionPriority);
		}
		for (int k = 0; k < GameScreen.rowFrames.length; k++) {
			GameScreen.advanceCounter(GameScreen.rowFrames[k], false);
		}
		sprites[0].setCommand((byte) -1, sprites[0].dir);
		for (int k = 0; k < activeSprites.length; k++) {
			if (activeSprites[k].kind != 0 && activeSprites[k].frameSet != 4 && activeSprites[k].ready) {
				activeSprites[k].setCommand((byte) -1, sprites[0].dir);
			}
			activeSprites[k].update();
		}
		for (int k = 0; k < bulletTypes.length; k++) {
			if (bulletTypes[k] >= 0 && bulletExploding[k]) {
				if (GameScreen.isLastFrame(bulletAnims[k], bulletAnimFrames[k], bulletAnimTimers[k])) {
					bulletTypes[k] = -1;
				} else {
					GameScreen.advanceFrame(bulletAnims[k], bulletAnimFrames[k], bulletAnimTimers[k], false, scratch);
					bulletAnimFrames[k] = scratch[0];
					bulletAnimTimers[k] = scratch[1];
				}
			}
		}
		updateEffects();
		GameScreen.tickBlink();
		tick++;
		if (tick > 50 && (!Settings.isSoundEnabled() || Settings.currentMusic() == 1)) {
			nextState = SCORE;
		}
	}

	/**
	 * Counts the score up in stages: six bonus items, then health, then time. Each stage adds step
	 * points every other frame, and ok or fire completes the running count at once. The last stage
	 * unlocks and saves the next mission and chooses where to go next.
	 */
	private void runScoreTally() {
		advanceTick();
		if ((keyOk || keyFire) && subPhase > 0 && subPhase < 4) {
			score = scoreTarget;
		}
		// step scales with the multiplier: 10 * 16 >> 4 = 10 on Easy and 10 * 96 >> 4 = 60 on
		// Expert.
		int step = 10 * scoreMultiplier >> 4;
		switch (subPhase) {
			// Phase 0 sets the target for the item at cursor. Without a key press it then counts
			// up in phase 1; with one it jumps straight to the target and moves to the next item.
			// Example: 3 medals at multiplier 16 add 3 * 5 * 16 >> 4 = 15.
			case 0:
				switch (cursor) {
					case 0:
						scoreTarget = (short) (bonusCoins * 1 * scoreMultiplier >> 4);
						break;
					case 1:
						scoreTarget = (short) (score + (bonusMedals * 5 * scoreMultiplier >> 4));
						break;
					case 2:
						scoreTarget = (short) (score + (bonusShields * 10 * scoreMultiplier >> 4));
						break;
					case 3:
						scoreTarget = (short) (score + (bonusHearts * 10 * scoreMultiplier >> 4));
						break;
					case 4:
						scoreTarget = (short) (score + (bonusBombs * 50 * scoreMultiplier >> 4));
						break;
					case 5:
						scoreTarget = (short) (score + (bonusKeys * 250 * scoreMultiplier >> 4));
						break;
					default:
						break;
				}
				if (!keyOk && !keyFire) {
					subPhase = 1;
					break;
				}
				score = scoreTarget;
				if (cursor == 5) {
					killBonus = score;
					subPhase = 1;
					break;
				}
				cursor++;
				break;
			case 1:
				if (scoreTarget == score) {
					if (cursor == 5) {
						subPhase = 2;
						// The health bonus is the remaining health percentage, scaled. Example:
						// 150 of 200 health at multiplier 32 gives 75 * 32 >> 4 = 150 points.
						scoreTarget = (short) ((sprites[0].health * 100 / Creature.maxHealth * scoreMultiplier >> 4) + score);
						break;
					}
					subPhase = 0;
					cursor++;
					break;
				}
				if ((tick & 1) == 1) {
					score = (short) GameScreen.min(score + step, scoreTarget);
					killBonus = score;
				}
				break;
			case 2:
				if (scoreTarget == score) {
					subPhase = 3;
					// The time bonus is one point per unused second, scaled. Example: 1800 frames
					// in a 600-second mission leave 600 - 300 = 300 seconds, and 300 * 16 >> 4 =
					// 300. Running over the limit gives 0.
					scoreTarget = (short) ((GameScreen.max(timeLimits[missionIndex] - elapsedTicks / 6, 0) * scoreMultiplier >> 4) + score);
					break;
				}
				if ((tick & 1) == 1) {
					score = (short) GameScreen.min(score + step, scoreTarget);
					damageBonus = (short) (score - killBonus);
				}
				break;
			case 3:
				// Phase 3 keeps counting until ok or fire is pressed; that press has already set
				// score to the target at the top of this method.
				if (!keyOk && !keyFire) {
					if ((tick & 1) == 1) {
						score = (short) GameScreen.min(score + step, scoreTarget);
						timeBonus = (short) (score - killBonus - damageBonus);
					}
					break;
				}
				subPhase = 4;
				break;
			// Unlocks the next mission if it is beyond the saved progress and not past mission 6.
			// A new high score goes to name entry first. Otherwise mission 3 leads to the
			// interlude, mission 6 to the epilogue, and the rest to the next mission, because
			// entering LOAD_MISSION from SCORE adds 1 to missionIndex.
			case 4: {
				byte nextMission = (byte) (missionIndex + 1);
				if (owner.missionNo < nextMission && nextMission <= 6) {
					owner.missionNo = nextMission;
					GameScreen.saveMission(nextMission);
				}
				nextState = owner.beatsScore(missionIndex, score) ? NAME_INPUT
						: missionIndex == 3 ? INTERLUDE : missionIndex == 6 ? EPILOGUE : LOAD_MISSION;
				// Runs update at once so that the transition happens this frame rather than after
				// another tally frame.
				update();
				return;
			}
			default:
				break;
		}
		// Keys are cleared every frame, so each press advances at most one item.
		onKeyReleased(-9999);
	}

	/**
	 * Plays the defeat track while the world keeps animating with every AI unit stopped. After 25
	 * frames the player picks Restart, which rebuilds the same mission, or Back to Title.
	 */
	private void runDefeat() {
		if (Settings.isSoundEnabled() && (Settings.currentMusic() != 2 || tick == 0)) {
			GameScreen.playSound((byte) 2, false, GameScreen.missionPriority);
		}
		if (tick > 25 && (!Settings.isSoundEnabled() || Settings.currentMusic() == 2)) {
			if (keyDown && cursor < 1) {
				cursor++;
			} else if (keyUp && cursor > 0) {
				cursor--;
			} else if (keyOk || keyFire) {
				switch (cursor) {
					case 0:
						nextState = LOAD_MISSION;
						break;
					case 1:
						exitToTitle();
						break;
					default:
						break;
				}
			}
		}
		onKeyReleased(-9999);
		followPlayer();
		for (int k = 0; k < GameScreen.rowFrames.length; k++) {
			GameScreen.advanceCounter(GameScreen.rowFrames[k], false);
		}
		for (int k = 0; k < activeSprites.length; k++) {
			if (activeSprites[k].kind != 0 && activeSprites[k].frameSet != 4 && activeSprites[k].ready) {
				activeSprites[k].setCommand((byte) -1, sprites[0].dir);
			}
			activeSprites[k].update();
		}
		for (int k = 0; k < bulletTypes.length; k++) {
			if (bulletTypes[k] >= 0 && bulletExploding[k]) {
				if (GameScreen.isLastFrame(bulletAnims[k], bulletAnimFrames[k], bulletAnimTimers[k])) {
					bulletTypes[k] = -1;
				} else {
					GameScreen.advanceFrame(bulletAnims[k], bulletAnimFrames[k], bulletAnimTimers[k], false, scratch);
					bulletAnimFrames[k] = scratch[0];
					bulletAnimTimers[k] = scratch[1];
				}
			}
		}
		updateEffects();
		GameScreen.tickBlink();
		advanceTick();
	}

	/**
	 * Input waits 5 frames while drawMenuPanel unrolls the panel; returning from settings starts
	 * tick at 10 to skip that wait. Restart rebuilds the mission, Hint opens the target preview
	 * and returns here afterwards, and Back to Title sets start mode 3.
	 */
	private void runPauseMenu() {
		if (tick > 5) {
			if (keyDown && cursor < menuItems.length - 1) {
				cursor++;
			} else if (keyUp && cursor > 0) {
				cursor--;
			} else if (keyBack) {
				nextState = BATTLE;
			} else if (keyOk || keyFire) {
				switch (cursor) {
					case 0:
						nextState = BATTLE;
						break;
					case 1:
						nextState = LOAD_MISSION;
						break;
					case 2:
						nextState = HINT;
						break;
					case 3:
						nextState = SETTINGS;
						break;
					case 4:
						owner.startMode = 3;
						exitToTitle();
						break;
					default:
						break;
				}
			}
		}
		advanceTick();
		onKeyReleased(-9999);
	}

	/**
	 * Plays the credits text block by block, splitting it at blank lines, over a tank driving
	 * across the credits map. Each block waits (phase 0), slides in (1), holds for 80 frames (2)
	 * and slides out (3). After the last block the screen closes (4) and the title follows (5).
	 * Once the first block is ready, fire or ok returns to the title.
	 */
	private void runCredits() {
		if (skipAllowed && (keyFire || keyOk)) {
			exitToTitle();
		}
		switch (subPhase) {
			case 0:
				// cursor is the offset where the current block starts, and the block ends at the
				// next blank line.
				if (tick > 80) {
					skipAllowed = true;
					tick = 0;
					subPhase++;
					topLines = GameScreen.menuFont.wrapText("Publisher & Developer\nBluefield Games\n\nGame Development\nAlex Doe\nSam Roe\nChris Poe\nJamie Loe\n\nGraphic Design\nPat Moe\nKim Noe\n\nMusic\nLee Joe\n\nScript\nRobin Hoe\n\nThank You for Playing\n\nBluefield Games (c) 2006\n\n"
							.substring(cursor,
							"Publisher & Developer\nBluefield Games\n\nGame Development\nAlex Doe\nSam Roe\nChris Poe\nJamie Loe\n\nGraphic Design\nPat Moe\nKim Noe\n\nMusic\nLee Joe\n\nScript\nRobin Hoe\n\nThank You for Playing\n\nBluefield Games (c) 2006\n\n"
							.indexOf("\n\n", cursor)).toCharArray(), 240);
					// Here lineCount holds the length of the longest row rather than a row count.
					lineCount = 0;
					for (int k = 0; k < topLines.length; k++) {
						if (lineCount < topLines[k].length()) {
							lineCount = (byte) topLines[k].length();
						}
					}
				}
				break;
			case 1:
				// Holding a key adds four ticks per frame on top of the one at the end, so the
				// slide-in finishes five times faster.
				if (keyDown || keyRight || keyFire || keyFire) {
					advanceTick();
					advanceTick();
					advanceTick();
					advanceTick();
				}
				if (tick > 20) {
					subPhase++;
					tick = 0;
				}
				break;
			case 2:
				if (tick > 80) {
					tick = 0;
					// This is true only for the final block, whose blank line is the last two
					// characters of the text.
					if ("Publisher & Developer\nBluefield Games\n\nGame Development\nAlex Doe\nSam Roe\nChris Poe\nJamie Loe\n\nGraphic Design\nPat Moe\nKim Noe\n\nMusic\nLee Joe\n\nScript\nRobin Hoe\n\nThank You for Playing\n\nBluefield Games (c) 2006\n\n"
							.indexOf("\n\n", cursor) + 3
							>= "Publisher & Developer\nBluefield Games\n\nGame Development\nAlex Doe\nSam Roe\nChris Poe\nJamie Loe\n\nGraphic Design\nPat Moe\nKim Noe\n\nMusic\nLee Joe\n\nScript\nRobin Hoe\n\nThank You for Playing\n\nBluefield Games (c) 2006\n\n"
							.length()) {
						subPhase = 4;
						break;
					}
					subPhase++;
				}
				break;
			case 3:
				if (tick > 20) {
					subPhase = 0;
					tick = 0;
					// Moves past the blank line to the start of the next block.
					cursor = "Publisher & Developer\nBluefield Games\n\nGame Development\nAlex Doe\nSam Roe\nChris Poe\nJamie Loe\n\nGraphic Design\nPat Moe\nKim Noe\n\nMusic\nLee Joe\n\nScript\nRobin Hoe\n\nThank You for Playing\n\nBluefield Games (c) 2006\n\n"
							.indexOf("\n\n", cursor) + 2;
				}
				break;
			case 4:
				if (tick > 80) {
					subPhase++;
					tick = 0;
				}
				break;
			case 5:
				if (tick > 80) {
					exitToTitle();
				}
				break;
			default:
				break;
		}
		for (int k = 0; k < GameScreen.rowFrames.length; k++) {
			GameScreen.advanceCounter(GameScreen.rowFrames[k], false);
		}
		updateFlyingSprite();
		sprites[0].update();
		// Wrap the tank back so it keeps driving across the same stretch of map
		if (sprites[0].posX > 684) {
			sprites[0].posX -= 558;
			sprites[0].boundLeft -= 558;
			sprites[0].boundRight -= 558;
		}
		followPlayer();
		GameScreen.tickBlink();
		advanceTick();
	}

	/**
	 * Shows two rows, Sound and Vibration, and ok or fire toggles the selected one. Turning
	 * vibration on vibrates once as feedback. The labels are rebuilt every frame from Settings so
	 * that they follow it.
	 */
	private void runSettings() {
		if (keyDown) {
			cursor = 1;
		} else if (keyUp) {
			cursor = 0;
		} else if (keyBack) {
			nextState = PAUSE;
		} else if (keyOk || keyFire) {
			if (cursor == 0) {
				if (Settings.isSoundEnabled()) {
					Settings.setSoundEnabled(false);
				} else {
					Settings.setSoundEnabled(true);
				}
			} else if (Settings.isVibrationEnabled()) {
				Settings.setVibrationEnabled(false);
			} else {
				Settings.setVibrationEnabled(true);
				Settings.vibrate();
			}
		}
		soundLabel = Settings.isSoundEnabled() ? " On" : " Off";
		vibrationLabel = Settings.isVibrationEnabled() ? " On" : " Off";
		onKeyReleased(-9999);
	}

	/**
	 * cursor ranges from 0 to missionIndex, the highest unlocked mission. Choosing a mission
	 * stores it and goes on to the difficulty menu, which then starts it.
	 */
	private void runMissionSelect() {
		advanceTick();
		if (cursor > 0 && keyUp) {
			cursor--;
		} else if (cursor < missionIndex && keyDown) {
			cursor++;
		} else if (keyBack) {
			tick = 0;
			exitToTitle();
		} else if (keyOk || keyFire) {
			selectedMission = (byte) cursor;
			nextState = DIFFICULTY;
		}
		onKeyReleased(-9999);
		GameScreen.tickBlink();
	}

	/**
	 * Rebuilds the five-character name every frame from nameLetters. Fire or ok is taken only
	 * after 10 frames, so the press that ended the tally cannot confirm the name. Up and down
	 * cycle the letter through 27 values with wraparound, and left and right move between
	 * positions 0 and 4.
	 */
	private void runNameEntry() {
		advanceTick();
		nameInput = "";
		for (int k = 0; k < 5; k++) {
			nameInput = new StringBuffer().append(nameInput).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(nameLetters[k])).toString();
		}
		if (tick > 10 && (keyFire || keyOk)) {
			owner.setHighScore(missionIndex, nameInput, score);
			if (missionIndex == 3) {
				nextState = INTERLUDE;
			} else if (missionIndex == 6) {
				nextState = EPILOGUE;
			} else {
				nextState = LOAD_MISSION;
			}
		} else if (keyUp) {
			if (nameLetters[cursor] == 0) {
				nameLetters[cursor] = 26;
			} else {
				nameLetters[cursor]--;
			}
		} else if (keyDown) {
			if (nameLetters[cursor] == 26) {
				nameLetters[cursor] = 0;
			} else {
				nameLetters[cursor]++;
			}
		} else if (keyLeft && cursor > 0) {
			cursor = cursor - 1;
		} else if (keyRight && cursor + 1 < 5) {
			cursor = cursor + 1;
		}
		onKeyReleased(-9999);
	}

	/**
	 * Scripted opening on map 7, run as numbered phases. The story text scrolls, subtitles change
	 * every 20 frames, the tanks drive and turn on command, the camera pans, the convoy fires on
	 * the squad, and the letterbox closes into mission 0. setCommand takes the same codes the
	 * player's input uses: -1 stop, 1 move, 2 fire.
	 */
	private void runPrologue() {
		if (skipAllowed && keySpecial) {
			nextState = LOAD_MISSION;
			onKeyReleased(-9999);
		}
		switch (subPhase) {
			case 0: {
				// Bottom of the scrolling story in screen pixels: 216 plus one row per line,
				// rising one pixel per tick. Example: with rows 10 pixels high including spacing
				// and 20 lines, it starts at 416 and reaches 24 at tick 392. It gets there sooner
				// when a key adds ticks.
				int textBottom = 216 + (GameScreen.frameH[1] + 2) * topLines.length - tick * 10 / 10;
				skipAllowed = tick > 20;
				if (keyDown || keyRight || keyFire || keyFire) {
					advanceTick();
					advanceTick();
					advanceTick();
					advanceTick();
				}
				if (textBottom <= 24) {
					skipAllowed = true;
					topLines = GameScreen.smallFont.wrapText("Where are Fenrir\ufffds tanks? Everywhere is wicked-clean.".toCharArray(), 191);
					subPhase++;
					tick = 0;
				}
				break;
			}
			case 1:
				if (tick > 20) {
					topLines = GameScreen.smallFont.wrapText("Watch out for the ambush. Nik, can you check it by satellite?".toCharArray(), 191);
					subPhase++;
					tick = 0;
				}
				break;
			case 2:
				if (tick > 20) {
					topLines = GameScreen.smallFont.wrapText("There is no opponent tanks nearby...wait!".toCharArray(), 191);
					subPhase++;
					tick = 0;
				}
				break;
			case 3:
				if (tick > 20) {
					topLines = GameScreen.smallFont.wrapText("There are unexplored dark spots shown!".toCharArray(), 191);
					subPhase++;
					tick = 0;
				}
				break;
			case 4:
				// Phase 4 drives the player and the squad down (dir 6) with the camera following
				// until the player reaches y 250. After that it stops them once tick passes 20.
				if (sprites[0].posY < 250) {
					sprites[0].setCommand((byte) 1, (byte) 6);
					for (int k = squadStart; k < squadStart + squadCount; k++) {
						sprites[k].setCommand((byte) 1, (byte) 6);
					}
					// Keeps the player 108 pixels below the top of the view, since posY - 120 + 12
					// = posY - 108.
					cameraY = Math.max(sprites[0].posY - 120 + 12, 0);
					break;
				}
				if (tick > 20) {
					sprites[0].setCommand((byte) -1, (byte) 6);
					for (int k = squadStart; k < squadStart + squadCount; k++) {
						sprites[k].setCommand((byte) -1, (byte) 6);
					}
					subPhase++;
				}
				break;
			case 5:
				cameraY += 4;
				// Pans down 4 pixels a frame until the commander's bottom edge is above y 196, the
				// top of the lower letterbox bar.
				if (sprites[commanderIndex].boundBottom - cameraY < 196) {
					subPhase++;
				}
				break;
			case 6:
				// Turns the commander until it faces up, then stops it.
				if (sprites[commanderIndex].dir != 0) {
					sprites[commanderIndex].setCommand((byte) 1, (byte) 0);
					break;
				}
				sprites[commanderIndex].setCommand((byte) -1, (byte) 0);
				tick = 0;
				subPhase++;
				break;
			case 7:
				// Phase 7 spreads the convoy. Units 0, 2 and 4 drive right, and units 1, 3 and 6,
				// left, until the lead unit passes x 130. While the lead still faces right, the
				// units are turned up or down; on the frame after that they are stopped.
				if (sprites[convoyStart].posX < 130) {
					sprites[convoyStart].setCommand((byte) 1, (byte) 3);
					sprites[convoyStart + 2].setCommand((byte) 1, (byte) 3);
					sprites[convoyStart + 4].setCommand((byte) 1, (byte) 3);
					sprites[convoyStart + 1].setCommand((byte) 1, (byte) 9);
					sprites[convoyStart + 3].setCommand((byte) 1, (byte) 9);
					sprites[convoyStart + 6].setCommand((byte) 1, (byte) 9);
					break;
				}
				if (sprites[convoyStart].dir == 3) {
					sprites[convoyStart].setCommand((byte) 1, (byte) 6);
					sprites[convoyStart + 2].setCommand((byte) -1, (byte) 0);
					sprites[convoyStart + 4].setCommand((byte) 1, (byte) 0);
					sprites[convoyStart + 1].setCommand((byte) 1, (byte) 6);
					sprites[convoyStart + 3].setCommand((byte) -1, (byte) 0);
					sprites[convoyStart + 6].setCommand((byte) 1, (byte) 0);
					sprites[convoyStart + 5].setCommand((byte) 1, (byte) 0);
					break;
				}
				sprites[convoyStart].setCommand((byte) -1, (byte) 6);
				sprites[convoyStart + 4].setCommand((byte) -1, (byte) 0);
				sprites[convoyStart + 1].setCommand((byte) -1, (byte) 6);
				sprites[convoyStart + 6].setCommand((byte) -1, (byte) 0);
				sprites[convoyStart + 5].setCommand((byte) -1, (byte) 0);
				subPhase++;
				break;
			case 8:
				cameraY -= 4;
				// Pans up until the convoy's lead unit is more than 22 pixels below the top of the
				// view.
				if (sprites[convoyStart].boundTop - cameraY > 22) {
					subPhase++;
				}
				break;
			case 9:
				cameraY += 4;
				// Pans back down to the commander, then shows its farewell subtitle.
				if (sprites[commanderIndex].boundBottom - cameraY < 196) {
					topLines = GameScreen.smallFont.wrapText("We shield you from Fenrir's attack, Ulf! Goodbye!".toCharArray(), 191);
					tick = 0;
					subPhase++;
				}
				break;
			case 10:
				if (tick > 20) {
					subPhase++;
				}
				break;
			case 11:
				// The squad's first two units turn right here. In phase 12 they drive up towards
				// the convoy while the other two drive down.
				sprites[squadStart].setCommand((byte) 1, (byte) 3);
				sprites[squadStart + 1].setCommand((byte) 1, (byte) 3);
				if (sprites[squadStart].dir == 3) {
					sprites[squadStart].setCommand((byte) -1, (byte) 3);
					sprites[squadStart + 1].setCommand((byte) -1, (byte) 3);
					subPhase++;
				}
				break;
			case 12:
				sprites[squadStart].setCommand((byte) 1, (byte) 0);
				sprites[squadStart + 1].setCommand((byte) 1, (byte) 0);
				if (sprites[squadStart].dir == 0) {
					sprites[squadStart + 2].setCommand((byte) 1, (byte) 6);
					sprites[squadStart + 3].setCommand((byte) 1, (byte) 6);
				}
				// Within 40 pixels of the convoy the squad halts and every convoy unit fires along
				// its turret facing. setState gave the squad 1 health, so a single hit finishes
				// each unit.
				if (sprites[squadStart].posY <= sprites[convoyStart].posY + 40) {
					sprites[squadStart].setCommand((byte) -1, (byte) 0);
					sprites[squadStart + 1].setCommand((byte) -1, (byte) 0);
					sprites[squadStart + 2].setCommand((byte) -1, (byte) 0);
					sprites[squadStart + 3].setCommand((byte) -1, (byte) 0);
					topLines = GameScreen.smallFont.wrapText("No!".toCharArray(), 191);
					for (int k = convoyStart; k < convoyStart + convoyCount; k++) {
						sprites[k].setCommand((byte) 2, sprites[k].facing);
					}
					subPhase++;
				}
				break;
			case 13:
				// Waits for the squad leader to reach state 8, the state updateSpriteVisibility
				// gives units with no health left.
				if (sprites[squadStart].state == 8) {
					tick = 0;
					subPhase++;
				}
				break;
			case 14:
				// The bars grow 2 pixels per frame, and 12 + tick * 2 > 120 holds from tick 55 on,
				// once the top bar has passed the middle of the view.
				if (12 + tick * 2 > 120) {
					nextState = LOAD_MISSION;
				}
				break;
			default:
				break;
		}
		// Every active unit updates each frame, so the commands set above take effect now, and the
		// Y sort keeps the draw order right as units move.
		for (int k = 0; k < activeSprites.length; k++) {
			activeSprites[k].update();
		}
		sortSprites();
		updateProjectiles();
		viewTileX = cameraX / 18;
		viewTileY = cameraY / 18;
		drawX = cameraX;
		drawY = cameraY;
		for (int k = 0; k < GameScreen.rowFrames.length; k++) {
			GameScreen.advanceCounter(GameScreen.rowFrames[k], false);
		}
		GameScreen.tickBlink();
		tick++;
	}

	/**
	 * Scene on map 8 between missions 3 and 4. The camera pans to the commander, which fires, and
	 * follows the shot to its explosion. Two subtitles run, the player drives off to the right,
	 * and the letterbox closes into mission 4.
	 */
	private void runInterlude() {
		if (skipAllowed && keySpecial) {
			nextState = LOAD_MISSION;
			onKeyReleased(-9999);
		}
		switch (subPhase) {
			case 0:
				cameraX = GameScreen.max(0, cameraX - 8);
				if (cameraX == 0) {
					sprites[commanderIndex].setCommand((byte) 2, (byte) 3);
					subPhase++;
				}
				break;
			case 1:
				// spawnBullet fills slot 0 first after setState has emptied the pool, so slot 0
				// holds the commander's shot. The camera centres on it, clamped to the map.
				if (bulletTypes[0] > -1) {
					cameraX = GameScreen.min(mapWidthPx - 240, GameScreen.max(0, bulletXs[0] - 120));
				}
				if (sprites[commanderIndex].ready) {
					sprites[commanderIndex].setCommand((byte) -1, (byte) 3);
					skipAllowed = true;
					subPhase++;
				}
				break;
			case 2:
				cameraX = GameScreen.min(mapWidthPx - 240, GameScreen.max(0, bulletXs[0] - 120));
				if (bulletExploding[0]) {
					topLines = GameScreen.smallFont.wrapText("Gosh! My fellows! I must kill Fenrir!".toCharArray(), 191);
					tick = 0;
					subPhase++;
				}
				break;
			case 3:
				if (tick > 20) {
					topLines = GameScreen.smallFont.wrapText("It is the worse story. Come on! Flee now!".toCharArray(), 191);
					tick = 0;
					subPhase++;
				}
				break;
			case 4:
				if (tick > 20) {
					subPhase++;
				}
				break;
			case 5:
				sprites[0].setCommand((byte) 1, (byte) 3);
				cameraX = GameScreen.min(cameraX + 4, mapWidthPx - 240);
				// The player drives right and the camera trails at 4 pixels a frame until the
				// player passes x 210.
				if (sprites[0].posX >= 210) {
					tick = 0;
					subPhase++;
				}
				break;
			case 6:
				if (12 + tick * 2 > 120) {
					nextState = LOAD_MISSION;
				}
				break;
			default:
				break;
		}
		for (int k = 0; k < activeSprites.length; k++) {
			activeSprites[k].update();
		}
		updateProjectiles();
		sortSprites();
		viewTileX = cameraX / 18;
		viewTileY = cameraY / 18;
		drawX = cameraX;
		drawY = cameraY;
		GameScreen.tickBlink();
		tick++;
	}

	/**
	 * Final scene on map 9. The screen shakes while the commander, set to 1 health by setState,
	 * takes 100 damage. A subtitle holds, the letterbox closes, and the closing story scrolls over
	 * black before the credits.
	 */
	private void runEpilogue() {
		if (skipAllowed && keySpecial) {
			nextState = CREDITS;
			onKeyReleased(-9999);
		}
		switch (subPhase) {
			case 0:
				screenShake = !screenShake;
				if (tick > 10) {
					topLines = GameScreen.smallFont.wrapText("Ulf, you will be the hero of Central Warfare!".toCharArray(), 191);
					sprites[commanderIndex].addHealth((short) -100);
					subPhase++;
					tick = 0;
				}
				break;
			case 1:
				screenShake = !screenShake;
				if (tick > 20) {
					subPhase++;
					tick = 0;
					skipAllowed = true;
					screenShake = false;
				}
				break;
			case 2:
				if (tick > 40) {
					subPhase++;
					tick = 0;
				}
				break;
			case 3:
				if (12 + tick * 2 > 120) {
					topLines = GameScreen.smallFont.wrapText("Fenrir\ufffds tank was exploded and his troops retreated.\n\nNik: Ulf, please answer me if you receive the signal...\n\nNobody could find Ulf and his tank...\n\n"
							.toCharArray(), 180);
					subPhase++;
					tick = 0;
				}
				break;
			case 4:
				if (216 + (GameScreen.frameH[1] + 2) * topLines.length - tick * 10 / 10 <= 24) {
					nextState = CREDITS;
				}
				break;
			default:
				break;
		}
		// From phase 4 on, the scrolling text hides the map, so units and animations stop
		// updating.
		if (subPhase < 4) {
			for (int k = 0; k < activeSprites.length; k++) {
				activeSprites[k].update();
			}
			for (int k = 0; k < GameScreen.rowFrames.length; k++) {
				GameScreen.advanceCounter(GameScreen.rowFrames[k], false);
			}
			viewTileX = cameraX / 18;
			viewTileY = cameraY / 18;
			drawX = cameraX;
			drawY = cameraY;
			if (screenShake) {
				drawX++;
				drawY--;
			}
			GameScreen.tickBlink();
		}
		tick++;
	}

	/**
	 * Applies a state change. Every transition resets the music priority, tick, the shake, both
	 * text arrays and the keys. Resources are reset unless the state being left is the target
	 * preview, whose loaded items the battle then keeps. The case for the new state sets it up,
	 * and state is assigned last so that the cases can still test the previous state.
	 */
	private void setState(byte newState) {
		GameScreen.musicPriority = -1;
		tick = 0;
		screenShake = false;
		topLines = null;
		bottomLines = null;
		onKeyReleased(-9999);
		if (state != TARGET_PREVIEW) {
			owner.getResources().reset();
		}
		boolean tintFonts = false;
		switch (newState) {
			case LOAD_MISSION:
				// The mission to build depends on the state play came from. After the difficulty
				// menu it is the chosen mission, after a tally or name entry the next one, after
				// the prologue mission 0 and after the interlude mission 4. After a restart or a
				// defeat it stays the same.
				if (state == DIFFICULTY) {
					missionIndex = selectedMission;
				} else if (state == SCORE || state == NAME_INPUT) {
					missionIndex = (byte) (missionIndex + 1);
				} else if (state == PROLOGUE) {
					missionIndex = 0;
				} else if (state == INTERLUDE) {
					missionIndex = 4;
				}
				Settings.stopMusic();
				break;
			case BRIEFING:
				wrapWidth = GameScreen.briefingWrapWidth;
				lineCount = GameScreen.rowCount;
				topLines = GameScreen.smallFont.wrapText(objectiveTexts[missionIndex].toCharArray(), wrapWidth);
				cursor = 0;
				break;
			case TARGET_PREVIEW:
			case HINT:
				// Most previews show the hint text. Mission 5 cycles between its targets only
				// while both are alive.
				waitForScene = true;
				switch (missionIndex) {
					case 0:
						previewTargetX = 27;
						previewTargetY = 189;
						break;
					case 1:
						previewTargetX = sprites[focusIndex].posX;
						previewTargetY = sprites[focusIndex].posY;
						break;
					case 2:
					case 3:
						previewTargetX = sprites[squadStart].posX;
						previewTargetY = sprites[squadStart].posY;
						break;
					case 4:
						previewTargetX = sprites[escortStart].posX;
						previewTargetY = sprites[escortStart].posY;
						break;
					case 5:
						if (sprites[escortStart].health > 0) {
							previewTargetX = sprites[escortStart].posX;
							previewTargetY = sprites[escortStart].posY;
						} else {
							previewTargetX = sprites[escortStart + 1].posX;
							previewTargetY = sprites[escortStart + 1].posY;
						}
						waitForScene = sprites[escortStart].health > 0 && sprites[escortStart + 1].health > 0;
						break;
					case 6:
						previewTargetX = sprites[commanderIndex].posX;
						previewTargetY = sprites[commanderIndex].posY;
						break;
					default:
						break;
				}
				// Centres the target in the 240-pixel view and clamps the result to the map. A
				// target at x 300 gives 180, and one at x 50 gives 0.
				previewTargetX = GameScreen.min(GameScreen.max(0, previewTargetX - 120), maxCameraX);
				previewTargetY = GameScreen.min(GameScreen.max(0, previewTargetY - 120), maxCameraY);
				cameraStartX = cameraX;
				cameraStartY = cameraY;
				// The target preview reuses the loading bar counters; resourceCounts gives the item
				// count for the mission.
				loadStepsLeft = GameScreen.resourceCounts[missionIndex];
				nextResource = 0;
				subPhase = 0;
				break;
			case DIALOGUE:
				wrapWidth = GameScreen.dialogueWrapWidth;
				lineCount = GameScreen.boxRows;
				cursor = 0;
				topLines = null;
				bottomLines = null;
				// The first line is shown right away, so the first key press in runDialogue moves
				// to the second line.
				advanceDialogLine();
				onKeyReleased(-9999);
				break;
			case BATTLE:
				healthFlash = 0;
				reloadFlash = 0;
				// Coming from the preview, the resources it loaded are kept and nothing is queued.
				// From any other state, loading runs before the battle starts.
				if (state != TARGET_PREVIEW) {
					loadStepsLeft = GameScreen.resourceCounts[missionIndex];
					nextResource = 0;
				}
				break;
			case SCORE:
				score = 0;
				damageBonus = 0;
				timeBonus = 0;
				killBonus = 0;
				subPhase = 0;
				cursor = 0;
				tintFonts = true;
				break;
			case MISSION_FAILED:
				cursor = 0;
				tintFonts = true;
				break;
			case PAUSE:
				cursor = 0;
				Settings.stopMusic();
				tintFonts = true;
				if (state == SETTINGS) {
					// Coming back from settings skips the 5-frame panel unroll.
					tick = 10;
				}
				break;
			case CREDITS:
				GameScreen.playSound((byte) 3, true, GameScreen.missionPriority);
				wrapWidth = 10;
				// The credits use map 10, with the player already driving right and the camera
				// starting at the map origin.
				missionIndex = 10;
				loadMap(missionIndex);
				spawnUnits(missionIndex);
				sprites[0].setCommand((byte) 1, (byte) 3);
				cameraDirection = sprites[0].dir;
				cameraX = 0;
				cameraY = 0;
				cursor = 0;
				subPhase = 0;
				skipAllowed = false;
				loadStepsLeft = GameScreen.resourceCounts[missionIndex];
				nextResource = 0;
				tintFonts = true;
				break;
			case SETTINGS:
				cursor = 0;
				Settings.stopMusic();
				tintFonts = true;
				break;
			case MISSION_SELECT:
				cursor = missionIndex;
				lineCount = (byte) GameScreen.cellRows;
				tintFonts = true;
				break;
			case NAME_INPUT:
				for (int k = 0; k < nameLetters.length; k++) {
					nameLetters[k] = 0;
				}
				cursor = 0;
				break;
			case PROLOGUE:
				Settings.stopMusic();
				skipAllowed = false;
				// Map 7 starts with every unit awake in state 1 and the squad at 1 health, so the
				// convoy's volley later finishes it.
				missionIndex = 7;
				loadMap(missionIndex);
				spawnUnits(missionIndex);
				for (int k = 0; k < bulletTypes.length; k++) {
					bulletTypes[k] = -1;
				}
				cameraX = sprites[0].posX - 120;
				cameraY = 0;
				for (int k = 0; k < activeSprites.length; k++) {
					activeSprites[k].setState((byte) 1);
				}
				for (int k = squadStart; k < squadStart + squadCount; k++) {
					sprites[k].health = 1;
				}
				subPhase = 0;
				topLines = GameScreen.smallFont.wrapText("The lieutenant of Central Warfare, Ulf led his squad to launch an assault at the militant dictator, Fenrir\ufffds base.\n\nThey were too radical and the squad was sacrificed in the bloodshed battle. Ulf had to accomplish all missions assigned by Central Warfare to atone for the fault made. Nik, an intelligencer would be his only camaraderie, providing campaign information..."
						.toCharArray(), 180);
				loadStepsLeft = GameScreen.resourceCounts[missionIndex];
				nextResource = 0;
				break;
			case INTERLUDE:
				Settings.stopMusic();
				skipAllowed = false;
				missionIndex = 8;
				loadMap(missionIndex);
				spawnUnits(missionIndex);
				sprites[squadStart].health = 1;
				// Centres the view on the player horizontally and places the player's bottom edge
				// 80 pixels below the top of the view.
				cameraX = sprites[0].posX - 120;
				cameraY = sprites[0].boundBottom - 80;
				for (int k = 0; k < activeSprites.length; k++) {
					activeSprites[k].setState((byte) 1);
				}
				for (int k = 0; k < bulletTypes.length; k++) {
					bulletTypes[k] = -1;
				}
				subPhase = 0;
				loadStepsLeft = GameScreen.resourceCounts[missionIndex];
				nextResource = 0;
				break;
			case EPILOGUE:
				Settings.stopMusic();
				skipAllowed = false;
				missionIndex = 9;
				loadMap(missionIndex);
				spawnUnits(missionIndex);
				sprites[commanderIndex].health = 1;
				// Centres the view horizontally between the player and the commander.
				cameraX = (sprites[0].posX + sprites[commanderIndex].posX >> 1) - 120;
				cameraY = sprites[commanderIndex].boundBottom - 120 + 5;
				for (int k = 0; k < activeSprites.length; k++) {
					activeSprites[k].setState((byte) 1);
				}
				subPhase = 0;
				// The first two reserve units start already damaged.
				sprites[reserveStart].addHealth((short) -25);
				sprites[reserveStart + 1].addHealth((short) -25);
				loadStepsLeft = GameScreen.resourceCounts[missionIndex];
				nextResource = 0;
				break;
			case DIFFICULTY:
				menuCursor = owner.difficulty;
				tintFonts = true;
				break;
			default:
				break;
		}
		if (tintFonts) {
			owner.getResources().tint(3, 473, 100, 255, 255, 0);
			owner.getResources().tint(3, 474, 100, 100, 100, 100);
		}
		state = newState;
	}

	/**
	 * Applies the chosen difficulty: maximum health for the player side and for allies, the score
	 * multiplier and the attack timings, then the health bar scale and the heal amount. Start mode
	 * 0 goes on to the prologue and mode 1 to the chosen mission. Any other mode leaves the screen
	 * where it is.
	 */
	private void runDifficultySelect() {
		if (keyBack) {
			tick = 0;
			exitToTitle();
		} else {
			if (keyOk || keyFire) {
				owner.setDifficulty(menuCursor);
				int startDelay = 10;
				int endDelay = 30;
				int shotDelay = 10;
				// Lower rows give more health and a smaller multiplier: the first row has 800
				// health at multiplier 8, the last 50 health at 96.
				switch (menuCursor) {
					case 0:
						Creature.maxHealth = 800;
						Creature.allyMaxHealth = 500;
						scoreMultiplier = 8;
						break;
					case 1:
						Creature.maxHealth = 400;
						Creature.allyMaxHealth = 50;
						scoreMultiplier = 16;
						break;
					case 2:
						Creature.maxHealth = 200;
						Creature.allyMaxHealth = 50;
						shotDelay = 5;
						scoreMultiplier = 32;
						break;
					case 3:
						Creature.maxHealth = 100;
						Creature.allyMaxHealth = 50;
						endDelay = 20;
						shotDelay = 5;
						scoreMultiplier = 48;
						break;
					case 4:
						Creature.maxHealth = 50;
						Creature.allyMaxHealth = 20;
						startDelay = 1;
						endDelay = 20;
						shotDelay = 5;
						scoreMultiplier = 96;
						break;
					default:
						break;
				}
				// Adjust the animation timings of the enemy attacks for the difficulty
				for (int k = 107; k <= 113; k++) {
					// Writes the delay into the last cell of each animation segment, where segment
					// k runs from stageSegStart[k] to stageSegStart[k + 1] - 1. The third loop
					// also writes the first cell of each of its segments.
					GameScreen.cellCount[GameScreen.stageSegStart[k + 1] - 1] = (byte) shotDelay;
				}
				for (int k = 118; k <= 124; k++) {
					GameScreen.cellCount[GameScreen.stageSegStart[k + 1] - 1] = (byte) shotDelay;
				}
				for (int k = 49; k <= 55; k++) {
					GameScreen.cellCount[GameScreen.stageSegStart[k]] = (byte) startDelay;
					GameScreen.cellCount[GameScreen.stageSegStart[k + 1] - 1] = (byte) endDelay;
				}
				healthScale = (GameScreen.frameW[444] << 10) / Creature.maxHealth;
				// A heal pickup restores a fifth of the maximum, for example 40 points at 200.
				Creature.healAmount = (short) (Creature.maxHealth / 5);
				if (owner.startMode == 0) {
					nextState = PROLOGUE;
				} else {
					if (owner.startMode != 1) {
						return;
					}
					nextState = LOAD_MISSION;
				}
				return;
			}
			if (keyUp && menuCursor > 0) {
				menuCursor = (byte) (menuCursor - 1);
				onKeyReleased(-9999);
			} else if (keyDown && menuCursor < menuSize - 1) {
				menuCursor = (byte) (menuCursor + 1);
				onKeyReleased(-9999);
			}
		}
		advanceTick();
	}

	/**
	 * Recomputes the bar width from the player's health and starts a 4-frame blink. It is called
	 * on spawn, on every hit to the player and on heal pickups.
	 */
	private void updateHealthBar() {
		healthFlash = 4;
		healthBarWidth = healthScale * sprites[0].health >> 10;
	}

	/* Refills the special weapon gauge; faster with a higher power level */
	public static void updateReload() {
		if (reloadTimer > 0) {
			reloadTimer--;
			switch (weaponLevel) {
				case 0:
					// reloadStepSlow is frameW[443]*16/100, so (step*reloadTimer)>>4 is the
					// missing width; at reloadTimer 50 half the bar is shown.
					reloadBarWidth = GameScreen.frameW[443] - (reloadStepSlow * reloadTimer >> 4);
					break;
				case 1:
					reloadBarWidth = GameScreen.frameW[443] - (reloadStepMid * reloadTimer >> 4);
					break;
				case 2:
					reloadBarWidth = GameScreen.frameW[443] - (reloadStepFast * reloadTimer >> 4);
					// The refill adds back up to frameW[443], so the gauge is full when
					// reloadTimer reaches 0; e.g. with reloadStepSlow and reloadTimer 100 the bar
					// starts empty and fills over 100 frames.
					break;
				default:
					break;
			}
			// The last countdown frame starts the 4-frame blink that marks the weapon as ready.
			if (reloadTimer == 0) {
				reloadFlash = 4;
			}
		}
	}

	private static void sortSprites() {
		// One bubble pass per frame by ascending Y position
		for (int k = 1; k < activeSprites.length; k++) {
			if (activeSprites[k].posY < activeSprites[k - 1].posY) {
				Creature tmp = activeSprites[k - 1];
				activeSprites[k - 1] = activeSprites[k];
				activeSprites[k] = tmp;
				short idxTmp = activeSprites[k - 1].index;
				activeSprites[k - 1].index = activeSprites[k].index;
				activeSprites[k].index = idxTmp;
			}
		}
	}

	/**
	 * Turns the key flags into one command per frame, and the first match wins. Left, right, up
	 * and down move the tank and set the camera's lead direction. Otherwise the turret turns, the
	 * tank fires, the special weapon fires (only when reloadTimer is 0), or the tank stops.
	 */
	private static void applyPlayerInput() {
		if (keyLeft) {
			sprites[0].setCommand((byte) 1, (byte) 9);
			cameraDirection = 9;
			return;
		}
		if (keyRight) {
			sprites[0].setCommand((byte) 1, (byte) 3);
			cameraDirection = 3;
			return;
		}
		if (keyUp) {
			sprites[0].setCommand((byte) 1, (byte) 0);
			cameraDirection = 0;
			return;
		}
		if (keyDown) {
			sprites[0].setCommand((byte) 1, (byte) 6);
			cameraDirection = 6;
			return;
		}
		if (keyTurnLeft || keyTurnLeftAlt) {
			// Rotate the turret counter-clockwise
			sprites[0].setCommand((byte) 4, (byte) (sprites[0].facing == 0 ? 11 : sprites[0].facing - 1));
		} else if (keyTurnRight || keyTurnRightAlt) {
			// Rotate the turret clockwise
			sprites[0].setCommand((byte) 3, (byte) (sprites[0].facing == 11 ? 0 : sprites[0].facing + 1));
		} else if (keyFire) {
			sprites[0].setCommand((byte) 2, sprites[0].facing);
		} else if (keySpecial && reloadTimer == 0) {
			sprites[0].setCommand((byte) 5, sprites[0].dir);
		} else {
			sprites[0].setCommand((byte) -1, sprites[0].dir);
		}
	}

	/**
	 * Places the camera with room ahead of the tank. The player sits 60 pixels from the edge
	 * behind it and 80 pixels from the top or left edge on the other axis, all clamped to the map.
	 * Example: facing right at x 300 gives cameraX 240.
	 */
	private static void centerCameraOnPlayer() {
		switch (sprites[0].dir) {
			case 0:
				cameraY = GameScreen.max(0, GameScreen.min(maxCameraY, sprites[0].posY - 240 + 60));
				cameraX = GameScreen.max(0, GameScreen.min(maxCameraX, sprites[0].posX - 80));
				break;
			case 3:
				cameraX = GameScreen.max(0, GameScreen.min(maxCameraX, sprites[0].posX - 60));
				cameraY = GameScreen.max(0, GameScreen.min(maxCameraY, sprites[0].posY - 80));
				break;
			case 6:
				cameraY = GameScreen.max(0, GameScreen.min(maxCameraY, sprites[0].posY - 60));
				cameraX = GameScreen.max(0, GameScreen.min(maxCameraX, sprites[0].posX - 80));
				break;
			case 9:
				cameraX = GameScreen.max(0, GameScreen.min(maxCameraX, sprites[0].posX - 240 + 60));
				cameraY = GameScreen.max(0, GameScreen.min(maxCameraY, sprites[0].posY - 80));
				break;
			default:
				break;
		}
		viewTileX = cameraX / 18;
		viewTileY = cameraY / 18;
		drawX = cameraX;
		drawY = cameraY;
		cameraDirection = sprites[0].dir;
	}

	/**
	 * Moves only the axis the camera leads in, by at most 3 pixels per frame, and keeps the player
	 * at least 80 pixels from the trailing edge. Example: facing right with cameraX 100 and the
	 * player at 250, min(103, 170) = 103. If the player drops back to 150, min(103, 70) snaps the
	 * camera to 70.
	 */
	private static void followPlayer() {
		switch (cameraDirection) {
			case 0:
				cameraY = GameScreen.max(0, GameScreen.min(maxCameraY, GameScreen.max(cameraY - 3, sprites[0].posY - 240 + 80)));
				break;
			case 3:
				cameraX = GameScreen.max(0, GameScreen.min(maxCameraX, GameScreen.min(cameraX + 3, sprites[0].posX - 80)));
				break;
			case 6:
				cameraY = GameScreen.max(0, GameScreen.min(maxCameraY, GameScreen.min(cameraY + 3, sprites[0].posY - 80)));
				break;
			case 9:
				cameraX = GameScreen.max(0, GameScreen.min(maxCameraX, GameScreen.max(cameraX - 3, sprites[0].posX - 240 + 80)));
				break;
			default:
				break;
		}
		viewTileX = cameraX / 18;
		viewTileY = cameraY / 18;
		drawX = cameraX;
		drawY = cameraY;
		// Jitter the view while the screen shakes
		if (screenShake) {
			drawX++;
			drawY--;
		}
	}

	/**
	 * Win test per mission. Missions 0 and 2 require reaching an area, and mission 3 requires
	 * bringing the player and the squad leader into an area together. Mission 1 requires
	 * destroying the id 72 unit, missions 4 and 5 every escort, and mission 6 the commander. The
	 * areas are open ranges in map pixels and match the rectangles paint frames in the preview.
	 */
	private static boolean isMissionComplete() {
		switch (missionIndex) {
			case 0:
				if (sprites[0].posX > 0 && sprites[0].posX < 54 && sprites[0].posY > 126 && sprites[0].posY < 252) {
					return true;
				}
				return false;
			case 1:
				if (sprites[focusIndex].health <= 0) {
					return true;
				}
				return false;
			case 2:
				if (sprites[0].posX > 720 && sprites[0].posX < 810 && sprites[0].posY > 828 && sprites[0].posY < 918) {
					return true;
				}
				return false;
			case 3:
				if (sprites[0].posX > 810 && sprites[0].posX < 882 && sprites[0].posY > 36 && sprites[0].posY < 180
						&& sprites[squadStart].posX > 810 && sprites[squadStart].posX < 882
						&& sprites[squadStart].posY > 36 && sprites[squadStart].posY < 180) {
					return true;
				}
				return false;
			case 4:
			case 5:
				// With no escorts the loop never runs, so the mission counts as won at once.
				for (int k = escortStart; k < escortStart + escortCount; k++) {
					if (sprites[k].health > 0) {
						return false;
					}
				}
				return true;
			case 6:
				if (sprites[commanderIndex].health <= 0) {
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	/**
	 * In mission 3, losing the squad leader also fails the mission.
	 */
	private static boolean isPlayerDead() {
		if (sprites[0].health <= 0) {
			return true;
		}
		if (missionIndex == 3 && sprites[squadStart].health <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Wakes units near the view and puts distant ones to sleep, testing bounds against the view
	 * grown by 10 pixels. Dormant units (-1) that enter go to 0 if alive or 8 if not. State 8
	 * units that leave become -1 for frameSet 3 or kind 52, and 9 otherwise. States 1 and 4
	 * leaving go to -1. State 0 becomes 1, with its command cleared, once its centre is inside the
	 * true view, or -1 if it drifts out.
	 */
	private static void updateSpriteVisibility() {
		int right = cameraX + 240;
		int bottom = cameraY + 240;
		int left = cameraX - 10;
		int top = cameraY - 10;
		int rightEdge = right + 10;
		int bottomEdge = bottom + 10;
		for (int k = 0; k < activeSprites.length; k++) {
			if (activeSprites[k].state == -1 && activeSprites[k].boundRight > left && activeSprites[k].boundLeft < rightEdge
					&& activeSprites[k].boundBottom > top && activeSprites[k].boundTop < bottomEdge) {
				activeSprites[k].setState(activeSprites[k].health > 0 ? (byte) 0 : (byte) 8);
			}
			if (activeSprites[k].state == 8) {
				if (activeSprites[k].boundRight < left || activeSprites[k].boundLeft > rightEdge
						|| activeSprites[k].boundBottom < top || activeSprites[k].boundTop > bottomEdge) {
					activeSprites[k].setState(activeSprites[k].frameSet == 3 || activeSprites[k].kind == 52 ? (byte) -1 : (byte) 9);
				}
			}
			if (activeSprites[k].state == 4 || activeSprites[k].state == 1) {
				if (activeSprites[k].boundBottom < top || activeSprites[k].boundTop > bottomEdge
						|| activeSprites[k].boundRight < left || activeSprites[k].boundLeft > rightEdge) {
					activeSprites[k].setState((byte) -1);
				}
			}
			if (activeSprites[k].state == 0) {
				if (activeSprites[k].posX > cameraX && activeSprites[k].posX < right
						&& activeSprites[k].posY > cameraY && activeSprites[k].posY < bottom) {
					activeSprites[k].command = -1;
					activeSprites[k].setState((byte) 1);
				} else if (activeSprites[k].boundRight < left || activeSprites[k].boundLeft > rightEdge
						|| activeSprites[k].boundBottom < top || activeSprites[k].boundTop > bottomEdge) {
					activeSprites[k].setState((byte) -1);
				}
			}
		}
	}

	/**
	 * Scores each ready AI unit's options into directionWeights and lets chooseAiAction pick the
	 * highest. The player's tank and frameSet 4 units are skipped.
	 */
	private void updateEnemyAttacks() {
		for (int k = 0; k < activeSprites.length; k++) {
			if (activeSprites[k].kind != 0 && activeSprites[k].frameSet != 4 && activeSprites[k].ready) {
				short range = 150;
				// zeroWeights is never written here, so this resets every weight to its
				// contents before each sprite is scored.
				System.arraycopy(zeroWeights, 0, directionWeights, 0, 21);
				int dx = sprites[0].posX - activeSprites[k].posX;
				// dx and dy point from the unit to the player; kind 30 aims 8 pixels lower.
				int dy = sprites[0].posY - activeSprites[k].posY + (activeSprites[k].kind == 30 ? 8 : 0);
				switch (activeSprites[k].kind) {
					case 10:
						// Kind 10 only moves, and only in mission 3, heading towards the player
						// when either axis is 50 or more pixels away.
						if (missionIndex == 3 && (GameScreen.abs(dx) >= 50 || GameScreen.abs(dy) >= 50)) {
							if (dx > 20) {
								directionWeights[1] = 3;
							} else if (dx < -20) {
								directionWeights[3] = 3;
							}
							if (dy < -20) {
								directionWeights[0] = 3;
							} else if (dy > 20) {
								directionWeights[2] = 3;
							}
						}
						break;
					// Fall-through is intended: kind 14 gets range 170, 13 gets 165, 12 gets 155,
					// 11 and 30 keep 150.
					case 14:
						range += 5;
					case 13:
						range += 10;
					case 12:
						range += 5;
					case 11:
					case 30: {
						int aim = angleOf(dx, dy);
						// Distance along the aim line: dx scaled by 2^10 divided by the sine
						// table value; at 0 or 180 degrees the sine route would divide by zero,
						// so the size of dy is used.
						int dist = aim != 0 && aim != 180 ? (dx << 10) / sinOf(aim) : GameScreen.abs(dy);
						if (dist <= range || activeSprites[k].kind == 30) {
							// spread is the half-angle an 8-pixel target covers at that distance,
							// since 262144 is 8 << 15. Example: at 100 pixels, 2621 / 32768 is
							// about 0.08, close to 5 degrees. Close targets are capped at 15
							// degrees.
							int spread = GameScreen.min(15, angleIndex(262144 / GameScreen.max(dist, 1)));
							// Kind 30 widens the cone by 6 degrees on each side. A cone that
							// crosses 0 or 360 degrees means the player is roughly straight up, so
							// facing 0 gets the weight.
							int coneMin = aim - spread - (activeSprites[k].kind == 30 ? 6 : 0);
							int coneMax = aim + spread + (activeSprites[k].kind == 30 ? 6 : 0);
							if (coneMin >= 0 && coneMax <= 360) {
								for (int dir = 0; dir <= 10; dir++) {
									// aimAngles entries times 3 give degrees; the first facing
									// whose angle falls inside the cone gets weight 6, which beats
									// any movement weight.
									if (GameScreen.aimAngles[dir] * 3 >= coneMin && GameScreen.aimAngles[dir] * 3 <= coneMax) {
										directionWeights[dir + 5] = 6;
										break;
									}
								}
							} else {
								directionWeights[4] = 6;
							}
						}
						// Kind 30 never gets movement weights.
						if (activeSprites[k].kind == 30) {
							break;
						}
						// Inside 42 pixels the unit backs away half the time; otherwise it closes
						// in. Each axis has a 5-pixel dead zone.
						if (dist < 42 && RandomSource.nextInt(2) == 0) {
							// Too close: back away
							if (dx > 5) {
								directionWeights[3] = 3;
							} else if (dx < -5) {
								directionWeights[1] = 3;
							}
							if (dy < -5) {
								directionWeights[2] = 3;
							} else if (dy > 5) {
								directionWeights[0] = 3;
							}
						} else {
							if (dx > 5) {
								directionWeights[1] = 3;
							} else if (dx < -5) {
								directionWeights[3] = 3;
							}
							if (dy < -5) {
								directionWeights[0] = 3;
							} else if (dy > 5) {
								directionWeights[2] = 3;
							}
						}
						break;
					}
					case 20:
						// Kind 20 backs away when within 35 pixels on both axes, aims with weight
						// 5 between 35 and 50, and approaches beyond 50. The aim picks one of
						// eight facings: straight when one axis is at least twice the other,
						// diagonal otherwise.
						if (GameScreen.abs(dx) < 50 && GameScreen.abs(dy) < 50) {
							if (GameScreen.abs(dx) <= 35 && GameScreen.abs(dy) <= 35) {
								if (dx > 10) {
									directionWeights[3] = 3;
								} else if (dx < -10) {
									directionWeights[1] = 3;
								}
								if (dy > 10) {
									directionWeights[0] = 3;
								} else if (dy < -10) {
									directionWeights[2] = 3;
								}
								break;
							}
							if (GameScreen.abs(dx) << 1 <= GameScreen.abs(dy)) {
								if (dy < 0) {
									directionWeights[4] = 5;
								} else {
									directionWeights[10] = 5;
								}
							} else if (GameScreen.abs(dy) << 1 <= GameScreen.abs(dx)) {
								if (dx > 0) {
									directionWeights[7] = 5;
								} else {
									directionWeights[13] = 5;
								}
							} else if (dx > 0 && dy < 0) {
								directionWeights[5] = 5;
							} else if (dx > 0 && dy > 0) {
								directionWeights[9] = 5;
							} else if (dx < 0 && dy > 0) {
								directionWeights[11] = 5;
							} else if (dx < 0 && dy < 0) {
								directionWeights[15] = 5;
							}
							break;
						}
						if (dx > 10) {
							directionWeights[1] = 3;
						} else if (dx < -10) {
							directionWeights[3] = 3;
						}
						if (dy > 10) {
							directionWeights[2] = 3;
						} else if (dy < -10) {
							directionWeights[0] = 3;
						}
						break;
					default:
						break;
				}
				// Random preference for vertical or horizontal movement
				int rnd = RandomSource.nextInt(6);
				// Rolls 3 to 5 favour vertical moves and 0 to 2 horizontal ones; a roll of 5 or 2
				// adds 2 instead of 1. Only directions that already have a weight get the bonus.
				if (rnd > 2) {
					if (directionWeights[0] != 0) {
						directionWeights[0] += rnd == 5 ? 2 : 1;
					}
					if (directionWeights[2] != 0) {
						directionWeights[2] += rnd == 5 ? 2 : 1;
					}
				} else {
					if (directionWeights[1] != 0) {
						directionWeights[1] += rnd == 2 ? 2 : 1;
					}
					if (directionWeights[3] != 0) {
						directionWeights[3] += rnd == 2 ? 2 : 1;
					}
				}
				// A blocked direction gives its weight to the other directions
				if (directionWeights[0] > 0) {
					// Each wanted direction is probed 5 pixels ahead. If blocked, its weight drops
					// to 0 and the other three each gain 1, including unwanted ones, so a blocked
					// unit can slide sideways. A free direction gains 1.
					if (activeSprites[k].checkCollision((short) 0, activeSprites[k].boundLeft, activeSprites[k].boundTop - 5, activeSprites[k].boundRight, activeSprites[k].boundBottom)) {
						directionWeights[0] = 0;
						directionWeights[1]++;
						directionWeights[2]++;
						directionWeights[3]++;
					} else {
						directionWeights[0]++;
					}
				}
				if (directionWeights[1] > 0) {
					if (activeSprites[k].checkCollision((short) 3, activeSprites[k].boundLeft, activeSprites[k].boundTop, activeSprites[k].boundRight + 5, activeSprites[k].boundBottom)) {
						directionWeights[1] = 0;
						directionWeights[0]++;
						directionWeights[2]++;
						directionWeights[3]++;
					} else {
						directionWeights[1]++;
					}
				}
				if (directionWeights[2] > 0) {
					if (activeSprites[k].checkCollision((short) 6, activeSprites[k].boundLeft, activeSprites[k].boundTop, activeSprites[k].boundRight, activeSprites[k].boundBottom + 5)) {
						directionWeights[0]++;
						directionWeights[1]++;
						directionWeights[2] = 0;
						directionWeights[3]++;
					} else {
						directionWeights[2]++;
					}
				}
				if (directionWeights[3] > 0) {
					if (activeSprites[k].checkCollision((short) 9, activeSprites[k].boundLeft - 5, activeSprites[k].boundTop, activeSprites[k].boundRight, activeSprites[k].boundBottom)) {
						directionWeights[0]++;
						directionWeights[1]++;
						directionWeights[2]++;
						directionWeights[3] = 0;
					} else {
						directionWeights[3]++;
					}
				}
				chooseAiAction(activeSprites[k]);
			}
		}
	}

	private void updateProjectiles() {
		// For each slot, a finished blast frees the slot; otherwise the animation advances. A
		// flying bullet is first checked for leaving the map or the view, hitting a wall cell or
		// hitting a unit. If none of these happens, it advances by whole steps and is checked for
		// a hit again at its new spot.
		for (int k = 0; k < bulletTypes.length; k++) {
			if (bulletTypes[k] >= 0) {
				if (bulletExploding[k] && GameScreen.isLastFrame(bulletAnims[k], bulletAnimFrames[k], bulletAnimTimers[k])) {
					byte finishedType = bulletTypes[k];
					bulletTypes[k] = -1;
					// The big blast stops shaking the screen once its animation ends
					if (finishedType == 1) {
						screenShake = false;
					}
					continue;
				}
				GameScreen.advanceFrame(bulletAnims[k], bulletAnimFrames[k], bulletAnimTimers[k], false, scratch);
				bulletAnimFrames[k] = scratch[0];
				bulletAnimTimers[k] = scratch[1];
				if (!bulletExploding[k]) {
					if (!updateBullet(k, false)) {
						// Progress carries the remainder between frames. Example: speed 15 makes
						// 15, one step with 5 left; the next frame makes 20, two steps with 0
						// left.
						bulletProgress[k] += bulletSpeeds[bulletTypes[k]];
						while (bulletProgress[k] >= 10) {
							bulletProgress[k] -= 10;
							// Move one step in one of 12 directions, clockwise from up
							switch (bulletDirections[k]) {
								case 0:
									bulletYs[k] -= 3;
									break;
								case 1:
									bulletXs[k] += 1;
									bulletYs[k] -= 2;
									break;
								case 2:
									bulletXs[k] += 2;
									bulletYs[k] -= 1;
									break;
								case 3:
									bulletXs[k] += 3;
									break;
								case 4:
									bulletXs[k] += 2;
									bulletYs[k] += 1;
									break;
								case 5:
									bulletXs[k]++;
									bulletYs[k] += 2;
									break;
								case 6:
									bulletYs[k] += 3;
									break;
								case 7:
									bulletXs[k]--;
									bulletYs[k] += 2;
									break;
								case 8:
									bulletXs[k] -= 2;
									bulletYs[k] += 1;
									break;
								case 9:
									bulletXs[k] -= 3;
									break;
								case 10:
									bulletXs[k] -= 2;
									bulletYs[k] -= 1;
									break;
								case 11:
									bulletXs[k] -= 1;
									bulletYs[k] -= 2;
									break;
								default:
									break;
							}
						}
						updateBullet(k, true);
					}
					continue;
				}
				// A type 1 blast toggles the screen shake on every frame while it plays.
				if (bulletTypes[k] == 1) {
					screenShake = !screenShake;
				}
			}
		}
	}

	/**
	 * Animates every pickup and collects those the player's bounds touch while on screen. Type 0
	 * heals by healAmount and refreshes the bar, type 1 raises weaponLevel up to 2, and a
	 * collected pickup of any type frees its slot.
	 */
	private void updateEffects() {
		for (int k = 0; k < effectTypes.length; k++) {
			if (effectTypes[k] >= 0) {
				effectVisible[k] = effectXs[k] > cameraX - 10 && effectXs[k] < cameraX + 240 + 10
						&& effectYs[k] > cameraY - 10 && effectYs[k] < cameraY + 240 + 10;
				GameScreen.advanceFrame(GameScreen.pickupAnims[effectTypes[k]], effectFrames[k], effectTimers[k], false, scratch);
				effectFrames[k] = scratch[0];
				effectTimers[k] = scratch[1];
				if (effectVisible[k]) {
					int[] box = GameScreen.getPieceBox(GameScreen.pickupAnims[effectTypes[k]], effectFrames[k], 0, effectXs[k], effectYs[k], 0);
					if (rectsOverlap(box[0], box[1], box[2], box[3], sprites[0].boundLeft, sprites[0].boundTop, sprites[0].boundRight, sprites[0].boundBottom)) {
						// Picked up by the player
						switch (effectTypes[k]) {
							case 0:
								sprites[0].addHealth(Creature.healAmount);
								updateHealthBar();
								break;
							case 1:
								if (weaponLevel < 2) {
									weaponLevel++;
								}
								break;
							default:
								break;
						}
						effectTypes[k] = -1;
					}
				}
			}
		}
	}

	/**
	 * Damages every live unit other than the player and the squad (kind 10) whose bounds meet a
	 * box of 2 * halfW by 2 * halfH around the bullet. explodeBullet uses a box of 70 by 38
	 * pixels.
	 */
	private static void splashDamage(int bullet, int halfW, int halfH) {
		int splashLeft = bulletXs[bullet] - halfW;
		int splashRight = bulletXs[bullet] + halfW;
		int splashTop = bulletYs[bullet] - halfH;
		int splashBottom = bulletYs[bullet] + halfH;
		for (int k = 0; k < activeSprites.length; k++) {
			if (activeSprites[k].kind != 0 && activeSprites[k].kind != 10 && activeSprites[k].active) {
				// Sprites are sorted by Y, so nothing further down can be hit
				if (GameScreen.abs(bulletYs[bullet] - activeSprites[k].posY) > 50 && bulletYs[bullet] < activeSprites[k].posY) {
					return;
				}
				if (rectsOverlap(activeSprites[k].boundLeft, activeSprites[k].boundTop, activeSprites[k].boundRight,
						activeSprites[k].boundBottom, splashLeft, splashTop, splashRight, splashBottom)) {
					activeSprites[k].addHealth(hitDamages[bulletTypes[bullet]]);
				}
			}
		}
	}

	/**
	 * Returns true when the bullet is used up this frame. Without skipBoundsCheck, it first
	 * removes bullets that are off the map or out of view and explodes those in a cell whose
	 * blockMap value is 1. It then hits the first unit on the opposing side whose bounds overlap
	 * the bullet's frame box.
	 */
	private boolean updateBullet(int bullet, boolean skipBoundsCheck) {
		if (!skipBoundsCheck) {
			// Despawn the projectile when it leaves the map or the screen
			if (bulletXs[bullet] <= 0 || bulletYs[bullet] <= 0 || bulletXs[bullet] >= mapWidthPx || bulletYs[bullet] >= mapHeightPx) {
				bulletTypes[bullet] = -1;
				return true;
			}
			if (bulletXs[bullet] <= cameraX - 10 || bulletXs[bullet] >= cameraX + 240 + 10
					|| bulletYs[bullet] <= cameraY - 10 || bulletYs[bullet] >= cameraY + 240 + 10) {
				bulletTypes[bullet] = -1;
				return true;
			}
			// Cell index stored row by row: y / 18 rows of the layer width, plus x / 18.
			int cell = bulletYs[bullet] / 18 * GameScreen.layerW[GameScreen.rowLayout[missionIndex]] + bulletXs[bullet] / 18;
			if (blockMap[cell] == 1) {
				explodeBullet(bullet);
				return true;
			}
		}
		int[] box = GameScreen.getPieceBox(bulletAnims[bullet], bulletAnimFrames[bullet], 0, bulletXs[bullet], bulletYs[bullet], bulletFlipped[bullet] ? 1 : 0);
		for (int k = 0; k < activeSprites.length; k++) {
			// XOR of the three flags selects sprites on the other side from the bullet's owner;
			// frameSet 4 sprites can always be hit.
			if ((!(activeSprites[k].kind == 0 ^ activeSprites[k].kind == 10 ^ bulletFromEnemy[bullet]) || activeSprites[k].frameSet == 4)
					&& activeSprites[k].active) {
				int dy = GameScreen.abs(bulletYs[bullet] - activeSprites[k].posY);
				// activeSprites is sorted by Y, so once a unit is more than 25 pixels below the
				// bullet, no later unit can be within reach.
				if (dy > 25 && bulletYs[bullet] < activeSprites[k].posY) {
					return false;
				}
				if (dy < 25 && rectsOverlap(box[0], box[1], box[2], box[3], activeSprites[k].boundLeft, activeSprites[k].boundTop,
						activeSprites[k].boundRight, activeSprites[k].boundBottom)) {
					activeSprites[k].addHealth(hitDamages[bulletTypes[bullet]]);
					if (activeSprites[k].kind == 0) {
						updateHealthBar();
					} else if (activeSprites[k].kind == 20) {
						// A kind 20 unit that is hit gets its flip flags set from the shot's
						// direction: true for directions 0 to 5, which head up or to the right.
						activeSprites[k].flip[0] = bulletDirections[bullet] < 6;
						activeSprites[k].flip[2] = activeSprites[k].flip[0];
					}
					explodeBullet(bullet);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compass angle in degrees from a unit to the player, with 0 up, increasing clockwise, and y
	 * growing downwards. Example: dx 10 and dy -10 give a tangent of 32768 and angleIndex 45;
	 * since dy is negative and dx positive, the result is 45. dx and dy both 0 give 180.
	 */
	private static int angleOf(int dx, int dy) {
		if (dx == 0) {
			if (dy >= 0) {
				return 180;
			}
			return 0;
		}
		if (dy == 0) {
			if (dx >= 0) {
				return 90;
			}
			return 270;
		}
		byte angle = angleIndex(GameScreen.abs((dx << 15) / dy));
		if (dy < 0) {
			if (dx > 0) {
				return angle;
			}
			return 360 - angle;
		}
		if (dx > 0) {
			return 180 - angle;
		}
		return 180 + angle;
	}

	/**
	 * Picks the highest weight by scanning indexes 0 to 20 with a strict comparison. On a tie the
	 * lowest index wins, and stay (16) wins only when no weight is above 0.
	 */
	private static void chooseAiAction(Creature sprite) {
		short winner = 16;
		for (short k = 0; k < 21; k++) {
			if (directionWeights[k] > directionWeights[winner]) {
				winner = k;
			}
		}
		if (winner == 16) {
			sprite.setCommand((byte) -1, sprite.dir);
		} else if (winner == 0) {
			sprite.setCommand((byte) 1, (byte) 0);
		} else if (winner == 1) {
			sprite.setCommand((byte) 1, (byte) 3);
		} else if (winner == 2) {
			sprite.setCommand((byte) 1, (byte) 6);
		} else if (winner == 3) {
			sprite.setCommand((byte) 1, (byte) 9);
		} else {
			// Aim directions 4-15 map to turret facings 0-11
			byte facing = (byte) (winner - 4);
			byte action;
			// A different facing is reached by turning, and the XOR picks the shorter way round
			// the 12 facings. Example: from 1 to 11, 1 > 11 is false and the gap of 10 exceeds 6,
			// so action 4 turns counter-clockwise through 0. Kind 20 units, and turrets already on
			// target, fire straight away.
			if (sprite.facing != facing && sprite.kind != 20) {
				if (sprite.facing > facing ^ GameScreen.abs(facing - sprite.facing) > 6) {
					action = 4;
				} else {
					action = 3;
				}
			} else {
				action = 2;
			}
			sprite.setCommand(action, facing);
		}
	}

	/**
	 * Loads one map's layers. It computes the size in pixels, takes the ground layer by reference
	 * and makes private copies of the object layer, then sets GameScreen's object arrays to null.
	 * For maps 0 to 6 it also builds the block flags, and the camera limits come last.
	 */
	private static void loadMap(byte mission) {
		GameScreen.clearCache();
		GameScreen.loadMissionData(GameScreen.rowLayout[mission], true);
		mapWidthPx = 18 * GameScreen.layerW[GameScreen.rowLayout[mission]];
		mapHeightPx = 18 * GameScreen.layerH[GameScreen.rowLayout[mission]];
		int layerLen = GameScreen.layerW[GameScreen.rowLayout[mission]] * GameScreen.layerH[GameScreen.rowLayout[mission]];
		groundCells = GameScreen.runValue[GameScreen.rowOffsetB[mission]];
		groundKinds = GameScreen.runCount[GameScreen.rowOffsetB[mission]];
		groundIds = GameScreen.runX[GameScreen.rowOffsetB[mission]];
		// The object layer is copied because spawned units are removed from it
		objectCells = new byte[GameScreen.runValue[GameScreen.rowOffsetA[mission]].length];
		System.arraycopy(GameScreen.runValue[GameScreen.rowOffsetA[mission]], 0, objectCells, 0, objectCells.length);
		GameScreen.runValue[GameScreen.rowOffsetA[mission]] = null;
		objectKinds = new byte[GameScreen.runCount[GameScreen.rowOffsetA[mission]].length];
		System.arraycopy(GameScreen.runCount[GameScreen.rowOffsetA[mission]], 0, objectKinds, 0, objectKinds.length);
		GameScreen.runCount[GameScreen.rowOffsetA[mission]] = null;
		objectIds = new short[GameScreen.runX[GameScreen.rowOffsetA[mission]].length];
		System.arraycopy(GameScreen.runX[GameScreen.rowOffsetA[mission]], 0, objectIds, 0, objectIds.length);
		GameScreen.runX[GameScreen.rowOffsetA[mission]] = null;
		blockMap = new byte[layerLen];
		// Ground tiles of kind 0 with ids 80 to 83, 32 or 33 are marked 2, replacing the bitmap
		// value.
		if (mission < 7) {
			for (int k = 0; k < layerLen; k++) {
				blockMap[k] = GameScreen.rowBitmaps[GameScreen.rowLeft[mission]][k];
				byte tile;
				if ((tile = groundCells[k]) > 0 && groundKinds[tile] == 0
						&& (groundIds[tile] >= 80 && groundIds[tile] <= 83 || groundIds[tile] == 32 || groundIds[tile] == 33)) {
					blockMap[k] = 2;
				}
			}
			GameScreen.rowBitmaps[GameScreen.rowLeft[mission]] = null;
		}
		maxCameraX = mapWidthPx - 240;
		maxCameraY = mapHeightPx - 240;
	}

	/* The first pass counts the units per group, the second creates them */
	private static void spawnUnits(byte mission) {
		short unitY = 0;
		activeSprites = null;
		// Both passes scan cells in the same row-by-row order, so spriteIdx matches between them.
		// Because rows run top to bottom, activeSprites also starts out sorted by Y.
		for (byte pass = 0; pass < 2; pass++) {
			int rowStart = 0;
			playerCount = 0;
			reserveCount = 0;
			tankCount = 0;
			escortCount = 0;
			guardCount = 0;
			convoyCount = 0;
			commanderCount = 0;
			squadCount = 0;
			short spriteIdx = 0;
			for (short row = 0; row < GameScreen.layerH[GameScreen.rowLayout[mission]]; row++) {
				if (pass == 1) {
					unitY = (short) (9 + row * 18);
				}
				for (short col = 0; col < GameScreen.layerW[GameScreen.rowLayout[mission]]; col++) {
					byte cell;
					// Only object ids 66 to 117 are units. A unit's centre sits at 9 + 18 * cell
					// on each axis.
					if ((cell = objectCells[rowStart + col]) > -1 && objectIds[cell] >= 66 && objectIds[cell] <= 117) {
						short unitX = (short) (9 + col * 18);
						switch (objectIds[cell]) {
							case 66:
							case 67:
							case 68:
								if (pass == 1) {
									activeSprites[spriteIdx] = sprites[playerStart + playerCount] = new Creature(spriteIdx, (byte) 50, unitX, unitY, 0, objectIds[cell] - 67);
								}
								playerCount++;
								break;
							case 69:
							case 70:
							case 71:
								if (pass == 1) {
									activeSprites[spriteIdx] = sprites[playerStart + playerCount] = new Creature(spriteIdx, (byte) 51, unitX, unitY, 0, objectIds[cell] - 70);
								}
								playerCount++;
								break;
							case 72:
								if (pass == 1) {
									activeSprites[spriteIdx] = sprites[playerStart + playerCount] = new Creature(spriteIdx, (byte) 52, unitX, unitY, 0, -1);
								}
								focusIndex = (short) (playerStart + playerCount);
								playerCount++;
								break;
							case 73:
							case 74:
							case 75:
							case 76:
								if (pass == 1) {
									// Each block of four ids gives facings 0, 3, 6 and 9: id 75
									// makes (75 - 73) * 3 = 6.
									activeSprites[spriteIdx] = sprites[reserveStart + reserveCount] = new Creature(spriteIdx, (byte) 30, unitX, unitY, (objectIds[cell] - 73) * 3, -1);
								}
								reserveCount++;
								break;
							case 77:
							case 78:
							case 79:
							case 80:
								if (pass == 1) {
									activeSprites[spriteIdx] = sprites[squadStart + squadCount] = new Creature(spriteIdx, (byte) 10, unitX, unitY, (objectIds[cell] - 77) * 3, -1);
								}
								squadCount++;
								break;
							case 81:
							case 82:
							case 83:
							case 84:
								if (pass == 1) {
									// The player tile is not counted, because squadStart = 1
									// reserves slot 0 for it. The array sizes add up only when the
									// map holds exactly one player tile.
									activeSprites[spriteIdx] = sprites[0] = new Creature(spriteIdx, (byte) 0, unitX, unitY, (objectIds[cell] - 81) * 3, -1);
								}
								break;
							case 85:
							case 86:
							case 87:
							case 88:
								if (pass == 1) {
									activeSprites[spriteIdx] = sprites[tankStart + tankCount] = new Creature(spriteIdx, (byte) 20, unitX, unitY, (objectIds[cell] - 85) * 3, -1);
								}
								tankCount++;
								break;
							case 89:
							case 90:
							case 91:
							case 92:
							case 93:
							case 94:
							case 95:
							case 96:
							case 97:
							case 98:
							case 99:
							case 100:
								if (pass == 1) {
									// Each block of twelve ids encodes a facing and a variant: id
									// 95 gives 6 / 3 * 3 = 6 and 6 % 3 - 1 = -1.
									activeSprites[spriteIdx] = sprites[convoyStart + convoyCount] = new Creature(spriteIdx, (byte) 11, unitX, unitY,
											(objectIds[cell] - 89) / 3 * 3, (objectIds[cell] - 89) % 3 - 1);
								}
								convoyCount++;
								break;
							case 101:
							case 102:
							case 103:
							case 104:
							case 105:
							case 106:
							case 107:
							case 108:
							case 109:
							case 110:
							case 111:
							case 112:
								if (pass == 1) {
									activeSprites[spriteIdx] = sprites[guardStart + guardCount] = new Creature(spriteIdx, (byte) 12, unitX, unitY,
											(objectIds[cell] - 101) / 3 * 3, (objectIds[cell] - 101) % 3 - 1);
								}
								guardCount++;
								break;
							case 113:
							case 114:
							case 115:
							case 116:
								if (pass == 1) {
									activeSprites[spriteIdx] = sprites[escortStart + escortCount] = new Creature(spriteIdx, (byte) 13, unitX, unitY,
											(objectIds[cell] - 113) / 3 * 3, (objectIds[cell] - 113) % 3 - 1);
								}
								escortCount++;
								break;
							case 117:
								if (pass == 1) {
									// The commander faces 3 on map 8 and 9 elsewhere. This reads
									// missionIndex, which setState has already set to the map
									// being built.
									activeSprites[spriteIdx] = sprites[commanderIndex + commanderCount] = new Creature(spriteIdx, (byte) 14, unitX, unitY, missionIndex == 8 ? 3 : 9, -1);
								}
								commanderCount++;
								break;
							default:
								break;
						}
						spriteIdx++;
						// Clear the unit from the object layer
						if (pass == 1) {
							objectCells[rowStart + col] = -1;
						}
					}
				}
				rowStart += GameScreen.layerW[GameScreen.rowLayout[mission]];
			}
			// After the counting pass, the arrays are sized to the unit total and the groups are
			// laid out one after another.
			if (pass == 0) {
				activeSprites = new Creature[spriteIdx];
				sprites = new Creature[spriteIdx];
				squadStart = 1;
				tankStart = squadStart + squadCount;
				convoyStart = tankStart + tankCount;
				guardStart = convoyStart + convoyCount;
				escortStart = guardStart + guardCount;
				commanderIndex = escortStart + escortCount;
				reserveStart = commanderIndex + commanderCount;
				playerStart = reserveStart + reserveCount;
			}
		}
	}

	private static void advanceTick() {
		// Saturating frame counter. At 32767 it drops back to 500 instead of going negative, so
		// every 'tick > n' threshold used by the states stays true.
		tick = tick < 32767 ? (short) (tick + 1) : (short) 500;
	}

	/**
	 * Switches the slot to its blast animation. A bullet type with no blast animation frees the
	 * slot at once and deals no splash damage.
	 */
	private void explodeBullet(int bullet) {
		// Switch the projectile to its explosion animation
		bulletAnims[bullet] = GameScreen.blastAnims[bulletTypes[bullet]];
		bulletExploding[bullet] = true;
		bulletFlipped[bullet] = false;
		if (bulletAnims[bullet] >= 0) {
			bulletAnimFrames[bullet] = 0;
			bulletAnimTimers[bullet] = -1;
		} else {
			bulletTypes[bullet] = -1;
		}
		// Only type 1 blasts deal splash damage, play sound 4 and vibrate.
		if (bulletTypes[bullet] == 1) {
			splashDamage(bullet, 35, 19);
			GameScreen.playSound((byte) 4, false, GameScreen.missionPriority);
			Settings.vibrate();
		}
	}

	/**
	 * Goes to scene 3 and, unless leaving mission select or the difficulty menu, plays track 0.
	 */
	private void exitToTitle() {
		onKeyReleased(-9999);
		if (state != MISSION_SELECT && state != DIFFICULTY) {
			GameScreen.musicPriority = -1;
			GameScreen.playSound((byte) 0, false, GameScreen.missionPriority);
		}
		owner.setScene((byte) 3);
	}

	/* An aircraft that crosses the screen now and then */
	private static void updateFlyingSprite() {
		byte countdown;
		// While flying, the plane moves 6 pixels along one axis and 3 along the other each frame
		// until it is 10 pixels out of view, then waits 30 frames. When idle with the countdown at
		// 0, a roll from 0 to 31 starts a flight in direction 0 to 3, a one-in-eight chance; a
		// higher roll becomes the next countdown.
		if (planeActive) {
			if (planeDir == 0) {
				planeX += 6;
				planeY -= 3;
				planeActive = planeX <= 250 + cameraX;
			} else if (planeDir == 1) {
				planeX += 3;
				planeY += 6;
				planeActive = planeY <= 250 + cameraY;
			} else if (planeDir == 2) {
				planeX -= 3;
				planeY += 6;
				planeActive = planeY <= 250 + cameraY;
			} else if (planeDir == 3) {
				planeX -= 6;
				planeY -= 3;
				planeActive = planeX >= -10 + cameraX;
			}
			if (planeActive) {
				return;
			}
			// Wait before the next flight
			countdown = 30;
		} else {
			if (planeDir == 0) {
				planeDir = (byte) RandomSource.nextInt(32);
				if (planeDir < 4) {
					if (planeDir == 0) {
						planeX = cameraX - 10;
						planeY = cameraY + 230;
						planeAnim = 2;
					} else if (planeDir == 1) {
						planeX = cameraX + 10;
						planeY = cameraY - 10;
						planeAnim = 3;
					} else if (planeDir == 2) {
						planeX = cameraX + 230;
						planeY = cameraY - 10;
						planeAnim = 3;
					} else if (planeDir == 3) {
						planeX = cameraX + 250;
						planeY = cameraY + 230;
						planeAnim = 2;
					}
					planeActive = true;
					return;
				}
				return;
			}
			countdown = (byte) (planeDir - 1);
		}
		planeDir = countdown;
	}

	/**
	 * Draws the current state, or only the loading bar while loadStepsLeft is 0 or more.
	 */
	@Override
	public final void paint(Graphics g) {
		if (loadStepsLeft >= 0) {
			// Loading bar
			g.resetClip();
			penY = 240 - GameScreen.frameH[1] - 16 >> 1;
			g.setColor(0);
			g.fillRect(0, penY, 240, GameScreen.frameH[1] + 15);
			penY += 2;
			GameScreen.smallFont.drawString(g, 120, penY, "Loading...", (byte) 1);
			penY += GameScreen.frameH[1] + 2;
			g.resetClip();
			g.setColor(16777215);
			g.drawRect(69, penY, 101, 3);
			g.setColor(8159026);
			// Bar fill in pixels out of 100. Example: with 90 items and 45 left it is (90 - 45) *
			// 100 / 90 = 50.
			g.fillRect(70, penY + 1, (GameScreen.resourceCounts[missionIndex] - loadStepsLeft) * 100 / GameScreen.resourceCounts[missionIndex], 2);
			return;
		}
		switch (state) {
			case LOAD_MISSION:
				return;
			case BRIEFING:
				drawBriefing(g);
				return;
			case TARGET_PREVIEW:
			case HINT:
				drawBackground(g);
				// Target frames are drawn only once the camera has arrived. Unit targets are drawn
				// before the sprites, and area targets after them so that they stay visible.
				if (cameraX == previewTargetX && cameraY == previewTargetY) {
					g.resetClip();
					switch (missionIndex) {
						case 1:
							drawTargetFrame(g, sprites[focusIndex].boundLeft - 6, sprites[focusIndex].boundTop - 6,
									sprites[focusIndex].boundRight - sprites[focusIndex].boundLeft + 12,
									sprites[focusIndex].boundBottom - sprites[focusIndex].boundTop + 12, true);
							break;
						case 3:
							drawTargetFrame(g, sprites[squadStart].boundLeft - 6, sprites[squadStart].boundTop - 6,
									sprites[squadStart].boundRight - sprites[squadStart].boundLeft + 12,
									sprites[squadStart].boundBottom - sprites[squadStart].boundTop + 12, true);
							break;
						case 4:
							drawTargetFrame(g, sprites[escortStart].boundLeft - 6, sprites[escortStart].boundTop - 6,
									sprites[escortStart].boundRight - sprites[escortStart].boundLeft + 12,
									sprites[escortStart].boundBottom - sprites[escortStart].boundTop + 12, true);
							break;
						case 5:
							if (sprites[escortStart].health > 0) {
								drawTargetFrame(g, sprites[escortStart].boundLeft - 6, sprites[escortStart].boundTop - 6,
										sprites[escortStart].boundRight - sprites[escortStart].boundLeft + 12,
										sprites[escortStart].boundBottom - sprites[escortStart].boundTop + 12, true);
							}
							if (sprites[escortStart + 1].health > 0) {
								drawTargetFrame(g, sprites[escortStart + 1].boundLeft - 6, sprites[escortStart + 1].boundTop - 6,
										sprites[escortStart + 1].boundRight - sprites[escortStart + 1].boundLeft + 12,
										sprites[escortStart + 1].boundBottom - sprites[escortStart + 1].boundTop + 12, true);
							}
							break;
						case 6:
							drawTargetFrame(g, sprites[commanderIndex].boundLeft - 6, sprites[commanderIndex].boundTop - 6,
									sprites[commanderIndex].boundRight - sprites[commanderIndex].boundLeft + 12,
									sprites[commanderIndex].boundBottom - sprites[commanderIndex].boundTop + 12, true);
							break;
						default:
							break;
					}
				}
				drawSprites(g);
				drawEffects(g);
				drawBullets(g);
				drawFlyingSprite(g);
				if (cameraX == previewTargetX && cameraY == previewTargetY) {
					g.resetClip();
					switch (missionIndex) {
						case 0:
							drawTargetFrame(g, 0, 126, 54, 126, false);
							break;
						case 2:
							drawTargetFrame(g, 720, 828, 90, 90, false);
							break;
						case 3:
							drawTargetFrame(g, 810, 36, 72, 144, false);
							break;
						default:
							break;
					}
					g.setColor(2559499);
					g.fillRect(0, 228, 240, 12);
					penY = 230;
					GameScreen.smallFont.drawString(g, 120, penY, waitForScene ? hintTexts[missionIndex] : "Destroy it.", (byte) 1);
					g.resetClip();
					// penX is just to the right of the centred caption: 240 - (240 - w) / 2 + 4,
					// so a 100-pixel caption puts it at 174. The arrow is pulled back inside the
					// screen if it would overflow.
					penX = 240 - (240 - GameScreen.smallFont.stringWidth(hintTexts[missionIndex]) >> 1) + 4;
					if (penX + GameScreen.frameW[439] > 240) {
						g.drawImage(439, 239 - GameScreen.frameW[439], penY + 3 + tick % 6 / 2);
						return;
					}
					g.drawImage(439, penX, penY + 1 + tick % 6 / 2);
					return;
				}
				break;
			case DIALOGUE:
				drawBackground(g);
				drawSprites(g);
				drawEffects(g);
				drawBullets(g);
				drawFlyingSprite(g);
				drawDialogue(g);
				return;
			case BATTLE:
				drawBackground(g);
				drawSprites(g);
				drawEffects(g);
				drawBullets(g);
				drawFlyingSprite(g);
				drawHealthBar(g);
				drawPowerBar(g);
				return;
			case MISSION_COMPLETED:
				drawBackground(g);
				drawSprites(g);
				drawBullets(g);
				drawFlyingSprite(g);
				drawHealthBar(g);
				drawPowerBar(g);
				if (tick > 10) {
					drawMissionComplete(g);
					return;
				}
				break;
			case SCORE:
				drawScore(g);
				return;
			case MISSION_FAILED:
				drawBackground(g);
				drawSprites(g);
				drawBullets(g);
				drawFlyingSprite(g);
				drawHealthBar(g);
				drawPowerBar(g);
				drawMissionFailed(g);
				return;
			case PAUSE:
				if (tick == 0) {
					drawBackground(g);
					drawSprites(g);
					drawEffects(g);
					drawBullets(g);
					drawHealthBar(g);
					drawPowerBar(g);
				}
				drawPauseMenu(g);
				return;
			case CREDITS:
				drawBackground(g);
				drawSprites(g);
				drawFlyingSprite(g);
				drawCredits(g);
				return;
			case SETTINGS:
				drawSettings(g);
				return;
			case MISSION_SELECT:
				drawMissionSelect(g);
				return;
			case NAME_INPUT:
				drawNameEntry(g);
				return;
			case PROLOGUE:
				drawPrologue(g);
				return;
			case INTERLUDE:
				drawInterlude(g);
				return;
			case EPILOGUE:
				drawEpilogue(g);
				return;
			case DIFFICULTY:
				drawDifficulty(g);
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the objective screen: the header, the side images, the sweeping scanner image and the
	 * objective rows from cursor on, with a scroll bar when the rows overflow.
	 */
	private static void drawBriefing(Graphics g) {
		g.setColor(7764272);
		g.fillRect(0, 0, 240, 240);
		drawHeader(g, GameScreen.menuFont, "", (byte) 1, (byte) 1, tick);
		g.drawImage(463, 2, 6);
		g.drawImage(462, 198, 6);
		g.drawImage(459, 49, 13);
		g.setColor(10795264);
		g.drawRect(134, 13, 57, 26);
		if (showArrow) {
			g.drawImage(465, 137, 31);
		}
		g.drawImageRegion(460, 135 + hudShakeY, 14, 10, 19, -hudShakeY, 0);
		g.resetClip();
		drawScrollBar(g, cursor, lineCount, topLines.length);
		penY = GameScreen.frameH[466] + 4;
		GameScreen.menuFont.drawString(g, 120, penY, new StringBuffer().append("MISSION ").append(missionIndex + 1).toString(), (byte) 1);
		penY += GameScreen.frameH[3] + 4;
		for (int k = cursor; k < topLines.length && k < cursor + lineCount; k++) {
			GameScreen.smallFont.drawString(g, GameScreen.frameW[439] + 2, penY, topLines[k]);
			penY += GameScreen.frameH[1] + 2;
		}
	}

	/**
	 * Guide text goes in the upper box beside image 462 and hero text in the lower box beside
	 * image 463, each cut to lineCount rows. A box stays up until new text replaces it. The arrow
	 * bounces between 0 and 3 pixels, holding each position for two frames.
	 */
	private static void drawDialogue(Graphics g) {
		g.resetClip();
		if (topLines != null) {
			g.drawImage(462, 8, 38);
			g.setColor(9472);
			g.fillRect(51, 40, 180, 32);
			g.setColor(328965);
			g.drawRect(51, 40, 180, 32);
			for (int k = 0; k < GameScreen.min(topLines.length, lineCount); k++) {
				GameScreen.smallFont.drawString(g, 54, 43 + (GameScreen.frameH[1] * k + k), topLines[k]);
			}
		}
		g.resetClip();
		if (bottomLines != null) {
			g.drawImage(463, 191, 166);
			g.setColor(9472);
			g.fillRect(8, 168, 180, 32);
			g.setColor(328965);
			g.drawRect(8, 168, 180, 32);
			for (int k = 0; k < GameScreen.min(bottomLines.length, lineCount); k++) {
				GameScreen.smallFont.drawString(g, 11, 171 + (GameScreen.frameH[1] * k + k), bottomLines[k]);
			}
		}
		g.resetClip();
		// Bouncing arrow next to the current speaker
		int bounce = (tick & 6) >> 1;
		if (isGuideSpeaker) {
			g.drawImage(439, GameScreen.topArrowX, GameScreen.topArrowY + bounce);
		} else {
			g.drawImage(439, GameScreen.bottomArrowX, GameScreen.bottomArrowY + bounce);
		}
	}

	/**
	 * Draws the banner centred on y 120 from image 449 above and a transformed copy of it below,
	 * with the label images on top.
	 */
	private static void drawMissionComplete(Graphics g) {
		if (tick > 10) {
			g.resetClip();
			g.drawImage(449, 240 - GameScreen.frameW[449] >> 1, 120 - GameScreen.frameH[449]);
			g.drawSpriteTransformed(449, 240 - GameScreen.frameW[449] >> 1, 120, 2);
			g.drawImage(450, 240 - GameScreen.frameW[450] >> 1, 120 - GameScreen.frameH[450] - 3);
			g.drawImage(448, 240 - GameScreen.frameW[448] >> 1, 123);
		}
	}

	/**
	 * The failure title shows at once, the panel unrolls from frame 20, and the two choices appear
	 * after frame 25, which is when runDefeat starts taking input.
	 */
	private void drawMissionFailed(Graphics g) {
		g.resetClip();
		g.setColor(0);
		g.fillRect(0, 30, 240, GameScreen.frameH[3] + 4);
		GameScreen.menuFont.drawString(g, 120, 32, "MISSION FAILED", (byte) 1);
		if (tick > 20) {
			drawMenuPanel(g, false);
		}
		if (tick > 25) {
			penY = GameScreen.topRowY + GameScreen.frameH[451] + 4 + GameScreen.menuFont.getHeight();
			g.resetClip();
			if (cursor == 0) {
				g.drawImage(441, GameScreen.rowIconX, penY + 2);
				GameScreen.highlightFont.drawString(g, GameScreen.rowTextX, penY, menuItems[1]);
				g.resetClip();
				// The second choice sits two rows further down.
				penY += GameScreen.menuFont.getHeight() + 2 << 1;
				g.drawImage(440, GameScreen.rowIconX, penY + 2);
				GameScreen.dimFont.drawString(g, GameScreen.rowTextX, penY, menuItems[4]);
			} else {
				g.drawImage(440, GameScreen.rowIconX, penY + 2);
				GameScreen.dimFont.drawString(g, GameScreen.rowTextX, penY, menuItems[1]);
				g.resetClip();
				penY += GameScreen.menuFont.getHeight() + 2 << 1;
				g.drawImage(441, GameScreen.rowIconX, penY + 2);
				GameScreen.highlightFont.drawString(g, GameScreen.rowTextX, penY, menuItems[4]);
			}
		}
	}

	/**
	 * Lays out the score screen: item icons with their counts in two columns, then the kill,
	 * health and time bonuses right-aligned, then the total.
	 */
	private void drawScore(Graphics g) {
		g.setColor(2896396);
		g.fillRect(0, 0, 240, 240);
		drawHeader(g, GameScreen.menuFont, new StringBuffer().append("MISSION 0").append(missionIndex + 1).toString(), (byte) 1, (byte) 0, tick);
		penY = GameScreen.frameH[466] + 2;
		GameScreen.smallFont.drawString(g, 15, penY, "Score:");
		penY += GameScreen.frameH[1] + 3;
		// Kill counts are laid out in two columns
		boolean leftColumn = true;
		if (bonusCoins > 0) {
			g.drawImage(357, 15, penY);
			GameScreen.smallFont.drawString(g, 40, penY, new StringBuffer().append("x ").append(bonusCoins).toString());
			leftColumn = false;
		}
		if (bonusMedals > 0) {
			g.drawImage(469, leftColumn ? 15 : 75, penY);
			GameScreen.smallFont.drawString(g, leftColumn ? 40 : 100, penY, new StringBuffer().append("x ").append(bonusMedals).toString());
			leftColumn = !leftColumn;
			// A row is finished after each right-column icon. Coins, when present, always take the
			// left column first.
			if (leftColumn) {
				penY += 20;
			}
		}
		if (bonusShields > 0) {
			g.drawImage(472, leftColumn ? 15 : 75, penY);
			GameScreen.smallFont.drawString(g, leftColumn ? 40 : 100, penY, new StringBuffer().append("x ").append(bonusShields).toString());
			leftColumn = !leftColumn;
			if (leftColumn) {
				penY += 20;
			}
		}
		if (bonusHearts > 0) {
			g.drawImage(468, leftColumn ? 15 : 75, penY);
			GameScreen.smallFont.drawString(g, leftColumn ? 40 : 100, penY, new StringBuffer().append("x ").append(bonusHearts).toString());
			leftColumn = !leftColumn;
			if (leftColumn) {
				penY += 20;
			}
		}
		if (bonusBombs > 0) {
			g.drawImage(471, leftColumn ? 15 : 75, penY);
			GameScreen.smallFont.drawString(g, leftColumn ? 40 : 100, penY, new StringBuffer().append("x ").append(bonusBombs).toString());
			leftColumn = !leftColumn;
			if (leftColumn) {
				penY += 20;
			}
		}
		if (bonusKeys > 0) {
			g.drawImage(470, leftColumn ? 15 : 75, penY);
			GameScreen.smallFont.drawString(g, leftColumn ? 40 : 100, penY, new StringBuffer().append("x ").append(bonusKeys).toString());
			leftColumn = !leftColumn;
			if (leftColumn) {
				penY += 20;
			}
		}
		g.setColor(16777215);
		penX = 225;
		// A half-filled last row still takes its 20 pixels.
		penY += leftColumn ? 0 : 20;
		penY += 3;
		GameScreen.smallFont.drawString(g, penX, penY, new StringBuffer().append("+").append(killBonus).toString(), (byte) 2);
		penY += GameScreen.frameH[1] + 3;
		GameScreen.smallFont.drawString(g, 15, penY, new StringBuffer().append("Health: ").append(sprites[0].health * 100 / Creature.maxHealth).append("%").toString());
		GameScreen.smallFont.drawString(g, penX, penY, new StringBuffer().append("+").append(damageBonus).toString(), (byte) 2);
		penY += GameScreen.frameH[1] + 3;
		GameScreen.smallFont.drawString(g, 15, penY,
				new StringBuffer().append("Time Used: ").append(elapsedTicks / 6 / 60).append(":").append(elapsedTicks / 6 % 60).toString());
		GameScreen.smallFont.drawString(g, penX, penY, new StringBuffer().append("+").append(timeBonus).toString(), (byte) 2);
		penY = 240 - GameScreen.frameH[1] - GameScreen.frameH[454] - 10;
		GameScreen.smallFont.drawString(g, 15, penY, "Total Scores:");
		GameScreen.smallFont.drawString(g, 225, penY, Integer.toString(score), (byte) 2);
	}

	/**
	 * Draws the five letters 9 pixels apart from x 95, with the score below. The letter at cursor
	 * disappears one frame in four.
	 */
	private void drawNameEntry(Graphics g) {
		g.setColor(2896396);
		g.fillRect(0, 0, 240, 240);
		drawHeader(g, GameScreen.menuFont, new StringBuffer().append("MISSION ").append(missionIndex + 1).toString(), (byte) 1, (byte) 0, tick);
		penY = GameScreen.frameH[466] + 2;
		GameScreen.smallFont.drawString(g, 120, penY, "Your Name: ", (byte) 1);
		penY = 120;
		penX = 95;
		for (int k = 0; k < 5; k++) {
			// The letter under the cursor blinks
			if (tick % 4 != 0 || cursor != k) {
				GameScreen.smallFont.drawString(g, penX, penY,
						new StringBuffer().append("").append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(nameLetters[k])).toString());
				g.resetClip();
				g.setColor(16777215);
				g.drawLine(penX - 1, penY + GameScreen.smallFont.getHeight(), penX + 5, penY + GameScreen.smallFont.getHeight());
			}
			penX += 9;
		}
		penY = 180;
		GameScreen.smallFont.drawString(g, 120, penY, new StringBuffer().append("Score:        ").append(score).toString(), (byte) 1);
	}

	/**
	 * Phase 0 scrolls the story between black bars 24 pixels high. Later phases draw the scene
	 * with a 12-pixel top bar and a 44-pixel bottom bar plus that phase's subtitle, and phase 14
	 * grows the bars until they meet.
	 */
	private void drawPrologue(Graphics g) {
		if (subPhase == 0) {
			// Scrolling story text
			g.resetClip();
			g.setColor(0);
			g.fillRect(0, 0, 240, 240);
			penY = 216 - tick * 10 / 10;
			for (int k = 0; k < topLines.length; k++) {
				// Rows above y 12 are skipped and drawing stops past y 216, so only rows on screen
				// are drawn.
				if (penY + GameScreen.frameH[1] > 12) {
					GameScreen.smallFont.drawString(g, 120, penY, topLines[k], (byte) 1);
				}
				penY += GameScreen.frameH[1] + 2;
				if (penY > 216) {
					break;
				}
			}
			g.resetClip();
			g.setColor(0);
			g.fillRect(0, 0, 240, 24);
			g.fillRect(0, 216, 240, 24);
		} else {
			drawBackground(g);
			drawSprites(g);
			drawBullets(g);
			g.resetClip();
			g.setColor(0);
			g.fillRect(0, 0, 240, 12);
			g.fillRect(0, 196, 240, 44);
			switch (subPhase) {
				case 1:
					drawSubtitle(g, 463, topLines);
					break;
				case 2:
					drawSubtitle(g, 463, topLines);
					break;
				case 3:
					drawSubtitle(g, 462, topLines);
					break;
				case 4:
					drawSubtitle(g, 462, topLines);
					break;
				case 10:
					drawSubtitle(g, 464, topLines);
					break;
				case 13:
					drawSubtitle(g, 463, topLines);
					break;
				case 14:
					g.fillRect(0, 12, 240, tick << 1);
					g.fillRect(0, 196 - tick * 2, 240, tick << 1);
					break;
				default:
					break;
			}
		}
		drawPrompts(g);
	}

	/**
	 * Uses the same letterbox layout as the prologue, with subtitles in phases 3 and 4 and closing
	 * bars in phase 6.
	 */
	private void drawInterlude(Graphics g) {
		drawBackground(g);
		drawSprites(g);
		drawBullets(g);
		g.resetClip();
		g.setColor(0);
		g.fillRect(0, 0, 240, 12);
		g.fillRect(0, 196, 240, 44);
		switch (subPhase) {
			case 3:
				drawSubtitle(g, 463, topLines);
				break;
			case 4:
				drawSubtitle(g, 462, topLines);
				break;
			case 6:
				g.fillRect(0, 12, 240, tick << 1);
				g.fillRect(0, 196 - tick * 2, 240, tick << 1);
				break;
			default:
				break;
		}
		drawPrompts(g);
	}

	/**
	 * Phases 0 to 3 draw the scene. Phase 4 scrolls the closing text at 0.6 pixels per frame below
	 * a title image and clips it at y 229.
	 */
	private void drawEpilogue(Graphics g) {
		if (subPhase < 4) {
			drawBackground(g);
			drawSprites(g);
			drawBullets(g);
			g.resetClip();
			g.setColor(0);
			g.fillRect(0, 0, 240, 12);
			g.fillRect(0, 196, 240, 44);
		}
		switch (subPhase) {
			case 1:
			case 2:
				drawSubtitle(g, 462, topLines);
				break;
			case 3:
				g.fillRect(0, 12, 240, tick << 1);
				g.fillRect(0, 196 - tick * 2, 240, tick << 1);
				break;
			case 4:
				g.resetClip();
				g.setColor(0);
				g.fillRect(0, 0, 240, 240);
				penY = 229 - tick * 6 / 10;
				for (int k = 0; k < topLines.length; k++) {
					if (penY + GameScreen.smallFont.getHeight() > 11 + GameScreen.frameH[6]) {
						GameScreen.smallFont.drawString(g, 120, penY, topLines[k], (byte) 1);
					}
					penY += GameScreen.smallFont.getHeight() + 2;
					if (penY > 229) {
						break;
					}
				}
				g.resetClip();
				g.fillRect(0, 0, 240, 11 + GameScreen.frameH[6]);
				g.drawImage(6, 240 - GameScreen.frameW[6] >> 1, 11);
				g.fillRect(0, 229, 240, 11);
				break;
			default:
				break;
		}
		drawPrompts(g);
	}

	/**
	 * Draws the portrait at the left of the bottom bar and the wrapped lines beside it, starting
	 * at y 199.
	 */
	private static void drawSubtitle(Graphics g, int portrait, String[] lines) {
		g.drawImage(portrait, 3, 199);
		penY = 199;
		for (int k = 0; k < lines.length; k++) {
			GameScreen.smallFont.drawString(g, 46, penY, lines[k]);
			penY += GameScreen.frameH[1] + 2;
		}
	}

	/**
	 * Shows the skip hint while skipAllowed is set, and the continue banner while a paused
	 * cutscene waits for fire.
	 */
	private static void drawPrompts(Graphics g) {
		if (skipAllowed) {
			GameScreen.smallFont.drawString(g, 120, 2, "Press '0' to Skip", (byte) 1);
		}
		if (dialogPending) {
			g.setColor(2559499);
			g.resetClip();
			g.fillRect(0, 113, 240, 12);
			GameScreen.smallFont.drawString(g, 120, 115, "Press 5 Key To Continue", (byte) 1);
		}
	}

	/**
	 * Redraws the battle under the panel. The items appear once the 5-frame unroll is over, with
	 * the cursor row in the highlight font.
	 */
	private void drawPauseMenu(Graphics g) {
		drawBackground(g);
		drawSprites(g);
		drawEffects(g);
		drawBullets(g);
		drawHealthBar(g);
		drawPowerBar(g);
		drawMenuPanel(g, true);
		GameScreen.menuFont.drawString(g, GameScreen.centerOffset, GameScreen.topTextY, "Paused");
		if (tick >= 5) {
			penY = GameScreen.topRowY + GameScreen.frameH[451] + 2;
			for (int k = 0; k < menuItems.length; k++) {
				g.resetClip();
				FontRenderer font;
				if (k == cursor) {
					g.drawImage(441, GameScreen.rowIconX, penY + 2);
					font = GameScreen.highlightFont;
				} else {
					g.drawImage(440, GameScreen.rowIconX, penY + 2);
					font = GameScreen.dimFont;
				}
				font.drawString(g, GameScreen.rowTextX, penY, menuItems[k]);
				penY += GameScreen.frameH[3] + 2;
			}
		}
	}

	/* Pulsing frame around a target area given in map coordinates */
	private static void drawTargetFrame(Graphics g, int x, int y, int width, int height, boolean isUnit) {
		// inset runs from 9 down to 1 as tick grows, so the three nested rectangles close in on
		// the target and restart every 9 frames: tick 0 gives 9 and tick 8 gives 1. The first
		// rectangle uses a different colour from the other two, and units and areas use different
		// colour pairs.
		int inset = 9 - tick % 9;
		g.resetClip();
		for (int k = 0; k < 3; k++) {
			if (k == 0) {
				g.setColor(isUnit ? 6291456 : 24576);
			} else {
				g.setColor(isUnit ? 16715792 : 1113872);
			}
			g.drawRect(x + inset + k - cameraX, y + inset + k - cameraY, width - (k + inset) * 2, height - (k + inset) * 2);
		}
	}

	private static void drawCredits(Graphics g) {
		// slide reaches 235 at tick 20, since 240 * 20 / 20 - 5 = 235. In phase 1 the heading
		// comes in from the right (360 - slide ends at 125) and the names from the left, and phase
		// 3 sends them out the other way. Phase 4 closes black bars 1.5 pixels per frame until
		// they cover the screen at frame 80.
		int slide = 240 * tick / 20 - 5;
		switch (subPhase) {
			case 0:
				return;
			case 1:
				penY = 240 - topLines.length * (GameScreen.frameH[3] + 2) - 3 >> 1;
				penX = 360 - slide;
				GameScreen.dimFont.drawString(g, penX, penY, topLines[0], (byte) 1);
				penY += GameScreen.frameH[3] + 5;
				penX = 120 - (240 - slide);
				for (int k = 1; k < topLines.length; k++) {
					GameScreen.dimFont.drawString(g, penX, penY, topLines[k], (byte) 1);
					penY += GameScreen.frameH[3] + 2;
				}
				return;
			case 2:
				penY = 240 - topLines.length * (GameScreen.frameH[3] + 2) - 3 >> 1;
				GameScreen.highlightFont.drawString(g, 120, penY, topLines[0], (byte) 1);
				penY += GameScreen.frameH[3] + 5;
				for (int k = 1; k < topLines.length; k++) {
					GameScreen.menuFont.drawString(g, 120, penY, topLines[k], (byte) 1);
					penY += GameScreen.frameH[3] + 2;
				}
				return;
			case 3:
				penY = 240 - topLines.length * (GameScreen.frameH[3] + 2) - 3 >> 1;
				penX = 120 - slide;
				GameScreen.dimFont.drawString(g, penX, penY, topLines[0], (byte) 1);
				penY += GameScreen.frameH[3] + 5;
				penX = 120 + slide;
				for (int k = 1; k < topLines.length; k++) {
					GameScreen.dimFont.drawString(g, penX, penY, topLines[k], (byte) 1);
					penY += GameScreen.frameH[3] + 2;
				}
				return;
			case 4:
				g.resetClip();
				g.setColor(0);
				penY = tick * 240 / 20 >> 3;
				g.fillRect(0, 0, 240, penY);
				g.fillRect(0, 240 - penY, 240, penY);
				penY = 240 - topLines.length * (GameScreen.dimFont.getHeight() + 2) - 3 >> 1;
				GameScreen.highlightFont.drawString(g, 120, penY, topLines[0], (byte) 1);
				penY += GameScreen.dimFont.getHeight() + 5;
				for (int k = 1; k < topLines.length; k++) {
					GameScreen.menuFont.drawString(g, 120, penY, topLines[k], (byte) 1);
					penY += GameScreen.dimFont.getHeight() + 2;
				}
				return;
			case 5:
				g.resetClip();
				g.setColor(0);
				g.fillRect(0, 0, 240, 240);
				penY = 240 - topLines.length * (GameScreen.frameH[3] + 2) - 3 >> 1;
				GameScreen.highlightFont.drawString(g, 120, penY, topLines[0], (byte) 1);
				penY += GameScreen.frameH[3] + 5;
				for (int k = 1; k < topLines.length; k++) {
					GameScreen.menuFont.drawString(g, 120, penY, topLines[k], (byte) 1);
					penY += GameScreen.frameH[3] + 2;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the two settings rows, the selected one in the highlight font with its On/Off label.
	 */
	private void drawSettings(Graphics g) {
		drawBackground(g);
		drawSprites(g);
		drawEffects(g);
		drawBullets(g);
		drawHealthBar(g);
		drawPowerBar(g);
		drawMenuPanel(g, true);
		g.resetClip();
		penY = GameScreen.topRowY + GameScreen.frameH[451] + GameScreen.frameH[3] + 4;
		if (cursor == 0) {
			g.drawImage(441, GameScreen.rowIconX, penY + 2);
			GameScreen.highlightFont.drawString(g, GameScreen.rowTextX, penY, "Sound");
			GameScreen.highlightFont.drawString(g, GameScreen.rowValueX, penY, soundLabel);
			penY += (GameScreen.frameH[3] + 2) * 2;
			g.drawImage(440, GameScreen.rowIconX, penY + 2);
			GameScreen.dimFont.drawString(g, GameScreen.rowTextX, penY, "Vibration");
			GameScreen.dimFont.drawString(g, GameScreen.rowValueX, penY, vibrationLabel);
		} else {
			g.drawImage(440, GameScreen.rowIconX, penY + 2);
			GameScreen.dimFont.drawString(g, GameScreen.rowTextX, penY, "Sound");
			GameScreen.dimFont.drawString(g, GameScreen.rowValueX, penY, soundLabel);
			penY += (GameScreen.frameH[3] + 2) * 2;
			g.drawImage(441, GameScreen.rowIconX, penY + 2);
			GameScreen.highlightFont.drawString(g, GameScreen.rowTextX, penY, "Vibration");
			GameScreen.highlightFont.drawString(g, GameScreen.rowValueX, penY, vibrationLabel);
		}
	}

	/**
	 * Shows a window of lineCount titles centred on cursor and clamped to the seven missions; with
	 * lineCount 4 and cursor 5 the window covers 3 to 6. Image 4 is drawn under missions already
	 * passed and bounces under the highest unlocked one.
	 */
	private static void drawMissionSelect(Graphics g) {
		g.resetClip();
		g.fillRect(0, 0, 240, 240);
		penY = GameScreen.frameH[466] + 4;
		for (int k = GameScreen.min(7 - lineCount, GameScreen.max(0, cursor - lineCount / 2)); k < GameScreen.min(7, GameScreen.max(0, cursor - lineCount / 2) + lineCount); k++) {
			// Highlight the cursor; missions not reached yet are dimmed
			(k == cursor ? GameScreen.highlightFont : k > missionIndex ? GameScreen.dimFont : GameScreen.menuFont).drawString(g, 120, penY, missionTitles[k], (byte) 1);
			penY += GameScreen.frameH[3] + 2;
			if (k < 6) {
				if (k < missionIndex) {
					g.drawSpriteTransformed(4, 240 - GameScreen.frameW[4] >> 1, penY, 2);
				} else if (k == missionIndex) {
					g.drawSpriteTransformed(4, 240 - GameScreen.frameW[4] >> 1, penY - (tick & 2) + 2, 2);
				}
			}
			penY += GameScreen.frameH[4] + 4;
		}
		drawHeader(g, GameScreen.menuFont, "Load Game", (byte) 1, (byte) 1, tick);
	}

	/**
	 * Draws the difficulty list on a fully unrolled panel, shifted 20 pixels down from the pause
	 * layout.
	 */
	private static void drawDifficulty(Graphics g) {
		g.setColor(2896396);
		g.fillRect(0, 0, 240, 240);
		drawHeader(g, GameScreen.menuFont, "Difficulty", (byte) 1, (byte) 1, tick);
		g.resetClip();
		g.drawImage(451, GameScreen.centerX, GameScreen.topRowY + 20);
		g.setColor(2559499);
		g.fillRect(GameScreen.centerX, GameScreen.lowerRowY + 20, GameScreen.frameW[451], GameScreen.rowStep);
		g.drawLine(GameScreen.centerX + 1, GameScreen.bottomY + 20, GameScreen.centerX + GameScreen.frameW[451] - 1, GameScreen.bottomY + 20);
		g.drawLine(GameScreen.centerX + 2, GameScreen.bottomY + 1 + 20, GameScreen.centerX + GameScreen.frameW[451] - 2, GameScreen.bottomY + 1 + 20);
		penY = GameScreen.topRowY + GameScreen.frameH[451] + 2 + 20;
		for (int k = 0; k < menuSize; k++) {
			g.resetClip();
			FontRenderer font;
			if (k == menuCursor) {
				g.drawImage(441, GameScreen.rowIconX, penY + 2);
				font = GameScreen.highlightFont;
			} else {
				g.drawImage(440, GameScreen.rowIconX, penY + 2);
				font = GameScreen.dimFont;
			}
			font.drawString(g, GameScreen.rowTextX, penY, difficultyNames[k]);
			penY += GameScreen.frameH[3] + 2;
		}
	}

	private static void drawMenuPanel(Graphics g, boolean withBack) {
		g.resetClip();
		g.drawImage(451, GameScreen.centerX, GameScreen.topRowY);
		g.setColor(2559499);
		// The pause panel unrolls over ticks 0 to 4 and the failure panel over ticks 20 to 24,
		// growing by a fifth of rowStep per frame.
		if (state == PAUSE && tick < 5 || state == MISSION_FAILED && tick < 25) {
			// The panel is still unrolling
			g.fillRect(GameScreen.centerX, GameScreen.lowerRowY, GameScreen.frameW[451], GameScreen.rowStep / 5 * (withBack ? tick : tick - 20));
			return;
		}
		g.fillRect(GameScreen.centerX, GameScreen.lowerRowY, GameScreen.frameW[451], GameScreen.rowStep);
		g.drawLine(GameScreen.centerX + 1, GameScreen.bottomY, GameScreen.centerX + GameScreen.frameW[451] - 1, GameScreen.bottomY);
		g.drawLine(GameScreen.centerX + 2, GameScreen.bottomY + 1, GameScreen.centerX + GameScreen.frameW[451] - 2, GameScreen.bottomY + 1);
		g.fillRect(0, 228, 240, 12);
		GameScreen.smallFont.drawString(g, 3, 230, "Select");
		if (withBack) {
			GameScreen.smallFont.drawString(g, 237, 230, "Back", (byte) 2);
		}
	}

	/* Title bar and the soft key bar, which slide in as the frame count grows */
	public static void drawHeader(Graphics g, FontRenderer font, String title, byte leftKey, byte rightKey, short frame) {
		g.resetClip();
		g.drawImage(466, 0, 0);
		font.drawString(g, 120, 21, title, (byte) 1);
		g.resetClip();
		g.setColor(0);
		penY = 240 - GameScreen.frameH[454];
		g.fillRect(0, penY - 1, 240, GameScreen.frameH[454] + 1);
		// The left bar's x is min(0, frame * 4 - width), so the bar is in place once frame * 4
		// reaches its width. The right bar mirrors it.
		penX = GameScreen.min(0, (frame << 2) - GameScreen.frameW[454]);
		g.drawImage(454, penX, penY);
		if (leftKey == 1) {
			g.drawImage(457, penX + (GameScreen.restWidth - GameScreen.frameW[457]) / 2, penY + 3);
		} else if (leftKey == 2) {
			g.drawImage(458, penX + (GameScreen.restWidth - GameScreen.frameW[458]) / 2, penY + 3);
		}
		penX = 240 - GameScreen.min(GameScreen.frameW[454], frame << 2);
		g.drawSpriteTransformed(454, penX, penY, 1);
		if (rightKey == 1) {
			g.drawImage(455, penX + GameScreen.quarterWidth + (GameScreen.restWidth - GameScreen.frameW[455]) / 2, penY + 3);
		} else if (rightKey == 2) {
			g.drawImage(456, penX + GameScreen.quarterWidth + (GameScreen.restWidth - GameScreen.frameW[456]) / 2, penY + 3);
		}
	}

	/**
	 * Draws a track and arrows only when the total rows exceed the visible ones. The up arrow
	 * shows when first is past 0, and the down arrow while rows remain below.
	 */
	public static void drawScrollBar(Graphics g, int first, byte visible, int total) {
		g.resetClip();
		if (total > visible) {
			g.setColor(9935156);
			g.fillRect(240 - GameScreen.frameW[439] - 1, GameScreen.frameH[466], GameScreen.frameW[439] + 1, 240 - GameScreen.frameH[466] - 1 - GameScreen.frameH[454]);
			if (first != 0) {
				g.drawSpriteTransformed(439, 240 - GameScreen.frameW[439], GameScreen.frameH[466] + 1, 2);
			}
			if (first < total - visible) {
				g.drawImage(439, 240 - GameScreen.frameW[439], 240 - GameScreen.frameH[454] - GameScreen.frameH[439] - 2);
			}
		}
	}

	/**
	 * Draws the repeating backdrop, then the ground tiles in view: up to 16 columns and rows from
	 * the top-left cell, since 240 pixels span just over 13 cells.
	 */
	private static void drawBackground(Graphics g) {
		viewStartX = viewTileX;
		viewStartY = viewTileY;
		viewEndX = GameScreen.min(14 + viewStartX + 2, GameScreen.layerW[GameScreen.rowLayout[missionIndex]]);
		viewEndY = GameScreen.min(14 + viewStartY + 2, GameScreen.layerH[GameScreen.rowLayout[missionIndex]]);
		rowOffset = viewStartY * GameScreen.layerW[GameScreen.rowLayout[missionIndex]];
		// Repeating backdrop
		penX = -(drawX % 36);
		int startY = -(drawY % 36);
		g.resetClip();
		while (penX < 240) {
			for (penY = startY; penY < 240; penY += GameScreen.frameH[166]) {
				g.drawImage(GameScreen.backdropImages[missionIndex], penX, penY);
			}
			penX += GameScreen.frameW[166];
		}
		// Tiles are drawn from the corner of the cell, so the partial cell at the top-left starts
		// off screen by the camera's remainder mod 18.
		int originX = viewStartX * 18 - drawX;
		penY = viewStartY * 18 - drawY;
		g.resetClip();
		for (int row = viewStartY; row < viewEndY; row++) {
			penX = originX;
			for (int col = viewStartX; col < viewEndX; col++) {
				byte tile;
				if ((tile = groundCells[rowOffset + col]) > -1) {
					if (groundKinds[tile] == 0) {
						g.drawImage(groundIds[tile], penX, penY);
					} else if (groundKinds[tile] == 3) {
						GameScreen.drawStage(g, groundIds[tile], penX, penY, 0);
						g.resetClip();
					}
				}
				penX += 18;
			}
			penY += 18;
			rowOffset += GameScreen.layerW[GameScreen.rowLayout[missionIndex]];
		}
	}

	/* Draws the object layer row by row, interleaved with the sprites sorted by Y */
	private static void drawSprites(Graphics g) {
		// Units in state 8, except kind 30, are drawn first, under everything else.
		for (int k = 0; k < activeSprites.length; k++) {
			if (activeSprites[k].state == 8 && activeSprites[k].kind != 30) {
				activeSprites[k].draw(g, drawX, drawY);
			}
		}
		viewStartX = viewTileX;
		viewStartY = viewTileY;
		// Object rows run 5 cells past the view, rather than the 2 used for ground, so objects
		// anchored just off screen are still drawn.
		viewEndX = GameScreen.min(14 + viewStartX + 5, GameScreen.layerW[GameScreen.rowLayout[missionIndex]]);
		viewEndY = GameScreen.min(14 + viewStartY + 5, GameScreen.layerH[GameScreen.rowLayout[missionIndex]]);
		rowOffset = viewStartY * GameScreen.layerW[GameScreen.rowLayout[missionIndex]];
		penY = viewStartY * 18 - drawY;
		int originX = viewStartX * 18 - drawX;
		int nextSprite = 0;
		for (int row = viewStartY; row < viewEndY; row++) {
			penX = originX;
			// Before each row's objects, the units whose Y lies above that row's top are drawn, so
			// objects in lower rows cover them. This relies on activeSprites being sorted by Y.
			for (int k = nextSprite; k < activeSprites.length && activeSprites[k].posY - drawY < penY; k++) {
				if (activeSprites[k].state != 8 || activeSprites[k].kind == 30) {
					g.resetClip();
					activeSprites[k].draw(g, drawX, drawY);
				}
				nextSprite++;
			}
			for (int col = viewStartX; col < viewEndX; col++) {
				byte tile;
				if ((tile = objectCells[rowOffset + col]) > -1) {
					g.resetClip();
					if (objectKinds[tile] == 9) {
						int objX = penX + GameScreen.seqDx[objectIds[tile]];
						int objY = penY + GameScreen.seqDy[objectIds[tile]];
						if (objX <= 240 && objY <= 240) {
							if (GameScreen.seqSprite[objectIds[tile]] == 0) {
								g.drawImage(GameScreen.seqFrame[objectIds[tile]], objX, objY);
							} else if (GameScreen.seqSprite[objectIds[tile]] == 3) {
								GameScreen.drawStage(g, GameScreen.seqFrame[objectIds[tile]], objX, objY, 0);
							}
						}
					} else {
						g.drawImage(objectIds[tile], penX, penY);
					}
				}
				penX += 18;
			}
			penY += 18;
			rowOffset += GameScreen.layerW[GameScreen.rowLayout[missionIndex]];
		}
		// Units below the last drawn row are drawn last.
		for (int k = nextSprite; k < activeSprites.length; k++) {
			activeSprites[k].draw(g, drawX, drawY);
		}
	}

	private static void drawEffects(Graphics g) {
		for (int k = 0; k < effectTypes.length; k++) {
			if (effectTypes[k] >= 0 && effectVisible[k]) {
				GameScreen.drawPieces(g, GameScreen.pickupAnims[effectTypes[k]], effectFrames[k], effectXs[k] - cameraX, effectYs[k] - cameraY, 0);
			}
		}
	}

	private static void drawBullets(Graphics g) {
		for (int k = 0; k < bulletTypes.length; k++) {
			if (bulletTypes[k] >= 0 && bulletAnims[k] >= 0) {
				GameScreen.drawPieces(g, bulletAnims[k], bulletAnimFrames[k], bulletXs[k] - drawX, bulletYs[k] - drawY, bulletFlipped[k] ? 1 : 0);
			}
		}
	}

	/**
	 * Flight directions 0 and 1 use transform 2.
	 */
	private static void drawFlyingSprite(Graphics g) {
		g.resetClip();
		if (planeActive) {
			GameScreen.drawStage(g, planeAnim, planeX - drawX, planeY - drawY, planeDir < 2 ? 2 : 0);
		}
	}

	/**
	 * Both HUD bars blink by drawing only on even flash counts, which are counted down once per
	 * paint.
	 */
	private void drawHealthBar(Graphics g) {
		g.resetClip();
		g.drawImage(445, 0, hudSlide);
		if (weaponLevel == 1) {
			g.drawImage(446, 23, 2);
		} else if (weaponLevel >= 2) {
			g.drawImage(447, 23, 2);
		}
		if (healthFlash > 0) {
			healthFlash--;
		}
		if ((healthFlash & 1) == 0) {
			g.drawImageRegion(444, 61, 4 + hudSlide, healthBarWidth, GameScreen.frameH[444], 0, 0);
		}
	}

	private static void drawPowerBar(Graphics g) {
		g.resetClip();
		g.drawImage(442, GameScreen.menuX, GameScreen.menuY - hudSlide);
		if (reloadFlash > 0) {
			reloadFlash--;
		}
		if ((reloadFlash & 1) == 0) {
			g.drawImageRegion(443, GameScreen.menuTextX, GameScreen.menuBottom - hudSlide, reloadBarWidth, GameScreen.frameH[443], 0, 0);
		}
	}

	/**
	 * Maps key codes to flags: small codes for directions and actions, and digit character codes.
	 * '2', '4', '6' and '8' move, '5' fires, '0' is the special weapon, and '1'/'3' and '7'/'9'
	 * turn. Presses are not queued: one that comes within 100 ms of the last accepted press is
	 * dropped.
	 */
	public final void onKeyPressed(int keyCode) {
		if (System.currentTimeMillis() >= nextKeyTime) {
			switch (keyCode) {
				case 1:
				case 50:
					keyUp = true;
					break;
				case 2:
				case 52:
					keyLeft = true;
					break;
				case 5:
				case 54:
					keyRight = true;
					break;
				case 6:
				case 56:
					keyDown = true;
					break;
				case 20:
				case 53:
					keyFire = true;
					break;
				case 21:
					keyOk = true;
					break;
				case 22:
					keyBack = true;
					break;
				case 48:
					keySpecial = true;
					break;
				case 49:
					keyTurnLeft = true;
					break;
				case 51:
					keyTurnRight = true;
					break;
				case 55:
					keyTurnLeftAlt = true;
					break;
				case 57:
					keyTurnRightAlt = true;
					break;
				default:
					break;
			}
			nextKeyTime = 100L + System.currentTimeMillis();
		}
	}

	/**
	 * The codes -9999 and -9998 clear every flag and are used throughout this class to consume
	 * input. Any other code clears only its matching flag.
	 */
	public final void onKeyReleased(int keyCode) {
		switch (keyCode) {
			case -9999:
			case -9998:
				keyUp = false;
				keyDown = false;
				keyLeft = false;
				keyRight = false;
				keyFire = false;
				keyOk = false;
				keyBack = false;
				keyTurnLeft = false;
				keyTurnRight = false;
				keySpecial = false;
				keyTurnLeftAlt = false;
				keyTurnRightAlt = false;
				return;
			case 1:
			case 50:
				keyUp = false;
				return;
			case 2:
			case 52:
				keyLeft = false;
				return;
			case 5:
			case 54:
				keyRight = false;
				return;
			case 6:
			case 56:
				keyDown = false;
				return;
			case 20:
			case 53:
				keyFire = false;
				return;
			case 21:
				keyOk = false;
				return;
			case 22:
				keyBack = false;
				return;
			case 48:
				keySpecial = false;
				break;
			case 49:
				keyTurnLeft = false;
				return;
			case 51:
				keyTurnRight = false;
				return;
			case 55:
				keyTurnLeftAlt = false;
				return;
			case 57:
				keyTurnRightAlt = false;
				return;
			default:
				break;
		}
	}

	/**
	 * Edges are inclusive, so boxes that only touch still overlap: [0, 10] and [10, 20] share x
	 * 10. On each axis the test checks whether any edge of one box lies within the other.
	 */
	public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
		boolean overlapX = false;
		boolean overlapY = false;
		if (left1 >= left2 && left1 <= right2 || right1 >= left2 && right1 <= right2 || left2 >= left1 && left2 <= right1 || right2 >= left1 && right2 <= right1) {
			overlapX = true;
		}
		if (top1 >= top2 && top1 <= bottom2 || bottom1 >= top2 && bottom1 <= bottom2 || top2 >= top1 && top2 <= bottom1 || bottom2 >= top1 && bottom2 <= bottom1) {
			overlapY = true;
		}
		if (overlapX && overlapY) {
			return true;
		}
		return false;
	}

	/**
	 * Fills the lowest free slot, and the shot is dropped when all 20 are busy. Directions above 6
	 * are drawn flipped. Types 0 and 1 pick an animation per direction, and types 2 to 5 use fixed
	 * ones.
	 */
	public static void spawnBullet(byte type, int x, int y, short direction, boolean fromEnemy) {
		for (int k = 0; k < bulletTypes.length; k++) {
			if (bulletTypes[k] < 0) {
				bulletTypes[k] = type;
				bulletXs[k] = x;
				bulletYs[k] = y;
				bulletDirections[k] = direction;
				bulletFlipped[k] = direction > 6;
				bulletFromEnemy[k] = fromEnemy;
				bulletExploding[k] = false;
				switch (type) {
					case 0:
						bulletAnims[k] = GameScreen.iconFrames10[direction];
						break;
					case 1:
						bulletAnims[k] = GameScreen.iconFrames11[direction];
						break;
					case 2:
						bulletAnims[k] = 42;
						break;
					case 3:
						bulletAnims[k] = 43;
						break;
					case 4:
						bulletAnims[k] = 44;
						break;
					case 5:
						bulletAnims[k] = 45;
						break;
					default:
						break;
				}
				bulletAnimFrames[k] = 0;
				bulletAnimTimers[k] = -1;
				bulletProgress[k] = 0;
				return;
			}
		}
	}

	/**
	 * Uses the same slot search over the 10 pickup slots; a pickup is dropped when every slot is
	 * taken.
	 */
	public static void spawnEffect(byte type, int x, int y) {
		for (int k = 0; k < effectTypes.length; k++) {
			if (effectTypes[k] < 0) {
				effectTypes[k] = type;
				effectXs[k] = x;
				effectYs[k] = y;
				effectFrames[k] = 0;
				effectTimers[k] = -1;
				return;
			}
		}
	}

	/* Angle in degrees (0-90) for a tangent scaled by 2^15 */
	private static byte angleIndex(int tangent) {
		// Linear search for the first degree whose tanTable entry is at least the tangent; past
		// the end of the table it returns 90.
		if (tangent == 0) {
			return 0;
		}
		for (byte k = 1; k < GameScreen.tanTable.length; k++) {
			if (tangent <= GameScreen.tanTable[k]) {
				return k;
			}
		}
		return 90;
	}

	public static int sinOf(int angle) {
		// sinOf folds the angle into one quadrant of sinTable; 360 itself falls to the last
		// branch and reads sinTable[0].
		while (angle > 360) {
			angle -= 360;
		}
		while (angle < 0) {
			angle += 360;
		}
		if (angle < 90) {
			return GameScreen.sinTable[angle];
		}
		if (angle < 180) {
			return GameScreen.sinTable[180 - angle];
		}
		if (angle < 270) {
			return -GameScreen.sinTable[angle - 180];
		}
		return -GameScreen.sinTable[360 - angle];
	}
}
