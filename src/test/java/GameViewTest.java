/*
 * Checks the view's own choices on a 176-pixel-wide screen: which level FIRE starts after each
 * kind of end, and the wrap of x round the tower.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// What the view decides itself.
public class GameViewTest {
	@Test
	public void fireAfterALevelEndsStartsItAgainOrTheNextOne() {
		Play.start(1);
		// The flood set 3000 units above the hero's feet drowns him within one frame.
		TowerGame.riseY = TowerGame.playerY - 3000;
		Play.frames(1, "");
		assertTrue(GameView.levelEnded());
		assertEquals(1, GameView.nextLevel());
		Play.start(1);
		Play.reachGoal();
		assertTrue(GameView.levelEnded());
		assertEquals(2, GameView.nextLevel());
		Play.start(2);
		Play.reachGoal();
		assertEquals("the level list after the last level", 0, GameView.nextLevel());
	}

	@Test
	public void xIsTakenTheShortWayRoundTheTower() {
		Play.start(1);
		int centre = 176 / 2;
		assertEquals(centre, GameView.toPixelX(TowerGame.toScreenX(TowerGame.playerX), 176));
		// 3072 units left, written a full turn (40960) away, must still land 24 pixels left of
		// centre.
		assertEquals(centre - 24, GameView.toPixelX(TowerGame.toScreenX(TowerGame.playerX - 3072 + 40960), 176));
	}
}
