package new_project;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int stateTimer;
    static int coinCount;
    static int cursor = 0;
    static int scrollX;
    static int scrollY;
    static Image backgroundImage;
    static Image tableImage;
    static Image ballImage;
    static Image cueImage;
    static Image pocketImage;
    static Image panelImage;
    static Image fontImage;
    static Image iconImage;
    static Image arrowImage;
    static Image buttonImage;
    static Image frameImage;
    static Image[] digitImages = new Image[7];
    static Image logoImage;
    static Image titleImage;
    static Image cursorImage;
    static Image shadowImage;
    private static Ball firstBall = null;
    static Ball cueBall;
    private static Ball banner;
    private static Ball[] pocketBalls = new Ball[6];
    static Ball[] balls = new Ball[16];
    private static int flagBits;
    private static int keyMask;
    private static int[] activeMasks = new int[8];
    private static int[] cueHitCount = new int[2];
    private static int ballMask;
    private static boolean[] ballRolling = new boolean[2];
    private static boolean aiEnabled;
    private static boolean aiTurn;
    private static byte aiLevel;
    static int controlMode;
    private static byte difficulty;
    static boolean isFirstRun;
    private static boolean armed;
    private static boolean bossDefeated;
    private static byte activeBall;
    private static byte lastActiveBall;
    private static boolean repaintNeeded;
    private static boolean ballPocketed;
    static byte[] comboFlags = new byte[2];
    private static int pendingEvent;
    private static int followupEvent;
    private static int[] owners = new int[2];
    static int activePlayer;
    static boolean fastMode;
    static boolean canShoot;
    private static boolean freshTurnPending;
    private static boolean cleanTurn;
    private static boolean turnCheckPending;
    private static boolean pendingBonus;
    static int[][] ballStates = new int[2][4];
    private static boolean doubleHitFlag;
    private static boolean hitFlagB;
    private static int consecutiveCount;
    private static int collisionTally;
    static boolean ballInHand;
    private static int bonusCount;
    private static int bonusMax;
    private static int extraTurns;
    private static int pointsPending;
    private static short[][] rackLayout = {{0, 25, 8, 8}, {0, 25, 64, 8}, {0, 25, 6, 64}, {0, 25, 66, 64},
            {0, 25, 8, 119}, {0, 25, 63, 119}};
    private static byte[][] ballVelocities = {{4, 4, 0, 0}, {-4, 4, 1, 0}, {5, 0, 2, 0}, {-5, 0, 3, 0},
            {4, -4, 4, 0}, {-4, -4, 5, 0}};
    private static int bonusIndex2;
    private static String[] bonusTexts2 = new String[5];

    // Fixed-point arctangent (14-bit fraction); the result is an angle in 256ths of a full turn.
    private static int arcTan(int tan) {
        if (tan > 16384) {
            // Above 1.0 (16384) the reciprocal is used and folded back from a quarter turn (64).
            // 4398046511104 is 2^42, so 2^42 / tan >> 14 is 1/tan in 14-bit form; tan 32768 (2.0)
            // gives 8192 (0.5).
            return 64 - arcTan((int) (4398046511104L / tan >> 14));
        }
        if (tan < -16384) {
            // Below -1.0 the same reciprocal is folded from 192, which equals -64 modulo 256, so
            // the result stays in 0..255.
            return 192 - arcTan((int) (4398046511104L / tan >> 14));
        }
        int scaled;
        // Shifting left by 2 moves the 14-bit input to a 16-bit fraction, and each ">> 16" keeps
        // the polynomial terms at that scale; the final & 0xff wraps negative angles into 0..255.
        long squared = (long) (scaled = tan << 2) * scaled >> 16;
        return (int) ((((((((((1365L * squared >> 16) - 5579L) * squared >> 16) + 11805L) * squared >> 16)
                - 21646L) * squared >> 16) + 65527L) * scaled >> 16 << 8) / 411775L & 0xffL);
    }

    public static final int vectorAngle(int dy, int dx) {
        // A zero dx would divide by zero below, so vertical vectors return a quarter turn (64) or
        // three quarters (192) directly.
        if (dx == 0) {
            if (dy >= 0) {
                return 64;
            }
            return 192;
        }
        if (dx < 0) {
            // For dx < 0 the ratio uses -dx and the angle is mirrored about a half turn (128); the
            // mask wraps the result into 0..255.
            return 128 - arcTan((int) (((long) dy << 28) / -dx >> 14)) & 0xff;
        }
        return arcTan((int) (((long) dy << 28) / dx >> 14)) & 0xff;
    }

    public static final int[] makeVector(int x, int y) {
        int[] vec = new int[2];
        vec[0] = x;
        vec[1] = y;
        return vec;
    }

    public static final int[] copyVector(int[] vec) {
        int[] vec2 = new int[2];
        vec2[0] = vec[0];
        vec2[1] = vec[1];
        return vec2;
    }

    private static void copyInto(int[] vec1, int[] vec2) {
        vec1[0] = vec2[0];
        vec1[1] = vec2[1];
    }

    public static final void setVector(int[] vec, int x, int y) {
        vec[0] = x;
        vec[1] = y;
    }

    public static final int vectorLength(int[] vec) {
        if(vec[0] == 0) {
            return Math.abs(vec[1]);
        }
        if(vec[1] == 0) {
            return Math.abs(vec[0]);
        }
        // Axis-aligned vectors skip fixedSqrt. Squares are taken in long and shifted by 14 to stay
        // in 14-bit form: (49152, 65536), that is (3, 4), passes 409600 (25.0).
        return fixedSqrt((int)(((long)vec[0] * (long)vec[0]) >> 14) + (int)(((long)vec[1] * (long)vec[1]) >> 14));
    }

    public static final int vectorLengthSquared(int[] vec) {
        return (int)(((long)vec[0] * (long)vec[0]) >> 14) + (int)(((long)vec[1] * (long)vec[1]) >> 14);
    }

    public static final void normalizeVector(int[] vec) {
        int k = vectorLength(vec);
        // A zero vector stays zero instead of dividing by zero.
        if(k != 0) {
            vec[0] = (int)((((long)vec[0] << 28) / (long)k) >> 14);
            vec[1] = (int)((((long)vec[1] << 28) / (long)k) >> 14);
            return;
        } else {
            vec[0] = 0;
            vec[1] = 0;
            return;
        }
    }

    public static final void addVector(int[] vec1, int[] vec2) {
        vec1[0] += vec2[0];
        vec1[1] += vec2[1];
    }

    public static final void subtractVector(int[] vec1, int[] vec2) {
        vec1[0] -= vec2[0];
        vec1[1] -= vec2[1];
    }

    public static final void scaleVector(int[] vec, int k) {
        vec[0] = (int)(((long)vec[0] * (long)k) >> 14);
        vec[1] = (int)(((long)vec[1] * (long)k) >> 14);
    }

    /**
     * k must be nonzero; dividing a long by zero throws ArithmeticException.
     */
    public static final void divideVector(int[] vec, int k) {
        vec[0] = (int)((((long)vec[0] << 28) / (long)k) >> 14);
        vec[1] = (int)((((long)vec[1] << 28) / (long)k) >> 14);
    }

    public static final int dotProduct(int[] vec1, int[] vec2) {
        return (int)(((long)vec1[0] * (long)vec2[0]) >> 14) + (int)(((long)vec1[1] * (long)vec2[1]) >> 14);
    }

    /**
     * Quarter turn: (1, 0) becomes (0, 1).
     */
    public static final void perpendicularVector(int[] vec) {
        int t = vec[0];
        vec[0] = -vec[1];
        vec[1] = t;
    }

    private static void rotateVector(int[] vec, int angle) {
        int sa = sinInterpolated(angle);
        int ca = sinInterpolated(1048576 - angle);
        // x is kept because vec[0] is overwritten before vec[1] is computed.
        int x = vec[0];
        vec[0] = (int)(((long)x * (long)sa) >> 14) - (int)(((long)vec[1] * (long)ca) >> 14);
        vec[1] = (int)(((long)x * (long)ca) >> 14) + (int)(((long)vec[1] * (long)sa) >> 14);
    }

    // Builds the six pockets and the table's cushion segments and corner points.
    public static final void initRackTable() {
        Ball last = null;
        int[] prevPos = null;
        // Entries 0-5 are pockets from rackLayout and ballVelocities; entries 6-30 come from
        // cushionPoints and scoreSteps, which therefore need at least 25 rows.
        for (int i = 0; i < 31; i++) {
            short[] d1;
            byte[] d2;
            if (i < 6) {
                d1 = rackLayout[i];
                d2 = ballVelocities[i];
            } else {
                d1 = cushionPoints[i - 6];
                d2 = scoreSteps[i - 6];
            }
            short seq = d1[1];
            short px = d1[2];
            short py = d1[3];
            Ball ball = null;
            if (i < 6) {
                byte xn = d2[0];
                byte yn = d2[1];
                byte index = d2[2];
                ball = new Ball(2, null);
                // Layout y grows downward; world y is its negation, in 14-bit fixed point.
                ball.setPosition(px << 14, -py << 14);
                setVector(ball.cornerMin, px + xn << 14, -(py + yn) << 14);
                pocketBalls[index] = ball;
            } else {
                if (prevPos != null) {
                    ball = new Ball(8, null);
                    copyInto(ball.cornerMin, prevPos);
                    setVector(ball.cornerMax, px << 14, -py << 14);
                    // Every fourth segment (counts 0, 4, 8, ...) is stored from cushions slot 18
                    // upward, the rest from slot 0. These counters are not reset here, so a second
                    // call continues the numbering.
                    if (bonusCount++ % 4 == 0) {
                        Ball.cushions[18 + bonusMax++] = ball;
                    } else {
                        Ball.cushions[extraTurns++] = ball;
                    }
                    // velocity becomes the unit direction of the segment and pivot its
                    // perpendicular.
                    copyInto(ball.velocity, ball.cornerMax);
                    subtractVector(ball.velocity, prevPos);
                    normalizeVector(ball.velocity);
                    copyInto(ball.pivot, ball.velocity);
                    perpendicularVector(ball.pivot);
                }
                // With bit 2 of d2[0] clear a corner point is added; with bit 1 set the chain
                // ends, so the next point starts no segment.
                if ((d2[0] & 2) == 0) {
                    ball = new Ball(16, null);
                    ball.setPosition(px << 14, -py << 14);
                    Ball.pockets[pointsPending++] = ball;
                }
                if ((d2[0] & 1) != 0) {
                    prevPos = null;
                } else {
                    prevPos = makeVector(px << 14, -py << 14);
                }
                ball.index = seq;
            }
            ball.table = null;
            ball.index = seq;
            ball.update();
            // Each build starts a new list at firstBall linked through cachedY, so a list from an
            // earlier initRackTable or initBallTable call is no longer reachable from firstBall.
            if (last == null) {
                firstBall = ball;
                last = ball;
                ball.cachedY = null;
            } else {
                last.cachedY = ball;
                ball.cachedY = null;
                last = ball;
            }
        }
    }

    public static final void initBallTable() {
        Ball last = null;
        short aball[][] = levelLayouts[0];
        for(int i = 0; i < 16; i++) {
            short seq = aball[i][0];
            short px = aball[i][1];
            short py = aball[i][2];
            Animation animation = new Animation(difficultyOf(seq), 3, seq + 3);
            animation.animation = 0;
            Ball ball = new Ball(1, null);
            ball.setPosition(px << 14, -py << 14);
            setVector(ball.cornerMin, px << 14, -py << 14);
            balls[seq] = ball;
            ball.table = animation;
            ball.index = seq;
            ball.update();
            if(last == null) {
                firstBall = ball;
                last = ball;
                ball.cachedY = null;
            }
            else {
                last.cachedY = ball;
                ball.cachedY = null;
                last = ball;
            }
            // Ball number 0 is the cue ball and number 8 is kept in banner.
            switch(seq) {
                case 0:
                cueBall = ball;
                break;
                case 8:
                banner = ball;
                break;
                default:
                break;
            }
        }
    }

    private static void setupRack(int levelIn) {
        // Everything in the list is taken off first, so only balls named in the chosen layout
        // return to the table. balls[seq] must already exist from initBallTable.
        for(Ball ball = firstBall; ball != null; ball = ball.cachedY) {
            ball.potted = true;
            ball.finished = true;
        }

        short aball[][] = levelLayouts[levelIn];
        int len = aball.length;
        for(int i = 0; i < len; i++) {
            short seq = aball[i][0];
            short px = aball[i][1];
            short py = aball[i][2];
            Ball ball = balls[seq];
            ball.index = seq;
            ball.finished = false;
            ball.table = new Animation(difficultyOf(seq), 3, seq + 3);
            ball.setPosition(px << 14, -py << 14);
            setVector(ball.cornerMin, px << 14, -py << 14);
            ball.potted = false;
            ball.update();
        }
    }

    private static void updateGame() {
        int t2 = activePlayer;
        difficulty--;
        if((flagBits & 1) == 0 && canShoot) {
            boolean flag = false;
            for(int i = 15; i >= 0; i--) {
                Ball ball;
                // A ball counts as off the table once its position, padded by 36864 (2.25 units)
                // on each side, leaves x 147456..1064960 or -y 147456..1933312, that is 9..65 and
                // 9..118 in whole 14-bit units. Setting its keyMask bit below keeps it from being
                // counted again.
                if((keyMask >> i & 1) == 0 && balls[i].target == null && ((ball = balls[i]).x + 36864 < 147456
                        || ball.x - 36864 > 1064960 || -ball.y + 36864 < 147456 || -ball.y - 36864 > 1933312)) {
                    if(i == 0) {
                        repaintNeeded = true;
                        aiEnabled = false;
                        if((flagBits & 0x1000) != 0) {
                            // The loop runs from 15 down to 0, so clearing flag here on the cue
                            // ball also drops any other ball found in this pass, and no event is
                            // raised for them.
                            flag = false;
                            continue;
                        }
                    }
                    keyMask |= 1 << i;
                    flag = ballPocketed = true;
                }
            }

            if(flag) {
                flagBits |= 0x4202;
                pendingEvent = 31;
            }
        }
        if((flagBits & 0x4000) != 0 && controlMode == 2) {
            repaintNeeded = true;
            aiEnabled = false;
            // Three qualifying calls in a row for the same player raise events 32 and 38; any
            // other call resets that player's count.
            if(++cueHitCount[t2] == 3) {
                pendingEvent = 32;
                followupEvent = 38;
                flagBits |= 0x608;
                flagBits |= 0x200;
                flagBits |= 0x400;
            } else
            if((flagBits & 0x40) == 0) {
                pendingEvent = 31;
                flagBits |= 0x200;
            }
        } else {
            cueHitCount[t2] = 0;
        }
        if((flagBits & 0x10000) != 0) {
            armed = false;
        }
        if((flagBits & 8) != 0) {
            lastActiveBall = 2;
        }
        if((flagBits & 0x10) != 0) {
            lastActiveBall = 3;
        }
        if((flagBits & 0x20) != 0) {
            lastActiveBall = 1;
        }
        if((flagBits & 1) != 0 || (!fastMode && (flagBits & 0x10000) != 0)) {
            fastMode = false;
            if(controlMode == 1) {
                isFirstRun = true;
            }
            repaintNeeded = true;
            aiEnabled = false;
            bossDefeated = true;
            // setupRack and the setup calls move the cue ball, so its position is pushed on
            // Ball.vectorStack and restored afterwards; stackTop must be popped again on this
            // path.
            int arr[] = Ball.vectorStack[++Ball.stackTop];
            arr[0] = cueBall.x;
            arr[1] = cueBall.y;
            if(controlMode == 0) {
                System.out.println("b_init ball  0");
                setupRack(0);
                setupBallsAlt();
            } else
            if(controlMode == 1) {
                setupRack(0);
                System.out.println("b_init ball  1");
                setupBalls();
            } else
            if(controlMode == 2) {
                setupRack(1);
                System.out.println("b_init ball 2");
                setupBallsAlt();
            }
            wobbleBalls();
            animateBalls();
            cueBall.setPosition(arr[0], arr[1]);
            Ball.stackTop--;
        }
        if((flagBits & 0x40) != 0 || (flagBits & 0x4000) != 0) {
            if(controlMode == 1) {
                isFirstRun = true;
            }
            repaintNeeded = true;
            aiEnabled = false;
            if((flagBits & 0x1000) != 0) {
                aiTurn = true;
            }
            if((flagBits & 0x40) != 0) {
                aiTurn = true;
            }
        }
        if((flagBits & 0x80) != 0) {
            int t0;
            int t1;
            if((flagBits & 0x100) != 0) {
                t0 = 1 - activePlayer;
                t1 = activePlayer;
            } else {
                t0 = activePlayer;
                t1 = 1 - activePlayer;
            }
            setBallPair(t0, t1);
        }
        if(canShoot && fastMode && (controlMode == 0 || controlMode == 1)) {
            boolean t0 = true;
            boolean t1 = true;
            for(Ball ball1 = firstBall; ball1 != null; ball1 = ball1.cachedY) {
                if(ball1.type == 1 && !ball1.potted) {
                    // activeMasks holds four ints per player, starting at player << 2; slot 0 is
                    // tested here and slot 1 is set alongside it.
                    if((activeMasks[activePlayer << 2] & (1 << ball1.index)) != 0) {
                        t0 = false;
                    }
                    if((activeMasks[(1 - activePlayer) << 2] & (1 << ball1.index)) != 0) {
                        t1 = false;
                    }
                }
            }

            // No ball from the player's mask group is left on the table, so that player moves to
            // the 8 ball: 256 is 1 << 8.
            if(t0 && (flagBits & 8) == 0 && (flagBits & 0x10) == 0) {
                ballRolling[activePlayer] = true;
                activeMasks[(activePlayer << 2) + 1] = 256;
                activeMasks[activePlayer << 2] = 256;
                comboFlags[activePlayer] = 8;
            }
            if(t1 && (flagBits & 0x10) == 0 && (flagBits & 8) == 0) {
                ballRolling[1 - activePlayer] = true;
                activeMasks[((1 - activePlayer) << 2) + 1] = 256;
                activeMasks[(1 - activePlayer) << 2] = 256;
                comboFlags[1 - activePlayer] = 8;
            }
        }
        // difficulty counts down once per call at the top; the side only switches when it reaches
        // 0, so setting 2 lets one more turn-passing call go by before the next switch.
        if((flagBits & 2) != 0) {
            consecutiveCount = 0;
            if(difficulty <= 0) {
                toggleActiveSide();
                if(controlMode == 1 && canShoot && (flagBits & 0x40000) != 0) {
                    difficulty = 2;
                } else {
                    difficulty = 1;
                }
            }
        } else {
            consecutiveCount++;
            if(difficulty <= 0) {
                difficulty = 1;
            }
        }
        if((flagBits & 0x800) != 0) {
            canShoot = false;
        } else {
            canShoot = true;
        }
        if((flagBits & 0x20000) != 0 && controlMode == 2) {
            ballInHand = true;
            byte previous = activeBall;
            byte lowest = 15;
            // Lowest-numbered ball still on the table after the cue ball.
            for(Ball ball2 = cueBall.cachedY; ball2 != null && ball2.index <= 15; ball2 = ball2.cachedY) {
                if(ball2.index <= lowest && !ball2.finished) {
                    lowest = (byte)ball2.index;
                }
            }

            activeBall = lowest;
            comboFlags[activePlayer] = activeBall;
            comboFlags[1 - activePlayer] = activeBall;
            if(fastMode) {
                // activeBall 1 forces the masks to be written even when unchanged.
                if(previous != activeBall || activeBall == 1) {
                    activeMasks[(activePlayer << 2) + 1] = 1 << activeBall;
                    activeMasks[((1 - activePlayer) << 2) + 1] = 1 << activeBall;
                }
            } else
            if(previous != activeBall || activeBall == 1) {
                activeMasks[(activePlayer << 2) + 1] = 1 << activeBall;
                activeMasks[((1 - activePlayer) << 2) + 1] = 1 << activeBall;
            }
        }
        // ballStates[0] keeps bonus counts and ballStates[1] bonus points. collisionTally 3 adds 2
        // and 1000; consecutiveCount 2 adds 2 and 200, while longer runs add 1 and 100 each.
        if(owners[t2] == -1 && (controlMode == 2 || (flagBits & 0x2000) != 0) && (flagBits & 2) == 0 && collisionTally > 0 && fastMode && (flagBits & 0x10) == 0 && aiLevel != 1 && aiLevel != 21) {
            int bonusTotal = 0;
            bonusIndex2 = -1;
            int num = 0;
            if(collisionTally > 1) {
                ballStates[0][3] += collisionTally - 1;
                ballStates[1][3] += (collisionTally - 1) * 500;
                bonusTotal = 0 + (collisionTally - 1);
                num++;
                // bonusTexts2 is filled in order with num counting entries, so at most four are
                // written; bonusIndex2 becomes 0 only when some bonus was earned.
                bonusTexts2[0] = new StringBuffer().append(Camera.texts[7][89]).append(" X").append(collisionTally).toString();
            }
            if(consecutiveCount > 1) {
                if(consecutiveCount == 2) {
                    ballStates[0][2] += 2;
                    ballStates[1][2] += 200;
                } else {
                    ballStates[0][2]++;
                    ballStates[1][2] += 100;
                }
                bonusTotal += consecutiveCount - 1;
                bonusTexts2[num++] = new StringBuffer().append(Camera.texts[7][88]).append(" x").append(consecutiveCount).toString();
            }
            if(doubleHitFlag) {
                ballStates[0][0]++;
                ballStates[1][0] += 100;
                bonusTotal++;
                bonusTexts2[num++] = new StringBuffer().append(Camera.texts[7][86]).append("!").toString();
            }
            if(hitFlagB) {
                ballStates[0][1]++;
                ballStates[1][1] += 200;
                bonusTotal += 2;
                bonusTexts2[num] = new StringBuffer().append(Camera.texts[7][87]).append("!").toString();
            }
            switch(bonusTotal) {
                case 0:
                break;
                default:
                bonusIndex2 = 0;
                break;
            }
        }
        resetCollisionFlags();
        if((flagBits & 0x8000) == 0 && (flagBits & 1) == 0 && (fastMode || (flagBits & 0x40000) == 0)) {
            if(!fastMode && canShoot && controlMode == 2) {
                freshTurnPending = true;
            }
            if(!fastMode && canShoot && controlMode == 1) {
                pendingBonus = true;
            }
            fastMode = true;
            if(controlMode == 0 || controlMode == 2) {
                isFirstRun = false;
            }
            if(turnCheckPending && controlMode == 2) {
                turnCheckPending = false;
                freshTurnPending = false;
                if((flagBits & 0x40) != 0) {
                    cleanTurn = false;
                } else {
                    cleanTurn = true;
                }
            }
        } else {
            fastMode = false;
            if(controlMode == 1) {
                isFirstRun = true;
            }
            repaintNeeded = true;
            aiEnabled = false;
        }
        // Events are enqueued last so they follow every state change above, pendingEvent before
        // followupEvent.
        if((flagBits & 0x200) != 0) {
            enqueue(pendingEvent, 0);
        }
        if((flagBits & 0x400) != 0) {
            enqueue(followupEvent, 0);
        }
    }

    private static int countVisibleBalls() {
        int i = 0;
        // j runs to 16 to read bit 16 of ballMask, and the j < 16 test keeps balls[j] in range. In
        // mode 1 a ball counts when its world y is at or below that of pocketBalls[2].
        for(int j = 0; j <= 16; j++) {
            if((ballMask >> j & 1) != 0 && controlMode != 1) {
                i++;
            } else
            if(j < 16 && controlMode == 1 && balls[j].y <= pocketBalls[2].y) {
                i++;
            }
        }
        return i;
    }

    private static void startShot() {
        // Bit 1 re-racks on the next updateGame and queues event 30; outside mode 1 event 37
        // follows and bit 2 passes the turn.
        flagBits |= 1;
        flagBits |= 0x200;
        pendingEvent = 30;
        if(controlMode != 1) {
            flagBits |= 0x400;
            followupEvent = 37;
            flagBits |= 2;
        }
        switchState(-1);
    }

    private static void checkCueLock() {
        if(controlMode == 1 && armed) {
            // Dropping a pending 2 to 1 lets the side switch happen on the next updateGame.
            // 0x50242 sets 0x2 (pass the turn), 0x40, 0x200 (enqueue pendingEvent), 0x10000 (clear
            // armed) and 0x40000.
            if(difficulty == 2) {
                difficulty--;
            }
            flagBits |= 0x50242;
            pendingEvent = 31;
        }
    }
}
