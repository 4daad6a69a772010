/*
 * Runs a level-select game on a MIDP phone. It lists a "Continue" entry when a saved game exists,
 * then the unlocked levels, and hands the chosen level to the game view. The running game is saved
 * when the app is paused or destroyed. Progress (the highest level and each level's best score and
 * frame count) sits in static arrays, is read once at construction and is rewritten whole on each
 * change. Every store goes through the one static recordStore handle, so each open is closed
 * before another store is opened.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The MIDlet that the phone starts: the level list, record stores, sounds, resources and progress.
public final class TreasureTowers extends MIDlet implements CommandListener {
	public static RecordStore recordStore;
	public static int highestLevel;
	public static int totalScore;
	public static int gameProgress;
	public static int gameCounter;
	public static boolean discardSavedGame = false;
	// Best score and the frames it took, per level; levels are numbered by a byte.
	private static int[] bestScores = new int[256];
	private static int[] bestFrames = new int[256];
	// Note and milliseconds of each sound id.
	private static final int[] SOUNDS = {48, 60, 36, 80, 45, 600, 40, 200, 72, 60, 55, 150, 79, 120, 84, 400, 88, 60, 96, 60};
	private final GameView view;
	private final Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private List levelList;
	private boolean canContinue;

	public TreasureTowers() {
		// Progress is loaded here, before startApp first builds the list that shows the best
		// scores.
		readProgress();
		view = new GameView(this);
	}

	protected void startApp() {
		showLevels();
	}

	protected void pauseApp() {
		saveLevel();
	}

	protected void destroyApp(boolean unconditional) {
		saveLevel();
	}

	// Shows the level list: "Continue" for a saved game, then each playable level with its best score.
	final void showLevels() {
		levelList = new List("Treasure Towers", List.IMPLICIT);
		try {
			openRecordStore("ttGame");
			// Any record in the game store counts as a saved game; if the store cannot be opened,
			// the Continue entry is hidden.
			canContinue = recordStore.getNumRecords() != 0;
			closeRecordStore();
		} catch(RecordStoreException ex) {
			canContinue = false;
		}

		if(canContinue) {
			levelList.append("Continue", null);
		}

		// One level past the highest reached is offered, capped by the level count in the
		// resource; for example, highestLevel 3 with 10 levels lists levels 1 to 4, and
		// highestLevel 0 lists only level 1.
		int last = Math.min(highestLevel + 1, countLevels());
		for(int level = 1; level <= last; ++level) {
			levelList.append("Level " + level + "  best " + bestScores[level], null);
		}

		levelList.addCommand(exitCommand);
		levelList.setCommandListener(this);
		Display.getDisplay(this).setCurrent(levelList);
	}

	public void commandAction(Command command, Displayable displayable) {
		if(command == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
			return;
		}

		int index = levelList.getSelectedIndex();
		if(canContinue && index == 0) {
			TowerGame.loadGame();
		} else {
			// A fresh start resets the running total, while Continue keeps whatever loadGame
			// restores.
			totalScore = 0;
			// When Continue takes index 0, the list index already equals the level number; without
			// it, index 0 is level 1, so index 2 plays level 3.
			view.play(canContinue ? index : index + 1);
		}

		Display.getDisplay(this).setCurrent(view);
	}

	private static void saveLevel() {
		if(TowerGame.objects != null) {
			TowerGame.saveGame();
		}
	}

	public static void openRecordStore(String name) throws RecordStoreException {
		recordStore = RecordStore.openRecordStore(name, true);
	}

	public static void closeRecordStore() throws RecordStoreException {
		recordStore.closeRecordStore();
	}

	public static DataInputStream openResource(String path) {
		return new DataInputStream(TreasureTowers.class.getResourceAsStream(path));
	}

	static int countLevels() {
		try {
			DataInputStream stream = openResource("/towers.bin");
			// The first unsigned byte of the resource is the number of levels, so at most 255
			// levels fit the 256-entry arrays; a read failure gives 0 and no levels are listed.
			int count = stream.readUnsignedByte();
			stream.close();
			return count;
		} catch(IOException ex) {
			return 0;
		}
	}

	// Ids: 0 crumble, 1 break, 2 drowned, 3 hurt, 4 jump, 5 dive, 6 bounce pad, 7 level complete, 8 switch, 9 treasure.
	public static void playSound(int id) {
		try {
			// Each id owns two entries, a note then a duration in milliseconds, played at volume
			// 60; id 3 reads entries 6 and 7, giving note 80 for 45 ms.
			Manager.playTone(SOUNDS[id << 1], SOUNDS[(id << 1) + 1], 60);
		} catch(Exception ex) {
			System.out.println("No sound: " + ex);
		}
	}

	public static int getBestScore(int level) {
		return bestScores[level];
	}

	public static void setBestScore(int level, int score, int frames) {
		bestScores[level] = score;
		bestFrames[level] = frames;
		writeProgress();
	}

	public static void unlockLevel(int level) {
		highestLevel = level;
		writeProgress();
	}

	// Reads the highest level completed and the best scores from the progress store.
	static void readProgress() {
		try {
			openRecordStore("ttProgress");
			if(recordStore.getNumRecords() != 0) {
				// The newest record is read, laid out as highestLevel followed by 256 score and
				// frame pairs of ints, 2052 bytes in all.
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordStore.getNextRecordID() - 1)));
				highestLevel = stream.readInt();
				for(int level = 0; level < bestScores.length; ++level) {
					bestScores[level] = stream.readInt();
					bestFrames[level] = stream.readInt();
				}
			}
			closeRecordStore();
		} catch(Exception ex) {
			System.out.println("Progress load error " + ex);
		}
	}

	private static void writeProgress() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytes);
			stream.writeInt(highestLevel);
			for(int level = 0; level < bestScores.length; ++level) {
				stream.writeInt(bestScores[level]);
				stream.writeInt(bestFrames[level]);
			}

			byte[] data = bytes.toByteArray();
			openRecordStore("ttProgress");
			// The first save adds the record and later saves overwrite the newest one, so the
			// store keeps a single progress record.
			if(recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(recordStore.getNextRecordID() - 1, data, 0, data.length);
			}
			closeRecordStore();
		} catch(Exception ex) {
			System.out.println("Progress save error " + ex);
		}
	}
}
