/*
 * Runs one puzzle level: it loads the map into a circular, doubly linked ring of GameObjects, lets
 * the player take spare parts from a parts box, place, rotate and flip them with collision checks,
 * then plays a timed preview and judges the result. startLevel must run before update or paint,
 * because it builds the ring, reads the map through loadLevel and enters the intro state. Every
 * frame, update dispatches on currentState and switches states only through setState, which also
 * sets the softkey icons that update later tests. paint draws the same states. Camera position,
 * progress, scores and unlocks are static fields shared with the rest of the program.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen
{
	/**
	 * State codes held in currentState. paint shows the effect markers only while currentState is
	 * below STATE_PREVIEW, so EDIT, PARTS_BOX and MOVE must keep the lowest values.
	 */
	private static final int	STATE_EDIT			= 1;

	private static final int	STATE_PARTS_BOX		= 2;

	private static final int	STATE_MOVE			= 3;

	private static final int	STATE_PREVIEW		= 4;

	private static final int	STATE_LEVEL_INTRO	= 5;

	private static final int	STATE_TUTORIAL		= 6;

	private static final int	STATE_ROUND_FAILED	= 7;

	private static final int	STATE_ROUND_PASSED	= 8;

	private static final int	STATE_NEW_RECORD	= 9;

	private static final int	STATE_TIME_OVER		= 10;

	private static final int	STATE_GAME_COMPLETE	= 11;

	private static final int	STATE_TUTORIAL_EDIT	= 13;

	private static final int	STATE_TUTORIAL_MOVE	= 15;

	private static final int	STATE_TUTORIAL_PREVIEW = 16;

	/**
	 * gameMode is only ever compared with this value; any other mode takes the non-classic
	 * branches, which set bonus bits and return to a menu.
	 */
	private static final int	GAME_CLASSIC		= 0;

	/**
	 * Copied from levelIndex after a classic level is passed, and set back to 0 by resetScores.
	 */
	public static int		currentLevel		= 0;

	/**
	 * Row index into levelData; the row's three entries start at levelIndex * 3.
	 */
	public static int		levelIndex			= 0;

	// Three entries per level: map resource, briefing text resource, preview time
	public static int[] levelData =
	{
			74, 39, 80, 75, 44, 60, 76, 48, 60, 77, 43, 60, 78, 48, 60, 86, 57, 60, 87, 48, 60, 81,
			47, 60, 112, 54, 100, 108, 55, 60, 96, 49, 100, 85, 37, 80, 88, 48, 210, 89, 56, 60, 107, 47, 60, 95, 37,
			120, 79, 42, 60, 91, 37, 60, 90, 37, 80, 93, 37, 100, 80, 43, 60, 82, 46, 80, 97, 37, 100, 83, 38, 60, 99,
			58, 100, 84, 53, 60, 92, 51, 70, 94, 41, 100, 106, 58, 80, 104, 52, 160, 105, 46, 100, 109, 45, 80, 143, 40,
			180, 111, 37, 110, 140, 58, 220, 101, 43, 90, 102, 43, 100, 113, 49, 280, 115, 48, 140, 103, 43, 100, 98,
			48, 80, 110, 43, 120, 114, 53, 100, 125, 49, 100, 126, 43, 100, 116, 51, 80, 117, 58, 100, 118, 49, 120,
			119, 48, 120, 128, 47, 100, 134, 43, 120, 135, 48, 120, 122, 39, 100, 123, 48, 130, 120, 44, 100, 130, 48,
			100, 127, 48, 160, 129, 41, 150, 121, 48, 170, 124, 39, 180, 133, 39, 160, 131, 48, 100, 132, 51, 160, 141,
			46, 340, 139, 39, 200, 136, 39, 240, 142, 43, 150, 137, 54, 60, 138, 45, 80, 144, 39, 160, 146, 40, 140,
			100, 37, 120, 149, 46, 160, 147, 48, 150, 150, 40, 280, 148, 47, 160, 151, 44, 280, 145, 39, 190, 152, 48,
			200, 153, 50, 220 };

	/**
	 * Holds one of the STATE_ codes and is written only by setState.
	 */
	private int currentState;

	public static int			gameMode;

	/**
	 * Bit 0 marks a new best rating, bit 1 a new track and bit 2 a new background; any nonzero
	 * value sends a passed round through STATE_NEW_RECORD before the level ends.
	 */
	private int newRecordFlags;

	/**
	 * Raised to currentLevel when a classic level is passed; it is never lowered here.
	 */
	public static int			unlockedLevels		= 0;

	/**
	 * Highest rating reached, at most 20; the new-record screen shows it as a letter, 'A' for 1.
	 */
	public static int			bestRating			= 0;

	/**
	 * Bitmask for non-classic levels at index 60 and above; level 60 sets bit 0, level 61 sets bit
	 * 1.
	 */
	public static int			bonusCompleted		= 0;

	/**
	 * Starts at 1 and is raised to rating + 1 when that does not exceed the number of tracks.
	 */
	public static int			unlockedTracks		= 1;

	public static int			unlockedBackgrounds	= 1;

	/**
	 * Counts classic levels passed, grouped by how many previews they needed: index 0 means one
	 * preview, and index 4 means five or more, because roundCount is capped at 5.
	 */
	public static int[]			scoreCounts			= new int[5];

	/**
	 * Clears progress unless Engine.keepScores is set, in which case nothing is touched.
	 */
	public static void resetScores()
	{
		if ( Engine.keepScores )
		{
			return;
		}

		currentLevel = 0;

		for ( int i = 0; i < scoreCounts.length; i++ )
		{
			scoreCounts[i] = 0;
		}
	}

	/**
	 * Unlocks everything: all 60 levels, the top rating of 20, and every background and track in
	 * Hud.
	 */
	public static void initLevelLimits()
	{
		unlockedLevels = 60;
		bestRating = 20;
		unlockedBackgrounds = Hud.backgrounds.length;
		unlockedTracks = Hud.tracks.length;
	}

	/**
	 * Size of the pause panel drawn by drawMenuPanel.
	 */
	private static final int PANEL_WIDTH	= 140;

	private static final int PANEL_HEIGHT	= 140;

	/**
	 * Milliseconds between flicker toggles of the rotate and flip hints in move mode.
	 */
	private static final int BLINK_PERIOD	= 400;

	/**
	 * Size of the fallback box drawn when a panel or banner image is missing.
	 */
	private static final int BOX_WIDTH		= 108;

	private static final int BOX_HEIGHT		= 96;

	/**
	 * Pixels the camera scrolls per frame while a direction key is held.
	 */
	private static final int SCROLL_STEP	= 16;

	/**
	 * Margin in pixels kept around the level, both by the clip in paint and by the camera limits.
	 */
	private static final int CAMERA_PADDING = 8;

	/**
	 * True only on the first level of the classic mode.
	 */
	public boolean			tutorialMode;

	/**
	 * Sentinel node of type -1. The ring is empty when its next points back to itself. Head
	 * objects are updated first and drawn last, so they end up on top.
	 */
	public GameObject		objectRing;

	/**
	 * Placed object that is highlighted in edit mode or being moved; it can be null in edit mode
	 * when no part is placed.
	 */
	private GameObject		selectedObject;

	/**
	 * Equals selectedObject while its current move position collides or leaves the allowed area,
	 * and is null otherwise.
	 */
	private GameObject		blockedObject;

	/**
	 * Drawn at the start position of each 0x60-flagged object during the tutorial.
	 */
	private Image			hintImage;

	private Image			backgroundImage;

	private Image			bannerImage;

	private Image			panelImage;

	private Image			targetImage;

	private Image			repairImage;

	/**
	 * Rotate hint, holding two flicker frames side by side; alternateImage replaces it for
	 * flippable objects at rotation 3.
	 */
	private Image			highlightImage;

	private Image			alternateImage;

	/**
	 * Uses animation 1 when the round judged all goals finished or time ran out, and animation 0
	 * otherwise; every use checks it for null.
	 */
	private AnimatedSprite	progressBar;

	/**
	 * Marker drawn above each visible 0x80-flagged object before the preview starts.
	 */
	private AnimatedSprite	effectSprite;

	/**
	 * Left and right arrows in the parts box; frame 1 is shown while that direction key is held.
	 */
	private AnimatedSprite	buttonPair;

	/**
	 * Provides the four corner images of the pause panel, selected as images 0 to 3.
	 */
	private AnimatedSprite	cornerFrame;

	/**
	 * Shows image 6 + roundCount - 1 on the round-passed panel.
	 */
	private AnimatedSprite	rankIndicator;

	private AnimatedSprite	continueButton;

	/**
	 * Rebuilt on entering STATE_EDIT (placed objects, flag 0x20) or STATE_PARTS_BOX (spare
	 * objects, flag 0x10 or 0x40).
	 */
	private GameObject[]	selectableObjects;

	private int selectedIndex;

	/**
	 * Extra outline offset from 0 to 4, advanced once per painted frame so the highlight box
	 * pulses.
	 */
	private int highlightPulse;

	private long lastBlinkTime;

	private boolean flickerState;

	/**
	 * Update frames left in the preview; it starts at levelLimit and the round ends once it goes
	 * below zero.
	 */
	private int phaseTimer;

	/**
	 * Preview length, taken from the third entry of the level's levelData row.
	 */
	private int levelLimit;

	/**
	 * The rank image on the round-passed panel is drawn only after this time, one second after the
	 * state is entered.
	 */
	private long nextPromptTime;

	/**
	 * Level size in pixels, read from the map; object coordinates use 8 fractional bits, so x >> 8
	 * is the pixel column.
	 */
	public int				levelWidth;

	public int				levelHeight;

	/**
	 * Set the first time a preview runs out. It is true when every 0x80-flagged object passed the
	 * check. While it stays true, later previews go straight to STATE_TIME_OVER.
	 */
	private boolean allFinished;

	/**
	 * Set when a classic level below index 60 is passed, so onLevelFinished loads the next level.
	 */
	private boolean hasLevelTarget;

	/**
	 * While true, update does nothing but run the pause menu, and paint draws the panel on top.
	 */
	public static boolean pauseMenuOpen;

	/**
	 * Rows 0 to 4 of the pause list; 80, 81 and 82 select the two confirmation pages and the level
	 * info page.
	 */
	private int menuCursor;

	/**
	 * Softkey icons from before the pause, restored when the player resumes.
	 */
	private int savedLeftIcon;

	private int savedRightIcon;

	/**
	 * Text wrapped to 116 pixels, shared by the intro, tutorial, completion and pause info pages.
	 */
	private String[]		messageLines;

	private String			statusText;

	/**
	 * Level pixel shown at the top-left of the play area. A negative value centres a level that is
	 * smaller than the screen.
	 */
	public static int cameraX;

	public static int cameraY;

	/**
	 * True when the level does not fit on that axis. Only then can the camera scroll, and update
	 * keeps it within 8 pixels of the level edges.
	 */
	public static boolean cameraClampedX;

	public static boolean cameraClampedY;

	private boolean			showHint;

	/**
	 * Position of the walk done by resetIterator and nextIteratedObject.
	 */
	private GameObject		iterCursor;

	/**
	 * Number of previews run on this level, from 1 to 5. It is increased each time
	 * STATE_ROUND_FAILED is entered, so it is at least 1 once a round can pass.
	 */
	private int roundCount;

	/**
	 * Images and sprites come from loadImages, and the object ring from startLevel; both must run
	 * before update or paint.
	 */
	public LevelScreen()
	{
		flickerState = false;
		highlightPulse = 0;
	}

	/**
	 * update and paint use effectSprite, buttonPair, cornerFrame and rankIndicator without null
	 * checks, so this must have run first. The panel and banner images have drawn fallbacks when
	 * null.
	 */
	public final void loadImages()
	{
		targetImage = ResourceLoader.loadImage( 281 );
		repairImage = ResourceLoader.loadImage( 282 );
		highlightImage = ResourceLoader.loadImage( 283 );
		alternateImage = ResourceLoader.loadImage( 284 );
		ResourceLoader.loadImage( 285 );
		cornerFrame = new AnimatedSprite( 302, 213 );
		buttonPair = new AnimatedSprite( 279, 206 );
		effectSprite = new AnimatedSprite( 280, 207 );
		effectSprite.setAnimation( 0 );
		hintImage = ResourceLoader.loadImage( 277 );
		backgroundImage = ResourceLoader.loadImage( 278 );
		panelImage = ResourceLoader.loadImage( 294 );
		rankIndicator = new AnimatedSprite( 300, 211 );
		continueButton = new AnimatedSprite( 301, 212 );
		progressBar = new AnimatedSprite( 297, 208 );
		bannerImage = ResourceLoader.loadImage( 290 );
		Engine.setBackground( Hud.getBackground() );
	}

	/**
	 * Builds a new level from levelData[levelIndex * 3] and enters the intro. It also resets the
	 * per-level round count, record flags, judgement and pause state.
	 */
	public final void startLevel()
	{
		selectedObject = null;
		// A fresh sentinel drops the old ring, so callers that replace a level call clearObjects
		// first; onLevelFinished does this.
		objectRing = new GameObject( -1 );
		objectRing.prev = objectRing.next = objectRing;
		// Collections around loading free the previous level's memory before the map's sprites are
		// loaded, and free the loader's buffers afterwards.
		System.gc();
		loadLevel( levelData[ levelIndex * 3 ] );
		System.gc();
		levelLimit = levelData[ levelIndex * 3 + 2 ];
		roundCount = 0;
		newRecordFlags = 0;
		hasLevelTarget = false;
		allFinished = false;
		pauseMenuOpen = false;

		if ( ( gameMode == GAME_CLASSIC ) && ( levelIndex == 0 ) )
		{
			tutorialMode = true;
		}
		else
		{
			tutorialMode = false;
		}

		Engine.resetInput();
		Engine.setFullRedraw( true );
		setState( STATE_LEVEL_INTRO );
	}

	/**
	 * Returns the level to its pre-preview layout after a failed round. Objects of the listed
	 * types are disposed. All others get back their start position, last position and start link,
	 * and lose flag 0x10.
	 */
	private void resetObjectStates()
	{
		for ( GameObject obj = objectRing.next; obj != objectRing; obj = obj.next )
		{
			switch ( obj.type )
			{
			case 30:
			case 31:
			case 35:
			case 43:
			case 50:
			case 98:
			case 99:
				// The loop reads obj.next after dispose, so this relies on that field still being
				// readable afterwards.
				obj.dispose();
				break;

			default:
				obj.lastX = obj.x = obj.startX;
				obj.lastY = obj.y = obj.startY;
				obj.link = obj.startLink;
				obj.flags &= ~0x10;
				break;
			}
		}

		// Modes are reset in a second pass, so every object already has its start position and
		// link when setMode(0) runs on any of them.
		for ( GameObject obj = objectRing.next; obj != objectRing; obj = obj.next )
		{
			switch ( obj.type )
			{
			case 30:
			case 31:
			case 35:
			case 43:
			case 50:
			case 98:
			case 99:
				break;

			default:
				obj.setMode( ( byte ) 0 );
				break;
			}
		}

		Engine.resetInput();
		Engine.setFullRedraw( true );
	}

	/**
	 * Inserts obj just before the sentinel, at the tail, so it is updated last and drawn first.
	 */
	public final void appendObject( GameObject obj )
	{
		obj.prev = objectRing.prev;
		obj.next = objectRing;
		obj.prev.next = obj;
		obj.next.prev = obj;
	}

	/**
	 * Inserts obj right after the sentinel, at the head, so it is updated first and drawn on top.
	 */
	public final void prependObject( GameObject obj )
	{
		obj.prev = objectRing;
		obj.next = objectRing.next;
		obj.prev.next = obj;
		obj.next.prev = obj;
	}

	/**
	 * Disposes every object and then makes the ring empty again; the sentinel itself is kept.
	 */
	public final void clearObjects()
	{
		for ( GameObject obj = objectRing.next; obj != objectRing; obj = obj.next )
		{
			obj.dispose();
		}

		objectRing.prev = objectRing.next = objectRing;
	}

	/**
	 * Map format: width, height and object count as shorts. Each object then has an int type,
	 * short x and y, a byte orientation, int flags, a short link index, a short parameter count
	 * and that many parameter bytes.
	 */
	private void loadLevel( final int mapId )
	{
		try
		{
			final ResourceLoader resLoad = new ResourceLoader( mapId );
			levelWidth = resLoad.readShort();
			levelHeight = resLoad.readShort();
			short objCount = resLoad.readShort();

			for ( int i = 0; i < objCount; i++ )
			{
				final int objType = resLoad.readInt();
				final short posX = resLoad.readShort();
				final short posY = resLoad.readShort();
				final byte orientation = resLoad.readByte();
				final int flags = resLoad.readInt();
				final short linkIndex = resLoad.readShort();
				// The parameter bytes are read even for skipped types, so the stream stays aligned
				// on the next record.
				final short paramCount = resLoad.readShort();
				byte[] params = null;

				if ( paramCount != 0 )
				{
					params = new byte[paramCount];
					resLoad.readFully( params );
				}

				// Types 51 and above are read but never added to the ring, so link indices count
				// only the objects that are kept.
				if ( objType < 51 )
				{
					SpriteAsset.entries[objType].load();

					// some objects need helper types to be loaded as well
					switch ( objType )
					{
					case 14:
					case 33:
					case 34:
					case 41:
						SpriteAsset.entries[30].load();
						break;

					case 32:
					case 37:
						SpriteAsset.entries[35].load();
						break;

					case 40:
						SpriteAsset.entries[30].load();
						SpriteAsset.entries[31].load();
						SpriteAsset.entries[43].load();
						break;

					default:
						break;
					}

					GameObject obj = new GameObject( objType );
					// Pixel positions are stored with 8 fractional bits; a map x of 40 becomes
					// 10240.
					obj.x = posX << 8;
					obj.y = posY << 8;
					obj.flags = flags;
					obj.params = params;
					obj.orientation = orientation;
					obj.linkIndex = ( byte ) linkIndex;
					appendObject( obj );
				}
			}

			// resolve link indices into object references
			for ( GameObject obj = objectRing.next; obj != objectRing; obj = obj.next )
			{
				// -1 means no link. Otherwise the index counts from the first object in the ring,
				// so 2 links to the third one. The index is counted down to 0 as it is resolved,
				// so it is consumed here.
				if ( obj.linkIndex != -1 )
				{
					GameObject link = objectRing.next;

					while ( obj.linkIndex != 0 )
					{
						link = link.next;
						obj.linkIndex--;
					}
					obj.link = link;
				}
			}

			// The resolved positions and links become the start state that resetObjectStates
			// restores.
			for ( GameObject obj = objectRing.next; obj != objectRing; obj = obj.next )
			{
				obj.startX = obj.x;
				obj.startY = obj.y;
				obj.startLink = obj.link;
				obj.setMode( ( byte ) 0 );
			}
		}
		catch ( Exception e )
		{}
		// Scrolling is allowed when the level plus its two 8-pixel margins is at least as wide as
		// the screen. Otherwise the level is centred: a 120-pixel level on a 176-pixel screen
		// gives cameraX = -28.
		if ( Engine.screenWidth <= levelWidth + 16 )
		{
			cameraClampedX = true;
			cameraX = -8;
		}
		else
		{
			cameraClampedX = false;
			cameraX = ( -( ( Engine.screenWidth - levelWidth ) >> 1 ) );
		}
		// The vertical test uses the screen height minus the HUD bar, because the bar covers the
		// bottom of the screen.
		if ( ( Engine.screenHeight - Hud.barHeight ) <= ( levelHeight + 16 ) )
		{
			cameraClampedY = true;
			cameraY = -8;
			return;
		}
		cameraClampedY = false;
		cameraY = -( ( Engine.screenHeight - Hud.barHeight - levelHeight ) >> 1 );
	}

	/**
	 * Starts a walk over the visible objects; call this before the first nextIteratedObject.
	 */
	public final void resetIterator()
	{
		this.iterCursor = objectRing;
	}

	/**
	 * Returns the next object without flag 0x10 or 0x40, or null at the end of the ring. A call
	 * after null starts again from the head, because the cursor rests on the sentinel.
	 */
	public final GameObject nextIteratedObject()
	{
		do
		{
			this.iterCursor = this.iterCursor.next;
		} while ( ( iterCursor.flags & 0x50 ) != 0 && this.iterCursor != this.objectRing );

		GameObject result;
		if ( this.iterCursor != this.objectRing )
		{
			result = this.iterCursor;
		}
		else
		{
			result = null;
		}

		return result;
	}

	/**
	 * Same skip rule as nextIteratedObject, but it starts after op and leaves the shared cursor
	 * alone.
	 */
	public final GameObject nextObjectAfter( GameObject op )
	{
		for ( ;; )
		{
			op = op.next;
			if ( ( op.flags & 0x50 ) == 0 || op == this.objectRing )
			{
				break;
			}
		}

		GameObject res;
		if ( op != this.objectRing )
		{
			res = op;
		}
		else
		{
			res = null;
		}
		return res;
	}

	/**
	 * Clears both softkey icons and the hint first, so each case sets only what its screen shows.
	 * A right icon of 2 is what lets update open the pause menu.
	 */
	private void setState( int newState )
	{
		Hud.rightIcon = -1;
		Hud.leftIcon = -1;
		showHint = false;
		currentState = newState;

		switch ( newState )
		{
		case STATE_EDIT:
		{
			Hud.rightIcon = 2;
			// With nothing placed there is nothing to cycle through, so only the pause softkey is
			// shown.
			if ( selectedObject == null )
			{
				return;
			}
			Hud.leftIcon = 0;

			int availCount = 0;

			for ( GameObject op = objectRing.next; op != objectRing; op = op.next )
			{
				if ( ( op.flags & 0x20 ) != 0 )
				{
					availCount++;
				}
			}

			selectableObjects = new GameObject[availCount];
			int fillIndex = 0;

			for ( GameObject op = objectRing.next; op != objectRing; op = op.next )
			{
				if ( ( op.flags & 0x20 ) != 0 )
				{
					selectableObjects[fillIndex++] = op;
				}
			}
			selectedIndex = 0;

			// This search has no bound, so selectedObject must carry flag 0x20 whenever this state
			// is entered with a selection.
			for ( ;; )
			{
				if ( selectableObjects[selectedIndex] == selectedObject )
				{
					break;
				}
				selectedIndex++;
			}
			break;
		}

		// The parts box lists the spare objects (0x10 or 0x40) and clears any rotation or flip on them
		// before they are offered.
		case STATE_PARTS_BOX:
		{
			selectedIndex = 0;
			int availCount = 0;

			for ( GameObject op = objectRing.next; op != objectRing; op = op.next )
			{
				if ( ( op.flags & 0x50 ) != 0 )
				{
					availCount++;
				}
			}

			selectableObjects = new GameObject[availCount];
			int fillIndex = 0;

			for ( GameObject op = objectRing.next; op != objectRing; op = op.next )
			{
				if ( ( op.flags & 0x50 ) != 0 )
				{
					// Objects with any of bits 0 to 2 (rotate or flip abilities) go back to
					// variant 0 with no rotation or orientation; type 50 only has its variant
					// reset.
					if ( ( op.flags & 7 ) != 0 )
					{
						op.setVariant( 0 );
						op.rotation = 0;
						op.orientation = 0;
					}
					else if ( op.type == 50 )
					{
						op.setVariant( 0 );
					}

					op.setMode( ( byte ) 0 );
					selectableObjects[fillIndex++] = op;
				}
			}
			Hud.leftIcon = 0;
			Hud.rightIcon = 2;
			return;
		}

		case STATE_MOVE:
			// Type 50 shows variant 1 while it is being moved.
			if ( selectedObject.type == 50 )
			{
				selectedObject.setVariant( 1 );
			}

			lastBlinkTime = Engine.currentTime();
			Hud.leftIcon = 0;
			Hud.rightIcon = 2;
			return;

		case STATE_PREVIEW:
			// Starts every non-spare object in mode 1 for the run; the timer counts the run in
			// update frames.
			for ( GameObject op = objectRing.next; op != objectRing; op = op.next )
			{
				if ( ( op.flags & 0x50 ) == 0 )
				{
					op.setMode( ( byte ) 1 );
				}
			}
			phaseTimer = levelLimit;
			Hud.leftIcon = 0;
			Hud.rightIcon = 2;
			return;

		case STATE_LEVEL_INTRO:
			// The briefing text id is the second entry of the level's levelData row.
			messageLines = Engine.wrapText( ResourceLoader.loadString( levelData[levelIndex * 3 + 1] ), 116 );

			showHint = true;
			Hud.leftIcon = 0;
			return;

		case STATE_TUTORIAL:
			messageLines = Engine.wrapText( ResourceLoader.loadString( 61 ), 116 );

			showHint = true;
			return;

		case STATE_ROUND_FAILED:
			// allFinished selects the status text and the bar animation. The counter stops at 5,
			// so scoreCounts is always indexed 0 to 4.
			if ( allFinished )
			{
				if ( progressBar != null )
					progressBar.setAnimation( 1 );
				statusText = Engine.getText( 68 );
			}
			else
			{
				if ( progressBar != null )
					progressBar.setAnimation( 0 );
				statusText = Engine.getText( 18 );
			}

			if ( roundCount < 5 )
			{
				roundCount++;
			}

			Hud.leftIcon = 0;
			return;

		case STATE_ROUND_PASSED:
			// Weights are 3 for a first-preview pass, 2 for two to four previews and 0 for five or
			// more, and the rating is score / 6. Example: counts {3, 2, 0, 0, 1} give 9 + 4 = 13,
			// so the rating is 2.
			if ( gameMode == GAME_CLASSIC )
			{
				scoreCounts[roundCount - 1]++;
				int score = 0;

				for ( int i = 0; i < 5; i++ )
				{
					switch ( i )
					{
					case 0:
						score += scoreCounts[i] * 3;
						break;

					case 1:
					case 2:
					case 3:
						score += scoreCounts[i] * 2;
						break;

					case 4:
						score += scoreCounts[i] * 0;
						break;

					default:
						break;
					}
				}
				int rating = score / 6;

				if ( ( rating > bestRating ) && ( rating <= 20 ) )
				{
					bestRating = rating;
					newRecordFlags |= ( 1 << 0 );
				}
				// The unlock limit is one above the rating: rating 2 unlocks up to 3 tracks and 3
				// backgrounds, if that many exist.
				rating++;

				if ( ( rating > unlockedTracks ) && ( rating <= Hud.tracks.length ) )
				{
					unlockedTracks = rating;
					newRecordFlags |= ( 1 << 1 );
				}

				if ( ( rating > unlockedBackgrounds ) && ( rating <= Hud.backgrounds.length ) )
				{
					unlockedBackgrounds = rating;
					newRecordFlags |= ( 1 << 2 );
				}
				// Only the classic mode advances levelIndex. In the other mode hasLevelTarget
				// stays false, so onLevelFinished returns to the menu.
				levelIndex++;

				// In classic mode there are 60 levels. Reaching index 60 updates currentLevel but sets
				// no next-level target.
				if ( levelIndex <= 60 )
				{
					currentLevel = levelIndex;

					if ( unlockedLevels < currentLevel )
					{
						unlockedLevels = currentLevel;
					}

					if ( levelIndex < 60 )
					{
						hasLevelTarget = true;
					}
				}
			}
			else if ( levelIndex >= 60 )
			{
				bonusCompleted |= ( 1 << ( levelIndex - 60 ) );
			}
			Engine.playSound( 1 );
			Engine.playSound( 2 );
			// roundCount is at least 1 here, because every pass goes through STATE_ROUND_FAILED
			// first.
			rankIndicator.selectImage( 6 + roundCount - 1 );

			if ( continueButton != null )
				continueButton.setAnimation( roundCount - 1 );
			nextPromptTime = Engine.currentTime() + 1000L;
			showHint = true;
			Hud.leftIcon = 0;
			return;

		case STATE_NEW_RECORD:
			showHint = true;
			Hud.leftIcon = 0;
			return;

		case STATE_TIME_OVER:
			// The right icon is 4, not 2, so the 0x40 key is not taken by the pause check in
			// update; STATE_TIME_OVER uses it to go to the round-passed screen.
			if ( progressBar != null )
				progressBar.setAnimation( 1 );
			statusText = Engine.getText( 31 );
			Hud.leftIcon = 0;
			Hud.rightIcon = 4;
			return;

		case STATE_GAME_COMPLETE:
			messageLines = Engine.wrapText( ResourceLoader.loadString( 7 ), 116 );

			showHint = true;
			Hud.leftIcon = 0;
			break;

		case STATE_TUTORIAL_EDIT:
			messageLines = Engine.wrapText( ResourceLoader.loadString( 62 ), 116 );

			showHint = true;
			Hud.leftIcon = 0;
			return;

		case STATE_TUTORIAL_MOVE:
			messageLines = Engine.wrapText( ResourceLoader.loadString( 64 ), 116 );

			showHint = true;
			Hud.leftIcon = 0;
			return;

		case STATE_TUTORIAL_PREVIEW:
			messageLines = Engine.wrapText( ResourceLoader.loadString( 63 ), 116 );

			showHint = true;
			return;

		default:
			break;
		}
	}

	/**
	 * Scrolls only the axes where the level is larger than the view. Left is tested before right
	 * and up before down, so only one direction per axis moves. update applies the limits
	 * afterwards.
	 */
	private static void applyCameraInput()
	{
		if ( cameraClampedX )
		{
			if ( ( Engine.keysHeld & 1 ) != 0 )
			{
				cameraX -= SCROLL_STEP;
			}
			else if ( ( Engine.keysHeld & 2 ) != 0 )
			{
				cameraX += SCROLL_STEP;
			}
		}

		if ( cameraClampedY )
		{
			if ( ( Engine.keysHeld & 4 ) != 0 )
			{
				cameraY -= SCROLL_STEP;
				return;
			}
			if ( ( Engine.keysHeld & 8 ) != 0 )
			{
				cameraY += SCROLL_STEP;
			}
		}
	}

	/**
	 * Handles one frame of the pause menu. Up and down wrap around rows 0 to 4 only while the list
	 * itself is shown.
	 */
	private void handlePauseMenu()
	{
		// cursor values 80 and above are confirmation / info pages
		if ( menuCursor < 80 )
		{
			if ( ( Engine.keysPressed & 4 ) != 0 )
			{
				menuCursor--;
				if ( menuCursor < 0 )
				{
					menuCursor = 4;
				}
			}
			else if ( ( Engine.keysPressed & 8 ) != 0 )
			{
				menuCursor++;
				if ( menuCursor > 4 )
				{
					menuCursor = 0;
				}
			}
		}

		// The 0x30 keys confirm: row 0 resumes, row 1 toggles sound, and rows 2 to 4 open a text
		// page. On a confirmation page, confirm leaves to another screen; on the info page it
		// returns to the list.
		if ( ( Engine.keysPressed & 0x30 ) != 0 )
		{
			Hud.leftIcon = 0;
			Hud.rightIcon = -1;

			switch ( menuCursor )
			{
			case 0:
				// Restores the icons saved when pausing, so the state's softkeys and pause ability
				// come back.
				Hud.leftIcon = savedLeftIcon;
				Hud.rightIcon = savedRightIcon;
				Hud.setSoftkeys( Hud.softkeys );
				pauseMenuOpen = false;
				return;

			case 1:
				Engine.setSound( !Engine.soundOn );
				Engine.playSound( 1 );
				return;

			case 2:
				messageLines = Engine.wrapText( new StringBuffer().append( ResourceLoader.loadString( 21 ) ).append( Engine.getText( 70 ) )
						.append( "\n\n" ).append( ResourceLoader.loadString( levelData[levelIndex * 3 + 1] ) ).toString(), 116 );

				menuCursor = 82;
				return;

			case 3:
				messageLines = Engine.wrapText( ResourceLoader.loadString( 66 ) + "\n\n" + ResourceLoader.loadString( 8 ), 116 );
				Hud.rightIcon = 4;
				menuCursor = 80;
				return;

			case 4:
				messageLines = Engine.wrapText( ResourceLoader.loadString( 66 ) + "\n\n" + ResourceLoader.loadString( 30 ), 116 );

				Hud.rightIcon = 4;
				menuCursor = 81;
				return;

			case 80:
				Hud.setSoftkeys( Hud.softkeys );
				Engine.screen = 1;
				Engine.menuPage = 7;
				return;

			case 81:
				Engine.screen = 4;
				return;

			case 82:
				menuCursor = 2;
				break;

			default:
				break;
			}
			return;
		}

		// The 0x40 key on a confirmation page returns to the row that opened it; on list rows it
		// does nothing.
		if ( ( Engine.keysPressed & 0x40 ) != 0 )
		{
			Hud.leftIcon = 0;
			Hud.rightIcon = -1;

			switch ( menuCursor )
			{
			case 80:
				menuCursor = 3;
				return;

			case 81:
				menuCursor = 4;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Restarts with the next level when one is set. Otherwise the classic mode shows the
	 * completion screen, and the other mode goes to menu page 15.
	 */
	private void onLevelFinished()
	{
		if ( hasLevelTarget )
		{
			clearObjects();
			startLevel();
		}
		else if ( gameMode == GAME_CLASSIC )
		{
			setState( STATE_GAME_COMPLETE );
		}
		else
		{
			Engine.screen = 1;
			Engine.menuPage = 15;
		}
	}

	/**
	 * Handles one frame of game logic. Pausing returns early, so while the menu is open objects
	 * are not updated and the camera is not clamped or offset.
	 */
	public final void update()
	{
		// Only states that show right icon 2 can be paused; the pause itself sets that icon to -1,
		// so it cannot open twice.
		if ( Hud.rightIcon == 2 )
		{
			if ( ( Engine.keysPressed & 0x40 ) != 0 )
			{
				Engine.resetInput();
				Engine.stopSound();
				pauseMenuOpen = true;
				menuCursor = 0;
				savedLeftIcon = Hud.leftIcon;
				savedRightIcon = Hud.rightIcon;
				Hud.leftIcon = 0;
				Hud.rightIcon = -1;
			}
		}

		if ( pauseMenuOpen )
		{
			handlePauseMenu();

			return;
		}

		if ( ( showHint ) && ( Hud.messagePanel != null ) )
		{
			Hud.messagePanel.update();
		}

		effectSprite.update();

		switch ( currentState )
		{
		case STATE_EDIT:
			applyCameraInput();

			// 0x100 opens the parts box and 0x80 starts the preview. 0x600 and 0x2800 cycle
			// through the placed parts, and 0x30 picks up the selected one.
			if ( ( Engine.keysPressed & 0x100 ) != 0 )
			{
				setState( STATE_PARTS_BOX );
			}
			else
			{
				if ( ( Engine.keysPressed & 0x80 ) != 0 )
				{
					setState( STATE_PREVIEW );
					break;
				}

				if ( selectedObject != null )
				{
					boolean selectionChanged = false;

					if ( ( Engine.keysPressed & 0x600 ) != 0 )
					{
						selectedIndex--;

						if ( selectedIndex < 0 )
						{
							selectedIndex = selectableObjects.length - 1;
						}

						selectionChanged = true;
					}
					else if ( ( Engine.keysPressed & 0x2800 ) != 0 )
					{
						selectedIndex++;

						if ( selectedIndex == selectableObjects.length )
						{
							selectedIndex = 0;
						}
						selectionChanged = true;
					}
					else if ( ( Engine.keysPressed & 0x30 ) != 0 )
					{
						setState( STATE_MOVE );
					}

					if ( selectionChanged )
					{
						selectedObject = selectableObjects[selectedIndex];
						// When the level scrolls, the camera centres on the new selection, and the
						// limits at the end of update keep it in range.
						if ( cameraClampedX )
							cameraX = ( selectedObject.x >> 8 ) - ( Engine.screenWidth >> 1 );

						if ( cameraClampedY )
							cameraY = ( selectedObject.y >> 8 ) - ( Engine.screenHeight >> 1 );

					}
				}
			}

			break;

		case STATE_PARTS_BOX:
			// These tests use ==, so the selection moves only when that direction is the only key
			// pressed.
			if ( ( Engine.keysPressed == 1 ) && ( selectedIndex > 0 ) )
			{
				selectedIndex--;
			}
			else if ( ( Engine.keysPressed == 2 ) && ( selectedIndex < ( selectableObjects.length - 1 ) ) )
			{
				selectedIndex++;
			}
			else if ( ( Engine.keysPressed & 0x30 ) != 0 )
			{
				if ( selectableObjects.length == 0 )
				{
					setState( STATE_EDIT );
					break;
				}

				selectedObject = selectableObjects[selectedIndex];
				// The part is placed at the view centre snapped down to 8 pixels: cameraX 37 on a
				// 176-pixel screen gives 125, which becomes 120. A negative centre rounds toward
				// zero, because % keeps the sign.
				int centX = cameraX + ( Engine.screenWidth >> 1 );
				int centY = cameraY + ( Engine.screenHeight >> 1 );

				// snap the new position to the 8 pixel grid
				centX -= ( centX % 8 );
				centY -= ( centY % 8 );

				selectedObject.x = centX << 8;
				selectedObject.y = centY << 8;
				// Moving the part from flag 0x40 to 0x20 makes it a visible, placed object that
				// STATE_EDIT can select.
				selectedObject.flags &= ~0x40;
				selectedObject.flags |= 0x20;

				if ( tutorialMode )
				{
					setState( STATE_TUTORIAL_EDIT );
				}
				else
				{
					setState( STATE_MOVE );
				}
			}
			else
			{
				if ( Engine.keysPressed == 256 )
				{
					setState( STATE_EDIT );
				}
			}

			break;

		case STATE_MOVE:
			// This key alone returns the part to the box. Selection then falls to the first placed
			// object left, or null if none remains.
			if ( Engine.keysPressed == 2048 )
			{
				blockedObject = null;
				selectedObject.flags &= ~0x20;
				selectedObject.flags |= 0x40;
				selectedObject = null;

				for ( GameObject op = objectRing.next; ( op != objectRing ) && ( selectedObject == null ); op = op.next )
				{
					if ( ( op.flags & 0x20 ) != 0 )
					{
						selectedObject = op;
					}
				}
				setState( STATE_EDIT );
			}
			else if ( Engine.keysPressed == 512 )
			{
				if ( ( selectedObject.flags & 2 ) != 0 )
				{
					selectedObject.rotate();
				}
			}
			else if ( Engine.keysPressed == 1024 )
			{
				if ( ( selectedObject.flags & 5 ) != 0 )
				{
					selectedObject.flip();
				}
			}
			else
			{
				// Each frame a direction is held moves the part 8 pixels (2048 in fixed point).
				// The test keeps its edges inside the level after the step: the left edge at 2048
				// may still move to 0.
				if ( ( Engine.keysHeld & 1 ) != 0 )
				{
					if ( ( selectedObject.x - selectedObject.halfWidth ) >= 2048 )
					{
						selectedObject.x -= 2048;
					}
				}
				else if ( ( Engine.keysHeld & 2 ) != 0 )
				{
					if ( ( selectedObject.x + selectedObject.halfWidth ) <= ( ( levelWidth - 8 ) << 8 ) )
					{
						selectedObject.x += 2048;
					}
				}
				else if ( ( Engine.keysHeld & 4 ) != 0 )
				{
					if ( ( selectedObject.y - selectedObject.halfHeight ) >= 2048 )
					{
						selectedObject.y -= 2048;
					}
				}
				else if ( ( Engine.keysHeld & 8 ) != 0 && ( selectedObject.y + selectedObject.halfHeight ) <= ( ( levelHeight - 8 ) << 8 ) )
				{
					selectedObject.y += 2048;
				}

				// For type 1 the parts are updated first, and the collision test below checks
				// partA and partB instead of the object itself.
				if ( selectedObject.type == 1 )
				{
					selectedObject.updateParts();
				}
				blockedObject = null;
				boolean hasCollision = false;
				// Checks every visible object except the part itself and objects without a shape.
				Engine.levelScreen.resetIterator();

				GameObject op;
				while ( ( op = Engine.levelScreen.nextIteratedObject() ) != null )
				{
					if ( selectedObject == op )
					{
						continue;
					}

					if ( op.shape == null )
					{
						continue;
					}

					if ( selectedObject.type == 1 )
					{
						if ( ( op != selectedObject.partA ) && ( op != selectedObject.partB ) )
						{
							if ( ( selectedObject.partA.collides( op ) ) || ( selectedObject.partB.collides( op ) ) )
							{
								hasCollision = true;
							}
						}
					}
					else if ( selectedObject.collides( op ) )
					{
						hasCollision = true;
					}
				}

				// Being outside the level also counts as blocked.
				if ( ( selectedObject.x - selectedObject.halfWidth ) < 0 )
				{
					hasCollision = true;
				}
				else if ( ( selectedObject.x + selectedObject.halfWidth ) > ( levelWidth << 8 ) )
				{
					hasCollision = true;
				}
				else if ( ( selectedObject.y - selectedObject.halfHeight ) < 0 )
				{
					hasCollision = true;
				}
				else if ( ( selectedObject.y + selectedObject.halfHeight ) > ( levelHeight << 8 ) )
				{
					hasCollision = true;
				}

				// in the tutorial the object may only be moved close to its start position
				if ( tutorialMode
						&& ( ( Math.abs( selectedObject.x - selectedObject.startX ) > 1024 ) || ( Math.abs( selectedObject.y - selectedObject.startY ) > 1024 ) ) )
				{
					hasCollision = true;
				}

				// A blocked position is kept but cannot be confirmed. Clearing leftIcon hides
				// the confirm softkey until the object is free again.
				if ( hasCollision == true )
				{
					blockedObject = selectedObject;
					Hud.leftIcon = -1;
				}
				else
				{
					// In the tutorial, reaching a free position advances on its own. Elsewhere,
					// confirm commits the spot as the part's start and last position, so
					// resetObjectStates brings it back here after a failed round.
					if ( tutorialMode )
					{
						setState( STATE_TUTORIAL_MOVE );

					}
					else if ( ( Engine.keysPressed & 0x30 ) != 0 )
					{
						selectedObject.startX = selectedObject.lastX = selectedObject.x;
						selectedObject.startY = selectedObject.lastY = selectedObject.y;
						setState( STATE_EDIT );
					}
					Hud.leftIcon = 0;
				}
			}

			if ( selectedObject != null )
			{
				if ( cameraClampedX )
					cameraX = ( selectedObject.x >> 8 ) - ( Engine.screenWidth >> 1 );

				if ( cameraClampedY )
					cameraY = ( selectedObject.y >> 8 ) - ( Engine.screenHeight >> 1 );

			}
			break;

		case STATE_PREVIEW:
			applyCameraInput();

			// Confirm sets the timer to 0, so the decrement below ends the preview in this frame.
			// Otherwise the preview lasts levelLimit + 1 update frames.
			if ( ( Engine.keysPressed & 0x30 ) != 0 )
			{
				phaseTimer = 0;
			}
			phaseTimer--;

			if ( phaseTimer < 0 )
			{
				if ( allFinished == false )
				{
					allFinished = true;
					// An 0x80-flagged object fails the check when it neither has status 2 nor flag
					// 0x10. A type 38 object also fails while it still holds a link.
					for ( GameObject op = objectRing.next; op != objectRing; op = op.next )
					{
						if ( ( op.flags & 0x80 ) != 0 )
						{
							if ( op.status != 2 && ( op.flags & 0x10 ) == 0 )
							{
								allFinished = false;
							}
							else if ( op.type == 38 && op.link != null )
							{
								allFinished = false;
							}
						}
					}

					setState( STATE_ROUND_FAILED );
				}
				else
				{
					setState( STATE_TIME_OVER );
				}
			}
			break;

		case STATE_LEVEL_INTRO:
			if ( ( Engine.keysPressed & 0x30 ) != 0 )
			{
				if ( tutorialMode )
				{
					setState( STATE_TUTORIAL );
				}
				else
				{
					setState( STATE_EDIT );
				}
			}
			break;

		case STATE_TUTORIAL:
			if ( ( Engine.keysPressed & 0x100 ) != 0 )
			{
				setState( STATE_PARTS_BOX );
			}

			break;

		case STATE_ROUND_FAILED:
			applyCameraInput();

			if ( progressBar != null )
				progressBar.update();

			if ( ( Engine.keysPressed & 0x30 ) != 0 )
			{
				// A finished round moves on to STATE_TIME_OVER. A failed one restores the layout
				// and returns to editing.
				if ( allFinished )
				{
					setState( STATE_TIME_OVER );
				}
				else
				{
					resetObjectStates();
					setState( STATE_EDIT );
				}
			}
			break;

		case STATE_ROUND_PASSED:
			if ( continueButton != null )
				continueButton.update();

			if ( ( Engine.keysPressed & 0x30 ) != 0 )
			{
				if ( newRecordFlags != 0 )
				{
					setState( STATE_NEW_RECORD );
				}
				else
				{
					onLevelFinished();
				}
			}

			break;

		case STATE_NEW_RECORD:
			if ( ( Engine.keysPressed & 0x30 ) != 0 )
			{
				onLevelFinished();
			}
			break;

		case STATE_TIME_OVER:
			applyCameraInput();

			if ( progressBar != null )
				progressBar.update();

			if ( ( Engine.keysPressed & 0x30 ) != 0 )
			{
				// Confirm replays the preview from the start layout; because allFinished is still
				// true, it ends in this state again.
				resetObjectStates();
				setState( STATE_PREVIEW );
			}
			else if ( ( Engine.keysPressed & 0x40 ) != 0 )
			{
				setState( STATE_ROUND_PASSED );
			}

			break;

		case STATE_GAME_COMPLETE:
			if ( ( Engine.keysPressed & 0x30 ) != 0 )
			{
				Engine.screen = 1;
				Engine.menuPage = 10;
			}

			break;

		case STATE_TUTORIAL_EDIT:
			if ( ( Engine.keysPressed & 0x30 ) != 0 )
			{
				setState( STATE_MOVE );
			}

			break;

		case STATE_TUTORIAL_MOVE:
			if ( ( Engine.keysPressed & 0x30 ) != 0 )
			{
				setState( STATE_TUTORIAL_PREVIEW );
			}

			break;

		case STATE_TUTORIAL_PREVIEW:
			if ( ( Engine.keysPressed & 0x80 ) != 0 )
			{
				setState( STATE_PREVIEW );
			}

			break;

		default:
			break;
		}

		// Every non-spare object is updated each frame in every unpaused state, after the state
		// logic has run.
		GameObject op = objectRing.next;

		while ( op != objectRing )
		{
			if ( ( op.flags & 0x50 ) == 0 )
			{
				op.update();
			}

			op = op.next;
		}

		// Scrolling axes are kept between an 8-pixel margin before the level and 8 pixels past its
		// far edge. The vertical limit excludes the HUD bar.
		if ( cameraClampedX )
		{
			if ( cameraX < -8 )
				cameraX = -8;
			else if ( ( cameraX + Engine.screenWidth ) > ( levelWidth + 8 ) ) cameraX = ( levelWidth + 8 ) - Engine.screenWidth;
		}

		if ( cameraClampedY )
		{
			if ( cameraY < -8 )
				cameraY = -8;
			else if ( ( cameraY + ( Engine.screenHeight - Hud.barHeight ) ) > ( levelHeight + 8 ) ) cameraY = ( levelHeight + 8 ) - ( Engine.screenHeight - Hud.barHeight );
		}

		Engine.setOffset( -cameraX, -cameraY );
	}

	/**
	 * The panel is centred in the screen minus 20 pixels. The list rows are spaced one line height
	 * apart, and the fill bar marks the row at menuCursor.
	 */
	private void drawMenuPanel( final Graphics g )
	{
		final int left = Engine.screenWidth - PANEL_WIDTH >> 1;
		final int top = Engine.screenHeight - 20 - PANEL_HEIGHT >> 1;

		g.setColor( 186, 124, 82 );
		g.fillRect( left, top, PANEL_WIDTH, PANEL_HEIGHT );
		g.setColor( 51, 26, 16 );
		g.drawRect( left, top, PANEL_WIDTH - 1, PANEL_HEIGHT - 1 );
		g.setColor( 255, 177, 74 );
		g.drawRect( left + 1, top + 1, PANEL_WIDTH - 3, PANEL_HEIGHT - 3 );
		cornerFrame.selectImage( 0 );
		cornerFrame.drawSelected( g, left + 2, top + 2 );

		cornerFrame.selectImage( 1 );
		cornerFrame.drawSelected( g, ( ( left + PANEL_WIDTH ) - cornerFrame.width ) - 2, top + 2 );

		cornerFrame.selectImage( 2 );
		cornerFrame.drawSelected( g, left + 2, ( ( top + PANEL_HEIGHT ) - cornerFrame.height ) - 2 );

		cornerFrame.selectImage( 3 );
		cornerFrame.drawSelected( g, ( ( left + PANEL_WIDTH ) - cornerFrame.width ) - 2, ( ( top + PANEL_HEIGHT ) - cornerFrame.height ) - 2 );

		if ( menuCursor < 80 )
		{
			final int baseY = top + ( ( PANEL_HEIGHT >> 1 ) - ( Engine.lineHeight << 1 ) );
			g.setColor( 255, 235, 163 );
			g.fillRect( left + 10, baseY - 12 + 2 + menuCursor * Engine.lineHeight, 120, 12 );
			String text = Engine.getText( 34 );
			Engine.drawText( g, text, Engine.screenWidth - Engine.textWidth( text ) >> 1, baseY + Engine.lineHeight * 0 );

			// The sound row joins its label, text 70 and the on or off word for the current
			// setting.
			text = Engine.getText( 36 ) + Engine.getText( 70 ) + " ";

			if ( Engine.soundOn )
			{
				text += Engine.getText( 23 );
			}
			else
			{
				text += Engine.getText( 22 );
			}

			Engine.drawText( g, text, Engine.screenWidth - Engine.textWidth( text ) >> 1, baseY + Engine.lineHeight * 1 );

			text = Engine.getText( 21 );
			Engine.drawText( g, text, Engine.screenWidth - Engine.textWidth( text ) >> 1, baseY + Engine.lineHeight * 2 );

			text = Engine.getText( 19 );
			Engine.drawText( g, text, Engine.screenWidth - Engine.textWidth( text ) >> 1, baseY + Engine.lineHeight * 3 );

			text = Engine.getText( 29 );
			Engine.drawText( g, text, Engine.screenWidth - Engine.textWidth( text ) >> 1, baseY + Engine.lineHeight * 4 );
		}
		else
		{
			// Text pages are centred on the whole screen, one line per entry of messageLines.
			int textX = Engine.screenWidth >> 1;
			int textY = ( Engine.screenHeight - messageLines.length * Engine.lineHeight ) >> 1;
			int i = 0;

			while ( i < messageLines.length )
			{
				Engine.drawText( g, messageLines[i], textX - ( Engine.textWidth( messageLines[i] ) >> 1 ), textY );
				textY += Engine.lineHeight;
				i++;
			}
		}
	}

	/**
	 * Fills a BOX_WIDTH by BOX_HEIGHT box with a 1-pixel dark border.
	 */
	private static void drawBox( final Graphics g, final int left, final int top )
	{
		g.setColor( 55, 17, 5 );
		g.fillRect( left, top, BOX_WIDTH, BOX_HEIGHT );
		g.setColor( 245, 180, 100 );
		g.fillRect( left + 1, top + 1, BOX_WIDTH - 2, BOX_HEIGHT - 2 );
	}

	/**
	 * Draws the frame in layers: background, tutorial hints, objects, markers, border, then the
	 * state overlay, hint panel, pause panel and HUD bar. Drawing is clipped to the level plus its
	 * 8-pixel margin until the border is drawn.
	 */
	public final void paint( final Graphics g )
	{
		final int clipX = -cameraX - CAMERA_PADDING;
		final int clipY = -cameraY - CAMERA_PADDING;
		final int clipW = levelWidth + ( CAMERA_PADDING << 1 ) - 1;
		final int clipH = levelHeight + ( CAMERA_PADDING << 1 ) - 1;

		g.setClip( 0, 0, Engine.screenWidth, Engine.screenHeight - Hud.barHeight );
		g.setColor( 111, 51, 22 );
		g.fillRect( 0, 0, Engine.screenWidth, Engine.screenHeight );
		g.setClip( clipX, clipY, clipW, clipH );
		Engine.drawBackground( g );
		if ( tutorialMode )
		{
			// The tutorial marks the start position of every placed or boxed 0x60 object, which is
			// where the part must be moved.
			GameObject op = objectRing.prev;

			while ( op != objectRing )
			{
				if ( ( op.flags & 0x60 ) != 0 )
				{
					g.drawImage( hintImage, ( op.startX >> 8 ) - cameraX, ( ( op.startY >> 8 ) - cameraY ) + 1, Graphics.HCENTER | Graphics.VCENTER );
				}

				op = op.prev;
			}
		}
		// Walks from tail to head, so objects near the head are drawn over those behind them.
		GameObject op = objectRing.prev;

		while ( op != objectRing )
		{
			if ( ( op.flags & 0x50 ) == 0 )
			{
				op.draw( g );
			}

			op = op.prev;
		}

		// Effect markers over the target objects show only in the states before preview (edit,
		// parts box, move).
		if ( currentState < STATE_PREVIEW )
		{
			op = objectRing.prev;

			while ( op != objectRing )
			{
				if ( ( ( op.flags & 0x50 ) == 0 ) && ( ( op.flags & 0x80 ) != 0 ) )
				{
					effectSprite.draw( g, ( op.x >> 8 ) - cameraX, ( ( op.y >> 8 ) - cameraY ) - ( op.halfHeight >> 8 ) );
				}

				op = op.prev;
			}
		}
		g.setClip( 0, 0, Engine.screenWidth, Engine.screenHeight );

		// The moving part is drawn again without the level clip, so it stays visible over the
		// frame near the edges.
		if ( currentState == STATE_MOVE )
		{
			selectedObject.draw( g );
		}
		int left = clipX;
		int top = clipY;
		int w = clipW;
		int h = clipH;
		int col = 0;

		// eight nested rectangles form the frame around the level
		while ( col < 8 )
		{
			switch ( col )
			{
			case 1:
			case 2:
				g.setColor( 186, 127, 82 );

				break;

			case 3:
			case 6:
				g.setColor( 173, 104, 57 );

				break;

			case 4:
				g.setColor( 51, 26, 16 );

				break;

			default:
				g.setColor( 111, 51, 22 );
				break;
			}
			g.drawRect( left, top, w, h );
			left++;
			top++;
			w -= 2;
			h -= 2;
			col++;
		}

		switch ( currentState )
		{
		case STATE_EDIT:
			if ( selectedObject == null )
			{
				break;
			}
			g.setColor( 0, 255, 0 );
			g.drawRect( ( selectedObject.x >> 8 ) - cameraX - ( selectedObject.shape.width >> 1 ) - highlightPulse, ( selectedObject.y >> 8 ) - cameraY
					- ( selectedObject.shape.height >> 1 ) - highlightPulse, selectedObject.shape.width + ( highlightPulse << 1 ),
					selectedObject.shape.height + ( highlightPulse << 1 ) );
			// The pulse advances in paint, so its speed follows the paint rate rather than update.
			highlightPulse++;

			if ( highlightPulse > 4 )
			{
				highlightPulse = 0;
			}
			break;

		case STATE_PARTS_BOX:
		{
			if ( backgroundImage != null )
			{
				g.drawImage( backgroundImage, Engine.screenWidth >> 1, Engine.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
			}
			else
			{
				g.setColor( 56, 54, 47 );
				g.fillRect( 0, ( Engine.screenHeight - 47 ) >> 1, Engine.screenWidth, 47 );
				g.setColor( 186, 124, 82 );
				g.fillRect( 0, ( Engine.screenHeight - 47 + 2 ) >> 1, Engine.screenWidth, 45 );
			}

			int centerX = Engine.screenWidth >> 1;
			int centerY = Engine.screenHeight >> 1;

			buttonPair.setAnimation( 0 );
			buttonPair.setFrame( ( ( Engine.keysHeld & 1 ) != 0 ) ? 1 : 0 );
			buttonPair.draw( g, centerX - 46, centerY );

			buttonPair.setAnimation( 1 );
			buttonPair.setFrame( ( ( Engine.keysHeld & 2 ) != 0 ) ? 1 : 0 );
			buttonPair.draw( g, centerX + 46, centerY );

			if ( selectableObjects.length == 0 )
			{
				String text = ResourceLoader.loadString( 6 );
				Engine.drawText( g, text, ( Engine.screenWidth - Engine.textWidth( text ) ) >> 1, ( Engine.screenHeight + Engine.fontHeight ) >> 1 );
				break;
			}

			g.setColor( 0 );
			g.fillRect( ( Engine.screenWidth - 68 ) >> 1, ( Engine.screenHeight - 47 ) >> 1, 68, 47 );
			g.setColor( 120, 174, 255 );
			g.fillRect( ( Engine.screenWidth - 68 + 2 ) >> 1, ( Engine.screenHeight - 47 + 2 ) >> 1, 66, 45 );

			// The shown part is moved to the view centre on each paint. Selecting it then
			// overwrites this with the snapped position.
			selectableObjects[selectedIndex].x = ( cameraX + ( Engine.screenWidth >> 1 ) ) << 8;
			selectableObjects[selectedIndex].y = ( cameraY + ( Engine.screenHeight >> 1 ) ) << 8;
			selectableObjects[selectedIndex].draw( g );
			// Shows the position in the box as "current/total", for example 2/5.
			String text = new StringBuffer().append( Engine.numberToString( selectedIndex + 1 ) ).append( "/" ).append( Engine.numberToString( selectableObjects.length ) )
					.toString();
			Engine.drawText( g, text, ( ( Engine.screenWidth + 68 ) >> 1 ) - Engine.textWidth( text ) - 2, ( ( Engine.screenHeight + 47 ) >> 1 ) - 2 );

			break;
		}

		case STATE_MOVE:
		{
			// Toggles the flicker every 400 ms. The clip below shows only one half of each
			// two-frame hint image, and flickerState picks which half.
			if ( Engine.currentTime() > ( lastBlinkTime + BLINK_PERIOD ) )
			{
				flickerState = ( !flickerState );
				lastBlinkTime = Engine.currentTime();
			}

			int objX = ( selectedObject.x >> 8 ) - cameraX;
			int objY = ( selectedObject.y >> 8 ) - cameraY;

			if ( ( selectedObject.flags & 2 ) != 0 )
			{
				Image img;

				if ( ( ( selectedObject.flags & 1 ) != 0 ) && ( selectedObject.rotation == 3 ) )
				{
					img = alternateImage;
				}
				else
				{
					img = highlightImage;
				}

				// the image holds two frames side by side
				int frameW = img.getWidth() >> 1;
				int imgX = objX - 4 - ( selectedObject.shape.width >> 1 ) - ( frameW >> 1 );
				int imgY = objY - 4 - ( selectedObject.shape.height >> 1 ) - ( img.getHeight() >> 1 );
				g.setClip( imgX, imgY, frameW, img.getHeight() );
				g.drawImage( img, imgX - ( flickerState ? frameW : 0 ), imgY, Graphics.TOP | Graphics.LEFT );
			}

			if ( ( selectedObject.flags & 5 ) != 0 )
			{
				Image img = repairImage;

				int frameW = img.getWidth() >> 1;
				int imgX = objX - 4 - ( selectedObject.shape.width >> 1 ) - ( frameW >> 1 );
				int imgY = objY + 4 + ( selectedObject.shape.height >> 1 ) - ( img.getHeight() >> 1 );
				g.setClip( imgX, imgY, frameW, img.getHeight() );
				g.drawImage( img, imgX - ( flickerState ? frameW : 0 ), imgY, Graphics.TOP | Graphics.LEFT );
			}
			g.setClip( 0, 0, Engine.screenWidth, Engine.screenHeight );

			// The target image and a red outline appear for a blocked part; for type 50 this is
			// reversed, so they appear when it is not blocked. In all other cases the outline is
			// blue.
			if ( ( ( selectedObject.type == 50 ) && ( blockedObject == null ) ) || ( ( selectedObject.type != 50 ) && ( blockedObject != null ) ) )
			{
				g.drawImage( targetImage, objX, objY, Graphics.HCENTER | Graphics.VCENTER );
				g.setColor( 255, 0, 0 );
			}
			else
			{
				g.setColor( 0, 0, 255 );
			}

			g.drawRect( objX - ( selectedObject.shape.width >> 1 ) - highlightPulse, objY - ( selectedObject.shape.height >> 1 ) - highlightPulse, selectedObject.shape.width
					+ ( highlightPulse << 1 ), selectedObject.shape.height + ( highlightPulse << 1 ) );
			highlightPulse++;

			if ( highlightPulse > 4 )
			{
				highlightPulse = 0;
			}
			break;
		}

		case STATE_LEVEL_INTRO:
		case STATE_TUTORIAL:
		case STATE_TUTORIAL_EDIT:
		// 14 has no named constant but is drawn like the other intro and tutorial screens.
		case 14:
		case STATE_TUTORIAL_MOVE:
		case STATE_TUTORIAL_PREVIEW:
		{
			int boxX;
			int boxY;

			if ( bannerImage != null )
			{
				boxX = ( Engine.screenWidth - bannerImage.getWidth() ) >> 1;
				boxY = ( Engine.screenHeight - bannerImage.getHeight() - 18 ) >> 1;

				g.drawImage( bannerImage, boxX, boxY, Graphics.TOP | Graphics.LEFT );
			}
			else
			{
				boxX = ( Engine.screenWidth - BOX_WIDTH ) >> 1;
				boxY = ( Engine.screenHeight - BOX_HEIGHT ) >> 1;
				drawBox( g, boxX, boxY );
			}

			if ( currentState == STATE_LEVEL_INTRO )
			{
				// Shows the level number out of the total, which is the number of three-entry rows
				// in levelData.
				String text = new StringBuffer().append( Engine.numberToString( levelIndex + 1 ) ).append( "/" ).append( Engine.numberToString( levelData.length / 3 ) )
						.toString();
				int textX = boxX + 32 - ( Engine.textWidth( text ) >> 1 );
				Engine.drawText( g, text, textX, boxY + 29 );
			}

			boxX += 72;
			boxY += 42;

			for ( int i = 0; i < messageLines.length; i++ )
			{
				Engine.drawText( g, messageLines[i], boxX - ( Engine.textWidth( messageLines[i] ) >> 1 ), boxY );
				boxY += Engine.lineHeight;
			}

			break;
		}

		case STATE_ROUND_FAILED:
		case STATE_TIME_OVER:
		{
			int centerX = Engine.screenWidth >> 1;
			int centerY = ( Engine.screenHeight >> 1 ) + 16;

			if ( backgroundImage != null )
			{
				g.drawImage( backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER );

				if ( progressBar != null )
					progressBar.draw( g, centerX, centerY - ( backgroundImage.getHeight() >> 1 ) );
			}
			else
			{
				g.setColor( 56, 54, 47 );
				g.fillRect( 0, centerY - 23, Engine.screenWidth, 47 );
				g.setColor( 186, 124, 82 );
				g.fillRect( 0, centerY - 22, Engine.screenWidth, 45 );
			}
			Engine.drawText( g, statusText, centerX - ( Engine.textWidth( statusText ) >> 1 ), centerY + ( Engine.fontHeight >> 1 ) );

			break;
		}

		case STATE_ROUND_PASSED:
		{
			int boxX;
			int boxY;

			if ( panelImage != null )
			{
				boxX = ( Engine.screenWidth - panelImage.getWidth() ) >> 1;
				boxY = ( Engine.screenHeight - panelImage.getHeight() - 18 ) >> 1;

				g.drawImage( panelImage, boxX, boxY, Graphics.TOP | Graphics.LEFT );
			}
			else
			{
				boxX = ( Engine.screenWidth - BOX_WIDTH ) >> 1;
				boxY = ( Engine.screenHeight - BOX_HEIGHT ) >> 1;
				drawBox( g, boxX, boxY );
			}

			String text = ResourceLoader.loadString( 33 );
			Engine.drawText( g, text, boxX + 72 - ( Engine.textWidth( text ) >> 1 ), boxY + 27 );

			// The rank appears only once nextPromptTime has passed.
			if ( Engine.currentTime() >= nextPromptTime )
			{
				rankIndicator.drawSelected( g, boxX + 12, boxY + 32 );
			}

			if ( continueButton != null )
				continueButton.draw( g, boxX + 94, boxY + 68 );
			break;
		}

		case STATE_NEW_RECORD:
		{
			int boxX;
			int boxY;

			if ( panelImage != null )
			{
				boxX = ( Engine.screenWidth - panelImage.getWidth() ) >> 1;
				boxY = ( Engine.screenHeight - panelImage.getHeight() - 18 ) >> 1;

				g.drawImage( panelImage, boxX, boxY, Graphics.TOP | Graphics.LEFT );
			}
			else
			{
				boxX = ( Engine.screenWidth - BOX_WIDTH ) >> 1;
				boxY = ( Engine.screenHeight - BOX_HEIGHT ) >> 1;
				drawBox( g, boxX, boxY );
			}

			String text = ResourceLoader.loadString( 65 );
			Engine.drawText( g, text, boxX + 72 - ( Engine.textWidth( text ) >> 1 ), boxY + 28 );

			boxX += 72;
			boxY += 42;

			if ( ( newRecordFlags & ( 1 << 0 ) ) != 0 )
			{
				// 65 is 'A', so bestRating 3 is shown as "#C".
				text = ResourceLoader.loadString( 28 ) + " #" + ( char ) ( 65 + bestRating - 1 );
				Engine.drawText( g, text, boxX - ( Engine.textWidth( text ) >> 1 ), boxY );
				boxY += Engine.lineHeight;
			}

			if ( ( newRecordFlags & ( 1 << 1 ) ) != 0 )
			{
				text = ResourceLoader.loadString( 59 );
				text += " #" + Engine.numberToString( unlockedTracks );
				Engine.drawText( g, text, boxX - ( Engine.textWidth( text ) >> 1 ), boxY );
				boxY += Engine.lineHeight;
			}

			if ( ( newRecordFlags & ( 1 << 2 ) ) != 0 )
			{
				text = ResourceLoader.loadString( 3 );
				text += " #" + Engine.numberToString( unlockedBackgrounds );
				Engine.drawText( g, text, boxX - ( Engine.textWidth( text ) >> 1 ), boxY );
			}

			break;
		}

		case STATE_GAME_COMPLETE:
		{
			int boxX;
			int boxY;

			if ( panelImage != null )
			{
				boxX = ( Engine.screenWidth - panelImage.getWidth() ) >> 1;
				boxY = ( Engine.screenHeight - panelImage.getHeight() - 18 ) >> 1;

				g.drawImage( panelImage, boxX, boxY, Graphics.TOP | Graphics.LEFT );
			}
			else
			{
				boxX = ( Engine.screenWidth - BOX_WIDTH ) >> 1;
				boxY = ( Engine.screenHeight - BOX_HEIGHT ) >> 1;
				drawBox( g, boxX, boxY );
			}

			String text = ResourceLoader.loadString( 67 );
			Engine.drawText( g, text, boxX + 72 - ( Engine.textWidth( text ) >> 1 ), boxY + 28 );

			boxX += 72;
			boxY += 42;

			for ( int i = 0; i < messageLines.length; i++ )
			{
				Engine.drawText( g, messageLines[i], boxX - ( Engine.textWidth( messageLines[i] ) >> 1 ), boxY );
				boxY += Engine.lineHeight;
			}

			break;
		}

		default:
			break;
		}

		// The hint panel and pause panel are drawn after the state overlay so they cover it, and
		// the HUD bar is drawn last.
		if ( ( showHint ) && ( Hud.messagePanel != null ) )
		{
			Hud.messagePanel.draw( g, 8, Engine.screenHeight - Hud.barHeight );
		}

		if ( pauseMenuOpen )
		{
			drawMenuPanel( g );
		}

		Hud.drawBar( g, true );
	}
}
