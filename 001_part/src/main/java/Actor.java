/**
 * Models one unit on the mission map: its position, health, hitbox and a set of animation slots,
 * all driven by a numeric state machine. setCommand turns an order (a command code plus a
 * direction) into a state. update advances that state by one tick (hull turn, turret turn,
 * movement with collision back-off, firing, dying), and draw renders the slots the state shows.
 * addHealth applies damage or healing and starts the death sequence. Actors share static data with
 * MissionScreen and GameMain, including the reload timer, weapon level, collision map, the
 * posY-sorted actor list and the scratch array through which advanceFrame returns two values.
 */
public final class Actor {

    /**
     * Shared by every actor: kind 0 starts with this health, and addHealth caps kind 0 at it.
     */
    public static short maxHealth = 800;
    /**
     * Reload countdown values for kind 0's command 5 shot, indexed by MissionScreen.weaponLevel;
     * for example, weaponLevel 1 sets reloadTimer to 40.
     */
    public static final short[] reloadDelays = {60, 40, 20};
    public static short healAmount = 160;
    /**
     * Starting health of kind 10, and the cap addHealth holds it under.
     */
    public static short allyMaxHealth = 500;

    /**
     * Set by setState for states 1 and 4, by the move tick in state 4, and by updateFiring once
     * the firing animation has ended; every other state setState handles clears it.
     */
    public boolean ready = false;
    /**
     * Only active actors count as obstacles in isBlocked's neighbour scan. States 7 and 8 clear it
     * for every kind except 30, and state 9 clears it for every kind.
     */
    public boolean active = false;
    /**
     * Index of this actor in MissionScreen.sortedEntities; isBlocked scans outward on each side of
     * it, so it must match the actor's place in that list.
     */
    public short slot;
    public byte   kind;
    public byte   frameSet;
    /**
     * Current state: -1, 0 and 1 are idle, 2 turns the hull, 3 turns the turret, 4 moves, 5 fires,
     * 7 and 8 play the death animations, 9 is gone, and 10 is a blocked turn that swings back.
     */
    public byte   state;
    /**
     * Directions run from 0 to 11. Movement handles only 0, 3, 6 and 9: 0 lowers posY, 3 raises
     * posX, 6 raises posY and 9 lowers posX.
     */
    public byte   hullDirection;
    public byte   turretDirection;
    public short  health;
    public byte   stepSize;
    public short  posX;
    public short  posY;
    /**
     * Pickup type spawned at posX, posY when the death animation ends; -1 means none.
     */
    public byte   pickupOnDeath;
    /**
     * Last order and target direction stored by setCommand; update reads them while turning and
     * firing.
     */
    public byte   command;
    public byte   direction;
    /**
     * Hitbox edges in map pixels, set by updateHitbox and shifted along with posX and posY when
     * the actor moves.
     */
    public short  left;
    public short  top;
    public short  right;
    public short  bottom;
    /**
     * Per-slot animation data, each array as long as frameCodes: the animation code, current
     * frame, frame count and flip flag of each slot.
     */
    public byte[] frameCodes;
    public byte[] frameIndex;
    public byte[] frameCounts;
    public boolean[] flipFlags;

    /**
     * Shared by every actor: each advanceFrame call writes the new frame index to element 0 and
     * the new count to element 1, so both must be copied back before the next call.
     */
    public static final byte[] scratch = new byte[2];
    /**
     * Tenths of a pixel carried between move ticks, 0 to 9 after each tick; setState(1) clears it.
     */
    public byte progress = 0;
    /**
     * Ticks spent in the current state; setState resets it to 0.
     */
    public byte step;

    /**
     * Places an actor of the given kind at startX, startY with hull and turret facing
     * startDirection, and with pickupOnDeath as its drop (-1 for none).
     */
    public Actor(short slot, byte kind, short startX, short startY, int startDirection, int pickupOnDeath) {
        this.slot = slot;
        this.kind = kind;
        posX = startX;
        posY = startY;
        hullDirection = (byte) startDirection;
        turretDirection = (byte) startDirection;
        this.pickupOnDeath = (byte) pickupOnDeath;
        // Each kind sets its starting health, its stepSize in tenths of a pixel per tick and its
        // frame codes. In frameCodes, slot 0 is played by state 7, slot 2 by state 8 and slot 3 by
        // state 5. A code of -1 means that slot has no animation.
        switch (kind) {
            case 0:
                health = maxHealth;
                stepSize = 45;
                frameCodes = new byte[]{0, 55, 1, 64, 56};
                // Creating kind 0 also resets the shared countdown and the weaponLevel value,
                // which updateFiring uses to index reloadDelays.
                MissionScreen.reloadTimer = 0;
                MissionScreen.weaponLevel = 0;
                frameSet = 1;
                break;
            case 10:
                health = allyMaxHealth;
                stepSize = 45;
                frameCodes = new byte[]{0, 55, 1, -1, 101};
                frameSet = 1;
                break;
            case 11:
                health = 15;
                stepSize = 27;
                frameCodes = new byte[]{0, 76, 1, 77, 75};
                frameSet = 1;
                break;
            case 12:
                health = 25;
                stepSize = 22;
                frameCodes = new byte[]{0, 76, 1, 85, 84};
                frameSet = 1;
                break;
            case 13:
                health = 50;
                stepSize = 45;
                frameCodes = new byte[]{0, 93, 1, 94, 92};
                frameSet = 1;
                break;
            case 14:
                health = 100;
                stepSize = 54;
                frameCodes = new byte[]{0, 93, 1, 103, 102};
                frameSet = 1;
                break;
            // Kind 30 never moves and has no slot 1 animation; its body is drawn from slot 4.
            case 30:
                health = 25;
                stepSize = 0;
                frameCodes = new byte[]{47, -1, 46, 48, 45};
                frameSet = 3;
                break;
            // Kinds 50 and 52 have only two and three slots, so they have no turret slot 4, and
            // kind 50 also has no slot 2.
            case 50:
                stepSize = 0;
                health = 1;
                frameCodes = new byte[]{72, 71};
                frameSet = 4;
                break;
            case 52:
                stepSize = 0;
                health = 40;
                frameCodes = new byte[]{111, 110, 112};
                frameSet = 4;
                break;
            default:
                break;
        }
        // The new arrays start with every frame index and count at 0 and every flip flag false.
        frameIndex = new byte[frameCodes.length];
        frameCounts = new byte[frameCodes.length];
        flipFlags = new boolean[frameCodes.length];
        // With frameSet 1, slots 1 and 4 start on the frames named by hullDirection and
        // turretDirection. The hitbox is taken from slot 1, except for frameSet 3, which uses
        // slot 4.
        if (frameSet == 1) {
            frameIndex[4] = turretDirection;
            frameIndex[1] = hullDirection;
            updateHitbox((short) 1);
        } else if (frameSet == 4) {
            updateHitbox((short) 1);
        } else if (frameSet == 3) {
            frameIndex[4] = turretDirection;
            updateHitbox((short) 4);
        }
        // State -1 leaves the actor active, so it already blocks others in isBlocked even though
        // update and draw do nothing for it.
        setState((byte) -1);
    }

    /**
     * Adds delta to health. The call is ignored while the actor is in state 7 or 8, so an actor
     * already going down is never counted twice.
     */
    public final void addHealth(int delta) {
        if (state == 7 || state == 8) return;
        health += delta;
        // A resting actor (state 0) is moved to state 1 by any change to its health.
        if (state == 0) setState((byte) 1);
        // A negative delta that brings health to 0 or below restarts the slot 0 animation from
        // frame 0 with a count of -1. It enters state 7 and adds one to the item counter for this
        // kind.
        if (delta < 0 && health <= 0) {
            frameIndex[0] = 0;
            frameCounts[0] = -1;
            setState((byte) 7);
            switch (kind) {
                // killCounts is indexed by enemy kind: 11 at 0, 30 at 1, and 12 to 14 at 2 to 4.
                // Kinds 0, 10, 50 and 52 are not counted.
                case 11: MissionScreen.killCounts[0]++; break;
                case 12: MissionScreen.killCounts[2]++; break;
                case 13: MissionScreen.killCounts[3]++; break;
                case 14: MissionScreen.killCounts[4]++; break;
                case 30: MissionScreen.killCounts[1]++; break;
                default: break;
            }
            return;
        }
        // Only positive changes reach this point. Kinds 0 and 10 are capped at their maximums;
        // for example, 790 + 50 = 840 is clamped to 800. Other kinds are not capped.
        if (kind == 0) {
            health = (short) GameMain.minValue(health, maxHealth);
        } else if (kind == 10) {
            health = (short) GameMain.minValue(health, allyMaxHealth);
        }
    }

    /**
     * Enters newState. step is reset for every value, then ready and active are set for that
     * state. A value the switch does not list is still stored, with ready and active left as they
     * were.
     */
    public final void setState(byte newState) {
        step = 0;
        switch (newState) {
            case -1:
                ready = false;
                active = true;
                break;
            case 0:
                ready = false;
                active = true;
                break;
            case 1:
                // Clearing progress drops any leftover tenths of a pixel from the last move.
                progress = 0;
                ready = true;
                active = true;
                break;
            case 2:
                ready = false;
                active = true;
                break;
            case 3:
                ready = false;
                active = true;
                break;
            case 4:
                ready = true;
                active = true;
                break;
            case 5:
                ready = false;
                active = true;
                break;
            case 7:
                ready = false;
                // Kind 30 stays active while dying, so it keeps blocking movement until state 9.
                active = kind == 30;
                if (kind == 0) Settings.stopMusic();
                break;
            case 8:
                ready = false;
                active = kind == 30;
                break;
            case 9:
                ready = false;
                active = false;
                break;
            case 10:
                ready = false;
                active = true;
                break;
            default:
                break;
        }
        state = newState;
    }

    /**
     * Runs one tick of the current state. Hull turns, turret turns, deaths and the blocked-turn
     * swing end by calling setState themselves once their animation reaches its goal.
     */
    public final void update() {
        switch (state) {
            case -1:
                return;
            case 0:
                return;
            case 1:
                return;
            case 2:
                // reverse is true when direction lies 0 to 6 steps below hullDirection, counting
                // round from 0 to 11. Example: hullDirection 1 and direction 11 give 11 >= 7 and
                // 11 >= -5, so reverse is true; hullDirection 5 and direction 8 give false.
                boolean reverse = (direction <= hullDirection || direction >= hullDirection + 6) && direction >= hullDirection - 6;
                GameMain.advanceFrame(frameCodes[1], frameIndex[1], frameCounts[1], reverse, scratch);
                frameIndex[1] = scratch[0];
                frameCounts[1] = scratch[1];
                GameMain.advanceFrame(frameCodes[4], frameIndex[4], frameCounts[4], reverse, scratch);
                frameIndex[4] = scratch[0];
                frameCounts[4] = scratch[1];
                // Hull frames 1, 5, 7 and 11 are skipped, and slot 4 is stepped with each skip so
                // the turret stays in line with the hull.
                while (frameIndex[1] == 1 || frameIndex[1] == 5 || frameIndex[1] == 7 || frameIndex[1] == 11) {
                    GameMain.advanceFrame(frameCodes[1], frameIndex[1], frameCounts[1], reverse, scratch);
                    frameIndex[1] = scratch[0];
                    frameCounts[1] = scratch[1];
                    GameMain.advanceFrame(frameCodes[4], frameIndex[4], frameCounts[4], reverse, scratch);
                    frameIndex[4] = scratch[0];
                    frameCounts[4] = scratch[1];
                }
                // The hitbox is refreshed on every turning tick because each hull frame has its
                // own box.
                updateHitbox((short) 1);
                // The turn ends when the hull frame equals direction, and the turret direction is
                // taken from wherever slot 4 got to. Kind 0 then stands in state 1, while other
                // kinds go straight on to move in state 4.
                if (frameIndex[1] == direction) {
                    hullDirection = direction;
                    turretDirection = frameIndex[4];
                    if (kind == 0) setState((byte) 1);
                    else setState((byte) 4);
                }
                return;
            case 3:
                // Only frameSet 1 and kind 30 have a turret in slot 4 to turn; the others return
                // at once.
                if (frameSet != 1 && kind != 30) return;
                // Command 3 steps slot 4 in normal order and command 4 in reverse; the turn ends
                // in state 1 once frameIndex[4] equals direction.
                if (command == 3) {
                    GameMain.advanceFrame(frameCodes[4], frameIndex[4], frameCounts[4], false, scratch);
                    frameIndex[4] = scratch[0];
                    frameCounts[4] = scratch[1];
                } else if (command == 4) {
                    GameMain.advanceFrame(frameCodes[4], frameIndex[4], frameCounts[4], true, scratch);
                    frameIndex[4] = scratch[0];
                    frameCounts[4] = scratch[1];
                }
                if (frameIndex[4] == direction) {
                    turretDirection = direction;
                    setState((byte) 1);
                }
                return;
            case 4:
                byte steps = 0;
                // Kind 0 is always marked ready while moving. Other kinds are marked ready
                // only from the fifth tick of the move on.
                ready = kind == 0 || step >= 5;
                // Kinds without a turret run their slot 1 animation while moving; frameSet 1 keeps
                // the hull frame fixed as its facing.
                if (frameSet != 1) {
                    GameMain.advanceFrame(frameCodes[1], frameIndex[1], frameCounts[1], false, scratch);
                    frameIndex[1] = scratch[0];
                    frameCounts[1] = scratch[1];
                }
                // accumulate sub-pixel movement in tenths
                for (progress += stepSize; progress >= 10; progress = (byte) (progress - 10)) ++steps;
                // The start position is saved in savedX and savedY because the back-off loop
                // below uses it as its stopping point.
                MissionScreen.savedX = posX;
                MissionScreen.savedY = posY;
                // Example with stepSize 27 from progress 0: the first tick gives 27, so steps is 2
                // and progress 7; the next tick gives 34, so steps is 3 and progress 4. Directions
                // other than 0, 3, 6 and 9 leave the actor in place.
                if (steps > 0) {
                    switch (direction) {
                        case 0: posY -= steps; top -= steps; bottom -= steps; break;
                        case 3: posX += steps; left += steps; right += steps; break;
                        case 6: posY += steps; top += steps; bottom += steps; break;
                        case 9: posX -= steps; left -= steps; right -= steps; break;
                        default: break;
                    }
                    // back off one pixel at a time until free or back at the start
                    while (isBlocked(direction, left, top, right, bottom)) {
                        switch (direction) {
                            case 0: posY++; top++; bottom++; break;
                            case 3: posX--; left--; right--; break;
                            case 6: posY--; top--; bottom--; break;
                            case 9: posX++; left++; right++; break;
                            default: break;
                        }
                        // This check lets the loop end even when the start position itself counts
                        // as blocked, which leaves the actor where it began.
                        if (posX == MissionScreen.savedX && posY == MissionScreen.savedY) break;
                    }
                }
                // step counts move ticks for the ready test above.
                step++;
                return;
            case 5:
                updateFiring();
                return;
            case 7:
                // With no slot 0 animation, the actor moves on at once: frameSet 4 goes to state 9
                // and the rest go to state 8. Any pickup is spawned once, and pickupOnDeath
                // is cleared so it cannot fire again.
                if (frameCodes[0] == -1) {
                    if (frameSet == 4) setState((byte) 9);
                    else setState((byte) 8);
                    if (pickupOnDeath != -1) {
                        MissionScreen.spawnPickup(pickupOnDeath, posX, posY);
                        pickupOnDeath = -1;
                    }
                    return;
                }
                // Otherwise the death animation first runs to its last frame. Kind 52 and every
                // kind outside frameSet 4 then go to state 8, while kind 50, which has no slot 2,
                // goes to state 9.
                if (GameMain.isLastFrame(frameCodes[0], frameIndex[0], frameCounts[0])) {
                    if (frameSet == 4 && kind != 52) setState((byte) 9);
                    else setState((byte) 8);
                    if (pickupOnDeath != -1) {
                        MissionScreen.spawnPickup(pickupOnDeath, posX, posY);
                        pickupOnDeath = -1;
                    }
                    return;
                }
                GameMain.advanceFrame(frameCodes[0], frameIndex[0], frameCounts[0], false, scratch);
                frameIndex[0] = scratch[0];
                frameCounts[0] = scratch[1];
                return;
            case 8:
                // State 8 plays slot 2. Kinds 52 and 30 do not leave it from here; they keep
                // advancing slot 2 on every tick.
                if (frameCodes[2] == -1) {
                    setState((byte) 9);
                    return;
                }
                if (kind != 52 && kind != 30) {
                    if (GameMain.isLastFrame(frameCodes[2], frameIndex[2], frameCounts[2])) {
                        setState((byte) 9);
                        return;
                    }
                }
                GameMain.advanceFrame(frameCodes[2], frameIndex[2], frameCounts[2], false, scratch);
                frameIndex[2] = scratch[0];
                frameCounts[2] = scratch[1];
            // Case 8 has no return of its own and falls through to this one.
            case 9:
                return;
            case 10:
                // Only frameSet 1 animates here, and setCommand enters state 10 only for frameSet
                // 1. Steps 0 and 1 turn both slots toward direction, steps 2 and 3 turn them back,
                // and at step 3 the actor returns to state 1.
                if (frameSet == 1) {
                    reverse = (direction <= hullDirection || direction >= hullDirection + 6) && direction >= hullDirection - 6;
                    if (step < 2) {
                        GameMain.advanceFrame(frameCodes[1], frameIndex[1], frameCounts[1], reverse, scratch);
                        frameIndex[1] = scratch[0];
                        frameCounts[1] = scratch[1];
                        GameMain.advanceFrame(frameCodes[4], frameIndex[4], frameCounts[4], reverse, scratch);
                        frameIndex[4] = scratch[0];
                        frameCounts[4] = scratch[1];
                    } else {
                        GameMain.advanceFrame(frameCodes[1], frameIndex[1], frameCounts[1], !reverse, scratch);
                        frameIndex[1] = scratch[0];
                        frameCounts[1] = scratch[1];
                        GameMain.advanceFrame(frameCodes[4], frameIndex[4], frameCounts[4], !reverse, scratch);
                        frameIndex[4] = scratch[0];
                        frameCounts[4] = scratch[1];
                        if (step == 3) setState((byte) 1);
                    }
                }
                // When state 1 was just entered, setState has reset step, so this leaves it at 1,
                // which state 1 does not read. Control then falls through to the default return.
                step++;
            default:
                return;
        }
    }

    /**
     * Steps the slot 3 animation, which is the firing animation. It sets ready once the
     * animation is done. Shots are spawned only on the first tick of frame 2, so each animation
     * fires once.
     */
    private void updateFiring() {
        // Once the last frame is reached, each call sets ready and leaves the animation where it
        // is.
        if (GameMain.isLastFrame(frameCodes[3], frameIndex[3], frameCounts[3]))
            ready = true;
        else {
            GameMain.advanceFrame(frameCodes[3], frameIndex[3], frameCounts[3], false, scratch);
            frameIndex[3] = scratch[0];
            frameCounts[3] = scratch[1];
            if (frameIndex[3] == 2 && frameCounts[3] == 0) {
                switch (kind) {
                    case 0:
                        // Command 5 fires one type 1 shot and starts the reload countdown; any
                        // other command fires according to weaponLevel.
                        if (command == 5) {
                            // shotOffsets holds x offsets at base + turretDirection and y offsets
                            // at base + 60 + turretDirection, for the 12 directions. For example,
                            // base 12 pairs with 72.
                            MissionScreen.fireBullet((byte) 1, posX + GameMain.shotOffsets[turretDirection + 0], posY + GameMain.shotOffsets[turretDirection + 60], turretDirection, false);
                            // Here weaponLevel must be 0, 1 or 2, because it indexes reloadDelays.
                            MissionScreen.reloadTimer = reloadDelays[MissionScreen.weaponLevel];
                            MissionScreen.updateReload();
                        } else if (MissionScreen.weaponLevel == 0) {
                            MissionScreen.fireBullet((byte) 0, posX + GameMain.shotOffsets[turretDirection + 0], posY + GameMain.shotOffsets[turretDirection + 60], turretDirection, false);
                        } else if (MissionScreen.weaponLevel == 1) {
                            // Level 1 fires two straight shots from the offsets at bases 12 and
                            // 24.
                            MissionScreen.fireBullet((byte) 0, posX + GameMain.shotOffsets[turretDirection + 12], posY + GameMain.shotOffsets[turretDirection + 72], turretDirection, false);
                            MissionScreen.fireBullet((byte) 0, posX + GameMain.shotOffsets[turretDirection + 24], posY + GameMain.shotOffsets[turretDirection + 84], turretDirection, false);
                        } else {
                            // Level 2 adds two type 2 shots angled one direction to either side,
                            // wrapping 11 to 0 and 0 to 11; for turretDirection 0, next is 1 and
                            // prev is 11.
                            int next = turretDirection == 11 ? 0 : turretDirection + 1;
                            MissionScreen.fireBullet((byte) 2, posX + GameMain.shotOffsets[turretDirection + 24], posY + GameMain.shotOffsets[turretDirection + 84], (byte) next, false);
                            int prev = turretDirection == 0 ? 11 : turretDirection - 1;
                            MissionScreen.fireBullet((byte) 2, posX + GameMain.shotOffsets[turretDirection + 12], posY + GameMain.shotOffsets[turretDirection + 72], (byte) prev, false);
                            MissionScreen.fireBullet((byte) 0, posX + GameMain.shotOffsets[turretDirection + 12], posY + GameMain.shotOffsets[turretDirection + 72], turretDirection, false);
                            MissionScreen.fireBullet((byte) 0, posX + GameMain.shotOffsets[turretDirection + 24], posY + GameMain.shotOffsets[turretDirection + 84], turretDirection, false);
                        }
                        break;
                    // Enemy kinds pass true as the last fireBullet argument; kind 0 passes false.
                    case 11: MissionScreen.fireBullet((byte) 2, posX + GameMain.shotOffsets[turretDirection + 36], posY + GameMain.shotOffsets[turretDirection + 96], turretDirection, true); break;
                    case 12: MissionScreen.fireBullet((byte) 5, posX + GameMain.shotOffsets[turretDirection + 0], posY + GameMain.shotOffsets[turretDirection + 60], turretDirection, true); break;
                    case 13: MissionScreen.fireBullet((byte) 4, posX + GameMain.shotOffsets[turretDirection + 0], posY + GameMain.shotOffsets[turretDirection + 60], turretDirection, true); break;
                    case 14:
                        MissionScreen.fireBullet((byte) 5, posX + GameMain.shotOffsets[turretDirection + 0], posY + GameMain.shotOffsets[turretDirection + 60], turretDirection, true);
                        int next = turretDirection == 11 ? 0 : turretDirection + 1;
                        MissionScreen.fireBullet((byte) 5, posX + GameMain.shotOffsets[turretDirection + 24], posY + GameMain.shotOffsets[turretDirection + 84], (byte) next, true);
                        int prev = turretDirection == 0 ? 11 : turretDirection - 1;
                        MissionScreen.fireBullet((byte) 5, posX + GameMain.shotOffsets[turretDirection + 12], posY + GameMain.shotOffsets[turretDirection + 72], (byte) prev, true);
                        break;
                    case 30: MissionScreen.fireBullet((byte) 3, posX + GameMain.shotOffsets[turretDirection + 48], posY + GameMain.shotOffsets[turretDirection + 108], turretDirection, true); break;
                    default: break;
                }
            }
            // step counts ticks only while the animation still runs.
            step++;
        }
    }

    // true if the given box hits the map border, a solid tile or a nearby active actor
    public final boolean isBlocked(short direction, int left, int top, int right, int bottom) {
        // Rows are 16 pixels high, and the sheetWidths value serves as the row length of
        // collisionMap, so a cell index is row times width plus column. Example: top 40, left 20
        // and width 30 give 2 * 30 + 1 = 61. Negative top and left are clamped to 0 for indexing,
        // and the border tests below catch them.
        int topOffset = GameMain.maxValue(top, 0) / 16 * GameMain.sheetWidths[GameMain.animationTable[MissionScreen.mission]];
        int bottomOffset = bottom / 16 * GameMain.sheetWidths[GameMain.animationTable[MissionScreen.mission]];
        int leftCol = GameMain.maxValue(left, 0) / 16;
        int rightCol = right / 16;
        // Each direction tests only the two corners on its leading edge: 0 tests the top corners,
        // 3 the right, 6 the bottom and 9 the left.
        if (((direction == 0) || (direction == 9)) && ((left < 0) || (top < 0) || (MissionScreen.collisionMap[topOffset + leftCol] != 0))) return true;
        if (((direction == 0) || (direction == 3)) && ((right >= MissionScreen.mapWidth) || (top < 0) || (MissionScreen.collisionMap[topOffset + rightCol] != 0))) return true;
        if (((direction == 6) || (direction == 9)) && ((left < 0) || (bottom >= MissionScreen.mapHeight) || (MissionScreen.collisionMap[bottomOffset + leftCol] != 0))) return true;
        if (((direction == 6) || (direction == 3)) && ((right >= MissionScreen.mapWidth) || (bottom >= MissionScreen.mapHeight) || (MissionScreen.collisionMap[bottomOffset + rightCol] != 0))) return true;
        // Neighbours are scanned outward from slot, and the scan stops at the first sprite 50 or
        // more pixels away in y. This only finds every near actor while sortedEntities stays
        // ordered by posY.
        for (int index = slot - 1; (index >= 0) && (GameMain.absValue(posY - MissionScreen.sortedEntities[index].posY) < 50); --index) {
            if (MissionScreen.sortedEntities[index].active && MissionScreen.rectsOverlap(left, top, right, bottom, MissionScreen.sortedEntities[index].left, MissionScreen.sortedEntities[index].top, MissionScreen.sortedEntities[index].right, MissionScreen.sortedEntities[index].bottom)) {
                if ((direction == 0) || ((direction == 3) && (posX < MissionScreen.sortedEntities[index].posX)) || ((direction == 9) && (posX > MissionScreen.sortedEntities[index].posX))) return true;
            }
        }
        // Actors after slot block direction 6, and sideways moves toward them, in the same way.
        for (int index = slot + 1; (index < MissionScreen.sortedEntities.length) && (GameMain.absValue(posY - MissionScreen.sortedEntities[index].posY) < 50); ++index) {
            if (MissionScreen.sortedEntities[index].active && MissionScreen.rectsOverlap(left, top, right, bottom, MissionScreen.sortedEntities[index].left, MissionScreen.sortedEntities[index].top, MissionScreen.sortedEntities[index].right, MissionScreen.sortedEntities[index].bottom)) {
                if ((direction == 6) || ((direction == 3) && (posX - MissionScreen.sortedEntities[index].posX < 0)) || ((direction == 9) && (posX - MissionScreen.sortedEntities[index].posX > 0))) return true;
            }
        }
        return false;
    }

    /**
     * Sets left, top, right and bottom from the box GameMain.getHitbox writes into the shared
     * hitboxResult array, for the given slot's current frame at posX, posY.
     */
    private void updateHitbox(short frameSlot) {
        GameMain.getHitbox(frameCodes[frameSlot], frameIndex[frameSlot], 0, posX, posY, flipFlags[frameSlot] ? 1 : 0);
        left = (short) GameMain.hitboxResult[0];
        top = (short) GameMain.hitboxResult[1];
        right = (short) GameMain.hitboxResult[2];
        bottom = (short) GameMain.hitboxResult[3];
    }

    /**
     * Stores an order and enters the state that carries it out: -1 stops in state 1, 1 moves or
     * turns, 2 and 5 fire, and 3 and 4 turn the turret. Other values are stored with no state
     * change.
     */
    public final void setCommand(byte command, byte direction) {
        this.command = command;
        this.direction = direction;
        switch (this.command) {
            case -1:
                setState((byte) 1);
                return;
            case 1:
                // Already facing direction, so moving starts at once.
                if (hullDirection == this.direction) {
                    step = 0;
                    setState((byte) 4);
                } else if (frameSet == 1) {
                    // turning to the exact opposite direction moves straight away
                    boolean reversing = !((this.direction != 0 && hullDirection != 0 || this.direction != 6 && hullDirection != 6) && (this.direction != 3 && hullDirection != 3 || this.direction != 9 && hullDirection != 9));
                    // reversing is true only for the pairs 0 and 6 or 3 and 9; for example,
                    // hullDirection 3 with direction 9 enters state 4 with hullDirection still 3.
                    if (reversing) setState((byte) 4);
                    else {
                        // Otherwise the hitbox of the target hull frame is tested first, using
                        // direction as the slot 1 frame index. A free box starts the turn in state
                        // 2, and a blocked one starts the swing-back in state 10.
                        GameMain.getHitbox(frameCodes[1], this.direction, 0, posX, posY, flipFlags[1] ? 1 : 0);
                        if (!isBlocked(this.direction, GameMain.hitboxResult[0], GameMain.hitboxResult[1], GameMain.hitboxResult[2], GameMain.hitboxResult[3])) setState((byte) 2);
                        else setState((byte) 10);
                    }
                } else setState((byte) 2);
                return;
            case 2:
            case 5:
                // The firing frames are flipped for turret directions 7 to 11.
                flipFlags[3] = turretDirection > 6;
                switch (kind) {
                    // spriteCodes holds groups of 12 codes, one per turret direction. Kind 0 uses
                    // the group at 12 for command 5; for example, turretDirection 4 gives index
                    // 16.
                    case 0: frameCodes[3] = GameMain.spriteCodes[turretDirection + (this.command == 5 ? 12 : 0)]; break;
                    case 11: frameCodes[3] = GameMain.spriteCodes[24 + turretDirection]; break;
                    case 12: frameCodes[3] = GameMain.spriteCodes[36 + turretDirection]; break;
                    case 13: frameCodes[3] = GameMain.spriteCodes[48 + turretDirection]; break;
                    case 14: frameCodes[3] = GameMain.spriteCodes[60 + turretDirection]; break;
                    case 30: frameCodes[3] = GameMain.spriteCodes[72 + turretDirection]; break;
                    default: break;
                }
                // Slot 3 restarts from frame 0 with count -1, the same reset addHealth gives slot
                // 0.
                frameIndex[3] = 0;
                frameCounts[3] = -1;
                step = 0;
                setState((byte) 5);
                return;
            case 3:
            case 4:
                step = 0;
                setState((byte) 3);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the slots shown in the current state at the actor's position minus the view offset.
     * State -1, state 9 and unlisted states draw nothing.
     */
    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        int dx = posX - offsetX;
        int dy = posY - offsetY;
        switch (state) {
            case -1: return;
            case 0: case 1: case 2: case 3: case 4: case 10:
                if (frameSet == 1) {
                    // While moving, the hull is drawn one pixel lower when idleTimer is 1 to 4,
                    // and the turret when idleTimer is below 3, so the two parts shift at
                    // different times.
                    GameMain.drawFrame(graphics, frameCodes[1], frameIndex[1], dx, GameMain.idleTimer < 5 && GameMain.idleTimer > 0 && state == 4 ? dy + 1 : dy, 0);
                    GameMain.drawFrame(graphics, frameCodes[4], frameIndex[4], dx, GameMain.idleTimer < 3 && state == 4 ? dy + 1 : dy, 0);
                } else if (frameSet == 4) {
                    GameMain.drawFrame(graphics, frameCodes[1], frameIndex[1], dx, dy, 0);
                } else if (kind == 30) {
                    GameMain.drawFrame(graphics, frameCodes[4], frameIndex[4], dx, dy, 0);
                }
                return;
            case 5:
                if (frameSet == 1) {
                    GameMain.drawFrame(graphics, frameCodes[1], frameIndex[1], dx, dy, flipFlags[1] ? 1 : 0);
                    GameMain.drawFrame(graphics, frameCodes[3], frameIndex[3], dx, dy, flipFlags[3] ? 1 : 0);
                } else if (kind == 30) {
                    // The draw order of kind 30 depends on turretDirection, so that the right
                    // slot is drawn on top for each direction.
                    if (turretDirection > 1 && turretDirection < 10) {
                        GameMain.drawFrame(graphics, frameCodes[4], frameIndex[4], dx, dy, flipFlags[4] ? 1 : 0);
                        GameMain.drawFrame(graphics, frameCodes[3], frameIndex[3], dx, dy, flipFlags[3] ? 1 : 0);
                    } else {
                        GameMain.drawFrame(graphics, frameCodes[3], frameIndex[3], dx, dy, flipFlags[3] ? 1 : 0);
                        GameMain.drawFrame(graphics, frameCodes[4], frameIndex[4], dx, dy, flipFlags[4] ? 1 : 0);
                    }
                } else GameMain.drawFrame(graphics, frameCodes[3], frameIndex[3], dx, dy, flipFlags[3] ? 1 : 0);
                return;
            case 7:
                if (frameCodes[0] != -1) {
                    // The body is drawn under the death animation on frame 0 while frameCounts[0]
                    // is odd and on frames 1 to 4, and is left out from frame 5 on; frameSet 4
                    // draws no body here.
                    if ((frameIndex[0] == 0 && (frameCounts[0] & 1) > 0) || (frameIndex[0] > 0 && frameIndex[0] < 5)) {
                        if (frameSet == 1) {
                            GameMain.drawFrame(graphics, frameCodes[1], frameIndex[1], dx, dy, flipFlags[1] ? 1 : 0);
                            GameMain.drawFrame(graphics, frameCodes[4], frameIndex[4], dx, dy, flipFlags[4] ? 1 : 0);
                        }
                        if (frameSet == 3) {
                            GameMain.drawFrame(graphics, frameCodes[4], frameIndex[4], dx, dy, flipFlags[4] ? 1 : 0);
                        }
                    }
                    GameMain.drawFrame(graphics, frameCodes[0], frameIndex[0], dx, dy, flipFlags[0] ? 1 : 0);
                }
                return;
            case 8:
                // State 8 shows only slot 2, or nothing if the kind has no slot 2 animation.
                if (frameCodes[2] != -1) {
                    GameMain.drawFrame(graphics, frameCodes[2], frameIndex[2], dx, dy, flipFlags[2] ? 1 : 0);
                }
                return;
            default: return;
        }
    }

}
