/*
 * Uses the in-memory record stores set up by Play. It checks that a saved game restores the hero,
 * score, flood, frame count and every non-scenery object, and that best scores and the highest
 * level come back from the store. It also checks that the view's discard flag turns saveGame into
 * a delete once the level has ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

// The MIDlet's record stores, as TowerGame and the view use them.
public class TreasureTowersTest {
	/**
	 * Number of saved games in "ttGame"; opening it creates the store if absent.
	 */
	private static int savedGames() throws Exception {
		RecordStore store = RecordStore.openRecordStore("ttGame", true);
		int count = store.getNumRecords();
		store.closeRecordStore();
		return count;
	}

	@Test
	public void aSavedGameResumesExactly() {
		Play.start(1);
		Play.frames(150, "R");
		assertTrue(TowerGame.score > 0);
		// Refreshes the discard flag while the level is still live, so this save is kept.
		GameView.levelEnded();
		TowerGame.saveGame();
		int[] saved = {TowerGame.playerX, TowerGame.playerY, TowerGame.velocityY, TowerGame.score, TowerGame.riseY, TowerGame.getFrameCount()};
		int[][] objects = new int[TowerGame.objects.length][];
		for(int i = 0; i < objects.length; ++i) {
			objects[i] = TowerGame.objects[i].clone();
		}

		Play.frames(60, "L");
		// Reseeds random as Play.start does before loading.
		TowerGame.random = new Random(1);
		TowerGame.loadGame();
		assertEquals(1, TowerGame.getLevelId());
		int[] resumed = {TowerGame.playerX, TowerGame.playerY, TowerGame.velocityY, TowerGame.score, TowerGame.riseY, TowerGame.getFrameCount()};
		assertEquals(Arrays.toString(saved), Arrays.toString(resumed));
		for(int i = 0; i < objects.length; ++i) {
			// Scenery (50 and up) is not saved: it is loaded anew.
			if(objects[i][0] < 50) {
				assertEquals("object " + i, Arrays.toString(objects[i]), Arrays.toString(TowerGame.objects[i]));
			}
		}
	}

	@Test
	public void progressSurvivesReadingTheStoreAnew() throws Exception {
		TreasureTowers.setBestScore(1, 1234, 567);
		TreasureTowers.unlockLevel(1);
		// Wipes the in-memory progress, so the checks below can only pass if readProgress restores
		// it from the store.
		TreasureTowers.highestLevel = 0;
		Field best = TreasureTowers.class.getDeclaredField("bestScores");
		best.setAccessible(true);
		best.set(null, new int[256]);
		TreasureTowers.readProgress();
		assertEquals(1, TreasureTowers.highestLevel);
		assertEquals(1234, TreasureTowers.getBestScore(1));
	}

	@Test
	public void theSavedGameIsDeletedOnceTheLevelHasEnded() throws Exception {
		Play.start(2);
		GameView.levelEnded();
		TowerGame.saveGame();
		assertEquals(1, savedGames());
		// 1300 frames drowns the hero on level 2, so the next save deletes the record.
		Play.frames(1300, "");
		GameView.levelEnded();
		TowerGame.saveGame();
		assertEquals(0, savedGames());
	}
}
