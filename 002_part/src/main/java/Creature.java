/**
 * Models one sprite on a mission map. Its kind sets starting health, speed and animation strips,
 * and a small state machine runs it from then on. setCommand stores a command and a target
 * direction and picks a state. Each update call advances that state, and draw renders according to
 * it. Slots 0 to 4 each hold a strip id in frames, with its own frame position in frameIndex and
 * timer in frameTicks; GameScreen.advanceFrame steps a slot and hands back the new pair through
 * the shared static result array. Movement keeps posX/posY and the hitbox bounds in step and uses
 * checkCollision against the map border, blocking tiles and nearby MissionScreen.activeSprites.
 * addHealth drives removal through states 7, 8 and 9.
 */
public final class Creature {

    /**
     * Family chosen by the constructor from kind: 1 for the two-part body and head sprites, 2 for
     * kind 20, 3 for kind 30, 4 for kinds 50 to 52. It decides which slots are drawn, turned and
     * used for bounds.
     */
    public byte frameSet;
    /**
     * Starts at -1 from the constructor; update and draw both switch on it, and only setState
     * writes it.
     */
    public byte state;
    public short index;
    /**
     * checkCollision of other sprites only tests sprites with this set, so an inactive sprite
     * blocks nothing.
     */
    public boolean active;
    public short health;

    public byte kind;

    /**
     * Head direction on a 12-step circle (0 to 11), used to index the muzzle offset tables and the
     * firing strip tables.
     */
    public byte facing;

    /**
     * Speed in tenths of a pixel per moving update; advanceMovement adds it to carry and moves one
     * pixel for each 10 collected.
     */
    public byte step;

    public short posX;

    public short posY;

    /**
     * Effect spawned at posX/posY when removal finishes; -1 means none, and it is set to -1 after
     * spawning so it fires once.
     */
    public byte pendingEvent;

    /**
     * Last command from setCommand; handleHeadTurn, fireProjectile and selectFrameSet read it to
     * choose a head turn direction or a weapon.
     */
    public byte command;

    /**
     * Direction or frame the current command aims for, also from setCommand; advanceMovement moves
     * along it and the turn states stop when it is reached.
     */
    public byte target;

    /**
     * The four bounds form the hitbox in map pixels. computeBounds fills them from a strip frame,
     * and advanceMovement shifts them pixel by pixel together with posX/posY so they stay matched.
     */
    public int boundLeft;

    public int boundTop;

    public int boundRight;

    public int boundBottom;

    /**
     * Tenths of a pixel left over from earlier moving updates; setState(1) clears it so a new walk
     * starts from zero.
     */
    public byte carry = 0;

    /**
     * Static, so changing it changes the health cap of every kind 0 sprite, as allyMaxHealth does
     * for kind 10.
     */
    public static short maxHealth = 800;

    public static short healAmount = 160;

    public static short allyMaxHealth = 500;

    /**
     * Muzzle offsets from posX/posY indexed by facing, one entry per direction. A serves the
     * centre shot of kinds 0, 12, 13 and 14, B and C the side shots of double and spread fire, D
     * kind 11 and E kind 30.
     */
    public static final byte[] xOffsetsA = new byte[]{0, 11, 22, 29, 23, 15, 0, -15, -23, -29, -22, -11};

    public static final byte[] yOffsetsA = new byte[]{-23, -19, -14, 0, 14, 19, 23, 19, 14, 0, -14, -19};

    public static final byte[] xOffsetsB = new byte[]{-3, 9, 21, 29, 24, 17, 3, -13, -22, -29, -23, -13};

    public static final byte[] yOffsetsB = new byte[]{-23, -20, -16, -3, 12, 18, 23, 20, 16, 3, -12, -16};

    public static final byte[] xOffsetsC = new byte[]{3, 13, 24, 29, 22, 13, -3, -17, -24, -29, -21, -9};

    public static final byte[] yOffsetsC = new byte[]{-23, -18, -12, 3, 16, 20, 23, 18, 12, -3, -16, -20};

    public static final byte[] xOffsetsD = new byte[]{0, 11, 22, 29, 23, 15, 0, -15, -23, -29, -22, -11};

    public static final byte[] yOffsetsD = new byte[]{-23, -19, -14, 0, 13, 18, 22, 18, 13, 0, -14, -19};

    public static final byte[] xOffsetsE = new byte[]{0, 11, 18, 22, 16, 11, 0, -11, -16, -22, -18, -11};

    public static final byte[] yOffsetsE = new byte[]{-23, -21, -16, -8, -1, 5, 8, 5, -1, -8, -16, -21};

    /**
     * Body direction: 0 moves up (posY falls), 3 right, 6 down and 9 left. For frameSet 1 it
     * matches the body frame index in slot 1.
     */
    public byte dir;

    /**
     * Counts updates within the current state; setState puts it back to 0.
     */
    public byte tick;

    /**
     * True in standing and moving states, false while turning, firing or being removed;
     * fireProjectile also sets it when the firing strip ends.
     */
    public boolean ready = false;

    /**
     * Scratch pair shared by every Creature: after each advanceFrame call, result[0] is copied
     * into frameIndex and result[1] into frameTicks before the next call reuses it.
     */
    public static final byte[] result = new byte[2];

    /**
     * Strip ids per slot, -1 meaning the slot has no strip: 0 removal, 1 body, 2 tail, 3 firing, 4
     * head. Kind 20 has only four slots, and frameSet 4 kinds only two or three.
     */
    public byte[] frames;

    public byte[] frameIndex;

    public byte[] frameTicks;

    public boolean[] flip;

    /**
     * Sets the kind's stats and strips, sizes the per-slot arrays to match, computes the first
     * hitbox and leaves the sprite in state -1 until setCommand is called.
     */
    public Creature(short index, byte kind, short posX, short posY, int dir,
            int pendingEvent) {
        this.index = index;
        this.kind = kind;
        this.posX = posX;
        this.posY = posY;
        this.dir = (byte) dir;
        this.facing = (byte) dir;
        this.pendingEvent = (byte) pendingEvent;

        switch (kind) {
            case 0:
                this.health = maxHealth;
                this.step = 30;
                this.frames = (new byte[] {0, 57, 1, 65, 56});
                this.frameSet = 1;
                // Creating the player also clears MissionScreen's reload timer and weapon level,
                // so each new player starts with the basic weapon.
                MissionScreen.reloadTimer = 0;
                MissionScreen.weaponLevel = 0;
                break;
            case 10:
                this.health = allyMaxHealth;
                this.step = 30;
                this.frames = (new byte[] {0, 115, 1, -1, 114});
                this.frameSet = 1;
                break;
            case 11:
                this.health = 15;
                this.step = 18;
                this.frames = (new byte[] {0, 88, 1, 89, 87});
                this.frameSet = 1;
                break;
            case 12:
                this.health = 25;
                this.step = 15;
                this.frames = (new byte[] {0, 97, 1, 98, 96});
                this.frameSet = 1;
                break;
            case 13:
                this.health = 50;
                this.step = 30;
                this.frames = (new byte[] {0, 105, 1, 107, 106});
                this.frameSet = 1;
                break;
            case 14:
                this.health = 100;
                this.step = 36;
                this.frames = (new byte[] {0, 116, 1, 118, 117});
                this.frameSet = 1;
                break;
            case 20:
                this.health = 1;
                this.step = 12;
                this.frames = (new byte[] {80, 78, 86, 81});
                this.frameSet = 2;
                break;
            case 30:
                this.health = 25;
                this.step = 0;
                this.frames = (new byte[] {48, -1, 47, 49, 46});
                this.frameSet = 3;
                break;
            case 50:
                this.step = 0;
                this.health = 1;
                this.frames = (new byte[] {73, 72});
                this.frameSet = 4;
                break;
            case 51:
                this.step = 0;
                this.health = 1;
                this.frames = (new byte[] {73, 74});
                this.frameSet = 4;
                break;
            case 52:
                this.step = 0;
                this.health = 40;
                this.frames = (new byte[] {126, 125, 127});
                this.frameSet = 4;
                break;
        }

        // The three per-slot arrays take frames.length, so any slot used later for this kind must
        // be below that length.
        frameIndex = new byte[frames.length];
        frameTicks = new byte[frames.length];
        flip = new boolean[frames.length];

        // frameSet 1 sprites use slot 1 for the body, which follows dir, and slot 4 for the head,
        // which follows facing. Both start at the given direction.
        if( frameSet == 1 ) {
            frameIndex[ 4 ] = facing;
            frameIndex[ 1 ] = this.dir;
            computeBounds( (short) 1 );
        } else if( frameSet == 2 ) {
            // Kind 20 picks its body strip from dir before the hitbox is taken from it.
            initFrames();
            computeBounds( (short) 1 );
        } else if( frameSet == 4 ) {
            computeBounds( (short) 1 );
        } else if( frameSet == 3 ) {
            frameIndex[ 4 ] = facing;
            // Kind 30 has no body strip (slot 1 is -1), so both the frame and the bounds come from
            // the head slot.
            computeBounds( (short) 4 );
        }

        // In state -1 the sprite is active, so it already blocks others, but update does nothing
        // and draw skips it.
        setState( (byte) (-1) );
    }

    /**
     * Body frames for frameSet 2, chosen by dir. Direction 9 reuses the side frames mirrored.
     */
    private void initFrames() {
        // Dir 0 uses strip 78, dir 6 strip 77 and any other dir strip 79; with dir 9 that side
        // strip is drawn mirrored.
        frames[ 1 ] = (dir == 0)? (byte) 78 : ((dir == 6)? (byte) 77 :
            (byte) 79);
        flip[ 1 ] = (dir == 9);
        // Position and timer go back to 0 so the newly chosen strip plays from its start.
        frameTicks[ 1 ] = frameIndex[1] = 0;
        computeBounds( (short) 1 );
    }

    /**
     * health works as a pool. A negative inc takes from it and starts removal at 0 or below. A
     * positive inc is capped only for kinds 0 and 10; every other kind returns before the cap, so
     * only they can grow without limit.
     */
    public final void addHealth(short inc) {
        // States 7 and 8 are removal, so a dying sprite takes no more damage or healing and cannot
        // be counted twice.
        if( state == 7 || state == 8 ) {
            return;
        }

        health+=inc;

        // A passive sprite that is hit or healed wakes into state 1, where it is ready for
        // commands.
        if( state == 0 ) {
            setState( (byte) 1);
        }

        if( inc < 0 ) {
            if( health <= 0 ) {
                // The removal strip restarts at frame 0 with timer -1, the same start that
                // selectFrameSet gives the firing strip.
                frameIndex[ 0 ] = 0;
                frameTicks[ 0 ] = -1;
                setState( (byte) 7 );

                // Each death of these kinds adds one to its MissionScreen counter; kinds 0, 10,
                // 50, 51 and 52 add nothing.
                switch( kind ) {
                    case 20:
                        ++MissionScreen.bonusCoins;
                        break;
                    case 11:
                        ++MissionScreen.bonusMedals;
                        break;
                    case 12:
                        ++MissionScreen.bonusHearts;
                        break;
                    case 13:
                        ++MissionScreen.bonusBombs;
                        break;
                    case 14:
                        ++MissionScreen.bonusKeys;
                        break;
                    case 30:
                        ++MissionScreen.bonusShields;
                        break;
                }
            }
        } else {
            short healthCap = 0;

            switch( kind) {
                case 0:
                    healthCap = maxHealth;
                    break;
                case 10:
                    healthCap = allyMaxHealth;
                    break;
                default:
                    return;
            }

            // For example, kind 0 at 750 healed by 160 reaches 910 and is cut back to maxHealth
            // 800.
            if( health>healthCap ) {
                health = healthCap;
            }

        }
    }

    /**
     * tick is cleared before the switch, so every state, including one re-entered, counts its
     * updates from 0.
     */
    public final void setState(byte state) {
        tick = 0;

        switch (state) {
            case -1:
                active = true;
                ready = false;
                break;
            case 0: //--- Passive
                ready = false;
                active = true;
                break;
            case 1: //--- Standing still
                this.carry = 0;
                ready = true;
                active = true;
                break;
            case 2: //--- Turning around
                ready = false;
                active = true;
                break;
            case 3: //--- Turning head
                ready = false;
                active = true;
                break;
            case 4: //--- Moving
                ready = true;
                active = true;
                break;
            case 5: //--- Firing projectile
                ready = false;
                active = true;
                break;
            case 7: //--- Awaiting removal
                // Only kind 30 stays active during removal and so keeps blocking movement.
                active = (this.kind == 30);
                this.ready = false;
                // frameSet 4 sprites play their sound as soon as removal starts, and only while
                // MissionScreen.state is 4; other kinds play theirs later in updateRemoval.
                if( this.frameSet == 4 && MissionScreen.state == 4 ) {
                    GameScreen.playSound( (byte) 4, false, GameScreen.missionPriority);
                }

                if( this.kind == 0 ) {
                    Settings.stopMusic();
                }

                break;
            // State 8 plays the tail strip in slot 2; as in state 7, only kind 30 stays active.
            case 8:
                this.active = (this.kind == 30);
                this.ready = false;
                break;
            case 9: //--- Removed
                active = false;
                ready = false;
                break;
            case 10: //--- State for failed turning animation
                ready = false;
                active = true;
                break;
        }
        // The new state is stored only after the switch, so the cases that read state still see
        // the one being left.
        this.state = state;
    }

    /**
     * Runs one step of the current state; states -1, 0, 1 and 9 are idle here.
     */
    public final void update() {
        switch (state) {
            case -1:
            case 0:
                return;
            case 1:
                return;
            case 2:
                turnToTarget();
                return;
            case 3:
                handleHeadTurn();
                return;
            case 4:
                // The player is always ready while moving. Other kinds are ready from their fifth
                // moving tick on.
                ready = ( kind==0 || tick >= 5 );
                advanceMovement();
                tick++;
                return;
            case 5:
                fireProjectile();
                return;
            case 7:
                updateRemoval();
                return;
            case 8:
                // After the tail step, control falls into case 9 and returns.
                updateTail();
            case 9:
                return;
            case 10:
                animateFailedTurn();
                return;
        }
    }

    /**
     * Plays the short shake for a turn that setCommand found blocked. Ticks 0 and 1 step body and
     * head towards the target, ticks 2 and 3 step them back the other way, and at tick 3 the
     * sprite stands again. dir and facing are not changed.
     */
    private void animateFailedTurn() {
        if( frameSet == 1 ) {
            // reverse picks which way round the 12 directions the turn runs, so the shorter way is
            // taken. For example, dir 3 with target 0 gives true, and dir 3 with target 6 gives
            // false.
            boolean reverse = (((target <= dir) || (target >= (dir + 6)))
                    && (target >= (dir - 6)));

            if( tick<2 ) {
                GameScreen.advanceFrame( frames[ 1 ], frameIndex[ 1 ], frameTicks[ 1 ], reverse, result );
                frameIndex[ 1 ]=result[ 0 ];
                frameTicks[ 1 ]=result[ 1 ];
                GameScreen.advanceFrame( frames[ 4 ], frameIndex[ 4 ], frameTicks[ 4 ], reverse, result );
                frameIndex[ 4 ]=result[ 0 ];
                frameTicks[ 4 ]=result[ 1 ];
            } else {
                GameScreen.advanceFrame( frames[ 1 ], frameIndex[ 1 ], frameTicks[ 1 ], !reverse, result );
                frameIndex[ 1 ]=result[ 0 ];
                frameTicks[ 1 ]=result[ 1 ];
                GameScreen.advanceFrame( frames[ 4 ], frameIndex[ 4 ], frameTicks[ 4 ], !reverse, result );
                frameIndex[ 4 ]=result[ 0 ];
                frameTicks[ 4 ]=result[ 1 ];

                if( tick==3 ) {
                    setState( (byte) 1 );
                }
            }
        }

        // This increment also runs after setState(1), so state 1 starts here with tick 1.
        tick++;
    }

    /**
     * reverse uses the same shorter-way rule as animateFailedTurn.
     */
    private void turnToTarget() {
        boolean reverse  = (((target<=dir) || (target>=(dir+6))) && (target>=(dir-6)));

        if( frameSet==1 ) {
            // The loop keeps calling advanceFrame on both slots until the body lands on a frame
            // outside 1, 5, 7 and 11. Each update therefore ends on a frame the turn may show, and
            // skipped frames cost no extra update.
            while( true ) {
                GameScreen.advanceFrame( frames[ 1 ], frameIndex[ 1 ], frameTicks[ 1 ], reverse, result );

                frameIndex[ 1 ]=result[ 0 ];
                frameTicks[ 1 ]=result[ 1 ];

                GameScreen.advanceFrame( frames[ 4 ], frameIndex[ 4 ], frameTicks[ 4 ], reverse, result );
                frameIndex[ 4 ]=result[ 0 ];
                frameTicks[ 4 ]=result[ 1 ];

                //--- Frames 1, 5, 7 and 11 are skipped while turning
                if( frameIndex[ 1 ]!=1 && frameIndex[ 1 ]!=5 && frameIndex[ 1 ]!=7 && frameIndex[ 1 ]!=11 ) {

                    // Bounds follow every shown turning frame so collision tests use the current
                    // shape.
                    computeBounds( (short) 1 );

                    // dir and facing change only when the turn reaches the target. The player then
                    // stops, while other frameSet 1 kinds go straight on to moving.
                    if(frameIndex[ 1 ]==target) {
                        this.dir = target;
                        // facing takes the head's current frame rather than target, so the head
                        // keeps whatever offset from the body it had during the turn.
                        this.facing = frameIndex[ 4 ];

                        if( kind==0 ) {
                            setState( (byte) 1 );
                        } else {
                            setState( (byte) 4 );
                        }
                    }

                    return;
                }
            }
        } else {
            // Sprites that are not frameSet 1 turn instantly and start moving in the same update.
            this.dir = this.target;
            this.facing = this.target;
            // The body strip is chosen again for the new dir before moving starts.
            initFrames();

                setState( (byte) 4 );

        }
    }

    /**
     * Command 3 steps the head strip forward and command 4 steps it in reverse, once per update,
     * until the head frame equals target. facing then takes that value and the sprite stands.
     * Other sprites do nothing here.
     */
    private void handleHeadTurn() {
        if( frameSet==1 || kind==30 ) {
            if( command==3 ) {
                GameScreen.advanceFrame( frames[ 4 ], frameIndex[ 4 ], frameTicks[ 4 ], false, result );
                frameIndex[ 4 ]=result[ 0 ];
                frameTicks[ 4 ]=result[ 1 ];
            } else if( command==4 ) {
                GameScreen.advanceFrame( frames[ 4 ], frameIndex[ 4 ], frameTicks[ 4 ], true, result );
                frameIndex[ 4 ]=result[ 0 ];
                frameTicks[ 4 ]=result[ 1 ];
            }

            if(frameIndex[ 4 ]==target) {
                this.facing=target;
                setState( (byte) 1 );
            }
        }
    }

    /**
     * Sprites outside frameSet 1 animate their body strip while walking; frameSet 1 bodies keep
     * the frame their turn ended on.
     */
    private void advanceMovement() {
        if( frameSet != 1 ) {
            GameScreen.advanceFrame( frames[ 1 ], frameIndex[ 1 ], frameTicks[ 1 ], false, result );

            frameIndex[ 1 ]=result[ 0 ];
            frameTicks[ 1 ]=result[ 1 ];
        }

        byte distance = 0;
        // Whole pixels come from carry in tenths. With step 18: 18 gives 1 pixel and leaves 8; the
        // next update's 26 gives 2 pixels and leaves 6.
        carry +=step;

        while ( carry >= 10) {
            carry -= 10;
            ++distance;
        }

        // The position before this update is kept in MissionScreen.hudShakeX/Y and serves as the
        // limit for backing off below.
        MissionScreen.hudShakeX = posX;
        MissionScreen.hudShakeY = posY;

        if ( distance > 0 ) {
            // Only targets 0, 3, 6 and 9 move the sprite; any other value leaves it and its bounds
            // in place.
            switch (target) {
                case 0: {
                    boundTop -= distance;
                    boundBottom -= distance;
                    posY -= distance;
                    break;
                }
                case 3: {
                    boundLeft += distance;
                    boundRight += distance;
                    posX += distance;
                    break;
                }
                case 6: {
                    boundTop += distance;
                    boundBottom += distance;
                    posY += distance;
                    break;
                }
                case 9: {
                    boundLeft -= distance;
                    boundRight -= distance;
                    posX -= distance;
                    break;
                }
            }

            // While the moved hitbox still collides, the sprite steps back one pixel at a time
            // against the move. For example, a move of 3 pixels right that overlaps a wall by 2
            // backs off 2 pixels. It never goes back past where it started this update, and
            // returns there even if that spot still collides.
            while ( checkCollision(target, boundLeft, boundTop, boundRight, boundBottom)) {
                switch (target) {
                    case 0: {
                        ++boundTop;
                        ++boundBottom;
                        ++posY;
                        break;
                    }
                    case 3: {
                        --boundLeft;
                        --boundRight;
                        --posX;
                        break;
                    }
                    case 6: {
                        --boundTop;
                        --boundBottom;
                        --posY;
                        break;
                    }
                    case 9: {
                        ++boundLeft;
                        ++boundRight;
                        ++posX;
                        break;
                    }
                }

                if (posX == MissionScreen.hudShakeX && posY == MissionScreen.hudShakeY) {
                    return;
                }
            }
        }
    }

    /**
     * Plays the firing strip in slot 3 and spawns shots on one chosen frame. Once the strip is on
     * its last frame the sprite is ready again; every kind but 20 then stands, while kind 20 stays
     * in state 5.
     */
    private void fireProjectile() {
        if( GameScreen.isLastFrame( frames[ 3 ], frameIndex[ 3 ], frameTicks[ 3 ] ) ) {
            ready=true;

            if( kind != 20 ) {
                setState( (byte) 1 );
            }

        } else {
            GameScreen.advanceFrame( frames[ 3 ], frameIndex[ 3 ], frameTicks[ 3 ], false, result );

            frameIndex[ 3 ]=result[ 0 ];
            frameTicks[ 3 ]=result[ 1 ];

            switch( kind) {
                case 0:
                    // The player fires when frame 3 of the strip starts (timer 0), which happens
                    // once per firing strip.
                    if( frameIndex[ 3 ]==3 && frameTicks[ 3 ]==0 ) {
                        // Command 5 fires a single type 1 shot and sets the reload timer; command
                        // 2 fires the regular gun by weapon level.
                        if( command==5 ) {
                            MissionScreen.spawnBullet( (byte) 1, posX + xOffsetsA[ facing ], posY + yOffsetsA[ facing ], facing, false);

                            // The higher the weapon level, the shorter the reload timer set for
                            // command 5.
                            switch( MissionScreen.weaponLevel ) {
                                case 0:
                                    MissionScreen.reloadTimer = 100;
                                    break;
                                case 1:
                                    MissionScreen.reloadTimer = 60;
                                    break;
                                case 2:
                                    MissionScreen.reloadTimer = 30;
                                    break;
                            }

                            // updateReload runs right after the timer is set, so it sees the new
                            // value.
                            MissionScreen.updateReload();
                        } else {
                            // Level 0 fires one shot from offsets A, level 1 two parallel shots
                            // from B and C, and level 2 or above four shots.
                            if( MissionScreen.weaponLevel==0 ) {
                                MissionScreen.spawnBullet( (byte) 0, posX + xOffsetsA[ facing ], posY + yOffsetsA[ facing ], facing, false);
                            } else if( MissionScreen.weaponLevel==1 ) {
                                MissionScreen.spawnBullet( (byte) 0, posX + xOffsetsB[ facing ], posY + yOffsetsB[ facing ], facing, false);
                                MissionScreen.spawnBullet( (byte) 0, posX + xOffsetsC[ facing ], posY + yOffsetsC[ facing ], facing, false);
                            } else {
                                // The two angled type 2 shots fly one direction to each side of
                                // facing, wrapping round the circle: facing 11 gives 0 and 11,
                                // facing 0 gives 1 and 11.
                                MissionScreen.spawnBullet( (byte) 2, posX + xOffsetsC[ facing ], posY + yOffsetsC[ facing ],(short)(( facing==11 )? 0 : facing + 1), false);
                                MissionScreen.spawnBullet( (byte) 2, posX + xOffsetsB[ facing ], posY + yOffsetsB[ facing ],(short)(( facing==0 )? 11 : facing - 1), false);
                                MissionScreen.spawnBullet( (byte) 0, posX + xOffsetsB[ facing ], posY + yOffsetsB[ facing ], facing, false);
                                MissionScreen.spawnBullet( (byte) 0, posX + xOffsetsC[ facing ], posY + yOffsetsC[ facing ], facing, false);
                            }
                        }
                    }

                    break;
                case 11: {
                    if( frameIndex[ 3 ]==2 && frameTicks[ 3 ]==0 ) {
                        // Enemies fire on frame 2 at timer 0 and pass true as the last argument to
                        // spawnBullet, where the player passes false.
                        MissionScreen.spawnBullet( (byte) 2, posX + xOffsetsD[ facing ], posY + yOffsetsD[ facing ], facing, true);
                    }
                    break;
                }

                case 12: {
                    if( frameIndex[ 3 ] == 2 && frameTicks[ 3 ] == 0 ) {
                        MissionScreen.spawnBullet( (byte) 5, posX + xOffsetsA[ facing ], posY + yOffsetsA[ facing ],facing, true);
                    }

                    break;
                }
                case 13: {
                    if( frameIndex[ 3 ]==2 && frameTicks[ 3 ]==0 ) {
                        MissionScreen.spawnBullet( (byte) 4, posX + xOffsetsA[ facing ], posY + yOffsetsA[ facing ],facing, true);
                    }

                    break;
                }
                case 14: {
                    if( frameIndex[ 3 ]==2 && frameTicks[ 3 ]==0 ) {
                        MissionScreen.spawnBullet( (byte) 5, posX + xOffsetsA[ facing ], posY + yOffsetsA[ facing ],facing, true);
                        // Kind 14 fires a three-way spread: one shot straight ahead and one on
                        // each neighbouring direction, with the same wrap as the player's level 2
                        // shots.
                        MissionScreen.spawnBullet( (byte) 5, posX + xOffsetsC[ facing ], posY + yOffsetsC[ facing ],(short)(( facing==11 )? 0 : facing + 1), true);
                        MissionScreen.spawnBullet( (byte) 5, posX + xOffsetsB[ facing ], posY + yOffsetsB[ facing ],(short)(( facing==0 )? 11 : facing - 1), true);
                    }

                    break;
                }
                case 30: {
                    if( frameIndex[ 3 ]==2 && frameTicks[ 3 ]==0 ) {
                        MissionScreen.spawnBullet( (byte) 3, posX + xOffsetsE[ facing ], posY + yOffsetsE[ facing ],facing, true);
                    }
                    break;
                }
            }

            // tick counts only the updates in which the strip advanced.
            ++tick;
        }
    }

    /**
     * Tests a hitbox given by the caller, which need not be the current one. It returns true on
     * the map border, on a blocking tile at a tested corner or at the leading edge's midpoint, or
     * on an active sprite ahead within 50 px vertically. Running the player or kind 10 into kind
     * 20 also damages that sprite.
     */
    public final boolean checkCollision(short moveDir, int hitLeft, int hitTop, int hitRight, int hitBottom) {
        // The four flags pick hitbox corners to test, not directions. Moving 0 tests both top
        // corners, 3 both right corners, 6 both bottom corners and 9 both left corners.
        int testTopLeft = ((moveDir==0)||(moveDir==9))? 1 : 0;
        int testTopRight = ((moveDir==0)||(moveDir==3))? 1 : 0;
        int testBottomLeft = ((moveDir==6)||(moveDir==9))? 1 : 0;
        int testBottomRight = ((moveDir==6)||(moveDir==3))? 1 : 0;
        //--- Calculate tile indices of hitbox corners
        int topOffset = GameScreen.layerW[ GameScreen.rowLayout[ MissionScreen.missionIndex ] ] * (Math.max( hitTop, 0 ) / 18 );
        int bottomOffset = GameScreen.layerW[ GameScreen.rowLayout[ MissionScreen.missionIndex ] ] * (hitBottom/18);
        int leftCol = Math.max( hitLeft, 0 ) / 18;
        int rightCol = hitRight/18;

        //--- Collision with map border
        if( testTopLeft != 0 && ( hitLeft < 0 || hitTop < 0) ) {
            return true;
        }

        if( testTopRight != 0 && ( hitRight >= MissionScreen.mapWidthPx || hitTop < 0) ) {
            return true;
        }

        if( testBottomLeft != 0 && ( hitLeft < 0 || hitBottom >= MissionScreen.mapHeightPx) ) {
            return true;
        }

        if( testBottomRight != 0 && ( hitRight >= MissionScreen.mapWidthPx || hitBottom >= MissionScreen.mapHeightPx) ) {
            return true;
        }

        //--- Collision with blocks
        if( testTopLeft != 0 && (MissionScreen.blockMap[ topOffset + leftCol ] != 0) ) {
            return true;
        }

        if( testTopRight != 0 && (MissionScreen.blockMap[ topOffset + rightCol ] != 0) ) {
            return true;
        }

        if( testBottomLeft != 0 && (MissionScreen.blockMap[bottomOffset + leftCol] != 0) ) {
            return true;
        }

        if( testBottomRight != 0 && (MissionScreen.blockMap[ bottomOffset + rightCol] != 0) ) {
            return true;
        }

        // A tile between the two corners is also tested on the leading edge. For example, with
        // leftCol 2 and rightCol 4, moving up tests column 3 on the top row, which catches a tile
        // narrower than the hitbox.
        switch (moveDir) {
            case 0: {
                if (MissionScreen.blockMap[((leftCol + rightCol) >> 1) + topOffset] != 0) {
                    return true;
                }
                break;
            }
            case 3: {
                if (MissionScreen.blockMap[(((hitTop + hitBottom) >> 1) / 18) * GameScreen.layerW[GameScreen.rowLayout[MissionScreen.missionIndex]] + rightCol] != 0) {
                    return true;
                }
                break;
            }
            case 6: {
                if (MissionScreen.blockMap[((leftCol + rightCol) >> 1) + bottomOffset] != 0) {
                    return true;
                }
                break;
            }
            case 9: {
                if (MissionScreen.blockMap[(((hitTop + hitBottom) >> 1) / 18) * GameScreen.layerW[GameScreen.rowLayout[MissionScreen.missionIndex]] + leftCol] != 0) {
                    return true;
                }
                break;
            }
        }

        boolean ahead;
        int stopIndex = 0;

        //--- Sprites before this one
        for( int i = index - 1; i >= stopIndex; --i ) {
            ahead = false;

            if( Math.abs( posY - MissionScreen.activeSprites[ i ].posY ) >= 50 ) {
                break;
            }

            if( MissionScreen.activeSprites[ i ].active ) {
                if( MissionScreen.rectsOverlap( hitLeft, hitTop, hitRight, hitBottom,
                        MissionScreen.activeSprites[ i ].boundLeft, MissionScreen.activeSprites[ i ].boundTop,
                        MissionScreen.activeSprites[ i ].boundRight, MissionScreen.activeSprites[ i ].boundBottom )) {
                    // An earlier sprite blocks an upward move whenever it overlaps, and a sideways
                    // move only if it lies on the side being moved to; it never blocks a downward
                    // move.
                    if( moveDir == 0 || ((moveDir == 3) && posX < MissionScreen.activeSprites[ i ].posX)
                            || moveDir == 9 && posX > MissionScreen.activeSprites[ i ].posX) {
                        ahead = true;
                    }

                    // When the player or an enemy runs into a kind 20 sprite, it is not blocked.
                    // Instead, that sprite's health drops by one, which starts its removal, and its
                    // break-up is flipped to face away from the mover.
                    if( ahead && ( kind == 0 || kind == 10 ) ) {
                        if( MissionScreen.activeSprites[ i ].kind == 20 ) {
                            MissionScreen.activeSprites[ i ].addHealth( (short) -1 );
                            MissionScreen.activeSprites[ i ].flip[ 0 ] = (posX < MissionScreen.activeSprites[ i ].posX);
                            MissionScreen.activeSprites[ i ].flip[ 2 ] = MissionScreen.activeSprites[ i ].flip[ 0 ];
                            continue;
                        }
                    }

                    // The first overlapping sprite decides the result, so an overlap that is not
                    // ahead returns false without checking the sprites beyond it.
                    return ahead;
                }
            }
        }

        //--- Sprites after this one
        stopIndex = index + 1;
        for( int i = stopIndex; i < MissionScreen.activeSprites.length; ++i ) {
            ahead=false;
            if( Math.abs( posY - MissionScreen.activeSprites[ i ].posY )>=50 ) {
                // Here, unlike the earlier scan, reaching a far sprite ends the whole check with
                // false.
                return false;
            }

            if( MissionScreen.activeSprites[ i ].active ) {
                if( MissionScreen.rectsOverlap( hitLeft, hitTop, hitRight, hitBottom,
                        MissionScreen.activeSprites[ i ].boundLeft, MissionScreen.activeSprites[ i ].boundTop,
                        MissionScreen.activeSprites[ i ].boundRight, MissionScreen.activeSprites[ i ].boundBottom )) {
                    // Mirrors the earlier scan: a later sprite always blocks a downward move,
                    // never an upward one, and blocks a sideways move only on the side being moved
                    // to.
                    if( moveDir==6 || ( moveDir == 3 && posX-MissionScreen.activeSprites[ i ].posX < 0 ) || moveDir==9 && posX-MissionScreen.activeSprites[ i ].posX > 0) {
                        ahead = true;
                    }

                    if( ahead && ( kind == 0 || kind == 10 ) ) {
                        if( MissionScreen.activeSprites[ i ].kind == 20 ) {
                            MissionScreen.activeSprites[ i ].addHealth( (short) -1 );
                            MissionScreen.activeSprites[ i ].flip[ 0 ] = (posX < MissionScreen.activeSprites[ i ].posX);
                            MissionScreen.activeSprites[ i ].flip[ 2 ] = MissionScreen.activeSprites[ i ].flip[ 0 ];
                            continue;
                        }
                    }

                    return ahead;
                }
            }
        }

        return false;
    }

    /**
     * Takes the box of the slot's current frame at posX/posY, mirrored when that slot is flipped,
     * in the order left, top, right, bottom.
     */
    private void computeBounds(short slot) {
        int[] rect = GameScreen.getPieceBox( this.frames[ slot ], this.frameIndex[ slot ], 0, this.posX, this.posY, this.flip[ slot ]?1 : 0);
        this.boundLeft = rect[ 0 ];
        this.boundTop = rect[ 1 ];
        this.boundRight = rect[ 2 ];
        this.boundBottom = rect[ 3 ];
    }

    public final void setCommand(byte cmd, byte data) {
        this.command = cmd;
        this.target = data;
        // Only commands -1 to 5 act; any other command is stored with its target and the state is
        // left as it was.
        switch( this.command ) {
            case -1:
                setState( (byte) 1);
                break;
            case 1: //--- Move sprite
                if( this.dir!=this.target ) {
                    if( frameSet==1 ) {
                        //--- Set when the target is the opposite direction
                        int opposite = (((this.target!=0)&&(this.dir!=0))||((this.target!=6)&&(this.dir!=6)))
                                && (((this.target!=3)&&(this.dir!=3))||((this.target!=9)&&(this.dir!=9)))?0 : 1;

                        // With an opposite target, such as dir 0 and target 6, the sprite moves at
                        // once without turning; the body keeps its frame and dir, so it walks
                        // backwards.
                        if( opposite!=0 ) {
                            setState( (byte) 4 );
                        } else {
                            // Otherwise the body frame for the target direction is tested in
                            // advance. If it would collide, state 10 plays the blocked-turn shake
                            // instead of turning.
                            int[] bound = GameScreen.getPieceBox( frames[ 1 ], this.target, 0, this.posX, this.posY, flip[ 1 ]?1 : 0);

                            if( !checkCollision(this.target, bound[ 0 ], bound[ 1 ], bound[ 2 ], bound[ 3 ] ) ) {
                                setState( (byte) 2 );
                            } else {
                                setState( (byte) 10 );
                            }
                        }
                    } else {
                        setState( (byte) 2 );
                    }
                } else {
                    tick = 0;
                    setState( (byte) 4 );
                }
                break;
            case 2: //--- Fire projectile
            case 5:
                // The firing strip has to be set up before state 5 starts, since fireProjectile
                // reads slot 3 on its first update.
                selectFrameSet();
                tick = 0;
                setState( (byte) 5 );
                break;
            case 3: //--- Turn head
            case 4:
                tick = 0;
                setState( (byte) 3 );
                break;
        }
    }

    /**
     * Chooses the firing strip for slot 3 from the kind and facing, mirrored for facings above 6.
     * Kind 20 uses target in place of facing.
     */
    private void selectFrameSet() {
        if( frameSet==1 || kind == 30 ) {
            flip[ 3 ] = facing > 6;
            switch( kind ) {
                case 0:
                    frames[ 3 ] = (this.command == 5)? GameScreen.iconFrames2[ facing ] : GameScreen.iconFrames1[ facing ];
                    break;
                case 11: {
                    frames[ 3 ] = GameScreen.iconFrames3[ facing ];
                    break;
                }
                case 12: {
                    frames[ 3 ] = GameScreen.iconFrames4[ facing ];
                    break;
                }
                case 13: {
                    frames[ 3 ] = GameScreen.iconFrames5[ facing ];
                    break;
                }
                case 14: {
                    frames[ 3 ] = GameScreen.iconFrames6[ facing ];
                    break;
                }
                case 30: {
                    frames[ 3 ] = GameScreen.iconFrames8[ facing ];
                    break;
                }
            }
        } else if( kind == 20 ) {
            flip[ 3 ]=this.target>6;
            frames[ 3 ] = GameScreen.iconFrames7[ this.target ];
        }

        // Frame 0 with timer -1 is the start that fireProjectile expects to advance from.
        frameIndex[ 3 ] = 0;
        frameTicks[ 3 ] = -1;
    }

    private void updateRemoval() {
        // A kind with no removal strip skips the animation and moves straight to the next state.
        if( frames[ 0 ]==-1 ) {
            // With no removal animation, a frameSet 4 sprite is removed at once. Every other sprite
            // goes on to its tail animation in state 8.
            byte nextState = (frameSet == 4)? (byte) 9 : (byte) 8;
            setState( nextState );

            // The pending effect is spawned once, at the sprite's position, when removal ends.
            if( pendingEvent!=-1 ) {
                MissionScreen.spawnEffect( pendingEvent, posX, posY);
                pendingEvent = -1;
            }
        } else {
            if( GameScreen.isLastFrame( frames[ 0 ], frameIndex[ 0 ], frameTicks[ 0 ] ) ) {
                // Kind 52 is the only frameSet 4 sprite that plays its tail animation after removal.
                byte nextState = ((frameSet == 4) && kind != 52) ? (byte) 9 : (byte) 8;
                setState( nextState );

                if( pendingEvent != -1 ) {
                    MissionScreen.spawnEffect( pendingEvent, posX, posY);
                    pendingEvent = -1;
                }
            } else {
                GameScreen.advanceFrame( frames[ 0 ], frameIndex[ 0 ], frameTicks[ 0 ], false, result );

                frameIndex[ 0 ]=result[ 0 ];
                frameTicks[ 0 ]=result[ 1 ];

                // Other kinds play the removal sound once, when frame 0's timer reaches 10 while
                // MissionScreen.state is 4. The player, kind 10, kind 20 and frameSet 4 sprites
                // play nothing here.
                if( MissionScreen.state==4 && frameSet != 4 && kind != 20 && kind != 0 && kind != 10 && frameIndex[ 0 ]==0 && frameTicks[ 0 ]==10 ) {
                    GameScreen.playSound( (byte) 4, false, GameScreen.missionPriority);
                }
            }
        }
    }

    private void updateTail() {
        // A kind with no tail strip (-1) is removed at once.
        if( frames[ 2 ]==-1 ) {
            setState( (byte) 9 );
        } else {
            // Kinds 52 and 30 never end their tail on the last frame, so they stay in state 8 and
            // keep animating; kind 30 also keeps blocking, since it stays active.
            if( (kind != 52 && kind != 30) && GameScreen.isLastFrame( frames[ 2 ], frameIndex[ 2 ], frameTicks[ 2 ] ) ) {
                setState( (byte) 9 );
            } else {
                GameScreen.advanceFrame( frames[ 2 ], frameIndex[ 2 ], frameTicks[ 2 ], false, result );
                frameIndex[ 2 ]= result[ 0 ];
                frameTicks[ 2 ]= result[ 1 ];
            }
        }
    }

    /**
     * Draws at the sprite's map position minus the camera position; states -1, 9 and any other
     * state not listed draw nothing.
     */
    public final void draw(Graphics graphics, int cameraX, int cameraY) {
        int x = posX - cameraX;
        int y = posY - cameraY;
        switch (state) {
            case -1:
                return;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
                drawBody(graphics, x, y);
                return;
            case 5:
                drawFiring(graphics, x, y);
                return;
            case 7:
                drawRemoval(graphics, x, y);
                return;
            case 8:
                drawTail(graphics, x, y);
        }
    }

    private void drawBody(Graphics g, int x, int y) {
        if( frameSet==1) {
            // While moving, the body drops 1 px when blinkTimer is 1 to 4 and the head when it is
            // below 3, so the two bob out of step.
            GameScreen.drawPieces(g, frames[ 1 ], frameIndex[ 1 ], x,
                    (GameScreen.blinkTimer<5 && GameScreen.blinkTimer>0 && state==4 )?(y+1) : y, 0);
            GameScreen.drawPieces( g, frames[ 4 ], frameIndex[ 4 ], x,
                    (GameScreen.blinkTimer<3 && state==4 )?(y+1) : y, 0);
        } else if( frameSet==4 ) {
            GameScreen.drawPieces( g, frames[ 1 ], frameIndex[ 1 ], x, y, 0);
        } else {
            // Kind 30 has no body strip, so outside firing only its head slot is drawn.
            if( kind == 20 ) {
                GameScreen.drawPieces( g, frames[ 1 ], frameIndex[ 1 ], x, y, flip[ 1 ]?1 : 0);
            } else if( kind == 30) {
                GameScreen.drawPieces( g, frames[ 4 ], frameIndex[ 4 ], x, y, 0);
            }
        }
    }

    /**
     * frameSet 1 draws the body, then the gun strip over it. Kind 20 draws only its firing strip.
     */
    private void drawFiring( Graphics g, int x, int y ) {
        if( frameSet==1 ) {
            GameScreen.drawPieces( g, frames[ 1 ], frameIndex[ 1 ], x, y, flip[ 1 ]?1 : 0);
            GameScreen.drawPieces( g, frames[ 3 ], frameIndex[ 3 ], x, y, flip[ 3 ]?1 : 0);
        } else if( kind==30 ) {
            // For kind 30 the draw order depends on facing: facings 2 to 9 draw the firing strip
            // over the head, and the rest draw it under the head.
            if( facing>1&&facing<10 ) {
                GameScreen.drawPieces( g, frames[ 4 ], frameIndex[ 4 ], x, y, flip[ 4 ]?1 : 0);
                GameScreen.drawPieces( g, frames[ 3 ], frameIndex[ 3 ], x, y, flip[ 3 ]?1 : 0);
            } else {
                GameScreen.drawPieces( g, frames[ 3 ], frameIndex[ 3 ], x, y, flip[ 3 ]?1 : 0);
                GameScreen.drawPieces( g, frames[ 4 ], frameIndex[ 4 ], x, y, flip[ 4 ]?1 : 0);
            }
        } else {
            GameScreen.drawPieces( g, frames[ 3 ], frameIndex[ 3 ], x, y, flip[ 3 ]?1 : 0);
        }
    }

    private void drawRemoval( Graphics g, int x, int y ) {
        if( frames[ 0 ]!=-1 ) {
            // The body and head show under the removal strip on odd timer values of frame 0, which
            // makes them blink, and steadily on frames 1 to 4; from frame 5 on only the removal
            // strip is drawn.
            if(( frameIndex[ 0 ]==0 && ( frameTicks[ 0 ]&1 )>0 ) || ( frameIndex[ 0 ]>0 && frameIndex[ 0 ]<5 )) {
                if( frameSet==1 ) {
                    GameScreen.drawPieces( g, frames[ 1 ], frameIndex[ 1 ], x, y, flip[ 1 ]?1 : 0);
                    GameScreen.drawPieces( g, frames[ 4 ], frameIndex[ 4 ], x, y, flip[ 4 ]?1 : 0);
                }

                if( frameSet==3 ) {
                    GameScreen.drawPieces( g, frames[ 4 ], frameIndex[ 4 ], x, y, flip[ 4 ]?1 : 0);
                }
            }

            GameScreen.drawPieces( g, frames[ 0 ], frameIndex[ 0 ], x, y, flip[ 0 ]?1 : 0);
        }
    }

    private void drawTail( Graphics g, int x, int y ) {
        // Tail strips of -1 are never drawn, matching updateTail, which removes such sprites at
        // once.
        if( frames[ 2 ]!=-1 ) {
            GameScreen.drawPieces( g, frames[ 2 ], frameIndex[ 2 ], x, y, flip[ 2 ]?1 : 0);
        }
    }
}
