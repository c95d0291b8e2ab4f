/**
 * Runs one mission of a top-down tank game as a frame-driven state machine: update() advances the
 * current state, paint() draws it, and setState() does each state's setup whenever nextState
 * differs from state. Mission resources are loaded a batch per frame, tracked by loadStepsLeft and
 * nextResource; while that count is zero or more, paint draws a progress bar instead of the scene.
 * During play (state 4) key flags drive the player's unit, enemies pick commands through
 * directionScores and chooseAction, and bullets and pickups live in fixed-size parallel arrays in
 * which a negative type marks a free slot. All game data is static, so units, sortedEntities, the
 * camera and the key flags are shared with other classes, and the public fireBullet and
 * spawnPickup let other code add bullets and pickups.
 */
public final class MissionScreen implements AppController {
	/**
	 * Pixel width handed to wrapText for the briefing text; setState sets it to 114 for state 1.
	 */
	public static short wrapWidth;
	/**
	 * Wrapped text for the current screen; setState clears it to null first, and the settings
	 * state reuses its two entries as the On and Off labels.
	 */
	public static String[] textLines;
	/**
	 * One-element holder for the name string that the name-entry state rebuilds every frame.
	 */
	public static String[] nameText;
	/**
	 * Shared cursor whose meaning depends on the state: first visible line in the briefing, menu
	 * item in the failed, pause and settings menus, letter index in name entry, and enemy kind (0
	 * to 4) during the score tally.
	 */
	public static int selection;
	/**
	 * Number of briefing lines shown at once; it also limits how far the briefing can scroll.
	 */
	public static byte visibleLines;
	/**
	 * Health bar pixels per health point in 10-bit fixed point, so updateHealth gets the width as
	 * scale * health >> 10; with a 40 pixel sprite and maxHealth 100 the scale is 40960 / 100 =
	 * 409, and health 50 gives 409 * 50 >> 10 = 19 pixels.
	 */
	public static int healthBarScale = (GameMain.spriteWidths[55] << 10) / Actor.maxHealth;
	/**
	 * Reload bar sprite width in 4-bit fixed point; updateReload divides it by the weapon's reload
	 * delay to get pixels per timer step.
	 */
	public static final int reloadBarScale = GameMain.spriteWidths[54] << 4;
	/**
	 * Output buffer of GameMain.advanceFrame: entry 0 holds the new frame and entry 1 the new
	 * frame timer; every caller shares it, so each reads it back right after its own call.
	 */
	public static final byte[] animState = new byte[2];
	/**
	 * Set by setState for the intro; paint uses it to refresh the whole screen once when the
	 * camera first reaches the intro target.
	 */
	public static boolean introFirstFrame;
	private GameMain gameHost;
	/**
	 * Passed to loadStage only by the first prepareMap call, then cleared.
	 */
	public static boolean firstLoad = true;
	/**
	 * Frames spent in the current state; setState resets it, and many states use it for delays,
	 * blinking and sliding tabs.
	 */
	public static int ticks;
	/**
	 * While set, update does nothing until fire is pressed, then clears the flag and all keys so
	 * that press is not used again.
	 */
	public static boolean waitForFire;
	/**
	 * Above zero, resources are still loading; zero, loading is done and a short pause runs; -1,
	 * no loading, which is when the states' own logic and drawing run.
	 */
	public static int loadStepsLeft;
	/**
	 * First resource number not loaded yet, so loading resumes where the previous frame stopped.
	 */
	public static short nextResource;
	/**
	 * setState assigns state last, so while a state's setup runs, state still holds the previous
	 * one.
	 */
	public static byte state;
	public static byte nextState;
	/**
	 * Step of the score tally, from 0 to 4; see updateTally.
	 */
	public static byte tallyStep;
	/**
	 * Maps an object-layer tile number to an object code; codes 34 to 78 spawn entities and other
	 * codes are drawn as map objects.
	 */
	public static byte[] tileObjects;
	/**
	 * One byte per map cell, indexed row * width + column; a value above zero stops bullets.
	 */
	public static byte[] collisionMap;
	/**
	 * Map size in pixels, 16 per cell, set by prepareMap; bullets outside it are removed.
	 */
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Index of the current mission, 0 to 4, used to index the per-mission tables.
	 */
	public static byte mission;
	/**
	 * Mission that reset() starts from when the host is in state 1.
	 */
	public static byte startMission;
	public static short score;
	public static short timeBonus;
	/**
	 * Per-mission time allowance in seconds; the time bonus is the unused part, with elapsedTicks
	 * / 6 taken as seconds.
	 */
	public static final short[] timeLimits = {120, 600, 720, 720, 900};
	public static short healthBonus;
	public static short killScore;
	public static short targetScore;
	/**
	 * Score scaling in 4-bit fixed point: each bonus is multiplied by it and shifted right by 4,
	 * so 8 halves every bonus.
	 */
	public static int scoreMultiplier = 8;
	public static int elapsedTicks;
	/**
	 * Kills per enemy kind, read by the tally and the tally screen; the tally reads them through
	 * selection.
	 */
	public static final byte[] killCounts = new byte[5];
	/**
	 * Points per kill for each kind before scaling; 3 kills of kind 1 give 3 * 10 * 8 >> 4 = 15
	 * points.
	 */
	public static final short[] killValues = {5, 10, 10, 50, 250};
	/**
	 * Each letter of the entered name as an index into the 27-character alphabet string, where 26
	 * is the space.
	 */
	public static byte[] nameLetters = new byte[5];
	public static int reloadBarWidth;
	/**
	 * Frames left before the special command can be used again; the play state only accepts
	 * keySpecial when it is zero.
	 */
	public static short reloadTimer;
	/**
	 * Set to 4 when the reload timer reaches zero; drawWeaponHud counts it down and hides the bar
	 * on odd values, so the bar blinks.
	 */
	public static byte reloadFlash;
	/**
	 * Weapon upgrade level from 0 to 2, raised by pickups of type 1; it picks the reload delay and
	 * the HUD icons.
	 */
	public static byte weaponLevel;
	public static int healthBarWidth;
	// units are grouped by kind; each group starts at its *Start index
	public static Actor[] units;
	/**
	 * units[0] is the player; the groups follow in the order allies, light, medium, heavy, boss,
	 * turrets, structures, and each start is the previous start plus the previous count, as
	 * spawnEntities computes them.
	 */
	public static int allyStart;
	public static byte allyCount;
	public static int lightStart;
	public static byte lightCount;
	public static int mediumStart;
	public static byte mediumCount;
	public static int heavyStart;
	public static byte heavyCount;
	public static int bossStart;
	public static byte bossCount;
	public static int turretStart;
	public static byte turretCount;
	public static int structureStart;
	public static byte structureCount;
	/**
	 * Ten pickup slots in parallel arrays; a negative type marks a free slot, type 0 restores
	 * health and type 1 raises the weapon level.
	 */
	public static final short[] pickupType = new short[10];
	public static final short[] pickupX = new short[10];
	public static final short[] pickupY = new short[10];
	public static final byte[] pickupFrame = new byte[10];
	public static final byte[] pickupFrameTimer = new byte[10];
	/**
	 * Whether the pickup lies inside the 128 pixel view widened by 10 pixels on each side; only
	 * visible pickups are drawn or collected.
	 */
	public static final boolean[] pickupVisible = new boolean[10];
	// all entities, kept roughly sorted by y for drawing
	public static Actor[] sortedEntities;
	public static short savedX = 0;
	public static short savedY = 0;
	/**
	 * Speed of each bullet type in tenths of a direction step per frame: with speed 15 the
	 * progress goes 15, 5+15=20, 0+15... so the bullet moves one step, then two, then one, and so
	 * on.
	 */
	public static final byte[] bulletSpeeds = {40, 40, 15, 20, 20, 30};
	/**
	 * Health change per hit, indexed by bullet type; all values are negative so addHealth
	 * lowers health.
	 */
	public static final byte[] hitDamages = {-5, -10, -5, -10, -15, -10, -10};
	/**
	 * Fifteen bullet slots in parallel arrays; a negative type marks a free slot, and fireBullet
	 * takes the first free one.
	 */
	public static final byte[] bulletType = new byte[15];
	/**
	 * Which side fired the bullet; moveBullet uses it so a bullet only hits the other side
	 * (structures excepted).
	 */
	public static final boolean[] bulletFromEnemy = new boolean[15];
	public static final short[] bulletX = new short[15];
	public static final short[] bulletY = new short[15];
	/**
	 * One of 12 directions, 0 to 11; directionSteps holds an x and y step for each at index 2 *
	 * direction and 2 * direction + 1.
	 */
	public static final byte[] bulletDirection = new byte[15];
	/**
	 * Accumulated movement in tenths of a step; each full 10 moves the bullet one direction step.
	 */
	public static final byte[] bulletProgress = new byte[15];
	/**
	 * Flight sprite until the bullet hits something, then the explosion sprite set by
	 * explodeBullet.
	 */
	public static final byte[] bulletSprite = new byte[15];
	public static final byte[] bulletFrame = new byte[15];
	public static final byte[] bulletFrameTimer = new byte[15];
	public static final boolean[] bulletFlipped = new boolean[15];
	/**
	 * Once set, the bullet no longer moves and is freed when its explosion animation ends.
	 */
	public static final boolean[] bulletExploding = new boolean[15];
	/**
	 * Vertical HUD offset; set to -20 when the mission starts and raised by one each play frame,
	 * so both HUD parts slide into place over 20 frames.
	 */
	public static byte hudSlide;
	/**
	 * Countdown set to 4 on every health change; drawHealthHud hides the bar on odd values so it
	 * blinks.
	 */
	public static byte healthFlash;
	/**
	 * Flipped every frame while a shell explodes; followCamera then offsets the view by one pixel
	 * right and one up.
	 */
	public static boolean screenShake = false;
	/**
	 * Drawing offset: the camera position plus the shake offset.
	 */
	public static int viewX;
	public static int viewY;
	/**
	 * Largest camera position, the map size minus the 128 pixel screen.
	 */
	public static int maxCameraX;
	public static int maxCameraY;
	/**
	 * Camera position the intro pans to, already clamped to the map.
	 */
	public static int introTargetX;
	public static int introTargetY;
	public static int cameraX = 0;
	public static int cameraY = 0;
	/**
	 * Camera position before the intro pan, restored when the intro is left.
	 */
	public static int savedCameraX = 0;
	public static int savedCameraY = 0;
	/**
	 * Camera position in 16 pixel cells, the first cell drawTiles and drawObjects consider.
	 */
	public static int cameraTileX = 0;
	public static int cameraTileY = 0;
	/**
	 * Last move direction (0, 3, 6 or 9); followCamera keeps the view leading that way.
	 */
	public static int cameraDirection;
	/**
	 * Scratch drawing position shared by the paint routines; each routine sets it before use.
	 */
	public static int drawX = 0;
	public static int drawY = 0;
	/**
	 * Tile range and row offset shared by drawTiles and drawObjects, each of which recomputes
	 * them.
	 */
	public static int rowOffset = 0;
	public static int firstColumn = 0;
	public static int firstRow = 0;
	public static int lastColumn = 0;
	public static int lastRow = 0;
	/**
	 * Key flags set by onKeyPressed and cleared by onKeyReleased; the code -9999 clears all of
	 * them at once.
	 */
	public static boolean keyUp;
	public static boolean keyDown;
	public static boolean keyLeft;
	public static boolean keyRight;
	public static boolean keyFire;
	public static boolean keySelect;
	public static boolean keyBack;
	public static boolean keyTurnLeft;
	public static boolean keyTurnRight;
	public static boolean keySpecial;
	public static boolean keyTurnLeftAlt;
	public static boolean keyTurnRightAlt;
	/**
	 * Earliest time in milliseconds at which onKeyPressed accepts another key.
	 */
	public static long nextKeyTime;
	// weights for the 4 move directions and the turret directions of an enemy
	public static final byte[] directionScores = new byte[21];

	/**
	 * Keeps the host so the instance methods can reach its resources and change its state and
	 * scene.
	 */
	public MissionScreen(GameMain game) {
		gameHost = game;
	}

	/**
	 * Sets state to -1 so the next update always runs setState; host state 0 starts the story
	 * state 14, host state 1 starts the briefing of startMission, and any other host state keeps
	 * the current nextState.
	 */
	public final void reset() {
		state = -1;
		loadStepsLeft = -1;
		switch (GameMain.getState()) {
		case 0:
			nextState = 14;
			return;
		case 1:
			mission = startMission;
			nextState = 1;
			break;
		default:
			break;
		}
	}

	/**
	 * Switches the intro, play and intro replay states straight to the pause menu, calling update
	 * so setState runs now; keys are cleared in every case.
	 */
	public final void pause() {
		switch (nextState) {
		case 2:
		case 4:
		case 18:
			nextState = 10;
			update();
			break;
		default:
			break;
		}
		onKeyReleased(-9999);
	}

	public final void onShow() {
	}

	public final void update() {
		// setState runs before the frame's logic, so its setup, including resetting the resource
		// store, is done before anything reads it.
		if (nextState != state) {
			setState(nextState);
		}
		if (waitForFire) {
			if (!keyFire) {
				return;
			}
			waitForFire = false;
			onKeyReleased(-9999);
		}
		// Loading comes before any state logic, so no state runs while its resources are missing.
		if (loadStepsLeft > 0) {
			// load at most 20 resources per frame
			byte loaded = 0;
			// missionResources[mission] to missionResources[mission + 1] marks this mission's part
			// of resourceRanges, which holds pairs of first and last resource numbers.
			for (int i = GameMain.missionResources[0 + mission]; i < GameMain.missionResources[0 + mission + 1]; i += 2) {
				// Skips ranges whose last resource is below nextResource, as they are already
				// loaded.
				if (GameMain.resourceRanges[i + 1] >= nextResource) {
					// Starts at the later of the range start and nextResource, so a range cut
					// short by the batch limit resumes in the middle.
					for (int resource = GameMain.maxValue(GameMain.resourceRanges[i], nextResource); resource <= GameMain.resourceRanges[i + 1]; resource++) {
						// From resource 64 on, loading mode is switched off before each load.
						if (resource >= 64) {
							gameHost.getResources().setLoading(false);
						}
						gameHost.getResources().loadResource(resource);
						nextResource = (short) (resource + 1);
						loadStepsLeft--;
						// Ends the frame after 20 loads; with 45 resources loading takes three
						// frames of 20, 20 and 5.
						if (++loaded >= 20) {
							return;
						}
					}
				}
			}
		} else if (loadStepsLeft == 0) {
			gameHost.getResources().setLoading(false);
			tick();
			if (ticks > 5) {
				loadStepsLeft--;
				ticks = 0;
				return;
			}
		} else {
			switch (state) {
			// Builds a mission: prepareMap must come first as spawnEntities reads the tile tables
			// and map size it sets, and centerCamera and updateVisibility need the units it
			// creates.
			case 0: {
				elapsedTicks = 0;
				int index = killCounts.length;
				while (index-- > 0) {
					killCounts[index] = 0;
				}
				prepareMap();
				spawnEntities();
				// Frees every bullet and pickup slot left over from an earlier mission.
				for (int bullet = 0; bullet < bulletType.length; bullet++) {
					bulletType[bullet] = -1;
				}
				for (int pickup = 0; pickup < pickupType.length; pickup++) {
					pickupType[pickup] = -1;
				}
				centerCamera();
				updateVisibility();
				updateHealth();
				// Starts the reload bar full, as if no reload were running.
				reloadBarWidth = GameMain.spriteWidths[54];
				nextState = 2;
				return;
			}
			case 1:
				tick();
				if (selection > 0 && keyUp) {
					selection--;
				}
				// With 12 lines and 9 visible, selection can reach 12 - 9 + 1 = 4.
				if (selection < textLines.length - visibleLines + 1 && keyDown) {
					selection++;
				}
				if (keyBack) {
					ticks = 0;
					exitToMenu();
				}
				if (!keySelect && !keyFire) {
					return;
				}
				// Starts the HUD 20 pixels out of place so it slides in, and builds the mission in
				// state 0.
				hudSlide = -20;
				nextState = 0;
				return;
			case 2:
			case 18:
				updateIntro();
				return;
			case 4:
				// keySelect only leaves the mission once the HUD has finished sliding in.
				if (hudSlide < 0) {
					hudSlide++;
				} else if (keySelect) {
					gameHost.setState((byte) 3);
					gameHost.setScene((byte) 3);
					return;
				}
				GameMain.tickIdle();
				if (keyBack) {
					nextState = 10;
					return;
				}
				// Completion is checked before the survival test, so a goal reached on the frame
				// the player dies still counts.
				if (isMissionComplete()) {
					nextState = 6;
					return;
				}
				// Play goes on while the player lives and, in mission 2, while the first ally
				// lives too; otherwise the mission fails in state 8.
				if (units[0].health > 0 && (mission != 2 || units[allyStart].health > 0)) {
					// A new command is only given when the unit is ready; keys are tested in a
					// fixed order, so a move key wins over turning, firing and the special
					// command.
					if (units[0].ready) {
						if (keyLeft) {
							units[0].setCommand((byte) 1, (byte) 9);
							cameraDirection = 9;
						} else if (keyRight) {
							units[0].setCommand((byte) 1, (byte) 3);
							cameraDirection = 3;
						} else if (keyUp) {
							units[0].setCommand((byte) 1, (byte) 0);
							cameraDirection = 0;
						} else if (keyDown) {
							units[0].setCommand((byte) 1, (byte) 6);
							cameraDirection = 6;
						} else if (keyTurnLeft || keyTurnLeftAlt) {
							// Turning left counts the turret direction down and wraps 0 to 11;
							// turning right wraps 11 to 0.
							units[0].setCommand((byte) 4, (byte) (units[0].turretDirection == 0 ? 11 : units[0].turretDirection - 1));
						} else if (keyTurnRight || keyTurnRightAlt) {
							units[0].setCommand((byte) 3, (byte) (units[0].turretDirection == 11 ? 0 : units[0].turretDirection + 1));
						} else if (keyFire) {
							units[0].setCommand((byte) 2, units[0].turretDirection);
							// All keys are cleared after a shot, so another shot needs a new key
							// press.
							onKeyReleased(-9999);
						} else if (keySpecial && reloadTimer == 0) {
							units[0].setCommand((byte) 5, units[0].direction);
						} else {
							units[0].setCommand((byte) -1, units[0].direction);
						}
					}
					// The player moves first and the camera follows before the visibility test, so
					// units entering the new view are woken in the same frame; the enemy commands
					// are then set before the other units update.
					units[0].update();
					followCamera();
					updateVisibility();
					updateEnemies();
					// Starts at 1 because units[0], the player, was updated above.
					for (int i = 1; i < units.length; i++) {
						units[i].update();
					}
					updateBullets();
					updatePickups();
					sortEntities();
					updateReload();
					GameMain.updateTileFrames();
					tick();
					// Capped so the count never wraps to a negative value.
					if (elapsedTicks < Integer.MAX_VALUE) {
						elapsedTicks++;
					}
					return;
				}
				nextState = 8;
				return;
			// Mission accomplished: plays sound 1 on the first frame or whenever another music is
			// current, and moves to the tally after 40 frames once sound is off or music 1 is
			// current.
			case 6:
				followCamera();
				if (Settings.isSoundEnabled() && (Settings.currentMusic() != 1 || ticks == 0)) {
					GameMain.playSound((byte) 1, false, (byte) 2);
				}
				GameMain.tickIdle();
				// The player is stopped and every other ready unit that is not a structure is set
				// idle, while all of them still update so their animations run.
				units[0].setCommand((byte) -1, units[0].direction);
				for (int i = 0; i < sortedEntities.length; i++) {
					if (sortedEntities[i].kind != 0 && sortedEntities[i].frameSet != 4 && sortedEntities[i].ready) {
						sortedEntities[i].setCommand((byte) -1, units[0].direction);
					}
					sortedEntities[i].update();
				}
				// Flying bullets stay where they are; only explosions keep animating until their
				// last frame frees the slot.
				for (int bullet = 0; bullet < bulletType.length; bullet++) {
					if (bulletType[bullet] >= 0 && bulletExploding[bullet]) {
						if (GameMain.isLastFrame(bulletSprite[bullet], bulletFrame[bullet], bulletFrameTimer[bullet])) {
							bulletType[bullet] = -1;
						} else {
							GameMain.advanceFrame(bulletSprite[bullet], bulletFrame[bullet], bulletFrameTimer[bullet], false, animState);
							bulletFrame[bullet] = animState[0];
							bulletFrameTimer[bullet] = animState[1];
						}
					}
				}
				updatePickups();
				GameMain.updateTileFrames();
				tick();
				if (ticks > 40 && (!Settings.isSoundEnabled() || Settings.currentMusic() == 1)) {
					nextState = 7;
					return;
				}
				return;
			case 7:
				updateTally();
				return;
			// Mission failed: after 20 frames, once sound is off or music 2 is current, the menu
			// takes input; item 0 goes back to the briefing and item 1 leaves to the main menu.
			case 8:
				if (Settings.isSoundEnabled() && (Settings.currentMusic() != 2 || ticks == 0)) {
					GameMain.playSound((byte) 2, false, (byte) 2);
				}
				if (ticks > 20 && (!Settings.isSoundEnabled() || Settings.currentMusic() == 2)) {
					if (keyDown && selection < 1) {
						selection++;
					} else if (keyUp && selection > 0) {
						selection--;
					} else if (keySelect || keyFire) {
						if (selection == 0) {
							nextState = 1;
						} else {
							exitToMenu();
						}
					}
				}
				// Keys are cleared every frame, so each press moves the cursor by one item.
				onKeyReleased(-9999);
				followCamera();
				GameMain.tickIdle();
				for (int i = 0; i < sortedEntities.length; i++) {
					if (sortedEntities[i].kind != 0 && sortedEntities[i].frameSet != 4 && sortedEntities[i].ready) {
						sortedEntities[i].setCommand((byte) -1, units[0].direction);
					}
					sortedEntities[i].update();
				}
				for (int bullet = 0; bullet < bulletType.length; bullet++) {
					if (bulletType[bullet] >= 0 && bulletExploding[bullet]) {
						if (GameMain.isLastFrame(bulletSprite[bullet], bulletFrame[bullet], bulletFrameTimer[bullet])) {
							bulletType[bullet] = -1;
						} else {
							GameMain.advanceFrame(bulletSprite[bullet], bulletFrame[bullet], bulletFrameTimer[bullet], false, animState);
							bulletFrame[bullet] = animState[0];
							bulletFrameTimer[bullet] = animState[1];
						}
					}
				}
				updatePickups();
				GameMain.updateTileFrames();
				break;
			// Pause menu with five items; the back key resumes play at once, recentering the
			// camera first if the player is outside the 128 pixel view.
			case 10:
				if (keyDown && selection < 4) {
					selection++;
				} else if (keyUp && selection > 0) {
					selection--;
				} else {
					if (keyBack) {
						if (units[0].posX < cameraX || units[0].posY < cameraY || units[0].posX > cameraX + 128 || units[0].posY > cameraY + 128) {
							centerCamera();
						}
						nextState = 4;
						// Calls update directly so setState for state 4 runs and that frame's
						// logic follows without waiting.
						update();
						return;
					}
					if (keySelect || keyFire) {
						// Item 0 resumes, 1 restarts at the briefing, 2 replays the intro pan, 3
						// opens the settings and 4 leaves the game.
						switch (selection) {
						case 0:
							nextState = 4;
							break;
						case 1:
							nextState = 1;
							break;
						case 2:
							nextState = 18;
							break;
						case 3:
							nextState = 11;
							break;
						case 4:
							gameHost.setState((byte) 3);
							gameHost.setScene((byte) 3);
							break;
						default:
							break;
						}
					}
				}
				tick();
				onKeyReleased(-9999);
				return;
			// Settings: up and down pick sound or vibration, fire or select toggles it, and the On
			// and Off labels are rebuilt every frame from the current settings.
			case 11:
				if (keyDown) {
					selection = 1;
				} else if (keyUp) {
					selection = 0;
				} else if (keyBack) {
					nextState = 10;
				} else if (keySelect || keyFire) {
					if (selection == 0) {
						if (Settings.isSoundEnabled()) {
							Settings.setSoundEnabled(false);
						} else {
							Settings.setSoundEnabled(true);
						}
					} else if (Settings.isVibrationEnabled()) {
						Settings.setVibrationEnabled(false);
					} else {
						Settings.setVibrationEnabled(true);
					}
				}
				textLines[0] = Settings.isSoundEnabled() ? " On" : " Off";
				textLines[1] = Settings.isVibrationEnabled() ? " On" : " Off";
				onKeyReleased(-9999);
				return;
			// Name entry: the name text is rebuilt from the letters each frame; going up from A
			// (0) wraps to the space (26) and going down from the space wraps to A.
			case 13:
				tick();
				nameText[0] = "";
				for (int i = 0; i < 5; i++) {
					nameText[0] = nameText[0] + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(nameLetters[i]);
				}
				if (!keyFire && !keySelect) {
					if (keyUp) {
						if (nameLetters[selection] == 0) {
							nameLetters[selection] = 26;
						} else {
							nameLetters[selection]--;
						}
					} else if (keyDown) {
						if (nameLetters[selection] == 26) {
							nameLetters[selection] = 0;
						} else {
							nameLetters[selection]++;
						}
					} else if (keyLeft && selection > 0) {
						selection--;
					} else if (keyRight && selection + 1 < 5) {
						selection++;
					}
				} else {
					// After saving, mission 2 and mission 4 lead to their story screens and the
					// others to the next briefing, where setState advances the mission because the
					// previous state is 13.
					GameMain.saveHighScore(mission, nameText[0], score);
					if (mission == 2) {
						nextState = 15;
					} else if (mission == 4) {
						nextState = 16;
					} else {
						nextState = 1;
					}
				}
				onKeyReleased(-9999);
				return;
			// Story screens scroll in paint by ticks, so four extra ticks per frame make a held
			// key scroll them five times as fast.
			case 14:
			case 15:
			case 16:
				if (!keyDown && !keyRight && !keyFire && !keyFire) {
					break;
				}
				// holding a key scrolls the story faster
				tick();
				tick();
				tick();
				tick();
				break;
			case 17:
				break;
			default:
				// Unhandled states return without counting a tick.
				return;
			}
			// Shared tick for the cases that break out of the switch.
			tick();
		}
	}

	/**
	 * Any key ends the intro once the pan is over or the camera is more than 150 pixels from its
	 * saved position on either axis, restoring the camera and going to play from state 2 or back
	 * to the pause menu from state 18; an earlier key press is only cleared.
	 */
	private void updateIntro() {
		if (keyUp || keyDown || keyLeft || keyRight || keyFire || keySelect || keyTurnLeft || keyTurnRight || keySpecial || keyTurnLeftAlt || keyTurnRightAlt) {
			if (ticks > 0 || GameMain.absValue(cameraX - savedCameraX) > 150 || GameMain.absValue(cameraY - savedCameraY) > 150) {
				cameraX = savedCameraX;
				cameraY = savedCameraY;
				nextState = state == 2 ? (byte) 4 : (byte) 10;
				update();
				return;
			}
			onKeyReleased(-9999);
		}
		// pan the camera towards the mission target
		if (cameraX != introTargetX || cameraY != introTargetY) {
			// Each axis moves 10 pixels per frame and snaps when closer than that: from 0 to a
			// target of 35 the camera goes 10, 20, 30, 35.
			if (cameraX + 10 < introTargetX) {
				cameraX += 10;
			} else if (cameraX - 10 > introTargetX) {
				cameraX -= 10;
			} else {
				cameraX = introTargetX;
			}
			if (cameraY + 10 < introTargetY) {
				cameraY += 10;
			} else if (cameraY - 10 > introTargetY) {
				cameraY -= 10;
			} else {
				cameraY = introTargetY;
			}
			// ticks only starts counting once the camera has reached the target.
			if (ticks > 0) {
				tick();
			}
		} else {
			tick();
		}
		cameraTileX = cameraX / 16;
		cameraTileY = cameraY / 16;
		viewX = cameraX;
		viewY = cameraY;
		updateVisibility();
		GameMain.updateTileFrames();
		GameMain.tickIdle();
	}

	/**
	 * Adds up the mission score: steps 0 and 1 count kills kind by kind, step 2 the health bonus,
	 * step 3 the time bonus until fire or select is pressed, and step 4 unlocks the next mission
	 * and picks the next state.
	 */
	private void updateTally() {
		tick();
		// Fire or select during a counting step jumps the score straight to that step's target.
		if ((keySelect || keyFire) && tallyStep > 0 && tallyStep < 4) {
			score = targetScore;
		}
		// Points added on every second frame while counting; with multiplier 8 it is 10 * 8 >> 4 =
		// 5.
		int step = 10 * scoreMultiplier >> 4;
		switch (tallyStep) {
		case 0:
			// Kill points for the kind at selection: 4 kills worth 10 each give 4 * 10 * 8 >> 4 =
			// 20 added to the score.
			targetScore = (short) (score + (killCounts[selection] * killValues[selection] * scoreMultiplier >> 4));
			// Without a key the count is animated in step 1; with one the points are added at once
			// and the next kind is taken, or the health step after kind 4.
			if (!keySelect && !keyFire) {
				tallyStep = 1;
				break;
			}
			score = targetScore;
			if (selection == 4) {
				killScore = score;
				tallyStep = 2;
				break;
			}
			selection++;
			break;
		case 1:
			if (targetScore == score) {
				if (selection == 4) {
					tallyStep = 2;
					// Health bonus is the remaining health percentage scaled: 75 percent gives 75
					// * 8 >> 4 = 37 points.
					targetScore = (short) ((units[0].health * 100 / Actor.maxHealth * scoreMultiplier >> 4) + score);
					break;
				}
				tallyStep = 0;
				selection++;
				break;
			}
			if ((ticks & 1) == 1) {
				score = (short) GameMain.minValue(score + step, targetScore);
				killScore = score;
			}
			break;
		case 2:
			if (targetScore == score) {
				tallyStep = 3;
				// Time bonus is the unused seconds scaled, never below zero: with a limit of 600
				// and 1800 ticks (300 seconds) it is 300 * 8 >> 4 = 150.
				targetScore = (short) ((GameMain.maxValue(timeLimits[mission] - elapsedTicks / 6, 0) * scoreMultiplier >> 4) + score);
				break;
			}
			if ((ticks & 1) == 1) {
				score = (short) GameMain.minValue(score + step, targetScore);
				healthBonus = (short) (score - killScore);
			}
			break;
		case 3:
			if (!keySelect && !keyFire) {
				if ((ticks & 1) == 1) {
					score = (short) GameMain.minValue(score + step, targetScore);
					timeBonus = (short) (score - killScore - healthBonus);
				}
				break;
			}
			tallyStep = 4;
			break;
		case 4: {
			byte nextMission = (byte) (mission + 1);
			// GameMain.mission only ever grows here, and only up to mission 4.
			if (GameMain.mission < nextMission && nextMission < 5) {
				GameMain.mission = nextMission;
				GameMain.saveMission(nextMission);
			}
			if (GameMain.isHighScore(mission, score)) {
				nextState = 13;
			} else if (mission == 2) {
				nextState = 15;
			} else if (mission == 4) {
				nextState = 16;
			} else {
				nextState = 1;
			}
			// Calls update so the chosen state is set up in this same frame.
			update();
			return;
		}
		default:
			break;
		}
		onKeyReleased(-9999);
	}

	/**
	 * Prepares a state: resets the frame count, shake, text and keys, resets the resource store
	 * and switches loading mode on, then does the work of the new state.
	 */
	private void setState(byte newState) {
		ticks = 0;
		screenShake = false;
		textLines = null;
		nameText = null;
		onKeyReleased(-9999);
		gameHost.getResources().reset();
		gameHost.getResources().setLoading(true);
		boolean useMenuPalette = false;
		switch (newState) {
		case 0:
			score = 0;
			healthBonus = 0;
			timeBonus = 0;
			killScore = 0;
			Settings.stopMusic();
			break;
		case 1:
			// The briefing's mission depends on where it came from: the next mission after the
			// tally or name entry, mission 0 after story 14, and mission 3 after story 15.
			if (state == 7 || state == 13) {
				mission++;
			} else if (state == 14) {
				mission = 0;
			} else if (state == 15) {
				mission = 3;
			}
			wrapWidth = 114;
			visibleLines = 9;
			// Briefing text for the mission comes from menuLabels, starting at index 5.
			textLines = GameMain.fontRenderer.wrapText(GameMain.menuLabels[mission + 5].toCharArray(), wrapWidth);
			selection = 0;
			break;
		case 2:
		case 18:
			// The intro pans to the goal area in missions 0 and 2, to the first ally in mission 1,
			// to the first heavy unit in mission 3 and to the boss in mission 4.
			switch (mission) {
			case 0:
				introTargetX = 24;
				introTargetY = 144;
				break;
			case 1:
				introTargetX = units[allyStart].posX;
				introTargetY = units[allyStart].posY;
				break;
			case 2:
				introTargetX = 640;
				introTargetY = 48;
				break;
			case 3:
				introTargetX = units[heavyStart].posX;
				introTargetY = units[heavyStart].posY;
				break;
			case 4:
				introTargetX = units[bossStart].posX;
				introTargetY = units[bossStart].posY;
				break;
			default:
				break;
			}
			// Subtracting 64 centers the target on the 128 pixel screen, then the result is
			// clamped to the map: a target at 24, 144 gives x 0 and y 80 on a map tall enough.
			introTargetX = GameMain.minValue(GameMain.maxValue(0, introTargetX - 64), maxCameraX);
			introTargetY = GameMain.minValue(GameMain.maxValue(0, introTargetY - 64), maxCameraY);
			savedCameraX = cameraX;
			savedCameraY = cameraY;
			// The intro and play states reload this mission's resources through update(); the load
			// count is taken from missionResources.
			loadStepsLeft = GameMain.missionResources[6 + mission];
			nextResource = 0;
			// A fresh intro also resets the tally step.
			tallyStep = 0;
			introFirstFrame = true;
			break;
		case 4:
			healthFlash = 0;
			reloadFlash = 0;
			// Entering play also reloads the mission's resources, since the store was reset above.
			loadStepsLeft = GameMain.missionResources[6 + mission];
			nextResource = 0;
			break;
		// Tally starts from a zero score, the first step and the first enemy kind.
		case 7:
			score = 0;
			healthBonus = 0;
			timeBonus = 0;
			killScore = 0;
			tallyStep = 0;
			selection = 0;
			useMenuPalette = true;
			break;
		case 8:
			selection = 0;
			useMenuPalette = true;
			break;
		case 10:
			selection = 0;
			Settings.stopMusic();
			useMenuPalette = true;
			// Coming back from the settings, the header tabs start as if 10 frames had already
			// passed.
			if (state == 11) {
				ticks = 10;
			}
			break;
		case 11:
			selection = 0;
			textLines = new String[2];
			Settings.stopMusic();
			useMenuPalette = true;
			break;
		case 13:
			// Name entry starts with five A letters and the cursor on the first.
			nameText = new String[1];
			for (int i = 0; i < nameLetters.length; i++) {
				nameLetters[i] = 0;
			}
			selection = 0;
			break;
		case 14:
			Settings.stopMusic();
			// Story texts are wrapped to 96 pixels and scrolled by paint.
			textLines = GameMain.fontRenderer.wrapText("Ulf, \"Where are Fenrir's tanks? Everywhere is wicked-clean. Watch out for the ambush.\"\n\nIn a minute's time, one of the tanks and soldiers come out, encircling Ulf's force.\n\nSoldiers, \"We shield you from Fenrir's attack, Ulf! Goodbye!\"\n\nUlf, \"No!\"\n\nThe squad is sacrificed."
					.toCharArray(), 96);
			break;
		case 15:
			Settings.stopMusic();
			textLines = GameMain.fontRenderer.wrapText("Ulf's tank and The Allied Force successfully fled from the area.\n\nJust a second, there is a huge firepower shot from somewhere afar.\n\nIt is Fenrir's tank!\n\nThe allied force is annihilated."
					.toCharArray(), 96);
			break;
		case 16:
			Settings.stopMusic();
			textLines = GameMain.fontRenderer.wrapText("Nik returned to Central Warfare's base.\nUlf bombarded at Fenrir's  tank with its invincible grenades.\nIt exploded in a great foggy mushroom.\nFenrir's tank was exploded and his troops retreated.\n\nNik, \"Ulf, please answer me if you receive the signal...\"\n\nNobody could find Ulf and his tank..."
					.toCharArray(), 96);
			break;
		case 17:
			Settings.stopMusic();
			textLines = GameMain.smallRenderer.wrapText("Thank You\nfor\nPlaying\n\nPocketworks (c) 2006".toCharArray(), 96);
			break;
		default:
			break;
		}
		// The menu-style states apply two tints to the freshly reset resource store.
		if (useMenuPalette) {
			gameHost.getResources().tint(2, 69, 100, 255, 255, 0);
			gameHost.getResources().tint(2, 70, 100, 100, 100, 100);
		}
		// Loading mode stays on only while resources are waiting to load.
		if (loadStepsLeft > 0) {
			gameHost.getResources().setLoading(true);
		}
		state = newState;
	}

	/**
	 * Makes the health bar blink and recomputes its width from the player's health; called
	 * whenever that health changes here.
	 */
	private static void updateHealth() {
		healthFlash = 4;
		healthBarWidth = healthBarScale * units[0].health >> 10;
	}

	/**
	 * Counts the reload timer down one step per frame and grows the bar back towards full; with a
	 * 40 pixel sprite and a delay of 20 the step is 640 / 20 = 32, so timer 10 gives 32 * 10 >> 4
	 * = 20 pixels removed.
	 */
	public static void updateReload() {
		if (reloadTimer > 0) {
			reloadTimer--;
			reloadBarWidth = GameMain.spriteWidths[54] - (reloadBarScale / Actor.reloadDelays[weaponLevel] * reloadTimer >> 4);
			if (reloadTimer == 0) {
				reloadFlash = 4;
			}
		}
	}

	// one bubble pass per frame keeps the draw order sorted by y
	private static void sortEntities() {
		// Only one pass runs per frame, so a unit out of order may need several frames to reach
		// its place; slot follows each unit to its new index.
		for (int i = 1; i < sortedEntities.length; i++) {
			if (sortedEntities[i].posY < sortedEntities[i - 1].posY) {
				Actor swap = sortedEntities[i - 1];
				sortedEntities[i - 1] = sortedEntities[i];
				sortedEntities[i] = swap;
				// Slot values are swapped too, so each unit's slot stays equal to its index in
				// sortedEntities.
				short slot = sortedEntities[i - 1].slot;
				sortedEntities[i - 1].slot = sortedEntities[i].slot;
				sortedEntities[i].slot = slot;
			}
		}
	}

	/**
	 * Places the camera so the player is 42 pixels from the screen edge behind the way it faces,
	 * which leaves more view ahead; the camera stays inside 0..maxCameraX and 0..maxCameraY.
	 */
	private static void centerCamera() {
		switch (units[0].hullDirection) {
		case 0:
			cameraY = GameMain.maxValue(0, GameMain.minValue(maxCameraY, units[0].posY - 128 + 42));
			cameraX = GameMain.maxValue(0, GameMain.minValue(maxCameraX, units[0].posX - 42));
			break;
		case 3:
			cameraX = GameMain.maxValue(0, GameMain.minValue(maxCameraX, units[0].posX - 42));
			cameraY = GameMain.maxValue(0, GameMain.minValue(maxCameraY, units[0].posY - 42));
			break;
		case 6:
			cameraY = GameMain.maxValue(0, GameMain.minValue(maxCameraY, units[0].posY - 42));
			cameraX = GameMain.maxValue(0, GameMain.minValue(maxCameraX, units[0].posX - 42));
			break;
		case 9:
			cameraX = GameMain.maxValue(0, GameMain.minValue(maxCameraX, units[0].posX - 128 + 42));
			cameraY = GameMain.maxValue(0, GameMain.minValue(maxCameraY, units[0].posY - 42));
			break;
		default:
			break;
		}
		cameraTileX = cameraX / 16;
		cameraTileY = cameraY / 16;
		viewX = cameraX;
		viewY = cameraY;
		// The camera lead starts in the direction the hull faces, so followCamera keeps it.
		cameraDirection = units[0].hullDirection;
	}

	/**
	 * Moves the camera along the axis of cameraDirection only; towards the lead it moves at most 8
	 * pixels per frame, while a target the other way is taken at once, and the other axis stays
	 * put.
	 */
	private static void followCamera() {
		switch (cameraDirection) {
		case 0:
			// Facing up with cameraY 100 and the player at y 150, the target is 64, so the camera
			// moves to 92, then 84, and so on.
			cameraY = GameMain.maxValue(0, GameMain.minValue(maxCameraY, GameMain.maxValue(cameraY - 8, units[0].posY - 128 + 42)));
			break;
		case 3:
			cameraX = GameMain.maxValue(0, GameMain.minValue(maxCameraX, GameMain.minValue(cameraX + 8, units[0].posX - 42)));
			break;
		case 6:
			cameraY = GameMain.maxValue(0, GameMain.minValue(maxCameraY, GameMain.minValue(cameraY + 8, units[0].posY - 42)));
			break;
		case 9:
			cameraX = GameMain.maxValue(0, GameMain.minValue(maxCameraX, GameMain.maxValue(cameraX - 8, units[0].posX - 128 + 42)));
			break;
		default:
			break;
		}
		cameraTileX = cameraX / 16;
		cameraTileY = cameraY / 16;
		viewX = cameraX;
		viewY = cameraY;
		// The shake moves only the drawing offset, not the camera used for logic.
		if (screenShake) {
			viewX++;
			viewY--;
		}
	}

	/**
	 * Missions 0 to 2 end when the player, and in mission 2 also the first ally, is strictly
	 * inside a goal rectangle; mission 3 ends when the first heavy unit and mission 4 when the
	 * boss has no health left.
	 */
	private static boolean isMissionComplete() {
		switch (mission) {
		case 0:
			if (units[0].posX > 0 && units[0].posX < 48 && units[0].posY > 96 && units[0].posY < 192) {
				return true;
			}
			return false;
		case 1:
			if (units[0].posX > 528 && units[0].posX < 592 && units[0].posY > 608 && units[0].posY < 672) {
				return true;
			}
			return false;
		case 2:
			if (units[0].posX > 592 && units[0].posX < 640 && units[0].posY > 48 && units[0].posY < 128 && units[allyStart].posX > 592 && units[allyStart].posX < 640
					&& units[allyStart].posY > 48 && units[allyStart].posY < 128) {
				return true;
			}
			return false;
		case 3:
			if (units[heavyStart].health > 0) {
				return false;
			}
			return true;
		case 4:
			if (units[bossStart].health <= 0) {
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * Moves each entity between states by its distance from the view: -1 is off screen, 0 is near
	 * it, 1 and 4 are on it, and 8 is dead but near; the margin is 10 pixels around the 128 pixel
	 * screen.
	 */
	private static void updateVisibility() {
		int screenRight = cameraX + 128;
		int screenBottom = cameraY + 128;
		int marginLeft = cameraX - 10;
		int marginTop = cameraY - 10;
		int marginRight = screenRight + 10;
		int marginBottom = screenBottom + 10;
		for (int i = 0; i < sortedEntities.length; i++) {
			switch (sortedEntities[i].state) {
			case -1:
				// An off-screen entity whose box touches the margin wakes to 0 if alive, or to 8
				// if its health is gone.
				if (sortedEntities[i].right > marginLeft && sortedEntities[i].left < marginRight && sortedEntities[i].bottom > marginTop && sortedEntities[i].top < marginBottom) {
					if (sortedEntities[i].health > 0) {
						sortedEntities[i].setState((byte) 0);
						break;
					}
					sortedEntities[i].setState((byte) 8);
				}
				break;
			case 0:
				// A near entity becomes active once its position, not just its box, is strictly
				// inside the screen.
				if (sortedEntities[i].posX > cameraX && sortedEntities[i].posX < screenRight && sortedEntities[i].posY > cameraY && sortedEntities[i].posY < screenBottom) {
					// A unit coming on screen gets command -1.
					sortedEntities[i].command = -1;
					sortedEntities[i].setState((byte) 1);
					break;
				}
				// A near entity stays at 0 while its box touches the margin and falls back to -1
				// once it leaves.
				if (sortedEntities[i].right >= marginLeft && sortedEntities[i].left <= marginRight && sortedEntities[i].bottom >= marginTop && sortedEntities[i].top <= marginBottom) {
					break;
				}
				sortedEntities[i].setState((byte) -1);
				break;
			case 1:
			case 4:
				// Active entities go back to -1 once their box leaves the margin.
				if (sortedEntities[i].bottom >= marginTop && sortedEntities[i].top <= marginBottom && sortedEntities[i].right >= marginLeft && sortedEntities[i].left <= marginRight) {
					break;
				}
				sortedEntities[i].setState((byte) -1);
				break;
			case 8:
				if (sortedEntities[i].right >= marginLeft && sortedEntities[i].left <= marginRight && sortedEntities[i].bottom >= marginTop && sortedEntities[i].top <= marginBottom) {
					break;
				}
				// A dead unit leaving the screen goes to 9, except turrets (frameSet 3) or type 52.
				if (sortedEntities[i].frameSet != 3 && sortedEntities[i].kind != 52) {
					sortedEntities[i].setState((byte) 9);
					break;
				}
				sortedEntities[i].setState((byte) -1);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Picks a command for each ready unit that is not the player or a structure: scores the move
	 * and turret directions, adds a random bias, drops blocked moves and hands the scores to
	 * chooseAction.
	 */
	private static void updateEnemies() {
		for (int i = 0; i < sortedEntities.length; i++) {
			if (sortedEntities[i].kind != 0 && sortedEntities[i].frameSet != 4 && sortedEntities[i].ready) {
				int index = directionScores.length;
				while (index-- > 0) {
					directionScores[index] = 0;
				}
				int dx = units[0].posX - sortedEntities[i].posX;
				// Kind 30 measures the vertical distance to a point 4 pixels lower than the
				// player's position.
				int dy = units[0].posY - sortedEntities[i].posY + (sortedEntities[i].kind == 30 ? 4 : 0);
				switch (sortedEntities[i].kind) {
				case 10:
					// allies keep close to the player
					if (mission == 2) {
						if (dx > 35) {
							directionScores[1] = 3;
						} else if (dx < -35) {
							directionScores[3] = 3;
						}
						if (dy < -35) {
							directionScores[0] = 3;
							break;
						}
						if (dy > 35) {
							directionScores[2] = 3;
						}
					}
					break;
				case 11:
				case 12:
				case 13:
				case 14:
				case 30: {
					int angle = angleTo(dx, dy);
					// Distance from dx / sin(angle), sin being in 10-bit fixed point; straight up
					// or down it is the size of dy.
					int distance = angle != 0 && angle != 180 ? (dx << 10) / GameMain.sinOf(angle) : GameMain.absValue(dy);
					// Units aim only within 70 pixels of the player; kind 30 aims at any distance.
					if (distance <= 70 || sortedEntities[i].kind == 30) {
						// 262144 is 8 << 15, so the argument is the tangent of 8 pixels over the
						// distance, giving the half-angle that 8 pixels cover; at distance 8 the
						// tangent is 1, which gives 45 degrees, capped to 15.
						int spread = GameMain.minValue(15, GameMain.angleIndex(262144 / GameMain.maxValue(distance, 1)));
						// For kind 30 the window becomes angle - 15 to angle + 18 whatever the
						// spread, since the spread terms cancel.
						int fromAngle = angle - spread - (sortedEntities[i].kind == 30 ? 15 - spread : 0);
						int toAngle = angle + spread + (sortedEntities[i].kind == 30 ? 18 - spread : 0);
						// A window that crosses straight up scores slot 4, turret direction 0,
						// instead of searching the aim angles.
						if (fromAngle >= 0 && toAngle <= 360) {
							// The first aim angle inside the window scores slot 5 + k, which
							// chooseAction turns into turret direction k + 1.
							for (int slot = 0; slot <= 10; slot++) {
								// aimAngles holds the angles in units of 3 degrees.
								if (GameMain.aimAngles[slot] * 3 >= fromAngle && GameMain.aimAngles[slot] * 3 <= toAngle) {
									directionScores[slot + 5] = 6;
									break;
								}
							}
						} else {
							directionScores[4] = 6;
						}
					}
					if (sortedEntities[i].kind != 30) {
						// when close, sometimes back off instead of approaching
						if (distance < 42 && RandomSource.nextInt(2) == 0) {
							// The retreat scores the directions away from the player, with a 5
							// pixel dead zone on each axis.
							if (dx > 5) {
								directionScores[3] = 3;
							} else if (dx < -5) {
								directionScores[1] = 3;
							}
							if (dy < -5) {
								directionScores[2] = 3;
								break;
							}
							if (dy > 5) {
								directionScores[0] = 3;
							}
							break;
						}
						// Otherwise the unit scores the directions towards the player, again with
						// a 5 pixel dead zone.
						if (dx > 5) {
							directionScores[1] = 3;
						} else if (dx < -5) {
							directionScores[3] = 3;
						}
						if (dy < -5) {
							directionScores[0] = 3;
							break;
						}
						if (dy > 5) {
							directionScores[2] = 3;
						}
					}
					break;
				}
				default:
					break;
				}
				// A roll of 3 to 5 adds to the vertical moves and 0 to 2 to the horizontal ones,
				// adding 2 instead of 1 on a roll of 5 or 2; only moves already scored gain.
				int roll;
				if ((roll = RandomSource.nextInt(6)) > 2) {
					if (directionScores[0] != 0) {
						directionScores[0] += roll == 5 ? 2 : 1;
					}
					if (directionScores[2] != 0) {
						directionScores[2] += roll == 5 ? 2 : 1;
					}
				} else {
					if (directionScores[1] != 0) {
						directionScores[1] += roll == 2 ? 2 : 1;
					}
					if (directionScores[3] != 0) {
						directionScores[3] += roll == 2 ? 2 : 1;
					}
				}
				// Each scored move is probed 5 pixels ahead; a blocked move is dropped and every
				// other move gains 1, which can give an unscored move a score so it is probed
				// below, letting the unit slide around obstacles.
				if (directionScores[0] > 0) {
					if (sortedEntities[i].isBlocked((short) 0, sortedEntities[i].left, sortedEntities[i].top - 5, sortedEntities[i].right, sortedEntities[i].bottom)) {
						directionScores[0] = 0;
						directionScores[1]++;
						directionScores[2]++;
						directionScores[3]++;
					} else {
						directionScores[0]++;
					}
				}
				if (directionScores[1] > 0) {
					if (sortedEntities[i].isBlocked((short) 3, sortedEntities[i].left, sortedEntities[i].top, sortedEntities[i].right + 5, sortedEntities[i].bottom)) {
						directionScores[1] = 0;
						directionScores[0]++;
						directionScores[2]++;
						directionScores[3]++;
					} else {
						directionScores[1]++;
					}
				}
				if (directionScores[2] > 0) {
					if (sortedEntities[i].isBlocked((short) 6, sortedEntities[i].left, sortedEntities[i].top, sortedEntities[i].right, sortedEntities[i].bottom + 5)) {
						directionScores[0]++;
						directionScores[1]++;
						directionScores[2] = 0;
						directionScores[3]++;
					} else {
						directionScores[2]++;
					}
				}
				if (directionScores[3] > 0) {
					if (sortedEntities[i].isBlocked((short) 9, sortedEntities[i].left - 5, sortedEntities[i].top, sortedEntities[i].right, sortedEntities[i].bottom)) {
						directionScores[0]++;
						directionScores[1]++;
						directionScores[2]++;
						directionScores[3] = 0;
					} else {
						directionScores[3]++;
					}
				}
				// The scores are used at once, as the next unit clears them.
				chooseAction(sortedEntities[i]);
			}
		}
	}

	/**
	 * Steps every live bullet: finished explosions free their slot, flying bullets move and test
	 * for hits, and an exploding shell (type 1) flips the screen shake each frame.
	 */
	private static void updateBullets() {
		for (int bullet = 0; bullet < bulletType.length; bullet++) {
			if (bulletType[bullet] >= 0) {
				boolean shake;
				// A shell's finished explosion also turns the shake off; other types just free the
				// slot.
				if (bulletExploding[bullet] && GameMain.isLastFrame(bulletSprite[bullet], bulletFrame[bullet], bulletFrameTimer[bullet])) {
					byte finishedType = bulletType[bullet];
					bulletType[bullet] = -1;
					if (finishedType != 1) {
						continue;
					}
					shake = false;
				} else {
					GameMain.advanceFrame(bulletSprite[bullet], bulletFrame[bullet], bulletFrameTimer[bullet], false, animState);
					bulletFrame[bullet] = animState[0];
					bulletFrameTimer[bullet] = animState[1];
					if (!bulletExploding[bullet]) {
						// Walls, bounds and hits are tested at the old position, then the bullet
						// moves and only hits are tested at the new one; bounds and walls wait for
						// the next frame.
						if (!moveBullet(bullet, false)) {
							bulletProgress[bullet] += bulletSpeeds[bulletType[bullet]];
							while (bulletProgress[bullet] >= 10) {
								bulletProgress[bullet] -= 10;
								// Several steps can be taken in one frame when the progress
								// reaches 20 or more.
								bulletX[bullet] += GameMain.directionSteps[bulletDirection[bullet] << 1];
								bulletY[bullet] += GameMain.directionSteps[bulletDirection[bullet] * 2 + 1];
							}
							moveBullet(bullet, true);
						}
						continue;
					}
					if (bulletType[bullet] != 1) {
						continue;
					}
					// shells shake the screen while they explode
					shake = !screenShake;
				}
				screenShake = shake;
			}
		}
	}

	/**
	 * Animates every pickup, marks whether it is near the view, and lets the player collect a
	 * visible one by overlapping its hitbox.
	 */
	private static void updatePickups() {
		for (int pickup = 0; pickup < pickupType.length; pickup++) {
			if (pickupType[pickup] >= 0) {
				pickupVisible[pickup] = pickupX[pickup] > cameraX - 10 && pickupX[pickup] < cameraX + 128 + 10 && pickupY[pickup] > cameraY - 10 && pickupY[pickup] < cameraY + 128 + 10;
				GameMain.advanceFrame(GameMain.spriteCodes[115 + pickupType[pickup]], pickupFrame[pickup], pickupFrameTimer[pickup], false, animState);
				pickupFrame[pickup] = animState[0];
				pickupFrameTimer[pickup] = animState[1];
				if (pickupVisible[pickup]) {
					// getHitbox leaves the box in hitboxResult as left, top, right and bottom, the
					// order rectsOverlap takes.
					GameMain.getHitbox(GameMain.spriteCodes[115 + pickupType[pickup]], pickupFrame[pickup], 0, pickupX[pickup], pickupY[pickup], 0);
					if (rectsOverlap(GameMain.hitboxResult[0], GameMain.hitboxResult[1], GameMain.hitboxResult[2], GameMain.hitboxResult[3], units[0].left, units[0].top, units[0].right, units[0].bottom)) {
						if (pickupType[pickup] == 0) {
							units[0].addHealth(Actor.healAmount);
							updateHealth();
						} else if (pickupType[pickup] == 1 && weaponLevel < 2) {
							weaponLevel++;
						}
						pickupType[pickup] = -1;
					}
				}
			}
		}
	}

	/**
	 * Applies the bullet's damage to every active entity that is not the player or an ally and
	 * whose box overlaps a rectangle of the given half sizes around the bullet.
	 */
	private static void splashDamage(int bullet, int radiusX, int radiusY) {
		for (int i = 0; i < sortedEntities.length; i++) {
			if (sortedEntities[i].kind != 0 && sortedEntities[i].kind != 10 && sortedEntities[i].active) {
				// Entities are sorted by y, so the scan ends at the first one more than 50 pixels
				// below the bullet.
				if (GameMain.absValue(bulletY[bullet] - sortedEntities[i].posY) > 50 && bulletY[bullet] < sortedEntities[i].posY) {
					return;
				}
				if (rectsOverlap(sortedEntities[i].left, sortedEntities[i].top, sortedEntities[i].right, sortedEntities[i].bottom, bulletX[bullet] - radiusX, bulletY[bullet] - radiusY, bulletX[bullet] + radiusX, bulletY[bullet] + radiusY)) {
					sortedEntities[i].addHealth(hitDamages[bulletType[bullet]]);
				}
			}
		}
	}

	// returns true when the bullet was removed or exploded
	private static boolean moveBullet(int bullet, boolean skipBoundsCheck) {
		if (!skipBoundsCheck) {
			// Bullets at or beyond the map edge, or outside the view plus 10 pixels, are freed
			// without an explosion.
			if (bulletX[bullet] <= 0 || bulletY[bullet] <= 0 || bulletX[bullet] >= mapWidth || bulletY[bullet] >= mapHeight || bulletX[bullet] <= cameraX - 10 || bulletX[bullet] >= cameraX + 128 + 10
					|| bulletY[bullet] <= cameraY - 10 || bulletY[bullet] >= cameraY + 128 + 10) {
				bulletType[bullet] = -1;
				return true;
			}
			// Cells are 16 pixels, so the bullet's cell is row * map width + column in the
			// collision map.
			if (collisionMap[bulletY[bullet] / 16 * GameMain.sheetWidths[GameMain.animationTable[mission]] + bulletX[bullet] / 16] > 0) {
				explodeBullet(bullet);
				return true;
			}
		}
		// Bullets flying in directions 7 to 11 use the flipped hitbox.
		GameMain.getHitbox(bulletSprite[bullet], bulletFrame[bullet], 0, bulletX[bullet], bulletY[bullet], bulletFlipped[bullet] ? 1 : 0);
		for (int i = 0; i < sortedEntities.length; i++) {
			// A bullet hits only the other side: the player and allies (types 0 and 10) against
			// the rest, picked by bulletFromEnemy; structures (frameSet 4) can be hit by both.
			if ((!(sortedEntities[i].kind == 0 ^ sortedEntities[i].kind == 10 ^ bulletFromEnemy[bullet]) || sortedEntities[i].frameSet == 4) && sortedEntities[i].active) {
				int distance;
				// Sorted by y, the scan stops at the first target more than 25 pixels below the
				// bullet.
				if ((distance = GameMain.absValue(bulletY[bullet] - sortedEntities[i].posY)) > 25 && bulletY[bullet] < sortedEntities[i].posY) {
					return false;
				}
				// Only targets within 25 pixels vertically are tested against the hitbox.
				if (distance < 25 && rectsOverlap(GameMain.hitboxResult[0], GameMain.hitboxResult[1], GameMain.hitboxResult[2], GameMain.hitboxResult[3], sortedEntities[i].left, sortedEntities[i].top, sortedEntities[i].right, sortedEntities[i].bottom)) {
					sortedEntities[i].addHealth(hitDamages[bulletType[bullet]]);
					if (sortedEntities[i].kind == 0) {
						updateHealth();
					}
					explodeBullet(bullet);
					return true;
				}
			}
		}
		return false;
	}

	// angle in degrees, 0 pointing up and growing clockwise
	private static int angleTo(int dx, int dy) {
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
		// dx << 15 over dy gives a fixed-point tangent for angleIndex; for example dx 10, dy -10
		// gives 45 up and to the right.
		byte angle = GameMain.angleIndex(GameMain.absValue((dx << 15) / dy));
		// The quadrant fixes the sign: dx 10, dy 10 (down and right) gives 180 - 45 = 135, and dx
		// -10, dy -10 gives 360 - 45 = 315.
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
	 * Turns the scores into a command: slots 0 to 3 move up, right, down and left, slots 4 to 15
	 * aim at turret directions 0 to 11, and with no score above zero the unit idles.
	 */
	private static void chooseAction(Actor entity) {
		// Slot 16 is never scored, so starting there means a slot must score above zero to win,
		// and among equal scores the lowest slot wins.
		short best = 16;
		for (short slot = 0; slot < 21; slot++) {
			if (directionScores[slot] > directionScores[best]) {
				best = slot;
			}
		}
		if (best == 16) {
			entity.setCommand((byte) -1, entity.direction);
			return;
		}
		if (best == 0) {
			entity.setCommand((byte) 1, (byte) 0);
			return;
		}
		if (best == 1) {
			entity.setCommand((byte) 1, (byte) 3);
			return;
		}
		if (best == 2) {
			entity.setCommand((byte) 1, (byte) 6);
			return;
		}
		if (best == 3) {
			entity.setCommand((byte) 1, (byte) 9);
			return;
		}
		byte target = (byte) (best - 4);
		// Already facing the target direction, the unit fires.
		if (entity.turretDirection == target) {
			entity.setCommand((byte) 2, target);
			return;
		}
		// Picks the shorter turn: command 4 counts the turret direction down and 3 counts it up;
		// from 1 to a target of 11 the difference 10 is over 6, so the unit turns down through 0
		// in two steps.
		if ((entity.turretDirection > target) ^ (GameMain.absValue(target - entity.turretDirection) > 6)) {
			entity.setCommand((byte) 4, target);
			return;
		}
		entity.setCommand((byte) 3, target);
	}

	/**
	 * Loads the mission's stage and takes its map size, object table and collision map; the tables
	 * are reached through animationTable at offsets mission, 9 + mission and 18 + mission.
	 */
	private static void prepareMap() {
		GameMain.clearCaches();
		GameMain.loadStage(GameMain.animationTable[mission], firstLoad);
		firstLoad = false;
		mapWidth = 16 * GameMain.sheetWidths[GameMain.animationTable[mission]];
		mapHeight = 16 * GameMain.sheetHeights[GameMain.animationTable[mission]];
		int cellCount = GameMain.sheetWidths[GameMain.animationTable[mission]] * GameMain.sheetHeights[GameMain.animationTable[mission]];
		tileObjects = GameMain.paletteRows[GameMain.animationTable[18 + mission]];
		if (mission < 5) {
			collisionMap = GameMain.bankPixels[GameMain.animationTable[9 + mission]];
		} else {
			// Without a collision table the map gets an empty one, so no cell stops bullets.
			collisionMap = new byte[cellCount];
		}
		// Camera limits leave the 128 pixel screen inside the map.
		maxCameraX = mapWidth - 128;
		maxCameraY = mapHeight - 128;
	}

	// first pass counts the units of each kind, second pass creates them
	private static void spawnEntities() {
		short rowY = 0;
		sortedEntities = null;
		// Pass 0 only counts object tiles and sizes the arrays; pass 1 builds each unit at the
		// center of its cell, 8 + 16 * cell pixels, in the group slot given by the counts.
		for (byte pass = 0; pass < 2; pass++) {
			int cellOffset = 0;
			structureCount = 0;
			turretCount = 0;
			heavyCount = 0;
			mediumCount = 0;
			lightCount = 0;
			bossCount = 0;
			allyCount = 0;
			short entityIndex = 0;
			for (short row = 0; row < GameMain.sheetHeights[GameMain.animationTable[mission]]; row++) {
				if (pass == 1) {
					rowY = (short) (8 + row * 16);
				}
				for (short column = 0; column < GameMain.sheetWidths[GameMain.animationTable[mission]]; column++) {
					byte tile;
					// Only object codes 34 to 78 become entities, and every one of them takes the
					// next index in sortedEntities.
					if ((tile = GameMain.maskRows[GameMain.animationTable[18 + mission]][cellOffset + column]) > -1 && tileObjects[tile] >= 34 && tileObjects[tile] <= 78) {
						short columnX = (short) (8 + column * 16);
						switch (tileObjects[tile]) {
						case 34:
						case 35:
						case 36:
							if (pass == 1) {
								// Codes 34 to 36 build structures of kind 50 with a last argument
								// of -1, 0 or 1.
								sortedEntities[entityIndex] = units[structureStart + structureCount] = new Actor(entityIndex, (byte) 50, columnX, rowY, 0, tileObjects[tile] - 35);
							}
							structureCount++;
							break;
						case 37:
						case 38:
						case 39:
						case 40:
							if (pass == 1) {
								// Turret codes 37 to 40 give directions 0, 3, 6 and 9.
								sortedEntities[entityIndex] = units[turretStart + turretCount] = new Actor(entityIndex, (byte) 30, columnX, rowY, (tileObjects[tile] - 37) * 3, -1);
							}
							turretCount++;
							break;
						case 41:
						case 42:
						case 43:
						case 44:
							if (pass == 1) {
								sortedEntities[entityIndex] = units[allyStart + allyCount] = new Actor(entityIndex, (byte) 10, columnX, rowY, (tileObjects[tile] - 41) * 3, -1);
							}
							allyCount++;
							break;
						case 45:
							if (pass == 1) {
								sortedEntities[entityIndex] = units[structureStart + structureCount] = new Actor(entityIndex, (byte) 52, columnX, rowY, 0, -1);
							}
							structureCount++;
							break;
						case 46:
						case 47:
						case 48:
						case 49:
							if (pass == 1) {
								// Player codes 46 to 49 give directions 0, 3, 6 and 9; the player
								// is not counted in any group, which is why the groups start at 1.
								sortedEntities[entityIndex] = units[0] = new Actor(entityIndex, (byte) 0, columnX, rowY, (tileObjects[tile] - 46) * 3, -1);
							}
							break;
						case 50:
						case 51:
						case 52:
						case 53:
						case 54:
						case 55:
						case 56:
						case 57:
						case 58:
						case 59:
						case 60:
						case 61:
							if (pass == 1) {
								// The code offset gives the direction as offset / 3 * 3 and the
								// last argument as offset % 3 - 1: code 56 has offset 6, so
								// direction 6 and argument -1.
								sortedEntities[entityIndex] = units[lightStart + lightCount] = new Actor(entityIndex, (byte) 11, columnX, rowY, (tileObjects[tile] - 50) / 3 * 3,
										(tileObjects[tile] - 50) % 3 - 1);
							}
							lightCount++;
							break;
						case 62:
						case 63:
						case 64:
						case 65:
						case 66:
						case 67:
						case 68:
						case 69:
						case 70:
						case 71:
						case 72:
						case 73:
							if (pass == 1) {
								sortedEntities[entityIndex] = units[mediumStart + mediumCount] = new Actor(entityIndex, (byte) 12, columnX, rowY, (tileObjects[tile] - 62) / 3 * 3,
										(tileObjects[tile] - 62) % 3 - 1);
							}
							mediumCount++;
							break;
						case 74:
						case 75:
						case 76:
						case 77:
							if (pass == 1) {
								sortedEntities[entityIndex] = units[heavyStart + heavyCount] = new Actor(entityIndex, (byte) 13, columnX, rowY, (tileObjects[tile] - 74) / 3 * 3,
										(tileObjects[tile] - 74) % 3 - 1);
							}
							heavyCount++;
							break;
						case 78:
							if (pass == 1) {
								// The boss faces direction 3 in mission 6 and direction 9
								// otherwise.
								sortedEntities[entityIndex] = units[bossStart + bossCount] = new Actor(entityIndex, (byte) 14, columnX, rowY, mission == 6 ? 3 : 9, -1);
							}
							bossCount++;
							break;
						default:
							break;
						}
						entityIndex++;
						if (pass == 1) {
							// Clearing the object tile stops drawObjects from drawing it as a map
							// object as well.
							GameMain.maskRows[GameMain.animationTable[18 + mission]][cellOffset + column] = -1;
						}
					}
				}
				// cellOffset moves on by one map row.
				cellOffset += GameMain.sheetWidths[GameMain.animationTable[mission]];
			}
			if (pass == 0) {
				// Both arrays hold every entity counted, so units and sortedEntities have the same
				// length.
				sortedEntities = new Actor[entityIndex];
				units = new Actor[entityIndex];
				allyStart = 1;
				lightStart = allyStart + allyCount;
				mediumStart = lightStart + lightCount;
				heavyStart = mediumStart + mediumCount;
				bossStart = heavyStart + heavyCount;
				turretStart = bossStart + bossCount;
				structureStart = turretStart + turretCount;
			}
		}
	}

	/**
	 * At Integer.MAX_VALUE ticks restarts from 100 instead of wrapping negative, so tests such as
	 * ticks > 40 stay true.
	 */
	private static void tick() {
		if (ticks < Integer.MAX_VALUE) {
			ticks++;
			return;
		}
		ticks = 100;
	}

	/**
	 * Switches a bullet to its explosion: the sprite comes from spriteCodes at 108 + type, and a
	 * negative sprite means no animation, so the slot is freed at once; shells also deal splash
	 * damage 35 by 19 pixels around them and vibrate.
	 */
	private static void explodeBullet(int bullet) {
		bulletSprite[bullet] = GameMain.spriteCodes[108 + bulletType[bullet]];
		bulletExploding[bullet] = true;
		bulletFlipped[bullet] = false;
		if (bulletSprite[bullet] >= 0) {
			bulletFrame[bullet] = 0;
			bulletFrameTimer[bullet] = -1;
		} else {
			bulletType[bullet] = -1;
		}
		if (bulletType[bullet] == 1) {
			splashDamage(bullet, 35, 19);
			Settings.vibrate();
		}
	}

	private void exitToMenu() {
		onKeyReleased(-9999);
		// The game is left for good: state 0 builds the menu anew (after Resume Game it is 2,
		// which builds none), and the menu offers no Resume Game.
		gameHost.setState((byte) 0);
		gameHost.setScene((byte) 3);
	}

	public final void paint(Graphics g) {
		// While loading, only a progress bar is drawn: 10 of 40 resources left gives a fill of 30
		// * 100 / 40 = 75 pixels.
		if (loadStepsLeft >= 0) {
			// loading bar
			g.resetClip();
			drawY = 51;
			g.setColor(0);
			g.drawLine(0, drawY, 128, drawY);
			drawY += 2;
			g.drawLine(0, drawY, 128, drawY);
			drawY += 2;
			g.fillRect(0, drawY, 128, 18);
			drawY += 20;
			g.drawLine(0, drawY, 128, drawY);
			drawY += 2;
			g.drawLine(0, drawY, 128, drawY);
			g.setColor(16777215);
			drawY = 61;
			g.drawRect(13, 61, 101, 5);
			g.setColor(8159026);
			byte total = GameMain.missionResources[6 + mission];
			g.fillRect(14, drawY + 1, (total - loadStepsLeft) * 100 / total, 3);
			return;
		}
		switch (state) {
		case 0:
			return;
		case 1:
			// The briefing is drawn on odd frames only.
			if ((ticks & 1) == 1) {
				g.setColor(7764272);
				g.fillRect(0, 0, 128, 128);
				drawHeader(g, GameMain.smallRenderer, "MISSION " + (mission + 1), (byte) 1, (byte) 1, ticks);
				GameMain.drawTile(g, 115, 3, 1, 0);
				GameMain.drawTile(g, 114, 101, 1, 0);
				drawScrollBar(g, selection, visibleLines, textLines.length);
				drawY = GameMain.spriteHeights[6] + 4;
				// Draws from the first visible line up to visibleLines lines.
				for (int line = selection; line < textLines.length && line < selection + visibleLines; line++) {
					GameMain.fontRenderer.drawString(g, GameMain.spriteSheetClipW[117] + 2, drawY, textLines[line]);
					drawY += GameMain.spriteHeights[1] + 2;
				}
			}
			break;
		case 2:
		case 18:
			// Once the pan has arrived, the goal or target is boxed and the mission label shown;
			// during the pan only the scene is drawn.
			if (cameraX == introTargetX && cameraY == introTargetY) {
				if (introFirstFrame) {
					g.refresh();
					introFirstFrame = false;
				}
				g.resetClip();
				switch (mission) {
				case 0:
					drawTargetBox(g, 0, 96, 48, 96, false);
					break;
				case 1:
					drawTargetBox(g, 528, 608, 64, 64, false);
					break;
				case 2:
					drawTargetBox(g, 592, 48, 48, 80, false);
					break;
				case 3:
					// The box around a target unit is widened by 5 pixels left, 10 up and 1 right
					// and down.
					drawTargetBox(g, units[heavyStart].left - 5, units[heavyStart].top - 10, units[heavyStart].right - units[heavyStart].left + 6, units[heavyStart].bottom - units[heavyStart].top + 6, true);
					break;
				case 4:
					drawTargetBox(g, units[bossStart].left - 5, units[bossStart].top - 10, units[bossStart].right - units[bossStart].left + 6, units[bossStart].bottom - units[bossStart].top + 6, true);
					break;
				default:
					break;
				}
				g.setColor(2559499);
				g.fillRect(0, 116, 128, 12);
				drawY = 118;
				GameMain.fontRenderer.drawString(g, 64, drawY, GameMain.menuLabels[mission + 10], (byte) 1);
				g.resetClip();
				// (128 - width) >> 1 is the left margin of the centered label, so this puts the
				// arrow 4 pixels past its right end; a 60 pixel label puts it at 128 - 34 + 4 =
				// 98.
				drawX = 128 - (128 - GameMain.fontRenderer.stringWidth(GameMain.menuLabels[mission + 10]) >> 1) + 4;
				if (drawX + GameMain.spriteSheetClipW[117] > 128) {
					// An arrow that would run off screen is pinned to the right edge; ticks % 6 /
					// 2 makes it bob by 0, 1 and 2 pixels.
					GameMain.drawTile(g, 117, 127 - GameMain.spriteSheetClipW[117], drawY + 3 + ticks % 6 / 2, 0);
					return;
				}
				GameMain.drawTile(g, 117, drawX, drawY + 1 + ticks % 6 / 2, 0);
				return;
			}
			drawTiles(g);
			drawObjects(g);
			drawPickups(g);
			drawBullets(g);
			return;
		// Play drawing order: tiles, then objects and units, then pickups, bullets and the HUD on
		// top.
		case 4:
			drawTiles(g);
			drawObjects(g);
			drawPickups(g);
			drawBullets(g);
			drawHealthHud(g);
			drawWeaponHud(g);
			g.resetClip();
			return;
		// Accomplished banner over the frozen scene, darkened by a black line every third row.
		case 6:
			g.resetClip();
			g.setColor(0);
			drawY = 0;
			while (drawY < 128) {
				g.drawLine(0, drawY, 128, drawY);
				drawY += 3;
			}
			g.fillRect(0, 51, 128, GameMain.smallRenderer.getHeight() * 2 + 6);
			GameMain.smallRenderer.drawString(g, 64, 53, "MISSION", (byte) 1);
			GameMain.smallRenderer.drawString(g, 64, 65, "ACCOMPLISHED", (byte) 1);
			return;
		case 7:
			g.setColor(2896396);
			g.fillRect(0, 0, 128, 128);
			drawHeader(g, GameMain.smallRenderer, "MISSION " + (mission + 1), (byte) 1, (byte) 0, ticks);
			drawY = 128 - GameMain.spriteSheetClipH[109] - 6 - GameMain.smallRenderer.getHeight();
			GameMain.smallRenderer.drawString(g, 4, drawY, "Total Scores:");
			GameMain.missionRenderer.drawString(g, 124, drawY, "" + score, (byte) 2);
			drawY = GameMain.spriteHeights[6] + 4;
			drawX = 124;
			// later steps also draw the lines of the earlier ones
			switch (tallyStep) {
			case 3:
			case 4:
				GameMain.fontRenderer.drawString(g, 4, drawY + (GameMain.fontRenderer.getHeight() + 2) * 2,
						"Time Used: " + elapsedTicks / 6 / 60 + ":" + elapsedTicks / 6 % 60);
				GameMain.fontRenderer.drawString(g, drawX, drawY + (GameMain.fontRenderer.getHeight() + 2) * 2, timeBonus + "",
						(byte) 2);
			case 2:
				GameMain.fontRenderer.drawString(g, 4, drawY + GameMain.fontRenderer.getHeight() + 2,
						"Health: " + units[0].health * 100 / Actor.maxHealth + "%");
				GameMain.fontRenderer.drawString(g, drawX, drawY + GameMain.fontRenderer.getHeight() + 2, healthBonus + "", (byte) 2);
			case 0:
			case 1:
				GameMain.fontRenderer.drawString(g, 4, drawY, "Enemies Killed: ");
				GameMain.fontRenderer.drawString(g, drawX, drawY, killScore + "", (byte) 2);
				break;
			default:
				break;
			}
			// During the kill count, icons for the kinds counted so far appear in two columns at x
			// 4 and 68, skipping kinds with no kills.
			if (tallyStep < 2) {
				drawY = GameMain.spriteHeights[6] + 4 + GameMain.fontRenderer.getHeight();
				drawX = 4;
				int textOffset = GameMain.tileHeights[113] - GameMain.fontRenderer.getHeight();
				for (int kind = 0; kind <= selection; kind++) {
					if (killCounts[kind] > 0) {
						GameMain.drawFrame(g, 113, kind, drawX, drawY, 0);
						GameMain.fontRenderer.drawString(g, drawX + GameMain.tileWidths[113], drawY + textOffset, "x" + killCounts[kind]);
						if (drawX == 68) {
							drawX = 4;
							drawY += GameMain.tileWidths[113];
						} else {
							drawX = 68;
						}
					}
				}
			}
			break;
		// The failed banner shows for 20 frames before the menu is drawn over it; its two items
		// reuse the labels of pause items 1 and 4.
		case 8:
			g.resetClip();
			g.setColor(0);
			drawY = 0;
			while (drawY < 128) {
				g.drawLine(0, drawY, 128, drawY);
				drawY += 3;
			}
			g.fillRect(0, 51, 128, GameMain.smallRenderer.getHeight() + 4);
			GameMain.smallRenderer.drawString(g, 64, 53, "MISSION FAILED", (byte) 1);
			if (ticks > 20) {
				g.setColor(2896396);
				g.fillRect(0, 0, 128, 128);
				drawHeader(g, GameMain.smallRenderer, "", (byte) 2, (byte) 0, ticks);
				drawMenuPanel(g);
				drawY = 30 + GameMain.spriteSheetClipH[116] + 4 + GameMain.smallRenderer.getHeight();
				g.resetClip();
				if (selection == 0) {
					GameMain.drawTile(g, 118, 27, drawY + 2, 0);
					GameMain.missionRenderer.drawString(g, 35, drawY, GameMain.menuLabels[21]);
					// The shift binds after the addition, so this moves down two rows of height
					// plus 2.
					drawY += GameMain.smallRenderer.getHeight() + 2 << 1;
					GameMain.drawTile(g, 119, 27, drawY + 2, 0);
					GameMain.menuRenderer.drawString(g, 35, drawY, GameMain.menuLabels[24]);
					return;
				}
				GameMain.drawTile(g, 119, 27, drawY + 2, 0);
				GameMain.menuRenderer.drawString(g, 35, drawY, GameMain.menuLabels[21]);
				drawY += GameMain.smallRenderer.getHeight() + 2 << 1;
				GameMain.drawTile(g, 118, 27, drawY + 2, 0);
				GameMain.missionRenderer.drawString(g, 35, drawY, GameMain.menuLabels[24]);
				return;
			}
			break;
		// Five pause items, with labels 20 to 24; the selected one gets tile 118 and
		// missionRenderer, the others tile 119 and menuRenderer.
		case 10:
			g.setColor(2896396);
			g.fillRect(0, 0, 128, 128);
			drawHeader(g, GameMain.smallRenderer, "Paused", (byte) 2, (byte) 1, ticks);
			drawMenuPanel(g);
			drawY = 30 + GameMain.spriteSheetClipH[116] + 2;
			for (int item = 0; item < 5; item++) {
				g.resetClip();
				if (item == selection) {
					GameMain.drawTile(g, 118, 27, drawY + 2, 0);
					GameMain.missionRenderer.drawString(g, 35, drawY, GameMain.menuLabels[item + 20]);
				} else {
					GameMain.drawTile(g, 119, 27, drawY + 2, 0);
					GameMain.menuRenderer.drawString(g, 35, drawY, GameMain.menuLabels[item + 20]);
				}
				drawY += GameMain.spriteHeights[2] + 2;
			}
			break;
		case 11:
			g.setColor(2896396);
			g.fillRect(0, 0, 128, 128);
			// Progress 100 puts the header tabs in their end positions at once.
			drawHeader(g, GameMain.smallRenderer, "Settings", (byte) 2, (byte) 2, 100);
			drawMenuPanel(g);
			drawY = 30 + GameMain.spriteSheetClipH[116] + GameMain.spriteHeights[2] + 4;
			if (selection == 0) {
				GameMain.drawTile(g, 118, 27, drawY + 2, 0);
				GameMain.missionRenderer.drawString(g, 35, drawY, "Sound");
				GameMain.missionRenderer.drawString(g, 87, drawY, textLines[0]);
				drawY += (GameMain.spriteHeights[2] + 2) * 2;
				GameMain.drawTile(g, 119, 27, drawY + 2, 0);
				GameMain.menuRenderer.drawString(g, 35, drawY, "Vibration");
				GameMain.menuRenderer.drawString(g, 87, drawY, textLines[1]);
				return;
			}
			GameMain.drawTile(g, 119, 27, drawY + 2, 0);
			GameMain.menuRenderer.drawString(g, 35, drawY, "Sound");
			GameMain.menuRenderer.drawString(g, 87, drawY, textLines[0]);
			drawY += (GameMain.spriteHeights[2] + 2) * 2;
			GameMain.drawTile(g, 118, 27, drawY + 2, 0);
			GameMain.missionRenderer.drawString(g, 35, drawY, "Vibration");
			GameMain.missionRenderer.drawString(g, 87, drawY, textLines[1]);
			return;
		case 13:
			g.setColor(2896396);
			g.fillRect(0, 0, 128, 128);
			drawHeader(g, GameMain.smallRenderer, "MISSION " + (mission + 1), (byte) 1, (byte) 0, ticks);
			drawY = GameMain.spriteHeights[6] + 2;
			GameMain.fontRenderer.drawString(g, 64, drawY, "Your Name: ", (byte) 1);
			drawY = 64;
			drawX = 39;
			for (int letter = 0; letter < 5; letter++) {
				// the selected letter blinks
				if (ticks % 4 != 0 || selection != letter) {
					GameMain.fontRenderer.drawString(g, drawX, drawY,
							"" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(nameLetters[letter]));
					g.resetClip();
					g.setColor(16777215);
					g.drawLine(drawX - 1, drawY + GameMain.fontRenderer.getHeight(), drawX + 5, drawY + GameMain.fontRenderer.getHeight());
				}
				drawX += 9;
			}
			drawY = 96;
			GameMain.fontRenderer.drawString(g, 64, drawY, "Score:        " + score, (byte) 1);
			return;
		case 14:
		case 15:
		case 16:
			// Story text starts at y 104 and rises one pixel per tick, drawn on odd frames only;
			// lines are drawn only below y 12, and black bands cover the top and bottom 24 pixels.
			if ((ticks & 1) == 1) {
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
				drawY = 104 - ticks * 10 / 10;
				for (int line = 0; line < textLines.length; line++) {
					if (drawY + GameMain.spriteHeights[1] > 12) {
						GameMain.fontRenderer.drawString(g, 64, drawY, textLines[line], (byte) 1);
					}
					drawY += GameMain.spriteHeights[1] + 2;
					if (drawY > 104) {
						break;
					}
				}
				g.resetClip();
				g.fillRect(0, 0, 128, 24);
				g.fillRect(0, 104, 128, 24);
				// paint, not update, ends the scroll once the last line has passed the top band:
				// story 16 goes on to the closing text (state 17) and the others to the briefing.
				if (drawY + GameMain.spriteHeights[1] * 2 < 12) {
					nextState = state == 16 ? (byte) 17 : (byte) 1;
					return;
				}
			}
			break;
		case 17:
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			drawY = 64 - (GameMain.smallRenderer.getHeight() + 2) * 2;
			for (int line = 0; line < textLines.length; line++) {
				GameMain.smallRenderer.drawString(g, 64, drawY, textLines[line], (byte) 1);
				drawY += GameMain.smallRenderer.getHeight() + 2;
			}
			// The closing text leaves for the main menu after 20 frames, also from paint.
			if (ticks > 20) {
				exitToMenu();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws three rectangles, each inset one pixel inside the last, converting map coordinates to
	 * the screen by subtracting the camera; the outer one uses a darker colour, and enemy targets
	 * a different pair.
	 */
	private static void drawTargetBox(Graphics g, int x, int y, int width, int height, boolean enemy) {
		g.resetClip();
		for (int inset = 0; inset < 3; inset++) {
			if (inset == 0) {
				g.setColor(enemy ? 6291456 : 24576);
			} else {
				g.setColor(enemy ? 16715792 : 1113872);
			}
			g.drawRect(x + inset - cameraX, y + inset - cameraY, width - inset * 2, height - inset * 2);
		}
	}

	/**
	 * Draws the menu panel: its top tile at 17, 30, a filled body 62 pixels tall and two shortened
	 * lines below as a bevel.
	 */
	public static void drawMenuPanel(Graphics g) {
		GameMain.drawTile(g, 116, 17, 30, 0);
		g.resetClip();
		g.setColor(2559499);
		g.fillRect(17, 45, GameMain.spriteSheetClipW[116], 62);
		g.drawLine(18, 107, 17 + GameMain.spriteSheetClipW[116] - 1, 107);
		g.drawLine(19, 108, 17 + GameMain.spriteSheetClipW[116] - 2, 108);
	}

	/**
	 * Draws the title bar and the bottom soft-key bar; the two tabs slide in as progress grows, 4
	 * pixels per unit.
	 */
	public static void drawHeader(Graphics g, FontRenderer font, String title, byte leftIcon, byte rightIcon, int progress) {
		g.resetClip();
		g.drawImage(6, 0, 0);
		font.drawString(g, 64, 8, title, (byte) 1);
		g.resetClip();
		g.setColor(0);
		drawY = 128 - GameMain.spriteSheetClipH[109];
		g.fillRect(0, drawY - 1, 128, GameMain.spriteSheetClipH[109] + 1);
		// the two soft key tabs slide in from the sides
		drawX = GameMain.minValue(0, (progress << 2) - GameMain.spriteSheetClipW[109]);
		GameMain.drawTile(g, 109, drawX, drawY, 0);
		if (leftIcon == 1) {
			GameMain.drawTile(g, 112, drawX + (28 - GameMain.spriteSheetClipW[112]) / 2, drawY + 3, 0);
		} else if (leftIcon == 2) {
			GameMain.drawTile(g, 113, drawX + (28 - GameMain.spriteSheetClipW[113]) / 2, drawY + 3, 0);
		}
		drawX = 128 - GameMain.minValue(GameMain.spriteSheetClipW[109], progress << 2);
		GameMain.drawTile(g, 109, drawX, drawY, 1);
		if (rightIcon == 1) {
			GameMain.drawTile(g, 110, drawX + 9 + (28 - GameMain.spriteSheetClipW[110]) / 2, drawY + 3, 0);
			return;
		}
		if (rightIcon == 2) {
			GameMain.drawTile(g, 111, drawX + 9 + (28 - GameMain.spriteSheetClipW[111]) / 2, drawY + 3, 0);
		}
	}

	/**
	 * The scroll bar is only drawn when there are more lines than fit; the top arrow shows when
	 * scrolled down and the bottom one while lines remain below.
	 */
	public static void drawScrollBar(Graphics g, int firstLine, byte visible, int total) {
		g.resetClip();
		if (total > visible) {
			g.setColor(9935156);
			g.fillRect(128 - GameMain.spriteSheetClipW[117] - 1, GameMain.spriteHeights[6], GameMain.spriteSheetClipW[117] + 1, 128 - GameMain.spriteHeights[6] - 1 - GameMain.spriteSheetClipH[109]);
			if (firstLine != 0) {
				GameMain.drawTile(g, 117, 128 - GameMain.spriteSheetClipW[117], GameMain.spriteHeights[6] + 1, 2);
			}
			if (firstLine < total - visible) {
				GameMain.drawTile(g, 117, 128 - GameMain.spriteSheetClipW[117], 128 - GameMain.spriteSheetClipH[109] - GameMain.spriteSheetClipH[117] - 2, 0);
			}
		}
	}

	/**
	 * Draws the ground layer for the visible cells, starting one column left of the camera and
	 * three columns and rows past the 8 cells that fill 128 pixels, clamped to the map.
	 */
	private static void drawTiles(Graphics g) {
		firstColumn = GameMain.maxValue(cameraTileX - 1, 0);
		firstRow = cameraTileY;
		lastColumn = GameMain.minValue(8 + firstColumn + 3, GameMain.sheetWidths[GameMain.animationTable[mission]]);
		lastRow = GameMain.minValue(8 + firstRow + 3, GameMain.sheetHeights[GameMain.animationTable[mission]]);
		rowOffset = firstRow * GameMain.sheetWidths[GameMain.animationTable[mission]];
		g.resetClip();
		// Missions 0 and 4 (and 5 and 7) get one background colour and the rest another.
		g.setColor(mission != 0 && mission != 4 && mission != 5 && mission != 7 ? 9679171 : 7434608);
		g.fillRect(0, 0, 128, 128);
		int startX = firstColumn * 16 - viewX;
		drawY = firstRow * 16 - viewY;
		int clipColumn = GameMain.minValue(8 + firstColumn + 1, GameMain.sheetWidths[GameMain.animationTable[mission]]);
		int clipRow = GameMain.minValue(8 + firstRow + 1, GameMain.sheetHeights[GameMain.animationTable[mission]]);
		g.resetClip();
		for (int row = firstRow; row < lastRow; row++) {
			drawX = startX;
			for (int column = firstColumn; column < lastColumn; column++) {
				byte tile;
				if ((tile = GameMain.maskRows[GameMain.animationTable[27 + mission]][rowOffset + column]) > -1) {
					byte image = GameMain.paletteRows[GameMain.animationTable[27 + mission]][tile];
					// paletteIndex picks how a tile is drawn: a plain image, a tile, an object or
					// an animated tile; the first two kinds are only drawn up to one cell past the
					// screen.
					switch (GameMain.paletteIndex[GameMain.animationTable[27 + mission]][tile]) {
					case 0:
						if (row <= clipRow && column <= clipColumn) {
							g.drawImage(image, drawX, drawY);
						}
						break;
					case 1:
						if (row <= clipRow && column <= clipColumn) {
							GameMain.drawTile(g, image, drawX, drawY, 0);
							g.resetClip();
						}
						break;
					case 2:
						if (column >= cameraTileX) {
							GameMain.drawObjects(g, image, drawX, drawY);
							g.resetClip();
						}
						break;
					case 3:
						if (column >= cameraTileX && (column <= clipColumn || image < 5 || image > 7)) {
							GameMain.drawAnimatedTile(g, image, drawX, drawY, 0);
							g.resetClip();
						}
						break;
					default:
						break;
					}
				}
				drawX += 16;
			}
			drawY += 16;
			rowOffset += GameMain.sheetWidths[GameMain.animationTable[mission]];
		}
	}

	/**
	 * Draws dead units first, under everything, then walks the object rows top to bottom, drawing
	 * before each row the units whose y lies above it, so units lower on screen cover the objects
	 * behind them.
	 */
	private static void drawObjects(Graphics g) {
		for (int i = 0; i < sortedEntities.length; i++) {
			if (sortedEntities[i].state == 8 && sortedEntities[i].kind != 30) {
				sortedEntities[i].draw(g, viewX, viewY);
			}
		}
		firstColumn = cameraTileX;
		firstRow = cameraTileY;
		lastColumn = GameMain.minValue(8 + firstColumn + 3, GameMain.sheetWidths[GameMain.animationTable[mission]]);
		lastRow = GameMain.minValue(8 + firstRow + 3, GameMain.sheetHeights[GameMain.animationTable[mission]]);
		rowOffset = firstRow * GameMain.sheetWidths[GameMain.animationTable[mission]];
		drawY = firstRow * 16 - viewY;
		int startX = firstColumn * 16 - viewX;
		int nextEntity = 0;
		for (int row = firstRow; row < lastRow; row++) {
			drawX = startX;
			// entities above this row are drawn before its objects
			for (int index = nextEntity; index < sortedEntities.length && sortedEntities[index].posY - viewY < drawY; index++) {
				if (sortedEntities[index].state != 8 || sortedEntities[index].kind == 30) {
					g.resetClip();
					sortedEntities[index].draw(g, viewX, viewY);
				}
				nextEntity++;
			}
			for (int column = firstColumn; column < lastColumn; column++) {
				byte tile;
				if ((tile = GameMain.maskRows[GameMain.animationTable[18 + mission]][rowOffset + column]) > -1) {
					g.resetClip();
					// Tiles marked 9 in paletteIndex are drawn at an offset from animPartW and
					// animPartH, using the drawing method in animPartX and the image in animPartY.
					if (GameMain.paletteIndex[GameMain.animationTable[18 + mission]][tile] == 9) {
						int objectX = drawX + GameMain.animPartW[tileObjects[tile]];
						int objectY = drawY + GameMain.animPartH[tileObjects[tile]];
						if (objectX <= 128 && objectY <= 128) {
							byte image = GameMain.animPartY[tileObjects[tile]];
							switch (GameMain.animPartX[tileObjects[tile]]) {
							case 0:
								g.drawImage(image, objectX, objectY);
								break;
							case 1:
								GameMain.drawTile(g, image, objectX, objectY, 0);
								g.resetClip();
								break;
							case 2:
								GameMain.drawObjects(g, image, objectX, objectY);
								g.resetClip();
								break;
							case 3:
								GameMain.drawAnimatedTile(g, image, objectX, objectY, 0);
								g.resetClip();
								break;
							default:
								break;
							}
						}
					} else {
						g.drawImage(tileObjects[tile], drawX, drawY);
					}
				}
				drawX += 16;
			}
			drawY += 16;
			rowOffset += GameMain.sheetWidths[GameMain.animationTable[mission]];
		}
		// Units below the last object row are drawn last, on top.
		for (int index = nextEntity; index < sortedEntities.length; index++) {
			sortedEntities[index].draw(g, viewX, viewY);
		}
	}

	private static void drawPickups(Graphics g) {
		for (int pickup = 0; pickup < pickupType.length; pickup++) {
			if (pickupType[pickup] >= 0 && pickupVisible[pickup]) {
				// Pickups are placed with the camera rather than the view, so the shake does not
				// move them.
				GameMain.drawFrame(g, GameMain.spriteCodes[115 + pickupType[pickup]], pickupFrame[pickup], pickupX[pickup] - cameraX, pickupY[pickup] - cameraY, 0);
			}
		}
	}

	private static void drawBullets(Graphics g) {
		for (int bullet = 0; bullet < bulletType.length; bullet++) {
			if (bulletType[bullet] >= 0 && bulletSprite[bullet] >= 0) {
				GameMain.drawFrame(g, bulletSprite[bullet], bulletFrame[bullet], bulletX[bullet] - viewX, bulletY[bullet] - viewY, bulletFlipped[bullet] ? 1 : 0);
			}
		}
	}

	/**
	 * Draws the upper HUD at the hudSlide offset: two icons at weapon level 1, three of another
	 * kind from level 2, and the health bar, hidden on odd healthFlash values.
	 */
	private static void drawHealthHud(Graphics g) {
		g.resetClip();
		g.drawImage(56, 0, hudSlide);
		if (weaponLevel == 1) {
			g.drawImage(58, 22, 2);
			g.drawImage(58, 22 + GameMain.spriteWidths[58] + 4, 2);
		} else if (weaponLevel >= 2) {
			g.drawImage(59, 22, 2);
			drawX = 22 + GameMain.spriteWidths[58] + 4;
			g.drawImage(59, drawX, 2);
			drawX += GameMain.spriteWidths[58] + 4;
			g.drawImage(59, drawX, 2);
		}
		if (healthFlash > 0) {
			healthFlash--;
		}
		if ((healthFlash & 1) == 0) {
			g.drawImageRegion(55, 51, 2 + hudSlide, healthBarWidth, GameMain.spriteHeights[55], 0, 0);
		}
	}

	private static void drawWeaponHud(Graphics g) {
		g.resetClip();
		// The lower HUD uses hudY minus hudSlide, so it slides in from below while the upper one
		// comes from above.
		g.drawImage(57, 10, GameMain.hudY - hudSlide);
		if (reloadFlash > 0) {
			reloadFlash--;
		}
		if ((reloadFlash & 1) == 0) {
			g.drawImageRegion(54, 14, GameMain.reloadBarY - hudSlide, reloadBarWidth, GameMain.spriteHeights[54], 0, 0);
		}
	}

	/**
	 * Sets the flag for a key; codes 48 to 57 are the keypad digits and the negative codes are
	 * other keys, and any press within 100 ms of the last accepted one is ignored, even a
	 * different key.
	 */
	public final void onKeyPressed(int keyCode) {
		// ignore key repeats faster than 100 ms
		if (System.currentTimeMillis() >= nextKeyTime) {
			switch (keyCode) {
			case -20:
			case 53:
				keyFire = true;
				break;
			case -18:
				keyBack = true;
				break;
			case -16:
				keySelect = true;
				break;
			case -14:
			case 52:
				keyLeft = true;
				break;
			case -13:
			case 54:
				keyRight = true;
				break;
			case -12:
			case 56:
				keyDown = true;
				break;
			case -11:
			case 50:
				keyUp = true;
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
	 * -9999 and -9998 clear every flag; other codes clear their own key.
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
			keySelect = false;
			keyBack = false;
			keyTurnLeft = false;
			keyTurnRight = false;
			keySpecial = false;
			keyTurnLeftAlt = false;
			keyTurnRightAlt = false;
			return;
		case -20:
		case 53:
			// fire stays held during gameplay
			if (state != 4) {
				keyFire = false;
				return;
			}
			break;
		case -18:
			keyBack = false;
			return;
		case -16:
			keySelect = false;
			return;
		case -14:
		case 52:
			keyLeft = false;
			return;
		case -13:
		case 54:
			keyRight = false;
			return;
		case -12:
		case 56:
			keyDown = false;
			return;
		case -11:
		case 50:
			keyUp = false;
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
	 * Edges are inclusive, so boxes that only touch count: 0, 0, 10, 10 and 10, 5, 20, 15 overlap
	 * because both share x 10.
	 */
	public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
		boolean overlapX = false;
		boolean overlapY = false;
		if (left1 >= left2 && left1 <= right2) {
			overlapX = true;
		} else if (right1 >= left2 && right1 <= right2) {
			overlapX = true;
		} else if (left2 >= left1 && left2 <= right1) {
			overlapX = true;
		} else if (right2 >= left1 && right2 <= right1) {
			overlapX = true;
		}
		if (top1 >= top2 && top1 <= bottom2) {
			overlapY = true;
		} else if (bottom1 >= top2 && bottom1 <= bottom2) {
			overlapY = true;
		} else if (top2 >= top1 && top2 <= bottom1) {
			overlapY = true;
		} else if (bottom2 >= top1 && bottom2 <= bottom1) {
			overlapY = true;
		}
		if (overlapX && overlapY) {
			return true;
		}
		return false;
	}

	/**
	 * Takes the first free bullet slot; with all 15 in use the shot is dropped.
	 */
	public static void fireBullet(byte type, int x, int y, byte direction, boolean fromEnemy) {
		for (int bullet = 0; bullet < bulletType.length; bullet++) {
			if (bulletType[bullet] < 0) {
				bulletType[bullet] = type;
				bulletX[bullet] = (short) x;
				bulletY[bullet] = (short) y;
				bulletDirection[bullet] = direction;
				// Directions 7 to 11 use the flipped sprite.
				bulletFlipped[bullet] = direction > 6;
				bulletFromEnemy[bullet] = fromEnemy;
				bulletExploding[bullet] = false;
				switch (type) {
				case 0:
					// Types 0 and 1 take a sprite per direction from spriteCodes; types 2 to 5 use
					// fixed sprites 40 to 43.
					bulletSprite[bullet] = GameMain.spriteCodes[84 + direction];
					break;
				case 1:
					bulletSprite[bullet] = GameMain.spriteCodes[96 + direction];
					break;
				case 2:
					bulletSprite[bullet] = 40;
					break;
				case 3:
					bulletSprite[bullet] = 41;
					break;
				case 4:
					bulletSprite[bullet] = 42;
					break;
				case 5:
					bulletSprite[bullet] = 43;
					break;
				default:
					break;
				}
				bulletFrame[bullet] = 0;
				// Frame timer -1 lets advanceFrame start the animation from its first frame.
				bulletFrameTimer[bullet] = -1;
				bulletProgress[bullet] = 0;
				return;
			}
		}
	}

	/**
	 * Takes the first free pickup slot; with all 10 in use the pickup is dropped.
	 */
	public static void spawnPickup(byte type, short x, short y) {
		for (int pickup = 0; pickup < pickupType.length; pickup++) {
			if (pickupType[pickup] < 0) {
				pickupType[pickup] = type;
				pickupX[pickup] = x;
				pickupY[pickup] = y;
				pickupFrame[pickup] = 0;
				pickupFrameTimer[pickup] = -1;
				return;
			}
		}
	}
}
