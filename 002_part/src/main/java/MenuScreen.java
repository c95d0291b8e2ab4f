/**
 * Runs the game's front-end screens, chosen by the scene number its owner holds: sound prompt (0),
 * timed splash (1), press-any-key (2), scrolling main menu (3), settings (4), high scores (5) and
 * text pages (6 instructions, 7 about). reset fills the shared items list and title for the
 * current scene. update advances per-tick animation, menu scrolling and held-key repeat. paint
 * hands off to one painter per scene, and onKeyPressed to one handler per scene; the handlers
 * change selected or move to another scene through the owner. Almost all state is static and
 * shared across these paths, so painters and handlers read whatever items and selected the last
 * reset and keys left behind.
 */
public final class MenuScreen implements AppController
{
    /**
     * Supplies the scene number, resources, startMode, player names and scores, and receives every
     * scene change made here.
     */
    private GameScreen owner;

    /**
     * Counts update calls since reset and drives the splash ripple, arrow bob, blink and soft-key
     * slide; scene 2 wraps it to 0..9.
     */
    public static short ticks;

    /**
     * Rows of the current scene: menu labels, settings labels with their On/Off suffix, high-score
     * names, or wrapped lines of text.
     */
    public static String[] items;

    public static String title;

    /**
     * Highlighted row in the menu and settings; in the paged scenes 5 to 7 it is the first visible
     * row instead.
     */
    public static int selected;

    /**
     * Code of the key being held, or -9999 once any key is released.
     */
    public static int pendingKey;

    /**
     * Ticks left before a held key fires again; reset to 5 on every press.
     */
    public static int keyTimer;

    /**
     * Y at which the first menu item is drawn; handleMenuKey sets it to 180 - selected*11 so the
     * chosen row lands at 180, e.g. selected 2 gives 158 and row 2 at 158 + 22 = 180.
     */
    public static int scrollTarget;

    public static int scrollPos;

    /**
     * Cleared when the menu selection moves and set again once the scroll comes within 3 pixels,
     * so update keeps stepping rather than snapping while it is false.
     */
    public static boolean settled;

    /**
     * Cached paint coords (y, x).
     */
    public static int drawY = 0;

    public static int drawX = 0;


    public MenuScreen(GameScreen owner)
    {
        this.owner = owner;
    }


    /**
     * Clears resources and restarts ticks, selection and scroll, then builds items and title per
     * scene; scenes 2 and 3 return early, so title keeps its previous value, and other unknown
     * scenes leave items as they were.
     */
    public final void reset()
    {
        String menuTitle;

        owner.getResources().reset();
        owner.getResources().tint(3, 0x01d9, 100, 0xff, 0xff, 0);
        owner.getResources().tint(3, 0x01da, 100, 100, 100, 100);

        settled = true;

        ticks = 0;

        selected = 0;

        // Both start at 180, so the first menu item sits in the visible band with nothing to
        // animate.
        scrollPos = scrollTarget = 180;
        settled = true;

        switch (owner.getScene())
        {
            case 2:
                GameScreen.playSound((byte) 0, false, GameScreen.menuPriority);
                return;

            case 3:
                // With startMode 3 a game is in progress and Resume Game is offered first;
                // handleMenuKey matches items by label, so these strings must stay in step with
                // it.
                if (owner.startMode == 3)
                    items = new String[]{"Resume Game", "New Game", "Load Game", "High Score", "Settings", "Instructions", "About"};
                else
                    items = new String[]{"New Game", "Load Game", "High Score", "Settings", "Instructions", "About"};
                return;

            case 6:
                // Each wrapped line becomes one row that paintItems shows and handleHelpKey
                // scrolls through.
                items = GameScreen.highlightFont.wrapText("Complete the seven missions including the rescue of The Allied Force and the destruction on opponent camp, etc.\n\nThe intelligencer, Nik will provide warfare information.\n\nThere are two firepower systems: unlimited bullets and the limited powerful grenades. When the bar reaches its full level, you can apply the grenades.\n\n1/7: Turn the turret in anti-clockwise manner\n\n3/9: Turn the turret in clockwise manner\n\n2/Up: Move Up\n\n4/Left: Move Left\n\n6/Right: Move Right\n\n8/Down: Move Down\n\n5/Fire: Bullet Firepower\n\n0: Grenades Firepower\n\nLeft Soft Key: Back to Title\n\nRight Soft Key: Paused".toCharArray(),
                        GameScreen.textWrapWidth);
                menuTitle = "Instructions";
                break;

            case 7:
                StringBuffer about = new StringBuffer();
                about.append("Examplesoft\n");
                about.append("Battlefields of Tanks\n");
                // getVersionString may return an empty string, which leaves an empty line in the
                // text.
                about.append(new StringBuffer().append(getVersionString()).append("\n").toString());
                about.append("\nProgram by Examplesoft.\n(c) Examplesoft 2006.\nAll Rights Reserved.\nhttp://corp.examplesoft.example");
                items = GameScreen.highlightFont.wrapText(about.toString().toCharArray(), GameScreen.textWrapWidth);
                menuTitle = "About";
                break;

            case 5:
                // The owner's names array itself becomes the row list, and paintHighScore pairs
                // items[i] with owner.scores[i], so both arrays must line up index by index.
                items = owner.playerNames;
                menuTitle = "High Score";
                break;

            case 4:
                // These labels are the pending settings: handleSettingsKey flips only their text
                // and writes them back to Settings on key 22.
                items = new String[2];
                items[0] = "Sound";
                if (Settings.isSoundEnabled())
                    items[0] = new StringBuffer().append(items[0]).append(" On").toString();
                else
                    items[0] = new StringBuffer().append(items[0]).append(" Off").toString();

                items[1] = "Vibration";
                if (Settings.isVibrationEnabled())
                    items[1] = new StringBuffer().append(items[1]).append(" On").toString();
                else
                    items[1] = new StringBuffer().append(items[1]).append(" Off").toString();

                menuTitle = "Settings";
                break;

            default:
                return;
        }

        title = menuTitle;
    }

    public final void pause()
    {
        Settings.stopMusic();
    }

    /**
     * Scenes 0 and 1 stay silent; every other scene starts the menu sound when shown.
     */
    public final void onShow()
    {
        switch (owner.getScene())
        {
            case 0:
            case 1:
                break;

            default:
                GameScreen.playSound((byte) 0, false, GameScreen.menuPriority);
        }
    }


    public final void update()
    {
        int scrollDiff;

        ticks++;

        switch (owner.getScene())
        {
            case 1:
                // The splash lasts 40 ticks and then hands over to scene 2 by itself, with no key
                // needed.
                if (ticks > 40)
                    owner.setScene((byte) 2);
                break;

            case 2:
                // ticks runs 0..9 here, so paintPressAny shows its text for values 0 to 6 and
                // hides it for 7 to 9, a steady blink.
                ticks %= 10;
                break;

            case 3:
                if (Settings.getSoundStatus() != 0)
                    GameScreen.playSound((byte) 0, false, GameScreen.menuPriority);

                // Move the list toward the selected row, 3 pixels per tick.
                scrollDiff = scrollTarget - scrollPos;
                // Trace from 180 toward 158 with settled false: steps of 3 reach 159, the next
                // tick moves to 156 and sets settled because the gap was 1, and the tick after
                // that snaps to 158 because the gap is 2.
                if ((Math.abs(scrollDiff) <= 2) && settled)
                    scrollPos = scrollTarget;
                else
                {
                    if (scrollDiff > 0)
                        scrollPos += 3;
                    else if (scrollDiff < 0)
                        scrollPos -= 3;
                    if (Math.abs(scrollDiff) < 3)
                        settled = true;
                }
                break;

            case 5:
            case 6:
            case 7:
                // -9999 marks no key held; a held key repeats its press once keyTimer counts down
                // from 5, and onKeyPressed resets the timer so the repeat continues every 5 ticks
                // until release.
                if (pendingKey != -9999)
                {
                    if (keyTimer > 0)
                    {
                        keyTimer--;
                        if (keyTimer == 0)
                            onKeyPressed(pendingKey);
                    }
                }
                break;

            default:
                break;
        }
    }


    public final void paint(Graphics graphics)
    {
        switch (owner.getScene())
        {
            case 0:
                paintSoundPrompt(graphics);
                break;

            case 1:
                paintSplash(graphics);
                break;

            case 2:
                paintPressAny(graphics);
                break;

            case 3:
                paintMenu(graphics);
                break;

            case 6:
            case 7:
                paintHelp(graphics);
                break;

            case 5:
                paintHighScore(graphics);
                break;

            case 4:
                paintSettings(graphics);
                break;

            default:
        }
    }


    private void paintSoundPrompt(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 240);

        // Shift binds looser than minus, so this is (240 - height) / 2, centring the text
        // vertically.
        GameScreen.highlightFont.drawString(graphics, 120, 240 - GameScreen.highlightFont.getHeight() >> 1,
                "Enable Sound?", (byte) 1);

        paintSoftKeys(graphics, "Yes", "No");
    }

    private void paintSplash(Graphics graphics)
    {
        graphics.setRgb(0xff, 0xff, 0xff);
        graphics.fillRect(0, 0, 240, 240);

        // Centres image 0 in the 240 by 240 area; drawY uses the same shift precedence.
        drawX = 240 - GameScreen.frameW[0] >> 1;
        drawY = 240 - GameScreen.frameH[0] >> 1;

        if (ticks < 10)
        {
            // Over the first 10 ticks phase goes 0..324 degrees and the sine of half of it swells
            // the wobble amplitude from 0 to 5 pixels and back to 1, so the image ripples and
            // then is drawn plainly.
            int phase = (ticks * 360) / 10;
            int amplitude = (MissionScreen.sinOf(phase >> 1) * 5) >> 10;
            for (int i = 0; i < GameScreen.frameH[0]; i++)
            {
                // Each one-pixel row of the image is drawn with its own horizontal shift, a sine
                // of the row's place in the height plus phase, so one full wave runs down the
                // image.
                graphics.drawImageRegion(0,
                        drawX + ((MissionScreen.sinOf((i * 360 / GameScreen.frameH[0]) + phase) * amplitude) >> 10),
                        drawY + i, GameScreen.frameW[0], 1, 0, -i);
            }
        } else
            graphics.drawImage(0, drawX, drawY);
    }

    private void paintPressAny(Graphics graphics)
    {
        graphics.drawImage(2, 0, 0);

        if (ticks <= 6)
            GameScreen.highlightFont.drawString(graphics, 120, 180, "Press Any Key", (byte) 1);
    }

    private void paintMenu(Graphics graphics)
    {
        graphics.drawImage(2, 0, 0);

        // Items sit 11 pixels apart from scrollPos, and only those whose y falls in 170..192 are
        // drawn.
        drawY = scrollPos;
        for (int i = 0; i < items.length; i++)
        {
            if (drawY >= 170 && drawY <= 192)
                GameScreen.menuFont.drawString(graphics, 120, drawY, items[i], (byte) 1);
            drawY += 11;
        }

        // Redraw the background above and below the visible menu row.
        graphics.drawImageRegion(2, 0, 0, 240, 180, 0, 0);
        graphics.drawImageRegion(2, 0, 191, 240, 240, 0, -191);

        // Bits 1 and 2 of ticks give 0..3, each held for two ticks, so both arrows bob by up to 3
        // pixels.
        int arrowOffset = (ticks & 0x6) >> 1;
        graphics.resetClip();
        // The up arrow appears only when a row exists above; the down arrow, drawn with transform
        // 2, only when one exists below.
        if (selected != 0)
            graphics.drawImage(4, 116, 180 - GameScreen.frameH[4] - 2 - arrowOffset);
        if (selected != items.length - 1)
            graphics.drawSpriteTransformed(4, 116, 194 + arrowOffset, 2);

        paintSoftKeys(graphics, "Select", "Exit");
    }

    private static void paintSettings(Graphics graphics)
    {
        graphics.resetClip();
        graphics.setColor(0x2c320c);
        graphics.fillRect(0, 0, 240, 240);

        MissionScreen.drawHeader(graphics, GameScreen.menuFont, title, (byte) 2, (byte) 2, ticks);

        // The loop is fixed at two rows, matching the two labels reset builds for scene 4; the
        // selected row gets icon 441 and the highlight font.
        drawY = 117 - GameScreen.frameH[3];
        FontRenderer font;
        for (int i = 0; i < 2; i++)
        {
            graphics.resetClip();
            if (i == selected)
            {
                graphics.drawImage(441, GameScreen.rowIconX, drawY + 2);
                font = GameScreen.highlightFont;
            } else
            {
                graphics.drawImage(440, GameScreen.rowIconX, drawY + 2);
                font = GameScreen.menuFont;
            }
            font.drawString(graphics, GameScreen.rowTextX, drawY, items[i]);
            drawY += GameScreen.frameH[3] + 6;
        }
    }


    private void paintHighScore(Graphics graphics)
    {
        graphics.setColor(0x2c320c);
        graphics.fillRect(0, 0, 240, 240);

        short[] playerScores = owner.scores;

        // The stripe parity follows selected, so when the list scrolls by one entry each entry
        // keeps its shading; a stripe is exactly one entry's two text rows tall.
        boolean shadeStripe = (selected & 1) != 0;
        graphics.resetClip();
        graphics.setColor(0x20280a);
        for (int y = GameScreen.pageTop - 3; y < 240 - GameScreen.frameH[454]; y += (2 * GameScreen.frameH[1] + 10))
        {
            if (shadeStripe)
                graphics.fillRect(0, y, 240, 2 * GameScreen.frameH[1] + 10);
            shadeStripe = !shadeStripe;
        }

        MissionScreen.drawHeader(graphics, GameScreen.menuFont, "High Score", (byte) 0, (byte) 1, ticks);
        drawY = GameScreen.pageTop;
        // Shows pageRows/2 entries starting at selected, each as a mission line over a name with
        // its score.
        for (int i = selected; i < Math.min(selected + (GameScreen.pageRows >> 1), items.length); i++)
        {
            GameScreen.highlightFont.drawString(graphics, GameScreen.textLeft, drawY, new StringBuffer().append("MISSION ").append(i + 1).append(".").toString());
            drawY += 5 + GameScreen.frameH[1];
            GameScreen.highlightFont.drawString(graphics, GameScreen.textLeft + 15, drawY, items[i]);
            GameScreen.highlightFont.drawString(graphics, 225, drawY, new StringBuffer().append("").append(playerScores[i]).toString(), (byte) 2);
            drawY += 5 + GameScreen.frameH[1];
        }

        // Counts are doubled because each entry fills two text rows, matching the row units of
        // pageRows.
        MissionScreen.drawScrollBar(graphics, selected << 1,
                (byte) GameScreen.pageRows, items.length << 1);
    }

    private void paintHelp(Graphics graphics)
    {
        graphics.setColor(0x2c320c);
        // The background and text are redrawn only when ticks is a multiple of 4 or equals 1,
        // while the header and scroll bar are drawn every frame.
        if ((ticks & 3) == 0 || ticks == 1)
        {
            graphics.fillRect(0, 0, 240, 240);
            paintItems(graphics, GameScreen.textLeft, GameScreen.pageTop, GameScreen.pageRows);
        }

        MissionScreen.drawHeader(graphics, GameScreen.menuFont, (owner.getScene() == 6 ? "Instructions" : "About"), (byte) 0, (byte) 1, ticks);
        MissionScreen.drawScrollBar(graphics, selected, (byte) GameScreen.pageRows, items.length);
    }

    private static void paintItems(Graphics graphics, int x, int y, int rows)
    {
        int rowY = y;
        // Draws from selected until rows lines are shown or items runs out.
        for (int i = selected; i < selected + rows && i < items.length; i++)
        {
            GameScreen.highlightFont.drawString(graphics, x, rowY, items[i]);
            rowY += GameScreen.frameH[1] + 5;
        }
    }


    private static void paintSoftKeys(Graphics graphics, String leftText, String rightText)
    {
        // Over the first 17 ticks the x of ticks - 15 climbs to 2, so both soft-key labels slide
        // in from the screen edges and then stay put.
        drawX = ticks - 15;
        drawY = 240 - GameScreen.frameH[1] - 1;
        if (leftText != null)
            GameScreen.highlightFont.drawString(graphics, Math.min(2, drawX), drawY, leftText);

        if (rightText != null)
            GameScreen.highlightFont.drawString(graphics, 240 - Math.min(2, drawX), drawY, rightText, (byte) 2);
    }


    public final void onKeyReleased(int keyCode)
    {
        // Any release clears the held key, whichever key it was.
        pendingKey = -9999;
    }

    public final void onKeyPressed(int keyCode)
    {
        // Every press, including repeats fired from update, records the key and restarts the
        // 5-tick countdown.
        pendingKey = keyCode;
        keyTimer = 5;

        switch (owner.getScene())
        {
            case 0:
                handleSoundKey(keyCode);
                break;

            case 1:
                break;

            case 2:
                owner.setScene((byte) 3);
                break;

            case 3:
                handleMenuKey(keyCode);
                break;

            case 4:
                handleSettingsKey(keyCode);
                break;

            case 5:
            case 6:
            case 7:
                handleHelpKey(keyCode);
            default:
        }
    }


    private void handleSoundKey(int keyCode)
    {
        boolean soundOn = false;

        // Only 21 (yes) and 22 (no) answer the prompt; any other key returns early and leaves the
        // prompt up.
        switch (keyCode)
        {
            case 21:
                soundOn = true;
                break;

            case 22:
                soundOn = false;
                break;

            default:
                return;
        }

        Settings.setSoundEnabled(soundOn);
        owner.setScene((byte) 1);
    }

    private void handleMenuKey(int keyCode)
    {
        switch (keyCode)
        {
            case 1:
            case 50:
                // Keys 1 and 50 move up, 6 and 56 move down, 20, 21 and 53 pick the item, and 22
                // leaves the app; a move clears settled so the scroll animates.
                if (selected > 0)
                {
                    selected--;
                    settled = false;
                }
                break;

            case 6:
            case 56:
                if (selected < items.length - 1)
                {
                    selected++;
                    settled = false;
                }
                break;

            case 20:
            case 21:
            case 53:
                String item = items[selected];
                // The choice goes by label text, so these strings must match those built in reset;
                // startMode tells the next scene whether to resume (2), start fresh (0) or load
                // (1).
                if (item.equals("Resume Game"))
                {
                    owner.startMode = 2;
                    Settings.stopMusic();
                    owner.setScene((byte) 8);
                } else if (item.equals("New Game"))
                {
                    owner.startMode = 0;
                    owner.setScene((byte) 8);
                } else if (item.equals("Load Game"))
                {
                    owner.startMode = 1;
                    owner.setScene((byte) 9);
                } else if (item.equals("High Score"))
                    owner.setScene((byte) 5);
                else if (item.equals("Settings"))
                    owner.setScene((byte) 4);
                else if (item.equals("Instructions"))
                    owner.setScene((byte) 6);
                else if (item.equals("About"))
                    owner.setScene((byte) 7);
                break;

            case 22:
                owner.exitApp();
                break;
        }

        // Recomputed after every key, even unhandled ones and after a scene change, so update
        // always scrolls toward the current selection.
        scrollTarget = 180 - (selected * 11);
    }

    private void handleSettingsKey(int keyCode)
    {
        switch (keyCode)
        {
            case 1:
            case 50:
                if (selected > 0)
                    selected--;
                break;

            case 6:
            case 56:
                if (selected < items.length - 1)
                    selected++;
                break;

            case 20:
            case 21:
            case 53:
                // Selecting flips only the label text; switching vibration on also vibrates once.
                if (selected == 0)
                {
                    if (items[0].endsWith(" Off"))
                        items[0] = "Sound On";
                    else
                        items[0] = "Sound Off";
                } else if (selected == 1)
                {
                    if (items[1].endsWith(" Off"))
                    {
                        items[1] = "Vibration On";
                        Settings.vibrate();
                    } else
                        items[1] = "Vibration Off";
                }
                return;

            case 22:
                {
                    // On leaving, each setting is written only where the label now differs from
                    // the stored value, and turning sound off also stops the music.
                    boolean prevSound = Settings.isSoundEnabled();
                    if (!prevSound && items[0].endsWith(" On"))
                        Settings.setSoundEnabled(true);
                    else if (prevSound && items[0].endsWith(" Off"))
                    {
                        Settings.setSoundEnabled(false);
                        Settings.stopMusic();
                    }

                    boolean prevVibration = Settings.isVibrationEnabled();
                    if (!prevVibration && items[1].endsWith(" On"))
                        Settings.setVibrationEnabled(true);
                    else if (prevVibration && items[1].endsWith(" Off"))
                        Settings.setVibrationEnabled(false);

                    switch (owner.getScene())
                    {
                        case 4:
                            // prevSound was read before the update, so the menu sound starts only
                            // when sound has just been switched on.
                            if (!prevSound && items[0].endsWith(" On"))
                                GameScreen.playSound((byte) 0, false, GameScreen.menuPriority);

                            owner.setScene((byte) 3);
                            break;

                        default:
                    }
                    return;
                }
        }
    }

    private void handleHelpKey(int keyCode)
    {
        switch (keyCode)
        {
            case 1:
            case 50:
                if (selected > 0)
                    selected--;
                break;

            case 6:
            case 56:
                // A high-score entry takes two rows, so a page holds pageRows/2 entries; with 7
                // names and pageRows 6, selected stops at 4 and the last page shows entries 4 to
                // 6, while a list shorter than one page never scrolls.
                int itemsPerPage = (owner.getScene() == 5 ? (GameScreen.pageRows >> 1) : GameScreen.pageRows);
                if (selected < items.length - itemsPerPage)
                    selected++;
                break;

            case 22:
                owner.setScene((byte) 3);
                break;

            default:
        }
    }


    private String getVersionString()
    {
        String version = owner.getAppProperty("MIDlet-Version");
        // Only a non-blank value of at least two characters whose second character is '.' is used,
        // so "1.0" gives "V.1.0" and "10.2" gives an empty string.
        if (version != null && !version.trim().equals("") && version.length() >= 2 && version.charAt(1) == '.')
            return new StringBuffer().append("V.").append(version).toString();
        else
            return "";
    }

}
