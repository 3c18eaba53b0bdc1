/**
 * Runs the single player actor through a numbered state machine whose data all sits in static
 * fields, so `player` must be assigned before any method is called. `setState` applies a state's
 * entry settings: animation, velocity caps, gravity, friction and camera step. `update` runs the
 * current state's per-frame checks and moves to another state when ground, surface, timer or mode
 * conditions hold. `checkCollisions` tests the player's box against pooled actors and passes each
 * overlap to `handleCollision`, which collects, defeats or takes damage depending on the other
 * actor's type and on `canDefeat`. `stepPosition` and `applyPhysics` resolve tile contact, and
 * both read the shared `blocked` flag and `state`.
 */
public final class PlayerControl
{
	/**
	 * Actor that every method here reads and writes; nothing checks it for null.
	 */
	public static Actor player;
	/**
	 * Set to 15 on entering states 0 and 1; in state 5, `update` counts it down once per frame and
	 * moves to state 4 when it reaches zero.
	 */
	public static int waitTimer;
	/**
	 * Set to 30 when damage state 7 is entered, and `setState(7)` is ignored while it is positive;
	 * `update` decrements it every frame with no lower bound, so any value at or below zero allows
	 * damage again.
	 */
	public static int cooldown;
	/**
	 * Frames of backward slide left in damage state 7; starts at 8.
	 */
	public static int slideTimer;
	/**
	 * Frames of straight-line flight left in state 8, computed on entry as distance divided by
	 * speed.
	 */
	public static int jumpTimer;
	/**
	 * Frames the player stays hidden in state 18; starts at 16.
	 */
	public static int fadeTimer;
	/**
	 * Fixed-point drag factor that `applyPhysics` applies only while on the ground; each state
	 * that needs a different drag sets it on entry.
	 */
	public static int friction = 0;
	/**
	 * Set by a type-2 collision; while true, `stepPosition` does nothing and `checkCollisions`
	 * only tests actor types 7, 8 and 9, with their boxes doubled.
	 */
	public static boolean largeMode = false;
	/**
	 * Set by `stepPosition` in state 3 and cleared by `update` once the player no longer overlaps
	 * a solid tile; while true, the push-out and surface projection are skipped.
	 */
	public static boolean blocked = false;
	/**
	 * When non-null at the start of `update`, the player is shifted by its `moveSpeed`: directions
	 * 7, 4 and 1 move left, 9, 6 and 3 move right, and 1, 2 and 3 move down. The field is then
	 * cleared, so the shift lasts only one frame unless it is set again.
	 */
	public static Actor carried = null;
	/**
	 * Assigned the player whenever a collision leads to damage state 7.
	 */
	public static Actor pendingTarget = null;
	/**
	 * Checkpoint data: type-3 collisions set the position, type-24 collisions set all three, and
	 * `restore` and state 19 read them back.
	 */
	public static int savedLevel = 0;
	public static int savedX = 0;
	public static int savedY = 0;
	/**
	 * Destination in 8-bit fixed-point world units for flight state 8, taken from a type-2 actor's
	 * tile parameters.
	 */
	public static int targetX = 0;
	public static int targetY = 0;
	/**
	 * Copied from a type-13 actor's `params[0]`; in state 6, values 1 to 3 select a surface
	 * direction and values of 4 or more are used as an angle.
	 */
	public static int variant = 0;
	/**
	 * Last non-zero tile type found one pixel under the player in state 2; state 6 uses it as the
	 * launch surface when `variant` is 0.
	 */
	public static int lastSurfaceKind = 0;
	
	/**
	 * Entry velocities for states 3 (up and forward) and 12 (up); negative Y works against the
	 * positive gravity values used throughout.
	 */
	private final static int bounceSpeed = MathUtil.scaleFixed(-4608);
	private final static int stepSpeed = MathUtil.scaleFixed(1024);
	private final static int knockSpeed = MathUtil.scaleFixed(-2048);
	/**
	 * Current state number; `setState` stores it only after the entry code has run.
	 */
	public static int state = 0;
	/**
	 * Set by every type-22 collision.
	 */
	public static boolean hitFlag = false;
	
	/**
	 * Always switches the player to type 123 with sprite 15, whatever the game mode, then picks
	 * the frame at `offset` inside that type's animation block and restarts its timer.
	 */
	public final static void setFrame(int offset)
	{
		player.type = 123;
		player.spriteId = 15;
		player.frame = ResourceLoader.animFrames[ResourceLoader.entityAnimStart[player.type] + offset];
		player.frameTimer = ResourceLoader.frameDuration[player.frame];
	}
	
	/**
	 * Chooses the actor type from the game mode in `MathUtil.currentState`, then picks the frame.
	 * In mode 2, offsets 33 and 35 use type 100, 30 and 31 use type 100 remapped to 1 and 6, and
	 * all other offsets use type 123. Mode 4 always uses type 100, and any other mode keeps the
	 * current type.
	 */
	public final static void setAnimation(int offset)
	{
		if (MathUtil.currentState == 2)
		{
			if (offset == 33 || offset == 35 || offset == 30 || offset == 30 || offset == 31)
			{
				player.type = 100;
				player.spriteId = 0;
				if (offset == 30) offset = 1;
				if (offset == 31) offset = 6;
			}
			else
			{
				player.type = 123;
				player.spriteId = 15;
			}
		}
		
		if (MathUtil.currentState == 4)
		{
			player.type = 100;
			player.spriteId = 0;
		}
		
		// The frame index is the type's animation start plus `offset`; resetting `frameTimer`
		// makes the new frame show for its full duration.
		player.frame = ResourceLoader.animFrames[ResourceLoader.entityAnimStart[player.type] + offset];
		player.frameTimer = ResourceLoader.frameDuration[player.frame];		
	}
	
	public final static void setState(int newState)
	{
		// Repeating the current state is a no-op, so entry effects such as timer resets and life
		// loss only happen on a real change; the early returns in cases 7 and 12 also leave the
		// state as it was.
		if (newState == state) return;
		// Speed magnitude is taken before any case changes the velocity; cases 6 and 18 use it.
		int dist = MathUtil.approxHypot(player.velX, player.velY);
		
		switch (newState)
		{
			// Idle: stops all motion and resets caps, gravity and drag.
			case 0:
				Camera.maxStep = 3072;
				waitTimer = 15;
				setAnimation(player.direction == -1 ? 5 : 0);
				player.velX = 0;
				player.velY = 0;
				player.maxVelX = MathUtil.scaleFixed(4096);
				player.maxVelY = MathUtil.scaleFixed(4096);
				player.gravity = MathUtil.scaleFixed(512);
				friction = MathUtil.scaleFixed(128);
				break;
			// Keeps the current velocity but caps horizontal speed lower and uses more drag than
			// state 0.
			case 1:
				Camera.maxStep = 3072;
				waitTimer = 15;
				setAnimation(player.direction == -1 ? 6 : 1);
				player.maxVelX = MathUtil.scaleFixed(1536);
				player.maxVelY = MathUtil.scaleFixed(4096);
				player.gravity = MathUtil.scaleFixed(512);
				friction = MathUtil.scaleFixed(192);
				break;
			// Unlike the other cases, caps, gravity and drag here are raw values, not passed
			// through `scaleFixed`; the animation follows the tile under the player.
			case 2:
				Camera.maxStep = 5888;
				selectAnimation();
				GameScreen.triggerNullKey();
				friction = 5;
				player.maxVelX = 32768;
				player.maxVelY = 32768;
				player.gravity = 512;
				break;
			// Launches up and forward in the facing direction; `update` switches to state 5 once
			// `velY` is no longer negative.
			case 3:
				Camera.maxStep = 3072;
				setAnimation(player.direction == -1 ? 7 : 2);
				player.velY = bounceSpeed;
				player.velX = stepSpeed * player.direction;
				player.gravity = MathUtil.scaleFixed(1024);
				break;
			// Airborne fall from zero vertical speed; a pending key 50 is consumed first.
			case 4:
				Camera.maxStep = 3072;
				if (GameScreen.pendingKey == 50) GameScreen.triggerNullKey();
				setAnimation(player.direction == -1 ? 8 : 3);
				player.maxVelX = MathUtil.scaleFixed(4096);
				player.maxVelY = MathUtil.scaleFixed(4096);
				player.gravity = MathUtil.scaleFixed(1024);
				player.velY = 0;
				break;
			// Limits fall speed to a scaled 256 and sets a fixed horizontal drift.
			case 5:
				Camera.maxStep = 3072;
				setAnimation(player.direction == -1 ? 9 : 4);
				player.maxVelY = MathUtil.scaleFixed(256);
				player.velX = MathUtil.scaleFixed(1024) * player.direction;
				break;
			case 6:
				{
					// Launch speed ends up between 3000 and 4096: 5000 becomes 4096, 3500 stays
					// 3500, and anything under 3000, such as 2000, is raised to 4096.
					if (dist > 4096) dist = 4096;
					if (dist < 3000) dist = 4096;
					
					Camera.maxStep = 5888;
					// Zero `velX` counts as facing left.
					player.direction = player.velX > 0 ? (byte) 1 : (byte) -1;
					
					int surfaceKind = lastSurfaceKind;
					
					// Variants 1 to 3 replace the surface kind with one chosen by facing; variant
					// 0 keeps `lastSurfaceKind` and leaves the current animation.
					switch (variant)
					{
						case 0:
						
							break;
						case 1:
							surfaceKind = player.direction == 1 ? 7 : 6;
							setAnimation(player.direction == -1 ? 15 : 24);
							break;
						case 2:
							surfaceKind = player.direction == 1 ? 9 : 4;
							setAnimation(player.direction == -1 ? 12 : 25);
							break;
						case 3:
							surfaceKind = player.direction == 1 ? 10 : 3;
							setAnimation(player.direction == -1 ? 17 : 26);
							break;
						default:
							setAnimation(player.direction == -1 ? 36 : 37);
							break;
					}
					
					if (variant < 4)
					{
						// Turns the tile direction (dirX, dirY) a quarter turn into (-dirY, dirX),
						// scales it by `dist` and flips it for left facing.
						player.velX = (MathUtil.mulFixed(-(TileMap.dirY[surfaceKind]), dist) * player.direction);
						player.velY = (MathUtil.mulFixed(TileMap.dirX[surfaceKind], dist) * player.direction);
					}
					else
					{
						// larger variants are treated as an angle
						player.velX = MathUtil.mulFixed(MathUtil.cosFixed(variant), dist) * player.direction;
						player.velY = MathUtil.mulFixed(-MathUtil.sinFixed(variant), dist) * player.direction;
						
					}
					
					player.maxVelX = MathUtil.scaleFixed(32768);
					player.maxVelY = MathUtil.scaleFixed(32768);
					// The velocity is built unscaled and only then passed through `scaleFixed`,
					// like the caps above it.
					player.velX = MathUtil.scaleFixed(player.velX);
					player.velY = MathUtil.scaleFixed(player.velY);
					player.gravity = MathUtil.scaleFixed(512);
				}
				break;
			case 7:
				{
					// Damage is ignored during the cooldown, and `state` stays unchanged.
					if (cooldown > 0) return;
					Camera.maxStep = 3072;
					// One life is lost per accepted hit; when none remain, the other animation
					// pair is used, and `update` then leaves state 7 running without sliding.
					GameProgress.addLives(-1);
					if (GameProgress.lives == 0)
					{
						setAnimation(player.direction == -1 ? 41 : 40);
					}
					else
					{
						setAnimation(player.direction == -1 ? 28 : 29);
					}
					 
					player.velX = 0;
					player.velY = 0;
					player.maxVelX = MathUtil.scaleFixed(4096);
					player.maxVelY = MathUtil.scaleFixed(4096);
					player.gravity = MathUtil.scaleFixed(256) + MathUtil.scaleFixed(128);
					friction = MathUtil.scaleFixed(128);
					player.gravity = MathUtil.scaleFixed(512);
					slideTimer = 8;
					cooldown = 30;
				}
				break;
			case 8:
				{
					// Flies straight at `targetX`/`targetY`: dividing the offset by its length
					// gives a unit vector, which is then scaled to `speed`.
					int speed = MathUtil.scaleFixed(6144);
					
					Camera.maxStep = 5888;
					
					int dx = targetX - player.x;
					int dy = targetY - player.y;
					int dist2 = MathUtil.approxHypot(dx, dy);
					
					player.velX = MathUtil.mulFixed(MathUtil.divFixed(dx, dist2) ,speed);
					player.velY = MathUtil.mulFixed(MathUtil.divFixed(dy, dist2) ,speed);
					
					player.maxVelX = speed;
					player.maxVelY = speed;
					player.gravity = 0;
					setAnimation(player.direction == -1 ? 31 : 30);
					// Number of flight frames: for example, a distance of 61440 at a speed of 6144
					// gives 10.
					jumpTimer = dist2 / speed;
				}
				break;
			case 9:
				// In modes 1 and 3 the player bounces forward and up. In mode 2 it is lifted 1024
				// units and moves right only while left of `Level.originX` minus 16384. Other
				// modes only get the shared gravity and caps below.
				if (MathUtil.currentState == 1 || MathUtil.currentState == 3)
				{
					Camera.maxStep = 3072;
					setAnimation(player.direction == -1 ? 32 : 33);
					player.velX = MathUtil.scaleFixed(2048) * player.direction;
					player.velY = MathUtil.scaleFixed(-3072);
				}
				else if (MathUtil.currentState == 2)
				{
					if (player.x > (Level.originX - 16384))
					{
						player.velX = MathUtil.scaleFixed(0);
					}
					else
					{
						player.velX = MathUtil.scaleFixed(1024);
					}
					player.velY = MathUtil.scaleFixed(-4096);
					player.y = player.y - 1024;
					setAnimation(33);
				}

				player.gravity = MathUtil.scaleFixed(1024);
				player.maxVelX = MathUtil.scaleFixed(4096);
				player.maxVelY = MathUtil.scaleFixed(4096);
				break;
			case 10:
				Camera.maxStep = 3072;
				// Locks the camera at the player's feet, with the box height converted from pixels
				// to fixed point by the shift.
				Camera.lockY = player.y + (ResourceLoader.entityBoxHeight[player.type] << 8);
				setAnimation(player.direction == -1 ? 34 : 35);
				friction = MathUtil.scaleFixed(96);
				if (player.direction == -1) EffectPool.spawnLeftBurst();
				else EffectPool.spawnRightBurst();
				break;
			case 11:
			// States 11 and 17 share this entry and set gravity without touching velocity.
			case 17:
				setAnimation(player.direction == -1 ? 36 : 37);
				player.gravity = MathUtil.scaleFixed(1024);
				break;
			case 12:
				// Entered only when the tile one pixel below (256 fixed units) is type 0;
				// otherwise the request is dropped.
				if (Actor.getTileType(player, 0, 256) != 0) return;
				Camera.maxStep = 5888;
				setAnimation(player.direction == -1 ? 36 : 37);
				player.gravity = MathUtil.scaleFixed(512);
				player.velY = knockSpeed;
				break;
			// Free movement: no gravity or drag, and `applyPhysics` skips the surface projection
			// in this state.
			case 13:
				setAnimation(player.direction == -1 ? 36 : 37);
				Camera.maxStep = 5888;
				player.maxVelX = MathUtil.scaleFixed(32768);
				player.maxVelY = MathUtil.scaleFixed(32768);
				player.gravity = 0;
				friction = 0;
				break;
			case 15:
				Camera.maxStep = 3072;
				setAnimation(player.direction == -1 ? 36 : 37);
				player.velX = MathUtil.mulFixed(player.velX, 512);
				// Raw upward value, not scaled like the other velocities.
				player.velY = -512;
				break;
			case 16:
				// Freezes the player with zero caps and gravity; `update` has no case for state
				// 16, and the screen-exit checks skip it.
				Camera.maxStep = 16384;
				setAnimation(player.direction == -1 ? 36 : 37);
				player.maxVelX = MathUtil.scaleFixed(0);
				player.maxVelY = MathUtil.scaleFixed(0);
				player.gravity = MathUtil.scaleFixed(0);
				player.velY = 0;
				break;
			case 18:
				// Sends the explosion opposite to the motion by negating the unit velocity vector;
				// the player type's visibility is turned off until `update` counts `fadeTimer`
				// down.
				EffectPool.spawnExplosion(MathUtil.divFixed(player.velX, dist)* -1 , MathUtil.divFixed(player.velY, dist) * -1);
				ResourceLoader.entityVisible[player.type] = 0;
				fadeTimer = 16;
				break;
			case 19:
				// `update` waits in state 19 until the transition reaches phase 3.
				Transition.start((byte) 2, (byte) 2, (byte) 1, (byte) 0);
				player.gravity = 0;
				break;
		}
		
		state = newState;
	}
	
	/**
	 * Rolls score, bonus and distance back to the last snapshot, adds three lives, then returns to
	 * the checkpoint. Position is set after `setState(0)` and before the level reload, so the
	 * camera snaps to the restored spot.
	 */
	public final static void restore()
	{
		GameProgress.bonusCount = GameProgress.savedBonusCount;
		GameProgress.points = GameProgress.savedPoints;
		GameProgress.distance = GameProgress.savedDistance;
		GameProgress.addLives(3);
		
		setState(0);
		player.x = savedX;
		player.y = savedY;
		
		TileMap.loadLevel(TileMap.currentLevel);
		
		Camera.snapTo(player.x, player.y);
	}
	
	public final static void update()
	{
		// Applies the carrier's movement before anything else this frame, then clears it.
		if (carried != null)
		{			
			if (carried.direction == 7 || carried.direction == 4 || carried.direction == 1) player.x = player.x - carried.moveSpeed;
			if (carried.direction == 9 || carried.direction == 6 || carried.direction == 3) player.x = player.x + carried.moveSpeed;
			if (carried.direction == 1 || carried.direction == 2 || carried.direction == 3) player.y = player.y + carried.moveSpeed;
			
			carried = null;
		}
		
		cooldown--;
		
		// `blocked` stays set only while the player still overlaps a solid tile.
		if (blocked && !Actor.isBlocked(player, 0, 0)) blocked = false;
		
		// Horizontal clamping and screen-exit checks only run in mode 1 and never during the level
		// transition.
		if (state != 19 && MathUtil.currentState == 1)
		{
			// `maxX` is the left edge of the last tile column in fixed point: for 100 columns of
			// 16 pixels, 99 × 16 = 1584 pixels, or 405504 units.
			int minX = 0, maxX = (((TileMap.mapWidth - 1) * TileMap.tileSize) << 8);
			
			// Camera direction 4 stops the player half a screen right of the camera, and direction
			// 6 stops it half a screen left; other directions use the whole map width.
			switch (Camera.direction)
			{
				case 4:
					maxX = Camera.camX + GameScreen.halfScreenWidthFixed;
					break;
				case 6:
					minX = Camera.camX - GameScreen.halfScreenWidthFixed;
					break;
			}
			if (player.x < minX) player.x = minX;
			if (player.x > maxX) player.x = maxX;

			// leaving the visible area ends the run
			if (state != 16)
			{
				// Each `requestState(6)` call ends the run. Direction 2 allows 16384 units above
				// the screen top; direction 6 also triggers damage when the player is within one
				// tile of the screen's left edge on a type-12 tile.
				switch (Camera.direction)
				{
					case 2:
						if (player.y < Camera.camY - (GameScreen.halfScreenHeightFixed) - 16384) MathUtil.requestState((byte) 6, false);
						if (player.y > Camera.camY + GameScreen.halfScreenHeightFixed) MathUtil.requestState((byte) 6, false);
						break;
					case 6:
						if (Camera.toScreenX(player.x) < (TileMap.tileSize << 8)  && Actor.getTileType(player, 0, 0) == 12)  { setState(7); MathUtil.requestState((byte) 6, false); }
						if (player.y > (TileMap.mapHeight * TileMap. tileSize) << 8) MathUtil.requestState((byte) 6, false);
						break;
					case 8:
						if (player.y > Camera.camY + GameScreen.halfScreenHeightFixed)
						{ MathUtil.requestState((byte) 6, false); }
						break;
					default:
						if (player.y > (TileMap.mapHeight * TileMap. tileSize) << 8)
						{ MathUtil.requestState((byte) 6, false); }
						break;
				}
			}
		}
		
		int tile = Actor.getTileType(player, 0, 0);
		
		switch (state)
		{
			// The checks run in order and the later `setState` wins, so a player that is both
			// unsupported below and on a surface ends in state 2.
			case 0:
				Camera.lockY = player.y;
				if (!Actor.isBlocked(player, 0,  MathUtil.scaleFixed(1024)))
				{
					setState(4);
				}
				if (isOnSurface())
				{
					setState(2);
				}
				break;
			case 1:
				Camera.lockY = player.y;
				if (!Actor.isBlocked(player,  0, MathUtil.scaleFixed(1024)))
				{
					setState(4);
				}
				if (isSlope())
				{
					// Slopes use a wider stop threshold (±128 against ±64 on flat ground); pending
					// keys 52 or 54 keep the player moving.
					if (player.velX > -128 && player.velX < 128
							&& GameScreen.pendingKey != 52
							&& GameScreen.pendingKey != 54)
					{
						setState(0);
					}
				}
				else
				{
					if (player.velX > -64 && player.velX < 64
							&& GameScreen.pendingKey != 52
							&& GameScreen.pendingKey != 54)
					{
						setState(0);
					}
				}
				if (isOnSurface())
				{
					setState(2);
				}
				break;
			case 2:
				Camera.lockY = player.y;
				if (player.velX > 0)
				{
					player.direction = 1;
				}
				else
				{
					player.direction = -1;
				}
				
				selectAnimation();
				
				// When off a surface tile but with something solid within a scaled 9096 below, the
				// player is lowered one scaled pixel at a time until `isOnGround` holds.
				if (!isOnSurface() && Actor.isBlocked(player, 0, MathUtil.scaleFixed(9096)))
				{
					while (!Actor.isOnGround(player)) player.y = player.y + MathUtil.scaleFixed(256);
				}
				
				// Gravity is stronger while falling than while rising.
				if (player.velY >= 0)
				{
					player.gravity = MathUtil.scaleFixed(1536);
				}
				else
				{
					player.gravity = MathUtil.scaleFixed(512);
				}
				
				// The ring effect appears only when moving right faster than one tile per frame.
				if (player.velX > MathUtil.scaleFixed(TileMap.tileSize << 8))
				{
					EffectPool.spawnRing(4, player.x + MathUtil.scaleFixed(2048), player.y + MathUtil.scaleFixed(8192), 15, 0xffffff);
				}
				
				if (Math.abs(player.velX) < MathUtil.scaleFixed(1024) && !isOnSurface())
				{
					setState(0);
				}
				
				// Records the non-empty surface under the player for a later state-6 launch.
				if ((tile = Actor.getTileType(player, 0, MathUtil.scaleFixed(256))) != -1 && tile != 0)
				{
					lastSurfaceKind = tile;
					return;
				}
				break;
			case 3:
				if (player.velY >= 0)
				{
					setState(5);
				}
				break;
			case 4:
				if (Actor.isOnGround(player))
				{
					EffectPool.spawnLandingDustRight();
					EffectPool.spawnLandingDustLeft();
					if (isOnSurface())
					{
						setState(2);
					}
					else
					{
						setState(1);
					}
				}
				break;
			case 5:
				// Reaching zero requests state 4 before the ground check, so a landing in the same
				// frame overrides it; the count down happens at the end.
				if (waitTimer == 0) setState(4); 
			
				if (Actor.isOnGround(player))
				{
					if (isOnSurface())
					{
						setState(2);
					}
					else
					{
						if (GameScreen.pendingKey == 50) GameScreen.triggerNullKey();
						setState(1);
					}
				}
				if (waitTimer > 0) { waitTimer--; return; }
				break;
			case 6:
				Camera.lockY = player.y;
				selectAnimation();
				// Once the launch stops rising, the player drops into airborne state 11.
				if (player.velY > 0)
				{
					setState(11);
				}
				break;
			case 7:
				// With no lives left the player stays in state 7 and does not slide.
				if (GameProgress.lives > 0)
				{
					if (player.direction == 1) player.x -= MathUtil.scaleFixed(512); else player.x += MathUtil.scaleFixed(512);
					slideTimer--;
					if (slideTimer <= 0)
					{
						setState(0);
					}
				}
				break;
			case 8:
				Camera.lockY = player.y;
				EffectPool.spawnPlayerDust();
				jumpTimer--;
				if (jumpTimer <= 0)
				{
					setState(17);
				}
				break;
			// State 17 adds dust and then falls through to the landing checks it shares with
			// states 9 and 11.
			case 17:
				EffectPool.spawnPlayerDust();
			case 9:
			case 11:
				if (isOnSurface())
				{
					setState(2);
				}
				else if (Actor.isOnGround(player))
				{
					setState(10);
					if (MathUtil.currentState == 2)
					{
						EffectPool.spawnBurst(player);
						Level.triggerRush();
					}
				}
				break;
			case 10:
				// In mode 1, slowing below a scaled 64 returns to idle; in mode 2 it also resets
				// the level state and shows a ring. Either mode lets a surface tile override to
				// state 2.
				if (MathUtil.currentState == 1)
				{
					Camera.lockY = player.y;
					if (MathUtil.absInt(player.velX) < MathUtil.scaleFixed(64))
					{
						setState(0);
					}
					if (isOnSurface())
					{
						setState(2);
					}
				}
				else if (MathUtil.currentState == 2)
				{
					if (MathUtil.absInt(player.velX) < MathUtil.scaleFixed(64))
					{
						Level.resetState();
						setState(0);
						EffectPool.spawnRing(6, player.x + MathUtil.scaleFixed(2048), player.y + MathUtil.scaleFixed(8192), 8, 0xffffff);
					}
					if (isOnSurface())
					{
						setState(2);
					}
				}
				break;
			case 12:
				if (Actor.isOnGround(player)) setState(2);
				break;
			case 15:
				if (Actor.isOnGround(player))
				{
					if (isOnSurface())
					{
						setState(2);
					}
					else
					{
						setState(1);
					}
				}
				break;
			case 18:
				// Horizontal speed halves each frame while hidden, and visibility returns together
				// with state 0.
				player.velX = player.velX / 2;
				fadeTimer--;
				if (fadeTimer <= 0)
				{
					setState(0);
					ResourceLoader.entityVisible[player.type] = 1;
				}
				break;
			case 19:
				// At phase 3 the checkpoint becomes current: progress is snapshotted, the reverse
				// of `restore`, before `savedLevel` loads.
				if (Transition.phase == 3)
				{
					player.x = savedX;
					player.y = savedY;
					GameProgress.savedBonusCount = GameProgress.bonusCount;
					GameProgress.savedPoints = GameProgress.points;
					GameProgress.savedDistance = GameProgress.distance;
					TileMap.loadLevel(savedLevel);
					setState(0);
				}
				break;
		}
	}
	
	public final static void handleCollision(Actor other)
	{
		// Pickup types 7, 8, 9 and 121 first get a type-103 actor spawned at their position; the
		// second switch then applies their effect.
		switch (other.type)
		{
			case 7:
			case 8:
			case 9:
			case 121:
				Actor.spawn((byte) 103, other.x + 1664, other.y + 1664, 0, 0, 0, 0);
				break;
		}
		
		switch (other.type)
		{
			case 2:
				// Spawns the type-117 actor one screen width off-camera on the side away from the
				// target column, and faces the player left when it comes from the right.
				int dir = GameScreen.screenWidthFixed * -1;
				if(((other.params[0] * TileMap.tileSize) << 8) < player.x) dir = dir * -1;
				Actor.spawn((byte) 117, Camera.camX + dir, other.y, dir < 0 ? 6 : 4, 0, 0, 0);
				targetX = (other.params[0] * TileMap.tileSize ) << 8;
				// The target is the parameter tile converted to fixed point, 32 pixels above that
				// tile's top.
				targetY = (other.params[1] * TileMap.tileSize - 32) << 8;
				largeMode = true;
				if (dir >= 0) player.direction = -1;
				setState(16);
				break;			
			case 3:
				{
					int baseX = ResourceLoader.entityBoxX[other.type] + Camera.toScreenX(other.x);
					int baseY = ResourceLoader.entityBoxY[other.type] + Camera.toScreenY(other.y);
					byte sizeX = ResourceLoader.entityBoxWidth[other.type];
					byte sizeY = ResourceLoader.entityBoxHeight[other.type];
				
					// spawn effects on an ellipse around the actor
					for (int ringIndex = 0; ringIndex < Actor.ringCount; ringIndex++)
					{
						// Spreads the effects evenly round the ellipse, offset by `Actor.angle`:
						// with 8 effects and an angle of 10, index 1 sits at 45 + 10 = 55 degrees.
						int ringAngle = (((ringIndex * 360) / Actor.ringCount) + Actor.angle) % 360;

						// Different multipliers for the X and Y radius stretch the circle into an
						// ellipse.
						int radX = MathUtil.mulFixed((Actor.radius << 8), 128);
						int radY = MathUtil.mulFixed((Actor.radius << 8), 512);

						int px = MathUtil.mulFixed(MathUtil.cosFixed(ringAngle), radX);
						int py = MathUtil.mulFixed(MathUtil.sinFixed(ringAngle), radY);

						int rx = MathUtil.mulFixed(px, MathUtil.cosFixed(0)) - MathUtil.mulFixed(py, MathUtil.sinFixed(0));
						int ry = MathUtil.mulFixed(px, MathUtil.sinFixed(0)) + MathUtil.mulFixed(py, MathUtil.cosFixed(0));

						// Centres the point on the actor's box in screen pixels, then shifts it to
						// fixed point.
						int effectX = (baseX + (sizeX >> 1) - (rx >> 8)) << 8;
						int effectY = (baseY + (sizeY >> 1) + (ry >> 8)) << 8;

						// Turns screen coordinates back into world coordinates by adding the
						// camera position less half a screen, shifted up by 0x1000.
						EffectPool.spawnAt(effectX + Camera.camX - GameScreen.halfScreenWidthFixed, effectY + Camera.camY - GameScreen.halfScreenHeightFixed - 0x1000);
					}
					
					savedX = other.x;
					savedY = other.y;
					other.alive = false;
				}
				break;
			case 4:
				// Goal: other actors are removed unless `params[3]` is non-zero, and the time is
				// stored only if no level time exists yet.
				GameProgress.addDistance(1000);
				if (other.params[3] == 0) Actor. removeNonPlayers();
				setState(9);
				GameProgress.hintShown = true;
				MathUtil.requestState((byte) 5, true);
				if (GameProgress.levelTime == 0) GameProgress.setTime(GameProgress.elapsedMillis, true);
				GameProgress.dirty = true;
				break;
			case 5:
				// Only starts while `StepBoard` is idle and the player is in flight state 6, 8 or
				// 11.
				if (StepBoard.phase != 0) return;
				if (state == 6 || state == 8 || state == 11)
				{
					StepBoard.scene = other;
					player.flags = 2;
					setAnimation(player.direction == -1 ? 31 : 30);
					player.x = other.x + 3072;
					player.y = other.y + 1024;
					MathUtil.requestState((byte) 3, false);
					StepBoard.startLevel(other.params[2]);
				}
				break;
			case 7:
				GameProgress.addScorePoint();
				other.alive = false;
				break;
			case 8:
				GameProgress.addBonus();
				other.alive = false;
				break;
			case 9:
				GameProgress.addLives(3);
				other.alive = false;
				break;
			case 10:
				// State 5 marks this enemy as already defeated, so repeated overlaps are ignored.
				if (other.state == 5) break;
				if (canDefeat(other))
				{
					EffectPool.spawnBurst(other);
					// About one defeat in ten drops a type-121 actor that moves away from the
					// enemy's facing.
					if (MathUtil.randomInt(10) == 0) Actor.spawn((byte) 121, other.x + 768, other.y - (TileMap.tileSize << 8), -other.direction, 0, 0, 0);
						
					// A player already in an attack state keeps its motion; otherwise it bounces
					// off.
					if (!isAttackState())
					{
						setState(9);
						player.velY = MathUtil.scaleFixed(-2048);
						player.velX = player.velX >> 1;
					}
					
					Actor.setAnimation(other, 10);
					other.state = 5;
					other.timer = 16;
				}
				else
				{
					setState(7);
					pendingTarget = player;
				}
				break;
			case 11:
				if (other.state == 4) break;
				
				if (canDefeat(other))
				{
					EffectPool.spawnBurst(other);
					setState(9);
					player.velY = MathUtil.scaleFixed(-2048);
					player.velX = MathUtil.scaleFixed(1024) * -player.direction;
					other.state = 4;
					Actor.setAnimation(other, 6);
				}
				else
				{
					setState(7);
					pendingTarget = player;
				}
				break;
			case 12:
				if (other.state == 1) break;
				if (other.state == 4) break;
				
				if (canDefeat(other))
				{
					EffectPool.spawnBurst(other);
					setState(9);
					player.velY = MathUtil.scaleFixed(-2048);
					player.velX = MathUtil.scaleFixed(1024) * player.direction;
					Actor.setAnimation(other, 2);
					other.state = 4;
					other.flags = 20;
					other.gravity = MathUtil.scaleFixed(512);
					other.maxVelY = MathUtil.scaleFixed(4096);
				}
				else
				{
					setState(7);
					pendingTarget = player;
				}
				break;
			case 13:
				// The launcher only fires from surface state 2 and above a scaled speed of 768.
				if (state != 2) return;
				if (MathUtil.absInt(player.velX) > MathUtil.scaleFixed(768))
				{
					variant = other.params[0];
					setState(6);
				} 
				break;
			case 14:
				if (canDefeat(other))
				{
					EffectPool.spawnBurst(other);
					setState(9);
					player.velY = MathUtil.scaleFixed(-2048);
					player.velX = MathUtil.scaleFixed(1024) * player.direction;
					if (other.state == 1)
					{
						Actor.spawn((byte) 104, other.x + 768, other.y + (TileMap.tileSize << 8), other.direction, 0, 0, 0);
					}
					Actor.setAnimation(other, 4);
					other.state = 4;
					other.timer = 8;
				}
				else
				{
					setState(7);
					pendingTarget = player;
				}
				break;
			case 17:
				if (other.state == 8) break;
				// A failed stomp lifts the player half a tile and knocks it along the enemy's
				// facing, without damage.
				if (canDefeat(other) && other.state != 12)
				{
					EffectPool.spawnBurst(other);
					other.velY = 0;
					other.timer = 64;
					other.state = 8;
					Actor.setAnimation(other, 4);
					player.velY = MathUtil.scaleFixed(2048) * -1;
				}
				else
				{
					player.y = player.y - ((TileMap.tileSize / 2) << 8);
					player.accelX = 0;
					player.accelY = 0;
					player.velX = MathUtil.scaleFixed(2048) * other.direction;
					player.velY = MathUtil.scaleFixed(2048) * -1;
				}
				break;
			case 18:
				if (other.state == 2) break;
				if (canDefeat(other))
				{
					EffectPool.spawnBurst(other);
					other.velY = MathUtil.scaleFixed(2048);
					other.timer = 64;
					other.state = 2;
					Actor.setAnimation(other, 10);
					setState(9);
					player.velY = MathUtil.scaleFixed(-2048);
					player.velX = MathUtil.scaleFixed(1024) * player.direction;
				}
				else
				{
					// A failed stomp knocks the player back against its own facing, without
					// damage.
					player.y = player.y - ((TileMap.tileSize / 2) << 8);
					player.accelX = 0;
					player.accelY = 0;
					player.velX = MathUtil.scaleFixed(2048) * -player.direction;
					player.velY = MathUtil.scaleFixed(2048) * -1;
				}
				break;
			case 19:
				setState(7);
				EffectPool.spawnBurst(other);
				pendingTarget = player;
				break;
			case 20:
				if (canDefeat(other))
				{
					EffectPool.spawnBurst(other);
					setState(9);
					player.velY = MathUtil.scaleFixed(-2048);
					player.velX = MathUtil.scaleFixed(1024) * player.direction;
					Actor.setAnimation(other, 8);
					other.timer = 35;
				}
				else
				{
					setState(7);
					pendingTarget = player;
				}
				break;
			case 22:
				hitFlag = true;
				// Hazard: fast states explode into state 18, falling state 4 only sparkles, and
				// other states show a ring while moving sideways.
				switch (state)
				{
					case 2:
					case 6:
					case 8:
					case 11:
					case 17:
						setState(18);
						break;
					case 4:
						EffectPool.spawnSparkles();
						break;
					default:
						if (MathUtil.absInt(player.velX) > 0)
						{
							EffectPool.spawnRing(2, player.x + 2048, player.y + 4096, 8, 0xFFFFFF);
						}
						break;
				}
				break;
			case 24:
				// The door actor's `state` field is used as the level index to load.
				savedLevel = other.state;
				savedX = other.params[0] * TileMap.tileSize << 8;
				savedY = other.params[1] * TileMap.tileSize << 8;
				setState(19);
				break;
			case 26:
				// The 32-frame timer prevents the popup from reopening on every overlapping frame.
				if (other.timer > 0 || GameMenu.pendingInit) break;
				other.timer = 32;
				MathUtil.wrapIndex = 0;
				// Picks the text at `localeStrings` index 2 plus the sign's parameter.
				Popup.start(ResourceLoader.localeStrings[2 + other.params[0]], 16, 20, 64, 0);
				Actor.setAnimation(other, 2);
				break;
			case 101:
				EffectPool.spawnBurst(other);
				setState(7);
				EffectPool.spawnRing(4, other.x, other.y, 15, 0xffffff);
				other.alive = false;
				pendingTarget = player;
				break;
			case 104:
				EffectPool.spawnBurst(other);
				setState(7);
				other.alive = false;
				pendingTarget = player;
				break;
			case 121:
				// Only collectable once its timer is at least 8 below `params[3]`.
				if (other.timer <= other.params[3] - 8)
				{
					GameProgress.addLives(1);
					other.alive = false;
				}
				break;
		}
	}
		
	public static final void stepPosition()
	{
		// No tile resolution happens while `largeMode` is on.
		if (largeMode) return;
		
		// When blocked inside a type-1 or type-12 tile, the player moves along that tile's
		// direction vector until the tile type under it changes.
		if (blocked && (Actor.getTileType(player, 0, 0) == 1 || Actor.getTileType(player, 0, 0) == 12))
		{
			int tile = Actor.getTileType(player, 0, 0);
			while  (Actor.getTileType(player, 0, 0) == tile)
			{
				int next = Actor.getTileType(player, 0, 0);
				player.x = player.x + TileMap.dirX[next];
				player.y = player.y + TileMap.dirY[next];
			}
		}
		
		if (blocked) return;
		
		if (Actor.isBlocked(player, 0, 0))
		{
			if ((state == 13) && (player.velY < 0)) return;
			else if (state == 3 && Actor.getTileType(player, 0, 0) == 0)
			{
				// In state 3 inside a type-0 tile, `blocked` is set only when the tile one tile
				// below reads -1, and the push-out is skipped.
				if (Actor.getTileType(player, 0, (TileMap.tileSize << 8)) == -1) blocked = true;
				return;
			}
			else if  (state == 2 && (Actor.getTileType(player, 0, 0) == 12 || Actor.getTileType(player, 0, 0) == 1))
			{
				// Surface state 2 loses half its horizontal speed on entering these tiles.
				player.velX = player.velX / 2;
			}
		}
		
		// push the player out of solid tiles
		while (Actor.isBlocked(player, 0, 0))
		{
			// Each step moves by the direction of the tile currently overlapped, so the loop ends
			// only when those vectors lead out of solid tiles.
			int tile = Actor.getTileType(player, 0, 0);
			player.x = player.x + TileMap.dirX[tile];
			player.y = player.y + TileMap.dirY[tile];
		}
	}
	
	public final static void applyPhysics()
	{
		// Launch, knock-up and transition states keep their velocity without drag or surface
		// projection.
		if ((state == 6) || (state == 12) || (state == 19)) return;
		
		if (Actor.isOnGround(player))
		{
			// Slopes get a sixteenth of the drag: a `friction` of 128 becomes 8 on a slope.
			int scale = friction / (isSlope() ? 16 : 1);
			// Drag pushes against the current velocity on both axes.
			int ax = MathUtil.mulFixed(-player.velX, scale);
			int ay = MathUtil.mulFixed(-player.velY, scale);
				
			player.accelX += ax;
			player.accelY += ay;
		}
			
		// Blocked, free-movement and flight states keep the drag but skip the projection.
		if (blocked || (state == 13) || (state == 8)) return;
			
		int tile = Actor.getTileType(player, 0, 0);
		if (Actor.isOnGround(player))
		{
			// An empty reading at the player's position falls back to the tile one pixel below.
			if (tile == -1) tile = Actor.getTileType(player, 0, 256);
			short sx = TileMap.dirX[tile];
			short sy = TileMap.dirY[tile];
				
			// cancel the motion component along the surface normal
			int proj = MathUtil.mulFixed(MathUtil.mulSumFixed(player.velX, player.velY, sx, sy) + MathUtil.mulSumFixed(player.accelX, player.accelY, sx, sy), -256);
				
			player.accelX += MathUtil.mulFixed(sx, proj);
			player.accelY += MathUtil.mulFixed(sy, proj);
		}
	}
	
	/**
	 * A slope is a tile with index 20 to 22, one tile below the player.
	 */
	public final static boolean isSlope()
	{
		int idx;
		if ((idx = Actor.getTileIndex(player, 0, (TileMap.tileSize << 8))) < 20) return false;
		if (idx > 22) return false;
		return true;
	}
	
	/**
	 * Holds for the same states as `canDefeat`'s unconditional list; used to decide whether a
	 * defeat also bounces the player.
	 */
	public final static boolean isAttackState()
	{
		switch (state)
		{
			case 2:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
				return true;
		}
		return false;
	}
	
	public final static boolean canDefeat(Actor other)
	{
		switch (state)
		{
			case 2:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
				return true;
			// While falling, the player defeats the other actor only if the bottom 8 pixels of its
			// box overlap the top 8 pixels of the other's box, with each box's own width.
			case 4:
				int ax = (ResourceLoader.entityBoxX[player.type] + (player.x >> 8));
				int ay = (ResourceLoader.entityBoxY[player.type]+ (player.y >> 8)) + ResourceLoader.entityBoxHeight[player.type] - 8;
				byte aSize = ResourceLoader. entityBoxWidth[player.type];
				
				int bx = (ResourceLoader.entityBoxX[other.type] + (other.x >> 8));
				int by = (ResourceLoader.entityBoxY[other.type] + (other.y >> 8));
				byte bSize = ResourceLoader.entityBoxWidth[other.type];
				if (MathUtil.rectsOverlap(ax, ay, aSize, 8, bx, by, bSize, 8)) return true;
		}
		return false;
	}
	
	/**
	 * Surface tiles are types 2 to 11 one pixel below, and they count only while the player is on
	 * the ground.
	 */
	public final static boolean isOnSurface()
	{
		if (!Actor.isOnGround(player)) return false;
		int tile;
		if ((tile = Actor.getTileType(player, 0, 256)) >= 2 && tile <= 11) return true;
		return false;
	}
	
	public final static void selectAnimation()
	{		
		int tile;
		
		// The animation is kept when there is no tile reading below, or when moving vertically
		// over a flat tile.
		if ((tile = Actor.getTileType(player, 0, 256)) == -1)
		{
			return;
		}
		
		if (tile == 0 && player.velY != 0)
		{
			return;
		}
		
		int animIndex;
		
		switch (tile)
		{
			case 2:
			case 3:
				animIndex = 17;
				break;
			case 4:
				animIndex = 16;
				break;
			case 5:
			case 6:
				animIndex = 15;
				break;
			case 7:
			case 8:
				animIndex = 13;
				break;
			case 9:
				animIndex = 12;
				break;
			case 10:
			case 11:
				animIndex = 11;
				break;
			default:
				animIndex = 14;
				break;
		}
		
		// mirror the index for the other facing direction
		if (player.direction == 1)
		{
			// Mirrors the index around 18.5 for right facing: 17 becomes 20 and 11 becomes 26.
			animIndex = 19 + (18 - animIndex);
		}
		
		setAnimation(animIndex);
	}
	
	public final static void checkCollisions()
	{
		// The player's box is computed once, so state changes made by `handleCollision` during the
		// loop do not resize it.
		int x1 = ResourceLoader.entityBoxX[player.type] + (player.x >> 8);
		int y1 = ResourceLoader.entityBoxY[player.type] + (player.y >> 8);
		byte w1 = ResourceLoader.entityBoxWidth[player.type];
		int h1 = ResourceLoader.entityBoxHeight[player.type];
		
		// The box extends 4 pixels lower during the state-9 bounce.
		if (state == 9) h1 += 4;
		
		// Pool index 0 is never tested.
		for (int idx = 1; idx < Actor.count; idx++)
		{
			Actor other = Actor.pool[idx];
			
			if (largeMode && other.type != 7 && other.type != 8 && other.type != 9) continue;
		
			int x2 = ResourceLoader.entityBoxX[other.type] + (other.x >> 8);
			int y2 = ResourceLoader.entityBoxY[other.type] + (other.y >> 8);
			int w2 = ResourceLoader.entityBoxWidth[other.type];
			int h2 = ResourceLoader.entityBoxHeight[other.type];
			
			if (largeMode)
			{
				// Doubling grows the box right and down from the same top-left corner.
				w2 *= 2;
				h2 *= 2;
			}

			if (MathUtil.rectsOverlap(x1, y1, w1, h1, x2, y2, w2, h2))
			{
				handleCollision(other);
			}
		}
	}
}
