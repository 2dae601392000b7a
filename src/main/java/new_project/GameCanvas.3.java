package new_project;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static int ballIndex;
	static int bonusScore;

	static Image backImage2;
	static Image tableImage;
	static Image buttonImage2;
	static Image titleImage;
	static Image images[] = new Image[7];

	private static Ball firstBall = null;
	static Ball cueBall;
	private static Ball banner;
	private static Ball ballList[];
	static Ball balls[] = new Ball[16];

	private static int flagBits;
	private static int keyMask;
	private static boolean isAimPending;
	/**
	 * Two blocks of four ints, one block per player, addressed as activePlayer << 2.
	 */
	private static int activeMasks[] = new int[8];
	private static int ballMask;
	private static int keyCode;
	private static int keyIndex;
	private static int ballRadius;
	private static int levelData[];
	/**
	 * 60 record rows of five columns, filled in order by addRecord through deadline.
	 */
	private static Object entries[][] = new Object[60][5];
	private static int deadline;
	private static int eventOrder[] = new int[24];
	private static int bounces;
	private static byte aiLevel;
	static int controlMode;
	private static byte difficulty;
	private static boolean armed;
	private static byte activeBall;

	private static boolean ballPocketed;
	private static int highlightA;
	private static int highlightB;
	private static int pairCursor;
	private static int handIndex;
	static int activePlayer;
	static boolean fastMode;
	private static boolean ballAnimating;
	private static boolean keyHeld2;
	private static boolean bannerShown;
	private static boolean freeMode;
	private static int hitCount2;
	private static int eventIndex;
	private static int eventTimer;

	// Runs one step of state flags: phase 1 reacts to input (a null ballList ends the state), phase 0 resets its variables.
	private static void handleKey(int flags, int phase) {
		switch (flags) {
			case 0:
				if (phase == 1) {
					// aiLevel values other than 1, 2 and 21 leave the state unchanged.
					switch (aiLevel) {
						case 1:
							switchState(22);
							return;
						case 2:
							switch (controlMode) {
								case 0:
								case 1:
									if (!fastMode) {
										switchState(1);
										return;
									}
									if (isAimPending) {
										switchState(6);
										return;
									}
									switchState(11);
									return;
								case 2:
									switchState(23);
									return;
								default:
									switchState(22);
									return;
							}
						case 21:
							switchState(21);
							return;
						default:
							break;
					}
				}
				if (phase == 0) {
					pairCursor = 0;
					flagBits = 0;
				}
				return;
			case 1:
				if (phase == 1) {
					if (controlMode == 1 && armed) {
						if (difficulty == 2) {
							// difficulty drops from 2 to 1 only; other values are left as they
							// are.
							difficulty--;
						}
						flagBits |= 0x50602;
						highlightA = 31;
						highlightB = 35;
					}
					if (ballList == null) {
						int remaining = countVisibleBalls();
						// The end-of-state threshold depends on the mode: fewer than 2 visible
						// balls in controlMode 1, fewer than 4 otherwise.
						if (controlMode == 1) {
							if (remaining < 2) {
								// A held key chooses bit 1; without one, bit 0x8000 is set
								// instead.
								if (keyHeld2)
									flagBits |= 1;
								else
									flagBits |= 0x8000;
								flagBits |= 0x40600;
								highlightA = 29;
								highlightB = 35;
								if (difficulty == 2) {
									difficulty--;
								}
							}
						} else if (remaining < 4) {
							if (keyHeld2)
								flagBits |= 1;
							else
								flagBits |= 0x8000;
							flagBits |= 0x600;
							highlightA = 29;
							highlightB = 35;
						}
						flagBits |= 2;
						switchState(-1);
						return;
					}
					if ((keyCode & 0x78) != 0) {
						if (controlMode == 1) {
							// In controlMode 1 the mask fills from bit 0 upward, one bit per
							// event, so three events give 0b111 = 7 whichever keyIndex was hit;
							// other modes set the bit for keyIndex itself.
							ballMask = (ballMask << 1) | 1;
						} else {
							ballMask |= (1 << keyIndex);
						}
					}
					if (keyCode == 2) {
						if (keyIndex == 0) {
							if (difficulty == 2) {
								difficulty--;
							}
							switchState(3);
							return;
						}
						if ((controlMode != 2) && (keyIndex == 8)) {
							startShot();
							return;
						}
						// Sets the low 20 bits at once, so any later test of a keyIndex bit below
						// 20 succeeds, and the bit count in state 24 sees 17.
						ballMask |= 0xfffff;
						switchState(2);
						return;
					}
					if (keyCode == 128) {
						if (difficulty == 2) {
							difficulty--;
						}
						switchState(4);
						return;
					}
					if (keyCode == 1) {
						if (controlMode == 2) {
							if (!keyHeld2) {
								keyHeld2 = true;
								hitCount2 = keyIndex;
								// keyIndex 0 is replaced by ballRadius, so hitCount2 is never 0
								// unless ballRadius is 0.
								if (hitCount2 == 0) {
									hitCount2 = ballRadius;
								}
								// ballAnimating is true only when the chosen index equals
								// activeBall.
								ballAnimating = (hitCount2 == activeBall);
							}
						} else {
							keyHeld2 = true;
						}
					}
				}
				if (phase == 0) {
					flagBits |= 0x2000;
					keyHeld2 = false;
					ballMask = 0;
				}
				return;
			case 2:
				if (phase == 1) {
					if (ballList == null) {
						if ((countVisibleBalls() < 4) && (controlMode != 1)) {
							flagBits |= 0x603;
							highlightA = 29;
							highlightB = 35;
						} else if (controlMode == 2) {
							flagBits |= 0x20000;
						}
						switchState(-1);
						return;
					}
					if ((keyCode & 0x78) != 0) {
						if (controlMode == 1) {
							ballMask = (ballMask << 1) | 1;
						} else {
							ballMask |= (1 << keyIndex);
						}
					}
					if (keyCode == 2) {
						if (keyIndex == 0) {
							if (difficulty == 2) {
								difficulty--;
							}
							switchState(3);
							return;
						}
						if ((controlMode != 2) && (keyIndex == 8)) {
							startShot();
							return;
						}
						ballMask |= 0xfffff;
					}
				}
				return;
			case 3:
				if (phase == 1) {
					if (ballList == null) {
						int remaining = countVisibleBalls();
						if (controlMode == 1) {
							if (remaining < 2) {
								flagBits |= 0x40643;
								highlightA = 29;
								highlightB = 35;
							} else {
								flagBits |= 0x42;
							}
						} else if (remaining < 4) {
							highlightA = 29;
							highlightB = 35;
							flagBits |= 0x643;
						} else {
							flagBits |= 0x42;
						}
						switchState(-1);
						return;
					}
					if ((keyCode & 0x78) != 0) {
						if (controlMode == 1) {
							ballMask = (ballMask << 1) | 1;
						} else {
							ballMask |= (1 << keyIndex);
						}
					}
					if (keyCode == 2) {
						if (keyIndex == 8) {
							startShot();
							return;
						}
						if (keyIndex != 0) {
							ballMask |= 0xfffff;
						}
					}
				}
				return;
			case 4:
				if (phase == 1) {
					if (ballList == null) {
						flagBits |= 0x1643;
						highlightA = 28;
						highlightB = 33;
						switchState(-1);
						return;
					}
					if ((keyCode == 2) && (keyIndex == 8)) {
						startShot();
					}
				}
				return;
			case 6:
				if (phase == 1) {
					checkCueLock();
					if (ballList == null) {
						if (controlMode == 1 && (flagBits & 0x40000) != 0) {
							flagBits |= 0x44000;
						}
						if ((ballMask == 0) && (difficulty == 1)) {
							flagBits |= 0x44200;
							highlightA = 31;
						}
						flagBits |= 2;
						switchState(-1);
						return;
					}
					if ((keyCode & 0x78) != 0) {
						ballMask |= (1 << keyIndex);
					}
					if (keyCode == 2) {
						if (keyIndex == 0) {
							if (difficulty == 2) {
								difficulty--;
							}
							switchState(8);
							return;
						}
						if (keyIndex == 8) {
							flagBits |= 0x10;
							switchState(-1);
							return;
						}
						if (controlMode == 0) {
							// Bits 9 through 15 of 0xfe00, so this fires for keyIndex 9 to 15.
							if (((1 << keyIndex) & 0xfe00) != 0) {
								flagBits |= 0x100;
							}
						} else if (((1 << keyIndex) & 0xfe00) != 0) {
							flagBits |= 0x100;
						}
						flagBits |= 0x80;
						switchState(7);
						return;
					}
					if ((keyCode == 128) && (keyIndex == 0)) {
						if (difficulty == 2) {
							difficulty--;
						}
						switchState(9);
						return;
					}
					if (keyCode == 1) {
						// Covers keyIndex 0 while ballRadius is 8 and keyIndex 8 while ballRadius
						// is 0; any other press records hitCount2 instead.
						if (((keyIndex == 0) && (ballRadius == 8))
								|| ((keyIndex == 8) && (ballRadius == 0))) {
							if (!keyHeld2) {
								keyHeld2 = true;
								if ((controlMode == 0) || (controlMode == 1)) {
									ballAnimating = true;
									flagBits |= 0x4000;
									switchState(7);
									return;
								}
							}
						} else {
							if (!keyHeld2) {
								ballMask = 0;
								keyHeld2 = true;
								hitCount2 = keyIndex;
								if (hitCount2 == 0)
									hitCount2 = ballRadius;
							}
						}
					}
				}
				if (phase == 0) {
					ballMask = 0;
					flagBits |= 0x2000;
					keyHeld2 = false;
					// Each player owns a block of four ints, so index 0 or 4; with eight entries
					// only players 0 and 1 fit. 65278 is 0xfefe, which leaves bits 0 and 8 clear.
					activeMasks[activePlayer << 2] = 65278;
				}
				return;
			case 7:
				if (phase == 1) {
					checkCueLock();
					if (ballList == null) {
						if ((ballAnimating) && (difficulty == 1)) {
							flagBits &= ~0x80;
							flagBits |= 0x44202;
							highlightA = 31;
						}
						switchState(-1);
						return;
					}
					if (keyCode == 2) {
						if (keyIndex == 0) {
							flagBits &= ~0x80;
							flagBits |= 2;
							if (difficulty == 2) {
								difficulty--;
							}
							switchState(8);
							return;
						}
						if (keyIndex == 8) {
							flagBits |= 0x10;
							switchState(-1);
						}
					}
				}
				return;
			case 8:
				if (phase == 1) {
					if (ballList == null) {
						flagBits |= 0x40042;
						switchState(-1);
						return;
					}
					if ((keyCode == 2) && (keyIndex == 8)) {
						flagBits |= 0x10;
						switchState(-1);
					}
				}
				return;
			case 9:
				if (phase == 1) {
					if (ballList == null) {
						flagBits |= 0x41642;
						highlightA = 28;
						highlightB = 33;
						switchState(-1);
						return;
					}
					if ((keyCode == 2) && (keyIndex == 8)) {
						flagBits |= 0x10;
						switchState(-1);
					}
				}
				return;
			case 11:
				if (phase == 1) {
					checkCueLock();
					if (ballList == null) {
						if (controlMode == 1 && (flagBits & 0x40000) != 0) {
							flagBits |= 0x44000;
						}
						// Because && binds tighter than ||, this reads as difficulty 1 and either
						// no key held or both ballMask and eventTimer still zero.
						if (difficulty == 1 && (!keyHeld2 || ballMask == 0 && eventTimer == 0)) {
							flagBits |= 0x44200;
							highlightA = 31;
						}
						flagBits |= 2;
						switchState(-1);
						return;
					}
					if ((keyCode & 0x78) != 0) {
						ballMask |= (1 << keyIndex);
					}
					if (keyCode == 2) {
						// eventTimer serves as a bit set of the keyIndex values pressed in this
						// state; phase 0 clears it.
						eventTimer |= (1 << keyIndex);
						if (keyIndex == 0) {
							if (difficulty == 2) {
								difficulty--;
							}
							switchState(14);
							return;
						}
						if (keyIndex == 8) {
							switchState(13);
							return;
						}
						if ((activeMasks[activePlayer << 2] & (1 << keyIndex)) != 0) {
							flagBits |= 0x2000;
							switchState(12);
							return;
						}
						switchState(17);
						return;
					}
					if ((keyCode == 128) && (keyIndex == 0)) {
						if (difficulty == 2) {
							difficulty--;
						}
						switchState(15);
						return;
					}
					if (keyCode == 1 && !keyHeld2) {
						ballMask = 0;
						keyHeld2 = true;
						hitCount2 = keyIndex;
						if (hitCount2 == 0)
							hitCount2 = ballRadius;
						// The second int of the player's block is read as a bit set; ballAnimating
						// becomes true when the bit for hitCount2 is clear.
						ballAnimating = (activeMasks[(activePlayer << 2) + 1] & (1 << hitCount2)) == 0;
						if (ballAnimating && (difficulty == 1 || controlMode == 0)) {
							flagBits |= 0x44200;
							highlightA = 31;
							flagBits |= 2;
						}
					}
				}
				if (phase == 0) {
					ballMask = 0;
					eventTimer = 0;
					keyHeld2 = false;
				}
				return;
			case 12:
				if (phase == 1) {
					checkCueLock();
					if (ballList == null) {
						if (ballAnimating) {
							if (difficulty == 1) {
								flagBits |= 0x44200;
								highlightA = 31;
							}
							flagBits |= 2;
						}
						switchState(-1);
						return;
					}
					if ((keyCode & 0x78) != 0) {
						ballMask |= (1 << keyIndex);
					}
					if (keyCode == 2) {
						eventTimer |= (1 << keyIndex);
						if (keyIndex == 0) {
							if (difficulty == 2) {
								difficulty--;
							}
							switchState(14);
							return;
						}
						if (keyIndex == 8) {
							flagBits |= 0x10;
							switchState(-1);
						}
					}
				}
				return;
			case 13:
				if (phase == 1) {
					if (ballList == null) {
						// Walks the list from firstBall through next. A single qualifying ball,
						// still in state 1, not potted, neither cue nor banner, and either in the
						// player's mask or with ballAnimating set, gives 0x10; otherwise the state
						// ends with 8.
						for (Ball ball = firstBall; ball != null; ball = ball.next) {
							if (ball.state == 1 && !ball.potted && ball != cueBall && ball != banner
									&& ((activeMasks[activePlayer << 2] & (1 << ball.number)) != 0 || ballAnimating)) {
								flagBits |= 0x10;
								switchState(-1);
								return;
							}
						}
						flagBits |= 8;
						switchState(-1);
						return;
					}
					if ((keyCode == 2) && (keyIndex == 0)) {
						flagBits |= 0x10;
						switchState(-1);
						return;
					}
				}
				if (phase == 0) {
					// Plain assignment, not OR: every other flag bit is dropped and only 0x2000
					// (8192) remains.
					flagBits = 8192;
				}
				return;
			case 14:
				if (phase == 1) {
					if (ballList == null) {
						flagBits |= 0x40042;
						switchState(-1);
						return;
					}
					if (keyCode == 2) {
						if (keyIndex == 8) {
							flagBits |= 0x10;
							// Clears 0x200, 0x400 and 2 so that only 0x10 is added on this exit.
							flagBits &= ~0x200;
							flagBits &= ~0x400;
							flagBits &= ~2;
							switchState(-1);
							return;
						}
						if ((activeMasks[activePlayer << 2] & (1 << keyIndex)) != 0) {
							flagBits |= 0x2000;
						}
					}
				}
				return;
			case 15:
				if (phase == 1) {
					if (ballList == null) {
						flagBits |= 0x41642;
						highlightA = 28;
						highlightB = 33;
						switchState(-1);
						return;
					}
					// Returns without switching state, so a masked key leaves state 15 active and
					// the keyIndex 8 test below is never reached for it.
					if ((keyCode == 2) && (activeMasks[activePlayer << 2] & (1 << keyIndex)) != 0) {
						flagBits |= 0x2000;
						return;
					}
					if ((keyCode == 2) && (keyIndex == 8)) {
						flagBits |= 0x10;
						switchState(-1);
					}
				}
				return;
			case 17:
				if (phase == 1) {
					if (ballList == null) {
						flagBits |= 2;
						switchState(-1);
						return;
					}
					if ((keyCode & 0x78) != 0) {
						ballMask |= (1 << keyIndex);
					}
					if (keyCode == 2) {
						if (keyIndex == 0) {
							if (difficulty == 2) {
								difficulty--;
							}
							switchState(14);
							return;
						}
						if (keyIndex == 8) {
							if ((activeMasks[activePlayer << 2] & (1 << keyIndex)) != 0) {
								flagBits |= 8;
							} else {
								flagBits |= 0x10;
							}
							switchState(-1);
							return;
						}
						flagBits |= 0x2000;
						if ((activeMasks[activePlayer << 2] & (1 << keyIndex)) != 0 && controlMode == 1) {
							switchState(12);
						}
					}
				}
				return;
			case 21:
				if (phase == 1) {
					if (ballList == null) {
						// Bit 8 needs ball 3 potted, and when handIndex is 1 also ball 1 potted;
						// every other case gives 0x10.
						if (balls[3].potted && (!((handIndex == 1)
								&& (!balls[1].potted)))) {
							flagBits |= 8;
						} else {
							flagBits |= 0x10;
						}
						switchState(-1);
						return;
					}
					if ((handIndex != 2) && (keyCode == 256)) {
						flagBits |= 0x10;
						switchState(-1);
						return;
					}
					if ((((handIndex == 1) && (keyIndex != 1))
							|| ((handIndex != 2) && (handIndex != 1)))
							&& (keyCode == 1) && (keyIndex != 3) && !keyHeld2) {
						flagBits |= 0x10;
						switchState(-1);
						return;
					}
					if ((handIndex == 2) && (!armed)) {
						armed = false;
						flagBits |= 0x10;
						switchState(-1);
						return;
					}
					if ((keyCode == 2) && (keyIndex == 0)) {
						flagBits |= 0x10;
						switchState(-1);
						return;
					}
					if ((keyCode == 128) && (keyIndex == 0)) {
						flagBits |= 0x10;
						switchState(-1);
						return;
					}
					if (keyCode == 1) {
						keyHeld2 = true;
					}
				}
				if (phase == 0) {
					ballAnimating = false;
					keyHeld2 = false;
					// Together with the next line this leaves flagBits at exactly 0x2000.
					flagBits = 0;
					flagBits |= 0x2000;
				}
				return;
			case 22:
				if (phase == 1) {
					if (ballList == null) {
						if ((eventIndex > 0) && (eventIndex < 4)) {
							if (bannerShown) {
								flagBits &= ~0x800;
								// Only cachedY is compared; equal heights take the third branch
								// with its own highlight pair.
								if (banner.table.cachedY > cueBall.table.cachedY) {
									flagBits |= 0x60a;
									highlightA = 39;
									highlightB = 42;
								} else if (banner.table.cachedY < cueBall.table.cachedY) {
									flagBits |= 0x608;
									highlightA = 39;
									highlightB = 42;
								} else {
									flagBits |= 0xe22;
									highlightA = 40;
									highlightB = 43;
								}
							} else {
								flagBits |= 0x802;
							}
							switchState(-1);
							return;
						}
						flagBits |= 0x60a;
						highlightA = 41;
						highlightB = 44;
						flagBits &= ~0x800;
						switchState(-1);
						return;
					}
					if (((keyCode & 0x78) != 0) && (keyIndex == 0)) {
						// Counts events on keyIndex 0; when the state ends, a count of 1 to 3
						// takes the banner branch and any other count, including 0, takes the
						// fallback.
						eventIndex++;
					}
				}
				if (phase == 0) {
					eventIndex = 0;
					flagBits |= 0x2000;
				}
				return;
			case 23:
				if (phase == 1) {
					if (fastMode) {
						if (ballList == null) {
							if (!freeMode) {
								flagBits |= 0x4200;
								highlightA = 31;
							}
							flagBits |= 2;
							switchState(-1);
							return;
						}
						if ((keyCode == 2) && (keyIndex == 0)) {
							flagBits |= 0x40;
							switchState(25);
							return;
						}
						if ((keyCode == 128) && (keyIndex == 0)) {
							highlightA = 28;
							flagBits |= 0x1200;
							switchState(25);
							return;
						}
					} else {
						if (ballList == null) {
							flagBits |= 0xc202;
							highlightA = 31;
							switchState(-1);
							return;
						}
						if ((keyIndex == 0) && (keyCode == 2 || keyCode == 128)) {
							highlightA = 29;
							flagBits |= 0x8242;
							switchState(-1);
							return;
						}
					}
					if (keyCode == 1) {
						// Same substitution as elsewhere: keyIndex 0 stands for ballRadius.
						hitCount2 = (keyIndex != 0) ? keyIndex : ballRadius;
						// In freeMode the activeBall check is skipped and the flow always goes to
						// state 24.
						if (!freeMode && hitCount2 != activeBall) {
							switchState(25);
							return;
						}
						switchState(24);
						return;
					}
					if ((keyCode == 2) && (keyIndex == 9) && freeMode) {
						keyMask |= (1 << keyIndex);
						ballPocketed = true;
					}
				}
				if (phase == 0) {
					keyMask = 0;
				}
				return;
			case 24:
				if (phase == 1) {
					if (ballList == null) {
						if (keyMask == 0) {
							if (!fastMode) {
								int count = 0;
								// Counts set bits 0 through 16 of ballMask, 17 bits in all; for
								// example 0b1011 gives 3, which is under 4 and takes the first
								// branch.
								for (int bit = 0; bit <= 16; bit++) {
									count += (ballMask >> bit) & 1;
								}
								if (count < 4) {
									flagBits |= 0xc202;
									highlightA = 31;
									switchState(-1);
									return;
								}
								flagBits &= ~0x4600;
								flagBits |= 2;
								switchState(-1);
								return;
							}
							if (ballMask == 0 && !freeMode) {
								flagBits |= 0x4200;
								highlightA = 31;
							} else {
								flagBits &= ~0x4600;
							}
							flagBits |= 2;
							switchState(-1);
							return;
						}
						// Bit 9 of keyMask is set only by a keyCode 2 press on keyIndex 9.
						if (((keyMask >> 9) & 1) != 0) {
							if (!freeMode) {
								flagBits |= 8;
								flagBits &= ~2;
							} else {
								ballPocketed = true;
							}
						} else {
							if (((keyMask >> activeBall) & 1) != 0) {
								flagBits |= 0x20000;
							}
							keyMask = 0;
							if (!freeMode) {
								flagBits &= ~2;
							}
						}
						flagBits &= ~0x4600;
						switchState(-1);
						return;
					}
					if ((keyCode == 2) && (keyIndex == 0)) {
						flagBits |= 0x40;
						switchState(25);
						return;
					}
					if ((keyCode == 2) && (keyIndex != 0)) {
						keyMask |= (1 << keyIndex);
					} else if ((keyCode & 0x78) != 0) {
						ballMask |= (1 << keyIndex);
						flagBits &= ~0x4600;
					}
				}
				// Entering state 24 sets 0x4202 and highlightA up front; the exits that clear
				// 0x4600 undo the 0x4000, 0x400 and 0x200 bits of it again.
				if (phase == 0) {
					ballMask = 0;
					highlightA = 31;
					flagBits |= 0x4202;
				}
				return;
			case 25:
				if (phase == 1) {
					if (ballList == null) {
						if (keyMask == 0) {
							if (!fastMode) {
								flagBits |= 0x8000;
							}
							flagBits |= 2;
						} else if (((keyMask >> 9) & 1) != 0) {
							ballPocketed = true;
							flagBits |= 2;
							flagBits &= ~0x400;
						} else {
							if (((keyMask >> activeBall) & 1) != 0 || !fastMode) {
								flagBits |= 0x20000;
							}
							keyMask = 0;
							flagBits |= 2;
						}
						switchState(-1);
						return;
					}
					if ((keyCode == 2) && (keyIndex != 0)) {
						keyMask |= (1 << keyIndex);
					}
				}
				if (phase == 0) {
					flagBits |= 0x4000;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * levelData takes the physicsTable reference itself, not a copy, and rebuildRanges then runs
	 * on it.
	 */
	public static final void restore() {
		levelData = physicsTable;
		rebuildRanges();
	}

	/**
	 * Fills the row entries[deadline] and returns its index before advancing; valid only while
	 * deadline is below 60, the number of rows.
	 */
	private static int addRecord(Ball ball, int[] v1, int[] v2, int[] v3, Object[] v4) {
		Object elements[];
		(elements = entries[deadline])[0] = ball;
		// The two int[2] vectors are created the first time a row is used and are then reused by
		// later records in the same row; a null argument writes (0, 0).
		if (elements[1] == null)
			elements[1] = new int[2];
		if (v1 != null)
			copyInto((int[]) elements[1], v1);
		else
			setVector((int[]) elements[1], 0, 0);
		if (elements[2] == null)
			elements[2] = new int[2];
		if (v2 != null)
			copyInto((int[]) elements[2], v2);
		else
			setVector((int[]) elements[2], 0, 0);
		// Note the crossed columns: v3 goes into column 4 and v4 into column 3. Both are stored by
		// reference.
		elements[4] = v3;
		elements[3] = v4;
		return deadline++;
	}

	/**
	 * eventOrder is read in strides of three, so only indices 0, 3, ..., 21 are written here; for
	 * example bounces 2 writes index 6. bounces must stay below 8.
	 */
	private static int addValue(int value) {
		eventOrder[bounces * 3] = value;
		return bounces++;
	}
}
