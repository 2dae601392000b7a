package new_project;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    // ── 状态机管理器 ──
    static int ballIndex;   // 当前状态索引
    private static int currentStep; // 当前子步骤
    private static int pendingState; // 待切换的状态索引
    static int bonusScore; // 待切换的子步骤
    /**
     * Many states leave by setting bonusScore to 2 and cursor to a state number, so their own step
     * 2 runs before the hand-off. States 20 and 39 show the hand-off in full: they copy cursor
     * into pendingState and reset cursor to 0.
     */
    static int cursor = 0; // 切换状态索引
    static int menuIndex = 0;
    private static int cueX;
    private static int cueY;
    static boolean leftSeatActive = false;
    /**
     * runStateMachine reads only element 0, as the key code for the current call. Several states
     * set it to 0 after using a key.
     */
    static byte[] keyBuffer = new byte[4];
    static int coinCount;
    static int ballsRemaining;
    private static Image niceImage;
    static Image backImage2;
    static Image tableImage;
    static Image buttonImage2;
    static Image titleImage;
    static Image iconImage;
    static Image panelImage;
    static Image logoImage;
    static Image[] sceneImages = new Image[19];
    static Image frameImage;
    static Image boardImage;
    static Image bannerImage;
    static Image chipImage;
    static Image arrowImage3;
    static Image hintImage;
    static Image back0Image;
    static Image[] mapImages = new Image[7];
    static Image cueImage;
    static Image aimImage;
    static int loadProgress;
    static Image money1Image;
    static Image markerImage;
    static Image headImage;
    static Image backImage;
    static Image enemy10Image;
    static boolean isOver;
    static Image[] animFrames = new Image[12];
    static Image chalkImage;
    static Image[] actorImages = new Image[10];
    static Image modeImage;
    static Image ballShadowImage;
    static Image cueTipImage;
    static Image cushionImage;
    static Image[] ballSprites = new Image[6];
    static Image[] shopImages = new Image[8];
    static Image cursorImage;
    static Image[] ballImages = new Image[6];
    static Image[] betMoneyImages = new Image[6];
    private static Image leftImage;
    private static Image closeImage;
    static Image betChipImage;
    static Image[] dialogImages = new Image[2];
    static Image[] menuImages = new Image[6];
    static Image[] arrowImages = new Image[3];
    static Image[] iconImages = new Image[6];
    private static Image musicImage;
    static Image[] buttonImages = new Image[2];
    private static Image musicNoOffImage;
    static Image[] soundIcons = new Image[2];
    private static Image exitImage;
    static Image[] buttonImages2 = new Image[4];
    static Random random = new Random();
    static boolean autoPlay = true;
    private static int hudPhase;
    static int[] layoutData;
    private static Ball firstBall = null;
    static Ball cueBall;
    private static Ball banner;
    static Ball activeActor;
    static Ball ballA;
    static Ball ballB;
    private static int flagBits;
    /**
     * Four ints per player, addressed as activePlayer << 2.
     */
    private static int[] activeMasks = new int[8];
    private static int[] spawnPoints;
    static boolean gameOver = false;
    private static int nextFrame;
    private static int frameDelay;
    static String[] dialogLines;
    static int currentPlayer;
    static Graphics screenGraphics;
    private static int currentBet;
    static boolean soundOn;
    static Player musicPlayer;
    static int menuCursor;
    static String[] choiceLines;
    static int chosenValue;
    private static int[] choiceTypes = new int[3];
    private static int[] choiceCodes = new int[3];
    private static int controlSetting;
    private static boolean[] ballRolling = new boolean[2];
    static boolean gameOver2;
    private static boolean aiEnabled;
    private static boolean aiTurn;
    private static byte aiLevel;
    static int aiScore;
    static int actionType;
    static int controlMode;
    private static int lastSelection;
    static String[] playerNames = new String[3];
    static int[][] playerStats = new int[3][3];
    static boolean isFirstRun;
    private static boolean armed;
    private static boolean bossDefeated;
    private static byte lastActiveBall;
    private static boolean repaintNeeded;
    private static boolean gameEnded;
    static boolean busy;
    static int hitCount;
    private static int lastHitCount;
    private static boolean firstFrame = true;
    static int aimForce;
    static int animTick;
    static byte[] comboFlags = new byte[2];
    static int animTick2;
    static int backgroundColor;
    static int endDistance;
    private static int handIndex;
    private static int cueAngle;
    static boolean confirmPending;
    /**
     * -1 is the value tested for a seat with no assignment.
     */
    private static int[] owners = new int[2];
    static int activePlayer;
    static boolean fastMode;
    private static boolean ballAnimating;
    static boolean canShoot;
    private static boolean bannerShown;
    private static boolean flagDd;
    private static boolean flagDe;
    private static boolean flagDf;
    private static boolean bounced;
    private static boolean pendingBonus;
    /**
     * Reset value of the step that state 5 grows while the key is held; range 16384 to 65536.
     */
    private static int cueStepSize = 16384;
    static int[] ballLevels = new int[2];
    private static int remainingBalls;
    private static int maxRound;
    private static int frameStep;
    private static int beatCount;
    static boolean inputEnabled = true;
    private static boolean drawBall;
    static int drawIndex;
    private static boolean closeRequested;
    static boolean isIdle;
    static boolean isBusy;
    private static int activeSeat;
    static int nextScreen;
    static int resultCode;
    static boolean isExiting;
    private static int exitTimer;
    static int[] gameRecord = new int[6];
    private static int loopCount;
    /**
     * Holds at most 10 entries. State 37 reads stackTop - 1, and states 20, 37, 39 and 100 lower
     * stackTop directly.
     */
    private static int[] stateStack = new int[10];
    private static int stackTop;
    private static boolean pausedGame;
    static boolean isMuted;
    private static long elapsedMillis;
    /**
     * Set when the class loads; state 53 measures the paused span from this value.
     */
    private static long lastFrameTime = System.currentTimeMillis();
    static int frameTime;
    static int animStep;
    private static int menuSelection = 0;
    static byte calcBallCount = 0;
    private static byte cursorPhase;
    static byte keyRepeat;
    private static byte lastTurn;
    static boolean hasRunOut = false;
    private static int holdTicks;
    private static int calcResult;
    static boolean bonusReady = false;
    private static boolean hintOn = false;
    private static int ballCount;
    private static int ballIndexCount;
    /**
     * Cue-ball position saved by state 18 so it can be put back.
     */
    private static int[] startPosition = makeVector(0, 0);
    private static boolean finished2;
    private static int finishCount;
    /**
     * One row per playerWalk value from 0 to 8. Column 1 is -1 once a point has been opened.
     */
    static byte[][] mapPoints = new byte[][] { { 0, 0 }, { (byte) 1, (byte) -1 }, { (byte) 2, (byte) 0 },
            { (byte) 3, (byte) 0 }, { (byte) 4, (byte) 0 }, { (byte) 5, (byte) 0 }, { (byte) 6, (byte) 0 },
            { (byte) 7, (byte) 0 }, { (byte) 8, (byte) 0 } };
    private Camera dialogView = new Camera();
    private static int dragOffsetX = 0;
    private static int dragOffsetY = 0;
    static byte[] comboBuf = new byte[] { 0, 0, 0, 0, };

    static int[] bonusStatus = new int[] { -1, -1, -1, -1, };

    public static int maxBalls = 0;
    private static boolean canRetry = false;
    private int savedState = -1;
    private int lastPocket = -1;

    // ★ 主状态切换器
    // 子步骤分发：currentStep == 0 做初始化，currentStep == 1 做逐帧逻辑，currentStep == 2 做收尾
    private void runStateMachine() {
        final int STEP_LOGIC = 1;  // 每帧执行的主逻辑

        if (ballIndex != pendingState) {
            ballIndex = pendingState;
        }
        if (currentStep != bonusScore) {
            currentStep = bonusScore;
        }
        switch (ballIndex) {

        case 0:
            switch (currentStep) {
            case 0:
            	tickFrame17(); 
            	break;

            case 1:
                tickFrame5();
                break;

            case 2:
            	setState(29); 
            	break;
            }

        	break;

        case 1:
            switch (currentStep) {
            case 0:
                aiLevel = 1;
                setupRack(2);
                resetTable();
                busy = false;
                canShoot = false;
                gameEnded = false;
                bannerShown = false;
                fastMode = true;
                banner.setPosition(0, 0);
                animTick = 1;
                ballA.update();
                endDistance = 0;
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                ballA.update();

                // The message queue drains through state 43 before any other logic in this step.
                // exitTimer is reset to -1 on every such push, and state 22 reads -1 as returning
                // to the previous state.
                if (!isQueueEmpty()) {
                    exitTimer = -1;
                    pushState(43);
                    break;
                }

                if (activeSeat != activePlayer) {
                    activeSeat = activePlayer;
                    pushState(24);
                } else if (!gameEnded) {
                    resetShotState();

                    if (owners[activePlayer] == -1) {
                        pushState(8);
                    } else {
                        calcBallCount = 0;
                        pushState(19);
                    }
                } else {
                    pushState(11);
                }
                break;
            }
        	break;

        case 2:
            switch (currentStep) {
            case 0:
                aiEnabled = false;
                startGame();
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                startQuickGame();
                break;
            }
        	break;

        case 3:
            switch (currentStep) {
            case 0:
                // && binds before ||. resultCode is 0 when player 0 ends with lastActiveBall 2 or
                // player 1 ends with 3. Every other case, including lastActiveBall 0 or 1, gives
                // 1.
                if (activePlayer == 0 && lastActiveBall == 2 || activePlayer == 1 && lastActiveBall == 3) {
                    resultCode = 0;
                } else {
                    resultCode = 1;
                }

                // Messages are queued only when aiLevel is not 1 and aiScore is 0 or 1.
                if (aiLevel != 1 && (aiScore == 1 || aiScore == 0)) {
                    if (resultCode == 0) {
                    	// Message ids step by 3 per value of ballLevels[1]. For example, level 2
                    	// queues 61 for resultCode 0 and 60 otherwise.
                    	enqueue(55 + (3 * ballLevels[1]), 1);
                        bonusScore = 1;
                        break;
                    } else {
                    	enqueue(54 + (3 * ballLevels[1]), 1);
                    }
                }
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                if (!isQueueEmpty()) {
                    exitTimer = -1;
                    pushState(43);
                    break;
                }

                if (aiLevel == 1) {
                    if (lastActiveBall == 1) {
                        pushState2(1);
                    } else {
                        pushState2(2);
                    }
                    break;
                }

                if (aiLevel == 21) {
                    returnToPreviousState();
                    break;
                }

                // The checks run in this order: queued messages, then aiLevel 1 and 21, then
                // aiScore. With aiScore not 1, resultCode 0 goes to state 4 unless aiScore is 2.
                // With aiScore 2, state 4 is chosen only when resultCode equals activeSeat.
                // Everything else goes to 23. aiScore 1 goes through state 41, which picks 4 or 23
                // by resultCode.
                if (aiScore != 1) {
                    if (resultCode == 0 && aiScore != 2) {
                        popAndSetState(4);
                    } else {
                        if (resultCode == activeSeat && aiScore == 2) {
                            popAndSetState(4);
                        } else {
                            popAndSetState(23);
                        }
                    }
                    break;
                }

                setState(41);
                break;
            }
        	break;

        case 4:
            switch (currentStep) {
            case 0:
                showResult(aiScore);
                setTimer(40L);
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                System.out.println("d_boolean_judgeTimecounter() ==== " + isTimeUp());
                System.out.println("S_int_static_fld ==vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv===== " + aiScore);

                if (isTimeUp()) {
                    System.out.println("S_int_static_fld ======= " + aiScore);
                    // aiScore 0 and 1 leave through step 2 to states 42 and 40. Scores 2 and 3
                    // open dialog 15 with selection 24, and 5 goes to state 28.
                    switch (aiScore) {
                        case 0:
                            bonusScore = 2;
                            cursor = 42;
                            break;

                        case 1:
                            System.out.println(" game_people_info[4]==========666666++++++++++++++++++++++++++===========  " + gameRecord[4]);
                            // gameRecord[5] is set to 3 before saving. State 23 marks
                            // gameRecord[0] with 3 only while gameRecord[5] is still 0.
                            gameRecord[5] = 3;
                            Camera.saveData();
                            Camera.reloadData();
                            bonusScore = 2;
                            cursor = 40;
                            break;

                        case 2:
                        case 3:
                            lastSelection = 24;
                            pushState(15);
                            break;

                        case 5:
                            pushState2(28);
                            break;
                    }
                }
                break;
            
            case 2:
                if (actionType == 4) {
                    Camera.saveData();
                    Camera.reloadData();
                }

                clearTimer();
                Camera.reloadData();
                flushPendingState();
                break;
            }
        	break;

        case 5:
            switch (currentStep) {
            case 0:
                animTick = 0;
                cueBall.finished = false;
                cueBall.target = null;
                cueBall.potted = false;
                cueBall.vx = 0;
                cueBall.vy = 0;
                cueBall.table.setAnimation(2);

                // Outside fast mode, a set bossDefeated keeps the cue ball where it is and sets
                // isFirstRun. In all other cases the ball is placed at the fixed point (589824,
                // -1490944).
                if (!bossDefeated || fastMode) {
                    cueBall.x = 589824;
                    cueBall.y = -1490944;
                } else {
                    isFirstRun = true;
                }

                animTick2 = 49216;
                backgroundColor = 16777215;
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                if (!isQueueEmpty()) {
                    exitTimer = -1;
                    pushState(43);
                    cursor = 0;
                    break;
                }

                if (isHeld()) {
                    // cueStepSize grows by 4096 on every call with the key held and is capped at
                    // 65536. From the reset value 16384 it reaches the cap after 12 held calls.
                    // Releasing the key drops it straight back to 16384.
                    cueStepSize = Math.min(cueStepSize + 4096, 65536);
                } else {
                    cueStepSize = 16384;
                }

                ballB.update();
                cueBall.update();

                if (keyBuffer[0] == -6) {
                    pushState(31);
                    cursor = 0;
                    break;
                }

                // 53 is Canvas.KEY_NUM5. The confirm only takes effect while
                // Ball.canReachAny(cueBall) is false; otherwise the press is ignored.
                if ((keyBuffer[0] == 53 || keyBuffer[0] == -5) && !Ball.canReachAny(cueBall)) {
                    ballB.table.setAnimation(0);
                    aiEnabled = true;
                    popStateAndRun();
                    break;
                }
                break;
            
            case 2:
                bossDefeated = false;
                ballB.finished = true;
                aiEnabled = true;
                // Step 2 here does not flush. It takes the state at the stack top as pendingState
                // and re-enters it at step 1, skipping that state's initialization.
                pendingState = stateStack[stackTop];
                bonusScore = STEP_LOGIC;
                break;
            }
        	break;

        case 6:
            switch (currentStep) {
            case 0:
                armed = false;
                resetShotState();
                drawBall = false;
                resetAim();
                animStep = 0;

                if (calcBallCount > 0) {
                    int count = countOwnedItems();
                    calcResult = count;
                } else {
                    calcResult = countOwnedItems();
                }

                if (!hintOn) {
                    calcBallCount++;
                    incrementCounter();
                }

                System.out.println("Sum_con[0] ==11111111111111== " + comboBuf[0] + " calcuteball ===== " + calcBallCount);
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                updateBetting();
                break;

            case 2:
                flushPendingState();
                break;
            }
        	break;

        case 7:
            switch (currentStep) {
            case 0:
                addCueOffset(0, 0);
                if(aiLevel == 21) {
                	if(handIndex == 1) {
                		enqueue(10,1);
                	}else if(handIndex ==2) {
                		enqueue(15,1);
                	}
                }
                drawBall = true;
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                updateMenuInput();
                break;

            case 2:
                flushPendingState();
                break;
            }
        	break;

        case 8:
            switch (currentStep) {
            case 0:
                lastHitCount = 0;
                System.out.println("55555555555555555555555555");
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                ballA.update();

                if (keyBuffer[0] == 53 || keyBuffer[0] == -5) {
                    setState(9);
                    break;
                }

                if (keyBuffer[0] == -6) {
                    pushState(31);
                    break;
                }
                break;
            }
        	break;

        case 9:
            switch (currentStep) {
            case 0:
                animTick = 5;
                lastHitCount = 0;
                hitCount = 0;
                firstFrame = true;
                ballA.update();
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                handleGameKeys();
                break;
            
            case 2:
                animTick = 1;
                flushPendingState();
                break;
            }
        	break;

        case 10:
            switch (currentStep) {
            case 0:
                prepareShot();
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                updateSoundSampling();
                break;

            case 2:
                flushPendingState();
                break;
            }
        	break;

        case 11:
            switch (currentStep) {
            case 0:
                if (hitCount >= 13108) {
                    gameOver2 = true;
                }
                animTick = 4;
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                ballA.update();

                if (keyBuffer[0] == -6) {
                    pushState(31);
                    break;
                }

                // The state waits until aimForce is at or below 36864, then closes toward 13 in
                // fast mode and 12 otherwise.
                if (aimForce <= 36864) {
                    if (!fastMode) {
                        bonusScore = 2;
                        cursor = 12;
                        break;
                    }
                    bonusScore = 2;
                    cursor = 13;
                }
                break;
            
            case 2:
                animTick = 10;
                drawIndex = 750;
                gameOver2 = false;
                flushPendingState();
                break;
            }
        	break;

        case 12:
            switch (currentStep) {
            case 0:
                isBusy = true;
                isIdle = true;
                launchBall(cueBall, false);
                frameStep = 0;
                menuSelection = 0;
                drawProgress();
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                // In normal mode the work is spread over calls. First, one Ball.simulate(66) and
                // update per call while remainingBalls is positive. Next, one applyPocketData per
                // call while frameStep is below maxRound. Finally, one pass finishes active balls
                // and updates unfinished ones before moving to 13. A remainingBalls of -1, or fast
                // mode, goes straight to 13.
                if (remainingBalls != -1 && !fastMode) {
                    if (remainingBalls > 0) {
                        Ball.simulate(66);
                        ballA.update();
                        remainingBalls--;
                        break;
                    }

                    if (frameStep < maxRound) {
                        applyPocketData(frameStep);
                        break;
                    }

                    // Active balls are linked through nextActive and all balls through next, so
                    // both walks are needed.
                    for (Ball ball = Ball.activeHead; ball != null; ball = ball.nextActive) {
                        ball.simulate(ball.substeps);
                    }

                    for (Ball node = firstBall; node != null; node = node.next) {
                        if (!node.finished) {
                            node.update();
                        }
                    }

                    endDistance = beatCount;
                    drawProgress();
                    bonusScore = 2;
                    cursor = 13;
                    break;
                }

                bonusScore = 2;
                drawProgress();
                cursor = 13;
                break;
            
            case 2:
                drawProgress();
                isBusy = false;
                isIdle = false;
                flushPendingState();
                break;
            }
        	break;

        case 13:
            switch (currentStep) {
            case 0:
                isBusy = true;
                isIdle = true;
                Ball.updateAll();
                ballAnimating = false;

                if (fastMode) {
                    endDistance = 0;
                    flagBits = 0;
                    launchBall(cueBall, false);
                }

                aiTurn = false;
                repaintNeeded = false;
                renderHud();
                drawProgress();
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                updateCountdown();
                drawProgress();
                break;
            
            case 2:
                isBusy = false;
                isIdle = false;
                drawProgress();
                flushPendingState();
                break;
            }
        	break;

        case 14:
            switch (currentStep) {
            case 0:
                if (!bounced) {
                    updateGame();
                }

                if (aiLevel != 1 && (controlMode == 0 || controlMode == 1)) {
                    // activeMasks holds four ints per player, indexed by activePlayer << 2: 0 for
                    // player 0 and 4 for player 1. activePlayer must therefore be 0 or 1 for the
                    // length-8 array. Here the mask must equal 256 exactly; the later check only
                    // needs bit 256 set.
                    if (activeMasks[(activePlayer << 2)] == 256 && comboFlags[activePlayer] != (byte) 8) {
                        comboFlags[activePlayer] = (byte) 8;
                    }
                }

                finished2 = true;
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                if (pendingBonus && owners[activeSeat] != -1
                        && controlMode == 1 && lastActiveBall == 0) {
                    pendingBonus = false;
                    // roll and 1 - roll form the pair. A roll of 0 gives (0, 1) and queues 49; a
                    // roll of 1 gives (1, 0) and queues 50. pendingBonus is cleared first, so this
                    // runs once.
                    int roll = randomBelow(2);
                    setBallPair(roll, 1 - roll);
                    enqueue(roll != 1 ? 49 : 50, 1);
                }

                if (!isQueueEmpty()) {
                    exitTimer = -1;
                    pushState(43);
                    break;
                }

                if (activeSeat != activePlayer) {
                    activeSeat = activePlayer;
                    pushState(24);
                    break;
                }

                if (ballRolling[activePlayer]
                        && (activeMasks[(activePlayer << 2)] & 256) != 0) {
                    ballRolling[activePlayer] = false;
                    enqueue(36, 0);
                }

                if (finished2 && repaintNeeded
                        && owners[activePlayer] != -1 && controlMode == 1) {
                    finished2 = false;
                }

                if (flagDd && owners[activePlayer] != -1 && lastActiveBall == 0) {
                    flagDd = false;
                    flagDf = false;
                }

                if (flagDe && owners[activePlayer] == -1 && !bounced && lastActiveBall == 0) {
                    lastSelection = 26;
                    pushState(15);
                    break;
                }

                if (bounced && owners[activePlayer] != -1 && lastActiveBall == 0) {
                    flagDe = false;
                    bounced = false;
                    handleDrop();
                } else if (aiLevel == 1 && !canShoot && !bannerShown) {
                    bannerShown = true;
                    banner.setPosition(cueBall.x + 73728 + 16384, cueBall.y);
                    setupRack(2);
                    banner.update();
                    banner.finished = false;
                    banner.potted = false;
                    resetTable();
                    aimForce = 131072;
                    gameEnded = false;
                    resetBallState();
                    returnToPreviousState();
                    break;
                }

                // The message id is stageConfig[handIndex][1] + stageConfig[handIndex][2], minus 2
                // when lastActiveBall is 2 and minus 1 otherwise.
                if (aiScore == 5) {
                	enqueue(Camera.stageConfig[handIndex][1] + Camera.stageConfig[handIndex][2] + (lastActiveBall != 2 ? -1 : -2), 1);
                }

                // A non-zero lastActiveBall ends through step 2 into state 3. Otherwise the state
                // returns only once the message queue is empty.
                if (lastActiveBall != 0) {
                    bonusScore = 2;
                    cursor = 3;
                    break;
                }

                if (isQueueEmpty()) {
                    aimForce = 131072;
                    gameEnded = false;
                    resetBallState();
                    returnToPreviousState();
                }
                break;
            
            case 2:
                aimForce = 131072;
                gameEnded = false;
                resetBallState();
                flushPendingState();
                break;
            }

        	break;

        case 15:
            switch (currentStep) {
            case 0:
                cursorPhase = (byte) 0;
                keyRepeat = (byte) 0;
                lastTurn = (byte) 0;
                Camera.dialogParams[5] = 1;

                // The dialogParams are set before reloadData. Selections 21, 24 and 36 set [5] to
                // 0, and 36 uses rows 70 and 71 instead of 63 and 64. [2] keeps the selection as a
                // byte.
                if (lastSelection == 21 || lastSelection == 24 || lastSelection == 36) {
                    Camera.dialogParams[5] = 0;
                }

                if (lastSelection == 36) {
                    Camera.dialogParams[0] = 70;
                    Camera.dialogParams[1] = 71;
                } else {
                    Camera.dialogParams[0] = 63;
                    Camera.dialogParams[1] = 64;
                }

                Camera.dialogParams[2] = (byte) lastSelection;
                Camera.reloadData();
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                handleTextDialog();
                break;
            }
        	break;

        case 16:
            switch (currentStep) {
            case 0:
            	// All animFrames are dropped and only frames 1 and 3 are reloaded; state 100 loads
            	// the full set.
            	for(int idx = 0; idx < animFrames.length; idx++){
	    			if(animFrames[idx] != null){
	    				animFrames[idx] = null;
	    			}
	    		}
    			cursorImage = null;

	    		for(int idx = 0; idx < betMoneyImages.length; idx++){
	    			if(betMoneyImages[idx] == null){
	    				betMoneyImages[idx] = loadImage("betMoney/"+idx);
	    			}
	    		}
	    		if(titleImage == null){
	    			titleImage = loadImage("titleImage");
	    		}
	    		if(dialogImages[0] == null){
					for(int idx = 0; idx < dialogImages.length; idx++){
						dialogImages[idx] = loadImage("dialog/"+idx);
					}
	    		}
	    		if(enemy10Image == null){
	    			enemy10Image = loadImage("head/enemy10");
	    		}
    			if(animFrames[3] == null){
					animFrames[3] = loadImage("study/3");
	    		}
	    		if(animFrames[1] == null){
					animFrames[1] = loadImage("study/1");	
	    		}
                // Clears the same per-game counters as state 38. bonusStatus uses -1 as empty.
                for (int i = 0; i < 4; i++) {
                    bonusStatus[i] = -1;
                    comboBuf[i] = (byte) 0;
                }

                for (int i = 0; i < Camera.hitStats.length; i++) {
                    Camera.hitStats[i] = 0;
                }

                for (int i = 0; i < Camera.pocketStats.length; i++) {
                    Camera.pocketStats[i] = 0;
                }

                Camera.statTotal = 0;
                Ball.ballIndex = -1;

                for (int i = 0; i < 3; i++) {
                    if (buttonImages2[i] != null) {
                        buttonImages2[i] = null;
                    }
                }

                loopCount = 0;
                int idx = gameRecord[4];
                // The stake comes from the bet level in gameRecord[4]. State 23 later subtracts
                // coinCount from gameRecord[3] when actionType is 4.
                ballsRemaining = Camera.betLevels[idx][0];
                coinCount = ballsRemaining;
                bonusScore = STEP_LOGIC;
                break;

            case 1:
            	if (!isQueueEmpty()) {
					exitTimer = -1;
					pushState(43);
					break;
				}
                Camera.drawBetting(screenGraphics);
                break;
            
            case 2:
                loopCount = gameRecord[3];

                // When gameRecord[3] is below the stake, coinCount is zeroed, so state 23 deducts
                // nothing.
                if (loopCount < ballsRemaining) {
                	coinCount = 0;
                }

                flushPendingState();
                break;
            }
        	break;

        case 17:
            switch (currentStep) {
            case 0:
            	if(cushionImage == null){
            		cushionImage = loadImage("num");
            	}
            	
            	setTimer(1000L);
            	bonusScore = STEP_LOGIC;
            	break;
            	
            case 1:
            	if (keyBuffer[0] == 57 || keyBuffer[0] == -1) {
            		clearTimer();
                    setTimer(1000L);
                    break;
                }

                if (!isTimeUp()) {
                	Camera.drawTable(screenGraphics);
                    Camera.drawCountdown(screenGraphics);
                    break;
                }

                clearTimer();
                returnToPreviousState();
            }
        	break;

        case 18:
            switch (currentStep) {
            case 0:
                animTick = 0;
                cueBall.finished = false;
                cueBall.potted = false;
                cueBall.vx = 0;
                cueBall.vy = 0;
                cueBall.table.setAnimation(2);
                // The position before the move is kept in startPosition, so the first failed
                // placement below can put the ball back.
                setVector(startPosition, cueBall.x, cueBall.y);

                if (fastMode) {
                    cueBall.x = 589824;
                    cueBall.y = -1490944;
                } else {
                    // Spawn coordinates are stored as 14 ints per level, with x at offset 9 and y
                    // at offset 10. For example, ballLevels[1] = 2 reads indices 37 and 38, so
                    // spawnPoints needs at least 14 * ballLevels[1] + 11 entries.
                    cueBall.x = spawnPoints[(ballLevels[1] * 14 + 9)];
                    cueBall.y = spawnPoints[(ballLevels[1] * 14 + 10)];
                }

                nextFrame = 0;
                changeState(0, 0);
                setTimer(1000L);
                isOver = true;
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                changeState(nextFrame, 1);
                ballA.update();

                // After the sequence ends (nextFrame -1) and the timer runs out, the ball moves
                // 65536 along x on each call while Ball.canReachAny reports true. The first time
                // it reports false with aiEnabled clear, the ball goes back to startPosition and
                // state 22 runs. On a later pass aiEnabled is set, and the state ends instead.
                if (nextFrame == -1 && isTimeUp()) {
                    if (!Ball.canReachAny(cueBall)) {
                        if (!aiEnabled) {
                            aiEnabled = true;
                            exitTimer = -1;
                            // lastPos keeps where the ball stopped before it is moved back.
                            setVector(cueBall.lastPos, cueBall.x, cueBall.y);
                            cueBall.setPosition(startPosition[0], startPosition[1]);
                            pushState(22);
                            System.out.println("ddddddddddddddddddddddddddddddddddddddddddddddd");
                            break;
                        }
                        ballB.table.setAnimation(0);
                        gameEnded = true;
                        lastHitCount = hitCount;
                        popStateAndRun();
                        break;
                    }
                    cueBall.translate(65536, 0);
                }
                break;
            
            case 2:
                ballA.update();
                bossDefeated = false;
                ballB.finished = true;
                clearTimer();
                aiEnabled = true;
                // Same hand-off as state 5: the stack-top state resumes at step 1, after the timer
                // is cleared and aiEnabled is restored.
                pendingState = stateStack[stackTop];
                bonusScore = STEP_LOGIC;
                break;
            }
        	break;

        case 19:
            switch (currentStep) {
            case 0:
                gameOver = true;
                nextFrame = 0;
                changeState(0, 0);
                ballA.update();
                setTimer(1000L);
                autoPlay = true;
                bonusScore = STEP_LOGIC;
                calcBallCount = (byte) 0;
                break;

            case 1:
                changeState(nextFrame, 1);
                ballA.update();

                if (keyBuffer[0] == -6) {
                    pushState(31);
                    break;
                }

                if (nextFrame == -1 && isTimeUp()) {
                    if (bounced) {
                    	enqueue(51, 1);
                        cursor = 14;
                        bonusScore = 2;
                        break;
                    }

                    flagDe = false;
                    gameEnded = true;
                    lastHitCount = hitCount;
                    clearTimer();
                    returnToPreviousState();
                }
                break;
            
            case 2:
                clearTimer();
                flushPendingState();
                break;
            }
        	break;

        case 20:
            switch (currentStep) {
            case 0:
                niceImage = loadImage("nice");
                finishCount = 1500;
                cueY = 0;
                cueX = -33;
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                if (finishCount > 0) {
                    // finishCount starts at 1500 and drops by frameTime on each call. With
                    // frameTime 50, the state ends after 30 calls.
                    finishCount -= frameTime;
                }

                if (finishCount <= 0) {
                    // The stack is lowered before reading, so cursor gets the entry that becomes
                    // the new top. Step 2 then enters that state at step 1.
                    stackTop--;
                    bonusScore = 2;
                    cursor = stateStack[stackTop];
                    System.out.println("State_Index: " + stackTop + " s_state[State_Index] === " + stateStack[stackTop]);
                }
                break;
            
            case 2:
                renderHud();
                pendingState = cursor;
                bonusScore = STEP_LOGIC;
                cursor = 0;
                break;
            }
        	break;

        case 21:
            switch (currentStep) {
            case 0:
                if (!inputEnabled) {
                    inputEnabled = true;
                }

                activePlayer = 0;

                if (actionType == 11) {
                	setPlayerImage(0);
                	System.out.println("88888888899999999999999999999999999999999");
				} else {
					setPlayerImage(ballLevels[0]);
					System.out.println("88888888888888888888888888888888");
				}

                activePlayer = 1;
                setPlayerImage(4);
                System.out.println("nononnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn");
                setupRack(Camera.stageConfig[handIndex][0]);
                System.out.println("b_init ball  7");
                setupBallsAlt();
                resetTable();
                initMatch();
                enqueue(Camera.stageConfig[handIndex][1], 1);
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                if (!inputEnabled) {
                    inputEnabled = true;
                }

                if (!isQueueEmpty()) {
                    exitTimer = -1;
                    pushState(43);
                    break;
                }

                // The seat switch is skipped once cueAngle is 3, so state 24 does not interrupt
                // result handling.
                if (cueAngle != 3 && activeSeat != activePlayer) {
                    activeSeat = activePlayer;
                    System.out.println("Change to State_24 4");
                    pushState(24);
                    break;
                }

                // cueAngle goes 0, then 1, then 3. The first pass pushes state 6, the second
                // pushes state 10, and from then on the outcome is checked on each call.
                switch (cueAngle) {
                    case 0:
                        cueAngle = 1;
                        pushState(6);
                        break;

                    case 1:
                        cueAngle = 3;
                        pushState(10);
                        break;

                    case 3:
                        if (lastActiveBall == 3) {
                        	lastSelection = 21;
                        	pushState(15);
                        	System.out.println("3333333333333333333333333333333333333333");
                            break;
                        }

                        // handIndex 0, or actionType 11, goes to stage select 34 before the
                        // confirmPending and actionType 4 checks.
                        if ((actionType == 11) || (handIndex == 0)) {
                        	setState(34);
                            break;
                        }

                        // confirmPending is cleared first, so the save and message 3 happen once.
                        if (confirmPending) {
                        	confirmPending = false;
                        	Camera.saveData();
                        	enqueue(3, 0);
                        	exitTimer = -1;
                        	pushState(43);
                            break;
                        }

                        if (actionType == 4) {
                        	setState(34);
                            break;
                        }

                        break;
                }
                break;
            }
        	break;

        case 22:
            switch (currentStep) {
            case 0:
                isExiting = false;
                ballB.table.setAnimation(0);
                ballB.finished = false;
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                ballB.update();
                activeActor.update();

                if (ballB.finished) {
                    returnToPreviousState();
                    break;
                }

                if (isExiting && ballB.table.animation == 1) {
                    // Once isExiting is set and ballB.table.animation is 1, an exitTimer of -1
                    // returns to the previous state. Any other value is treated as a state number
                    // to push, as state 26 does with 28.
                    if (exitTimer != -1) {
                        pushState(exitTimer);
                        break;
                    }

                    returnToPreviousState();
                }
                break;
            
            case 2:
                activeActor.update();
                // Resumes the stack-top state at step 1, not at its initialization.
                pendingState = stateStack[stackTop];
                bonusScore = STEP_LOGIC;
                break;
           }
        	break;

        case 23:
            switch (currentStep) {
            case 0:
                setTimer(30L);

                if (actionType == 4) {
                	// The stake is deducted only for actionType 4. While gameRecord[5] is still 0,
                	// gameRecord[0] becomes 3 and is saved again.
                	gameRecord[3] -= coinCount;
                    System.out.println(" GameCanvas.r_peopleInfo[3] ========55555555555555555555============ " + gameRecord[3]);
                    Camera.saveData();

                    if (gameRecord[5] == 0) {
                        gameRecord[0] = 3;
                        Camera.saveData();
                    }
                }

                bonusScore = STEP_LOGIC;
                break;

            case 1:
                if (isTimeUp()) {
                    clearTimer();
                    lastSelection = 21;
                    pushState(51);
                }
                break;
            
            case 2:
                flushPendingState();
                break;
            }
        	break;

        case 24:
            switch (currentStep) {
            case 0:
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                boolean clamped = false;

                if (activeSeat == 0) {
                    leftSeatActive = true;

                    // Seat 0 finishes once nextScreen reaches 71 from below; seat 1 finishes once
                    // it comes down to 71. Either way the value is pinned at 71 and the state
                    // returns on that same call.
                    if (nextScreen >= 71) {
                        nextScreen = 71;
                        clamped = true;
                    }
                } else {
                    leftSeatActive = false;

                    if (nextScreen <= 71) {
                        nextScreen = 71;
                        clamped = true;
                    }
                }

                for (Ball ball = firstBall; ball != null; ball = ball.next) {
                    ball.update();
                }

                Camera.drawTable(screenGraphics);

                // && binds tighter than ||, so updateBalls runs when canShoot is set or when
                // actionType is neither 4 nor 5.
                if (canShoot || actionType != 4 && actionType != 5) {
                    updateBalls();
                }

                if (clamped) {
                    ballA.update();
                    returnToPreviousState();
                    break;
                }
                break;
            
            case 2:
                // Resumes the stack-top state at step 1.
                pendingState = stateStack[stackTop];
                bonusScore = STEP_LOGIC;
                break;
            }
        	break;

        case 26:
            switch (currentStep) {
            case 0:
            	// Adds 5000 to gameRecord[3]. State 27 prints the same 5000 when frameDelay is 16.
            	gameRecord[3] += 5000;
                System.out.println(" GameCanvas.r_peopleInfo[3] ========444444444444444444444444============ " + gameRecord[3]);
                gameRecord[0] = 4;
                hasRunOut = true;
                Camera.saveData();
                closeRequested = false;
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                if (!closeRequested) {
                    if (keyBuffer[0] == -6 || keyBuffer[0] == 53
                            || keyBuffer[0] == -5) {
                        closeRequested = true;
                        // frameDelay selects the talkStr row that state 27 shows. Row 17 prints
                        // the current gameRecord[3].
                        frameDelay = 17;
                        pushState(27);
                        break;
                    }

                    Camera.drawTable(screenGraphics);
                    Camera.drawReward(screenGraphics);
                    break;
                }

                // Once closeRequested is set, the state either queues message 52 and shows it
                // through 43 with exitTimer 28, or goes straight to 28.
                if (isDialogDone()) {
                	enqueue(52, 0);
                	exitTimer = 28;
                	pushState(43);
                    break;
                }

                pushState2(28);
                break;
            }
        	break;

        case 27:
            switch (currentStep) {
            case 0:
            	if(betMoneyImages[1] == null){
            		betMoneyImages[1] = loadImage("betMoney/1");
            	}
            	if(titleImage == null){
            		titleImage = loadImage("titleImage");
            	}
            	if(dialogImages[0] == null){
            		for(int idx = 0; idx < dialogImages.length; idx++){
	            			dialogImages[idx] = loadImage("dialog/"+idx);
	            		}
            	}
                currentPlayer = 0;

                // frameDelay indexes talkStr. Rows 16 and 17 have their index token replaced with
                // a number before the text is split into lines.
                String text = Camera.talkStr[frameDelay][1];
                System.out.println("about: y_talkID: " + frameDelay + " ,s1: " + text + " other.talkStr[y_talkID][1] ==== " + Camera.talkStr[frameDelay][1]);

                if (frameDelay == 17) {
                    text = formatIndexToken(text, gameRecord[3]);
                } else if (frameDelay == 16) {
                    text = formatIndexToken(text, 5000);
                }

                dialogLines = splitLines(text, 160, 20);
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                handleDialogInput();
                break;
            
            case 2:
                // bonusScore 0 sends state 100 through its loading step.
                pendingState = 100;
                bonusScore = 0;
                break;
            }
        	break;

        case 28:
            switch (currentStep) {
            case 0:
                animStep = 0;
                cursorPhase = (byte) 0;
                keyRepeat = (byte) 0;
                lastTurn = (byte) 0;
                menuIndex = 0;
                loadMenuImages();
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                updateShopMenu();
                break;
           
            case 2:
                flushPendingState();
                break;
            }
        	break;

        case 29:
            switch (currentStep) {
            case 0:
            	if (exitImage != null) {
					exitImage = null;
				}
    			Camera.stopSound();
    			
    			if(leftImage == null){
    				leftImage = loadImage("open");
    			}
    			if(closeImage == null){
    				closeImage = loadImage("close");
    			}
    			isMuted = false;
    			if(musicNoOffImage == null){
    				musicNoOffImage = loadImage("musicNoOff");
    			}
    			if(musicImage == null){
    				musicImage = loadImage("music");	
    			}
    			if(backImage2 == null){
    				backImage2 = loadImage("backImage");	
    			}
    			if(tableImage == null){
    				tableImage = loadImage("ok");
    			}
    			if(buttonImage2 == null){
    				buttonImage2 = loadImage("no");
    			}
    			if(titleImage==null){
    				titleImage = loadImage("titleImage");
    			}
                for (int i = 0; i < 2; i++) {
					if (soundIcons[i] == null) {
						soundIcons[i] = loadImage("triangle" + i);
					}
				}
				if (backImage2 == null) {
					backImage2 = loadImage("select/BG");
				}
				bonusScore = STEP_LOGIC;
				break;
		
			case 1:
				// Key -7 continues with isMuted false. The confirm keys set isMuted true and start
				// music.
				switch (keyBuffer[0]) {
				case -7:
					holdTicks = 0;
					isMuted = false;
					cursor = 54;
					bonusScore = 2;
					break;

				case -6:
				case -5:
				case 53:
					holdTicks = 0;
					isMuted = true;
					Camera.playMusic();
					cursor = 54;
					bonusScore = 2;
				}
				break;
               
            case 2:
                flushPendingState();
                break;
            }
        	break;

        case 30:
            switch (currentStep) {
            case 0:
                resetRingByte(Camera.titleMenu);
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                handleTitleScreen();
                break;
            }
        	break;

        case 31:
            switch (currentStep) {
            case 0:
                menuIndex = 0;
                resetRingByte(Camera.infoMenu);
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                handleInfoScreen();
                break;
            }
        	break;

        case 32:
            switch (currentStep) {
            case 0:
            	if(menuImages[0] == null){
            		menuImages[0] = loadImage("menu/0");
            	}
            	if(menuImages[4] == null){
            		menuImages[4] = loadImage("menu/4");
            	}
            	if(menuImages[5] == null){
            		menuImages[5] = loadImage("menu/5");
            	}
            	if(backImage2 == null){
            		backImage2 = loadImage("backImage");
            	}
            	if(titleImage == null){
            		titleImage = loadImage("titleImage");
            	}
            	
            	bonusScore = STEP_LOGIC;
            	animStep = 0;
            	menuIndex = 0;
            	cursorPhase = (byte) 0;
                keyRepeat = (byte) 0;
                lastTurn = (byte) 0;
            	break;
            	
            case 1:
            	handleMenuScreen();
            	break;
            }
        	break;

        case 34:
            switch (currentStep) {
            case 0:
                resetRingByte(Camera.stageMenu);
                bonusScore = STEP_LOGIC;
                break;

            case 1:
            	byte selected;
            	// nextRingByte returns -1 while nothing is chosen. A value of 61 goes back; any
            	// other value starts state 21, with handIndex taken from the last byte of
            	// stageMenu.
            	if ((selected = nextRingByte(Camera.stageMenu)) != -1) {
					if (selected != 61) {
						waitFrame();
						handIndex = (int) Camera.stageMenu[Camera.stageMenu.length - 1];
						activePlayer = 0;
						setPlayerImage(0);
						setState(21);
						break;
					}
					returnToPreviousState();
                    break;
                }
				holdTicks = 0;
                break;
            }
        	break;

        case 35:
            switch (currentStep) {
            case 0:
                resetRingByte(Camera.itemMenu);
                // The last byte of itemMenu is set to 1 after the reset. Selection 84 opens state
                // 36, and other values except 61 go to 38.
                Camera.itemMenu[Camera.itemMenu.length - 1] = (byte) 1;
                bonusScore = STEP_LOGIC;
                break;

            case 1:
            	byte selected;
				if((selected = nextRingByte(Camera.itemMenu)) != -1) {					
					if(selected != 61) {
						if(selected == 84) {
							setState(36);
						} else {
							waitFrame();
							clearSelection();
							pushState2(38);
						}
						
						break;
					}
					returnToPreviousState();
                }
                break;
            }
        	break;

        case 36:
            switch (currentStep) {
            case 0:
            	unloadMenuImages();
            	unloadDemoImages();
            	if(backImage2 == null){
            		backImage2 = loadImage("backImage");
            	}
            	for(int idx = 0; idx < actorImages.length; idx++){
            		if(actorImages[idx] == null)
    					actorImages[idx] = loadImage("actor/"+idx);
    			}
    			animStep = 0;
    			actionType = 4;
                keyRepeat = (byte) 0;
                resetMenuSelection();
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                updateTournament();
                break;
            
            case 2:
                // Unlike the other resumes, bonusScore 0 re-runs the stack-top state's step 0, so
                // it reloads its resources.
                pendingState = stateStack[stackTop];
                bonusScore = 0;
                break;
            }
        	break;

        case 37:
            switch (currentStep) {
            case 0:
            	if(modeImage == null){
            		modeImage = loadImage("modeImage");
            	}
            	if(ballShadowImage == null){
            		ballShadowImage = loadImage("M1");
            	}
            	if(cueTipImage == null){
            		cueTipImage = loadImage("M2");
            	}
            	if(betChipImage == null){
            		betChipImage = loadImage("modeSelectPoint");
            	}
            	if(enemy10Image == null){
            		enemy10Image = loadImage("head/enemy10");
            	}
            	animStep = 0;
            	menuIndex = 0;
            	bonusScore = STEP_LOGIC;
            	break;
           
            case 1:
            	
            	if(keyBuffer[0] != -1 && keyBuffer[0] != 50)
    			{
    				// In MIDP, 56 is Canvas.KEY_NUM8, 50 is KEY_NUM2 and 53 is KEY_NUM5.
    				if(keyBuffer[0] == -2 || keyBuffer[0] == 56)
    				{
    					prevMenuItem(2, 0);
    					break;
    				}
    				
    				if(keyBuffer[0] == -7)
    				{
    					// Leaving pops one entry and re-enters that state at step 0.
    					stackTop--;
    					pendingState = stateStack[stackTop];
    					bonusScore = 0;
    					break;
    				}
    				
    				if(keyBuffer[0] != -6 && keyBuffer[0] != 53 && keyBuffer[0] != -5)
    					break;
    				
    				// menuIndex 0 to 2 maps to ballCount 0 to 2 and to talk rows 13 to 15.
    				if(menuIndex == 0)
    				{
    					actionType = 4;
    					ballCount = 0;
    					ballIndexCount = 13;
    				}
    				else if(menuIndex == 1)
    				{
    					actionType = 4;
    					ballCount = 1;
    					ballIndexCount = 14;
    				}
    				else if(menuIndex == 2)
    				{
    					actionType = 4;
    					ballCount = 2;
    					ballIndexCount = 15;
    				}
    				
    				// Reads the entry one below the stack top, so stackTop must be at least 1.
    				// When that entry is 32, the matching talk row is shown through state 27
    				// instead.
    				if(stateStack[stackTop - 1] == 32)
    				{
    					frameDelay = ballIndexCount;
    					pushState(27);
    					break;
    				}
    				
    				waitFrame();
    				if(actionType == 11)
    				{
    					pushState(34);
    					holdTicks = 0;
    					break;
    				}
    				
    				if(actionType == 5)
    				{
                        controlSetting = ballCount;
                        if (confirmPending) {
                            enqueue(2, 1);
                            handIndex = 0;
                            pushState2(21);
                        }
                        else
                        {
                            setupPlayers();
                            pushState2(38);
                        }
    					
                        break;
    				}
    				
    				if(actionType == 4)
    				{
    					setStats(1, currentBet, ballCount, 3000, 0, 3);
    					hasRunOut = false;
    					Camera.saveData();
    					Camera.reloadData();
    					cursor = 45;
    					bonusScore = 2;
    					break;
    				}
    			}
    			else
    			{
    				nextMenuItem(0, 2);
    			}
    			break;

            case 2:
                flushPendingState();
                break;
            }
        	break;

        case 38:
            switch (currentStep) {
            case 0:
            	releaseImages();
				releaseTableImages();									
				loadTableImages(Camera.stageIndex);										
				// Only GM4 and GM5 are loaded here; state 43 loads GM0 to GM3.
				for(int idx = 4; idx < 6; idx++){
					if(ballSprites[idx] == null) 
						ballSprites[idx] = loadImage("gamemenu/GM"+idx);	
		    		}
				setTimer(1000L);
				loadActorImages(Camera.stageIndex);
				loadPowerImages();							
				for(int idx = 0; idx < 4; idx++){
					// Index 0 is skipped. State 43 clears 1 to 3 again, and state 16 clears 0 to
					// 2.
					if(buttonImages2[idx] == null && idx != 0){
						buttonImages2[idx] = loadImage("vs"+idx);
					}
				}
				
				if(backImage2 == null){
					backImage2 = loadImage("backImage");
				}
    			maxBalls = 0;
        		for(int idx = 0; idx < Camera.hitStats.length; idx++){
					Camera.hitStats[idx] = 0;
				}
        		for(int idx = 0; idx < Camera.pocketStats.length; idx++){
					Camera.pocketStats[idx] = 0;
				}
        		for(int idx = 0; idx < 4; idx++) {
            		bonusStatus[idx] = -1;
            		comboBuf[idx] = (byte)0;
            	}
        		gameOver = false;
        		Camera.statTotal = 0;
            	Ball.ballIndex = -1;
				bonusScore = STEP_LOGIC;
				cueY = 0;
				break;
				
			case 1:
				handleNewRole();
				break;
              
            case 2:
                flushPendingState();
                break;
            }
        	break;

        case 39:
            switch (currentStep) {
            case 0:
            	finishCount = 1500;
                cueY = 0;
                cueX = -33;
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                if (finishCount > 0) {
                    finishCount -= frameTime;
                }

                if (finishCount <= 0) {
                    // Same countdown and hand-off as state 20.
                    stackTop--;
                    bonusScore = 2;
                    cursor = stateStack[stackTop];
                    System.out.println("State_Index: " + stackTop + " s_state[State_Index] === " + stateStack[stackTop]);
                }
                break;
            
            case 2:
                renderHud();
                pendingState = cursor;
                bonusScore = STEP_LOGIC;
                cursor = 0;
                break;
            }
        	break;

        case 40:
            switch (currentStep) {
            case 0:
            	if(backImage2 != null){
    				backImage2 = null;
    			}
            	if(bannerImage == null){
					bannerImage = loadImage("table/1");
				}
				if(betMoneyImages[1] == null){
					betMoneyImages[1] = loadImage("betMoney/1");
				}
				if(titleImage == null){
					titleImage = loadImage("titleImage");
				}
				if(buttonImages[0] == null){
					for(int i = 0; i < buttonImages.length; i++){
        				buttonImages[i] = loadImage("stat/"+i);
        			}
				}
    			
    			if(arrowImage3 == null){
    				arrowImage3 = loadImage("table/4");
    			}
				if(chalkImage == null){
					chalkImage = loadImage("hua");
				}
                bonusScore = STEP_LOGIC;
                break;

            case 1:
				if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
					// Stage 7 goes to state 81 instead of the map.
					if(Camera.stageIndex != 7) {
						// Column 1 of mapPoints marks a point as opened. A 0 unlocks the next gate
						// and is then set to -1, so the unlock runs at most once per point; point
						// 1 starts at -1. gateStates needs room for index gatePoint + 1 after the
						// increment.
						if(mapPoints[Camera.playerWalk][1] == 0) {
		    				Camera.gatePoint++;
		    				Camera.gateStates[Camera.gatePoint+1] = 0;
				            mapPoints[Camera.playerWalk][1] = (byte)-1;
						}
						System.out.println("Open_Point[other.GAME_PLAYER_WORLK][1] === " + mapPoints[Camera.playerWalk][1] + " other.GAME_PLAYER_WORLK ======== " + Camera.playerWalk + " GAME_GATE_POINT === " + Camera.gatePoint);
						setState(80);
		    			break;
					}
					pushState(81);
    				break;
				}
				
    			Camera.updateResultScreen();
                break;
            }
        	break;

        case 41:
            switch (currentStep) {
            case 0:
                setTimer(1000L);
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                renderHud();
                Camera.drawResult(screenGraphics);
                if (isTimeUp()) {
                    clearTimer();

                    if (resultCode == 0) {
                        setState(4);
                        break;
                    }

                    setState(23);
                }
                break;
            }
        	break;

        case 42:
            switch (currentStep) {
            case 0:
            	for (int i = 1; i < 4; i++) {
                    if (buttonImages2[i] == null) {
                        buttonImages2[i] = loadImage("vs" + i);
                    }
                }

                // Map images and shop images 4 and 5, which state 80 loads, are freed here.
                for (int i = 0; i < mapImages.length; i++) {
                    mapImages[i] = null;
                    System.out.println(" 清空  地图图片");
                }

                if (shopImages[5] != null) {
                    shopImages[5] = null;
                }

                if (shopImages[4] != null) {
                    shopImages[4] = null;
                }

                // backImage2 is dropped and reloaded from "backImage", so an image loaded under
                // "select/BG" is replaced.
                if (backImage2 != null) {
                    backImage2 = null;
                }

                if (backImage2 == null) {
                    backImage2 = loadImage("backImage");
                }

                for (int i = 0; i < Camera.hitStats.length; i++) {
                    Camera.hitStats[i] = 0;
                }

                for (int i = 0; i < Camera.pocketStats.length; i++) {
                    Camera.pocketStats[i] = 0;
                }
                bonusScore = STEP_LOGIC;
                break;

            case 1:
            	handleBattleScreen();
                break;
            }
        	break;

        case 43:
            switch (currentStep) {
            case 0:
            	for(int idx = 1; idx < 4; idx++){
    				buttonImages2[idx] = null;
    			}
    			if(dialogImages[0] == null){
					for(int idx = 0; idx < dialogImages.length; idx++){
						dialogImages[idx] = loadImage("dialog/"+idx);
					}
	    		}
				for(int idx = 0; idx < 4; idx++){
			            	if(ballSprites[idx] == null) 		         
				    		ballSprites[idx] = loadImage("gamemenu/GM"+idx);	
				    	}
				
				// The slot indexes choiceCodes and choiceTypes, which both have length 3, so it
				// must be 0 to 2.
				int slot = dequeueSlot();
				// Because of precedence and short-circuiting, chosenValue is always assigned
				// first. canRetry ends up true only when chosenValue is 0 or 1 and gameOver is
				// false; any other code, or a finished game, clears it.
				if (!((chosenValue = choiceCodes[slot]) == 0 || chosenValue == 1)
						|| gameOver) {
        			canRetry = false;
                } else {
                	canRetry = true;
                }
				
                // Dialog text comes from row 8 of talkStr, in the column given by the slot's
                // choice type.
                String text = Camera.talkStr[8][choiceTypes[slot]];
                System.out.println("i_int_array1d[j5] === " + choiceTypes[slot] + " j5 == " + slot);

                // Choice types 0 and 53 switch autoPlay off; state 19 sets it back to true on
                // entry.
                if (choiceTypes[slot] == 0 || choiceTypes[slot] == 53 || ballIndex == 16) {
                	autoPlay = false;
                }

                int chosenCopy = chosenValue;
                choiceLines = splitLines(text, 80, 20);
                menuCursor = 0;
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                updateMenu();
                break;
            
            case 2:
                choiceLines = null;
                // choiceLines is dropped before the stack-top state resumes at step 1.
                pendingState = stateStack[stackTop];
                bonusScore = STEP_LOGIC;
                break;
            }
        	break;

        case 44:
            switch (currentStep) {
            case 0:
                resetRingByte(Camera.keyMenu);
                bonusScore = STEP_LOGIC;
                break;

            case 1:
            	handleKeyInput();
                break;
            }
        	break;

        case 45:
            switch (currentStep) {
            case 0:
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                // gameRecord[0] moves from 1 to 2 and is saved, so this branch is taken once per
                // save.
                if (gameRecord[0] == 1) {
                    gameRecord[0] = 2;
                    Camera.saveData();
                    enqueue(0, 0);
                    frameDelay = 16;
                    pushState(100);
                    break;
                }

                clearSelection();
                pushState2(38);
                break;
            }
        	break;

        case 46:
            switch (currentStep) {
            case 0:
                bonusScore = STEP_LOGIC;
                break;

            case 1:
                setupPlayers();
                pushState2(38);
                break;
            }
        	break;

        case 49:
            switch (currentStep) {
            case 0:
            	if(shopImages[0] == null){
            		for(int idx = 0; idx < shopImages.length; idx++){
            			if(shopImages[idx] == null)
            				shopImages[idx] = loadImage("shop/"+idx);
            		}
            	}
            	if(titleImage == null){
            		titleImage = loadImage("titleImage");
            	}
            	if(chipImage == null){
            		chipImage = loadImage("table/0");
            	}
            	if(money1Image == null){
            		money1Image = loadImage("money1");
            	}
            	
            	if(shopImages[3] == null){
            		shopImages[3] = loadImage("shop/3");
            	}
            	bonusScore = STEP_LOGIC;
            	break;
            	
            case 1:
            	handleShop();
            	break;
            	
            case 2:
            	flushPendingState();
            	break;
            }
        	break;

        case 50:
            switch (currentStep) {
            case 0:
            	if(backImage2 == null){
            		backImage2 = loadImage("backImage");
            	}
            	if(shopImages[1] == null){
            		shopImages[1] = loadImage("shop/1");
            	}
            	cursorPhase = (byte) 0;
                keyRepeat = (byte) 0;
                lastTurn = (byte) 0;
            	bonusScore = STEP_LOGIC;
            	break;
            	
            case 1:
            	if(!hasRunOut){
					actionType = 4;
					waitFrame();
					clearSelection();
					pushState2(80);
					break;
            	}
            	if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
    				pushState2(28);
    				break;
            	}
            	break;
            }
        	break;

        case 51:
            switch (currentStep) {
            case 0:
                bonusScore = STEP_LOGIC;
                break;

            case 1:
            	handleDialogInput2();
                break;
            }
        	break;

        case 52:
            switch (currentStep) {
            case 0:
            	if(menuImages[4] == null){
            		menuImages[4] = loadImage("menu/4");
            	}
            	cursorPhase = (byte) 0;
                keyRepeat = (byte) 0;
                lastTurn = (byte) 0;
            	bonusScore = STEP_LOGIC;
            	menuIndex = 0;
            	animStep = 0;

            	break;
            	
            case 1:
            	if(keyBuffer[0] == -7) {
            		pushState2(28);
                    break;
            	}
            	break;
        }
            break;

        case 53:
            switch (currentStep) {
            case 0:
            	lastTurn = (byte) 0;
            	bonusScore = STEP_LOGIC;
            	break;
            
            case 1:
            	if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
            		// Restores the state and sub-step saved at pause, then clears both slots to
            		// -1. The time shift adds the paused span: with lastFrameTime 10000 and a
            		// current time of 14000, elapsedMillis grows by 4000. The shift applies only
            		// when pausedGame is set and elapsedMillis is non-zero.
            		pendingState = savedState;
                    bonusScore = lastPocket;
                    savedState = -1;
                    lastPocket = -1;
                    if (pausedGame && elapsedMillis != 0L) {
                        elapsedMillis = elapsedMillis - lastFrameTime + System.currentTimeMillis();
                    }

                    // isMuted is the flag that state 29 sets on the branch that starts music, so
                    // music restarts here only in that case.
                    if (isMuted) {
                        Camera.playMusic();
                    }

                    keyBuffer[0] = 0;
				}
            	break;
        }
            break;

        case 54:
            switch (currentStep) {
            case 0:
                if (musicImage != null) {
					musicImage = null;
				}
				if(leftImage != null){
					leftImage = null;
					closeImage = null;
				}
				musicNoOffImage = null;
                loadMenuImages();
            	bonusScore = STEP_LOGIC;
            	break;
            	
            case 1:
				// Any non-zero holdTicks moves on to state 28; holdTicks is zeroed on every call.
				if (holdTicks != 0) {
					cursor = 28;
					bonusScore = 2;
				}
				holdTicks = 0;
            	break;

            case 2:
                flushPendingState();
                break;
           }
        	break;

        case 55:  
            switch (currentStep) {
            case 0:
            	if(ballSprites[1] == null){
					ballSprites[1] = loadImage("gamemenu/GM1");
				}
            	bonusScore = STEP_LOGIC;
            	break;
            	
            case 1:
            	handleFinishScreen();
            	break;
            
            case 2:
            	flushPendingState();
            	break;
        }
            break;

        case 56:
            switch (currentStep) {
            case 0:
            	for(int idx = 0; idx < mapImages.length; idx++){
					mapImages[idx] = null;
					System.out.println(" 去商店 把地图图片 都清掉");
	    		}
    			if(back0Image == null){
    				back0Image = loadImage("back/0");
    			}
    			if(backImage == null){
    				backImage = loadImage("head/enemy0");
    			}
    			for(int idx = 0; idx < dialogImages.length; idx++){
					if(dialogImages[idx] == null){
						dialogImages[idx] = loadImage("dialog/"+idx);
					}
	    		}
            	bonusScore = STEP_LOGIC;
            	break;
            	
            case 1:
            	handleBonusKey();
            	break;
            
            case 2:
            	flushPendingState();
            	break;
            }
        	break;

        case 60:
            switch (currentStep) {
            case 0:
                bonusScore = STEP_LOGIC;
                break;

            case 1:
            	if(keyBuffer[0] == -7) {
            		pushState(61);
                    break;
            	}
				break;
            case 2:
            	flushPendingState();
				break;
            
            }
        	break;

        case 61:
            switch (currentStep) {
            case 0:
                bonusScore = STEP_LOGIC;
                break;

            case 1:
            	if(keyBuffer[0] == -7) {
            		pushState(36);
                	dialogView.pageOffset = 0;
                	dialogView.resetPage();
                	break;
            	}
            	break;

            case 2:
            	flushPendingState();
				break;
            }
        	break;

        case 80:
            switch (currentStep) {
            case 0:
            	// Map images are reloaded on every entry, after the images used by state 56 are
            	// freed.
            	back0Image = null;
            	backImage = null;
            	for(int idx = 0; idx < mapImages.length; idx++){
					mapImages[idx] = loadImage("map/"+idx);
					System.out.println("   将在地图图片  ");
	    		}
    			
    			if(shopImages[4] == null){
    				shopImages[4] = loadImage("shop/4");
    			}
    			
    			if(shopImages[5] == null){
    				shopImages[5] = loadImage("shop/5");
    			}
    			if(titleImage == null){
    				titleImage = loadImage("titleImage");
    			}
    			bonusScore = STEP_LOGIC;
            	break;

            case 1:
            	// Forward keys raise playerWalk freely below 2, beyond that only while it is at or
            	// below gatePoint, and never past 8, the last row of mapPoints. Back keys stop at
            	// 0.
            	if(keyBuffer[0] == -1 || keyBuffer[0] == -3 || keyBuffer[0] == 50 || keyBuffer[0] == 52) {
    				if(Camera.playerWalk >= 8) {
    					Camera.playerWalk = 8;
            		} else if(Camera.playerWalk < 2) {
            			Camera.playerWalk++;
            		} else if(Camera.playerWalk <= Camera.gatePoint) {
            			Camera.playerWalk++;
            		}
    			} 
				if(keyBuffer[0] == -2 || keyBuffer[0] == -4 || keyBuffer[0] == 54 || keyBuffer[0] == 56) {
					if(Camera.playerWalk <= 0) {
    					Camera.playerWalk = 0;
    				} else {
    					Camera.playerWalk--;
    				}
    			}
				// mapScroll moves 20 per call toward 200 when playerWalk is 5 or more, and toward
				// 0 otherwise, clamped at both ends. From 0 it reaches 200 after 10 calls.
				if (Camera.playerWalk >= 5) {
					if ((Camera.mapScroll += 20) >= 200) {
						Camera.mapScroll = 200;
					}
				}
				if (Camera.playerWalk < 5) {
					if ((Camera.mapScroll -= 20) <= 0) {
						Camera.mapScroll = 0;
					}
				}
				// stageIndex is playerWalk - 1, floored at 0. For example, playerWalk 3 selects
				// stage 2, while points 0 and 1 both select stage 0.
				if (Camera.playerWalk > 0) {
					Camera.stageIndex = Camera.playerWalk - 1;
				} else {
					Camera.stageIndex = 0;
				}
				if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
					// Point 1 opens state 56 with bonusReady cleared; every other point opens 42.
					if(Camera.playerWalk == 1) {
						bonusReady = false;
						setState(56);
					} else {
						setState(42);
					}
					break;
				} 
				if(keyBuffer[0] == -7) {
					pushState(28);
				}
				break;
			}
        	break;

        case 81:
            switch (currentStep) {
            case 0:
            	if(betMoneyImages[1] == null){
            		betMoneyImages[1] = loadImage("betMoney/1");
            	}
            	if(titleImage == null){
            		titleImage = loadImage("titleImage");
            	}
            	if(logoImage == null){
            		logoImage = loadImage("win");
            	}
            	if(chalkImage == null){
    				chalkImage = loadImage("hua");
    			}
			
            	bonusScore = STEP_LOGIC;
            	break;
  
            case 1:
            	Camera.updateWinScreen();
    			if(keyBuffer[0] == -7) {
    				pushState(28);
    			}
    			Camera.updateResultScreen();
            	break;
            }
        	break;

        case 100:
            switch (currentStep) {
            case 0:
            	for(int i = 0; i < animFrames.length; i++){
					if(animFrames[i] == null){
						animFrames[i] = loadImage("study/"+i);
					}
				}
				if (backImage2 == null) {
					backImage2 = loadImage("backImage");
				}
				bonusScore = STEP_LOGIC;
            	break;
           
            case 1:
            	// pendingState is read before stackTop is lowered, so it takes the entry at the
            	// old top. Reaching hudPhase 7 ends the pages.
            	if(hudPhase == 7 || keyBuffer[0] == -7) {
					pendingState = stateStack[stackTop]; // 恢复上一层状态
					bonusScore = 2;
					menuIndex = 0;
					stackTop--;
					break;
				}
				// Each key branch clears keyBuffer[0], so one press is handled by only one of the
				// checks in the same call. Going back stops at 0; going forward is bounded only by
				// the exit at 7.
				if(keyBuffer[0] == 53 || keyBuffer[0] == -6 || keyBuffer[0] == -5) {
					hudPhase++;
					dragOffsetX = 0;
					dragOffsetY = 0;
					keyBuffer[0] = 0;
				}
				if(keyBuffer[0] == -1 || keyBuffer[0] == 50) {
					if(hudPhase == 0) 	
						hudPhase = 0;
					else
						hudPhase--;
					dragOffsetX = 0;
					dragOffsetY = 0;
					keyBuffer[0] = 0;
				}
				if(keyBuffer[0] == -2 || keyBuffer[0] == 56) {
					hudPhase++;
					dragOffsetX = 0;
					dragOffsetY = 0;
					keyBuffer[0] = 0;
				}
					
            	break;
            	
            case 2:
            	pendingState = stateStack[stackTop]; // 恢复上一层状态
				bonusScore = STEP_LOGIC;
				break;
            	
            }
        	break;
        default:
        	break;    
        }
    }
}
