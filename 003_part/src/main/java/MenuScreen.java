public final class MenuScreen implements GameHost {
	private GameData host;
	
	
    public static int frameCount = 0;
    public static String title;
    public static int cursorIndex;
    public static int pendingKey;
    public static int keyTimer;
    public static int drawY = 0;
    public static int scrollOffset = 0;
    public static byte itemCount = 5;
    public static byte selectedLevel;

    public final void refreshMenu() {
        host.getDisplay().clear();
        host.getDisplay().setBacklight(true);
        host.getDisplay().setColors(2, 0x45, 100, 255, 255, 0);
        host.getDisplay().setColors(2, 0x46, 100, 100, 100, 100);
        frameCount = 0;
        cursorIndex = 0;
        // Each state sets its own item list and title; frameCount and cursorIndex are reset first
        // so a new screen always starts at the top.
        switch (host.getState()) {
			case 2:
			{
				GameData.openScreen((byte) 0, false, (byte) 2);
				return;
			}
			case 3: // main menu
			{
				// Resume Game is offered only for save status 3; selection is matched by item
				// text, not index, so both lists stay valid.
				if (GameData.getSaveStatus() == 3) {
					MenuText.items = new String[] { "Resume Game", "New Game", "Load Game", "High Score", "Settings", "Instructions", "About" };
				}
				else {
					MenuText.items = new String[] { "New Game", "Load Game", "High Score", "Settings", "Instructions", "About" };
				}
				break;
			}
			case 4: // settings
			{
				MenuText.items = new String[2];
				MenuText.items[0] = "Sound" + (Sound.isSoundOn() ? " On" : " Off");
				MenuText.items[1] = "Vibration" + (Sound.isVibrationOn() ? " On" : " Off");
				title = "Settings";
				break;
			}
			case 5: // high scores
			{
				MenuText.items = GameData.highScoreLines;
				title = "High Score";
				break;
			}
			case 6: // instructions
			{
				MenuText.items = GameData.font.wrapText("Complete the five missions including the rescue of The Allied Force and the destruction on opponent camp, etc.\n\nThe intelligencer, Nik will provide warfare information.\n\nThere are two firepower systems: unlimited bullets and the limited powerful grenades. When the bar reaches its full level, you can apply the grenades.\n\n1/7: Turn the turret in anti-clockwise manner\n\n3/9: Turn the turret in clockwise manner\n\n2/Up: Move Up\n\n4/Left: Move Left\n\n6/Right: Move Right\n\n8/Down: Move Down\n\n5/Fire: Bullet Firepower\n\n0: Grenades Firepower\n\nLeft Soft Key: Back to Title\n\nRight Soft Key: Paused".toCharArray(), 114);
				title = "Instructions";
				break;
			}
			case 7: // about
			{
				title = host.readAppProperty("MIDlet-Version");
				// A version string is shown only if it looks like a dotted number such as 1.0,
				// giving V.1.0; otherwise the line is left empty.
				if ((title != null) && (!title.trim().equals("")) && (title.length() >= 2) && (title.charAt(1) == '.')) {
					title = "V." + title;
				}
				else {
					title = "";
				}
				title = "Pixelforge\nBattlefields of Tanks\n" + title + "\n" + "\nProgram by Pixelforge.\n" + "(c) Pixelforge 2006.\n" + "All Rights Reserved.\n" + "http://corp.pixelforge.example";
				MenuText.items = GameData.font.wrapText(title.toCharArray(), 114);
				title = "About";
				break;
			}
			case 8: // name input
			{
				MenuText.items = new String[1];
				MenuText.items[0] = "Your Name: ";
				title = "Input Your Name";
				break;
			}
			case 9: // load mission
			{
				// Load Game starts the cursor on the furthest level reached.
				selectedLevel = GameData.lastLevel;
				cursorIndex = selectedLevel;
				host.getDisplay().setColors(2, 0x45, 100, 255, 255, 0);
				host.getDisplay().setColors(2, 0x46, 100, 100, 100, 100);
				return;
			}
			case 10: // difficulty
			{
				selectedLevel = GameData.defaultLevel;
				host.getDisplay().setColors(2, 0x45, 100, 255, 255, 0);
				host.getDisplay().setColors(2, 0x46, 100, 100, 100, 100);
				return;
			}
		}
    }

    public final void stopMusic() {
        Sound.stop();
    }

    /**
     * Back is ignored on the sound prompt and logo screens; from any other state it returns to the
     * title screen.
     */
    public final void onBack() {
        switch (host.getState()) {
			case 0:
			case 1:
				return;
			default:
				GameData.openScreen((byte) 0, false, (byte) 2);
		}
		return;
    }

    public final void tick() {
        frameCount++;
        switch (host.getState()) {
			case 2:
			{
				// On the press-any-key screen, frameCount cycles from 0 to 9, and paint shows the
				// prompt for values up to 6, which makes it blink.
				frameCount %= 10;
				return;
			}
			case 1:
			{
				// The logo stays on screen for a little over 20 ticks, then the state moves on to
				// the title screen.
				if (frameCount > 20) {
					host.changeState((byte) 2);
				}
				return;
			}
			case 3:
			{
				// A non-zero music state restarts the title screen, which makes the menu music
				// loop.
				if (Sound.getMusicState() != 0) {
					GameData.openScreen((byte) 0, false, (byte) 2);
				}
				return;
			}
			case 6:
			case 7:
			case 5:
			case 10:
			case 9:
			{
				// repeat the held key once its delay runs out
				if ((pendingKey != -9999) && (keyTimer > 0)) {
					keyTimer--;
					if (keyTimer == 0) {
						keyPressed(pendingKey);
					}
				}
				return;
			}
		}
    }

    public final void paint(Renderer graphics) {
        switch (host.getState()) {
			case 0: // sound prompt
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 110);
				GameData.font.drawString(graphics, 64, 110 - GameData.font.getHeight() >> 1, "Enable Sound?", (byte) 1);
				drawSoftKeys(graphics, "Yes", "No");
				return;
			}
			case 1: // logo
			{
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, 128, 110);
				graphics.drawImage(0, 128 - GameData.sizes[0] >> 1, 110 - GameData.heights[0] >> 1);
				return;
			}
			case 2:
			case 3:
			{
				graphics.clearClip();
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 110);
				graphics.drawImage(3, 0, GameData.IMAGE_BACKGROUND);
				if (host.getState() == 3) {
					GameData.titleFont.drawString(graphics, 64, 81, MenuText.items[cursorIndex], (byte) 1);
					// The arrow offset cycles through 0, 1, 2 and 3 pixels as frameCount changes,
					// so the arrows bob up and down.
					int arrowOffset = (frameCount & 6) >> 1;
					graphics.clearClip();
					// The up arrow is hidden on the first item and the down arrow on the last.
					if (cursorIndex != 0) {
						graphics.drawImage(4, 60, 81 - GameData.heights[4] - 2 - arrowOffset);
					}
					if (cursorIndex != MenuText.items.length - 1) {
						graphics.drawArrowDown(4, 60, 92 + arrowOffset, 2);
					}
					drawSoftKeys(graphics, "Select", "Exit");
					return;
				}
				if (frameCount <= 6) {
					GameData.font.drawString(graphics, 64, 81, "Press Any Key", (byte) 1);
				}
				return;
			}
			case 6:
			case 7:
			{
				graphics.setColor(2896396);
				// The text body is repainted only every fourth frame, plus the first frame after a
				// reset, while the title and scroll bar are drawn every frame.
				if (((frameCount & 3) == 0) || (frameCount == 1)) {
					graphics.fillRect(0, 0, 128, 110);
					drawY = 32;
					for (int i = cursorIndex; (i < cursorIndex + 7) && (i < MenuText.items.length); i++) {
						GameData.font.drawString(graphics, 7, drawY, MenuText.items[i]);
						drawY += GameData.heights[1] + 5;
					}
				}
				MenuText.drawTitle(graphics, GameData.titleFont, host.getState() == 6 ? "Instructions" : "About", (byte) 0, (byte) 1, frameCount);
				MenuText.drawScrollBar(graphics, cursorIndex, (byte) 7, MenuText.items.length);
				return;
			}
			case 4:
			{
				graphics.clearClip();
				graphics.setColor(2896396);
				graphics.fillRect(0, 0, 128, 110);
				MenuText.drawTitle(graphics, GameData.titleFont, title, (byte) 2, (byte) 2, frameCount);
				drawY = 52 - GameData.heights[2];
				for (int i = 0; i < 2; i++) {
					graphics.clearClip();
					if (i == cursorIndex) {
						GameData.drawCursor(graphics, 118, 27, drawY + 2, 0);
						GameData.selectedFont.drawString(graphics, 35, drawY, MenuText.items[i]);
					}
					else {
						GameData.drawCursor(graphics, 119, 27, drawY + 2, 0);
						GameData.titleFont.drawString(graphics, 35, drawY, MenuText.items[i]);
					}
					drawY += GameData.heights[2] + 6;
				}
				return;
			}
			case 5:
			{
				graphics.setColor(2896396);
				graphics.fillRect(0, 0, 128, 110);
				boolean rowFlag;
				rowFlag = (cursorIndex & 1) != 0;
				
				graphics.clearClip();
				graphics.setColor(2107402);
				int verticalPos = 29;
				// Alternating bands start dark on odd cursor rows so the shading stays attached to
				// the same entries as the list scrolls by one mission.
				while (verticalPos < 110 - GameData.rowOffsets[109]) {
					if (rowFlag) {
						graphics.fillRect(0, verticalPos, 128, GameData.heights[1] * 2 + 10);
					}
					rowFlag = !rowFlag;
					verticalPos += GameData.heights[1] * 2 + 10;
				}
				MenuText.drawTitle(graphics, GameData.titleFont, "High Score", (byte) 0, (byte) 1, frameCount);
				drawY = 32;
				// Each high score row shows the mission heading, then the name on the next line,
				// with the score right-aligned at x 113.
				for (int i = cursorIndex; i < GameData.min(cursorIndex + 3, MenuText.items.length); i++) {
					GameData.font.drawString(graphics, 7, drawY, new StringBuffer().append("MISSION ").append(i + 1).append(".").toString());
					drawY += 5 + GameData.heights[1];
					GameData.font.drawString(graphics, 22, drawY, MenuText.items[i]);
					GameData.font.drawString(graphics, 113, drawY, new StringBuffer().append("").append(GameData.scores[i]).toString(), (byte) 2);
					drawY += 5 + GameData.heights[1];
				}
				// Each mission uses two text lines, so position and total are doubled to keep the
				// scroll bar in line units while the view holds three missions.
				MenuText.drawScrollBar(graphics, cursorIndex << 1, (byte) 7, MenuText.items.length << 1);
				return;
			}
			case 9:
			{
				graphics.clearClip();
				graphics.fillRect(0, 0, 128, 110);
				drawY = GameData.heights[6] + 4;
				// Only rows 0 to 4 are reachable: the lower bound always evaluates to 0 and the
				// upper bound is capped at 5, so all five missions are drawn regardless of
				// cursorIndex.
				for (int i = GameData.min(0, GameData.max(0, cursorIndex - 2)); i < GameData.min(5, GameData.max(0, cursorIndex - 2) + 5); i++) {
					if (i == cursorIndex) {
						GameData.selectedFont.drawString(graphics, 64, drawY, GameData.labels[15 + i], (byte) 1);
					} else if (i > selectedLevel) {
						GameData.dimFont.drawString(graphics, 64, drawY, GameData.labels[15 + i], (byte) 1);
					}
					else {
						GameData.titleFont.drawString(graphics, 64, drawY, GameData.labels[15 + i], (byte) 1);
					}
					drawY += GameData.heights[2] + 2;
					if (i < 4) {
						if (i < selectedLevel) {
							graphics.drawArrowDown(4, 128 - GameData.sizes[4] >> 1, drawY, 2);
						} else if (i == selectedLevel) {
							// The arrow below the furthest reached level bobs to draw attention to
							// it, while earlier arrows stay still.
							graphics.drawArrowDown(4, 128 - GameData.sizes[4] >> 1, drawY - (frameCount & 2) + 2, 2);
						}
					}
					drawY += GameData.heights[4] + 4;
				}
				MenuText.drawTitle(graphics, GameData.titleFont, "Load Game", (byte) 1, (byte) 1, frameCount);
				return;
			}
			case 10:
			{
				graphics.setColor(2896396);
				graphics.fillRect(0, 0, 128, 110);
				MenuText.drawTitle(graphics, GameData.titleFont, "Difficulty", (byte) 1, (byte) 1, frameCount);
				MenuText.drawDifficultyBox(graphics);
				drawY = 30 + GameData.rowOffsets[116] + 2;
				for (int i = 0; i < itemCount; i++) {
					graphics.clearClip();
					if (i == selectedLevel) {
						GameData.drawCursor(graphics, 118, 27, drawY + 2, 0);
						GameData.selectedFont.drawString(graphics, 35, drawY, GameData.labels[i + 0]);
					}
					else {
						GameData.drawCursor(graphics, 119, 27, drawY + 2, 0);
						GameData.dimFont.drawString(graphics, 35, drawY, GameData.labels[i + 0]);
					}
					drawY += GameData.heights[2] + 2;
				}
				return;
			}
		}
    }

    private static void drawSoftKeys(Renderer g, String leftKey, String rightKey) {
        // Soft key labels slide in from offscreen: the x offset begins at -15 and increases by one
        // per frame until it is capped at 2.
        scrollOffset = frameCount - 15;
        drawY = 110 - GameData.heights[1] - 1;
        if (leftKey != null) {
            GameData.font.drawString(g, GameData.min(2, scrollOffset), drawY, leftKey);
        }
        if (rightKey != null) {
            GameData.font.drawString(g, 128 - GameData.min(2, scrollOffset), drawY, rightKey, (byte) 2);
        }
    }

    public final void clearPendingKey(int key) {
        pendingKey = -9999;
    }

    /**
     * Every key press is recorded as pending so tick can repeat it in scrolling screens, including
     * presses that this state ignores.
     */
    public final void keyPressed(int keyCode) {
        pendingKey = keyCode;
        keyTimer = 5;
        dispatch:
        switch (host.getState()) {
			case 0: {
				switch (keyCode) {
					case -22: {
						Sound.setSound(false);
						host.changeState((byte) 1);
						break dispatch;
					}
					case -21: {
						Sound.setSound(true);
						host.changeState((byte) 1);
						break dispatch;
					}
				}
				break dispatch;
			}
			case 1:
				return;
			case 2:
				host.changeState((byte) 3);
				return;
			case 3: {
				switch (keyCode) {
					case -21: 
					case -20: 
					case 53: {
						String selectedItem = MenuText.items[cursorIndex];
						if (selectedItem.equals("Resume Game")) {
							host.setMode((byte) 2);
							Sound.stop();
							host.changeState((byte) 11);
							break dispatch;
						}
						if (selectedItem.equals("New Game")) {
							host.setMode((byte) 0);
							host.changeState((byte) 10);
							break dispatch;
						}
						if (selectedItem.equals("Load Game")) {
							host.setMode((byte) 1);
							host.changeState((byte) 9);
							break dispatch;
						}
						if (selectedItem.equals("High Score")) {
							host.changeState((byte) 5);
							break dispatch;
						}
						if (selectedItem.equals("Settings")) {
							host.changeState((byte) 4);
							break dispatch;
						}
						if (selectedItem.equals("Instructions")) {
							host.changeState((byte) 6);
							break dispatch;
						}
						if (!selectedItem.equals("About")) break;
						host.changeState((byte) 7);
						break dispatch;
					}
					case -6: 
					case 56: {
						if (cursorIndex >= MenuText.items.length - 1) break;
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
						host.exit();
						break dispatch;
					}
				}
				break dispatch;
			}
			case 4: {
				switch (keyCode) {
					case -21: 
					case -20: 
					case 53: {
						if (cursorIndex == 0) {
							// The toggle flips only the label text, so nothing is applied until
							// the back key is pressed.
							if (MenuText.items[0].endsWith(" Off")) {
								MenuText.items[0] = "Sound On";
								break dispatch;
							}
							MenuText.items[0] = "Sound Off";
							break dispatch;
						}
						if (cursorIndex != 1) break;
						if (MenuText.items[1].endsWith(" Off")) {
							MenuText.items[1] = "Vibration On";
							// Turning vibration on gives an immediate buzz as feedback.
							Sound.vibrate();
							break dispatch;
						}
						MenuText.items[1] = "Vibration Off";
						break dispatch;
					}
					case -6: 
					case 56: {
						if (cursorIndex >= MenuText.items.length - 1) break;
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
						// Settings edits only change the labels; the real sound and vibration
						// flags are updated here on leaving, by comparing each label with the
						// current state.
						boolean soundOff = !Sound.isSoundOn();
						if (soundOff && MenuText.items[0].endsWith(" On")) {
							Sound.setSound(true);
						} else if (!soundOff && MenuText.items[0].endsWith(" Off")) {
							Sound.setSound(false);
							Sound.stop();
						}
						boolean vibrationOff = !Sound.isVibrationOn();
						if (vibrationOff && MenuText.items[1].endsWith(" On")) {
							Sound.setVibration(true);
						} else if (!vibrationOff && MenuText.items[1].endsWith(" Off")) {
							Sound.setVibration(false);
						}
						switch (host.getState()) {
							case 4: {
								// Turning sound on from off restarts the title screen music before
								// returning to the main menu; soundOff still holds the value read
								// before setSound was called.
								if (soundOff && MenuText.items[0].endsWith(" On")) {
									GameData.openScreen((byte) 0, false, (byte) 2);
								}
								host.changeState((byte) 3);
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
				switch (keyCode) {
					case -22: {
						host.changeState((byte) 3);
						break dispatch;
					}
					case -6: 
					case 56: {
						// High scores show three entries per page and instructions or about show
						// seven, so the cursor stops once the last page is fully visible rather
						// than scrolling into blank rows.
						if (cursorIndex >= MenuText.items.length - (host.getState() == 5 ? 3 : 7)) break;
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
				switch (keyCode) {
					case -21: {
						// The chosen mission is stored before moving on to the difficulty screen,
						// which then starts the game.
						MenuText.savedLevel = (byte) cursorIndex;
						host.changeState((byte) 10);
						break dispatch;
					}
					case -6: {
						// The cursor may not pass selectedLevel, which holds the last level
						// reached, so locked missions cannot be chosen.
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
						host.changeState((byte) 3);
					}
				}
				break dispatch;
			}
			case 10: {
				switch (keyCode) {
					case -21: 
					case -20: {
						host.setDifficulty(selectedLevel);
						int type1 = 10;
						int type3 = 30;
						int type6 = 10;
						switch (selectedLevel) {
							case 0: {
								Config.maxDistance = 800;
								Config.minDistance = 500;
								MenuText.difficultyScale = 8;
								break;
							}
							case 1: {
								Config.maxDistance = 400;
								Config.minDistance = 50;
								MenuText.difficultyScale = 16;
								break;
							}
							case 2: {
								Config.maxDistance = 200;
								Config.minDistance = 50;
								type6 = 5;
								MenuText.difficultyScale = 32;
								break;
							}
							case 3: {
								Config.maxDistance = 100;
								Config.minDistance = 50;
								type3 = 20;
								type6 = 5;
								MenuText.difficultyScale = 48;
								break;
							}
							// The last preset has no break, which is harmless because it is the
							// final case.
							case 4: {
								Config.maxDistance = 50;
								Config.minDistance = 20;
								type1 = 1;
								type3 = 20;
								type6 = 5;
								MenuText.difficultyScale = 96;
							}
						}
						// Difficulty values are written into levelMap through indexMap; each range
						// stores type6 into the last slot of the entries it covers.
						for (int i = 94; i <= 100; i++) {
							GameData.levelMap[GameData.indexMap[i + 1] - 1] = (byte) type6;
						}
						for (int i = 103; i <= 109; i++) {
							GameData.levelMap[GameData.indexMap[i + 1] - 1] = (byte) type6;
						}
						// For entries 48 to 54, the first slot gets type1 and the last slot gets
						// type3, so every preset must leave both variables set before this loop.
						for (int i = 48; i <= 54; i++) {
							GameData.levelMap[GameData.indexMap[i]] = (byte) type1;
							GameData.levelMap[GameData.indexMap[i + 1] - 1] = (byte) type3;
						}
						// speedScale is a fixed-point ratio scaled by 1024; with maxDistance 50 on
						// the hardest preset it is sizes[55] times 1024 divided by 50, so
						// maxDistance must never be zero.
						MenuText.speedScale = (GameData.sizes[55] << 10) / Config.maxDistance;
						// The shot interval is one fifth of maxDistance, for example 800 gives 160
						// on the easiest preset and 50 gives 10 on the hardest.
						Config.shotInterval = (short) (Config.maxDistance / 5);
						host.changeState((byte) 11);
						return;
					}
					case -6: {
						if (selectedLevel >= itemCount - 1) break;
						++selectedLevel;
						break dispatch;
					}
					case -1: {
						if (selectedLevel <= 0) break;
						--selectedLevel;
						break dispatch;
					}
					case -22: {
						host.changeState((byte) 3);
					}
				}
			}
		}
    }

    public MenuScreen(GameData gameData) {
        host = gameData;
    }
}
