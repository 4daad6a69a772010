import java.lang.reflect.Proxy;
import java.util.Random;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

// Runs TowerGame as GameView does, on a 176 x 208 pixel screen, with the record stores in memory.
final class Play {
	static {
		// Stands in a MicroEmulator answering only getRecordStoreManager, so RecordStore works in
		// memory. Every other method returns null.
		final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Play.class.getClassLoader(), new Class<?>[] {MicroEmulator.class},
				(proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores : null));
	}

	static void start(int level) {
		// A fixed seed makes every run the same.
		TowerGame.random = new Random(1);
		TowerGame.setViewport(176 << 7, 208 << 7);
		TowerGame.setPlayerBounds(176 << 6, 208 << 6);
		TowerGame.startLevel(level);
	}

	static void frames(int count, String keys) {
		for(int i = 0; i < count; ++i) {
			// FIRE and GAME_A are never pressed here.
			TowerGame.setControls(keys.contains("L"), keys.contains("R"), keys.contains("U"), keys.contains("D"), false, false);
			TowerGame.update();
		}
	}

	// The highest point (least y) the hero's feet reach in these frames.
	static int highest(int count, String keys) {
		// Starts from the current y, so the result is never below the start.
		int top = TowerGame.playerY;
		for(int i = 0; i < count; ++i) {
			frames(1, keys);
			top = Math.min(top, TowerGame.playerY);
		}
		return top;
	}

	static int find(int type) {
		for(int i = 0; i < TowerGame.objects.length; ++i) {
			if(TowerGame.objects[i][0] == type) {
				return i;
			}
		}
		// Fails the test with the missing type named.
		throw new AssertionError("no object of type " + type);
	}

	// Holds the hero at x, y while the camera comes round to him, then lets him go.
	static void place(int x, int y) {
		// Resetting every frame keeps gravity from moving him while the 40 frames pass.
		for(int i = 0; i < 40; ++i) {
			TowerGame.playerX = x;
			TowerGame.playerY = y;
			TowerGame.velocityY = 0;
			frames(1, "");
		}
		TowerGame.playerX = x;
		TowerGame.playerY = y;
		TowerGame.velocityY = 0;
	}

	// Drops the hero into the goal that sways above the top of the tower; play stops there, as in the view.
	static void reachGoal() {
		// Inside the goal box, which runs from goalX - 1024 to goalX + 2048, and 3000 units above
		// its bottom.
		TowerGame.playerX = TowerGame.goalX + 512;
		TowerGame.playerY = TowerGame.goalY - 3000;
		// Stops as soon as the score is recorded, so nothing after the goal runs.
		for(int i = 0; i < 15 && !TowerGame.isScoreRecorded(); ++i) {
			frames(1, "");
		}
	}
}
