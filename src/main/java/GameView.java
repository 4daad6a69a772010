/*
 * Runs the game screen: a thread that steps TowerGame, draws it and flushes every 50 ms while the
 * canvas is shown, and a Menu command that saves and goes back to the level list. World
 * coordinates are turned into pixels by shifting right 7 and centring on the screen, with x
 * wrapped round a 40960-unit tower. step and commandAction are synchronized on the view, so the
 * menu never saves in the middle of an update. levelEnded keeps TreasureTowers.discardSavedGame
 * current, and TowerGame.saveGame reads that flag to keep or drop the saved game.
 */
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// The canvas: the game loop, the keys and the screen. One screen pixel is 128 world units.
public final class GameView extends GameCanvas implements Runnable, CommandListener {
	// A block is blockUnit << 3 units high.
	public static int blockUnit = 256;
	// Whether the flash of the current hurt and the burst of the current stun have been played.
	public static boolean flashPlayed;
	public static boolean burstPlayed;
	/**
	 * Frames each effect lasts: 6 frames of 50 ms, about 0.3 s.
	 */
	private static final int EFFECT_FRAMES = 6;
	private final TreasureTowers midlet;
	private final Command menuCommand = new Command("Menu", Command.BACK, 1);
	/**
	 * The thread that should be running; run stops as soon as this no longer names it.
	 */
	private volatile Thread loop;
	/**
	 * Frames left of the flash and of the burst, counted down once per drawn frame.
	 */
	private int flashFrames;
	private int burstFrames;

	public GameView(TreasureTowers midlet) {
		// false leaves key events on, so the Menu command and key callbacks still arrive alongside
		// getKeyStates.
		super(false);
		this.midlet = midlet;
		addCommand(menuCommand);
		setCommandListener(this);
	}

	// Starts a level with this screen as the viewport and its middle half as the player bounds.
	final void play(int level) {
		// Pixels << 7 gives world units and << 6 gives half of that, so a 176-pixel width becomes
		// a viewport of 22528 and player bounds of 11264.
		TowerGame.setViewport(getWidth() << 7, getHeight() << 7);
		TowerGame.setPlayerBounds(getWidth() << 6, getHeight() << 6);
		TowerGame.startLevel(level);
	}

	// The level that FIRE starts once a level has ended: the same one after drowning,
	// the next one after the goal, 0 (the level list) after the last one.
	static int nextLevel() {
		// No score sheet means the level ended by drowning, so the same level is replayed.
		if(!TowerGame.isScoreRecorded()) {
			return TowerGame.getLevelId();
		}
		return TowerGame.getLevelId() < TreasureTowers.countLevels() ? TowerGame.getLevelId() + 1 : 0;
	}

	// Pixel column of a TowerGame.toScreenX offset, taken the short way round the tower.
	static int toPixelX(int offset, int width) {
		// 40960 units (320 pixels) round the tower. The offset is folded into ±20480, so with
		// offset -3072+40960 and width 176 this gives -3072 → -24 → column 64.
		offset %= 40960;
		if(offset > 20480) {
			offset -= 40960;
		} else if(offset < -20480) {
			offset += 40960;
		}
		return (offset >> 7) + (width >> 1);
	}

	protected void showNotify() {
		// A second showNotify replaces loop, so the older thread sees loop != self and stops after
		// its current frame.
		loop = new Thread(this);
		loop.start();
	}

	protected void hideNotify() {
		// Clearing loop ends run; clearing inputs stops held keys from acting when play resumes.
		loop = null;
		TowerGame.clearInputs();
	}

	public void run() {
		Thread self = Thread.currentThread();
		Graphics g = getGraphics();
		while(loop == self) {
			long start = System.currentTimeMillis();
			step();
			draw(g);
			flushGraphics();
			// Sleeps whatever is left of a 50 ms frame, and at least 1 ms even when the frame
			// overran, so the thread always yields.
			long rest = 50 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch(InterruptedException ex) {
			}
		}
	}

	// Whether the level in play has ended (drowned or goal reached); its saved game is then discarded.
	static boolean levelEnded() {
		// The flag is a side effect that saveGame relies on: once it is true, saving removes the
		// saved game instead of keeping it.
		TreasureTowers.discardSavedGame = !TowerGame.isAlive() || TowerGame.isScoreRecorded();
		return TreasureTowers.discardSavedGame;
	}

	private synchronized void step() {
		int keys = getKeyStates();
		boolean ended = levelEnded();
		// FIRE only counts after the end; while playing it goes to setControls instead.
		if(ended && (keys & FIRE_PRESSED) != 0) {
			int level = nextLevel();
			if(level == 0) {
				// discardSavedGame is still true here, so this save drops the finished level's
				// saved game.
				TowerGame.saveGame();
				midlet.showLevels();
				return;
			}
			play(level);
			// The new level is stepped this same frame with the current keys, and the check after
			// update resets the discard flag for it.
			ended = false;
		}

		if(!ended) {
			TowerGame.setControls((keys & LEFT_PRESSED) != 0, (keys & RIGHT_PRESSED) != 0, (keys & UP_PRESSED) != 0, (keys & DOWN_PRESSED) != 0, (keys & FIRE_PRESSED) != 0, (keys & GAME_A_PRESSED) != 0);
			TowerGame.update();
			// Called again so the flag matches the state after this update before anything saves.
			levelEnded();
		}
	}

	public synchronized void commandAction(Command command, Displayable displayable) {
		TowerGame.saveGame();
		midlet.showLevels();
	}

	private void draw(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		// Clears the whole screen each frame; nothing from the previous frame is kept.
		g.setColor(0x182848);
		g.fillRect(0, 0, width, height);
		Vector visible = TowerGame.getVisibleObjects();
		for(int i = 0; i < visible.size(); ++i) {
			// Each visible entry holds an index into TowerGame.objects in its first slot; [1],[2]
			// are the position and [3],[4] the size in world units.
			int[] object = TowerGame.objects[((int[])visible.elementAt(i))[0]];
			int x = object[1];
			int y = object[2];
			switch(object[0]) {
				case 28:
				case 31:
				case 32:
				case 33:
				case 50:
					// For these types the position is the centre, so the box starts half a size up
					// and left.
					x -= object[3] >> 1;
					y -= object[4] >> 1;
					break;
				case 29:
					x -= object[3] >> 1;
					// Here the position is the bottom middle, so the box rises a full height from
					// it.
					y -= object[4];
					break;
				case 30:
					// Shifts by object[11]*3 pixels right and object[10]*3 pixels up: object[11] =
					// 2 moves it 768 units, 6 pixels.
					x += (object[11] * 3 << 7) - (object[3] >> 1);
					y -= (object[4] >> 1) + (object[10] * 3 << 7);
					break;
			}

			g.setColor(colour(object[0]));
			x = toPixelX(TowerGame.toScreenX(x), width);
			y = (TowerGame.toScreenY(y) >> 7) + (height >> 1);
			// Objects with [6] cleared are still drawn, but as outlines; the -1 on the sizes keeps
			// an outline within the same pixels the fill would cover.
			if(object[6] != 0) {
				g.fillRect(x, y, object[3] >> 7, object[4] >> 7);
			} else {
				g.drawRect(x, y, (object[3] >> 7) - 1, (object[4] >> 7) - 1);
			}
		}

		g.setColor(0xff9000);
		// The goal box is 24 x 18 pixels, with its left edge 1024 units left of goalX and its
		// bottom on goalY.
		g.fillRect(toPixelX(TowerGame.toScreenX(TowerGame.goalX - 1024), width), (TowerGame.toScreenY(TowerGame.goalY - 2304) >> 7) + (height >> 1), 3072 >> 7, 2304 >> 7);
		int[] player = TowerGame.getPlayerScreenState();
		g.setColor(TowerGame.invulnTimer > 0 ? 0xffa0a0 : 0xffffff);
		// 950 units is 7 pixels wide, centred on the player's x, rising playerHeight from the feet
		// at player[2].
		g.fillRect(toPixelX(player[1] - 475, width), (player[2] - TowerGame.playerHeight >> 7) + (height >> 1), 950 >> 7, TowerGame.playerHeight >> 7);
		int floodY = (TowerGame.getRiseScreenY() >> 7) + (height >> 1);
		g.setColor(0x2060d0);
		// The flood is drawn after the objects and the player so it covers whatever is under it;
		// it reaches to the bottom of the screen.
		g.fillRect(0, floodY, width, height - floodY);
		drawEffects(g, width, height);
		g.setColor(0xffffff);
		// Frames / 20 gives seconds because each frame is 50 ms.
		g.drawString("Score " + TowerGame.score + "  L" + TowerGame.getLevelId() + "  " + TowerGame.getFrameCount() / 20 + "s", 2, 2, Graphics.TOP | Graphics.LEFT);
		if(!TowerGame.isAlive()) {
			drawLines(g, new String[] {"Drowned", "FIRE: try again"}, width, height);
		} else if(TowerGame.isScoreRecorded()) {
			int[] sheet = TowerGame.scoreRecord;
			// Total adds sheet[3] to this level's score; the empty line keeps the box the same
			// height when there is no new best.
			drawLines(g, new String[] {"Goal!", "Treasure " + sheet[0], "Height bonus " + sheet[1], "All treasure " + sheet[2], "Level score " + sheet[5], "Total " + (sheet[3] + sheet[5]), sheet[4] != 0 ? "New best!" : "", "FIRE: go on"}, width, height);
		}
	}

	// A flash where the hero is hurt, a burst where a hazard is stunned, each once per event.
	private void drawEffects(Graphics g, int width, int height) {
		if(TowerGame.deathTimer == 0) {
			flashPlayed = false;
		} else if(!flashPlayed) {
			flashPlayed = true;
			flashFrames = EFFECT_FRAMES;
		}

		if(!TowerGame.hazardStunned) {
			burstPlayed = false;
		} else if(!burstPlayed) {
			burstPlayed = true;
			burstFrames = EFFECT_FRAMES;
		}

		int x = toPixelX(TowerGame.toScreenX(TowerGame.focusX), width);
		int y = (TowerGame.toScreenY(TowerGame.focusY) >> 7) + (height >> 1);
		if(flashFrames > 0) {
			--flashFrames;
			g.setColor(0xffffff);
			g.fillArc(x - 14, y - 14, 28, 28, 0, 360);
		}

		if(burstFrames > 0) {
			// The burst ring grows 4 pixels per frame: the first frame has radius (6-5)*4 = 4 and
			// the sixth has 24.
			int radius = (EFFECT_FRAMES - --burstFrames) * 4;
			g.setColor(0xffff40);
			g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
		}
	}

	private static void drawLines(Graphics g, String[] lines, int width, int height) {
		int lineHeight = g.getFont().getHeight();
		// Subtraction binds before >>, so the block of lines is centred vertically; the black box
		// adds 4 pixels above and below and leaves 8 pixels at each side.
		int top = height - lines.length * lineHeight >> 1;
		g.setColor(0x000000);
		g.fillRect(8, top - 4, width - 16, lines.length * lineHeight + 8);
		g.setColor(0xffffff);
		for(int i = 0; i < lines.length; ++i) {
			g.drawString(lines[i], width >> 1, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static int colour(int type) {
		switch(type) {
			case 5:
			case 19:
			case 20:
				return 0xc07830;
			case 6:
			case 13:
				return 0xb8a878;
			case 7:
				return 0x40e040;
			case 8:
				return 0xf0e000;
			case 11:
				return 0x5088ff;
			case 12:
			case 26:
			case 27:
				return 0x40d0d0;
			case 28:
			case 29:
			case 30:
				return 0xff3030;
			case 31:
				return 0xd0d0d0;
			case 32:
				return 0xff60ff;
			case 33:
				return 0xffd040;
		}
		// Types not listed get one of two colours, split at 50, the bound the save test also uses
		// for scenery.
		return type < 50 ? 0x907050 : 0x2c3c60;
	}
}
