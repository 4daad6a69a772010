/*
 * Runs one tower level of a platformer in which x wraps every 40960 units, y grows downward, and
 * the player position is the bottom centre of its box. loadLevel decodes a level from a packed
 * resource into the static objects table. Each row holds a kind in slot 0, a box in slots 1 to 4,
 * a switch link in slot 5, an active flag in slot 6 and a per-kind counter or mode in slot 7.
 * startLevel resets the player and camera, setControls latches keys, and update runs each frame:
 * object ticks, horizontal input and collisions, gravity and vertical collisions, then camera,
 * rising line and goal. saveGame and loadGame share one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

// Game state, physics and level orchestration for the platformer.
public final class TowerGame {
	/**
	 * Object y values are read as file y minus this height, which puts the level at negative y;
	 * recordScore adds it back to riseY for the height score.
	 */
	public static int levelHeight;
	/**
	 * Top-left of the object visibility window, recomputed by collectVisibleObjects each frame
	 * from viewAngle and cameraTop; viewX is wrapped into 0..40960.
	 */
	private static int viewX;
	private static int viewY;
	/**
	 * Size of the visibility window and its halves, set by setViewport; the window is centred on
	 * the same point that toScreenX and toScreenY use as origin.
	 */
	private static int viewW;
	private static int viewHalfW;
	private static int viewH;
	private static int viewHalfH;
	/**
	 * Indices of the objects whose box meets the view window this frame, each wrapped in a
	 * one-element int array; rebuilt at the start of update and pruned by getVisibleObjects.
	 */
	private static Vector activeObjects = new Vector();
	public static Random random = new Random();
	/**
	 * Level object table filled by loadLevel; rows have 8, 9, 11, 14 or 16 ints depending on kind,
	 * and slots from 8 up hold per-kind bounds, directions and timers.
	 */
	public static int[][] objects;
	private static int levelId;
	public static int score;
	/**
	 * Collectibles not yet picked up: loadLevel counts one per item and each pickup subtracts one;
	 * zero at the goal earns the 1000 bonus in recordScore.
	 */
	private static int itemsRemaining;
	/**
	 * Set while a hop finds a surface just under the feet; the next update reads it to give the
	 * new hop 4 bounces instead of 1.
	 */
	private static boolean landed;
	/**
	 * Rising line: starts at 3840 and moves 4 units up, toward smaller y, every frame in
	 * clampCamera; once it is above the player's head the run ends.
	 */
	public static int riseY;
	public static boolean scoreRecorded;
	/**
	 * Player bottom-centre in world units; updateHorizontal wraps playerX back into 0..40960 after
	 * each step.
	 */
	public static int playerX;
	public static int playerY;
	/**
	 * 2400 normally, 1200 in states 2, 4 and 5 or after a hop lands; every assignment also updates
	 * the half value.
	 */
	public static int playerHeight;
	private static int halfPlayerHeight;
	private static int playerWidth;
	private static int halfPlayerWidth;
	/**
	 * Player mode code: 11 ends the run (see isAlive), 2 follows a hurting hazard, 7 is a dive, 8
	 * a rising jump and 9 a fall.
	 */
	private static int state;
	/**
	 * velocityY is positive upward because updateVertical subtracts it from playerY; falling speed
	 * is capped at -1100.
	 */
	public static int velocityX;
	public static int velocityY;
	public static boolean jumping;
	public static boolean jumpRequested;
	public static boolean diving;
	/**
	 * Set when a landing with down held arms it or when the hurt timer ends; while set and
	 * hitCounter is not above zero, update starts a hop through bounceOff unless down is held.
	 */
	private static boolean ready;
	/**
	 * Remaining bounce count: a hop sets it to 4 or 1 and landings count it down. It also slows
	 * horizontal speed as 256 >> hitCounter, giving 16 at 4 and 256 at 0.
	 */
	private static int hitCounter;
	public static boolean pendingLanding;
	/**
	 * Frames left in the hurt state that onHazardTouched starts at 60; while nonzero, horizontal
	 * input is ignored and most landings only set pendingLanding.
	 */
	public static int deathTimer;
	/**
	 * Frames of immunity, 40 after the hurt state ends; onHazardTouched does not hurt the player
	 * while it is nonzero.
	 */
	public static int invulnTimer;
	/**
	 * Set by bounceOff and consumed at the start of the next update; the post-loop step sets it
	 * again while the hop has found no surface.
	 */
	private static boolean hopRequested;
	/**
	 * Set when a hop begins; the next surface whose bottom edge the player's box straddles is
	 * passed through once, which clears it.
	 */
	private static boolean stompPending;
	/**
	 * True only in the frame landOnSurface launches a jump, so later landings in that frame
	 * neither end the jump nor overwrite its 1100 speed.
	 */
	private static boolean jumpStarted;
	/**
	 * Result of the last finished level: 0 item score, 1 height score, 2 all-items bonus, 3 total
	 * before this level, 4 frame count if it set a new best else 0, 5 sum of 0 to 2.
	 */
	public static int[] scoreRecord = new int[6];
	/**
	 * Set when the player stuns a hazard and cleared when a stun timer runs out.
	 */
	public static boolean hazardStunned = false;
	/**
	 * Midpoint between the player and the last hazard touched, set by setFocus.
	 */
	public static int focusX;
	public static int focusY;
	/**
	 * Set by landing on a bounce pad (kind 7) and cleared by the next handleLanding; it keeps
	 * updateVertical from switching to the falling state and stops a dive from zeroing the pad's
	 * speed.
	 */
	private static boolean bouncePadJump = false;
	/**
	 * Per-frame change of velocityY: 50 normally, 400 while diving, queueing a jump or hurt, and 0
	 * for the frame a hop starts.
	 */
	private static int gravity = 50;
	private static boolean leftKey = false;
	private static boolean rightKey = false;
	private static boolean upKey = false;
	private static boolean downKey = false;
	private static boolean fireKey = false;
	private static boolean actionKey = false;
	/**
	 * Down was held on the last updateHorizontal; landings with it held arm ready instead of
	 * bouncing.
	 */
	private static boolean ducking = false;
	/**
	 * Set true by a frame with up held and false otherwise; a jump request needs it, so up must be
	 * held on two updates in a row except right after startLevel.
	 */
	private static boolean jumpReleased = false;
	/**
	 * Left or right held; it picks state 4 over state 5.
	 */
	private static boolean moving = false;
	/**
	 * Camera x in 0..40960, eased toward the player each frame; viewAngle plus halfPlayerBoundsW
	 * is the screen centre used by toScreenX.
	 */
	private static int viewAngle;
	public static int cameraTop;
	/**
	 * Band in which the camera keeps the player, set by setPlayerBounds; the halves also offset
	 * the screen origin.
	 */
	private static int playerBoundsW;
	private static int halfPlayerBoundsW;
	private static int playerBoundsH;
	public static int halfPlayerBoundsH;
	/**
	 * Frames since startLevel; stored as the time of a new best score.
	 */
	private static int frameCount;
	/**
	 * Goal marker motion: goalX moves back and forth by 128 per frame across swayRange units from
	 * swayMin, with swayPos counting the distance covered.
	 */
	private static int swayMin = 0;
	private static int swayMax = 0;
	public static int goalX = 0;
	public static int goalY = 0;
	private static int swaySpeed = 0;
	private static int swayRange = 0;
	private static int swayPos = 0;
	/**
	 * Set when the falling player's feet cross the upper goal strip and cleared whenever velocityY
	 * turns positive; the goal band only counts after it.
	 */
	public static boolean goalEntered = false;

	private TowerGame() {
	}

	/**
	 * Restores full height, state 0, normal gravity and no jump, hop, dive, hurt or immunity;
	 * velocityX and position are left as they are.
	 */
	private static void resetState() {
		playerHeight = 2400;
		halfPlayerHeight = playerHeight >> 1;
		playerWidth = 950;
		halfPlayerWidth = playerWidth >> 1;
		state = 0;
		velocityY = 0;
		jumping = false;
		jumpRequested = false;
		diving = false;
		ready = false;
		hitCounter = 0;
		deathTimer = 0;
		gravity = 50;
		hopRequested = false;
		invulnTimer = 0;
		jumpStarted = false;
		pendingLanding = false;
		stompPending = false;
	}

	/**
	 * Advances one frame. Object ticks and the visible list come first because both collision
	 * passes scan only activeObjects; horizontal input runs before gravity so the vertical pass
	 * sees the new x; camera, rising line and goal run last on the resolved position.
	 */
	public static final void update() {
		++frameCount;
		// These states keep half height every frame until a hop or a landing restores 2400.
		if(state == 4 || state == 5 || state == 2) {
			playerHeight = 1200;
			halfPlayerHeight = playerHeight >> 1;
		}

		// Ping-pong: with a range of 12288 the goal takes 96 frames each way, and the frame that
		// reaches an end only flips the sign, so it rests one frame there.
		if(swaySpeed > 0) {
			if(swayPos < swayRange) {
				goalX += swaySpeed;
				swayPos += swaySpeed;
			} else {
				swaySpeed = -128;
			}
		} else if(swayPos > 0) {
			goalX += swaySpeed;
			swayPos += swaySpeed;
		} else {
			swaySpeed = 128;
		}

		// Ticks every object's timers and builds activeObjects before any collision uses them.
		collectVisibleObjects();
		if(deathTimer == 0) {
			if(invulnTimer > 0) {
				--invulnTimer;
			}

			updateHorizontal();
		} else {
			// A hurt player gets no horizontal input and no horizontal speed.
			velocityX = 0;
		}

		// A hop queued last frame begins now: 4 bounces if last frame's probe found a surface
		// under the feet, otherwise 1, and the next straddled surface is passed through once.
		if(hopRequested) {
			hopRequested = false;
			gravity = 50;
			if(landed) {
				state = 6;
				hitCounter = 4;
			} else {
				state = 6;
				hitCounter = 1;
			}

			playerHeight = 2400;
			halfPlayerHeight = playerHeight >> 1;
			stompPending = true;
		} else if(deathTimer == 0 && !ducking && ready && state != 6 && hitCounter <= 0) {
			bounceOff();
		} else if(ready && deathTimer == 0 && hitCounter <= 0) {
			state = moving ? 4 : 5;
			gravity = 50;
		}

		// When the hurt timer reaches zero the player revives into a hop with 40 frames of
		// immunity.
		if(deathTimer > 0) {
			--deathTimer;
			if(deathTimer == 0) {
				ready = true;
				jumpRequested = false;
				bounceOff();
				invulnTimer = 40;
				pendingLanding = false;
			}
		}

		// Gravity moves playerY first; the loop below then snaps it to the highest surface hit
		// when falling or below the lowest ceiling when rising.
		updateVertical();
		// Direction is taken before the loop because landings inside it change velocityY.
		int startVelocityY = velocityY;
		int candidateY = playerY;
		int resolvedY = playerY;
		jumpStarted = false;
		boolean wasHopping = hopRequested;
		landed = false;
		// At most one crumbling block is handled per frame; landingHandled limits handleLanding to
		// the first surface unless hitCounter has reached 0.
		int crumbleHandled = 0;
		int landingHandled = 0;

		for(int i = 0; i < activeObjects.size(); ++i) {
			int index = ((int[])activeObjects.elementAt(i))[0];
			// Kinds 50 and up are scenery and never touch the player.
			if(objects[index][0] < 50) {
				int lift = 0;
				// Hop probe: a kind 1 to 27 object counts as landed on when the feet are above its
				// top by no more than lift + 1 units; a descending kind 11 platform adds its step,
				// 128, as lift.
				if(!landed && wasHopping && playerY < objects[index][2] && objects[index][0] >= 1 && objects[index][0] <= 27) {
					if(objects[index][0] == 11 && objects[index][7] == 0 && objects[index][10] > 0) {
						lift = objects[index][6] * objects[index][10];
					}

					if(overlapsPlayer(objects[index][1], objects[index][2] - 1 - lift, objects[index][3], objects[index][4])) {
						landed = true;
						// Reaching a switch this way fires it once, as a normal landing on it
						// does.
						if(objects[index][0] == 8 && objects[index][7] == 0) {
							TreasureTowers.playSound(8);
							activateSwitch(objects[index][5]);
							objects[index][7] = 1;
						}
					}
				}

				// Kinds 28 and 30 have boxes centred on slots 1 and 2, while kind 29 stands with
				// its feet at slot 2.
				if(objects[index][0] == 28) {
					if(deathTimer == 0 && overlapsPlayer(objects[index][1] - (objects[index][3] >> 1), objects[index][2] - (objects[index][4] >> 1), objects[index][3], objects[index][4])) {
						onHazardTouched(index);
					}
				} else if(objects[index][0] == 29) {
					if(deathTimer == 0 && overlapsPlayer(objects[index][1] - (objects[index][3] >> 1), objects[index][2] - objects[index][4], objects[index][3], objects[index][4])) {
						onHazardTouched(index);
					}
				} else if(objects[index][0] == 30) {
					// Kind 30's hit box is shifted 384 units per direction unit across its travel,
					// by (slot 11, -slot 10) times 384.
					if(deathTimer == 0 && overlapsPlayer(objects[index][1] - (objects[index][3] >> 1) + (objects[index][11] * 3 << 7), objects[index][2] - (objects[index][4] >> 1) - (objects[index][10] * 3 << 7), objects[index][3], objects[index][4])) {
						onHazardTouched(index);
					}
				} else if(objects[index][0] != 31 && objects[index][0] != 32 && objects[index][0] != 33) {
					// Kind 11 is a moving platform: slot 7 picks the axis (0 vertical, 1
					// horizontal), slot 10 the signed step and slots 8 and 9 the bounds.
					if(objects[index][0] == 11) {
						if(objects[index][7] == 0) {
							// The test box is offset by one step of motion, slot 6 times slot 10,
							// so an inactive platform is tested with its plain box.
							if(overlapsPlayer(objects[index][1], objects[index][2] - objects[index][6] * objects[index][10], objects[index][3], objects[index][4] + objects[index][6] * objects[index][10])) {
								// Falling onto it lands on top.
								if(startVelocityY < 0) {
									// The player's box straddles the platform's bottom edge, so
									// while stompPending is set it is passed through rather than
									// landed on.
									if(stompPending && playerY - playerHeight < objects[index][2] + objects[index][4] && playerY > objects[index][2] + objects[index][4]) {
										hitCounter = 0;
										stompPending = false;
										continue;
									}

									// A descending platform puts the feet one unit above its top;
									// a rising active one places them a further 128 higher.
									if(objects[index][10] > 0) {
										candidateY = objects[index][2] - 1;
									} else {
										candidateY = objects[index][2] - 1 + objects[index][6] * objects[index][10];
									}

									// While hurt, the first landing only stops the fall and marks
									// pendingLanding.
									if(deathTimer > 0) {
										if(!pendingLanding) {
											pendingLanding = true;
											velocityY = 0;
										}
									} else {
										// handleLanding runs for the first surface of the frame,
										// and for later ones only while hitCounter is 0.
										if(landingHandled == 0 || (landingHandled != 0 && hitCounter == 0)) {
											handleLanding();
											landingHandled = 1;
										}

										landOnSurface();
									}
								} else if(hopRequested) {
									hopRequested = false;
								} else {
									velocityY = 0;
									if(objects[index][10] < 0) {
										candidateY = objects[index][2] + objects[index][4] + playerHeight + 1;
									} else {
										candidateY = objects[index][2] + objects[index][4] + playerHeight + objects[index][6] * objects[index][10] + 1;
									}
								}
							}
						} else if(objects[index][7] == 1) {
							if(overlapsPlayer(objects[index][1], objects[index][2], objects[index][3], objects[index][4])) {
								if(startVelocityY < 0) {
									if(stompPending && playerY - playerHeight < objects[index][2] + objects[index][4] && playerY > objects[index][2] + objects[index][4]) {
										hitCounter = 0;
										stompPending = false;
										continue;
									}

									candidateY = objects[index][2] - 1;
									if(deathTimer > 0) {
										if(!pendingLanding) {
											pendingLanding = true;
											velocityY = 0;
										}
									} else {
										if(landingHandled == 0 || (landingHandled != 0 && hitCounter == 0)) {
											handleLanding();
											landingHandled = 1;
										}

										landOnSurface();
									}
								} else if(hopRequested) {
									hopRequested = false;
								} else {
									velocityY = 0;
									candidateY = objects[index][2] + objects[index][4] + playerHeight + 1;
								}
							} else if(!wasHopping && objects[index][6] != 0 && overlapsPlayer(objects[index][1] + objects[index][10], objects[index][2], objects[index][3], objects[index][4])) {
								// Carried along by a horizontally moving platform.
								velocityX += objects[index][10];
								playerX += objects[index][10];
							}
						}

						// Falling keeps the smallest y (the highest landing) and rising keeps the
						// largest (the lowest ceiling). Example: feet at 5000 falling through tops
						// 4900 and 4950 give 4899 and 4949, so 4899 wins; a repeated candidate
						// leaves the result unchanged.
						if(startVelocityY < 0) {
							resolvedY = ((candidateY < resolvedY) ? candidateY : resolvedY);
						} else {
							resolvedY = ((candidateY > resolvedY) ? candidateY : resolvedY);
						}
					} else if(overlapsPlayer(objects[index][1], objects[index][2], objects[index][3], objects[index][4])) {
						switch(objects[index][0]) {
							case 1:
							case 2:
							case 3:
							case 4:
							case 14:
							case 15:
							case 16:
							case 17:
							case 18:
								if(objects[index][6] == 1) {
									if(startVelocityY < 0) {
										if(stompPending && playerY - playerHeight < objects[index][2] + objects[index][4] && playerY > objects[index][2] + objects[index][4]) {
											hitCounter = 0;
											stompPending = false;
											continue;
										}

										candidateY = objects[index][2] - 1;
										if(deathTimer > 0) {
											if(!pendingLanding) {
												pendingLanding = true;
												velocityY = 0;
											}
										} else {
											// Same first-landing rule as the platform branch,
											// written as two arms.
											if(landingHandled != 0) {
												if(landingHandled == 0 || (landingHandled != 0 && hitCounter == 0)) {
													handleLanding();
													landingHandled = 1;
												}
											} else {
												handleLanding();
												landingHandled = 1;
											}

											landOnSurface();
										}
									} else if(hopRequested) {
										hopRequested = false;
									} else {
										velocityY = 0;
										candidateY = objects[index][2] + objects[index][4] + playerHeight + 1;
									}
								}
								break;
							// Vanishing blocks: a landing turns them off and sets a 100-frame
							// counter that collectVisibleObjects runs down before turning them
							// back on.
							case 5:
							case 19:
							case 20:
								if(objects[index][6] == 1) {
									if(startVelocityY < 0) {
										if(stompPending && playerY - playerHeight < objects[index][2] + objects[index][4] && playerY > objects[index][2] + objects[index][4]) {
											hitCounter = 0;
											stompPending = false;
											continue;
										}

										TreasureTowers.playSound(1);
										candidateY = objects[index][2] - 1;
										objects[index][6] = 0;
										objects[index][7] = 100;
										if(deathTimer > 0) {
											// While hurt, landing on one throws the player up at
											// 300 instead.
											velocityY = 300;
										} else if(landingHandled != 0) {
											if(landingHandled == 0 || (landingHandled != 0 && hitCounter == 0)) {
												handleLanding();
												landingHandled = 1;
											}
										} else {
											handleLanding();
											landingHandled = 1;
										}

										// A landing in state 3 clears hitCounter and ready, so no
										// hop follows.
										if(state == 3) {
											hitCounter = 0;
											ready = false;
										}

										landOnSurface();
									} else if(hopRequested) {
										hopRequested = false;
									} else {
										velocityY = 0;
										candidateY = objects[index][2] + objects[index][4] + playerHeight + 1;
									}
								}
								break;
							// Crumbling block: it breaks into kind 13 when landed on during a dive
							// (landOnSurface returns false) or struck from below during a jump.
							case 6:
								if(crumbleHandled == 0 && objects[index][6] == 1) {
									if(startVelocityY < 0) {
										if(stompPending && playerY - playerHeight < objects[index][2] + objects[index][4] && playerY > objects[index][2] + objects[index][4]) {
											hitCounter = 0;
											stompPending = false;
											continue;
										}

										candidateY = objects[index][2] - 1;
										if(deathTimer > 0) {
											if(!pendingLanding) {
												pendingLanding = true;
												velocityY = 0;
											}
										} else if(landingHandled == 0 || (landingHandled != 0 && hitCounter == 0)) {
											handleLanding();
											landingHandled = 1;
										}

										if(state == 3) {
											hitCounter = 0;
											ready = false;
										}

										if(!landOnSurface()) {
											TreasureTowers.playSound(0);
											objects[index][6] = 0;
											objects[index][0] = 13;
										}
									} else if(hopRequested) {
										hopRequested = false;
									} else {
										velocityY = 0;
										candidateY = objects[index][2] + objects[index][4] + playerHeight + 1;
										if(jumping) {
											TreasureTowers.playSound(0);
											objects[index][6] = 0;
											objects[index][0] = 13;
										}
									}

									crumbleHandled = 1;
								}
								break;
							// Bounce pad: solid whether on or off, it launches the player at 1100
							// in state 1 and starts a 24-frame counter in slot 7.
							case 7:
								if(startVelocityY < 0) {
									if(stompPending && playerY - playerHeight < objects[index][2] + objects[index][4] && playerY > objects[index][2] + objects[index][4]) {
										hitCounter = 0;
										stompPending = false;
										continue;
									}

									candidateY = objects[index][2] - 1;
									if(deathTimer > 0) {
										if(!pendingLanding) {
											pendingLanding = true;
											velocityY = 0;
										}
									} else {
										TreasureTowers.playSound(6);
										if(landingHandled == 0 || (landingHandled != 0 && hitCounter == 0)) {
											handleLanding();
											landingHandled = 1;
										}

										if(hitCounter > 0) {
											hitCounter = 0;
										}

										ready = false;
										state = 1;
										velocityY = 1100;
										objects[index][7] = 24;
									}

									// Set even while hurt, so the next handleLanding restores full
									// height.
									bouncePadJump = true;
									landOnSurface();
								} else if(hopRequested) {
									hopRequested = false;
								} else {
									velocityY = 0;
									candidateY = objects[index][2] + objects[index][4] + playerHeight + 1;
								}
								break;
							// Switch: solid from any side; it fires once per contact, and the
							// no-overlap branch below clears slot 7 so it can fire again after the
							// player leaves.
							case 8:
								if(startVelocityY < 0) {
									if(stompPending && playerY - playerHeight < objects[index][2] + objects[index][4] && playerY > objects[index][2] + objects[index][4]) {
										hitCounter = 0;
										stompPending = false;
										continue;
									}

									candidateY = objects[index][2] - 1;
									if(deathTimer > 0) {
										if(!pendingLanding) {
											pendingLanding = true;
											velocityY = 0;
										}
									} else {
										if(landingHandled == 0 || (landingHandled != 0 && hitCounter == 0)) {
											handleLanding();
											landingHandled = 1;
										}

										landOnSurface();
									}
								} else if(hopRequested) {
									hopRequested = false;
								} else {
									velocityY = 0;
									candidateY = objects[index][2] + objects[index][4] + playerHeight + 1;
								}

								if(objects[index][7] == 0) {
									TreasureTowers.playSound(8);
									activateSwitch(objects[index][5]);
									objects[index][7] = 1;
								}
								break;
							// Timed blocks, solid only while collectVisibleObjects has their slot
							// 6 on.
							case 12:
							case 26:
							case 27:
								if(objects[index][6] == 1) {
									if(startVelocityY < 0) {
										if(stompPending && playerY - playerHeight < objects[index][2] + objects[index][4] && playerY > objects[index][2] + objects[index][4]) {
											hitCounter = 0;
											stompPending = false;
											continue;
										}

										candidateY = objects[index][2] - 1;
										if(deathTimer > 0) {
											if(!pendingLanding) {
												pendingLanding = true;
												velocityY = 0;
											}
										} else {
											if(landingHandled == 0 || (landingHandled != 0 && hitCounter == 0)) {
												handleLanding();
												landingHandled = 1;
											}

											landOnSurface();
										}
									} else if(hopRequested) {
										hopRequested = false;
									} else {
										velocityY = 0;
										candidateY = objects[index][2] + objects[index][4] + playerHeight + 1;
									}
								}
								break;
						}

						if(startVelocityY < 0) {
							resolvedY = ((candidateY < resolvedY) ? candidateY : resolvedY);
						} else {
							resolvedY = ((candidateY > resolvedY) ? candidateY : resolvedY);
						}
					} else {
						// Leaving a switch re-arms it.
						switch(objects[index][0]) {
							case 8:
								objects[index][7] = 0;
						}
					}
				} else if(overlapsPlayer(objects[index][1] - (objects[index][3] >> 1), objects[index][2] - (objects[index][4] >> 1), objects[index][3], objects[index][4])) {
					// Collectibles use a centred box and pay once: 10 for kind 31, 100 for kind 32
					// and 25 for kind 33.
					if(objects[index][6] == 1) {
						TreasureTowers.playSound(9);
						objects[index][6] = 0;
						--itemsRemaining;
						if(objects[index][0] == 31) {
							score += 10;
						} else if(objects[index][0] == 32) {
							score += 100;
						} else {
							score += 25;
						}
					}
				}
			}
		}

		// No surface found keeps the hop going and moves the player 800 lower (larger y) for the
		// next probe; a surface keeps the player where it stood at half height.
		if(wasHopping) {
			if(!landed) {
				hopRequested = true;
				resolvedY += 800;
			} else {
				resolvedY = playerY;
				playerHeight = 1200;
				halfPlayerHeight = playerHeight >> 1;
			}
		} else {
			hopRequested = false;
		}

		playerY = resolvedY;
		// The camera aims 11 frames of horizontal motion ahead of the player.
		int targetX = playerX + velocityX * 11;
		int centerX;
		// centerX is the current view centre, wrapped into 0..40960.
		if((centerX = viewAngle + halfPlayerBoundsW) < 0) {
			centerX = 40960 + centerX;
		} else if(centerX > 40960) {
			centerX -= 40960;
		}

		// Ease the view toward the player along the shortest way round the tower.
		int delta;
		// Example: centre 40000 and target 1000 give delta -39000, so the view steps (1000 + 40960
		// - 40000) >> 3 = 245 forward across the seam instead of 4875 back.
		if((delta = targetX - centerX) < -20480) {
			viewAngle += targetX + 40960 - centerX >> 3;
		} else if(delta > 20480) {
			viewAngle += targetX - (centerX + 40960) >> 3;
		} else {
			viewAngle += delta >> 3;
		}

		if(viewAngle < 0) {
			viewAngle = 40960 + viewAngle;
		} else if(viewAngle > 40960) {
			viewAngle -= 40960;
		}

		// The view top rises with the player's head and drops when the feet pass below the band of
		// height playerBoundsH.
		if(playerY - playerHeight < cameraTop) {
			cameraTop = playerY - playerHeight;
		} else if(playerY > cameraTop + playerBoundsH) {
			cameraTop += playerY - (cameraTop + playerBoundsH);
		}

		// Runs after the follow step so the rising line can override it.
		clampCamera();
		// The goal needs a fall from above: the feet strip must meet the 256-unit strip whose
		// bottom is 2048 above goalY, 3072 wide from goalX - 1024, then the 1024-unit band just
		// above goalY, without rising in between.
		if(playerY < goalY && velocityY < 0) {
			if(rectsOverlap(playerX - halfPlayerWidth, playerY - 256, playerWidth, 256, goalX - 1024, goalY - 2048 - 256, 3072, 256)) {
				goalEntered = true;
			}

			if(goalEntered && rectsOverlap(playerX - halfPlayerWidth, playerY - 256, playerWidth, 256, goalX - 1024, goalY - 1024, 3072, 1024)) {
				recordScore(true);
			}
		}

		if(velocityY > 0) {
			goalEntered = false;
		}
	}

	private static void clampCamera() {
		riseY -= 4;
		if(riseY < cameraTop + halfPlayerBoundsH + 128) {
			cameraTop = riseY - halfPlayerBoundsH - 128;
		}

		if(riseY < playerY - playerHeight) {
			TreasureTowers.playSound(2);
			jumping = false;
			jumpRequested = false;
			diving = false;
			state = 11;
		}
	}

	/**
	 * Toggles slot 6 of the objects at index 1 and above that share the link, the switch itself
	 * included; linked blocks also get slot 7 set to 1 or 99, so the fade in collectVisibleObjects
	 * starts from the matching end.
	 */
	private static void activateSwitch(int link) {
		for(int i = 1; i < objects.length; ++i) {
			if(link == objects[i][5]) {
				objects[i][6] = ((objects[i][6] == 1) ? 0 : 1);
				switch(objects[i][0]) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 14:
					case 15:
					case 16:
					case 17:
						if(objects[i][6] == 1) {
							objects[i][7] = 1;
						} else {
							objects[i][7] = 99;
						}
						break;
				}
			}
		}

	}

	/**
	 * Decides whether a touch stuns the hazard or hurts the player. Rising or at the peak of a
	 * jump, diving, or touching an already stunned hazard stuns or spares; kind 30 hurts in every
	 * case. A fresh stun lasts 200 frames and saves the hazard's mode in slot 15; a hurt starts 60
	 * frames of deathTimer with gravity 400 unless invulnTimer is running.
	 */
	private static void onHazardTouched(int index) {
		if(((jumping && velocityY >= 0) || diving || objects[index][9] != 0) && objects[index][0] != 30) {
			if(objects[index][9] == 0) {
				if(objects[index][0] == 28) {
					if(objects[index][8] == 3 || objects[index][8] == 4 || objects[index][8] == 5) {
						objects[index][15] = objects[index][8];
					} else {
						objects[index][15] = 1;
					}

					objects[index][8] = 2;
					objects[index][9] = 200;
				} else if(objects[index][0] == 29) {
					if(objects[index][8] == 2) {
						objects[index][15] = objects[index][8];
					} else {
						objects[index][15] = 0;
					}

					objects[index][8] = 1;
					objects[index][9] = 200;
				}

				hazardStunned = true;
				setFocus(objects[index][1], objects[index][2]);
				velocityY = 0;
			}
		} else {
			if(invulnTimer != 0) {
				return;
			}

			TreasureTowers.playSound(3);
			state = 2;
			deathTimer = 60;
			gravity = 400;
			velocityY = -1;
			jumping = false;
			jumpRequested = false;
			setFocus(objects[index][1], objects[index][2]);
		}
	}

	/**
	 * Midpoint between the player and a point; e.g. player x 1000 and point 3000 give 1000 -
	 * (-2000 >> 1) = 2000.
	 */
	private static void setFocus(int x, int y) {
		focusX = playerX - (playerX - x >> 1);
		focusY = playerY - (playerY - y >> 1);
	}

	/**
	 * Shared landing step. A dive ends here with normal gravity and a false result, which the
	 * crumbling block uses to break; otherwise a queued jump launches at 1100 and marks
	 * jumpStarted, or a finished jump is cleared, and the result is true.
	 */
	private static boolean landOnSurface() {
		if(diving) {
			diving = false;
			gravity = 50;
			if(state == 7) {
				state = 0;
			}

			return false;
		}
		if(jumpRequested) {
			jumpRequested = false;
			jumping = true;
			velocityY = 1100;
			gravity = 50;
			jumpStarted = true;
		} else if(jumping && !jumpStarted) {
			jumping = false;
		}

		return true;
	}

	/**
	 * Bounce rules for a landing. Without down held: in state 6 a landing counts hitCounter down
	 * and switches to state 1 at 3 or less; with 1 to 3 bounces left it bounces at 800 /
	 * hitCounter and then counts down, so 3, 2, 1 give 266, 400 and 800 and ready clears at 0;
	 * otherwise a plain 800 bounce unless a jump or pad launch set the speed. With down held the
	 * first landing stops and sets ready.
	 */
	private static void handleLanding() {
		if(!ducking) {
			if(state == 6) {
				--hitCounter;
				if(hitCounter <= 3) {
					state = 1;
				}
			} else if(hitCounter <= 3 && hitCounter > 0) {
				velocityY = 800 / hitCounter--;
				if(hitCounter == 0) {
					ready = false;
				}
			} else if(!jumpStarted && (!bouncePadJump || velocityY != 1100)) {
				velocityY = 800;
			}
		} else if(!ready) {
			velocityY = 0;
			ready = true;
		} else {
			hitCounter = 0;
		}

		if(bouncePadJump) {
			bouncePadJump = false;
			ready = false;
			playerHeight = 2400;
			halfPlayerHeight = playerHeight >> 1;
		}
	}

	/**
	 * Steps an active kind 11 platform by slot 10 along x (slot 7 of 1) or y (slot 7 of 0) and
	 * reverses it on reaching bound 8 or 9. Example: y 1000, step 128, bounds 1000 and 1512: it
	 * moves to 1128, 1256, 1384 and 1512, then heads back.
	 */
	private static void updateMovingObject(int index) {
		if(objects[index][6] != 0) {
			if(objects[index][7] == 1) {
				objects[index][1] += objects[index][10];
				if(objects[index][1] <= objects[index][8]) {
					objects[index][10] = -objects[index][10];
				} else if(objects[index][1] >= objects[index][9]) {
					objects[index][10] = -objects[index][10];
				}
			} else if(objects[index][7] == 0) {
				objects[index][2] += objects[index][10];
				if(objects[index][2] <= objects[index][8]) {
					objects[index][10] = -objects[index][10];
				} else if(objects[index][2] >= objects[index][9]) {
					objects[index][10] = -objects[index][10];
				}
			}
		}
	}

	public static final boolean isAlive() {
		return state != 11;
	}

	public static final boolean isScoreRecorded() {
		return scoreRecorded;
	}

	/**
	 * With true, fills scoreRecord and banks the result: height score is (riseY + levelHeight) /
	 * 100, and the bonus is 1000 only when no items remain. Example: score 135, riseY -2000 and
	 * levelHeight 102400 give 135 + 1004 + 1000 = 2139. A new best also stores frameCount. With
	 * false it clears the record; either way score and itemsRemaining are reset.
	 */
	public static final void recordScore(boolean recorded) {
		scoreRecorded = recorded;
		if(scoreRecorded) {
			scoreRecord[0] = score;
			scoreRecord[1] = (riseY + levelHeight) / 100;
			if(itemsRemaining > 0) {
				scoreRecord[2] = 0;
			} else {
				scoreRecord[2] = 1000;
			}

			scoreRecord[5] = scoreRecord[0] + scoreRecord[1] + scoreRecord[2];
			scoreRecord[3] = TreasureTowers.totalScore;
			if(scoreRecord[5] > TreasureTowers.getBestScore(levelId)) {
				TreasureTowers.setBestScore(levelId, scoreRecord[5], frameCount);
				scoreRecord[4] = frameCount;
			} else {
				scoreRecord[4] = 0;
			}

			TreasureTowers.totalScore += scoreRecord[5];
			if(levelId > TreasureTowers.highestLevel) {
				TreasureTowers.unlockLevel(levelId);
			}

			TreasureTowers.playSound(7);
		} else {
			for(int i = 0; i < scoreRecord.length; ++i) {
				scoreRecord[i] = 0;
			}
		}

		itemsRemaining = 0;
		score = 0;
	}

	/**
	 * Ticks every object's per-kind timers and movement, then lists in activeObjects those whose
	 * box meets the view window; the ticks run for off-screen objects too, so hazards keep moving
	 * out of view.
	 */
	private static void collectVisibleObjects() {
		activeObjects.removeAllElements();
		// Window origin: view centre minus half the window, wrapped like the camera.
		viewX = viewAngle + halfPlayerBoundsW - viewHalfW;
		if(viewX < 0) {
			viewX = 40960 + viewX;
		} else if(viewX > 40960) {
			viewX -= 40960;
		}

		viewY = cameraTop + halfPlayerBoundsH - viewHalfH;
		for(int i = 0; i < objects.length; ++i) {
			switch(objects[i][0]) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 14:
				case 15:
				case 16:
				case 17:
					// Linked blocks fade: slot 7 climbs to 100 while on and falls to 0 while off.
					if(objects[i][5] != 0) {
						if(objects[i][6] == 1 && objects[i][7] < 100) {
							++objects[i][7];
						} else if(objects[i][6] == 0 && objects[i][7] > 0) {
							--objects[i][7];
						}
					}
					break;
				// A vanished block returns when its counter reaches 0.
				case 5:
				case 19:
				case 20:
					if(objects[i][7] > 0) {
						objects[i][7]--;
					} else {
						objects[i][6] = 1;
					}
					break;
				case 7:
					if(objects[i][7] > 0) {
						--objects[i][7];
					}
					break;
				case 11:
					updateMovingObject(i);
					break;
				// Timed cycle: slot 7 counts down modulo 128 and the block is solid while it is
				// below 48, 48 of every 128 frames. Example: 0 wraps to 127 on the first frame and
				// turns solid 80 frames later at 47.
				case 12:
				case 26:
				case 27:
					--objects[i][7];
					objects[i][7] &= 127;
					objects[i][6] = ((objects[i][7] < 48) ? 1 : 0);
					break;
				// Broken blocks count to 30, after which getVisibleObjects drops them.
				case 13:
					if(objects[i][7] < 30) {
						++objects[i][7];
					}
					break;
				// Flyer: slot 8 is its mode (0 idle, 1 flying, 2 stunned, 3 to 5 pauses after a
				// quarter turn either way or a reversal), slots 10 and 11 a unit direction, 12 and
				// 13 its home, 14 a step counter, 9 the stun timer and 15 the mode to restore.
				case 28:
					if(objects[i][9] > 0) {
						++objects[i][7];
						--objects[i][9];
						if(objects[i][9] == 0) {
							objects[i][7] = 0;
							objects[i][8] = objects[i][15];
							hazardStunned = false;
						}
					} else {
						switch(objects[i][8]) {
							case 0:
								// About one frame in six it starts flying in its current
								// direction.
								if(randomInt(5) == 1) {
									objects[i][8] = 1;
									objects[i][14] = 0;
								}
								break;
							case 1:
								++objects[i][7];
								// Moves 128 units per frame along its direction, with x wrapped.
								objects[i][1] += objects[i][10] * 128;
								objects[i][2] += objects[i][11] * 128;
								if(objects[i][1] < 0) {
									objects[i][1] += 40960;
								} else if(objects[i][1] > 40960) {
									objects[i][1] -= 40960;
								}

								int dirX = objects[i][10];
								int dirY = objects[i][11];
								// Every ninth step it picks a new course.
								if(objects[i][14]++ == 8) {
									// Pick a new direction that stays clear of blocks and near home.
									int searching = 1;
									int attempts = 0;
									while(searching != 0) {
										// randomInt(5) yields 0 to 5: half the picks keep the
										// course, the rest rotate it a quarter turn either way or
										// reverse it, each also choosing the pause mode.
										switch(randomInt(5)) {
											case 0:
											case 1:
											case 2:
												objects[i][8] = 1;
												objects[i][10] = dirX;
												objects[i][11] = dirY;
												break;
											case 3:
												objects[i][8] = 3;
												objects[i][10] = -dirY;
												objects[i][11] = dirX;
												break;
											case 4:
												objects[i][8] = 4;
												objects[i][10] = dirY;
												objects[i][11] = -dirX;
												break;
											case 5:
												objects[i][8] = 5;
												objects[i][10] = -dirX;
												objects[i][11] = -dirY;
												break;
										}

										// The probe box reaches 8 steps (1024 units) ahead; a
										// solid object there, or a probe point more than 3072
										// across or 2048 up or down from home, rejects the pick.
										int probeX = objects[i][1] - (objects[i][3] >> 1) + objects[i][10] * 128 * 8;
										int probeY = objects[i][2] - (objects[i][4] >> 1) + objects[i][11] * 128 * 8;
										if(-1 != findObjectAt(i, probeX, probeY, (objects[i][3] << 1) + objects[i][10] * 128 * 8, (objects[i][4] << 1) + objects[i][11] * 128 * 8)) {
											searching = 1;
										} else if(Math.abs(probeX - objects[i][12]) > 3072) {
											searching = 1;
										} else if(Math.abs(probeY - objects[i][13]) > 2048) {
											searching = 1;
										} else {
											searching = 0;
										}

										// The sixth try is always replaced by a reversal, which
										// ends the search.
										if(++attempts > 5) {
											objects[i][10] = -dirX;
											objects[i][11] = -dirY;
											objects[i][8] = 5;
											searching = 0;
										}
									}

									objects[i][14] = 0;
								}
								break;
							// Pause modes only animate, for 9 frames (17 after a reversal), then
							// return to idle.
							case 3:
								++objects[i][7];
								if(objects[i][14]++ == 8) {
									objects[i][8] = 0;
									objects[i][14] = 0;
								}
								break;
							case 4:
								++objects[i][7];
								if(objects[i][14]++ == 8) {
									objects[i][8] = 0;
									objects[i][14] = 0;
								}
								break;
							case 5:
								++objects[i][7];
								if(objects[i][14]++ == 16) {
									objects[i][8] = 0;
									objects[i][14] = 0;
								}
								break;
						}
					}
					break;
				// Walker: slot 11 is its fall speed, slot 10 its walking direction of -1 or 1, and
				// slot 14 a turn counter that holds mode 2 for 15 frames after a turn.
				case 29: {
					objects[i][2] += objects[i][11];
					if(objects[i][9] > 0) {
						++objects[i][7];
						--objects[i][9];
						if(objects[i][9] == 0) {
							objects[i][7] = 0;
							objects[i][8] = objects[i][15];
							hazardStunned = false;
						}
					} else {
						if(objects[i][14] > 0) {
							objects[i][8] = 2;
							if(++objects[i][14] == 16) {
								objects[i][14] = 0;
								objects[i][8] = 0;
							}
						}

						switch(objects[i][8]) {
							case 0:
								++objects[i][7];
								objects[i][1] += objects[i][10] * 128;
								if(objects[i][1] < 0) {
									objects[i][1] += 40960;
								} else if(objects[i][1] > 40960) {
									objects[i][1] -= 40960;
								}

								// It turns at a solid object just above its feet ahead, when the
								// first object under the next step is not an active kind 15 or 6
								// block, and about one frame in 21 when the next step would move
								// away from the player.
								int turn = 0;
								if(findObjectAt(i, objects[i][1] + objects[i][10] * (objects[i][3] >> 1), objects[i][2] - 4, 1, 1) != -1) {
									turn = 1;
								}

								int floorAhead;
								if((floorAhead = findObjectAt(i, objects[i][1] + objects[i][10] * (objects[i][3] >> 1), objects[i][2] + 4, 1, 1)) != -1 && (objects[floorAhead][0] == 15 || objects[floorAhead][0] == 6)) {
									if(objects[floorAhead][6] == 0) {
										turn = 1;
									}
								} else {
									turn = 1;
								}

								if(randomInt(20) == 1) {
									int distance = Math.abs(playerX - objects[i][1]);
									if(Math.abs(playerX - (objects[i][1] + objects[i][10])) > distance) {
										turn = 1;
									}
								}

								if(turn != 0) {
									objects[i][10] = -objects[i][10];
									objects[i][14] = 1;
								}
								break;
						}
					}

					// It stands only on an active kind 15 or 6 block under its feet, snapping to
					// that block's top; otherwise its fall speed grows by 128 a frame up to 768.
					int standing = 0;
					int support;
					if((support = findObjectAt(i, objects[i][1] - 5, objects[i][2], 10, 1)) != -1 && (objects[support][0] == 15 || objects[support][0] == 6) && objects[support][6] == 1) {
						standing = 1;
					}

					if(standing != 0) {
						objects[i][2] = objects[support][2];
						objects[i][11] = 0;
					} else {
						objects[i][11] += 128;
						objects[i][11] = ((objects[i][11] < 768) ? objects[i][11] : 768);
					}
					break;
				}
				// Crawler: after any pause in slot 9 it moves 256 units a frame. With an active
				// object 768 ahead it moves 768 along the old direction and 768 along (dy, -dx);
				// with no active object at the next point it pauses 4 frames and takes (-dy, dx).
				// Slots 12 and 13 keep the previous direction.
				case 30:
					objects[i][7]++;
					if(objects[i][9] > 0) {
						objects[i][9]--;
					} else {
						int oldDirX = objects[i][10];
						int oldDirY = objects[i][11];
						objects[i][1] += objects[i][10] * 128 << 1;
						objects[i][2] += objects[i][11] * 128 << 1;
						if(objects[i][1] + objects[i][10] < 0) {
							objects[i][1] += 40960;
						} else if(objects[i][1] + objects[i][10] > 40960) {
							objects[i][1] -= 40960;
						}

						int wall;
						if((wall = findObjectAt(i, objects[i][1] + objects[i][11] + objects[i][10] * 768, objects[i][2] - objects[i][10] + objects[i][11] * 768, 0, 0)) != -1 && objects[wall][6] == 1) {
							objects[i][1] += objects[i][10] * 768;
							objects[i][2] += objects[i][11] * 768;
							objects[i][12] = oldDirX;
							objects[i][13] = oldDirY;
							objects[i][10] = oldDirY;
							objects[i][11] = -oldDirX;
							objects[i][1] += objects[i][10] * 768;
							objects[i][2] += objects[i][11] * 768;
							if(objects[i][1] + objects[i][10] < 0) {
								objects[i][1] += 40960;
							} else if(objects[i][1] + objects[i][10] > 40960) {
								objects[i][1] -= 40960;
							}
						} else {
							int ahead;
							if((ahead = findObjectAt(i, objects[i][1] + objects[i][10], objects[i][2] + objects[i][11], 0, 0)) == -1 || objects[ahead][6] == 0) {
								objects[i][9] = 4;
								objects[i][12] = oldDirX;
								objects[i][13] = oldDirY;
								objects[i][10] = -oldDirY;
								objects[i][11] = oldDirX;
							}
						}
					}
					break;
				// Collectibles only advance their animation counter.
				case 31:
				case 32:
				case 33:
					++objects[i][7];
					break;
				// Turns off once the rising line is above it, when its y exceeds riseY.
				case 50:
					++objects[i][7];
					if(objects[i][2] > riseY) {
						objects[i][6] = 0;
					}
					break;
			}

			// Hazards and kind 50 are tested with boxes centred on slots 1 and 2; all other kinds
			// use slots 1 and 2 as the top-left corner.
			if(objects[i][0] == 28 || objects[i][0] == 29 || objects[i][0] == 30) {
				if(!overlapsView(objects[i][1] - (objects[i][3] >> 1), objects[i][2] - (objects[i][4] >> 1), objects[i][3], objects[i][4])) {
					continue;
				}

				activeObjects.addElement(new int[]{i});
			} else if(objects[i][0] == 50) {
				if(overlapsView(objects[i][1] - (objects[i][3] >> 1), objects[i][2] - (objects[i][4] >> 1), objects[i][3], objects[i][4])) {
					activeObjects.addElement(new int[]{i});
				}
			} else if(overlapsView(objects[i][1], objects[i][2], objects[i][3], objects[i][4])) {
				activeObjects.addElement(new int[]{i});
			}
		}

	}

	/**
	 * Returns {0, screen x, screen y, state} for the player's bottom-centre.
	 */
	public static final int[] getPlayerScreenState() {
		return new int[]{0, toScreenX(playerX), toScreenY(playerY), state};
	}

	public static final int[] getViewOffset() {
		return new int[]{viewAngle, cameraTop};
	}

	/**
	 * Removes inactive collectibles and broken blocks that finished their 30-frame count from
	 * activeObjects and returns that same vector, whose contents the next update rebuilds.
	 */
	public static final Vector getVisibleObjects() {
		int size = activeObjects.size();
		for(int i = 0; i < size; i++) {
			int index = ((int[])activeObjects.elementAt(i))[0];
			if(objects[index][6] == 0 && (objects[index][0] != 13 || objects[index][7] >= 30)) {
				switch(objects[index][0]) {
					case 13:
					case 31:
					case 32:
					case 33:
						activeObjects.removeElementAt(i);
						// Stepping back keeps the element that shifted into slot i from being
						// skipped.
						--size;
						--i;
				}
			}
		}
		return activeObjects;
	}

	public static final int getState() {
		return state;
	}

	/**
	 * World to screen relative to the view centre, with no wrap: x equal to viewAngle +
	 * halfPlayerBoundsW maps to 0.
	 */
	public static final int toScreenX(int x) {
		return x - (viewAngle + halfPlayerBoundsW);
	}

	public static final int toScreenY(int y) {
		return y - (cameraTop + halfPlayerBoundsH);
	}

	private static boolean overlapsView(int x, int y, int width, int height) {
		return rectsOverlap(x, y, width, height, viewX, viewY, viewW, viewH);
	}

	/**
	 * First object other than self whose box meets the given box and whose kind is 1 to 27, or -1
	 * if none; callers check the active flag themselves.
	 */
	private static int findObjectAt(int self, int x, int y, int width, int height) {
		for(int i = 0; i < objects.length; ++i) {
			if(i != self && rectsOverlap(objects[i][1], objects[i][2], objects[i][3], objects[i][4], x, y, width, height) && objects[i][0] >= 1 && objects[i][0] <= 27) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Player box: centred on playerX, spanning playerY - playerHeight to playerY.
	 */
	private static boolean overlapsPlayer(int x, int y, int width, int height) {
		return rectsOverlap(playerX - halfPlayerWidth, playerY - playerHeight, playerWidth, playerHeight, x, y, width, height);
	}

	// Also tests the copies shifted by one tower circumference either way.
	private static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Edges are inclusive, so boxes that only touch count. Example: a box from x 40900, 200
		// wide, meets one at x 50, 10 wide, through the copy at 41010.
		for(int i = -1; i <= 1; ++i) {
			if(y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 + i * 40960 >= x1 && x2 + i * 40960 <= x1 + w1) {
				return true;
			}
		}

		return false;
	}

	public static final void setViewport(int width, int height) {
		viewW = width;
		viewHalfW = viewW >> 1;
		viewH = height;
		viewHalfH = viewH >> 1;
	}

	public static final void setPlayerBounds(int playerBoundsW, int playerBoundsH) {
		TowerGame.playerBoundsW = playerBoundsW;
		halfPlayerBoundsW = TowerGame.playerBoundsW >> 1;
		TowerGame.playerBoundsH = playerBoundsH;
		halfPlayerBoundsH = TowerGame.playerBoundsH >> 1;
	}

	/**
	 * Clears the player and score, reloads the level and then centres the screen on the middle of
	 * the player at its start point; the rising line restarts at 3840 and keys are cleared.
	 */
	public static final void startLevel(int level) {
		resetState();
		System.out.println("Init level " + level);
		levelId = level;
		// Must precede loadLevel, which counts items into itemsRemaining that this call zeroes.
		recordScore(false);
		frameCount = 0;
		goalEntered = false;
		loadLevel(levelId);
		viewAngle = playerX - halfPlayerBoundsW;
		cameraTop = playerY - halfPlayerHeight - halfPlayerBoundsH;
		riseY = 3840;
		ducking = false;
		jumpReleased = true;
		moving = false;
		leftKey = false;
		rightKey = false;
		upKey = false;
		downKey = false;
		fireKey = false;
		actionKey = false;
		hazardStunned = false;
	}

	public static final int getLevelId() {
		return levelId;
	}

	// Parse the level file and fill the object table.
	public static final void loadLevel(int level) {
		// Tracks the highest object (smallest y) with a file kind below 21; it anchors the goal.
		int topY = 0;
		int topIndex = 0;
		Stack stack = new Stack();
		// switchStates[link] is -1 until a switch with that link is read, then 1 for file kind 8
		// and 0 for file kind 9.
		int[] switchStates = new int[25];

		for(int i = 0; i < 25; ++i) {
			switchStates[i] = -1;
		}

		try {
			DataInputStream stream;
			// The resource starts with a level count byte, and each level is prefixed by its byte
			// length, so earlier levels can be skipped.
			if(level > (stream = TreasureTowers.openResource("/towers.bin")).readUnsignedByte()) {
				System.out.println("Illigal id");
				return;
			}

			for(int j = 1; j < level; ++j) {
				stream.skip(stream.readUnsignedShort());
			}

			// A short is skipped, then the height is read.
			stream.readUnsignedShort();
			// File height times 512, rounded up to a multiple of GameView.blockUnit << 3; an exact
			// multiple gains one whole unit. Example with a multiple of 1024: 4608 becomes 5120.
			levelHeight = (stream.readUnsignedShort() << 2 << 7);
			levelHeight += ((GameView.blockUnit << 3) - levelHeight % (GameView.blockUnit << 3));
			// The count includes the player start entry, which takes no slot.
			int count = stream.readUnsignedShort();
			objects = new int[count - 1][];

			for(int index = 0; index < count - 1; ++index) {
				// Header byte: bit 7 marks a sized record, bit 6 a following link byte, and the
				// low 6 bits hold the file kind.
				int header = stream.readUnsignedByte();
				int sizedFlag = header & 128;
				int linkFlag = header & 64;
				int kind = header & 63;
				int link;
				if(linkFlag == 64) {
					link = stream.readUnsignedByte();
				} else {
					link = 0;
				}

				int x = 0;
				int y = 0;
				int width = 0;
				int height = 0;
				// Sized records, and kinds 27 and 28 in any case, store x and width in units of
				// 2048 and y and height in units of 512; others store x and y in units of 128 and
				// leave the size 0.
				if(sizedFlag == 128 || kind == 27 || kind == 28) {
					x = stream.readUnsignedByte() << 4 << 7;
					y = (stream.readUnsignedShort() << 2 << 7) - levelHeight;
					width = stream.readUnsignedByte() << 4 << 7;
					height = stream.readUnsignedByte() << 2 << 7;
				} else {
					x = stream.readUnsignedShort() << 7;
					y = (stream.readUnsignedShort() << 7) - levelHeight;
				}

				if(y < topY && kind < 21) {
					topY = y;
					topIndex = index;
				}

				int[] object;
				// Row length depends on the file kind so the per-kind slots fit.
				switch(kind) {
					case 2:
					case 11:
					case 12:
					case 13:
					case 14:
						object = new int[9];
						break;
					case 4:
					case 5:
						object = new int[11];
						break;
					case 24:
					case 25:
						object = new int[16];
						break;
					case 26:
						object = new int[14];
						break;
					default:
						object = new int[8];
						break;
				}

				object[3] = width;
				object[4] = height;
				object[6] = 1;
				object[5] = link;
				object[1] = x;
				object[2] = y;
				object[7] = 0;
				// Maps file kind to game kind; most kinds also fix the box size or starting slots.
				switch(kind) {
					case 1:
						// Block size picks the kind: 2048 high gives 1 to 4 at random when 2048
						// wide, 14 when 4096 wide and 15 otherwise; 4096 high gives 16 or 18; 6144
						// high gives 17.
						switch(height) {
							case 2048:
								if(width == 2048) {
									object[0] = 1 + randomInt(3);
								} else if(width == 4096) {
									object[0] = 14;
								} else {
									object[0] = 15;
								}
								break;
							case 4096:
								if(width == 2048) {
									object[0] = 16;
								} else {
									object[0] = 18;
								}
								break;
							case 6144:
								object[0] = 17;
								break;
							default:
								System.out.println("Unknown size! h: " + height + " w: " + width);
								object[0] = 1;
								break;
						}

						// A linked block whose switch has not been read yet is queued on the stack
						// and resolved after the loop.
						if(link == 0) {
							object[6] = 1;
						} else if(switchStates[link] == -1) {
							stack.push(new Integer(index));
						} else {
							object[6] = switchStates[link];
						}

						// The fade counter starts at the matching end: 100 when on, 0 when off.
						object[7] = object[6] * 100;
						break;
					case 2:
						if(width == 2048) {
							object[0] = 5;
						} else if(width == 4096) {
							object[0] = 19;
						} else {
							object[0] = 20;
						}
						// Slot 8 starts at 1, so the side push in updateHorizontal works from the
						// first contact.
						object[8] = 1;
						break;
					case 3:
						object[0] = 6;
						break;
					// Platform: taller than wide moves in y. It starts at the low end of its range
					// moving +128, while file kind 5 starts at the high end moving -128; the range
					// is the file box minus the platform's own 4096 by 2048 size.
					case 4:
						object[0] = 11;
						object[3] = 4096;
						object[4] = 2048;
						if(link == 0) {
							object[6] = 1;
						} else if(switchStates[link] == -1) {
							stack.push(new Integer(index));
						} else {
							object[6] = switchStates[link];
						}

						if(width < height) {
							object[7] = 0;
							object[8] = y;
							object[9] = object[8] + (height - object[4]);
							object[2] = object[8];
							object[10] = 128;
						} else {
							object[7] = 1;
							object[8] = x;
							object[9] = object[8] + (width - object[3]);
							object[1] = object[8];
							object[10] = 128;
						}
						break;
					case 5:
						object[0] = 11;
						object[3] = 4096;
						object[4] = 2048;
						if(link == 0) {
							object[6] = 1;
						} else if(switchStates[link] == -1) {
							stack.push(new Integer(index));
						} else {
							object[6] = switchStates[link];
						}

						if(width < height) {
							object[7] = 0;
							object[8] = y;
							object[9] = object[8] + (height - object[4]);
							object[2] = object[9];
							object[10] = -128;
						} else {
							object[7] = 1;
							object[8] = x;
							object[9] = object[8] + (width - object[3]);
							object[1] = object[9];
							object[10] = -128;
						}
						break;
					case 7:
						object[0] = 7;
						break;
					case 8:
					case 9:
						object[0] = 8;
						if(kind == 8) {
							object[6] = 1;
							switchStates[link] = 1;
						} else {
							object[6] = 0;
							switchStates[link] = 0;
						}

						object[7] = 0;
						break;
					// Timed blocks: the file kind sets the starting phase of 0, 32, 64 or 96, and
					// file kind 11 starts off.
					case 11:
					case 12:
					case 13:
					case 14:
						if(width == 2048) {
							object[0] = 12;
						} else if(width == 4096) {
							object[0] = 26;
						} else {
							object[0] = 27;
						}

						if(kind == 11) {
							object[7] = 0;
							object[6] = 0;
						} else if(kind == 12) {
							object[7] = 32;
							object[6] = 1;
						} else if(kind == 13) {
							object[7] = 64;
							object[6] = 1;
						} else {
							object[7] = 96;
							object[6] = 1;
							object[8] = 1;
						}
						break;
					case 20:
					case 22:
					case 23:
						++itemsRemaining;
						if(kind == 22) {
							object[0] = 31;
						} else if(kind == 23) {
							object[0] = 32;
						} else if(kind == 20) {
							object[0] = 33;
						}

						object[3] = 640;
						object[4] = 640;
						break;
					case 21:
						// Player start: not stored, the slot is reused by the next entry.
						playerX = x;
						playerY = y;
						// Decrementing index lets the next record fill this slot; the array was
						// sized count - 1 for it.
						--index;
						continue;
					case 24:
						object[0] = 28;
						object[3] = 1536;
						object[4] = 1536;
						object[6] = 1;
						object[5] = link;
						object[1] = x;
						object[2] = y;
						object[8] = 0;
						object[9] = 0;
						object[10] = 0;
						object[11] = -1;
						object[12] = object[1];
						object[13] = object[2];
						object[14] = 0;
						object[15] = 1;
						break;
					case 25:
						object[0] = 29;
						object[3] = 768;
						object[4] = 1280;
						object[6] = 1;
						object[5] = link;
						object[1] = x;
						object[2] = y;
						object[8] = 0;
						object[9] = 0;
						// randomInt(1) is 0 or 1, so the start direction is -1 or 1.
						object[10] = ((randomInt(1) == 0) ? -1 : 1);
						object[11] = 0;
						object[12] = 0;
						object[13] = 0;
						object[14] = 0;
						object[15] = 0;
						break;
					case 26:
						object[0] = 30;
						object[3] = 768;
						object[4] = 768;
						object[6] = 1;
						object[5] = link;
						object[1] = x;
						object[2] = y;
						object[8] = 0;
						object[9] = 0;
						object[10] = 1;
						object[11] = 0;
						object[12] = 0;
						object[13] = -1;
						break;
					case 27:
						switch(height) {
							case 4096:
								// Kinds from 50 up are skipped by both collision passes.
								object[0] = 52;
								break;
							case 6144:
								object[0] = 53;
								break;
							case 10240:
								object[0] = 54;
								break;
							default:
								System.out.println("Unknown size! h: " + height + " w: " + width);
								object[0] = 52 + randomInt(2);
								break;
						}
						break;
					case 28:
						switch(height) {
							case 4096:
								object[0] = 55;
								break;
							case 6144:
								object[0] = 56;
								break;
							case 10240:
								object[0] = 57;
								break;
							default:
								System.out.println("Unknown size! h: " + height + " w: " + width);
								object[0] = 55 + randomInt(2);
								break;
						}
						break;
					case 29:
						object[0] = 51;
						object[3] = 2048;
						object[4] = 4096;
						break;
					case 30:
						object[0] = 62;
						object[3] = 2048;
						object[4] = 2048;
						break;
					case 31:
						object[0] = 50;
						object[3] = 6144;
						object[4] = 6144;
						break;
					case 32:
						object[0] = 58;
						object[3] = 2048;
						object[4] = 2048;
						break;
					case 33:
						object[0] = 59;
						object[3] = 2048;
						object[4] = 2048;
						break;
					case 34:
						object[0] = 60;
						object[3] = 2048;
						object[4] = 2048;
						break;
					case 35:
						object[0] = 61;
						object[3] = 2048;
						object[4] = 2048;
						break;
					default:
						// An unknown kind keeps slot 0 at 0, the default of a new int array.
						System.out.println("Unknown type: " + kind);
						break;
				}

				objects[index] = object;
			}

			// Objects whose switch appeared later in the file take its state now.
			while(!stack.isEmpty()) {
				int pending = (Integer)stack.pop();
				objects[pending][6] = switchStates[objects[pending][5]];
			}

			// The goal sways from 4096 left of the top object to 4096 past its right edge, both
			// wrapped, 8192 above it. Example: top x 39000 and width 2048 give swayMin 34904,
			// swayMax 4184 and a range across the seam of 10240.
			swayMin = objects[topIndex][1] - 4096;
			if(swayMin < 0) {
				swayMin += 40960;
			}

			swayMax = objects[topIndex][1] + objects[topIndex][3] + 4096;
			if(swayMax > 40960) {
				swayMax -= 40960;
			}

			goalX = swayMin;
			goalY = objects[topIndex][2] - 8192;
			swaySpeed = 128;
			if(swayMax - swayMin < 0) {
				swayRange = swayMax + 40960 - swayMin;
			} else {
				swayRange = swayMax - swayMin;
			}

			swayPos = 0;
			stream.close();
		} catch(Exception ex) {
			// Errors are printed and the method returns with whatever was read so far.
			System.out.println("Unable to load level! " + ex);
			return;
		}

	}

	/**
	 * Returns 0 to max inclusive; each nonzero result comes from the two remainders k and -k, and
	 * 0 from one.
	 */
	public static final int randomInt(int max) {
		return Math.abs(random.nextInt() % (max + 1));
	}

	public static final int getFrameCount() {
		return frameCount;
	}

	/**
	 * Latches the six key states that the next update reads.
	 */
	public static final void setControls(boolean left, boolean right, boolean up, boolean down, boolean fire, boolean action) {
		leftKey = left;
		rightKey = right;
		upKey = up;
		downKey = down;
		fireKey = fire;
		actionKey = action;
	}

	// Apply player input and resolve horizontal collisions.
	private static void updateHorizontal() {
		// Held keys set a speed of 256 >> hitCounter; with none held, friction removes 100 per
		// frame, e.g. 250 becomes 150, 50, then 0.
		if(leftKey) {
			velocityX = -(256 >> hitCounter);
			moving = true;
		} else if(rightKey) {
			velocityX = 256 >> hitCounter;
			moving = true;
		} else {
			moving = false;
			if(velocityX > 0) {
				velocityX = ((velocityX > 100) ? (velocityX - 100) : 0);
			} else if(velocityX < 0) {
				velocityX = ((velocityX < -100) ? (velocityX + 100) : 0);
			}
		}

		// No steering during a jump.
		if(jumping) {
			velocityX = 0;
		}

		playerX += velocityX;

		// Collisions are tested at the moved position and then undone or pushed back.
		if(velocityX != 0) {
			for(int i = 0; i < activeObjects.size(); i++) {
				int index = ((int[])activeObjects.elementAt(i))[0];
				if(objects[index][0] < 50) {
					// A vertical platform in the way cancels the move.
					if(objects[index][0] == 11 && objects[index][7] == 0) {
						if(overlapsPlayer(objects[index][1], objects[index][2] - objects[index][6] * objects[index][10], objects[index][3], objects[index][4])) {
							playerX -= velocityX;
							velocityX = 0;
						}
					} else if(objects[index][0] == 11 && objects[index][7] == 1) {
						if(overlapsPlayer(objects[index][1], objects[index][2], objects[index][3], objects[index][4])) {
							int carry = objects[index][6] * objects[index][10];
							// Moving the same way as a horizontal platform subtracts its carry;
							// moving against it undoes the move and adds the carry to velocityX.
							if(velocityX < 0 && carry < 0 || velocityX > 0 && carry > 0) {
								velocityX -= carry;
								playerX -= carry;
							} else {
								playerX -= velocityX;
								velocityX += carry;
							}
						}
					} else if(objects[index][0] == 28) {
						if(deathTimer == 0 && overlapsPlayer(objects[index][1] - (objects[index][3] >> 1), objects[index][2] - (objects[index][4] >> 1), objects[index][3], objects[index][4])) {
							onHazardTouched(index);
						}
					} else if(objects[index][0] == 29) {
						if(deathTimer == 0 && overlapsPlayer(objects[index][1] - (objects[index][3] >> 1), objects[index][2] - objects[index][4], objects[index][3], objects[index][4])) {
							onHazardTouched(index);
						}
					} else if(objects[index][0] == 30) {
						if(deathTimer == 0 && overlapsPlayer(objects[index][1] - (objects[index][3] >> 1) + (objects[index][11] * 3 << 7), objects[index][2] - (objects[index][4] >> 1) - (objects[index][10] * 3 << 7), objects[index][3], objects[index][4])) {
							onHazardTouched(index);
						}
					} else if(objects[index][0] != 31 && objects[index][0] != 32 && objects[index][0] != 33) {
						if(overlapsPlayer(objects[index][1], objects[index][2], objects[index][3], objects[index][4])) {
							switch(objects[index][0]) {
								// Vanishing and timed blocks push only when slot 8 is already 1:
								// the first overlapping frame while solid only sets it, and
								// touching one while off resets it.
								case 5:
								case 12:
								case 19:
								case 20:
								case 26:
								case 27:
									if(objects[index][6] == 1) {
										if(objects[index][8] == 1) {
											if(velocityX > 0) {
												// Push-out to the left: e.g. playerX 10000 with half
												// width 475 against a block at 10400 gives push 76,
												// leaving the right edge at 10399.
												int edge = (playerX + halfPlayerWidth) % 40960;
												int push = edge - objects[index][1] + 1;
												velocityX -= push;
												playerX -= push;
											} else {
												int edge;
												if((edge = playerX - halfPlayerWidth) < 0) {
													edge = 40960 + edge;
												}

												int push = objects[index][1] + objects[index][3] - edge + 1;
												velocityX += push;
												playerX += push;
											}
										} else {
											objects[index][8] = 1;
										}
									} else {
										objects[index][8] = 0;
									}
									break;
								// Bounce pads and switches block sideways even when off.
								case 7:
								case 8:
									if(velocityX > 0) {
										int edge = (playerX + halfPlayerWidth) % 40960;
										int push = edge - objects[index][1] + 1;
										velocityX -= push;
										playerX -= push;
									} else {
										int edge;
										if((edge = playerX - halfPlayerWidth) < 0) {
											edge = 40960 + edge;
										}

										int push = objects[index][1] + objects[index][3] - edge + 1;
										velocityX += push;
										playerX += push;
									}
									break;
								default:
									if(objects[index][6] == 1) {
										if(velocityX > 0) {
											int edge = (playerX + halfPlayerWidth) % 40960;
											int push = edge - objects[index][1] + 1;
											velocityX -= push;
											playerX -= push;
										} else {
											int edge;
											if((edge = playerX - halfPlayerWidth) < 0) {
												edge = 40960 + edge;
											}

											int push = objects[index][1] + objects[index][3] - edge + 1;
											velocityX += push;
											playerX += push;
										}
									}
									break;
							}
						} else {
							// Not touching arms the side push for these blocks.
							switch(objects[index][0]) {
								case 5:
								case 12:
								case 19:
								case 20:
								case 26:
								case 27:
									objects[index][8] = 1;
									break;
							}
						}
					} else if(overlapsPlayer(objects[index][1] - (objects[index][3] >> 1), objects[index][2] - (objects[index][4] >> 1), objects[index][3], objects[index][4])) {
						if(objects[index][6] == 1) {
							TreasureTowers.playSound(9);
							objects[index][6] = 0;
							--itemsRemaining;
							if(objects[index][0] == 31) {
								score += 10;
							} else if(objects[index][0] == 32) {
								score += 100;
							} else {
								score += 25;
							}
						}
					}
				}
			}
		}

		if(playerX < 0) {
			playerX = 40960 + playerX;
		} else if(playerX > 40960) {
			playerX -= 40960;
		}

		// Up queues a jump: gravity 400 drops the player fast, and landOnSurface launches it at
		// 1100 on contact. It needs jumpReleased and no jump, dive or ready in progress.
		if(upKey) {
			if(!jumping && !jumpRequested && !diving && !ready && jumpReleased) {
				jumpRequested = true;
				velocityY = 0;
				gravity = 400;
				TreasureTowers.playSound(4);
			}

			jumpReleased = true;
			ducking = false;
			return;
		}

		// Down starts a dive at gravity 400 in state 7; a pad launch keeps its upward speed.
		if(downKey) {
			if(!jumping && !diving && !ready) {
				gravity = 400;
				diving = true;
				state = 7;
				TreasureTowers.playSound(5);
				if(!bouncePadJump) {
					velocityY = 0;
				}
			}

			ducking = true;
			jumpReleased = false;
			return;
		}

		ducking = false;
		jumpReleased = false;
	}

	/**
	 * Starts a hop: zero speed and gravity hold the player still for the frame, and the next
	 * update turns the flag into state 6 with a bounce count.
	 */
	private static void bounceOff() {
		hopRequested = true;
		velocityY = 0;
		gravity = 0;
		state = (moving ? 4 : 5);
		playerHeight = 2400;
		halfPlayerHeight = playerHeight >> 1;
	}

	public static final int getRiseScreenY() {
		return toScreenY(riseY);
	}

	public static final void clearInputs() {
		ducking = false;
		moving = false;
	}

	// Apply gravity to the player and stop at the bottom of the level.
	private static void updateVertical() {
		// Falling or at rest: gravity adds downward speed up to 1100, and the floor at y 1280
		// catches the player at 1279 with an 800 bounce, also marking pendingLanding while hurt.
		if(velocityY <= 0) {
			if(!bouncePadJump && state != 9 && state != 7 && !ready && state != 2) {
				state = 9;
			}

			velocityY = ((velocityY - gravity < -1100) ? -1100 : (velocityY - gravity));
			if(playerY - velocityY <= 1280) {
				playerY -= velocityY;
			} else {
				playerY = 1279;
				if(deathTimer > 0) {
					pendingLanding = true;
				}

				velocityY = 800;
				landOnSurface();
			}

			return;
		}
		// Rising: leave the falling state, show state 8 during a jump, then move up and slow by
		// gravity.
		if(state == 9 && state != 8) {
			state = 0;
		}

		if(jumping) {
			state = 8;
		}

		playerY -= velocityY;
		velocityY -= gravity;
	}

	/**
	 * Restores the last saved record. It first calls startLevel to rebuild the level from the
	 * resource, then reads state in exactly the order saveGame wrote it, so the two lists must
	 * change together. Rows saved as -1 keep the reloaded values; the others are rebuilt at a
	 * length chosen by game kind and filled from slot 1.
	 */
	public static final void loadGame() {
		try {
			TreasureTowers.openRecordStore("ttGame");
			// The newest record has ID getNextRecordID() - 1.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(TreasureTowers.recordStore.getRecord(TreasureTowers.recordStore.getNextRecordID() - 1));
			DataInputStream dataInputStream = new DataInputStream(inputStream);

			try {
				TreasureTowers.gameProgress = dataInputStream.readInt();
				TreasureTowers.gameCounter = dataInputStream.readInt();
				TreasureTowers.totalScore = dataInputStream.readInt();
				levelId = dataInputStream.readInt();
				startLevel(levelId);
				scoreRecorded = dataInputStream.readBoolean();
				levelHeight = dataInputStream.readInt();
				riseY = dataInputStream.readInt();
				score = dataInputStream.readInt();
				itemsRemaining = dataInputStream.readInt();
				frameCount = dataInputStream.readInt();
				bouncePadJump = dataInputStream.readBoolean();
				gravity = dataInputStream.readInt();
				landed = dataInputStream.readBoolean();
				hazardStunned = dataInputStream.readBoolean();
				viewX = dataInputStream.readInt();
				viewY = dataInputStream.readInt();
				// Java evaluates arguments left to right, so width is read before height.
				setViewport(dataInputStream.readInt(), dataInputStream.readInt());
				viewAngle = dataInputStream.readInt();
				cameraTop = dataInputStream.readInt();
				setPlayerBounds(dataInputStream.readInt(), dataInputStream.readInt());
				playerX = dataInputStream.readInt();
				playerY = dataInputStream.readInt();
				playerHeight = dataInputStream.readInt();
				halfPlayerHeight = playerHeight >> 1;
				playerWidth = dataInputStream.readInt();
				halfPlayerWidth = playerWidth >> 1;
				state = dataInputStream.readInt();
				velocityX = dataInputStream.readInt();
				velocityY = dataInputStream.readInt();
				hitCounter = dataInputStream.readInt();
				deathTimer = dataInputStream.readInt();
				jumping = dataInputStream.readBoolean();
				jumpRequested = dataInputStream.readBoolean();
				diving = dataInputStream.readBoolean();
				ready = dataInputStream.readBoolean();
				hopRequested = dataInputStream.readBoolean();
				invulnTimer = dataInputStream.readInt();
				pendingLanding = dataInputStream.readBoolean();
				GameView.flashPlayed = dataInputStream.readBoolean();
				GameView.burstPlayed = dataInputStream.readBoolean();
				swayMin = dataInputStream.readInt();
				swayMax = dataInputStream.readInt();
				goalX = dataInputStream.readInt();
				goalY = dataInputStream.readInt();
				swaySpeed = dataInputStream.readInt();
				swayRange = dataInputStream.readInt();
				swayPos = dataInputStream.readInt();
				goalEntered = dataInputStream.readBoolean();
				int count = dataInputStream.readInt();

				for(int i = 0; i < count; i++) {
					int type;
					if((type = dataInputStream.readInt()) != -1) {
						int size;
						switch(type) {
							case 5:
							case 12:
							case 19:
							case 20:
							case 26:
							case 27:
								size = 9;
								break;
							case 11:
								size = 11;
								break;
							case 28:
							case 29:
								size = 16;
								break;
							case 30:
								size = 14;
								break;
							default:
								size = 8;
								break;
						}
						objects[i] = new int[size];
						objects[i][0] = type;
						for(int k = 1; k < size; k++) {
							objects[i][k] = dataInputStream.readInt();
						}
					}
				}
			} catch(IOException ex) {
				System.out.println(ex);
				ex.printStackTrace();
			}
			TreasureTowers.closeRecordStore();
			return;
		} catch(Exception ex2) {
			System.out.println("load GameError " + ex2);
			ex2.printStackTrace();
			return;
		}
	}

	/**
	 * Writes every field loadGame reads, in the same order, into one record, or deletes the saved
	 * record when TreasureTowers.discardSavedGame is set. Unlinked blocks, kind 18 and kinds from
	 * 50 up are written as a single -1, and loadGame takes those rows from the reloaded level.
	 */
	public static final void saveGame() {
		try {
			if(!TreasureTowers.discardSavedGame) {
				TreasureTowers.openRecordStore("ttGame");
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

				try {
					dataOutputStream.writeInt(TreasureTowers.gameProgress);
					dataOutputStream.writeInt(TreasureTowers.gameCounter);
					dataOutputStream.writeInt(TreasureTowers.totalScore);
					dataOutputStream.writeInt(levelId);
					dataOutputStream.writeBoolean(scoreRecorded);
					dataOutputStream.writeInt(levelHeight);
					dataOutputStream.writeInt(riseY);
					dataOutputStream.writeInt(score);
					dataOutputStream.writeInt(itemsRemaining);
					dataOutputStream.writeInt(frameCount);
					dataOutputStream.writeBoolean(bouncePadJump);
					dataOutputStream.writeInt(gravity);
					dataOutputStream.writeBoolean(landed);
					dataOutputStream.writeBoolean(hazardStunned);
					dataOutputStream.writeInt(viewX);
					dataOutputStream.writeInt(viewY);
					dataOutputStream.writeInt(viewW);
					dataOutputStream.writeInt(viewH);
					dataOutputStream.writeInt(viewAngle);
					dataOutputStream.writeInt(cameraTop);
					dataOutputStream.writeInt(playerBoundsW);
					dataOutputStream.writeInt(playerBoundsH);
					dataOutputStream.writeInt(playerX);
					dataOutputStream.writeInt(playerY);
					dataOutputStream.writeInt(playerHeight);
					dataOutputStream.writeInt(playerWidth);
					dataOutputStream.writeInt(state);
					dataOutputStream.writeInt(velocityX);
					dataOutputStream.writeInt(velocityY);
					dataOutputStream.writeInt(hitCounter);
					dataOutputStream.writeInt(deathTimer);
					dataOutputStream.writeBoolean(jumping);
					dataOutputStream.writeBoolean(jumpRequested);
					dataOutputStream.writeBoolean(diving);
					dataOutputStream.writeBoolean(ready);
					dataOutputStream.writeBoolean(hopRequested);
					dataOutputStream.writeInt(invulnTimer);
					dataOutputStream.writeBoolean(pendingLanding);
					dataOutputStream.writeBoolean(GameView.flashPlayed);
					dataOutputStream.writeBoolean(GameView.burstPlayed);
					dataOutputStream.writeInt(swayMin);
					dataOutputStream.writeInt(swayMax);
					dataOutputStream.writeInt(goalX);
					dataOutputStream.writeInt(goalY);
					dataOutputStream.writeInt(swaySpeed);
					dataOutputStream.writeInt(swayRange);
					dataOutputStream.writeInt(swayPos);
					dataOutputStream.writeBoolean(goalEntered);
					int length = objects.length;
					dataOutputStream.writeInt(length);
					for(int i = 0; i < length; ++i) {
						int type;
						if((type = objects[i][0]) < 50) {
							switch(type) {
								case 1:
								case 2:
								case 3:
								case 4:
								case 14:
								case 15:
								case 16:
								case 17:
									if(objects[i][5] == 0) {
										dataOutputStream.writeInt(-1);
									} else {
										for(int j = 0; j < objects[i].length; ++j) {
											dataOutputStream.writeInt(objects[i][j]);
										}
									}
									break;
								case 18:
									dataOutputStream.writeInt(-1);
									break;
								default:
									for(int k = 0; k < objects[i].length; ++k) {
										dataOutputStream.writeInt(objects[i][k]);
									}
									break;
							}
						} else {
							dataOutputStream.writeInt(-1);
						}
					}
				} catch(IOException ex) {
					System.out.println(ex);
					ex.printStackTrace();
				}
				byte[] array = byteArrayOutputStream.toByteArray();
				// The first save adds the record; later saves overwrite the newest one.
				if(TreasureTowers.recordStore.getNumRecords() == 0) {
					TreasureTowers.recordStore.addRecord(array, 0, array.length);
				} else {
					TreasureTowers.recordStore.setRecord(TreasureTowers.recordStore.getNextRecordID() - 1, array, 0, array.length);
				}
				TreasureTowers.closeRecordStore();
			} else {
				TreasureTowers.openRecordStore("ttGame");
				if(TreasureTowers.recordStore.getNumRecords() != 0) {
					TreasureTowers.recordStore.deleteRecord(TreasureTowers.recordStore.getNextRecordID() - 1);
				}
				TreasureTowers.closeRecordStore();
			}
			return;
		} catch(Exception ex2) {
			System.out.println("Save Game error " + ex2);
			ex2.printStackTrace();
			return;
		}
	}
}
