// Title, main menu, submenus and game setup screens.
public final class MenuScreen implements AppController {

    /**
     * Holds the owner that every handler asks for the current scene, the resources and the game
     * state, and that switches scenes.
     */
    private GameMain game;
    /**
     * Counts update calls since the last reset. Blinking, arrow bobbing and the soft-key slide all
     * read it, and scene 2 keeps it in the range 0..9.
     */
    public static int frameTick = 0;
	/**
	 * Header text for the settings, high-score, instructions, about and name screens. reset sets
	 * it for each of those scenes.
	 */
	public static String title;
	/**
	 * Means the selected row in scenes 3 and 4, the first visible row in scenes 5 to 7, and the
	 * chosen mission in scene 9. reset sets it to 0, except in scene 9, where it starts at the
	 * saved mission.
	 */
	public static int cursorIndex;
    /**
     * Holds the key that was pressed and is still held. -9999 means no key is held, and both reset
     * and onKeyReleased write that value.
     */
    public static int pendingKey;
    /**
     * Counts the update ticks left before update replays pendingKey. onKeyPressed sets it to 5 on
     * every call, including replays.
     */
    public static int holdTimer;
	/**
	 * A running y position shared by the paint branches and drawSoftKeys. Each user sets it before
	 * drawing, so no value carries over between frames.
	 */
	public static int drawY = 0;
	public static int softKeyOffset = 0;

    /**
     * Sets how many difficulty rows scene 10 draws and is the exclusive upper bound on
     * selectedLevel there. The setup switch in onKeyPressed gives values only for levels 0 to 4.
     */
    public static byte difficultyCount = 5;
    /**
     * In scene 10 this is the highlighted difficulty, starting from GameMain.difficulty. In scene
     * 9 it is the highest mission the cursor may reach, copied from GameMain.mission.
     */
    public static byte selectedLevel;
	
	public MenuScreen(GameMain main)
	{
		game = main;
	}

    /**
     * Prepares the scene that game.getScene() reports: it clears the counters and builds the text,
     * title or start selection that paint and onKeyPressed then read.
     */
    public final void reset()
    {
		game.getResources().reset();
		game.getResources().setBacklight(true);
		game.getResources().tint(2, 69, 100, 255, 255, 0);
		game.getResources().tint(2, 70, 100, 100, 100, 100);

		frameTick = 0;
		cursorIndex = 0;
		// Clearing the held key stops update from replaying, in this scene, a key that was pressed
		// in the previous one.
		pendingKey = -9999;
        
        switch(game.getScene())
		{
			case 2:
                GameMain.playSound((byte) 0, false, (byte) 2);
                break;
			case 3:
                // "Resume Game" is offered only in state 3. Since onKeyPressed matches entries by
                // label, the other entries can shift by one index without breaking their actions.
                if (GameMain.getState() == 3)
                {
                    MissionScreen.textLines = new String [] { "Resume Game", "New Game", "Load Game", "High Score", "Settings", "Instructions", "About" };
                }
                else
                {
                    MissionScreen.textLines = new String [] { "New Game", "Load Game", "High Score", "Settings", "Instructions", "About" };
                }
				break;                
			case 4:
                MissionScreen.textLines = new String[2];
                // The labels reflect the current settings. onKeyPressed flips their " On"/" Off"
                // suffix and applies the changes on exit.
                MissionScreen.textLines[0] = "Sound" + (Settings.isSoundEnabled() ? " On" : " Off");
				MissionScreen.textLines[1] = "Vibration" + (Settings.isVibrationEnabled() ? " On" : " Off");
                title = "Settings";
                break;
			case 5:
                // Assigns the array reference itself, so textLines and GameMain.highScoreNames are
                // the same array while this screen is open.
                MissionScreen.textLines = GameMain.highScoreNames;
                title = "High Score";
                break;
			case 6:
                // Wraps the help text to 114 pixels. Blank lines in the text become spacing rows,
                // and scenes 6 and 7 scroll the result seven lines at a time.
                MissionScreen.textLines = GameMain.fontRenderer.wrapText("Complete the five missions including the rescue of The Allied Force and the destruction on opponent camp, etc.\n\nThe intelligencer, Nik will provide warfare information.\n\nThere are two firepower systems: unlimited bullets and the limited powerful grenades. When the bar reaches its full level, you can apply the grenades.\n\n1/7: Turn the turret in anti-clockwise manner\n\n3/9: Turn the turret in clockwise manner\n\n2/Up: Move Up\n\n4/Left: Move Left\n\n6/Right: Move Right\n\n8/Down: Move Down\n\n5/Fire: Bullet Firepower\n\n0: Grenades Firepower\n\nLeft Soft Key: Back to Title\n\nRight Soft Key: Paused".toCharArray(), 114);
                title = "Instructions";
                break;
			case 7:
                String aboutText = game.getAppProperty("MIDlet-Version");
                
                // Accepts the version only if its second character is a dot. For example, "1.0"
                // becomes "V.1.0", while "10.2", null or blank give an empty version line.
                if (aboutText != null && !aboutText.trim().equals("") && aboutText.length() >= 2 && aboutText.charAt(1) == '.')
                {
                    aboutText = "V." + aboutText;
                }
                else
                {
                    aboutText = "";
                }

                aboutText = "Nordwind Studio" + "\n" + "Battlefields of Tanks" + "\n" + aboutText + "\n" + "\n" + "Program by Nordwind Studio." + "\n" + "(c) Nordwind Studio 2006." + "\n" + "All Rights Reserved." + "\n" + "http://www.studio.example";
                MissionScreen.textLines = GameMain.fontRenderer.wrapText(aboutText.toCharArray(), 114);
                title = "About";
				break;
			case 8:
                MissionScreen.textLines = new String [] { "Your Name: " };
                title = "Input Your Name";
				break;
			case 9:
                selectedLevel = GameMain.mission;
                // Starts the cursor at the last reached mission. In scene 9 the cursor can then
                // move only between 0 and that value.
                cursorIndex = selectedLevel;
				game.getResources().tint(2, 69, 100, 255, 255, 0);
				game.getResources().tint(2, 70, 100, 100, 100, 100);
				break;
			case 10:
                selectedLevel = GameMain.difficulty;
				game.getResources().tint(2, 69, 100, 255, 255, 0);
				game.getResources().tint(2, 70, 100, 100, 100, 100);
				break;
		}
    }
	
	public final void pause()
	{
		Settings.stopMusic();
	}
	
	public final void onShow()
	{
		switch(game.getScene())
		{
			case 0:
			case 1:
				break;
			default:
                GameMain.playSound((byte) 0, false, (byte) 2);
				break;
		}
	}

    public final void update()
    {
        // Incremented before the scene switch, so a scene's first update sees 1, which is the
        // value the scenes 6 and 7 redraw test looks for.
        frameTick++;
        
        switch(game.getScene())
		{
			case 1:
                // The splash lasts 21 updates counted from the last reset, then the title screen
                // takes over.
                if (frameTick > 20)
                {
                    game.setScene((byte) 2);
                }
                break;
			case 2:
				// Keeps the counter at 0..9 so the blink test in paint, frameTick > 6, hides the
				// prompt for 3 of every 10 ticks.
				frameTick %= 10;
                break;
            case 3:
                // While getSoundStatus reports nonzero, playSound is called again on every update
                // of the main menu.
                if (Settings.getSoundStatus() != 0)
                {
                    GameMain.playSound((byte) 0, false, (byte) 2);
                }
                break;
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
                // Repeat the held key after a short delay
                if ((pendingKey != -9999) && (holdTimer > 0))
                {
                    holdTimer -= 1;

                    // Because onKeyPressed resets holdTimer to 5, a held key repeats every fifth
                    // update, starting five updates after the press.
                    if (holdTimer == 0)
                    {
                        // The replay goes through the same scene switch as a real press, so it
                        // scrolls or moves the selection just as a new press would.
                        onKeyPressed(pendingKey);
                    }
                }
                break;
        }
    }

    public final void paint(Graphics graphics)
    {
        switch(game.getScene())
		{
		    case 0:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				// Subtraction binds tighter than the shift, so the y value is (128 - height) / 2.
				// A font height of 8 gives 60, which centers the prompt vertically.
				GameMain.fontRenderer.drawString(graphics, 64, 128 - GameMain.fontRenderer.getHeight() >> 1, "Enable Sound?", (byte) 1);
				drawSoftKeys(graphics, "Yes", "No");
                return;
            case 1:
				graphics.setRgb(255, 255, 255);
				graphics.fillRect(0, 0, 128, 128);
				// Centers sprite 0 on the 128x128 screen with the same (128 - size) >> 1 pattern
				// on both axes.
				graphics.drawImage(0, 128 - GameMain.spriteWidths[0] >> 1, 128 - GameMain.spriteHeights[0] >> 1);
                return;
			case 2:
			case 3:
				graphics.resetClip();            
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);

                graphics.drawImage(3, 0, GameMain.titleY);

				if (game.getScene() == 3)
				{
                    // Selected menu entry
					GameMain.smallRenderer.drawString(graphics, 64, 96, MissionScreen.textLines[cursorIndex], (byte) 1);

                    // Takes bits 1 and 2 of frameTick, so the offset steps 0,0,1,1,2,2,3,3 and
                    // repeats every 8 ticks. The arrows move away from the label by that much.
                    int arrowOffset = ((frameTick & 0x6) >> 1);

                    graphics.resetClip();

					// The up arrow is hidden on the first entry, and the down arrow below is
					// hidden on the last, matching the clamps in onKeyPressed.
					if (cursorIndex != 0)
					{
                        graphics.drawImage(4, 60, 96 - GameMain.spriteHeights[4] - 2 - arrowOffset);
					}
					
					if (cursorIndex != MissionScreen.textLines.length - 1)
					{
                        graphics.drawSpriteTransformed(4, 60, 107 + arrowOffset, 2);
					}

                    drawSoftKeys(graphics, "Select", "Exit");
				}
				else
				{
					// frameTick runs 0..9 here, so the prompt is drawn on ticks 0 to 6 and skipped
					// on 7 to 9.
					if (frameTick > 6)
					{
						return;
					}
                    
                    GameMain.fontRenderer.drawString(graphics, 128 >> 1, 96, "Press Any Key", (byte) 1);
				}
                return;
            case 4:
				graphics.resetClip();
                graphics.setColor(2896396);
				graphics.fillRect(0, 0, 128, 128);

                MissionScreen.drawHeader(graphics, GameMain.smallRenderer, title, (byte) 2, (byte) 2, frameTick);

                // The two settings rows start here and are spriteHeights[2] + 6 apart. Row 0 is
                // Sound and row 1 is Vibration, as built in reset.
                drawY = 61 - GameMain.spriteHeights[2];

				for (int i = 0; i < 2; i++)
				{
					graphics.resetClip();
					if (i == cursorIndex)
					{
						// The selected row uses tile 118 and missionRenderer. Unselected rows use
						// tile 119 and smallRenderer.
						GameMain.drawTile(graphics, 118, 27, drawY + 2, 0);
                        GameMain.missionRenderer.drawString(graphics, 35, drawY, MissionScreen.textLines[i]);
                    }
					else
					{
						GameMain.drawTile(graphics, 119, 27, drawY + 2, 0);
                        GameMain.smallRenderer.drawString(graphics, 35, drawY, MissionScreen.textLines[i]);
                    }
					
					drawY += GameMain.spriteHeights[2] + 6;
				}
                return;
            case 5:
			{
				graphics.setColor(2896396);
				graphics.fillRect(0, 0, 128, 128);
                boolean fillStripe = (cursorIndex & 1) != 0;                    
                graphics.resetClip();
				graphics.setColor(2107402);
					
				// Alternating stripes are two text rows plus 10 pixels tall. Their parity is tied
				// to cursorIndex, so they stay aligned with the entries as the list scrolls.
				for (int stripeY = 29; stripeY < 128 - GameMain.spriteSheetClipH[109]; fillStripe = !fillStripe, stripeY += (GameMain.spriteHeights[1] << 1) + 10)
				{
					if (fillStripe)
					{
						graphics.fillRect(0, stripeY, 128, (GameMain.spriteHeights[1] << 1) + 10);
					}
				}
	
                MissionScreen.drawHeader(graphics, GameMain.smallRenderer, "High Score", (byte) 0, (byte) 1, frameTick);
				
                drawY = 32;

				// Draws at most three entries starting at cursorIndex. GameMain.highScores must
				// be at least as long as textLines, because both are indexed by i.
				for (int i = cursorIndex; i < GameMain.minValue(cursorIndex + 3, MissionScreen.textLines.length); i++)
				{
					// Each entry takes two text rows: a "MISSION n." label, then the name with its
					// score at x 113. n is the 1-based array index.
					GameMain.fontRenderer.drawString(graphics, 7, drawY, "MISSION " + ( i + 1) + ".");
					drawY += 5 + GameMain.spriteHeights[1];
					GameMain.fontRenderer.drawString(graphics, 22, drawY, MissionScreen.textLines[i]);
					GameMain.fontRenderer.drawString(graphics, 113, drawY, "" + GameMain.highScores[i], (byte) 2);
                    drawY += 5 + GameMain.spriteHeights[1];
				}
	
                // Passes both position and length doubled, because each entry fills two rows. The
                // scroll bar therefore measures in rows, not in entries.
                MissionScreen.drawScrollBar(graphics, (cursorIndex << 1), (byte) 7, MissionScreen.textLines.length << 1);
                return;
			}
			case 6:
			case 7:
				graphics.setColor(2896396);
 
                // The text body is cleared and redrawn only on every fourth tick and on the first
                // tick after reset. The header and scroll bar below are drawn on every frame.
                if (((frameTick & 3) == 0) || (frameTick == 1))
                {
                    graphics.fillRect(0, 0, 128, 128);
                    drawY = 32;

                    // Shows up to seven wrapped lines starting at cursorIndex, stopping early at
                    // the end of the text.
                    for (int i = cursorIndex; (i < (cursorIndex + 7)) && (i < MissionScreen.textLines.length); i++)
                    {
                        GameMain.fontRenderer.drawString(graphics, 7, drawY, MissionScreen.textLines[i]);
                        drawY += GameMain.spriteHeights[1] + 5;
                    }
                }

                MissionScreen.drawHeader(graphics, GameMain.smallRenderer, game.getScene() == 6 ? "Instructions" : "About", (byte) 0, (byte) 1, frameTick);				
                MissionScreen.drawScrollBar(graphics, cursorIndex, (byte) 7, MissionScreen.textLines.length);
                return;           
			case 9:
				graphics.resetClip();
                graphics.fillRect(0, 0, 128, 128);

                drawY = GameMain.spriteHeights[6] + 4;

                // The lower bound always works out to 0, and the upper bound to 5, so this loop
                // always draws mission rows 0 to 4 whatever cursorIndex is.
                for (int i = GameMain.minValue(0, GameMain.maxValue(0, cursorIndex - 2)); i < GameMain.minValue(5, GameMain.maxValue(0, cursorIndex - 2) + 5); i++)
				{
					if (i == cursorIndex)
					{
                        GameMain.missionRenderer.drawString(graphics, (128 >> 1), drawY, GameMain.menuLabels[15 + i], (byte) 1);
                    }
					else
					{
						// Missions past selectedLevel are drawn with menuRenderer, and reachable
						// ones with smallRenderer. The cursor can never land on the former,
						// because onKeyPressed caps it at selectedLevel.
						if (i > selectedLevel)
						{
                            GameMain.menuRenderer.drawString(graphics, (128 >> 1), drawY, GameMain.menuLabels[15 + i], (byte) 1);
                        }
						else
						{
                            GameMain.smallRenderer.drawString(graphics, (128 >> 1), drawY, GameMain.menuLabels[15 + i], (byte) 1);
                        }
					}

					drawY += GameMain.spriteHeights[2] + 2;

					// Draws a connector sprite below each of the first four rows. The sprite is
					// fixed under missions already passed and under the current one. It bobs:
					// (frameTick & 2) toggles between 0 and 2, so y alternates between drawY + 2
					// and drawY.
					if (i < 4)
					{
						if (i < selectedLevel)
						{
							graphics.drawSpriteTransformed(4, 128 - GameMain.spriteWidths[4] >> 1, drawY, 2);
						}
						else
						{
							if (i == selectedLevel)
							{
								graphics.drawSpriteTransformed(4, 128 - GameMain.spriteWidths[4] >> 1, drawY - (frameTick & 2) + 2, 2);
							}
						}								
					}

					drawY += GameMain.spriteHeights[4] + 4;
				}

                MissionScreen.drawHeader(graphics, GameMain.smallRenderer, "Load Game", (byte) 1, (byte) 1, frameTick);
                return;
			case 10:
				graphics.setColor(2896396);
				graphics.fillRect(0, 0, 128, 128);

                MissionScreen.drawHeader(graphics, GameMain.smallRenderer, "Difficulty", (byte) 1, (byte) 1, frameTick);
                MissionScreen.drawMenuPanel(graphics);

                // The list starts below the panel art, at 30 plus the clip height of sprite 116
                // plus 2. Each row is spriteHeights[2] + 2 pixels below the previous one.
                drawY = 30 + GameMain.spriteSheetClipH[116] + 2;

				for (int i = 0; i < difficultyCount; i++)
				{
					graphics.resetClip();

					if (i == selectedLevel)
					{
						GameMain.drawTile(graphics, 118, 27, drawY + 2, 0);
						// Difficulty names come from menuLabels[0..4], while scene 9 reads mission
						// names from index 15 onward.
						GameMain.missionRenderer.drawString(graphics, 35, drawY, GameMain.menuLabels[0 + i]);
                    }
					else
					{
						GameMain.drawTile(graphics, 119, 27, drawY + 2, 0);
						GameMain.menuRenderer.drawString(graphics, 35, drawY, GameMain.menuLabels[0 + i]);
					}

					drawY += GameMain.spriteHeights[2] + 2;
				}
                return;
		}
    }
	
	private static void drawSoftKeys(Graphics graphics, String leftText, String rightText)
	{
        // softKeyOffset grows with frameTick. The soft-key labels slide in from the screen edges
        // and settle 2 pixels in, so x is the smaller of 2 and softKeyOffset.
        softKeyOffset = frameTick - 15;
		// Puts the labels' top at one font-row height plus one pixel above the bottom edge of the
		// 128-pixel screen.
		drawY = 128 - GameMain.spriteHeights[1] - 1;

		if (leftText != null)
		{
			GameMain.fontRenderer.drawString(graphics, GameMain.minValue(2, softKeyOffset), drawY, leftText);
		}

		if (rightText != null)
		{
			GameMain.fontRenderer.drawString(graphics, (128) - GameMain.minValue(2, softKeyOffset), drawY, rightText, (byte) 2);
        }
	}

    public final void onKeyReleased(int key)
    {
        // Any release clears the held key, whatever key code was released, so update stops
        // repeating.
        pendingKey = -9999;
    }

    public final void onKeyPressed(int key)
    {
        pendingKey = key;
        // Every press, real or replayed by update, restarts the five-tick repeat delay.
        holdTimer = 5;
        
        switch(game.getScene())
		{
			case 0:
                switch (key)
				{
					// On the sound prompt, -18 turns sound off and -16 turns it on, and both move
					// on to the splash. Other keys leave the prompt open.
					case -18:
						Settings.setSoundEnabled(false);
						game.setScene((byte) 1);
						break;
					case -16:
						Settings.setSoundEnabled(true);
						game.setScene((byte) 1);
                        break;
                }
				return;
			case 1:
				return;
            case 2:
				// Any key at all leaves the title screen for the main menu.
				game.setScene((byte) 3);
				return;
			case 3:
                switch(key)
				{
					case -20:
					case -16:
					case 53:
					{
						// Actions are matched by label text, so these strings must match the
						// arrays built in reset.
						String selectedItem = MissionScreen.textLines[cursorIndex];
					
						if (selectedItem.equals("Resume Game"))
						{
                            // Resume sets state 2 and stops the menu music before moving to scene
                            // 11.
                            game.setState((byte) 2);
							Settings.stopMusic();
							game.setScene((byte) 11);
						}
						else if (selectedItem.equals("New Game"))
						{
                            // New Game sets state 0 and goes to difficulty selection.
                            game.setState((byte) 0);
							game.setScene((byte) 10);
						}
						else if (selectedItem.equals("Load Game"))
						{
                            // Load Game sets state 1 and goes to mission selection. That screen
                            // then leads on to difficulty selection too.
                            game.setState((byte) 1);
							game.setScene((byte) 9);
						}
						else if (selectedItem.equals("High Score"))
						{
							game.setScene((byte) 5);
						}
						else if (selectedItem.equals("Settings"))
						{
							game.setScene((byte) 4);
						}
						else if (selectedItem.equals("Instructions"))
						{
							game.setScene((byte) 6);
						}
						else if (selectedItem.equals("About"))
						{
							game.setScene((byte) 7);
						}
                    }
                    break;
					case -18:
						game.exitApp();
                        break;
					case -12:
					case 56:
						// Down-type keys move the cursor toward the last entry and stop there.
						// Up-type keys below stop at 0.
						if (cursorIndex < MissionScreen.textLines.length - 1)
						{
                            cursorIndex++;
						}
						break;
					case -11:
					case 50:
						if (cursorIndex <= 0)
						{
                            break;
						}
                        cursorIndex--;
                        break;
                }
				return;            
			case 4:
                switch (key)
				{
					case -20:
					case -16:
					case 53:
                        // Confirming only flips the label text. The real settings change when the
                        // screen is left with -18, so toggling twice leaves the setting unchanged.
                        if (cursorIndex == 0)
                        {
                            if (MissionScreen.textLines[0].endsWith(" Off"))
                            {
                                MissionScreen.textLines[0] = "Sound On";
                            }
                            else
                            {
                                MissionScreen.textLines[0] = "Sound Off";
                            }
                        }
                        else if (cursorIndex == 1)
                        {
                            if (MissionScreen.textLines[1].endsWith(" Off"))
                            {
                                MissionScreen.textLines[1] = "Vibration On";
                                // Turning vibration on vibrates at once as feedback, even though
                                // setVibrationEnabled runs only on exit.
                                Settings.vibrate();
                            }
                            else
                            {
                                MissionScreen.textLines[1] = "Vibration Off";
                            }
                        }
                        break;
					case -18:
                        boolean soundOn;

						// Compares each label with the stored setting and writes only the ones
						// that differ. Turning sound off also stops music that is already playing.
						if (!(soundOn = Settings.isSoundEnabled()) && MissionScreen.textLines[0].endsWith(" On"))
						{
							Settings.setSoundEnabled(true);
						}
						else if (soundOn && MissionScreen.textLines[0].endsWith(" Off"))
						{
							Settings.setSoundEnabled(false);
							Settings.stopMusic();
						}

                        boolean vibrationOn;

						if (!(vibrationOn = Settings.isVibrationEnabled()) && MissionScreen.textLines[1].endsWith(" On"))
						{
							Settings.setVibrationEnabled(true);
						}
						else if (vibrationOn && MissionScreen.textLines[1].endsWith(" Off"))
						{
							Settings.setVibrationEnabled(false);
						}
                        
                        switch(game.getScene())
						{
							case 4:
								// Plays the menu sound only when sound was off before and is now
								// On, so the change can be heard. The screen then returns to the
								// main menu.
								if (!soundOn && MissionScreen.textLines[0].endsWith(" On"))
								{
                                    GameMain.playSound((byte) 0, false, (byte) 2);
								}
								game.setScene((byte) 3);
								break;
                            }
						break;
					case -12:
					case 56:
						if (cursorIndex < MissionScreen.textLines.length - 1)
						{
                            cursorIndex++;
						}
						break;
					case -11:
					case 50:
						if (cursorIndex <= 0)
						{
                            break;
						}
                        cursorIndex--;
                        break;
				}
				return;
			case 5:
			case 6:
			case 7:
                switch(key)
				{
					case -18:
						game.setScene((byte) 3);
						break;
					case -12:
					case 56:
                        // Stops scrolling once the last page is full. High Score shows 3 entries
                        // per page and the text screens show 7. If the list is shorter than a
                        // page, cursorIndex stays at 0.
                        if (cursorIndex < MissionScreen.textLines.length - (game.getScene() == 5 ? 3 : 7))
						{
                            cursorIndex++;
						}
						break;
					case -11:
					case 50:
						if (cursorIndex <= 0)
						{
                            break;
						}
                        cursorIndex--;
						break;
				}
				return;
            case 9:
				switch(key)
				{
					case -18:
						game.setScene((byte) 3);
						break;
					case -16:
                        // Stores the chosen mission for the game to start from, then asks for a
                        // difficulty. Only -16 confirms here.
                        MissionScreen.startMission = ((byte) cursorIndex);

						game.setScene((byte) 10);
						break;
					case -12:
						// Limits the cursor to missions up to selectedLevel, the last reached
						// mission copied in reset.
						if (cursorIndex < selectedLevel)
						{
							cursorIndex += 1;
                        }
						break;
					case -11:
						if (cursorIndex > 0)
						{
							cursorIndex -= 1;
						}
						break;
                }
				return;
			case 10:
                switch(key)
				{
					case -20:
					case -16:
                    {
		                    // Applies the highlighted difficulty first, then sets the health caps,
		                    // score multiplier and animation timings that go with it.
		                    game.setDifficulty(selectedLevel);

                            // These are the timings for levels 0 and 1. Level 4, for example, ends
                            // with start 1, end 20 and loop 5.
                            int startFrameDuration = 10;
                            int endFrameDuration = 30;
                            int loopFrameDuration = 10;

                        // Health caps fall and scoreMultiplier rises as selectedLevel rises. The
                        // duration defaults declared above are changed only by the harder levels.
                        switch (selectedLevel)
                        {
                            case 0:
                                Actor.maxHealth = 800;
                                Actor.allyMaxHealth = 500;
                                MissionScreen.scoreMultiplier = 8;
                                break;
                            case 1:
                                Actor.maxHealth = 400;
                                Actor.allyMaxHealth = 50;
                                MissionScreen.scoreMultiplier = 16;
                                break;
                            case 2:
                                Actor.maxHealth = 200;
                                Actor.allyMaxHealth = 50;
                                loopFrameDuration = 5;
                                MissionScreen.scoreMultiplier = 32;
                                break;
                            case 3:
                                Actor.maxHealth = 100;
                                Actor.allyMaxHealth = 50;
                                endFrameDuration = 20;
                                loopFrameDuration = 5;
                                MissionScreen.scoreMultiplier = 48;
                                break;
                            case 4:
                                Actor.maxHealth = 50;
                                Actor.allyMaxHealth = 20;
                                startFrameDuration = 1;
                                endFrameDuration = 20;
                                loopFrameDuration = 5;
                                MissionScreen.scoreMultiplier = 96;
                                break;
                        }

                        for (int i = 94; i <= 100; i++)
			            {
					        // tileFrameStarts[i + 1] - 1 is the last frame index of tile i,
					        // because the next tile's frames start right after it. Tiles 94..100
					        // and 103..109 get the loop duration on their last frame.
					        GameMain.frameDurations[GameMain.tileFrameStarts[i + 1] - 1] = (byte) loopFrameDuration;
			            }
				
			            for (int i = 103; i <= 109; i++)
			            {
					        GameMain.frameDurations[GameMain.tileFrameStarts[i + 1] - 1] = (byte) loopFrameDuration;
			            }
				
			            for (int i = 48; i <= 54; i++)
			            {
					        // For tiles 48..54 the first frame gets the start duration and the
					        // last frame gets the end duration. tileFrameStarts must therefore
					        // have entries up to index 110.
					        GameMain.frameDurations[GameMain.tileFrameStarts[i]] = (byte) startFrameDuration;
					        GameMain.frameDurations[GameMain.tileFrameStarts[i + 1] - 1] = (byte) endFrameDuration;
			            }

                        // Fixed-point ratio with 10 fraction bits. With a sprite width of 16 at
                        // difficulty 0, (16 << 10) / 800 = 20. Actor.maxHealth is set to a nonzero
                        // value by every case above; a selectedLevel outside 0..4 keeps the old
                        // maxHealth.
                        MissionScreen.healthBarScale = (GameMain.spriteWidths[55] << 10) / Actor.maxHealth;
                        // Derived from maxHealth, so it must follow the switch. 800 gives 160 and 50
                        // gives 10.
                        Actor.healAmount = (short) (Actor.maxHealth / 5);
                            
                        // Leaves the menus once the difficulty values are set. Scene 11 is also
                        // where Resume Game goes.
                        game.setScene((byte) 11);
                    }
					break;
					case -18:
						game.setScene((byte) 3);
						break;
					case -12:
						// In this scene up and down change selectedLevel, not cursorIndex, and it
						// stays within 0 to difficultyCount - 1.
						if(selectedLevel < MenuScreen.difficultyCount - 1)
						{
							selectedLevel += 1;
                        }
						break;
					case -11:
						if(selectedLevel > 0)
						{
							selectedLevel -= 1;
                        }
                        break;
                }
				break;
        }
    }    
}
