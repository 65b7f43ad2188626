/**
 * Simulates one game object: a position in 24.8 fixed point, a velocity, an animation state, and
 * hit and attack boxes taken from its SpriteSheet. Each tick, update dispatches on kind. Kind 0
 * runs movement, interact and updateState; kinds 1 to 4 move and run updateEnemy; the other kinds
 * run small state machines of their own. draw renders the current frame and calls advanceFrame,
 * which sets animationClip, and most state machines wait for that flag before leaving a state. The
 * static fields are shared by every Actor and link pickups, the player and the actors it spawns.
 * loadParams and setParams load the sheet before setState reads speeds from it.
 */
public class Actor {

	/**
	 * Shared by all actors: each kind 10 pickup adds 20, and each shot spawned in player state 19
	 * takes 1.
	 */
	public static int bonus = 0;
	public boolean climbUp = true;
	/**
	 * Stamped when player state 9 spawns a kind 7 actor; updateExplosive measures its 4000 ms from
	 * here.
	 */
	public static long plantTime = 0L;
	public static boolean blink = false;
	public static long blinkStart = 0L;
	/**
	 * Counts updateState calls; during a blink, ticks where tick % 3 is 0 hide the player.
	 */
	public static long tick = 0L;
	/**
	 * Set on entry to state 1, so the 5000 ms wait in state 0 is measured from the start of the
	 * last state 1.
	 */
	public static long idleStartTime = 0L;
	public static long cur_time = 0L;
	public int count = 0;
	/**
	 * Index of the switch trigger that state 12 moves the player to; a value of 0 or less makes
	 * state 12 change level instead.
	 */
	public int mapGoTo = 0;
	public boolean equipped = false;
	public boolean dead = false;
	public long knockedOutTime = 0L;
	/**
	 * Counted down in enemy states 0 and 4; at zero the enemy turns around and the count restarts
	 * at 12.
	 */
	public int cool_down = 12;
	private boolean touched = false;
	public static int explosives = 0;
	/**
	 * Shared count of kind 11 pickups; interact spends one on a kind 9 door that is not yet
	 * unlocked.
	 */
	public static int key_taken = 0;
	public boolean unlocked = false;
	public boolean can_open = false;
	public boolean last_can_open = false;
	/**
	 * Set by key 7 in player state 0 and cleared when the spawned kind 7 actor ends its state 3.
	 */
	public static boolean explosiveActive = false;
	public boolean isMy = false;
	public String anim_cur = "";
	public int kind = 0;
	public int attackCount = 0;
	public int health = 0;
	public int maxHealth = 0;
	// position in 24.8 fixed point
	public int x = 0;
	public int y = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	public static int[] heroOffset = { 0, -34 };
	/**
	 * Each update method first sets nextState and lastState to state, lets later checks overwrite
	 * nextState, and calls setState only when the value changed.
	 */
	public int nextState;
	public int state;
	public int lastState;
	/**
	 * Number of advanceFrame calls spent on the current cell, compared against
	 * sheet.getCellOffset.
	 */
	public byte frameTimer;
	public boolean looping;
	// set when the current animation has played through
	public boolean animationClip;
	public int frame;
	/**
	 * Position within the current state's list of cells; sheet.getCellFrame maps it to a frame
	 * number.
	 */
	public int index;
	/**
	 * Velocity in 24.8 fixed point per tick, loaded from the sheet by setState and negated
	 * whenever facing flips.
	 */
	public int vx;
	public int vy;
	/**
	 * Left, top, right and bottom offsets in pixels from (x >> 8, y >> 8), mirrored when facing
	 * left.
	 */
	public byte[] bound_box;
	/**
	 * Tile kinds recorded by the edge probes in movement; kind 2 is what pushOutX and pushOutY
	 * treat as blocking.
	 */
	public byte leftTile;
	public byte topTile;
	public byte rightTile;
	public byte bottomTile;
	/**
	 * Same layout as bound_box, built from the second half of the frame record by getAttackBox.
	 */
	public byte[] attack_area;
	// [0] facing left, [3] visible
	public boolean[] flags;
	public boolean spent = false;
	public SpriteSheet sheet = null;
	public int spawnTime;
	public int seek_w;
	public boolean walking = false;
	public int type;
	public int[] slots = new int[10];
	public static byte[] buffer = new byte[10];
	public int idle_time = 0;
	public final int maxDelay;
	public int delay;
	public int delayLimit;
	public boolean first_time;
	public boolean enabled;
	public int shotCount;
	public int[] coords;

	public Actor() {
		maxDelay = 20;
		delay = 0;
		delayLimit = 20;
		first_time = true;
		enabled = true;
		shotCount = 0;
		coords = new int[2];
		kind = 0;
		health = 0;
		maxHealth = 0;
		x = 0;
		y = 0;
		state = 0;
		nextState = 0;
		frameTimer = 0;
		looping = false;
		animationClip = false;
		frame = 0;
		index = 0;
		bound_box = new byte[4];
		attack_area = new byte[4];
		flags = new boolean[4];
		// kind was set to 0 a few lines above, so every Actor starts with heroOffset; loadParams
		// and setParams change kind but not the offsets.
		if (kind == 0) {
			offsetX = heroOffset[0];
			offsetY = heroOffset[1];
		}

		seek_w = GameCanvas.randomRange(0, 20);

		// Starting at 1 means requestState succeeds, and state 22 is taken, until pushOutY first
		// records a tile below.
		leftTile = 1;
		rightTile = 1;
		topTile = 1;
		bottomTile = 1;
	}

	/**
	 * depot layout: kind, type, eventMask, health, max health, x and y in pixels, state. sheet
	 * must be loaded before setState reads its speeds.
	 */
	public void loadParams(int[] depot) {
		int info_pos = 0;

		// Fields are read in order through the post-incremented info_pos, so depot needs at least
		// 8 entries.
		kind = depot[info_pos++];
		type = depot[info_pos++];
		sheet = GameCanvas.loadSpriteSheet(type, type);
		System.gc();
		int eventMask = depot[info_pos++];
		// Bits 0 to 3 of eventMask map to flags[0] to flags[3]; for example, mask 9 gives an actor
		// that faces left and is visible.
		flags[0] = (eventMask & 1) != 0;
		flags[1] = (eventMask & 2) != 0;
		flags[2] = (eventMask & 4) != 0;
		flags[3] = (eventMask & 8) != 0;
		health = depot[info_pos++];
		maxHealth = depot[info_pos++];

		// Pixel values shift into 24.8 fixed point: 40 px becomes 10240.
		x = depot[info_pos++] << 8;
		y = depot[info_pos++] << 8;

		nextState = state = depot[info_pos++];
		// Mode 1 also loads the starting state's speed, which is why sheet must already be set.
		setState(state, 1);
		spawnTime = 0;
	}

	/**
	 * kind doubles as the sprite sheet type. tileX and tileY are shifted into 24.8 the same way as
	 * loadParams pixels, not multiplied by the tile size.
	 */
	public void setParams(int kind, int tileX, int tileY) {
		this.kind = kind;
		type = kind;
		// Kind 12 gets 60 health, which is exactly what one kind 7 contact in checkEnemyContact
		// removes, so that single hit takes it to 0 and updateStone moves it to state 1.
		switch (kind) {
		case 0:
			maxHealth = 10;
			health = 10;
			state = 11;
			nextState = 11;
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			maxHealth = 1;
			health = 1;
			state = 0;
			nextState = 0;
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 13:
		case 14:
		case 15:
			maxHealth = 10;
			health = 10;
			state = 0;
			nextState = 0;
			break;
		case 12:
			maxHealth = 60;
			health = 60;
			state = 0;
			nextState = 0;
			break;
		default:
			maxHealth = 10;
			health = 10;
			state = 0;
			nextState = 0;
			break;
		}
		// Every actor made here starts facing right and visible.
		flags[0] = false;
		flags[1] = false;
		flags[2] = false;
		flags[3] = true;
		x = tileX << 8;
		y = tileY << 8;
		sheet = GameCanvas.loadSpriteSheet(type, type);
		System.gc();
		setState(state, 1);
		spawnTime = 0;
	}

	public void draw(int x_off, int y_off) {
		// Fixed point to pixels, then minus the camera offset.
		int scrX = (this.x >> 8) - x_off;
		int scrY = (this.y >> 8) - y_off;

		sheet.drawFrame(scrX, scrY, flags[0], flags[1], frame, bound_box, getAttackBox(), sheet.imageIndex);

		// The animation only advances while no message is shown, so it freezes together with the
		// logic in update.
		if (!GameCanvas.messageShown)
			advanceFrame(false);
	}

	public boolean update(int scrx, int scry) {
		// While a message is shown, key 4 scrolls the text; clearing the keys makes one press
		// scroll one step.
		if (GameCanvas.messageShown) {
			if (GameCanvas.keyStates[4] == 1) {
				GameCanvas.textScroll++;
				GameCanvas.clearKeys();
			}
			return true;
		}

		switch (kind) {
		case 0:
			movement(false);
			interact();
			updateState();
			break;
		case 1:
			movement(false);
			updateEnemy();
			break;
		case 2:
			movement(false);
			updateEnemy();
			break;
		case 3:
			movement(false);
			updateEnemy();
			break;
		case 4:
			movement(false);
			updateEnemy();
			break;
		case 5:
			// movement returns false only when vx and vy were both already zero, for example after
			// a wall hit zeroed vx while vy was 0, so a kind 5 actor disappears on the tick after
			// it stops.
			if (!movement(false)) {
				spent = true;
				flags[3] = false;
			}
			break;
		case 6:
			updateCollect();
			break;
		case 7:
			updateCollect();
			updateExplosive();
			break;
		case 8:
			updateDoor();
			break;
		case 9:
			updateLockedDoor();
			break;
		case 10:
			updateCollect();
			break;
		case 11:
			updateCollect();
			break;
		case 12:
			updateStone();
			break;
		case 13:
			updateSwitch();
			break;
		case 14:
			updateSwitch();
			break;
		case 15:
			updateCollect();
			break;
		}
		return true;
	}

	/**
	 * States 0, 1, 2 and 8 call this with 22 before reading any keys, so while the tile below is
	 * kind 1 the player enters state 22 and the rest of that branch is skipped.
	 */
	public boolean requestState(int requested) {
		if (bottomTile == 1) {
			nextState = requested;
			return true;
		}
		return false;
	}

	/**
	 * Probes the column under x at one pixel above the hitbox top and one pixel below its bottom.
	 * It returns -1 for a kind 3 tile above (checked first), 1 for one below, otherwise 0.
	 */
	private int findLadder() {
		int top_bound = (y >> 8) + bound_box[1];
		top_bound = (top_bound - 1) / GameMap.tileHeight;
		int down_bound = (y >> 8) + bound_box[3];
		down_bound = (down_bound + 1) / GameMap.tileHeight;
		int right_bound = (x >> 8);
		right_bound = right_bound / GameMap.tileWidth;
		if (GameMap.getTileKind(right_bound, top_bound) == 3)
			return -1;

		if (GameMap.getTileKind(right_bound, down_bound) == 3)
			return 1;

		return 0;
	}

	/**
	 * Returns 1 when the tile just above the hitbox is not kind 3 (checked first), -1 when the
	 * tile just below is not, and 0 while both are; states 3 and 4 use it to leave the climb.
	 */
	private int ladderEnd() {
		int top_bound = (y >> 8) + bound_box[1] - 1;
		top_bound = top_bound / GameMap.tileHeight;

		int down_bound = (y >> 8) + bound_box[3] + 1;
		down_bound = down_bound / GameMap.tileHeight;

		int right_bound = (x >> 8);
		right_bound = right_bound / GameMap.tileWidth;

		if (GameMap.getTileKind(right_bound, top_bound) != 3)
			return 1;

		if (GameMap.getTileKind(right_bound, down_bound) != 3)
			return -1;

		return 0;
	}

	/**
	 * Snaps x to 8 px right of its column's left edge; with tileWidth 16, x = 37 px is in column 2
	 * and becomes 40 px.
	 */
	private void to_grid() {
		int currentCoord = ((x >> 8) / GameMap.tileWidth);
		x = (currentCoord * GameMap.tileWidth + 8) << 8;
	}

	public void updateState() {
		tick += 1L;

		if (blink) {
			if (tick % 3L < 1L) {
				flags[3] = false;
			} else {
				flags[3] = true;
			}

			if (System.currentTimeMillis() - blinkStart >= 3000L) {
				blink = false;
				flags[3] = true;
			}
		}

		// The box is refreshed first so that the ladder and tile probes below use the current
		// frame.
		refreshHitbox();

		nextState = lastState = state;

		switch (lastState) {
		case 0:
		case 1:
			// idleStartTime is stamped when state 1 is entered and starts at 0, so the first
			// idle switches to state 1 at once.
			if (System.currentTimeMillis() - idleStartTime >= 5000L && lastState == 0)
				nextState = 1;
			if (animationClip && lastState == 1)
				nextState = 0;

			if (requestState(22))
				break;

			// Inside this branch, later key checks overwrite nextState, so key 4 or key 7 wins
			// over a direction key pressed in the same tick.
			if (GameCanvas.keyStates[2] >= 1 || GameCanvas.keyStates[3] >= 1) {
				setFacing(GameCanvas.keyStates[2] >= 1);
				nextState = 2;
			}

			if (GameCanvas.keyStates[0] >= 1) {

				// Strict bounds on the pixel position; on a match the player is placed half a tile
				// into the exit and one tileWidth below its top.
				if (x >> 8 > LevelManager.exitX && x >> 8 < LevelManager.exitX + LevelManager.exitWidth
						&& y >> 8 > LevelManager.exitY && y >> 8 < LevelManager.exitY + LevelManager.exitHeight) {
					x = ((LevelManager.exitX + GameMap.tileWidth / 2) << 8);
					y = ((LevelManager.exitY + GameMap.tileWidth) << 8);
					nextState = 12;
					break;
				}

				// Key 0 leads to state 7 when a ladder tile is above and to state 14 otherwise; a
				// switch trigger found below replaces either with state 12.
				if (findLadder() == -1) {
					climbUp = true;
					nextState = 7;
				} else {
					nextState = 14;
				}

				for (int i = 0; i < LevelManager.switchTriggers.size(); i++) {
					Trigger marker = (Trigger) LevelManager.switchTriggers.elementAt(i);
					if (marker.contains(x, y)) {
						x = ((marker.getX() + GameMap.tileWidth / 2) << 8);
						y = ((marker.getY() + GameMap.tileWidth) << 8);
						// Triggers pair up by index: 4 sends the player to 5, and 5 sends it back
						// to 4.
						if (marker.index % 2 == 0)
							mapGoTo = marker.index + 1;
						else
							mapGoTo = marker.index - 1;
						nextState = 12;
						// This leaves only the trigger loop; the key checks that follow can still
						// overwrite state 12.
						break;
					}
				}
			}

			if (GameCanvas.keyStates[8] >= 1) {
				setFacing(true);
				nextState = 14;
			}
			if (GameCanvas.keyStates[9] >= 1) {
				setFacing(false);
				nextState = 14;
			}

			// Key 1 starts a downward climb (state 7, climbUp false) over a ladder, and otherwise
			// goes to state 9, the same state key 7 uses.
			if (GameCanvas.keyStates[1] >= 1) {
				if (findLadder() == 1) {
					climbUp = false;
					nextState = 7;
				} else {
					nextState = 9;
				}
			}

			if (GameCanvas.keyStates[4] >= 1) {
				if (bonus > 0) {
					nextState = 19;
				} else {
					nextState = 18;
				}
			}

			// One spawned actor at a time: explosiveActive blocks this branch until the spawned
			// kind 7 actor finishes its state 3 in updateExplosive.
			if (GameCanvas.keyStates[7] >= 1 && explosives > 0 && !explosiveActive) {
				nextState = 9;
				explosiveActive = true;
			}

			// Key 11 performs the same level change as finishing state 12: it steps up to
			// selectedLevel 6 and otherwise sets GameCanvas.state 7.
			if (GameCanvas.keyStates[11] >= 1) {
				System.out.println("Настройка");
				if (GameCanvas.selectedLevel < 6) {
					GameCanvas.selectedLevel++;
					GameCanvas.state = 22;
					LevelManager.switchTriggers.removeAllElements();
					LevelManager.contactTriggers.removeAllElements();
					GameCanvas.loadStep = 0;
					GameCanvas.music.stop();
					break;
				}
				GameCanvas.state = 7;
			}
			break;
		case 2:
			if (requestState(22))
				break;
			// State 2 ends when no horizontal key is held or the held key no longer matches the
			// facing; state 0 then turns the player on the next tick.
			if (!(GameCanvas.keyStates[2] >= 1 || GameCanvas.keyStates[3] >= 1)
					|| flags[0] != (GameCanvas.keyStates[2] >= 1)) {
				nextState = 0;
			}
			break;
		case 3:
			if (ladderEnd() == 1)
				nextState = 5;
			break;
		case 4:
			if (ladderEnd() == -1)
				nextState = 6;
			break;
		case 5:
			if (animationClip)
				nextState = 0;
			break;
		case 6:
			if (animationClip)
				nextState = 0;
			break;
		case 7:
			// The climb starts only after snapping x to the column, so the ladder probes in states
			// 3 and 4 stay on that column.
			if (animationClip) {
				to_grid();
				if (climbUp)
					nextState = 3;
				else
					nextState = 4;
			}
			break;
		case 8:
			if (requestState(22))
				break;
			if (!(GameCanvas.keyStates[2] >= 1 || GameCanvas.keyStates[3] >= 1)
					|| flags[0] != (GameCanvas.keyStates[2] >= 1)) {
				nextState = 23;
			}
			break;
		case 9:
			if (animationClip) {
				// The same state 9 serves key 1 and key 7; only the explosiveActive flag set by
				// key 7 makes it spawn.
				if (explosiveActive) {

					int spawnPosX = 0;

					if (LevelManager.player.flags[0]) {
						spawnPosX = (LevelManager.player.x >> 8) - GameMap.tileWidth;
					} else {
						spawnPosX = (LevelManager.player.x >> 8) + GameMap.tileWidth;
					}

					// Uses the loadParams depot layout: kind and type 7, eventMask 8 (visible,
					// facing right), health 10, max 10, one tile ahead of the player at its feet,
					// starting in state 2.
					int itemToSpawn[] = { 7, 7, 8, 10, 10, spawnPosX, (LevelManager.player.y >> 8), 2 };
					LevelManager.addActorFromState(itemToSpawn);
					explosives--;

					nextState = 10;
					plantTime = System.currentTimeMillis();
				} else
					nextState = 23;
			}
			break;
		case 10:
			// When both checks pass, the animation end wins and the state is 0.
			if (blockedAbove())
				nextState = 23;
			if (animationClip)
				nextState = 0;
			break;
		case 11:
			if (animationClip)
				nextState = 0;
			break;
		case 12:
			if (animationClip) {
				// When no trigger carries mapGoTo, the break below still skips the level change,
				// and the player stays in state 12.
				if (mapGoTo > 0) {
					for (int i = 0; i < LevelManager.switchTriggers.size(); i++) {
						Trigger marker = (Trigger) LevelManager.switchTriggers.elementAt(i);
						if (marker.index == mapGoTo) {
							x = ((marker.getX() + GameMap.tileWidth / 2) << 8);
							y = ((marker.getY() + GameMap.tileWidth) << 8);
							mapGoTo = 0;
							nextState = 11;
							break;
						}
					}
					break;
				}

				if (GameCanvas.selectedLevel < 6) {
					GameCanvas.selectedLevel++;
					GameCanvas.state = 22;
					LevelManager.switchTriggers.removeAllElements();
					LevelManager.contactTriggers.removeAllElements();
					GameCanvas.loadStep = 0;
					GameCanvas.music.stop();
					break;
				}
				GameCanvas.state = 7;
			}
			break;
		case 13:
			if (animationClip) {
				nextState = 0;
				touched = false;
			}
			break;
		case 14:
			if (animationClip)
				nextState = 15;
			break;
		case 15:
			if (animationClip)
				nextState = 16;
			break;
		case 16:
			// A kind 2 tile below wins over the animation end, which would otherwise lead to state
			// 22.
			if (bottomTile == 2) {
				nextState = 17;
			} else if (animationClip)
				nextState = 22;
			break;
		case 17:
			if (animationClip)
				nextState = 0;
			break;
		case 18:
			if (animationClip) {
				nextState = 0;
			}
			break;
		case 19:
			// count counts ticks in state 19. The shot spawns on the 12th tick; if the animation
			// ends sooner, count resets and nothing spawns or is spent.
			count++;

			if (count == 12) {
				int spawnPosX = 0;
				int attackType = 0;

				if (LevelManager.player.flags[0]) {
					spawnPosX = (LevelManager.player.x >> 8) - 8;
					attackType = 9;
				} else {
					spawnPosX = (LevelManager.player.x >> 8) + 8;
					attackType = 8;
				}

				// eventMask 9 (facing left, visible) or 8 (facing right, visible) follows the
				// player's facing, placing the shot 8 px ahead and 30 px above the player's feet.
				int itemToSpawn[] = { 5, 5, attackType, 10, 10, spawnPosX, (LevelManager.player.y >> 8) - 30, 0 };
				LevelManager.addActorFromState(itemToSpawn);

				bonus--;
			}
			if (animationClip) {
				count = 0;
				nextState = 0;
			}
			break;
		case 20:
			if (animationClip) {
				nextState = 0;
			}
			break;
		case 21:
			if (animationClip) {
				GameCanvas.state = 8;
				GameCanvas.timerStart = System.currentTimeMillis();
				GameCanvas.music.stop();
			}
			break;
		// State 22 ends once the player is not moving up and the tile below is kind 2.
		case 22:
			if (vy >= 0 && bottomTile == 2) {
				nextState = 17;
			}
			break;
		case 23:
			if (GameCanvas.keyStates[0] >= 1) {
				nextState = 10;
			}

			if (GameCanvas.keyStates[2] >= 1 || GameCanvas.keyStates[3] >= 1) {
				setFacing(GameCanvas.keyStates[2] >= 1);
				nextState = 8;
			}
			break;
		}
		// These checks run after the switch in rising priority: a later one overwrites an earlier
		// one, so a hit wins over touched.
		if (touched)
			nextState = 13;

		// fell below the bottom row of the map
		if (y >> 8 >= (GameMap.mapHeight - 1) * GameMap.tileWidth && GameMap.mapHeight > 0) {
			health = 0;
			nextState = 21;
		}

		if (dead && animationClip) {
			nextState = 21;
		}

		// A lethal hit goes to state 20 with dead set, and its animation end then leads to state
		// 21 through the check above.
		if (hitByEnemy()) {
			if (health <= 0) {
				dead = true;
				nextState = 20;
			} else {
				nextState = 20;

				// A hit that does not kill starts a 3000 ms blink. During the blink hitByEnemy
				// returns false, so no further contact damage is taken.
				blinkStart = System.currentTimeMillis();
				blink = true;
			}
		}

		if (nextState != lastState) {
			if (nextState == 1)
				idleStartTime = System.currentTimeMillis();
			setState(nextState, 1);
		}
	}

	/**
	 * Tests the tile one row above the row that holds the hitbox top, dividing both axes by
	 * tileWidth; only kind 2 counts.
	 */
	public boolean blockedAbove() {
		int px = (x >> 8);
		int top = (y >> 8) + getHitbox()[1];
		return GameMap.getTileKind(px / GameMap.tileWidth, top / GameMap.tileWidth - 1) == 2;
	}

	public void updateEnemy() {
		nextState = lastState = state;

		// States 0 and 4 patrol: every 12 ticks setFacing flips the facing and negates vx. State 3
		// leads to 2, which waits 5000 ms, then to 1 and back to 0.
		switch (lastState) {
		case 0:
			cool_down--;
			if (cool_down <= 0) {
				setFacing(!flags[0]);
				cool_down = 12;
			}
			break;
		// Ending state 1 restores health to maxHealth.
		case 1:
			if (animationClip) {
				nextState = 0;
				health = maxHealth;
			}
			break;
		case 2:
			if (System.currentTimeMillis() - knockedOutTime >= 5000L)
				nextState = 1;
			break;
		case 3:
			if (animationClip) {
				nextState = 2;
				knockedOutTime = System.currentTimeMillis();
			}
			break;
		case 4:
			cool_down--;
			if (cool_down <= 0) {
				setFacing(!flags[0]);
				cool_down = 12;
			}
			break;
		case 5:
			if (animationClip) {
				nextState = 0;
			}
			break;
		}
		// Kinds 1 to 4 start with 1 health, so one kind 0 contact (-3) leaves -2 and sends the
		// enemy to state 3.
		if (checkEnemyContact() == 0) {
			if (state == 4 && health <= 2)
				nextState = 5;

			if (health <= 0) {
				nextState = 3;
			}
		}
		if (nextState != lastState)
			setState(nextState, 1);
	}

	// returns 0 when this actor was hit, -1 otherwise
	public int checkEnemyContact() {
		// Tests the attacker's attack box against this actor's hitbox and returns at the first
		// hit, so at most one damage source applies per tick.
		for (int i = 0; i < LevelManager.actors.length; i++) {
			Actor entity = LevelManager.actors[i];
			if (entity == null)
				continue;

			switch (entity.kind) {
			default:
				break;

			case 0:
				if (entity.collidesWith(this) && canBeHit()) {
					addHealth(-3);
					return 0;
				}
				break;

			case 5:
				if (entity.collidesWith(this) && canBeHit()) {
					addHealth(-2);
					entity.spent = true;
					entity.flags[3] = false;
					return 0;
				}
				break;

			case 7:
				if (entity.collidesWith(this) && canBeHit()) {
					addHealth(-60);
					return 0;
				}
				break;
			}
		}

		return -1;
	}

	/**
	 * Only used for the player: collision is tested against LevelManager.player, and health is
	 * taken from this actor. Kind 7 damages without the canBeHit check.
	 */
	public boolean hitByEnemy() {
		// Unlike checkEnemyContact, this does not stop at the first contact, so touching a kind 1
		// and a kind 2 enemy in one tick costs 3 health.
		boolean contact = false;

		if (blink)
			return false;

		for (int i = 0; i < LevelManager.actors.length; i++) {
			Actor entity = LevelManager.actors[i];
			if (entity == null)
				continue;
			if (!(entity.kind == 1 || entity.kind == 2 || entity.kind == 3 || entity.kind == 4 || entity.kind == 7))
				continue;
			if (!entity.collidesWith(LevelManager.player))
				continue;

			switch (entity.kind) {
			default:
				break;

			case 1:
				if (LevelManager.player.canBeHit()) {
					addHealth(-1);
					contact = true;
				}
				break;
			case 2:
				if (LevelManager.player.canBeHit()) {
					addHealth(-2);
					contact = true;
				}
				break;
			case 3:
				if (LevelManager.player.canBeHit()) {
					addHealth(-2);
					contact = true;
				}
				break;
			case 4:
				if (LevelManager.player.canBeHit()) {
					addHealth(-2);
					contact = true;
				}
				break;
			case 7:
				addHealth(-60);
				contact = true;
				break;
			}
		}
		return contact;
	}

	public void updateCollect() {
		nextState = lastState = state;

		// Only state 1 has work: at its animation end the pickup effect is applied once, and spent
		// is set.
		switch (lastState) {
		case 1:
			if (animationClip) {

				switch (kind) {
				case 6:
					// Health is capped at maxHealth: 7 of 10 plus 6 gives 10.
					LevelManager.player.health += 6;

					if (LevelManager.player.health >= LevelManager.player.maxHealth)
						LevelManager.player.health = LevelManager.player.maxHealth;

					break;
				case 7:
					explosives++;
					break;
				case 10:
					bonus += 20;
					break;
				case 11:
					key_taken++;
					break;
				case 15:
					// Sets equipped on this item actor, not on the player.
					equipped = true;
					break;
				}

				spent = true;
			}
			break;
		}

		// picked up items follow the player until their animation ends
		if (touched) {
			nextState = 1;
			x = LevelManager.player.x;
			y = LevelManager.player.y - (58 << 8);
		}

		if (nextState != lastState)
			setState(nextState, 1);
	}

	public void updateLockedDoor() {
		nextState = lastState = state;

		switch (lastState) {
		case 1:
			if (animationClip)
				nextState = 2;
			break;
		}

		// unlocked is never cleared, so a kind 9 door goes from state 0 through 1 to 2 once and
		// stays there.
		if (unlocked && state == 0) {
			nextState = 1;
		}

		if (nextState != lastState)
			setState(nextState, 1);
	}

	public void updateDoor() {
		nextState = lastState = state;

		switch (lastState) {
		case 1:
			if (animationClip)
				nextState = 2;
			break;

		case 3:
			if (animationClip)
				nextState = 0;
			break;
		}

		// Only a change in can_open reacts: a rising edge plays state 1 then 2, and a falling edge
		// plays state 3 then 0. last_can_open makes each change act once.
		if (can_open != last_can_open) {
			nextState = can_open ? 1 : 3;
			last_can_open = can_open;
		}

		if (nextState != lastState)
			setState(nextState, 1);
	}

	/**
	 * Kind 7 runs updateCollect first in the same tick. State 2 lasts over 4000 ms from plantTime.
	 * The end of state 3 clears explosiveActive, which allows the next key 7 use.
	 */
	public void updateExplosive() {
		nextState = lastState = state;

		switch (lastState) {
		case 2:
			// plantTime is static; explosiveActive lets only one kind 7 actor be spawned this way
			// until its state 3 ends.
			if (System.currentTimeMillis() - plantTime > 4000L)
				nextState = 3;
			break;
		case 3:
			if (animationClip) {
				flags[3] = false;
				spent = true;
				explosiveActive = false;
			}
			break;
		}

		if (nextState != lastState)
			setState(nextState, 1);
	}

	public void updateStone() {
		nextState = lastState = state;

		switch (lastState) {
		case 1:
			if (animationClip) {
				flags[3] = false;
				spent = true;
			}
			break;
		}

		// Only kind 7 contact (-60) empties the 60 health from setParams in one hit; kind 5
		// contacts at -2 each would take 30 hits.
		if (checkEnemyContact() == 0 && health <= 0)
			nextState = 1;

		if (nextState != lastState)
			setState(nextState, 1);
	}

	public void updateSwitch() {
		nextState = lastState = state;

		// The state mirrors touched, which interact sets for this switch kind and clears when the
		// opposite kind is touched.
		if (touched)
			nextState = 1;
		else
			nextState = 0;

		if (nextState != lastState)
			setState(nextState, 1);
	}

	public int advanceFrame(boolean resetAnim) {
		// Returns -1 without advancing when there is no frame (state -1) or frameTimer is
		// negative.
		if (frame == -1)
			return -1;

		if (frameTimer < 0)
			return -1;

		// Each cell stays for getCellOffset(state, index) calls; resetAnim skips that wait and
		// moves on at once.
		if (!resetAnim) {
			frameTimer++;
			if (frameTimer < sheet.getCellOffset(state, index))
				return frame;
		}

		index++;
		// At the end of the cells, looping holds the last cell and otherwise the animation wraps
		// to 0. Either way animationClip stays set until the next setState clears it.
		if (index >= sheet.cellCounts[state]) {
			if (looping) {
				index--;
			} else {
				index = 0;
			}
			animationClip = true;
		}

		frame = sheet.getCellFrame(state, index);
		refreshHitbox();

		frameTimer = 0;
		return frame;
	}

	public void setFacing(boolean left) {
		// Negating vx makes the actor move the way it faces, and the mirrored box is rebuilt.
		if (flags[0] == left)
			return;
		flags[0] = left;
		vx = -vx;
		refreshHitbox();
	}

	public byte[] getHitbox() {
		// bound_box is allocated in the constructor, so this returns the box as last refreshed.
		if (bound_box == null)
			return refreshHitbox();
		return bound_box;
	}

	public byte[] refreshHitbox() {
		for (int i = 0; i < 4; i++) {
			bound_box[i] = 0;
		}
		// frameData holds 8 bytes per frame: bytes 0 to 3 are the body box (left, top, right,
		// bottom) and bytes 4 to 7 are the attack box.
		byte[] frameLib = sheet.frameData;
		if (frame == -1 || frameLib == null) {
			return bound_box;
		}

		bound_box[1] = frameLib[(frame << 3) + 1];
		bound_box[3] = frameLib[(frame << 3) + 3];

		// Mirroring swaps and negates left and right so that left stays at most right: (-5, -30,
		// 7, 0) facing left becomes (-7, -30, 5, 0).
		if (flags[0]) {
			bound_box[0] = (byte) -frameLib[(frame << 3) + 2];
			bound_box[2] = (byte) -frameLib[(frame << 3) + 0];
		} else {
			bound_box[0] = frameLib[(frame << 3) + 0];
			bound_box[2] = frameLib[(frame << 3) + 2];
		}

		return bound_box;
	}

	public byte[] getAttackBox() {

		byte[] frameLib = sheet.frameData;
		for (int i = 0; i < 4; i++)
			attack_area[i] = 0;

		if (frame == -1 || frameLib == null)
			return attack_area;

		attack_area[1] = frameLib[(frame << 3) + 4 + 1];
		attack_area[3] = frameLib[(frame << 3) + 4 + 3];

		if (flags[0]) {
			attack_area[0] = (byte) -frameLib[(frame << 3) + 4 + 2];
			attack_area[2] = (byte) -frameLib[(frame << 3) + 4 + 0];
		} else {
			attack_area[0] = frameLib[(frame << 3) + 4 + 0];
			attack_area[2] = frameLib[(frame << 3) + 4 + 2];
		}
		return attack_area;
	}

	public boolean collidesWith(Actor otherEntity) {
		return collidesWith(otherEntity.x, otherEntity.y, otherEntity.getHitbox(), 0);
	}

	public boolean collidesWith(int x, int y, byte[] hitbox, int threshold) {
		byte[] attack_area = getAttackBox();
		// A box with zero width, such as the all-zero box for frame -1, never collides.
		if (attack_area[0] == attack_area[2])
			return false;

		// The offset is in pixels, and the test checks whether this attack box, shifted by it,
		// overlaps the other hitbox shrunk by threshold. With dx 10 and attack box -4..6 against
		// -5..5, the left check 6 <= 5 fails, so there is no hit.
		int dx = (this.x - x) >> 8;
		int dy = (this.y - y) >> 8;
		if ((dx + attack_area[2]) >= (hitbox[0] + threshold)
				&& (dy + attack_area[3]) >= (hitbox[1] + threshold)
				&& (dx + attack_area[0]) <= hitbox[2] - threshold
				&& (dy + attack_area[1]) <= hitbox[3] - threshold)
			return true;
		else
			return false;
	}

	public void setState(int state, int mode) {
		animationClip = false;
		this.state = state;
		// State -1 clears the frame and hitbox but leaves vx and vy as they were.
		if (this.state == -1) {
			frame = -1;
			index = -1;
			refreshHitbox();
		} else {
			index = 0;
			frameTimer = 0;
			frame = sheet.getCellFrame(this.state, index);
			looping = false;
			refreshHitbox();

			// bit 0 of mode takes the state's speed from the sprite set
			if ((mode & 1) > 0) {
				// cellOffsets holds two pixel speeds per state, x then y, shifted into 24.8; the x
				// speed is negated for a left-facing actor.
				vx = sheet.cellOffsets[this.state * 2 + 0];
				vx <<= 8;
				if (flags[0]) {
					vx = -vx;
				}
				vy = sheet.cellOffsets[this.state * 2 + 1];
				vy <<= 8;
			} else {
				vy = 0;
				vx = 0;
			}
		}
	}

	public boolean movement(boolean force) {
		// Returns false without moving when both speeds are zero and force is not set.
		if (!force && vx == 0 && vy == 0) {
			return false;
		}
		boolean isIdle = (vy == 0);

		int prevDx = this.vx;
		int prevDy = this.vy;

		// Without vertical motion, the column at x itself is probed first; a kind 2 tile there
		// moves the actor to just left of that column.
		if (isIdle)
			pushOutX(0, false);

		// Horizontal then vertical: each axis moves by its speed, then the leading edge is probed,
		// and a block zeroes that speed.
		x += prevDx;

		if (vx != 0) {
			boolean locked;
			if (vx > 0)
				locked = pushOutX(1, true);
			else
				locked = pushOutX(-1, true);

			if (locked) {
				prevDx = 0;
			}
		}
		if (prevDx == 0) {
			this.vx = 0;
		}

		y += prevDy;

		if (vy != 0) {
			boolean locked;
			if (vy > 0)
				locked = pushOutY(1, true);
			else
				locked = pushOutY(-1, true);

			if (locked) {
				prevDy = 0;
			}
		}
		if (prevDy == 0) {
			this.vy = 0;
		}

		// These edge probes refresh leftTile, rightTile, topTile and bottomTile on every move;
		// requestState reads bottomTile.
		pushOutX(-1, true);
		pushOutX(1, true);
		pushOutY(-1, true);
		pushOutY(1, true);

		return true;
	}

	// pushes the actor out of a blocking tile on the left (-1) or right (1) side
	public boolean pushOutX(int dir, boolean edge) {
		refreshHitbox();
		// Rows span the hitbox top and bottom, each one pixel higher; px is the side edge, one
		// pixel further out when edge is set.
		int top = ((y >> 8) + bound_box[1] - 1) / GameMap.tileHeight;
		int bottom = ((y >> 8) + bound_box[3] - 1) / GameMap.tileHeight;
		int px = x >> 8;
		if (dir == -1) {
			px += bound_box[0];
			if (edge)
				px--;
		}
		if (dir == 1) {
			px += bound_box[2];
			if (edge)
				px++;
		}
		int column;
		if (px < 0) {
			// A negative px means the probe is left of the map; column -1 goes to getTileKind as
			// is.
			column = -1;
		} else {
			column = px / GameMap.tileWidth;
		}
		byte collidingTile = 0;
		int row = bottom;
		// Rows are scanned from bottom to top. The first kind 2 tile places the side one pixel
		// clear of it: with tileWidth 16, right side 7 and blocking column 3, x becomes 48 - 1 - 7
		// = 40 px.
		while (row >= top) {
			collidingTile = GameMap.getTileKind(column, row);
			if (collidingTile != 2) {
				row--;
				continue;
			}
			if (dir == -1) {
				x = (column + 1) * GameMap.tileWidth + 1 - bound_box[0] << 8;
			} else {
				x = column * GameMap.tileWidth - 1 - bound_box[2] << 8;
			}
			edge = true;
			break;
		}
		// With no block, the recorded kind is the one read in the top row; if the actor has no
		// hitbox rows, it is 0.
		if (edge) {
			if (dir == -1) {
				leftTile = collidingTile;
			} else if (dir == 1) {
				rightTile = collidingTile;
			}
		}
		return collidingTile == 2;
	}

	// pushes the actor out of a blocking tile above (-1) or below (1)
	public boolean pushOutY(int dir, boolean edge) {
		refreshHitbox();
		// Columns span the hitbox left to right, and the probed row lies on the top or bottom
		// edge, one pixel beyond it when edge is set.
		int left = ((x >> 8) + bound_box[0]) / GameMap.tileWidth;
		int right = ((x >> 8) + bound_box[2]) / GameMap.tileWidth;
		int py = y >> 8;
		int edgeY;
		if (dir == -1) {
			edgeY = py + bound_box[1];
			if (edge)
				edgeY--;
		} else {
			edgeY = py + bound_box[3];
			if (edge)
				edgeY++;
		}
		int row = edgeY / GameMap.tileHeight;
		byte collidingTile = 0;
		int column = left;
		while (column <= right) {
			collidingTile = GameMap.getTileKind(column, row);
			if (collidingTile != 2) {
				column++;
				continue;
			}
			// Unlike pushOutX, there is no one-pixel gap: with tileHeight 16 and a blocking row 10
			// below, a hitbox bottom of 0 puts y at 160 px.
			if (dir == -1) {
				y = (row + 1) * GameMap.tileHeight - bound_box[1] << 8;
			} else {
				y = row * GameMap.tileHeight - bound_box[3] << 8;
			}
			edge = true;
			break;
		}
		// With no block, bottomTile takes the kind read in the rightmost column, which
		// requestState then tests.
		if (edge) {
			if (dir == -1) {
				topTile = collidingTile;
			} else {
				bottomTile = collidingTile;
			}
		}
		return collidingTile == 2;
	}

	public void interact() {
		for (int i = 0; i < LevelManager.actors.length; i++) {
			Actor entity = LevelManager.actors[i];
			// Only actors near the view are tested. The overlap test compares the distance between
			// positions with the sum of the absolute box extents on the facing sides.
			if (entity == null || entity.kind == 0 || !LevelManager.isNearView(entity))
				continue;

			byte left = refreshHitbox()[0];
			byte top = refreshHitbox()[1];
			byte right = refreshHitbox()[2];
			byte bottom = refreshHitbox()[3];
			byte otherLeft = entity.refreshHitbox()[0];
			byte otherTop = entity.refreshHitbox()[1];
			byte otherRight = entity.refreshHitbox()[2];
			byte otherBottom = entity.refreshHitbox()[3];
			if ((entity.x >> 8) - (x >> 8) < Math.abs(right) + Math.abs(otherLeft)
					&& (x >> 8) - (entity.x >> 8) < Math.abs(left) + Math.abs(otherRight)
					&& (y >> 8) - (entity.y >> 8) < Math.abs(top) + Math.abs(otherBottom)
					&& (entity.y >> 8) - (y >> 8) < Math.abs(bottom) + Math.abs(otherTop)) {
				if (kind == 0) {
					switch (entity.kind) {
					case 6:
					case 7:
					case 10:
					case 11:
					case 15:
						if (state != 0 && state != 1 && state != 2 && state != 23) {
							break;
						}
						// Pickups start only from states 0, 1, 2 and 23. Both sides get
						// touched: the item follows the player in updateCollect, and the
						// player goes to state 13 until that animation ends.
						entity.touched = true;
						touched = true;
						break;
					case 8:
					case 12:
						// Solid actors push the player flush against the side it is on, one pixel
						// clear of the other actor's extent.
						if (x >= entity.x) {
							x = (entity.x >> 8) + otherRight - left + 1 << 8;
							break;
						}
						x = (entity.x >> 8) + otherLeft - right - 1 << 8;
						break;
					case 9:
						// A key is spent only on the first contact that sets unlocked; later
						// contacts keep the switch on for free.
						if (key_taken > 0) {
							if (!entity.unlocked) {
								key_taken--;
							}
							entity.unlocked = true;
							break;
						}
						// Without a key, a kind 9 door blocks like kind 8, even once unlocked.
						if (x >= entity.x) {
							x = (entity.x >> 8) + otherRight - left + 1 << 8;
							break;
						}
						x = (entity.x >> 8) + otherLeft - right - 1 << 8;
						break;
					case 13:
						// A switch that is already touched does nothing, so standing on it does
						// not retrigger it. Touching one marks every actor of its kind touched,
						// clears the other switch kind, and sets can_open on all kind 8 actors,
						// which updateDoor then acts on.
						if (entity.touched) {
							break;
						}
						entity.touched = true;
						for (int j = 0; j < LevelManager.actors.length; j++) {
							Actor other = LevelManager.actors[j];
							if (other != null && (other.kind == 8 || other.kind == 14 || other.kind == 13)) {
								if (other.kind == 14) {
									other.touched = false;
								}
								if (other.kind == 13) {
									other.touched = true;
								}
								if (other.kind == 8) {
									other.can_open = true;
								}
							}
						}
						break;
					case 14:
						if (entity.touched) {
							break;
						}
						// The mirror of kind 13: every kind 14 switch turns on, every kind 13
						// switch turns off, and every kind 8 door gets can_open false.
						entity.touched = true;
						for (int j = 0; j < LevelManager.actors.length; j++) {
							Actor other = LevelManager.actors[j];
							if (other != null && (other.kind == 8 || other.kind == 13 || other.kind == 14)) {
								if (other.kind == 13) {
									other.touched = false;
								}
								if (other.kind == 14) {
									other.touched = true;
								}
								if (other.kind == 8) {
									other.can_open = false;
								}
							}
						}
						break;
					default:
						break;
					}
				} else if (kind == 1) {
					switch (entity.kind) {
					case 8:
					case 9:
					case 12:
						setFacing(!flags[0]);
						break;
					default:
						break;
					}
					if (!floorAhead(flags[0])) {
						setFacing(!flags[0]);
					}
				}
			}
		}
	}

	public boolean floorAhead(boolean facingLeft) {
		refreshHitbox();
		byte baseY = bound_box[3];
		byte back;
		int direction;

		if (facingLeft) {
			back = bound_box[0];
			direction = -1;
		} else {
			back = bound_box[2];
			direction = 1;
		}

		// Probes the tile one column beyond the leading side and one row below the feet, and
		// reports no floor only for kind 1.
		if (GameMap.getTileKind(((x >> 8) + back + 1) / GameMap.tileWidth + direction,
				((y >> 8) + baseY + 1) / GameMap.tileHeight) == 1) {
			return false;
		}
		return true;
	}

	public void addHealth(int amount) {
		// There is no clamping: 1 health minus 3 leaves -2, so callers test health <= 0.
		health += amount;
	}

	/**
	 * Kinds 0 to 3 cannot be hit in states 13, 20 and 21, kind 4 cannot be hit in state 1, and
	 * every other kind always can.
	 */
	public boolean canBeHit() {
		boolean result = true;
		switch (kind) {
		case 0:
			if (state == 13) result = false;
			if (state == 20) result = false;
			if (state == 21) result = false;
			break;
		case 1:
			if (state == 13) result = false;
			if (state == 20) result = false;
			if (state == 21) result = false;
			break;
		case 2:
			if (state == 13) result = false;
			if (state == 20) result = false;
			if (state == 21) result = false;
			break;
		case 3:
			if (state == 13) result = false;
			if (state == 20) result = false;
			if (state == 21) result = false;
			break;
		case 4:
			if (state == 1) result = false;
			break;
		}
		return result;
	}
}
