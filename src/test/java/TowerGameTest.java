/*
 * Plays real levels from the game data through Play, with no view involved. It checks movement,
 * treasure, the tower's reacting objects, platforms, hazards, the flood and the score sheet,
 * reading object slots directly: [0] type, [1],[2] position, [5] link, [6] present, [7] direction,
 * [9] stun.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Play on /towers.bin as the game runs it.
public class TowerGameTest {
	private static int[] object(int index) {
		return TowerGame.objects[index];
	}

	@Test
	public void levelLoadsWithTheHeroAtItsStart() {
		Play.start(1);
		assertEquals(66, TowerGame.objects.length);
		assertEquals(2048, TowerGame.playerX);
		assertEquals(1152, TowerGame.playerY);
		// Starting level 3 leaves objects at the null set just before, so nothing was loaded for
		// it.
		TowerGame.objects = null;
		TowerGame.startLevel(3);
		assertNull(TowerGame.objects);
	}

	@Test
	public void keysMoveJumpAndDive() {
		Play.start(2);
		// 300 units short of a full turn; moving right for four frames must wrap x into 0..1024.
		TowerGame.playerX = 40960 - 300;
		Play.frames(4, "R");
		assertTrue("crossed the seam: " + TowerGame.playerX, TowerGame.playerX > 0 && TowerGame.playerX < 1024);
		// Baseline height with no keys, compared with the jump below.
		int bounce = Play.highest(40, "");
		Play.frames(3, "D");
		assertTrue(TowerGame.diving);
		assertTrue(TowerGame.velocityY < -400);
		int jump = Play.highest(60, "U");
		// Holding up must reach at least 4000 units higher (smaller y) than the baseline.
		assertTrue("jump " + jump + " bounce " + bounce, jump < bounce - 4000);
	}

	@Test
	public void treasureAddsItsWorthAndIsGone() {
		Play.start(1);
		int[][] worths = {{31, 10}, {32, 100}, {33, 25}};
		for(int[] worth : worths) {
			int[] treasure = object(Play.find(worth[0]));
			int before = TowerGame.score;
			// Holds the hero 1200 units below the treasure's point, close enough to pick it up.
			Play.place(treasure[1], treasure[2] + 1200);
			assertEquals(before + worth[1], TowerGame.score);
			assertEquals(0, treasure[6]);
		}
	}

	@Test
	public void theTowerReactsToTheHero() {
		Play.start(1);
		int[] crumbling = object(Play.find(6));
		Play.place(crumbling[1] + 600, crumbling[2] - 3000);
		Play.frames(15, "D");
		// A crumbling block (6) turns into type 13 after the hero lands on it diving.
		assertEquals("crumbled", 13, crumbling[0]);

		int[] breakable = object(Play.find(19));
		Play.place(breakable[1] + 2048, breakable[2] - 3000);
		Play.frames(15, "");
		assertEquals("broken", 0, breakable[6]);
		Play.frames(100, "");
		assertEquals("back", 1, breakable[6]);

		int[] wall = object(Play.find(17));
		int[] onSwitch = object(Play.find(8));
		// Switch and wall share the link in slot 5, which is how the switch finds what it turns
		// off.
		assertEquals(wall[5], onSwitch[5]);
		Play.place(onSwitch[1] + 1024, onSwitch[2] - 3000);
		Play.frames(15, "");
		assertEquals("switched off", 0, wall[6]);

		int[] pad = object(Play.find(7));
		Play.place(pad[1] + 2048, pad[2] - 3000);
		assertTrue("thrown up", Play.highest(45, "") < pad[2] - 10000);

		int[] timed = object(Play.find(12));
		int present = 0;
		for(int frame = 0; frame < 128; ++frame) {
			Play.frames(1, "");
			present += timed[6];
		}
		// Over 128 frames the timed block is present in 48 of them.
		assertEquals("timed block comes and goes", 48, present);
	}

	@Test
	public void movingPlatformsMoveAndCarryTheHero() {
		Play.start(1);
		int[] across = null;
		int[] lift = null;
		for(int[] object : TowerGame.objects) {
			if(object[0] == 11) {
				if(object[7] == 1) {
					across = object;
				} else {
					lift = object;
				}
			}
		}
		int x = across[1];
		Play.frames(10, "");
		// 1280 units in 10 frames: 128 units, one pixel, per frame.
		assertEquals(x + 1280, across[1]);

		int y = lift[2];
		Play.place(lift[1] + 2048, lift[2] - 3000);
		Play.frames(60, "");
		assertTrue("lift moved", lift[2] != y);
		// Riding means the feet stay above the lift's y and less than 7000 units above it.
		assertTrue("hero rides at " + TowerGame.playerY + " lift at " + lift[2], TowerGame.playerY < lift[2] && TowerGame.playerY > lift[2] - 7000);
	}

	@Test
	public void hazardsHurtUnlessLandedOnByADive() {
		Play.start(1);
		int[] walker = object(Play.find(29));
		Play.place(walker[1], walker[2] - 3500);
		TowerGame.playerX = walker[1];
		Play.frames(10, "D");
		assertTrue("stunned", walker[9] > 0);
		assertTrue(TowerGame.hazardStunned);
		// Diving onto the walker stuns it without starting the hurt timer.
		assertEquals(0, TowerGame.deathTimer);
		Play.frames(100, "");

		int[] flyer = object(Play.find(28));
		Play.place(flyer[1], flyer[2] - 4000);
		TowerGame.playerX = flyer[1];
		// Putting the hero inside the flyer without a dive hurts him at once.
		TowerGame.playerY = flyer[2] + 1200;
		Play.frames(1, "");
		assertTrue("hurt", TowerGame.deathTimer > 0);
	}

	@Test
	public void theFloodDrownsAHeroWhoStaysOnTheGround() {
		Play.start(2);
		// On level 2, staying put survives 1200 frames (60 s) but drowns before 1300 (65 s).
		Play.frames(1200, "");
		assertTrue(TowerGame.isAlive());
		Play.frames(100, "");
		assertFalse(TowerGame.isAlive());
	}

	@Test
	public void theGoalRecordsTheScoreSheet() {
		Play.start(2);
		int best = TreasureTowers.getBestScore(2);
		Play.frames(1, "");
		int[] treasure = object(Play.find(32));
		Play.place(treasure[1], treasure[2] + 1200);
		Play.reachGoal();
		assertTrue(TowerGame.isScoreRecorded());
		int[] sheet = TowerGame.scoreRecord;
		assertEquals(100, sheet[0]);
		// The height bonus is (riseY + levelHeight) / 100, and the level score is treasure plus
		// height when not all treasure was taken.
		assertEquals((TowerGame.riseY + TowerGame.levelHeight) / 100, sheet[1]);
		assertEquals(0, sheet[2]);
		assertEquals(sheet[0] + sheet[1], sheet[5]);
		assertEquals(Math.max(best, sheet[5]), TreasureTowers.getBestScore(2));
		assertTrue(TreasureTowers.highestLevel >= 2);
	}
}
