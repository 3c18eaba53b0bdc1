/*
 * Keeps every game entity in a fixed pool of 127 preallocated Actor objects, where slots 0 to
 * count-1 are active. spawn takes the next free slot, resets it, sets flag bits and per-type
 * tuning, and loads its sprite. removeAt swaps the removed slot with the last active one, so
 * active actors stay contiguous. Each tick updateAll advances animation, movement, tile push-out,
 * physics and the per-type state machines in runBehavior, then removes dead actors. render draws
 * the pool in two reverse-order passes. Tile queries share the static probe point px/py, which
 * updateProbe writes just before each read.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor
{
	public static int count;
	/**
	 * Slots below count are live; slots from count up are idle objects that spawn reuses, so
	 * spawning never allocates.
	 */
	public static final Actor[] pool = new Actor[ 127 ];

	static
	{
		Actor.count = 0;
		for ( int i = 0; i < 127; i++ )
		{
			Actor.pool[ i ] = new Actor();
			System.gc();
		}

		// Shared ring-drawing state for render: angle advances by angleStep degrees per render
		// call, and ringCount dots are spread around each ring.
		Actor.angle = 0;
		Actor.angleStep = 6;
		Actor.dotStyle = 0;
		Actor.ringCount = 16;

	}

	public byte type;
	public byte direction;
	public byte state;
	public int x;
	public int y;
	public int velX;
	public int velY;
	public int maxVelX;
	public int maxVelY;
	public int accelX;
	public int accelY;
	public int gravity;
	public int moveSpeed;
	public int frame;
	public int frameTimer; // ticks remaining until the next frame is fetched
	public int spriteId;
	/**
	 * Bit set read by updateAll. 1 leaves the actor dormant. 2 advances animation. 4 moves it and
	 * applies physics. 8 pushes it out of solid tiles. 16 runs runBehavior. 32 skips the tick when
	 * it is far off screen.
	 */
	public byte flags;

	public int timer; // used to control event timings
	/**
	 * Per-type arguments: spawn stores launch values here, computeBounds overwrites all four with
	 * a detection rectangle, and some types keep counters or angles in them.
	 */
	public int[] params = new int[ 4 ];
	public boolean alive;

	/**
	 * Set only by type 15 spawners to the actor they created, so they spawn again only after it
	 * dies.
	 */
	public Actor spawned;

	/**
	 * Leaves flags at 1 (dormant) and alive true; spawn replaces flags with the per-type value
	 * afterwards.
	 */
	public static final void reset( final Actor a )
	{
		a.type = 0;
		a.flags = 1;
		a.frame = 0;
		a.frameTimer = 0;
		a.spriteId = 0;
		a.direction = 0;
		a.state = 0;
		a.x = 0;
		a.y = 0;
		a.velX = 0;
		a.velY = 0;
		a.maxVelX = 0;
		a.maxVelY = 0;
		a.accelX = 0;
		a.accelY = 0;
		a.gravity = 0;
		a.moveSpeed = 0;
		a.timer = 0;
		a.params[ 0 ] = 0;
		a.params[ 1 ] = 0;
		a.params[ 2 ] = 0;
		a.params[ 3 ] = 0;
		a.alive = true;
		a.spawned = null;
	}

	/**
	 * The sprite is released before the swap because the swap moves this actor to slot count.
	 * Example: count 5, removeAt(1) moves slot 4's actor into slot 1, the removed actor into slot
	 * 4, and count becomes 4. Callers looping upward must revisit the same index afterwards.
	 */
	public static final void removeAt( final int index )
	{
		ResourceLoader.releaseImage( Actor.pool[ index ].spriteId );
		Actor.count--;

		final Actor a = Actor.pool[ index ];
		Actor.pool[ index ] = Actor.pool[ Actor.count ];
		Actor.pool[ Actor.count ] = a;
	}

	public static final void removeNonPlayers()
	{
		for ( int i = 0; i < Actor.count; i++ )
			if ( Actor.pool[ i ] != PlayerControl.player )
			{
				// The post-decrement makes the next pass re-check this index, which now holds the
				// actor swapped in from the end.
				Actor.removeAt( i-- );
			}
	}

	public static final void updateAll()
	{
		// The loop bound is read again on every pass, so actors spawned by a behavior during this
		// loop are appended and updated later in the same tick.
		for ( int i = 0; i < Actor.count; i++ )
		{
			final Actor a = Actor.pool[ i ];

			if ( ( a.flags & 1 ) != 0 )
				continue;

			// Only in game states 1, 6 and 3, a bit-32 actor whose screen box misses an area grown
			// by half the screen size is skipped entirely for this tick.
			if ( MathUtil.currentState == 1 || MathUtil.currentState == 6 || MathUtil.currentState == 3 )
			{
				if ( ( a.flags & 32 ) != 0 )
					if ( !MathUtil.rectsOverlap( ResourceLoader.entityBoxX[ a.type ] + Camera.toScreenX( a.x ), ResourceLoader.entityBoxY[ a.type ] + Camera.toScreenY( a.y ), ResourceLoader.entityBoxWidth[ a.type ], ResourceLoader.entityBoxHeight[ a.type ], -GameScreen.halfScreenWidth, -GameScreen.halfScreenHeight, GameScreen.screenWidth + GameScreen.halfScreenWidth, GameScreen.screenHeight + GameScreen.halfScreenHeight ) )
						continue;
			}

			if ( ( a.flags & 2 ) != 0 )
			{
				// A frame lasts its duration plus one tick: with duration 3 the timer goes 3, 2,
				// 1, 0, -1, and the next frame is taken on the fourth tick. frameNext links each
				// frame to its successor.
				a.frameTimer--;

				// next frame
				if ( a.frameTimer < 0 )
				{
					a.frame = ResourceLoader.frameNext[ a.frame ];
					a.frameTimer = ResourceLoader.frameDuration[ a.frame ];
				}
			}

			if ( ( a.flags & 4 ) != 0 )
			{
				// tileSize << 8 is one tile in position units, because positions carry 8
				// fractional bits.
				final int speedLimit = TileMap.tileSize << 8;

				if ( a == PlayerControl.player )
					if ( PlayerControl.state == 8 )
					{
						a.x += a.velX;
						a.y += a.velY;
					}
					else
					{
						// move at most one tile per step
						a.x += MathUtil.clampInt( a.velX, -speedLimit, speedLimit );
						a.y += MathUtil.clampInt( a.velY, -speedLimit, speedLimit );
					}
				else
				{
					a.x += MathUtil.clampInt( a.velX, -speedLimit, speedLimit );
					a.y += MathUtil.clampInt( a.velY, -speedLimit, speedLimit );
				}
			}

			if ( ( a.flags & 8 ) != 0 )
			{
				// For non-players, each probe that lands inside a solid tile moves the actor by
				// that tile kind's dirX/dirY. The probe is refreshed on each pass, so the loop
				// ends once the bottom-centre point is clear.
				if ( a == PlayerControl.player )
					PlayerControl.stepPosition();
				else
				{
					// push out of solid tiles
					while ( Actor.isBlocked( a, 0, 0 ) )
					{
						Actor.updateProbe( a );

						// Reads the px/py that updateProbe has just written.
						final int tileType = TileMap.getTileKind( Actor.px, Actor.py );
						a.x += TileMap.dirX[ tileType ];
						a.y += TileMap.dirY[ tileType ];
					}
				}
			}

			if ( ( a.flags & 4 ) != 0 )
			{
				// Gravity is added as acceleration each tick. Accelerations are zeroed below, so
				// anything runBehavior adds to accelX/accelY takes effect in the next tick's
				// velocity.
				a.accelY += a.gravity;

				// update physics
				if ( a == PlayerControl.player )
					PlayerControl.applyPhysics();

				a.velX += a.accelX;
				a.velY += a.accelY;

				// A maxVel of zero pins that axis. Type 37 spawns with maxVelY 0, so its vertical
				// velocity stays 0.
				a.velX = MathUtil.clampInt( a.velX, -a.maxVelX, a.maxVelX );
				a.velY = MathUtil.clampInt( a.velY, -a.maxVelY, a.maxVelY );

				a.accelX = 0;
				a.accelY = 0;
			}

			if ( ( a.flags & 16 ) != 0 )
				Actor.runBehavior( a );

			// check bounds
			if ( !MathUtil.rectsOverlap( a.x, a.y, 1, 1, 0, 0, TileMap.mapWidth * TileMap.tileSize << 8, TileMap.mapHeight * TileMap.tileSize << 8 ) )
				if ( a != PlayerControl.player )
					// the player is never removed when outside the map
					if ( a.type != 117 )
						a.alive = false;
		}

		// Dead actors are removed only after the update loop, so no actor in the current loop
		// shifts slots mid-update.
		for ( int i = 0; i < Actor.count; i++ )
			if ( !Actor.pool[ i ].alive )
			{
				Actor.removeAt( i-- );
			}
	}

	/**
	 * Returns null when all 127 slots are in use. The actor is counted, and its sprite loaded,
	 * only after setup. Direction follows the keypad layout: 4 gives -1 (left) and anything else
	 * gives 1, except for types that later store the raw digit.
	 */
	public static final Actor spawn( final byte _type, final int _x, final int _y, final int _dir, final int _state, final int param1, final int param2 )
	{
		if ( Actor.count == 127 )
			return null;
		final Actor a = Actor.pool[ Actor.count ];

		reset(a);

		a.x = _x;
		a.y = _y;
		a.type = _type;
		a.state = (byte)_state;
		a.params[ 0 ] = param1;
		a.params[ 1 ] = param2;
		a.direction = _dir == 4 ? (byte) -1 : 1;

		// Chosen from the ±1 direction. Types 1, 19 and 101 later overwrite direction with the raw
		// keypad digit without re-selecting this animation.
		Actor.setAnimation( a, 0 );

		// Flag values by bit: 34 is cull and animate; 62 sets every bit except dormant; 50 is
		// cull, behavior and animate; 48 is cull and behavior; 22 is behavior, move and animate;
		// 30 adds tile push-out to that; 52 is cull, behavior and move; 18 is behavior and
		// animate. Unlisted types stay dormant at 1.
		switch ( _type )
		{
		case 1:
			a.flags = 16;
			break;

		case 2:
		case 7:
		case 8:
		case 9:
		case 109:
		case 110:
		case 111:
		case 112:
		case 113:
		case 114:
			a.flags = 34;
			break;

		case 4:
		case 10:
		case 11:
		case 17:
		case 18:
		case 20:
		case 37:
		case 102:
		case 106:
		case 108:
		case 115:
		case 116:
		case 118:
		case 119:
		case 120:
			a.flags = 62;
			break;

		case 12:
		case 14:
		case 26:
		case 103:
			a.flags = 50;
			break;

		case 15:
			a.flags = 48;
			break;

		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 122:
		case 124:
		case 125:
			a.flags = 2;
			break;

		case 121:
			a.flags = 22;
			break;
		case 100:
			a.flags = 30;
			break;

		case 101:
		case 104:
			a.flags = 52;
			break;

		case 117:
			a.flags = 18;
			break;

		default:
			a.flags = 1;
			break;
		}

		switch ( _type )
		{
		case 1:
			a.spriteId = 28;

			// A zero speed parameter is forced to 1, because the timer below and the reversal in
			// runBehavior divide by it.
			if ( a.params[ 1 ] == 0 )
				a.params[ 1 ] = 1;

			a.direction = (byte)_dir;
			// Ticks until the first reversal cover the path minus the params[2] tiles the start is
			// shifted forward below. Example with tileSize 16: params 4, speed 2 and offset 1 give
			// (64 − 16) / 2 = 24 ticks.
			a.timer = ( a.params[ 0 ] * TileMap.tileSize - a.params[ 2 ] * TileMap.tileSize ) / a.params[ 1 ];
			a.moveSpeed = a.params[ 1 ] << 8;
			a.maxVelX = a.moveSpeed;
			a.maxVelY = a.state == 2 ? TileMap.tileSize << 8 : a.moveSpeed;

			if ( a.state == 2 )
			{
				Actor.setAnimation( a, 2 );
				break;
			}

			final int initialOffset = a.params[ 2 ] * TileMap.tileSize << 8;
			// Shifts the start params[2] tiles along the same keypad direction that runBehavior
			// moves it (for example, 1 means left and down).
			switch ( a.direction )
			{
			case 1:
				a.x -= initialOffset;
				a.y += initialOffset;
				break;
			case 3:
				a.x += initialOffset;
				a.y += initialOffset;
				break;
			case 7:
				a.x -= initialOffset;
				a.y -= initialOffset;
				break;
			case 9:
				a.x += initialOffset;
				a.y -= initialOffset;
				break;
			case 2:
				a.y += initialOffset;
				break;
			case 4:
				a.x -= initialOffset;
				break;
			case 6:
				a.x += initialOffset;
				break;
			case 8:
				a.y -= initialOffset;
				break;
			}

			break;
		case 2:
			a.spriteId = 5;
			a.moveSpeed = MathUtil.scaleFixed( 4096 );
			break;

		case 5:
			// params[3] later serves as the ring's rotation angle in render: 135 when the column
			// param1 (converted to position units) lies left of the actor, otherwise 45.
			a.params[ 3 ] = param1 * TileMap.tileSize << 8 < a.x ? 135 : 45;
			a.params[ 2 ] = _dir;
			break;

		case 7:
			a.spriteId = 23;
			break;

		case 8:
			a.spriteId = 23;
			break;

		case 9:
			a.spriteId = 23;
			break;

		case 10:
			a.spriteId = 25;

			a.moveSpeed = MathUtil.scaleFixed( 512 );
			a.gravity = MathUtil.scaleFixed( 1024 );
			a.maxVelY = MathUtil.scaleFixed( 3072 );
			Actor.computeBounds( a );
			break;

		case 11:
			a.spriteId = 24;
			break;

		case 12:
			a.spriteId = 25;

			a.moveSpeed = MathUtil.scaleFixed( 1024 );
			a.maxVelX = MathUtil.scaleFixed( 1024 );
			a.maxVelY = MathUtil.scaleFixed( 0 );

			// Starts facing the other way. params[3] begins the 20-step wave counter used in
			// runBehavior at step 1.
			a.direction *= -1;
			a.params[ 3 ] = 1;
			break;

		case 14:
			a.spriteId = 26;
			a.moveSpeed = MathUtil.scaleFixed( 1024 );
			a.maxVelX = MathUtil.scaleFixed( 1024 );

			// Maps the requested state to the waiting states 3 and 2, which stay idle until the
			// actor comes on screen.
			switch ( a.state )
			{
			case 0:
				a.state = 3;
				break;
			case 1:
				a.state = 2;
				break;
			}

			break;

		case 16:
			a.spriteId = 28;

			// Picks the paired animation for the keypad direction: left 0, up 2, right 4, down 6.
			switch ( _dir )
			{
			case 4:
				Actor.setAnimation( a, 0 );
				break;
			case 6:
				Actor.setAnimation( a, 4 );
				break;
			case 2:
				Actor.setAnimation( a, 6 );
				break;
			case 8:
				Actor.setAnimation( a, 2 );
				break;
			}

			break;

		case 20:
			a.spriteId = 27;
			a.gravity = MathUtil.scaleFixed( 256 );
			a.moveSpeed = MathUtil.scaleFixed( -2816 );
			a.maxVelY = MathUtil.scaleFixed( 2816 );
			break;

		case 17:
			a.spriteId = 24;
			a.moveSpeed = MathUtil.scaleFixed( 512 );
			a.maxVelX = MathUtil.scaleFixed( 1536 );
			a.maxVelY = MathUtil.scaleFixed( 4096 );
			Actor.setAnimation( a, 0 );
			Actor.computeBounds( a );
			break;

		case 19:
			a.spriteId = 28;

			switch ( _state )
			{
			case 1:
				a.flags = 16;
				break;
			}

			switch ( _dir )
			{
			case 2:
				Actor.setAnimation( a, 6 );
				break;
			case 4:
				Actor.setAnimation( a, 0 );
				break;
			case 6:
				Actor.setAnimation( a, 4 );
				break;
			case 8:
				Actor.setAnimation( a, 2 );
				break;
			}

			a.direction = (byte)_dir;
			break;

		case 18:
			a.spriteId = 24;
			a.gravity = MathUtil.scaleFixed( 512 );
			a.moveSpeed = MathUtil.scaleFixed( -4096 );
			a.maxVelY = MathUtil.scaleFixed( 4096 );

			// params[0] is the wait between jumps after landing; 0 becomes 32 ticks.
			if ( a.params[ 0 ] == 0 )
				a.params[ 0 ] = 32;
			break;

		case 26:
			a.spriteId = 28;
			break;

		case 22:
			a.spriteId = 28;
			break;

		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 36:
		case 122:
			a.spriteId = 29;
			break;

		case 35:
			a.spriteId = 38;
			break;

		case 37:
			a.spriteId = 38;
			a.moveSpeed = MathUtil.scaleFixed( 1024 ) + 128;
			a.maxVelY = 0;
			a.maxVelX = MathUtil.scaleFixed( 4096 );
			break;

		case 100:
			a.spriteId = 0;
			a.moveSpeed = MathUtil.scaleFixed( 1024 ) + 128;
			break;

		case 101:
			{
				a.spriteId = 24;
				a.maxVelX = MathUtil.scaleFixed( 2048 );
				a.maxVelY = MathUtil.scaleFixed( 4096 );

				// Any direction other than 4 or 6 fires upward and records the start height in
				// params[0], so the shot can end once it falls back below it.
				if ( _dir != 4 && _dir != 6 )
				{
					a.params[ 0 ] = a.y;
					a.velX = 0;
					a.velY = MathUtil.scaleFixed( -3840 );
					a.gravity = MathUtil.scaleFixed( 256 );
				}
				else
				{
					// a.direction is still the ±1 value from the top of spawn here, so the
					// sideways shot goes left for 4 and right for 6.
					a.velX = MathUtil.scaleFixed( 3840 * a.direction );
					a.velY = MathUtil.scaleFixed( -1792 );
					a.gravity = MathUtil.scaleFixed( 512 );
				}

				a.direction = (byte)_dir;
				break;
			}

		case 102:
			a.spriteId = 19;
			a.gravity = MathUtil.scaleFixed( 1024 );
			a.maxVelY = MathUtil.scaleFixed( 1024 );
			break;

		case 103:
			a.spriteId = 23;
			a.timer = 5;
			break;

		case 104:
			a.spriteId = 26;
			a.gravity = MathUtil.scaleFixed( 256 );
			a.velX = MathUtil.scaleFixed( 256 ) * _dir;
			a.maxVelY = MathUtil.scaleFixed( 4096 );
			a.maxVelX = MathUtil.scaleFixed( 4096 );
			break;

		case 106:
			a.moveSpeed = MathUtil.scaleFixed( 512 );
			a.spriteId = 16;
			a.gravity = MathUtil.scaleFixed( 512 );
			a.maxVelX = a.moveSpeed;
			a.maxVelY = MathUtil.scaleFixed( 3072 );
			break;

		case 108:
		case 110:
		case 111:
		case 112:
		case 113:
		case 114:
		case 115:
		case 116:
		case 118:
		case 119:
		case 120:
			a.spriteId = 35;
			// These types copy the player's current movement limits and gravity, so the player
			// actor must already exist.
			a.moveSpeed = PlayerControl.player.moveSpeed;
			a.gravity = PlayerControl.player.gravity;
			a.maxVelX = PlayerControl.player.maxVelX;
			a.maxVelY = PlayerControl.player.maxVelY;
			break;

		case 109:
			a.spriteId = 17;
			break;

		case 117:
			a.spriteId = 5;
			a.moveSpeed = MathUtil.scaleFixed( 4096 );
			break;

		case 121:
			a.spriteId = 23;
			a.velX = MathUtil.scaleFixed( 512 ) * _dir;
			a.velY = MathUtil.scaleFixed( -1536 );
			a.maxVelX = MathUtil.scaleFixed( 4096 );
			a.maxVelY = MathUtil.scaleFixed( 4096 );
			a.gravity = MathUtil.scaleFixed( 256 );
			a.params[ 3 ] = 85; //lifetime
			// The timer starts at the full lifetime, and runBehavior compares it with params[3] /
			// 3 to switch animation.
			a.timer = a.params[ 3 ];
			break;

		case 124:
			a.spriteId = 39;
			break;

		case 125:
			a.spriteId = 7;
			break;
		}

		// Image loading pairs with releaseImage in removeAt.
		Actor.count++;
		ResourceLoader.loadImage( a.spriteId );

		return a;
	}

	public static int angle;
	public static int angleStep;
	public static int dotStyle;
	public static int radius = 15;
	public static int ringCount;

	public static final void render( final Graphics g )
	{
		// The angle advances once per render call and wraps at 360. Extra height shifts all
		// drawing down 8 pixels except in game state 5.
		Actor.angle += Actor.angleStep;
		Actor.angle %= 360;

		int extraHeight = 0;
		if ( MathUtil.currentState != 5 )
		{
			extraHeight = 8;
		}

		// draw in reverse order so that earlier actors end up on top
		for ( int i = Actor.count - 1; i >= 0; --i )
		{
			final Actor a = Actor.pool[ i ];

			final int absX = ResourceLoader.entityBoxX[ a.type ] + Camera.toScreenX( a.x );
			final int absY = ResourceLoader.entityBoxY[ a.type ] + Camera.toScreenY( a.y ) + extraHeight;
			final byte width = ResourceLoader.entityBoxWidth[ a.type ];
			final byte height = ResourceLoader.entityBoxHeight[ a.type ];

			if ( GameProgress.currentLevel == 8 && a.type == 1 )
				if ( GameProgress.getLives() == 0 )
				{
					continue;
				}
			// check visibility

			if ( a.type == 124 || Camera.overlaps( absX, absY, width, height ) )
				// blink when hit
				if ( a != PlayerControl.player || ( PlayerControl.cooldown % 2 != 0 || PlayerControl.cooldown <= 0 || PlayerControl.slideTimer != 0 ) )
					if ( ResourceLoader.entityVisible[ a.type ] == 1 )
						switch ( a.type )
						{
						case 3:
							for ( int j = 0; j < Actor.ringCount; j++ )
							{
								// The multiplication comes before the division, so with 16 dots
								// the offsets are 0, 22, 45, 67… degrees rather than exact
								// multiples of 22.5.
								final int baseAngle = ( j * 360 / Actor.ringCount + Actor.angle ) % 360;
								final int w = MathUtil.mulFixed( Actor.radius << 8, 128 );
								final int h = MathUtil.mulFixed( Actor.radius << 8, 512 );

								// The sine and cosine of the dot's angle, scaled by the two radii
								// w and h, place the dots on an ellipse around the box centre.
								final int mx = MathUtil.mulFixed( MathUtil.sinFixed( baseAngle ), w );
								final int my = MathUtil.mulFixed( MathUtil.cosFixed( baseAngle ), h );

								final int shadeX = absX + ( width >> 1 ) - ( mx >> 8 );
								final int shadeY = absY + ( height >> 1 ) + ( my >> 8 );

								// The clip is the dot's size, and the image is drawn shifted so
								// that only one cell of image 20 shows at the dot.
								g.setClip( shadeX, shadeY, 3, 3 );
								g.drawImage( ResourceLoader.images[ 20 ], shadeX, shadeY, 0 );
							}
							break;

						case 4:
							for ( int j = 0; j < Actor.ringCount; j++ )
							{
								final int baseAngle = ( j * 360 / Actor.ringCount + Actor.angle ) % 360;
								final int w = MathUtil.mulFixed( Actor.radius << 8, 128 );
								final int h = MathUtil.mulFixed( Actor.radius * 2 << 8, 512 );

								final int mx = MathUtil.mulFixed( MathUtil.sinFixed( baseAngle ), w );
								final int my = MathUtil.mulFixed( MathUtil.cosFixed( baseAngle ), h );

								// Facing left turns the ellipse by 180 degrees through the
								// rotation below.
								final int rot = a.direction == -1 ? 180 : 0;
								final int rx = MathUtil.mulFixed( mx, MathUtil.sinFixed( rot ) ) - MathUtil.mulFixed( my, MathUtil.cosFixed( rot ) );
								final int ry = MathUtil.mulFixed( mx, MathUtil.cosFixed( rot ) ) + MathUtil.mulFixed( my, MathUtil.sinFixed( rot ) );

								final int shadeX = absX + ( width >> 1 ) - ( rx >> 8 );
								final int shadeY = absY + ( height >> 1 ) + ( ry >> 8 );

								// depth follows the sine of the dot's angle, and depth * 6 / 256
								// picks one of six dot sizes. Results outside 0–5 draw nothing.
								final int depth = ( MathUtil.mulFixed( MathUtil.sinFixed( baseAngle ), 32512 ) >> 8 ) + 128;

								final int sizeStep = depth * 6 / 256;
								switch ( sizeStep )
								{
								case 0:
									g.setClip( shadeX, shadeY, 3, 3 );
									g.drawImage( ResourceLoader.images[ 20 ], shadeX - 3 * 53, shadeY, 0 );
									break;
								case 1:
									g.setClip( shadeX - 1, shadeY, 5, 5 );
									g.drawImage( ResourceLoader.images[ 20 ], shadeX - 162 - 1, shadeY, 0 );
									break;
								case 2:
									g.setClip( shadeX - 2, shadeY, 7, 7 );
									g.drawImage( ResourceLoader.images[ 20 ], shadeX - 167 - 2, shadeY, 0 );
									break;
								case 3:
									g.setClip( shadeX - 3, shadeY, 9, 9 );
									g.drawImage( ResourceLoader.images[ 20 ], shadeX - 174 - 3, shadeY, 0 );
									break;
								case 4:
									g.setClip( shadeX - 4, shadeY, 11, 11 );
									g.drawImage( ResourceLoader.images[ 20 ], shadeX - 183 - 4, shadeY, 0 );
									break;
								case 5:
									g.setClip( shadeX - 5, shadeY, 13, 13 );
									g.drawImage( ResourceLoader.images[ 20 ], shadeX - 194 - 5, shadeY, 0 );
									break;
								}
							}
							break;

						case 5:
							// back half of the ring
							for ( int j = 0; j < Actor.ringCount; j++ )
							{
								final int baseAngle = ( j * 360 / Actor.ringCount + Actor.angle ) % 360;
								// Only angles from 46 to 224 are drawn here; the rest of the ring
								// is drawn in the second pass, on top of every actor drawn in this
								// pass.
								if ( baseAngle <= 45 || baseAngle >= 225 )
								{
									continue;
								}
								final int w = MathUtil.mulFixed( Actor.radius << 8, 128 );
								final int h = MathUtil.mulFixed( Actor.radius << 8, 512 );

								final int mx = MathUtil.mulFixed( MathUtil.sinFixed( baseAngle ), w );
								final int my = MathUtil.mulFixed( MathUtil.cosFixed( baseAngle ), h );

								// The spawn-time angle in params[3] (45 or 135) tilts the ring.
								final int rot = a.params[ 3 ];
								final int rx = MathUtil.mulFixed( mx, MathUtil.sinFixed( rot ) ) - MathUtil.mulFixed( my, MathUtil.cosFixed( rot ) );
								final int ry = MathUtil.mulFixed( mx, MathUtil.cosFixed( rot ) ) + MathUtil.mulFixed( my, MathUtil.sinFixed( rot ) );

								final int depth = ( MathUtil.mulFixed( MathUtil.sinFixed( baseAngle ), 32512 ) >> 8 ) + 128;

								final int sizeStep = depth * 4 / 256;

								final int shadeX = absX + ( width >> 1 ) - ( rx >> 8 );
								final int shadeY = absY + ( height >> 1 ) + ( ry >> 8 );

								switch ( sizeStep )
								{
								case 0:
									g.setClip( shadeX, shadeY, 3, 3 );
									// dotStyle picks an 18-pixel-wide column of dot cells in image
									// 20; four sizes come from depth * 4 / 256.
									g.drawImage( ResourceLoader.images[ 20 ], shadeX - (3 + Actor.dotStyle * 18), shadeY, 0 );
									break;
								case 1:
									g.setClip( shadeX, shadeY, 4, 4 );
									g.drawImage( ResourceLoader.images[ 20 ], shadeX - (3 * 2 + Actor.dotStyle * 18), shadeY, 0 );
									break;
								case 2:
									g.setClip( shadeX, shadeY, 5, 5 );
									g.drawImage( ResourceLoader.images[ 20 ], shadeX - (3 + 7 + Actor.dotStyle * 18), shadeY, 0 );
									break;
								case 3:
									g.setClip( shadeX, shadeY, 6, 6 );
									g.drawImage( ResourceLoader.images[ 20 ], shadeX - (3 + 12 + Actor.dotStyle * 18), shadeY, 0 );
									break;
								}
							}
							break;

						case 7:
						case 8:
						case 9:
						case 22:
						case 106:
						case 109:
						case 122:
							// drawn in the second pass
							break;

						default:
							// Types 27 and 28 are hidden while params[0] exceeds the unlocked
							// level, and type 29 while params[1] + 1 does.
							if ( a.type == 27 || a.type == 28 )
							{
								if ( a.params[ 0 ] > GameProgress.getUnlockedLevel() )
								{
									break;
								}
							}
							else
								if ( a.type == 29 )
									if ( a.params[ 1 ] + 1 > GameProgress.getUnlockedLevel() )
									{
										break;
									}

							// A frame is made of pieces. Each piece names a rectangle of the
							// actor's image and an offset from the actor's screen position.
							final byte total = ResourceLoader.framePieceCounts[ a.frame ];

							// draw each sprite part of the current frame
							for ( int j = 0; j < total; j++ )
							{
								final short rect = ResourceLoader.framePieceRects[ a.frame ][ j ];

								final int partX = Camera.toScreenX( a.x ) + ResourceLoader.framePieceX[ a.frame ][ j ];
								final int partY = Camera.toScreenY( a.y ) + ResourceLoader.framePieceY[ a.frame ][ j ] + extraHeight;

								final byte sw = ResourceLoader.rectWidth[ rect ];
								final byte sh = ResourceLoader.rectHeight[ rect ];

								// Types 109, 124 and 125 draw every piece without per-piece
								// culling.
								if ( a.type != 109 && a.type != 124 && a.type != 125 )
									if ( !Camera.overlaps( partX, partY, sw, sh ) )
									{
										continue;
									}
								if ( a.type == 124 )
								{
									// Type 124 is drawn 8 pixels higher than its position.
									g.setClip( partX, partY - 8, sw, sh );
									g.drawImage( ResourceLoader.images[ a.spriteId ], partX - ResourceLoader.rectSrcX[ rect ], partY - 8 - ResourceLoader.rectSrcY[ rect ], 0 );
								}
								else
								{
									g.setClip( partX, partY, sw, sh );
									g.drawImage( ResourceLoader.images[ a.spriteId ], partX - ResourceLoader.rectSrcX[ rect ], partY - ResourceLoader.rectSrcY[ rect ], 0 );
								}
							}
							// On level 20 the tile map is drawn right after a type 125 actor, so
							// it covers everything drawn so far in this pass.
							if ( GameProgress.currentLevel == 20 && a.type == 125 )
							{
								TileMap.render( g );
							}
							break;
						}
		}

		// second pass: these types are drawn above the first pass
		for ( int i = Actor.count - 1; i >= 0; --i )
		{
			final Actor a = Actor.pool[ i ];

			final int absX = ResourceLoader.entityBoxX[ a.type ] + Camera.toScreenX( a.x );
			final int absY = ResourceLoader.entityBoxY[ a.type ] + Camera.toScreenY( a.y ) + extraHeight;
			final byte width = ResourceLoader.entityBoxWidth[ a.type ];
			final byte height = ResourceLoader.entityBoxHeight[ a.type ];

			// check visibility
			if ( Camera.overlaps( absX, absY, width, height ) )
				if ( ResourceLoader.entityVisible[ a.type ] == 1 )
					switch ( a.type )
					{
					case 5:
						// front half of the ring
						for ( int j = 0; j < Actor.ringCount; j++ )
						{
							final int baseAngle = ( j * 360 / Actor.ringCount + Actor.angle ) % 360;
							if ( baseAngle > 45 && baseAngle < 225 )
							{
								continue;
							}
							final int w = MathUtil.mulFixed( Actor.radius << 8, 128 );
							final int h = MathUtil.mulFixed( Actor.radius << 8, 512 );

							final int mx = MathUtil.mulFixed( MathUtil.sinFixed( baseAngle ), w );
							final int my = MathUtil.mulFixed( MathUtil.cosFixed( baseAngle ), h );

							final int rot = a.params[ 3 ];
							final int rx = MathUtil.mulFixed( mx, MathUtil.sinFixed( rot ) ) - MathUtil.mulFixed( my, MathUtil.cosFixed( rot ) );
							final int ry = MathUtil.mulFixed( mx, MathUtil.cosFixed( rot ) ) + MathUtil.mulFixed( my, MathUtil.sinFixed( rot ) );

							final int depth = ( MathUtil.mulFixed( MathUtil.sinFixed( baseAngle ), 32512 ) >> 8 ) + 128;

							final int sizeStep = depth * 4 / 256;

							final int shadeX = absX + ( width >> 1 ) - ( rx >> 8 );
							final int shadeY = absY + ( height >> 1 ) + ( ry >> 8 );

							switch ( sizeStep )
							{
							case 0:
								g.setClip( shadeX, shadeY, 3, 3 );
								g.drawImage( ResourceLoader.images[ 20 ], shadeX - (3 + Actor.dotStyle * 18), shadeY, 0 );
								break;
							case 1:
								g.setClip( shadeX, shadeY, 4, 4 );
								g.drawImage( ResourceLoader.images[ 20 ], shadeX - (3 * 2 + Actor.dotStyle * 18), shadeY, 0 );
								break;
							case 2:
								g.setClip( shadeX, shadeY, 5, 5 );
								g.drawImage( ResourceLoader.images[ 20 ], shadeX - (3 + 7 + Actor.dotStyle * 18), shadeY, 0 );
								break;
							case 3:
								g.setClip( shadeX, shadeY, 6, 6 );
								g.drawImage( ResourceLoader.images[ 20 ], shadeX - (3 + 12 + Actor.dotStyle * 18), shadeY, 0 );
								break;
							}
						}
						break;

					// Types 100 and 123 appear in this pass only in game state 2 or on level 8.
					// Otherwise continue skips to the next actor.
					case 100:
					case 123:
						if ( MathUtil.currentState != 2 && GameProgress.currentLevel != 8 )
						{
							continue;
						}
						// fallthrough
					case 7:
					case 8:
					case 9:
					case 22:
					case 102:
					case 106:
					case 109:
					case 115:
					case 122:
						{
							final byte total = ResourceLoader.framePieceCounts[ a.frame ];

							// draw each sprite part of the current frame
							for ( int j = 0; j < total; j++ )
							{
								final short rect = ResourceLoader.framePieceRects[ a.frame ][ j ];

								final int partX = Camera.toScreenX( a.x ) + ResourceLoader.framePieceX[ a.frame ][ j ];
								final int partY = Camera.toScreenY( a.y ) + ResourceLoader.framePieceY[ a.frame ][ j ] + extraHeight;

								final byte sw = ResourceLoader.rectWidth[ rect ];
								final byte sh = ResourceLoader.rectHeight[ rect ];

								if ( !Camera.overlaps( partX, partY, sw, sh ) )
								{
									continue;
								}
								g.setClip( partX, partY, sw, sh );
								g.drawImage( ResourceLoader.images[ a.spriteId ], partX - ResourceLoader.rectSrcX[ rect ], partY - ResourceLoader.rectSrcY[ rect ], 0 );
							}
						}
						break;

					default:
						break;
					}
		}
	}

	public static final void runBehavior( final Actor a )
	{
		// Screen-space box used by the off-screen removal checks below.
		final int _x = Camera.toScreenX( a.x ) + ResourceLoader.entityBoxX[ a.type ];
		final int _y = Camera.toScreenY( a.y ) + ResourceLoader.entityBoxY[ a.type ];
		final byte w = ResourceLoader.entityBoxWidth[ a.type ];
		final byte h = ResourceLoader.entityBoxHeight[ a.type ];

		// The type state machines run only in game states 1 and 6. State 3 updates only the
		// player, and state 4 lets ScriptRunner move every actor before the player update.
		switch ( MathUtil.currentState )
		{
		case 1:
		case 6:
			// One decrement per tick for every type; type 103 decrements again, so its timer of 5
			// reaches 0 on the third tick.
			a.timer--;

			typeSwitch: switch ( a.type )
			{
			case 1:
				switch ( a.state )
				{
				case 0:
				case 3:
					switch ( a.direction )
					{
					case 1:
					case 4:
					case 7:
						a.x -= a.moveSpeed;
						break;
					case 3:
					case 6:
					case 9:
						a.x += a.moveSpeed;
						break;
					}

					switch ( a.direction )
					{
					case 1:
					case 2:
					case 3:
						a.y += a.moveSpeed;
						break;
					case 7:
					case 8:
					case 9:
						a.y -= a.moveSpeed;
						break;
					}

					if ( a.timer <= 0 )
					{
						// After the first reversal the timer covers the whole path, without the
						// start offset. 10 − direction maps keypad opposites: 1↔9, 2↔8, 3↔7, 4↔6.
						a.timer = a.params[ 0 ] * TileMap.tileSize / a.params[ 1 ];
						// opposite direction on the keypad layout
						a.direction = (byte) ( 10 - a.direction );

						// State 3 stops for good after its first reversal.
						if ( a.state == 3 )
						{
							a.moveSpeed = 0;
							a.state = 4;
						}
					}

					break;

				case 5:
					// Shakes by a pixel each tick. When the timer runs out, flags 18 stop physics
					// and off-screen culling, and the actor is removed 16 ticks later.
					a.x += ( ( a.timer & 1 ) == 0 ? 1 : -1 ) << 8;
					a.y += ( a.timer % 4 == 0 ? -1 : 1 ) << 8;

					if ( a.timer <= 0 )
					{
						a.timer = 16;
						a.flags = 18;
						Actor.setAnimation( a, 4 );
						a.state = 6;
					}

					break;

				case 6:
					if ( a.timer <= 0 )
						a.alive = false;

					break;
				}

				break;

			case 10:
				switch ( a.state )
				{
				case 0:
					// Each break typeSwitch skips the shared walking code after this switch; only
					// states 1 and 2 reach it.
					a.x += a.moveSpeed * a.direction;
					break typeSwitch;

				case 1:
					break;

				case 2:
					// Player boxes of 4096 (16 pixels) are tested against the floor rectangle
					// computeBounds stored in params.
					if ( MathUtil.rectsOverlap( PlayerControl.player.x, PlayerControl.player.y, 4096, 4096, a.params[ 0 ], a.params[ 1 ], a.params[ 2 ], a.params[ 3 ] ) )
						// player is in front
						if ( a.direction == 1 && PlayerControl.player.x > a.x || a.direction == -1 && PlayerControl.player.x < a.x )
						{
							Actor.setAnimation( a, 6 );
							a.velY = -768;
							a.timer = 8;
							a.state = 3;
						}

					break;

				case 3:
					if ( a.timer < 0 )
					{
						Actor.setAnimation( a, 4 );
						a.state = 4;
						a.timer = 16;
					}

					break typeSwitch;

				case 4:
					// Charges at three times walking speed until the timer ends or no floor is
					// found 6 pixels ahead and 1 pixel down.
					a.x += a.moveSpeed * 3 * a.direction;

					if ( a.timer < 0 || !Actor.isBlocked( a, a.direction * ( 6 << 8 ), 1 << 8 ) )
					{
						Actor.setAnimation( a, 2 );
						a.state = 2;
					}

					break typeSwitch;

				case 5:
					if ( a.timer <= 0 )
						a.alive = false;

					break typeSwitch;

				default:
					break typeSwitch;
				}

				// walk and turn around at ledges, walls and slopes
				a.x += a.moveSpeed * a.direction;

				if ( Actor.shouldTurnAround( a ) )
				{
					a.direction *= -1;
					Actor.setAnimation( a, 2 );
				}

				break;

			case 11:
				a.gravity = 256;
				a.maxVelY = 256;

				switch ( a.state )
				{
				case 0:
					// Faces the player and restarts a 48-tick cycle. At timer 17 it fires a shot
					// sideways from its front edge, a quarter of the way down its box.
					a.direction = PlayerControl.player.x > a.x ? (byte) 1 : (byte) -1;

					if ( a.timer <= 0 )
					{
						a.timer = 48;
						Actor.setAnimation( a, 2 );
					}

					if ( a.timer == 17 )
					{
						Actor.spawn( 
								(byte) 101, 
								a.x + ( a.direction == -1 ? 0 : 
								ResourceLoader.entityBoxWidth[ a.type ] << 8 ), 
								a.y + ( ResourceLoader.entityBoxHeight[ a.type ] << 8 ) / 4, 
								a.direction == -1 ? 4 : 6, 0, 
								0, 0 );
					}

					break;

				case 1:
					a.direction = PlayerControl.player.x > a.x ? (byte) 1 : (byte) -1;

					if ( a.timer <= 0 )
					{
						a.timer = 48;
						Actor.setAnimation( a, 4 );
					}

					if ( a.timer == 26 )
					{
						// The upward variant fires at timer 26 with keypad direction 8, which
						// spawn treats as an upward shot.
						Actor.spawn( (byte)101, a.x, a.y, 8, 0, 0, 0 );
					}

					break;
				}

				break;

			case 12:
				switch ( a.state )
				{
				case 0:
					a.x += a.moveSpeed * a.direction;

					// A 20-step wave: per-step offsets of +2, +2, +1, +1, +1, 0, 0, −1, −1, −1,
					// −2, −2, −1, −1, −1, 0, 0, +1, +1, +1 sum to 0, so the height returns after
					// each cycle, scaled by params[1] pixels.
					if ( a.params[ 3 ] < 2 )
						a.y += 2 * a.params[ 1 ] << 8;
					else
						if ( a.params[ 3 ] < 5 )
							a.y += 1 * a.params[ 1 ] << 8;
						else
							if ( a.params[ 3 ] < 7 )
								a.y += 0;
							else
								if ( a.params[ 3 ] < 10 )
									a.y -= 1 * a.params[ 1 ] << 8;
								else
									if ( a.params[ 3 ] < 12 )
										a.y -= 2 * a.params[ 1 ] << 8;
									else
										if ( a.params[ 3 ] < 15 )
											a.y -= 1 * a.params[ 1 ] << 8;
										else
											if ( a.params[ 3 ] < 17 )
												a.y += 0;
											else
												if ( a.params[ 3 ] < 20 )
													a.y += 1 * a.params[ 1 ] << 8;

					a.params[ 3 ]++;
					if ( a.params[ 3 ] == 20 )
						a.params[ 3 ] = 0;

					if ( a.timer <= 0 )
					{
						// Turns after params[0] tiles at the current speed. With tileSize 16,
						// params 4 and speed 4 pixels, that is 16 ticks.
						a.timer = a.params[ 0 ] * TileMap.tileSize / ( a.moveSpeed >> 8 );
						a.direction *= -1;
						Actor.setAnimation( a, 0 );
					}

					break;

				case 4:
					// bounce off ground
					if ( Actor.isBlocked( a, 0, 256 ) )
					{
						// Flags 6 keep only animation and physics, so after the first bounce this
						// behavior no longer runs. The modulo snaps y down to a tile boundary.
						a.flags = 6;
						a.y -= a.y % ( TileMap.tileSize << 8 ); //align position to new floor
						a.velY *= -1;
					}

					// if offscreen, remove
					if ( !Camera.overlaps( _x, _y, w, h ) )
					{
						a.alive = false;
					}

					break;
				}

				break;

			case 14:
				switch ( a.state )
				{
				case 0:
					a.x += a.moveSpeed * a.direction;

					if ( !Camera.overlaps( _x, _y, w, h ) )
					{
						a.alive = false;
					}

					break;

				case 1:
					a.x += a.moveSpeed * a.direction;

					if ( !Camera.overlaps( _x, _y, w, h ) )
					{
						a.alive = false;
					}

					// drop a shot when horizontally close to the player
					if ( MathUtil.absInt( a.x - PlayerControl.player.x ) < ( TileMap.tileSize >> 1 ) << 8 )
					{
						Actor.spawn(
								(byte) 104, 
								a.x + ( a.direction == -1 ? 4096 : 1024 ), 
								a.y + ( TileMap.tileSize << 8 ),
								a.direction, 0, 0, 0 );

						Actor.setAnimation( a, 0 );
						a.state = 0;
					}

					break;

				case 2:
					if ( Camera.overlaps( _x, _y, w, h ) )
					{
						a.direction = a.x < PlayerControl.player.x ? (byte) 1 : (byte) -1;
						a.state = 1;
						Actor.setAnimation( a, 2 );
					}

					break;

				case 3:
					if ( Camera.overlaps( _x, _y, w, h ) )
					{
						a.direction = a.x < PlayerControl.player.x ? (byte) 1 : (byte) -1;
						a.state = 0;
						Actor.setAnimation( a, 0 );
					}

					break;

				case 4:
					if ( a.timer <= 0 )
					{
						a.alive = false;
					}

					break;
				}

				break;

			case 15:
				// spawner: creates its actor once the player faces it from far enough away
				if ( a.spawned == null )
				{
					// 20480 is 80 pixels in position units. The spawner fires only when it is that
					// far right of the camera with the player facing right, or that far left with
					// the player facing left. The child faces toward the player, with type
					// params[0] and state params[1].
					final int distX = a.x - Camera.camX;

					if ( distX >= 20480 && PlayerControl.player.direction == 1 )
						a.spawned = Actor.spawn( (byte) a.params[ 0 ], a.x, a.y, 4, a.params[ 1 ], 0, 0 );

					if ( distX <= -20480 && PlayerControl.player.direction == -1 )
						a.spawned = Actor.spawn( (byte) a.params[ 0 ], a.x, a.y, 6, a.params[ 1 ], 0, 0 );

					break;
				}

				// Until the child dies the spawner only waits; a failed spawn leaves spawned null,
				// so it retries the next tick.
				if ( !a.spawned.alive )
					a.spawned = null;

				break;

			case 17:
				switch ( a.state )
				{
				// States come in pairs: 0/1 patrol, 2/6 alert, 4/9 chase, 5/11 idle, 3/8 pause.
				// The second of each pair returns to state 1, the first to 0.
				case 0:
				case 1:
					if ( a.timer <= 0 )
					{
						a.timer = 12;
						Actor.setAnimation( a, 10 );

						if ( a.state == 1 )
							a.state = 11;
						else
							a.state = 5;
					}

					// turn at ledges, walls and slopes
					if ( Actor.shouldTurnAround( a ) )
					{
						a.direction *= -1;
						Actor.setAnimation( a, 0 );
					}

					// spot player, stop
					if ( MathUtil.rectsOverlap( PlayerControl.player.x, PlayerControl.player.y, 4096, 4096, a.params[ 0 ], a.params[ 1 ], a.params[ 2 ], a.params[ 3 ] ) )
						if ( ( a.direction == 1 && PlayerControl.player.x > a.x ) || ( a.direction == -1 && PlayerControl.player.x < a.x ) )
						{
							a.timer = 8;
							Actor.setAnimation( a, 6 );

							if ( a.state == 1 )
								a.state = 6;
							else
								a.state = 2;
						}

					// Patrol moves position directly; the chase states push through accelX
					// instead, which physics picks up on the next tick.
					a.x += a.moveSpeed * a.direction;
					break;

				case 2:
				case 6:
					if ( a.timer <= 0 )
					{
						a.moveSpeed = MathUtil.scaleFixed( 128 );
						Actor.setAnimation( a, 2 );

						if ( a.state == 6 )
							a.state = 9;
						else
							a.state = 4;
					}

					break;

				case 3:
				case 8:
					a.velX = 0;

					if ( a.timer <= 0 )
					{
						Actor.setAnimation( a, 0 );
						a.timer = MathUtil.randomInt( 64 ) + 32;
						a.moveSpeed = MathUtil.scaleFixed( 512 );

						if ( a.state == 8 )
							a.state = 1;
						else
							a.state = 0;
					}

					break;

				case 4:
					// No floor ahead or a wall ahead turns the chase into a leap, state 12, which
					// only waits to leave the screen.
					if ( !Actor.isBlocked( a, a.velX, 256 ) || Actor.isBlocked( a, a.velX, -256 ) )
					{
						a.gravity = MathUtil.scaleFixed( 256 );
						a.velX = MathUtil.scaleFixed( 4 * a.direction << 8 );
						a.velY = MathUtil.scaleFixed( -2048 );
						a.maxVelX = MathUtil.scaleFixed( 4096 );
						a.maxVelY = MathUtil.scaleFixed( 4096 );

						a.state = 12;
					}

					a.accelX += a.moveSpeed * a.direction;
					break;

				case 5:
				case 11:
					if ( a.timer < 0 )
					{
						if ( MathUtil.randomInt( 2 ) == 0 )
							a.direction *= -1;

						a.timer = MathUtil.randomInt( 128 ) + 16;
						Actor.setAnimation( a, 0 );

						if ( a.state == 11 )
							a.state = 1;
						else
							a.state = 0;
					}

					// spot player, stop
					if ( MathUtil.rectsOverlap( PlayerControl.player.x, PlayerControl.player.y, 4096, 4096, a.params[ 0 ], a.params[ 1 ], a.params[ 2 ], a.params[ 3 ] ) )
						if ( ( a.direction == 1 && PlayerControl.player.x > a.x ) || ( a.direction == -1 && PlayerControl.player.x < a.x ) )
						{
							a.timer = 8;
							Actor.setAnimation( a, 6 );

							if ( a.state == 1 )
								a.state = 6;
							else
								a.state = 2;

						}

					break;

				case 7:
					if ( a.timer < 0 )
					{
						Actor.setAnimation( a, 0 );
						a.timer = MathUtil.randomInt( 64 ) + 32;
						a.state = 1;
						a.moveSpeed = MathUtil.scaleFixed( 512 );
					}

					break;

				case 9:
					{
						final byte oldDir = a.direction;

						a.direction = PlayerControl.player.x > a.x ? (byte) 1 : (byte) -1;

						if ( oldDir != a.direction )
						{
							a.state = 10;
							Actor.setAnimation( a, 8 );
						}
						// velX was already added this tick by updateAll, so subtracting it cancels
						// the step toward a ledge or wall.
						if ( !Actor.isBlocked( a, a.velX, 256 ) || Actor.isBlocked( a, a.velX, -256 ) )
							a.x -= a.velX;

						if ( MathUtil.rectsOverlap( PlayerControl.player.x, PlayerControl.player.y, 4096, 4096, a.params[ 0 ], a.params[ 1 ], a.params[ 2 ], a.params[ 3 ] ) )
							a.timer = 16;
						else
							if ( a.timer < 0 )
							{
								a.velX = 0;
								a.state = 7;
								Actor.setAnimation( a, 12 );
								a.timer = 16;
								break;
							}

						a.accelX += a.moveSpeed * a.direction;
						break;
					}

				case 10:
					// Stays in the turning state until velocity agrees with the new facing, then
					// resumes the chase.
					if ( a.direction == -1 && a.velX < 0 || a.direction == 1 && a.velX > 0 )
					{
						Actor.setAnimation( a, 2 );
						a.state = 9;
					}

					if ( !Actor.isBlocked( a, a.velX, 256 ) || Actor.isBlocked( a, a.velX, -256 ) )
						a.x -= a.velX;

					a.accelX += a.moveSpeed * a.direction;
					break;

				case 12:
					if ( !Camera.overlaps( _x, _y, w, h ) )
					{
						a.alive = false;
					}

					break;
				}

				break;

			case 18:
				switch ( a.state )
				{
				case 0:
					if ( a.timer <= 0 )
					{
						// Jumps by adding moveSpeed (negative at spawn) as upward acceleration
						// from rest.
						Actor.setAnimation( a, 2 );
						a.state = 1;
						a.velY = 0;
						a.accelY += a.moveSpeed;
					}

					break;

				case 1:
					if ( a.velY > 0 )
						Actor.setAnimation( a, 6 );

					if ( MathUtil.absInt( a.velY ) < MathUtil.scaleFixed( 512 ) )
						Actor.setAnimation( a, 4 );

					// Lands when solid is 2 pixels below while falling, then waits params[0] ticks
					// before the next jump.
					if ( Actor.isBlocked( a, 0, 512 ) )
						if ( a.velY > 0 )
						{
							Actor.setAnimation( a, 8 );
							a.state = 0;
							a.timer = a.params[ 0 ];
						}

					break;

				case 2:
					if ( a.timer <= 0 )
						a.state = 0;

					break;
				}

				break;

			case 19:
				switch ( a.state )
				{
				case 1:
					// Triggers when the player is within half a tile horizontally and below, but
					// less than 78 << 9 (156 pixels in position units) away.
					if ( MathUtil.absInt( a.x - PlayerControl.player.x ) < ( TileMap.tileSize >> 1 ) << 8 )
						if ( a.y < PlayerControl.player.y ) // ignore if player is above the actor
							if ( MathUtil.absInt( a.y - PlayerControl.player.y ) < 78 << 9 ) // ignore if player is far below the actor
							{
								a.timer = 8; // shake before falling
								a.state = 2;
							}

					break;

				case 2:
					a.x += ( a.timer & 1 ) == 0 ? 2 << 8 : -( 2 << 8 );

					// The timer must reach exactly 0 here. Flags 20 turn on physics and turn off
					// animation for the fall.
					if ( a.timer == 0 )
					{
						a.state = 3;
						a.flags = 20;
						a.gravity = MathUtil.scaleFixed( 256 );
						a.maxVelY = MathUtil.scaleFixed( 4096 );
					}

					break;

				case 3:
					if ( Actor.isBlocked( a, 0, 0 ) )
					{
						EffectPool.spawnRing( 4, a.x, a.y, 20, 0xFFFFFF );
						a.alive = false;
					}

					break;
				}

				break;

			case 20:
				a.direction = PlayerControl.player.x > a.x ? (byte) 1 : (byte) -1;

				switch ( a.state )
				{
				case 0:
					// Faces the player every tick, shows a crouch at timer 2, then jumps and lands
					// 25 ticks later at the earliest.
					if ( a.timer == 2 )
						Actor.setAnimation( a, 2 );

					if ( a.timer <= 0 )
					{
						a.state = 2;
						a.velY = 0;
						a.accelY += a.moveSpeed;
						a.timer = 25;
					}

					break;

				case 2:
					if ( a.velY > 0 )
					{
						a.state = 3;
						Actor.setAnimation( a, 4 );
					}

					break;

				case 3:
					if ( Actor.isBlocked( a, 0, 256 ) )
					{
						a.state = 0;
						Actor.setAnimation( a, 6 );
						a.timer = 25;
					}

					break;
				}

				break;

			case 100:
				PlayerControl.update();
				break;

			case 101:
				EffectPool.spawnImpactDust( a );

				switch ( a.direction )
				{
				// y grows downward, so a larger y means the shot has fallen back below its
				// recorded start height.
				case 8: // fired upwards, ends when falling back below its start height
					if ( a.y > a.params[ 0 ] )
					{
						EffectPool.spawnRing( 4, a.x, a.y, 20, 0xFFFFFF );
						a.alive = false;
					}

					break;

				default: // ends on collision
					if ( Actor.isBlocked( a, 0, 0 ) )
					{
						EffectPool.spawnRing( 4, a.x, a.y, 20, 0xFFFFFF );
						a.alive = false;
					}

					break;
				}

				break;

			case 103:
				a.timer--;

				if ( a.timer <= 0 )
					a.alive = false;

				break;

			case 104:
				if ( Actor.isBlocked( a, 0, 0 ) )
				{
					EffectPool.spawnBurst( a );
					a.alive = false;
				}

				break;

			case 117:
				switch ( a.state )
				{
				case 0: // fly to the player
					{
						// Flies at moveSpeed toward a point one tile above the player. The unit
						// vector dx/dist times moveSpeed gives the step, and it snaps to the
						// target when closer than one step.
						final int targetX = PlayerControl.player.x;
						final int targetY = PlayerControl.player.y - ( TileMap.tileSize << 8 );
						final int dx = targetX - a.x;
						final int dy = targetY - a.y;
						final int dist = MathUtil.approxHypot( dx, dy );

						if ( dist < a.moveSpeed )
						{
							PlayerControl.setAnimation( PlayerControl.player.direction == -1 ? 9 : 4 );
							a.x = targetX;
							a.y = targetY;
							a.state = 2;
							break;
						}

						final int stepX = MathUtil.mulFixed( MathUtil.divFixed( dx, dist ), a.moveSpeed );
						final int stepY = MathUtil.mulFixed( MathUtil.divFixed( dy, dist ), a.moveSpeed );
						a.x += stepX;
						a.y += stepY;
						break;
					}

				case 2: // carry the player to the target
					{
						// While carrying, the player is pinned 16 pixels below the carrier, and
						// the camera aims 128 pixels above the player.
						Camera.targetY = PlayerControl.player.y - 32768;

						final int targetX = PlayerControl.targetX;
						final int targetY = PlayerControl.targetY;
						final int dx = targetX - a.x;
						final int dy = targetY - a.y;
						final int dist = MathUtil.approxHypot( dx, dy );

						if ( dist < a.moveSpeed )
						{
							a.x = targetX;
							a.y = targetY;
							PlayerControl.largeMode = false;
							PlayerControl.player.maxVelX = MathUtil.scaleFixed( 4096 );
							PlayerControl.player.maxVelY = MathUtil.scaleFixed( 4096 );
							PlayerControl.player.gravity = MathUtil.scaleFixed( 1024 );
							// On arrival the player is released with the carrier's last velocity
							// and put in state 11.
							PlayerControl.player.velX = MathUtil.mulFixed( MathUtil.divFixed( dx, dist ), a.moveSpeed );
							PlayerControl.player.velY = MathUtil.mulFixed( MathUtil.divFixed( dy, dist ), a.moveSpeed );
							PlayerControl.setState( 11 );
							a.state = 3;
							break;
						}

						final int stepX = MathUtil.mulFixed( MathUtil.divFixed( dx, dist ), a.moveSpeed );
						final int stepY = MathUtil.mulFixed( MathUtil.divFixed( dy, dist ), a.moveSpeed );
						a.x += stepX;
						a.y += stepY;
						PlayerControl.player.x = a.x;
						PlayerControl.player.y = a.y + 4096;
						break;
					}

				case 3: // fly away towards the top left
					{
						// Flies toward the map's top-left corner. Type 117 is exempt from off-map
						// removal, so only reaching that point ends it.
						final int dx = -10 - a.x;
						final int dy = -10 - a.y;
						final int dist = MathUtil.approxHypot( dx, dy );

						if ( dist < a.moveSpeed )
						{
							a.alive = false;
							break;
						}

						final int stepX = MathUtil.mulFixed( MathUtil.divFixed( dx, dist ), a.moveSpeed );
						final int stepY = MathUtil.mulFixed( MathUtil.divFixed( dy, dist ), a.moveSpeed );
						a.x += stepX;
						a.y += stepY;
						break;
					}
				}

				break;

			case 121:
				// bounce off the floor
				if ( Actor.isBlocked( a, 0, 256 ) )
				{
					// On hitting the floor it snaps to the tile boundary, scales both velocities
					// through mulFixed with 128 and reverses the vertical one.
					a.y -= a.y % ( TileMap.tileSize << 8 ); //align position to new floor
					a.velX = MathUtil.mulFixed( a.velX, 128 );
					a.velY = MathUtil.mulFixed( a.velY, 128 ) * -1;
				}

				switch ( a.state )
				{
				case 0:
					// With the 85-tick lifetime the animation changes once the timer drops below
					// 28.
					if ( a.timer < a.params[ 3 ] / 3 )
					{
						Actor.setAnimation( a, 2 );
						a.state = 1;
					}

					break;
				case 1:
					if ( a.timer <= 0 )
						a.alive = false;

					break;
				}

				break;
			}
			break;

		case 3:
			switch ( a.type )
			{
			case 100:
				PlayerControl.update();
				break;
			}

			break;

		case 4:
			ScriptRunner.updateSprite( a );

			switch ( a.type )
			{
			case 100:
				PlayerControl.update();
				break;
			}

			break;

		}
	}

	/**
	 * Unlike setAnimation, this adds no offset for facing right, so every actor of the type gets
	 * the same frame.
	 */
	public static final void resetFrameForType( final int anim, final int _type )
	{
		for ( int i = 0; i < Actor.count; i++ )
		{
			final Actor a = Actor.pool[ i ];

			if ( _type == a.type )
			{
				a.frame = ResourceLoader.animFrames[ ResourceLoader.entityAnimStart[ _type ] + anim ];
				a.frameTimer = ResourceLoader.frameDuration[ a.frame ];
			}
		}
	}

	public static final boolean isOnGround( final Actor a )
	{
		// On ground means solid 1 pixel below the probe point but not at the point itself.
		return Actor.isBlocked( a, 0, 256 ) && !Actor.isBlocked( a, 0, 0 );
	}

	public static final void setAnimation( final Actor a, final int anim )
	{
		// Animations come in left/right pairs: facing right adds 1. That is why callers pass only
		// even numbers.
		a.frame = ResourceLoader.animFrames[ ResourceLoader.entityAnimStart[ a.type ] + anim + ( a.direction == 1 ? 1 : 0 ) ];
		a.frameTimer = ResourceLoader.frameDuration[ a.frame ];
	}

	public static final void computeBounds( final Actor a )
	{
		// get lowest point
		int dy = 0;
		// Moves the probe down one pixel at a time until the next pixel is solid, so dy is the
		// drop to the floor.
		while ( !isBlocked( a, 0, dy + 256 ) )
			dy += 256;

		// scan left and right along the floor to find its ends
		int left = 0;
		int right = 0;
		final int below = dy + ( TileMap.tileSize / 2 << 8 );
		final int above = dy - ( TileMap.tileSize / 2 << 8 );

		// Extends left, then right, one pixel at a time while the floor half a tile below stays
		// solid and the space half a tile above stays clear.
		while ( isBlocked( a, left, below ) && !isBlocked( a, left, above ) )
		{
			left -= 256;
		}

		while ( isBlocked( a, right, below ) && !isBlocked( a, right, above ) )
		{
			right += 256;
		}

		final int minX = left + a.x + ( TileMap.tileSize << 8 );
		final int maxX = right + a.x + ( TileMap.tileSize << 8 );

		// params becomes an x, y, width, height rectangle along the floor, with the entity box
		// height. Types 10 and 17 test the player against it with rectsOverlap.
		a.params[ 0 ] = minX;
		a.params[ 1 ] = a.y + dy;
		a.params[ 2 ] = maxX - minX;
		a.params[ 3 ] = ResourceLoader.entityBoxHeight[ a.type ] << 8;
	}

	public static final boolean shouldTurnAround( final Actor a )
	{
		// Half of the entity box's right edge, in position units, gives the look-ahead distance.
		final int wide = ( ResourceLoader.entityBoxX[ a.type ] + ResourceLoader.entityBoxWidth[ a.type ] << 8 ) / 2;

		// ledge
		final int ahead = wide * a.direction;
		if ( !Actor.isBlocked( a, ahead, 256 ) )
			return true;

		// wall
		if ( Actor.isBlocked( a, ahead, -256 ) )
			return true;

		// slope
		final int tileType = getTileType( a, a.moveSpeed * a.direction, 256 );
		// Tile kinds 2 to 11, one step ahead and 1 pixel down, count as slopes.
		if ( tileType >= 2 && tileType <= 11 )
			return true;

		return false;
	}


	public static final boolean isBlocked( final Actor a, final int offX, final int offY )
	{
		// Each of these queries first rewrites the shared px/py, so a probe value is valid only
		// until the next query.
		updateProbe( a );

		return TileMap.isSolid( px + offX, py + offY );
	}

	public static final int getTileType( final Actor a, final int offX, final int offY )
	{
		updateProbe( a );

		return TileMap.getTileKind( px + offX, py + offY );
	}

	public static final int getTileIndex( final Actor a, final int offX, final int offY )
	{
		updateProbe( a );

		// Shifting right by 8 gives pixels, and dividing by tileSize gives tile coordinates.
		return TileMap.tileAt( ( px + offX >> 8 ) / TileMap.tileSize, ( py + offY >> 8 ) / TileMap.tileSize );
	}

	public static int py = 0;
	public static int px = 0;

	/**
	 * The probe point is the bottom centre of the actor's entity box, in position units.
	 */
	public static final void updateProbe( final Actor a )
	{
		Actor.px = a.x
				+ ( ResourceLoader.entityBoxX[ a.type ] << 8 )
				+ ( ResourceLoader.entityBoxWidth[ a.type ] << 8 >> 1 );

		Actor.py = a.y
				+ ( ResourceLoader.entityBoxY[ a.type ] << 8 )
				+ ( ResourceLoader.entityBoxHeight[ a.type ] << 8 );
	}
}
