package new_project;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All game state lives in static fields shared by these methods. Several of them write into the
 * slot chosen by activePlayer, so the order of calls matters.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int gameState;
    private static int pendingScreen;
    static int previousState;
    static boolean facingLeft = false;
    static byte[] keyBuffer = new byte[4];
    static int offsetX;
    static int offsetY;
    static Image backImage;
    static Image titleImage;
    static Image callImage;
    static Image bannerImage;
    static Image[] digitImages = new Image[3];
    static Image[] numberImages = new Image[19];
    static Image tableImage;
    static Image buttonImage;
    static Image tablePart1;
    static Image tablePart0;
    static Image tablePart4;
    static Image backgroundImage;
    static Image chipImage;
    static Image[] mapImages = new Image[7];
    static Image cueTipImage;
    static Image cursorImage;
    static int blinkCounter;
    static Image ballImage;
    static Image modeImage;
    static Image ballShadowImage;
    static Image cushionImage;
    static Image arrowImage;
    static Image boardImage;
    static boolean paused;
    static Image[] cueFrames = new Image[12];
    static Image actorHeadImage;
    static Image[] actorImages = new Image[10];
    static Image betChipImage;
    static Image cashImage;
    static Image exitImage;
    static Image bubbleImage;
    static Image[] ballSprites = new Image[6];
    static Image[] shopImages = new Image[8];
    static Image[] betImages = new Image[6];
    static Image panelImage;
    private static Image logoImage;
    private static Ball firstBall = null;
    static Ball cueBall;
    private static Ball[] currentPair;
    static Ball ballA;
    static Ball[] balls = new Ball[16];
    private static int roundTicks;
    private static boolean openTable;
    // per player: group mask at [player << 2], target mask at [(player << 2) + 1]
    private static int[] ballMasks = new int[8];
    private static int[] cueHitCount = new int[2];
    private static int eventKind;
    private static int eventBall;
    private static int eventTarget;
    private static int[] scriptStack = new int[8];
    private static int scriptDepth;
    static int tickCount;
    static Graphics screenGraphics;
    static Player musicPlayer;
    private static byte aiLevel;
    static int aiScore;
    static int gameMode;
    static int controlMode;
    private static int returnState;
    static boolean behindHeadString;
    private static boolean topLevel;
    private static byte activeBall;
    private static byte lastActiveBall;
    private static boolean roundOver;
    private static boolean shotReady;
    static boolean cueReady;
    static int[] angleTable = makeVector(0, 0);
    private static boolean ballsMoving;
    static int powerLevel;
    private static int aimTicks;
    private static boolean firstFrame = true;
    static int[] aimVec = makeVector(0, 0);
    static int aimForce;
    static int animTick;
    static byte[] comboFlags = new byte[2];
    /**
     * Holds at most 75 pairs, the same limit addCollisionPair checks before appending.
     */
    private static Ball[][] collisionPairs = new Ball[75][2];
    static int collisionCount;
    private static int pairCursor;
    private static int lessonIndex;
    private static int lessonStep;
    private static int lessonTimer;
    private static int dropCount;
    private static boolean dropped;
    /**
     * startGameFlow counts the set bits of this value; 7 has three set bits.
     */
    static int maxRound = 7;
    private static int[] owners = new int[2];
    static String[] playerNames = new String[2];
    static int activePlayer;
    static boolean demoMode;
    static boolean canShoot;
    private static boolean sideFlag;
    private static boolean extraFlag;
    private static boolean turnFlag;
    /**
     * One whole unit in the 14-bit fixed-point coordinates used here (1 << 14), moved per key
     * press.
     */
    private static int moveStep = 16384;
    static int[][] ballStates = new int[2][4];
    private static int shotCounter;
    private static boolean pottedAfterCushion;
    private static boolean pottedAfterContact;
    // balls that were hit by another ball during the shot
    private static int contactMask;
    // balls that touched a cushion, directly or through a ball that did
    private static int cushionMask;
    private static int consecutiveCount;
    private static int pottedCount;
    static int[] ballLevels = new int[2];
    /**
     * Four racks of 32 entries each, one x,y pair per ball for 16 balls; applyRackLayout starts
     * rack r at r << 5.
     */
    private static short[] rackLayout = new short[128];
    private static int traceSteps;
    private static int traceBudget;
    private static int traceCursor;
    private static int traceFrame;
    private static int rackFrame;
    // rows of {angle, ball index}, sorted by angle
    private static int[][] targetTable = new int[15][2];
    private static int targetLimit;
    private static int targetIndex;
    private static int shotPower;
    static int activeSide;
    static int nextScreen;
    static boolean ballInHand;
    private static boolean[] keyState = new boolean[2];
    static int[] gameOptions = new int[6];
    private static boolean fastMode = true;
    private static long timerDeadline;
    private static long currentTime = System.currentTimeMillis();
    private static int menuTimer;
    private static int[] playerPortraits = new int[2];
    private static String[] heroNames = {"\u8d75\u5929\u884c", "\u59ec\u7ea2\u6cea", "\u4e0a\u5b98\u71d5"};
    static int heroIndex = 0;

    /**
     * Rotates the aim and clears any target picked by cycleTarget. During a lesson (dropCount > 0)
     * it traces the cue ball. If that trace hits the lesson ball, the aim snaps onto it, or onto
     * ball 3 in lesson 2.
     */
    private static void aimCueBall(int angle) {
        rotateVector(aimVec, angle);
        targetIndex = -1;
        if (dropCount > 0) {
            Ball target = balls[dropCount];
            startTrace(cueBall.track, true);
            // findHit returns Integer.MAX_VALUE when nothing is hit, so dropped becomes true only
            // when a hit was found.
            if (dropped = Ball.findHit(Integer.MAX_VALUE, cueBall.track, target) < Integer.MAX_VALUE) {
                Ball aimAt = lessonIndex != 2 ? target : balls[3];
                setVector(aimVec, aimAt.posX - cueBall.posX, aimAt.posY - cueBall.posY);
            }
        }
    }

    /**
     * Steps the aim through the sorted targetTable. With no current target it starts from the slot
     * next to the present aim angle.
     */
    private static void cycleTarget(int step) {
        if (targetLimit > 0) {
            if (targetIndex < 0) {
                int angle = angleOf(aimVec[1], aimVec[0]);
                targetIndex = -1;
                // Stops at the first row whose angle is at least the aim angle, or at targetLimit.
                // With angles {10, 50, 90} and aim 60 it stops at 2; step +1 then keeps 2 (90) and
                // step -1 gives 1 (50).
                while (++targetIndex < targetLimit && angle > targetTable[targetIndex][0]) {}
                targetIndex += step;
                if (step > 0) {
                    targetIndex--;
                }
            } else {
                targetIndex += step;
            }
            // Wraps both ends, so -1 becomes targetLimit - 1 and targetLimit becomes 0. This holds
            // only while |step| <= targetLimit.
            targetIndex = (targetIndex + targetLimit) % targetLimit;
            Ball target = balls[targetTable[targetIndex][1]];
            setVector(aimVec, target.posX - cueBall.posX, target.posY - cueBall.posY);
            if (dropCount > 0) {
                // True when the chosen row's ball index equals the number of the lesson ball.
                dropped = balls[lessonIndex != 2 ? dropCount : 3].number == targetTable[targetIndex][1];
            }
        }
    }

    /**
     * Lists every unpotted ball, other than the cue ball, that is in the active player's target
     * mask, with its angle from the cue ball. At most 15 balls qualify, which is exactly the size
     * of targetTable.
     */
    private static void collectTargets() {
        targetLimit = 0;
        targetIndex = -1;
        for (int i = 0; i < 16; i++) {
            Ball ball;
            if (!(ball = balls[i]).potted && ball != cueBall && (ballMasks[(activePlayer << 2) + 1] & 1 << ball.number) != 0) {
                int angle = angleOf(ball.posY - cueBall.posY, ball.posX - cueBall.posX);
                targetTable[targetLimit][1] = i;
                targetTable[targetLimit][0] = angle;
                targetLimit++;
            }
        }
        // selection sort by angle
        for (int i = 0; i < targetLimit; i++) {
            int smallest = i;
            for (int j = i + 1; j < targetLimit; j++) {
                if (targetTable[j][0] < targetTable[smallest][0]) {
                    smallest = j;
                }
            }
            int[] row = targetTable[i];
            targetTable[i] = targetTable[smallest];
            targetTable[smallest] = row;
        }
    }

    /**
     * Adds to the vector and caps its length at 147456 (9 << 14) while keeping its direction. The
     * scale comes before the divide so the components are not truncated first.
     */
    private static void nudgeAngle(int deltaX, int deltaY) {
        angleTable[0] += deltaX;
        angleTable[1] += deltaY;
        int length;
        if ((length = vectorLength(angleTable)) > 147456) {
            scaleVector(angleTable, 147456);
            divideVector(angleTable, length);
        }
    }

    /**
     * Prepares a fresh aim for the next shot. The aim vector is kept in demo mode so a lesson's
     * aim survives.
     */
    private static void resetAim() {
        collisionCount = 0;
        aimForce = 131072;
        animTick = 1;
        ballA.update();
        if (!demoMode) {
            setVector(aimVec, 0, 16384);
        }
        aimCueBall(0);
        setVector(angleTable, 0, 0);
        cueReady = false;
        powerLevel = 0;
        aimTicks = 0;
        firstFrame = true;
        byte count = 0;
        byte lastIndex = 0;
        if (canShoot && (controlMode == 0 || controlMode == 1)) {
            activeBall = 0;
            // Stops once a second matching ball is found, so count ends at 0, 1 or 2. The active
            // ball is set only when exactly one ball of the group is left.
            for (int i = 1; i < 16 && count <= 1; i++) {
                if (!balls[i].potted && (ballMasks[activePlayer << 2] & 1 << balls[i].number) != 0) {
                    count++;
                    lastIndex = (byte) i;
                }
            }
            if (count == 1) {
                activeBall = lastIndex;
            }
        }
    }

    private static void switchPlayer() {
        activePlayer = 1 - activePlayer;
    }

    /**
     * Updates the shot's contact and cushion masks, but only for a moving ball that has a track.
     * Kind 1 is ball-to-ball contact, kind 2 counts a pot, and kinds 8 to 64 mark cushion touches.
     */
    public static final void recordCollision(Ball first, Ball second) {
        addCollisionPair(first, second);
        if (first.track != null) {
            switch (second.kind) {
                case 1:
                    {
                        int firstNumber = first.number;
                        int secondNumber = second.number;
                        int bit;
                        // Cushion contact spreads through ball contact. If either ball already has
                        // the bit, the other one gets it too.
                        if ((bit = cushionMask >> firstNumber & 1) != 0) {
                            cushionMask |= bit << secondNumber;
                        } else {
                            int otherBit;
                            if ((otherBit = cushionMask >> secondNumber & 1) != 0) {
                                cushionMask |= otherBit << firstNumber;
                            }
                        }
                        // The cue ball (number 0) never enters contactMask; only contacts between
                        // object balls count.
                        if (firstNumber != 0 && secondNumber != 0) {
                            contactMask = (contactMask |= 1 << secondNumber) | 1 << firstNumber;
                            return;
                        }
                        break;
                    }
                case 2:
                    {
                        int number = first.number;
                        // In controlMode 2 every pot counts; otherwise only balls in the active
                        // player's group count.
                        if (controlMode != 2 && (ballMasks[activePlayer << 2] & 1 << number) == 0) {
                            break;
                        }
                        pottedCount++;
                        if (number != 0 && (cushionMask & 1 << number) != 0) {
                            pottedAfterCushion = true;
                        }
                        if (number != 0 && (contactMask & 1 << number) != 0) {
                            pottedAfterContact = true;
                        }
                        break;
                    }
                case 8:
                case 16:
                case 32:
                case 64:
                    {
                        int number = first.number;
                        cushionMask |= 1 << number;
                        return;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Drops pairs once 75 are stored. An exact repeat of the last pair is skipped, so a contact
     * reported on consecutive steps is kept once. Reversed or non-adjacent repeats are still
     * added.
     */
    private static void addCollisionPair(Ball first, Ball second) {
        if (collisionCount >= 75) {
            System.err.println("WARNING: Cannot add to collision list: full.");
            return;
        }
        if (collisionCount <= 0 || first != collisionPairs[collisionCount - 1][0] || second != collisionPairs[collisionCount - 1][1]) {
            collisionPairs[collisionCount][0] = first;
            collisionPairs[collisionCount][1] = second;
            collisionCount++;
        }
    }

    private static void resetCollisionFlags() {
        shotCounter = 0;
        pottedAfterCushion = false;
        pottedAfterContact = false;
        contactMask = 0;
        cushionMask = 0;
        pottedCount = 0;
    }

    private static void resetGame() {
        for (Ball ball = firstBall; ball != null; ball = ball.cachedY) {
            ball.update();
        }
        keyState[0] = false;
        keyState[1] = false;
        ballInHand = false;
        cueHitCount[0] = 0;
        cueHitCount[1] = 0;
        turnFlag = false;
        sideFlag = false;
        extraFlag = false;
        // startLesson sets aiLevel to 21, so a lesson's drop count and flags survive this reset.
        if (aiLevel != 21) {
            ballsMoving = false;
            dropped = false;
            dropCount = 0;
            consecutiveCount = 0;
        }

        for (int i = 0; i < 4; ++i) {
            ballStates[0][i] = 0;
            ballStates[1][i] = 0;
        }
        for (int i = 0; i < 16; ++i) {
            balls[i].speed = 0;
            setVector(balls[i].displacement, 0, 0);
            setVector(balls[i].spin, 0, 0);
            balls[i].pendingSpin = 0;
            balls[i].delay = 0;
            balls[i].delayBase = 0;
        }

        Ball.updateAll();
        animateBalls();
        aimForce = 131072;
        setVector(aimVec, 0, 16384);
        aimCueBall(0);

        setVector(angleTable, 0, 0);
        animTick = 0;
        ballA.update();
        lastActiveBall = 0;
        resetCollisionFlags();
        topLevel = false;
    }

    /**
     * dropCount selects the lesson's ball. Lessons above 4 keep the previous dropCount, and
     * ballsMoving is true only for lesson 0.
     */
    private static void startLesson() {
        System.out.println("I  dont no  what this   pleas  tell me ...................");
        ballsMoving = lessonIndex <= 0;
        switch (lessonIndex) {
            case 0:
            case 1:
                dropCount = 3;
                break;
            case 2:
            case 3:
                dropCount = 9;
                break;
            case 4:
                dropCount = 2;
                break;
            default:
                break;
        }
        lessonStep = 0;
        lessonTimer = 0;
        demoMode = true;
        controlMode = 3;
        aiScore = 5;
        aiLevel = 21;
        owners[0] = -1;
        owners[1] = 0;
        activePlayer = 0;
        topLevel = false;
        ballInHand = false;
        activeBall = 0;
    }

    /**
     * An index of -1 means pick one. With maxRound 7 (three set bits), the first player is
     * randomBelow(2) and the second is 2. From nine set bits up, the second is re-rolled until it
     * differs from the first.
     */
    private static void startGameFlow(int firstPlayerIdx, int secondPlayerIdx) {
        aiScore = 0;
        controlMode = 0;
        canShoot = true;
        int curPlayers = maxRound;
        int numOfBitsFlag1 = 0;
        while (curPlayers != 0) {
            if ((curPlayers & 0x01) != 0) {
                ++numOfBitsFlag1;
            }
            curPlayers >>= 1;
        }

        if (firstPlayerIdx == -1) {
            owners[0] = -1;
            if (numOfBitsFlag1 < 9) {
                firstPlayerIdx = randomBelow(numOfBitsFlag1 - 1);
            } else {
                firstPlayerIdx = randomBelow(9);
            }
        }

        activePlayer = 0;

        setPlayerImage(firstPlayerIdx);
        System.out.println(new StringBuffer().append("222222222222222222222 ==il ==== ").append(firstPlayerIdx).toString());

        if (secondPlayerIdx == -1) {

            owners[1] = 0;
            if (numOfBitsFlag1 < 9) {
                secondPlayerIdx = numOfBitsFlag1 - 1;
            } else {
                while ((secondPlayerIdx = randomBelow(9)) == firstPlayerIdx) {
                }

            }
        }


        // setPlayerImage writes into the active player's slots, so activePlayer is switched to 1
        // for the second player and then back to 0.
        activePlayer = 1;

        setPlayerImage(secondPlayerIdx);
        System.out.println(new StringBuffer().append("3333333333333j1 ===== ").append(secondPlayerIdx).toString());
        activePlayer = 0;

        activeSide = 0;

        nextScreen = 71;

        facingLeft = true;
        topLevel = false;
        ballInHand = false;


    }

    /**
     * Sets up player 0 from gameOptions and player 1 from GameScreen.sceneCount, switching
     * activePlayer before each setPlayerImage.
     */
    private static void enableControl() {
        canShoot = false;
        for (Ball ball = firstBall; ball != null; ball = ball.cachedY) {
            ball.update();
        }
        activePlayer = 0;
        owners[0] = -1;

        setPlayerImage(gameOptions[1]);
        System.out.println(new StringBuffer().append("game_people_info[1] ===== aaaeeeaaaaaa=== ").append(gameOptions[1])
                .toString());
        controlMode = gameOptions[2];

        setPlayerImage(ballLevels[0]);
        System.out.println(new StringBuffer().append("44444444 ====p_int_array1d[0] === ").append(ballLevels[0]).toString());
        activePlayer = 1;
        owners[1] = 0;
        if (GameScreen.sceneCount > 0)
            gameOptions[4] = GameScreen.sceneCount - 1;
        else
            gameOptions[4] = 0;

        int opponent = gameOptions[4];
        System.out.println(new StringBuffer().append("r_peopleInfo[4] ====aaaaaaaaaaaaaaaaa a========== ").append(gameOptions[4])
                .toString());
        ballLevels[1] = opponent;
        System.out.println(new StringBuffer().append("p_int_array1d[0] ======= bbbbbb == ").append(ballLevels[0]).toString());
        // For example, with sceneCount 3 the opponent starts at 2. If player 0's level is 2 or
        // less, the opponent becomes 3.
        if (opponent >= ballLevels[0]) {
            ballLevels[1] = GameScreen.sceneCount;
            System.out.println(new StringBuffer()
                    .append("EnemyId[1] ====eeeeeeellllllllllllllllllllllllllllll888888888888888888==== ").append(ballLevels[1])
                    .toString());
        }
        System.out.println(new StringBuffer().append("p_int_array1d[1] ====cccccccccc== ").append(ballLevels[1]).toString());
        setPlayerImage(ballLevels[1]);
        activeSide = 1;
        nextScreen = 71;
        facingLeft = false;
        aiScore = 1;
        controlMode = gameOptions[2];
        cueHitCount[0] = 0;
        cueHitCount[1] = 0;
        topLevel = false;
        ballInHand = false;
    }

    /**
     * Places the 16 ball sprites from one rack of rackLayout, shifted right by nextScreen. Rack 1
     * puts slot 2 at entries 36 and 37.
     */
    private static void applyRackLayout(int rack) {
        int base = rack << 5;
        byte slot = 0;
        for (Ball ball = cueBall; ball != null && ball.number <= 15; ball = ball.cachedY) {
            ball.sprite.x = rackLayout[base + (slot << 1)] + nextScreen;
            ball.sprite.y = rackLayout[base + (slot << 1) + 1];
            slot++;
        }
        rackFrame++;
    }

    private static void setupBallsAndMasks() {
        for (int i = 1; i <= 7; i++) {
            balls[i].sprite = new BallSprite(0, 3, 4);
            balls[i].update();
        }
        for (int i = 9; i <= 15; i++) {
            balls[i].sprite = new BallSprite(0, 3, 6);
            balls[i].update();
        }
        // 65278 covers balls 1 to 7 and 9 to 15, leaving out the cue ball and ball 8. On an open
        // table both players may target any of those.
        ballMasks[1] = 65278;
        ballMasks[5] = 65278;
        ballMasks[0] = 65278;
        ballMasks[4] = 65278;
        openTable = true;
    }

    private static void setupMasks() {
        ballMasks[1] = 65278;
        ballMasks[5] = 65278;
        ballMasks[0] = 65278;
        ballMasks[4] = 65278;
        openTable = true;
    }

    /**
     * Runs the script, then resumes it from scriptStack[0] until that holds -1. Each pass hands it
     * the next collision pair in the event fields. Once the pairs run out, the fields read -1, -1,
     * 0 and a null pair.
     */
    private static void processCollisions() {
        scriptDepth = 0;
        scriptStack[0] = 0;
        runScript(0, 0);
        while (scriptStack[0] != -1) {
            runScript(scriptStack[0], 1);
            if (pairCursor >= collisionCount) {
                eventBall = -1;
                eventTarget = -1;
                eventKind = 0;
                currentPair = null;
                continue;
            }
            eventKind = collisionPairs[pairCursor][1].kind;
            eventBall = collisionPairs[pairCursor][0].number;
            eventTarget = collisionPairs[pairCursor][1].number;
            currentPair = collisionPairs[pairCursor++];
        }
    }

    /**
     * Records the id, name and portrait in the active player's slots, so callers must set
     * activePlayer first. Id 1 takes the chosen hero's name.
     */
    private static void setPlayerImage(int imageId) {
        if (tablePart0 == null) {
            tablePart0 = loadImage("table/0");
        }
        if (shopImages[7] == null) {
            shopImages[7] = loadImage("shop/7");
        }
        if (tablePart1 == null) {
            tablePart1 = loadImage("table/1");
        }
        if (tablePart4 == null) {
            tablePart4 = loadImage("table/4");
        }
        ballLevels[activePlayer] = imageId;
        if (imageId == 1) {
            playerNames[activePlayer] = heroNames[heroIndex];
        } else {
            playerNames[activePlayer] = GameScreen.texts[7][imageId + 101];
        }
        System.out.println(new StringBuffer().append("e_people_name[ap_int] ====== ").append(playerNames[activePlayer])
                .append(" imageID === ").append(imageId).toString());
        playerPortraits[activePlayer] = imageId;
    }

    private static void loadTable(int table) {
        tableImage = loadImage(new StringBuffer().append("table/table").append(table).toString());
        // Tables 0 to 5 have their own background; every other table uses back/0.
        if (table < 6) {
            backgroundImage = loadImage(new StringBuffer().append("back/").append(table).toString());
            return;
        }
        backgroundImage = loadImage("back/0");
    }

    private static void releaseTable() {
        tableImage = null;
        backgroundImage = null;
        System.out.println(" \u6e05\u6389\u7403\u684c   \u56fe\u7247");
    }

    private static void releaseBetImages() {
        titleImage = null;
        for (int i = 0; i < actorImages.length; i++) {
            if (actorImages[i] != null) {
                actorImages[i] = null;
            }
        }
        for (int i = 0; i < betImages.length; i++) {
            if (betImages[i] != null) {
                betImages[i] = null;
                System.out.println("  \u5c06\u8d4c\u6ce8  \u56fe\u7247\u6e05\u6389 ");
            }
        }
        betChipImage = null;
        cashImage = null;
        exitImage = null;
        panelImage = null;
    }

    /**
     * The deadline is measured from the cached currentTime, not a fresh clock read.
     */
    private static void transitionDelay(long delay) {
        timerDeadline = currentTime + delay;
    }

    /**
     * Strict comparison, so this is true only once currentTime is past the deadline. After
     * clearTimer it is true for any positive time.
     */
    private static boolean isTimeUp() {
        if (timerDeadline < currentTime) {
            return true;
        }
        return false;
    }

    private static void clearTimer() {
        timerDeadline = 0L;
    }

    // keeps the cue ball within a fixed radius of the spot it may be placed around
    private static void clampCueBallToArc() {
        int[] offset;
        (offset = Ball.vectorPool[++Ball.poolIndex])[0] = cueBall.posX - 589824;
        offset[1] = cueBall.posY + 1474560;
        int length;
        if ((length = vectorLength(offset)) > 163840) {
            // Scale factor = 163840 * 2^14 / length, a 14-bit ratio. At a length of 327680 it is
            // 8192 (one half), which pulls the ball back onto the radius.
            scaleVector(offset, (int) (43980465111040L / length >> 14));
            cueBall.posX = offset[0] + 589824;
            cueBall.posY = offset[1] - 1474560;
        }
        Ball.poolIndex--;
    }

    /**
     * Right and left accept the keypad codes 54 and 52, up and down accept 50 and 56, along with
     * negative arrow codes. x stays within 184320..1028096 and y within -1896448..-184320. Behind
     * the head string, moving with 50 caps y at -1490944 in every control mode. Returns whether
     * the ball moved.
     */
    private static boolean handleCueBallKeys() {
        boolean moved = false;
        if (keyBuffer[1] == -4 || keyBuffer[1] == 54) {
            moved = true;
            cueBall.moveBy(moveStep, 0);
            if (behindHeadString && controlMode == 1) {
                clampCueBallToArc();
            } else if (cueBall.posX > 1028096) {
                cueBall.posX = 1028096;
            }
        }
        if (keyBuffer[1] == -3 || keyBuffer[1] == 52) {
            moved = true;
            cueBall.moveBy(-moveStep, 0);
            if (behindHeadString && controlMode == 1) {
                clampCueBallToArc();
            } else if (cueBall.posX < 184320) {
                cueBall.posX = 184320;
            }
        }
        if (keyBuffer[1] != -1 && keyBuffer[1] != 50) {
            if (keyBuffer[1] == -2 || keyBuffer[1] == 56) {
                moved = true;
                cueBall.moveBy(0, -moveStep);
                if (behindHeadString && controlMode == 1) {
                    clampCueBallToArc();
                } else if (cueBall.posY < -1896448) {
                    cueBall.posY = -1896448;
                }
            }
        } else {
            moved = true;
            cueBall.moveBy(0, moveStep);
            if (behindHeadString) {
                if (cueBall.posY > -1490944) {
                    cueBall.posY = -1490944;
                }
            } else if (cueBall.posY > -184320) {
                cueBall.posY = -184320;
            }
        }
        return moved;
    }

    /**
     * 254 is balls 1 to 7 and 65024 is balls 9 to 15; each is set as both the group mask and the
     * target mask. keyState is set so announceGroup tells each player their group once.
     */
    private static void assignGroups(int firstPlayer, int secondPlayer) {
        openTable = false;
        ballInHand = true;
        keyState[0] = true;
        keyState[1] = true;
        ballMasks[firstPlayer << 2] = 254;
        ballMasks[secondPlayer << 2] = 65024;
        ballMasks[(firstPlayer << 2) + 1] = 254;
        ballMasks[(secondPlayer << 2) + 1] = 65024;
        // These values choose the message in announceGroup.
        comboFlags[firstPlayer] = 3;
        comboFlags[secondPlayer] = 11;
        if (controlMode == 1) {
            comboFlags[firstPlayer] = 1;
            comboFlags[secondPlayer] = 3;
        }
    }

    private static void randomOffset(int[] vector) {
        int spread = randomBelow(10);
        int depth = -randomBelow(10 - spread);
        // The shift applies to the whole sum, because + binds tighter than <<. With spread 3 taken
        // negative and depth -2, the result is (33 << 14, -92 << 14).
        setVector(vector, (randomBelow(2) > 0 ? spread : -spread) + 36 << 14, depth - 90 << 14);
    }

    private static void startRound() {
        aiLevel = 2;
        if (controlMode == 0) {
            initTable(0);
            System.out.println("b_init ball 3");
            setupMasks();
        } else if (controlMode == 1) {
            initTable(0);
            System.out.println("b_init ball  4");
            setupBallsAndMasks();
        } else if (controlMode == 2) {
            initTable(1);
            System.out.println("b_init ball  5");
            setupMasks();
        }
        prepareBalls();
        demoMode = false;
        shotReady = false;
        resetGame();
        if (gameMode == 4) {
            // Counts down, never below 0.
            if (gameOptions[5] > 0) {
                gameOptions[5]--;
            } else {
                gameOptions[5] = 0;
            }
        }
        if (controlMode == 2) {
            ballInHand = true;
            openTable = false;
            activeBall = 1;
            // (1 - activePlayer << 2) parses as ((1 - activePlayer) << 2), the other player's
            // slot. Both players may only target ball 1.
            ballMasks[(activePlayer << 2) + 1] = 1 << activeBall;
            ballMasks[(1 - activePlayer << 2) + 1] = 1 << activeBall;
            comboFlags[0] = activeBall;
            comboFlags[1] = activeBall;
            postEvent(1, 0);
        } else {
            activeBall = 0;
        }
        topLevel = true;
        if (gameMode == 3) {
            // For example, opponent level 2 posts event 59.
            postEvent(53 + 3 * ballLevels[1], 1);
        }
        roundOver = false;
        roundTicks = 0;
    }

    private static void computeShot() {
        animTick = 9;
        // Equals powerLevel * 30 + 49152, so powerLevel 100 gives 52152.
        shotPower = powerLevel * 90 / 3 + 49152;
        Ball.updateAll();
        collisionCount = 0;
        startTrace(cueBall.track, false);
        if (!demoMode) {
            traceSteps = 0;
            traceBudget = 66;
            // follow the shot until the cue ball first strikes another ball
            do {
                // A negative return means the budget of 66 ran out. The budget is refilled and one
                // more step is counted.
                if ((traceBudget = Ball.simulate(Ball.scene, traceBudget, false)) >= 0) {
                    if (Ball.lastHit != null && Ball.lastHit.kind == 1) {
                        break;
                    }
                } else {
                    traceBudget = 66;
                    traceSteps++;
                }
            } while (cueBall.track.advance());
            // traceSteps becomes -1 when the trace ended on something other than a ball.
            if (Ball.lastHit != null && Ball.lastHit.kind != 1) {
                traceSteps = -1;
            }
            traceCursor = 0;
            traceFrame = 0;
            return;
        }
    }

    private static void announceGroup() {
        // && binds tighter than ||. With aiScore 2 either player can get the message; otherwise
        // only player 0. Clearing keyState makes it a one-time message.
        if (aiScore == 2 && keyState[activePlayer] || activePlayer == 0 && keyState[0]) {
            keyState[activePlayer] = false;
            switch (comboFlags[activePlayer]) {
                case 1:
                    postEvent(46, 0);
                    return;
                case 3:
                    // Group 3 uses message 45 in controlMode 1 and 48 otherwise.
                    postEvent(controlMode != 1 ? 48 : 45, 0);
                    return;
                case 11:
                    postEvent(47, 0);
                    break;
                default:
                    break;
            }
        }
    }

    private static void loadLogo(int logo) {
        if (logoImage != null) {
            logoImage = null;
        }
        // Any value other than 1 or 2 leaves no logo loaded.
        if (logo == 1) {
            logoImage = loadImage("logo0");
        } else if (logo == 2) {
            logoImage = loadImage("logo1");
        }
        if (callImage == null) {
            callImage = loadImage("call");
        }
        if (backImage == null) {
            backImage = loadImage("backImage");
        }
        if (titleImage == null) {
            titleImage = loadImage("titleImage");
        }
    }

    private static void handleMenuChoice() {
        byte choice = menuChoice(GameScreen.menu);
        menuTimer = 0;
        switch (choice) {
            case 28:
                GameScreen.drawBackground(screenGraphics);
                returnToGame();
                return;
            case 29:
                setState(30);
                return;
            case 30:
                setState(32);
                return;
            case 31:
                returnState = 27;
                setState(15);
                return;
            case 32:
                returnState = 35;
                // Choice 32 leaves the game: music stops, 86 is queued as the next screen, and the
                // screen closes.
                pendingScreen = 86;
                if (musicPlayer != null) {
                    GameScreen.stopMusic();
                }
                fastMode = false;
                setTrack(-1);
                GameScreen.close();
                return;
            default:
                GameScreen.drawBackground(screenGraphics);
                GameScreen.drawMenu(screenGraphics, GameScreen.menu, -1, -1);
                return;
        }
    }
}
