/**
 * Runs the game's front-end screens: the sound prompt, logo, press-any-key, main menu, settings,
 * high scores, instructions, about, mission select and difficulty select, each chosen by the
 * number game.getScene returns. reset fills the shared MissionScreen.textLines array and title for
 * the current scene. update advances frameTick and repeats held keys, paint draws the scene, and
 * onKeyPressed moves the cursor or switches scene through game.setScene. All screen state is held
 * in public static fields, so paint and onKeyPressed read cursorIndex and textLines as reset left
 * them, and other classes can read them too.
 */
public final class MenuScreen implements AppController {
	/**
	 * Owning game object; scene, state, resources, sound and app properties are all reached
	 * through it.
	 */
	private GameMain game;
	
	
    /**
     * Counts update calls since the last reset; paint uses it for the blinking prompt, the bobbing
     * arrows, the soft-key positions and the throttled text redraw.
     */
    public static int frameTick = 0;
    /**
     * Heading for the current screen; in scene 7 it briefly holds the version string and then the
     * whole about text before it is set to "About".
     */
    public static String title;
    /**
     * Selected row in the main menu, settings and mission screens, but the first visible row in
     * the scrolling high score, instructions and about screens.
     */
    public static int cursorIndex;
    /**
     * Key code still held, or -9999 when none is held; update replays it in scrolling screens.
     */
    public static int pendingKey;
    /**
     * Frames left before update replays pendingKey; each replay calls onKeyPressed, which sets it
     * back to 5, so a held key fires every 5 updates.
     */
    public static int holdTimer;
    public static int drawY = 0;
    /**
     * Derived from frameTick in drawSoftKeys, so the soft-key x positions depend on how long the
     * screen has been shown.
     */
    public static int softKeyOffset = 0;
    /**
     * Number of difficulty rows drawn and the bound for selectedLevel in scene 10; the presets in
     * onKeyPressed cover levels 0 to 4.
     */
    public static byte difficultyCount = 5;
    /**
     * In scene 10 the highlighted difficulty; in scene 9 the mission read from GameMain.mission,
     * which is the furthest row the cursor may reach.
     */
    public static byte selectedLevel;

    /**
     * Clears resources, turns the backlight on and applies two tint calls, then sets up data for
     * the current scene; scenes 2, 9 and 10 return early and leave textLines and title as they
     * were.
     */
    public final void reset() {
        game.getResources().reset();
        game.getResources().setBacklight(true);
        game.getResources().tint(2, 0x45, 100, 255, 255, 0);
        game.getResources().tint(2, 0x46, 100, 100, 100, 100);
        frameTick = 0;
        cursorIndex = 0;
        pendingKey = -9999;
        // Each state sets its own item list and title; frameTick, cursorIndex and pendingKey are
        // reset first so a new screen always starts at the top and repeats no key held before it.
        switch (game.getScene()) {
			case 2:
			{
				GameMain.playSound((byte) 0, false, (byte) 2);
				return;
			}
			case 3: // main menu
			{
				// Only in state 3 does "Resume Game" lead the list, so the other labels shift down
				// one index; the select handler compares label text rather than indexes, so both
				// lists work.
				if (GameMain.getState() == 3) {
					MissionScreen.textLines = new String[] { "Resume Game", "New Game", "Load Game", "High Score", "Settings", "Instructions", "About" };
				}
				else {
					MissionScreen.textLines = new String[] { "New Game", "Load Game", "High Score", "Settings", "Instructions", "About" };
				}
				break;
			}
			case 4: // settings
			{
				// Labels come from the current settings; the screen then edits only these strings,
				// and the back key copies them into Settings.
				MissionScreen.textLines = new String[2];
				MissionScreen.textLines[0] = "Sound" + (Settings.isSoundEnabled() ? " On" : " Off");
				MissionScreen.textLines[1] = "Vibration" + (Settings.isVibrationEnabled() ? " On" : " Off");
				title = "Settings";
				break;
			}
			case 5: // high scores
			{
				// textLines now refers to the same array as highScoreNames, one name per mission,
				// matched to highScores by index in paint.
				MissionScreen.textLines = GameMain.highScoreNames;
				title = "High Score";
				break;
			}
			case 6: // instructions
			{
				// Wrapped at width 114 into the lines that the instructions screen shows seven at
				// a time.
				MissionScreen.textLines = GameMain.fontRenderer.wrapText("Complete the five missions including the rescue of The Allied Force and the destruction on opponent camp, etc.\n\nThe intelligencer, Nik will provide warfare information.\n\nThere are two firepower systems: unlimited bullets and the limited powerful grenades. When the bar reaches its full level, you can apply the grenades.\n\n1/7: Turn the turret in anti-clockwise manner\n\n3/9: Turn the turret in clockwise manner\n\n2/Up: Move Up\n\n4/Left: Move Left\n\n6/Right: Move Right\n\n8/Down: Move Down\n\n5/Fire: Bullet Firepower\n\n0: Grenades Firepower\n\nLeft Soft Key: Back to Title\n\nRight Soft Key: Paused".toCharArray(), 114);
				title = "Instructions";
				break;
			}
			case 7: // about
			{
				title = game.getAppProperty("MIDlet-Version");
				// A version is shown only when its second character is a dot, so "1.2" becomes
				// "V.1.2"; null, blank or other forms leave an empty line.
				if ((title != null) && (!title.trim().equals("")) && (title.length() >= 2) && (title.charAt(1) == '.')) {
					title = "V." + title;
				}
				else {
					title = "";
				}
				title = "Pixelforge\nBattlefields of Tanks\n" + title + "\n" + "\nProgram by Pixelforge.\n" + "(c) Pixelforge 2006.\n" + "All Rights Reserved.\n" + "http://corp.pixelforge.example";
				MissionScreen.textLines = GameMain.fontRenderer.wrapText(title.toCharArray(), 114);
				title = "About";
				break;
			}
			case 8: // name input
			{
				MissionScreen.textLines = new String[1];
				MissionScreen.textLines[0] = "Your Name: ";
				title = "Input Your Name";
				break;
			}
			case 9: // load mission
			{
				// The cursor starts on the stored mission, and selectedLevel keeps that number as
				// the limit for moving down.
				selectedLevel = GameMain.mission;
				cursorIndex = selectedLevel;
				game.getResources().tint(2, 0x45, 100, 255, 255, 0);
				game.getResources().tint(2, 0x46, 100, 100, 100, 100);
				return;
			}
			case 10: // difficulty
			{
				// The current difficulty is highlighted first.
				selectedLevel = GameMain.difficulty;
				game.getResources().tint(2, 0x45, 100, 255, 255, 0);
				game.getResources().tint(2, 0x46, 100, 100, 100, 100);
				return;
			}
		}
    }

    public final void pause() {
        Settings.stopMusic();
    }

    public final void onShow() {
        switch (game.getScene()) {
			// Sound is replayed on showing any scene except the sound prompt and the logo.
			case 0:
			case 1:
				return;
			default:
				GameMain.playSound((byte) 0, false, (byte) 2);
		}
		return;
    }

    public final void update() {
        frameTick++;
        switch (game.getScene()) {
			case 2:
			{
				// On the press-any-key screen, frameTick cycles from 0 to 9, and paint shows the
				// prompt for values up to 6, which makes it blink.
				frameTick %= 10;
				return;
			}
			case 1:
			{
				// frameTick is incremented before this check, so the logo holds for 20 updates
				// after reset and the 21st switches to scene 2.
				if (frameTick > 20) {
					game.setScene((byte) 2);
				}
				return;
			}
			case 3:
			{
				// A non-zero sound status restarts the menu music, which makes it loop.
				if (Settings.getSoundStatus() != 0) {
					GameMain.playSound((byte) 0, false, (byte) 2);
				}
				return;
			}
			// Key repeat works only in these list screens; the main menu and settings act once per
			// press.
			case 6:
			case 7:
			case 5:
			case 10:
			case 9:
			{
				// repeat the held key once its delay runs out
				if ((pendingKey != -9999) && (holdTimer > 0)) {
					holdTimer--;
					if (holdTimer == 0) {
						onKeyPressed(pendingKey);
					}
				}
				return;
			}
		}
    }

    public final void paint(Graphics graphics) {
        switch (game.getScene()) {
			case 0: // sound prompt
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 110);
				// Minus binds tighter than shift, so y is (110 - height) / 2; a font height of 10
				// gives y 50.
				GameMain.fontRenderer.drawString(graphics, 64, 110 - GameMain.fontRenderer.getHeight() >> 1, "Enable Sound?", (byte) 1);
				drawSoftKeys(graphics, "Yes", "No");
				return;
			}
			case 1: // logo
			{
				graphics.setRgb(255, 255, 255);
				graphics.fillRect(0, 0, 128, 110);
				// Centres sprite 0 in the 128 by 110 area using the same precedence.
				graphics.drawImage(0, 128 - GameMain.spriteWidths[0] >> 1, 110 - GameMain.spriteHeights[0] >> 1);
				return;
			}
			case 2:
			case 3:
			{
				graphics.resetClip();
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 110);
				graphics.drawImage(3, 0, GameMain.titleY);
				if (game.getScene() == 3) {
					// Only the selected label is drawn, centred at x 64; the arrows above and
					// below show that more items exist.
					GameMain.smallRenderer.drawString(graphics, 64, 81, MissionScreen.textLines[cursorIndex], (byte) 1);
					// The arrow offset cycles through 0, 1, 2 and 3 pixels as frameTick changes,
					// so the arrows bob up and down.
					int arrowOffset = (frameTick & 6) >> 1;
					graphics.resetClip();
					// The up arrow is hidden on the first item and the down arrow, sprite 4 drawn
					// with transform 2, on the last.
					if (cursorIndex != 0) {
						graphics.drawImage(4, 60, 81 - GameMain.spriteHeights[4] - 2 - arrowOffset);
					}
					if (cursorIndex != MissionScreen.textLines.length - 1) {
						graphics.drawSpriteTransformed(4, 60, 92 + arrowOffset, 2);
					}
					drawSoftKeys(graphics, "Select", "Exit");
					return;
				}
				if (frameTick <= 6) {
					GameMain.fontRenderer.drawString(graphics, 64, 81, "Press Any Key", (byte) 1);
				}
				return;
			}
			case 6:
			case 7:
			{
				graphics.setColor(2896396);
				// The text is redrawn on frames 0, 1, 4, 8 and every later multiple of 4; other
				// frames repaint only the header and scroll bar over the last text.
				if (((frameTick & 3) == 0) || (frameTick == 1)) {
					graphics.fillRect(0, 0, 128, 110);
					drawY = 32;
					// Up to seven lines from cursorIndex, the same page size used as the scroll
					// limit in onKeyPressed.
					for (int i = cursorIndex; (i < cursorIndex + 7) && (i < MissionScreen.textLines.length); i++) {
						GameMain.fontRenderer.drawString(graphics, 7, drawY, MissionScreen.textLines[i]);
						drawY += GameMain.spriteHeights[1] + 5;
					}
				}
				MissionScreen.drawHeader(graphics, GameMain.smallRenderer, game.getScene() == 6 ? "Instructions" : "About", (byte) 0, (byte) 1, frameTick);
				MissionScreen.drawScrollBar(graphics, cursorIndex, (byte) 7, MissionScreen.textLines.length);
				return;
			}
			case 4:
			{
				graphics.resetClip();
				graphics.setColor(2896396);
				graphics.fillRect(0, 0, 128, 110);
				MissionScreen.drawHeader(graphics, GameMain.smallRenderer, title, (byte) 2, (byte) 2, frameTick);
				// The selected row uses tile 118 and missionRenderer, the other tile 119 and
				// smallRenderer; rows are one sprite-2 height plus 6 apart.
				drawY = 52 - GameMain.spriteHeights[2];
				for (int i = 0; i < 2; i++) {
					graphics.resetClip();
					if (i == cursorIndex) {
						GameMain.drawTile(graphics, 118, 27, drawY + 2, 0);
						GameMain.missionRenderer.drawString(graphics, 35, drawY, MissionScreen.textLines[i]);
					}
					else {
						GameMain.drawTile(graphics, 119, 27, drawY + 2, 0);
						GameMain.smallRenderer.drawString(graphics, 35, drawY, MissionScreen.textLines[i]);
					}
					drawY += GameMain.spriteHeights[2] + 6;
				}
				return;
			}
			case 5:
			{
				graphics.setColor(2896396);
				graphics.fillRect(0, 0, 128, 110);
				// Each entry takes two rows of height plus 5, which equals one stripe of twice the
				// height plus 10, and the stripe phase follows cursorIndex parity, so shading
				// stays with the same entries as the list scrolls.
				boolean fillStripe = (cursorIndex & 1) != 0;
				
				graphics.resetClip();
				graphics.setColor(2107402);
				int stripeY = 29;
				while (stripeY < 110 - GameMain.spriteSheetClipH[109]) {
					if (fillStripe) {
						graphics.fillRect(0, stripeY, 128, GameMain.spriteHeights[1] * 2 + 10);
					}
					fillStripe = !fillStripe;
					stripeY += GameMain.spriteHeights[1] * 2 + 10;
				}
				MissionScreen.drawHeader(graphics, GameMain.smallRenderer, "High Score", (byte) 0, (byte) 1, frameTick);
				drawY = 32;
				// Three entries fit per page, matching the limit of 3 used for scene 5 in
				// onKeyPressed; each shows a mission heading, then the name and a score
				// right-aligned at x 113.
				for (int i = cursorIndex; i < GameMain.minValue(cursorIndex + 3, MissionScreen.textLines.length); i++) {
					GameMain.fontRenderer.drawString(graphics, 7, drawY, new StringBuffer().append("MISSION ").append(i + 1).append(".").toString());
					drawY += 5 + GameMain.spriteHeights[1];
					GameMain.fontRenderer.drawString(graphics, 22, drawY, MissionScreen.textLines[i]);
					GameMain.fontRenderer.drawString(graphics, 113, drawY, new StringBuffer().append("").append(GameMain.highScores[i]).toString(), (byte) 2);
					drawY += 5 + GameMain.spriteHeights[1];
				}
				// Positions are doubled because each entry spans two rows, so entry 1 of 5 is
				// reported as row 2 of 10.
				MissionScreen.drawScrollBar(graphics, cursorIndex << 1, (byte) 7, MissionScreen.textLines.length << 1);
				return;
			}
			case 9:
			{
				graphics.resetClip();
				graphics.fillRect(0, 0, 128, 110);
				drawY = GameMain.spriteHeights[6] + 4;
				for (int i = GameMain.minValue(0, GameMain.maxValue(0, cursorIndex - 2)); i < GameMain.minValue(5, GameMain.maxValue(0, cursorIndex - 2) + 5); i++) {
					// Labels sit at menuLabels index 15 plus the mission; the highlighted one uses
					// missionRenderer, missions above selectedLevel menuRenderer, the rest
					// smallRenderer.
					if (i == cursorIndex) {
						GameMain.missionRenderer.drawString(graphics, 64, drawY, GameMain.menuLabels[15 + i], (byte) 1);
					} else if (i > selectedLevel) {
						GameMain.menuRenderer.drawString(graphics, 64, drawY, GameMain.menuLabels[15 + i], (byte) 1);
					}
					else {
						GameMain.smallRenderer.drawString(graphics, 64, drawY, GameMain.menuLabels[15 + i], (byte) 1);
					}
					drawY += GameMain.spriteHeights[2] + 2;
					// An arrow follows each of the first four rows up to selectedLevel; the one
					// after selectedLevel moves between drawY and drawY + 2 as frameTick bit 2
					// changes.
					if (i < 4) {
						if (i < selectedLevel) {
							graphics.drawSpriteTransformed(4, 128 - GameMain.spriteWidths[4] >> 1, drawY, 2);
						} else if (i == selectedLevel) {
							graphics.drawSpriteTransformed(4, 128 - GameMain.spriteWidths[4] >> 1, drawY - (frameTick & 2) + 2, 2);
						}
					}
					drawY += GameMain.spriteHeights[4] + 4;
				}
				MissionScreen.drawHeader(graphics, GameMain.smallRenderer, "Load Game", (byte) 1, (byte) 1, frameTick);
				return;
			}
			case 10:
			{
				graphics.setColor(2896396);
				graphics.fillRect(0, 0, 128, 110);
				MissionScreen.drawHeader(graphics, GameMain.smallRenderer, "Difficulty", (byte) 1, (byte) 1, frameTick);
				MissionScreen.drawMenuPanel(graphics);
				// Rows start 32 pixels plus the clip height of sprite 116 from the top.
				drawY = 30 + GameMain.spriteSheetClipH[116] + 2;
				for (int i = 0; i < difficultyCount; i++) {
					graphics.resetClip();
					if (i == selectedLevel) {
						GameMain.drawTile(graphics, 118, 27, drawY + 2, 0);
						// menuLabels 0 to 4 are drawn as the difficulty names, indexed by level.
						GameMain.missionRenderer.drawString(graphics, 35, drawY, GameMain.menuLabels[i + 0]);
					}
					else {
						GameMain.drawTile(graphics, 119, 27, drawY + 2, 0);
						GameMain.menuRenderer.drawString(graphics, 35, drawY, GameMain.menuLabels[i + 0]);
					}
					drawY += GameMain.spriteHeights[2] + 2;
				}
				return;
			}
		}
    }

    /**
     * Null labels are skipped; the right label is drawn with alignment 2 at 128 minus the same
     * value used as the left x, so both mirror each other across the screen.
     */
    private static void drawSoftKeys(Graphics graphics, String leftText, String rightText) {
        softKeyOffset = frameTick - 15;
        drawY = 110 - GameMain.spriteHeights[1] - 1;
        if (leftText != null) {
            GameMain.fontRenderer.drawString(graphics, GameMain.minValue(2, softKeyOffset), drawY, leftText);
        }
        if (rightText != null) {
            GameMain.fontRenderer.drawString(graphics, 128 - GameMain.minValue(2, softKeyOffset), drawY, rightText, (byte) 2);
        }
    }

    public final void onKeyReleased(int key) {
        // Any release clears the pending key, which stops the repeat even if another key is still
        // down.
        pendingKey = -9999;
    }

    /**
     * Every key press is recorded as pending so update can repeat it in scrolling screens, including
     * presses that this state ignores.
     */
    public final void onKeyPressed(int key) {
        pendingKey = key;
        holdTimer = 5;
        // A plain break inside an inner switch only leaves that switch and then reaches the
        // following break dispatch, so both forms end handling the same way.
        dispatch:
        switch (game.getScene()) {
			case 0: {
				switch (key) {
					// -22 answers No and -21 answers Yes; both go on to the logo, and any other
					// key is ignored.
					case -22: {
						Settings.setSoundEnabled(false);
						game.setScene((byte) 1);
						break dispatch;
					}
					case -21: {
						Settings.setSoundEnabled(true);
						game.setScene((byte) 1);
						break dispatch;
					}
				}
				break dispatch;
			}
			case 1:
				return;
			case 2:
				// Any key here opens the main menu.
				game.setScene((byte) 3);
				return;
			case 3: {
				switch (key) {
					case -21: 
					case -20: 
					// 53, 56 and 50 are the digit keys 5, 8 and 2, paired with the codes for
					// select, down and up.
					case 53: {
						String selectedItem = MissionScreen.textLines[cursorIndex];
						if (selectedItem.equals("Resume Game")) {
							// Resume sets state 2 and goes straight to scene 11; New Game sets
							// state 0 and picks a difficulty; Load Game sets state 1 and picks a
							// mission first.
							game.setState((byte) 2);
							Settings.stopMusic();
							game.setScene((byte) 11);
							break dispatch;
						}
						if (selectedItem.equals("New Game")) {
							game.setState((byte) 0);
							game.setScene((byte) 10);
							break dispatch;
						}
						if (selectedItem.equals("Load Game")) {
							game.setState((byte) 1);
							game.setScene((byte) 9);
							break dispatch;
						}
						if (selectedItem.equals("High Score")) {
							game.setScene((byte) 5);
							break dispatch;
						}
						if (selectedItem.equals("Settings")) {
							game.setScene((byte) 4);
							break dispatch;
						}
						if (selectedItem.equals("Instructions")) {
							game.setScene((byte) 6);
							break dispatch;
						}
						if (!selectedItem.equals("About")) break;
						game.setScene((byte) 7);
						break dispatch;
					}
					case -6: 
					case 56: {
						if (cursorIndex >= MissionScreen.textLines.length - 1) break;
						++cursorIndex;
						break dispatch;
					}
					case -1: 
					case 50: {
						if (cursorIndex <= 0) break;
						--cursorIndex;
						break dispatch;
					}
					case -22: {
						game.exitApp();
						break dispatch;
					}
				}
				break dispatch;
			}
			case 4: {
				switch (key) {
					case -21: 
					case -20: 
					case 53: {
						// Only the label changes here; turning vibration on also calls
						// Settings.vibrate straight away.
						if (cursorIndex == 0) {
							if (MissionScreen.textLines[0].endsWith(" Off")) {
								MissionScreen.textLines[0] = "Sound On";
								break dispatch;
							}
							MissionScreen.textLines[0] = "Sound Off";
							break dispatch;
						}
						if (cursorIndex != 1) break;
						if (MissionScreen.textLines[1].endsWith(" Off")) {
							MissionScreen.textLines[1] = "Vibration On";
							Settings.vibrate();
							break dispatch;
						}
						MissionScreen.textLines[1] = "Vibration Off";
						break dispatch;
					}
					case -6: 
					case 56: {
						if (cursorIndex >= MissionScreen.textLines.length - 1) break;
						++cursorIndex;
						break dispatch;
					}
					case -1: 
					case 50: {
						if (cursorIndex <= 0) break;
						--cursorIndex;
						break dispatch;
					}
					case -22: {
						// Each setting is written only when its label differs from the stored
						// value, and turning sound off also stops the music.
						boolean soundOff = !Settings.isSoundEnabled();
						if (soundOff && MissionScreen.textLines[0].endsWith(" On")) {
							Settings.setSoundEnabled(true);
						} else if (!soundOff && MissionScreen.textLines[0].endsWith(" Off")) {
							Settings.setSoundEnabled(false);
							Settings.stopMusic();
						}
						boolean vibrationOff = !Settings.isVibrationEnabled();
						if (vibrationOff && MissionScreen.textLines[1].endsWith(" On")) {
							Settings.setVibrationEnabled(true);
						} else if (!vibrationOff && MissionScreen.textLines[1].endsWith(" Off")) {
							Settings.setVibrationEnabled(false);
						}
						switch (game.getScene()) {
							case 4: {
								// Turning sound on from off restarts the menu music before
								// returning to the main menu; soundOff still holds the value read
								// before setSoundEnabled was called.
								if (soundOff && MissionScreen.textLines[0].endsWith(" On")) {
									GameMain.playSound((byte) 0, false, (byte) 2);
								}
								game.setScene((byte) 3);
								break;
							}
						}
						break dispatch;
					}
				}
				break dispatch;
			}
			case 5:
			case 6:
			case 7: {
				switch (key) {
					case -22: {
						game.setScene((byte) 3);
						break dispatch;
					}
					case -6: 
					case 56: {
						// The cursor stops once the last page is full: with 20 lines and a page of
						// 7 it stops at 13, and a list shorter than one page cannot scroll at all.
						if (cursorIndex >= MissionScreen.textLines.length - (game.getScene() == 5 ? 3 : 7)) break;
						++cursorIndex;
						break dispatch;
					}
					case -1: 
					case 50: {
						if (cursorIndex <= 0) break;
						--cursorIndex;
						break dispatch;
					}
				}
				break dispatch;
			}
			case 9: {
				switch (key) {
					case -21: {
						// The highlighted mission becomes the starting mission, then the
						// difficulty screen follows.
						MissionScreen.startMission = (byte) cursorIndex;
						game.setScene((byte) 10);
						break dispatch;
					}
					case -6: {
						// The cursor can go no lower than selectedLevel, the mission read in
						// reset.
						if (cursorIndex >= selectedLevel) break;
						++cursorIndex;
						break dispatch;
					}
					case -1: {
						if (cursorIndex <= 0) break;
						--cursorIndex;
						break dispatch;
					}
					case -22: {
						game.setScene((byte) 3);
					}
				}
				break dispatch;
			}
			case 10: {
				switch (key) {
					case -21: 
					case -20: {
						// Applies the chosen preset before the game starts; variables not
						// overridden below keep these defaults of 10, 30 and 10.
						game.setDifficulty(selectedLevel);
						int startFrameDuration = 10;
						int endFrameDuration = 30;
						int loopFrameDuration = 10;
						// Going down the levels, maxHealth halves from 800 to 50 and
						// scoreMultiplier rises through 8, 16, 32, 48 and 96.
						switch (selectedLevel) {
							case 0: {
								Actor.maxHealth = 800;
								Actor.allyMaxHealth = 500;
								MissionScreen.scoreMultiplier = 8;
								break;
							}
							case 1: {
								Actor.maxHealth = 400;
								Actor.allyMaxHealth = 50;
								MissionScreen.scoreMultiplier = 16;
								break;
							}
							case 2: {
								Actor.maxHealth = 200;
								Actor.allyMaxHealth = 50;
								loopFrameDuration = 5;
								MissionScreen.scoreMultiplier = 32;
								break;
							}
							case 3: {
								Actor.maxHealth = 100;
								Actor.allyMaxHealth = 50;
								endFrameDuration = 20;
								loopFrameDuration = 5;
								MissionScreen.scoreMultiplier = 48;
								break;
							}
							case 4: {
								Actor.maxHealth = 50;
								Actor.allyMaxHealth = 20;
								startFrameDuration = 1;
								endFrameDuration = 20;
								loopFrameDuration = 5;
								MissionScreen.scoreMultiplier = 96;
							}
						}
						// Difficulty values are written into frameDurations through tileFrameStarts; each range
						// stores loopFrameDuration into the last slot of the entries it covers.
						for (int i = 94; i <= 100; i++) {
							GameMain.frameDurations[GameMain.tileFrameStarts[i + 1] - 1] = (byte) loopFrameDuration;
						}
						for (int i = 103; i <= 109; i++) {
							GameMain.frameDurations[GameMain.tileFrameStarts[i + 1] - 1] = (byte) loopFrameDuration;
						}
						// For entries 48 to 54, the first slot gets startFrameDuration and the last slot
						// gets endFrameDuration, so every preset must leave both variables set before this loop.
						for (int i = 48; i <= 54; i++) {
							GameMain.frameDurations[GameMain.tileFrameStarts[i]] = (byte) startFrameDuration;
							GameMain.frameDurations[GameMain.tileFrameStarts[i + 1] - 1] = (byte) endFrameDuration;
						}
						// healthBarScale is a fixed-point ratio scaled by 1024; with maxHealth 50 on
						// the hardest preset it is spriteWidths[55] times 1024 divided by 50, so
						// maxHealth must never be zero.
						MissionScreen.healthBarScale = (GameMain.spriteWidths[55] << 10) / Actor.maxHealth;
						// The repair amount is one fifth of maxHealth, for example 800 gives 160
						// on the easiest preset and 50 gives 10 on the hardest.
						Actor.healAmount = (short) (Actor.maxHealth / 5);
						// Scene 11 is also the scene that Resume Game opens.
						game.setScene((byte) 11);
						return;
					}
					case -6: {
						// The selection stays within 0 to difficultyCount - 1, which is 4.
						if (selectedLevel >= difficultyCount - 1) break;
						++selectedLevel;
						break dispatch;
					}
					case -1: {
						if (selectedLevel <= 0) break;
						--selectedLevel;
						break dispatch;
					}
					case -22: {
						// Back returns to the main menu without applying a preset.
						game.setScene((byte) 3);
					}
				}
			}
		}
    }

    public MenuScreen(GameMain main) {
        game = main;
    }
}
