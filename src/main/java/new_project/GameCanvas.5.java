package new_project;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int playerSeat;
    static int playerDrawX;
    static int tipAnimFrame = 0;
    static boolean q_tipFacingLeft = false;
    static byte[] keyBuffer = new byte[4];
    static int pendingScore;
    static Image r_bagImage;
    static Image t_gameBg;
    static Image M_letterSeatpmImage;
    static Image S_tiansu0MirrorImage;
    static Image[] A_numberEyesImage = new Image[3];
    static Image[] r_numberImage = new Image[19];
    static Image peopleInfoImage;
    static Image r_jianjuImage;
    static Image r_peopleInfoButtonBarImage;
    static Image p_tipNumberQImage;
    static Image N_tipGFiveImage;
    static Image p_hitBallBgImage;
    static Image p_peopleThreeBdImage;
    static Random random = new Random();
    static Ball cueBall;
    private static Ball ballCursor;
    static Ball ballB;
    static Ball[] M_balls = new Ball[16];
    /**
     * Holds four masks per player, indexed as (player << 2) + slot.
     */
    private static int[] targetMasks = new int[8];
    private static int searchStage;
    private static int searchSubStage;
    /**
     * Holds 14 ints per character, read at character * 14 + k.
     */
    private static int[] aiParams;
    private static int[][] shotGroups = new int[5][2];
    private static boolean useAdvancedShots;
    private static boolean useExpertShots;
    private static int searchTime;
    private static int bestShotIndex;
    private static Object[][] shotCandidates = new Object[60][5];
    private static int shotCount;
    /**
     * Holds three ints per ranked shot, so at most 8 ranked shots.
     */
    private static int[] shotRanking = new int[24];
    private static int rankedCount;
    private static boolean n_isPutWhiteBall;
    private static int retryStep;
    private static int aiState;
    static Graphics g_graphics;
    private static int[] eventTypes = new int[3];
    private static int[] eventParams = new int[3];
    private static int eventWriteIndex = 0;
    private static int eventReadIndex = 0;
    private static int chosenGameType;
    private static int chosenGameMode;
    private static boolean cueRepositioned;
    static int gameMode;
    static int gameType;
    static String[] highScoreNames = new String[3];
    static int[][] highScores = new int[3][3];
    private static byte targetBallId;
    private static boolean ballInHand;
    static boolean aimReady;
    static int[] spinVector = makeVector(0, 0);
    static int shotPower;
    private static int powerGauge;
    static int[] aimVector = makeVector(0, 0);
    private static int[] playerImageIndex = new int[2];
    static int currentPlayer;
    static boolean breakDone;
    static boolean isAiTurn;
    private static boolean canPass;
    private static boolean passTurn;
    static int[][] roundScores = new int[2][4];
    static int[] playerCharacters = new int[2];
    private static int otherPlayer;
    static int barIndex;
    static int[] r_peopleInfo = new int[6];
    private static boolean aiThinking;
    private static int chosenShot;
    private static int searchPhase;
    private static byte aiAttempt;
    public static int formatApplied;
    private static int[] barMaxWidths = {126, 111, 111};
    private static int lastKeyCode;
    static int[] barFlags = {0, 0, 0, 0, 0, 0, 0};
    static int barMode = 0;

    // AI turn state machine: phase 0 enters a state, phase 1 advances it.
    private static void tick_roundStatus(int status, int phase) {
        switch (status) {
            case 0:
                if (phase == 1) {
                    if (isAiTurn && breakDone) {
                        // Each transition enters the new state with phase 0 before aiState is
                        // updated, so entry code still sees the old aiState.
                        tick_roundStatus(1, 0);
                        aiState = 1;
                        return;
                    }
                    tick_roundStatus(-1, 0);
                    aiState = -1;
                    return;
                }
                if (phase == 0) {
                    if (!isAiTurn) {
                        setVector(aimVector, 0, 16384);
                        // Params 3 and 4 are a power range in 18.14. Each is turned into a
                        // percent, a random value is drawn within that span, and the result is
                        // converted back. For 8192 and 16384 the span is 50 to 100 percent, and 75
                        // percent gives 12288.
                        shotPower = (randomInt((aiParams[playerCharacters[currentPlayer] * 14 + 4] * 100 >> 14)
                                - (aiParams[playerCharacters[currentPlayer] * 14 + 3] * 100 >> 14))
                                + (aiParams[playerCharacters[currentPlayer] * 14 + 3] * 100 >> 14)) * 16384 / 100;
                    } else if (!breakDone) {
                        if (gameType == 1) {
                            int[] position;
                            findCuePosition(position = makeVector(0, 0));
                            cueBall.setPosition(position[0], position[1]);
                        } else {
                            cueBall.posX = aiParams[playerCharacters[currentPlayer] * 14 + 9];
                            cueBall.posY = aiParams[playerCharacters[currentPlayer] * 14 + 10];
                        }
                        // Aim from the cue ball toward the fixed point (38, -36) in whole units.
                        int[] direction = makeVector(622592 - cueBall.posX, -589824 - cueBall.posY);
                        setVector(aimVector, direction[0], direction[1]);
                        shotPower = powerFromLevel(aiParams[playerCharacters[currentPlayer] * 14 + 1]);
                    } else if (breakDone && ballInHand && gameType == 1 && cueRepositioned) {
                        int[] position;
                        findCuePosition(position = makeVector(0, 0));
                        cueBall.setPosition(position[0], position[1]);
                    }
                    prepareAim();
                    // Per-turn retry state is cleared here, so every turn starts with all attempts
                    // available.
                    aiAttempt = 0;
                    n_isPutWhiteBall = false;
                    retryStep = 0;
                    passTurn = false;
                }
                return;
            case 1:
                if (phase == 1) {
                    int wanted = 2;
                    int found = 0;
                    // At most two stages run per call, which spreads the search over repeated
                    // phase-1 calls. A stage whose flag is off counts nothing and advances
                    // searchStage at once. From stage 9 on, the loop ends after that call.
                    while (found < 2) {
                        int added = 0;
                        switch (searchStage) {
                            case 0:
                                evaluateShots(1, 0, false);
                                added++;
                                break;
                            case 1:
                                evaluateShots(1, false);
                                added++;
                                break;
                            case 2:
                                if (useAdvancedShots) {
                                    evaluateShots(1, true);
                                    added++;
                                }
                                break;
                            case 3:
                                if (useAdvancedShots) {
                                    evaluateShots(2, 0, true);
                                    added++;
                                }
                                break;
                            case 4:
                                if (useAdvancedShots) {
                                    evaluateShots(2, false);
                                    added++;
                                }
                                break;
                            case 5:
                                if (useExpertShots) {
                                    evaluateShots(3, 1, false);
                                    added++;
                                }
                                break;
                            case 6:
                                if (useExpertShots) {
                                    evaluateShots(3, false);
                                    added++;
                                }
                                break;
                            case 7:
                                if (useExpertShots && useAdvancedShots) {
                                    evaluateShots(3, true);
                                    added++;
                                }
                                break;
                            case 8:
                                if (useExpertShots && useAdvancedShots) {
                                    evaluateShots(4, 1, true);
                                    added++;
                                }
                                break;
                            case 9:
                                if (useExpertShots && useAdvancedShots) {
                                    evaluateShots(4, false);
                                    added++;
                                }
                                break;
                            default:
                                break;
                        }
                        found += added;
                        if (searchStage >= 9) {
                            found = 2;
                            searchStage++;
                        }
                        if (added == 0) {
                            searchStage++;
                        }
                    }
                    if (gameType != 1 && ballInHand) {
                        // shotCandidates holds 60 rows and shotRanking holds 8 ranked shots of
                        // three ints each, so the search stops once either is full. 8192 caps
                        // searchTime.
                        if (searchStage >= 2 || searchTime >= 8192 || shotCount >= 60 || rankedCount >= 8) {
                            // The first pass (retryStep 0) always retries. After that, the search
                            // gives up when retryStep is -1 or time has run out.
                            if ((retryStep == -1 || searchTime >= 8192) && retryStep != 0) {
                                aiThinking = false;
                                tick_roundStatus(5, 0);
                                aiState = 5;
                                return;
                            }
                            nextSearchRound();
                            if (retryStep != -1) {
                                retryStep++;
                                evaluateShots(1, false);
                            }
                        }
                    } else if (searchStage >= 9 || searchTime >= 8192 || shotCount >= 60 || rankedCount >= 8) {
                        aiThinking = false;
                        tick_roundStatus(5, 0);
                        aiState = 5;
                        return;
                    }
                }
                if (phase == 0) {
                    aiThinking = true;
                    searchPhase = 0;
                    boolean expert;
                    if (aiAttempt == 1) {
                        useAdvancedShots = aiParams[playerCharacters[currentPlayer] * 14 + 12] != 0;
                        expert = true;
                        useExpertShots = expert;
                    } else if (aiAttempt == 2) {
                        useAdvancedShots = true;
                        useExpertShots = aiParams[playerCharacters[currentPlayer] * 14 + 13] != 0;
                    } else {
                        useAdvancedShots = aiParams[playerCharacters[currentPlayer] * 14 + 12] != 0;
                        expert = aiParams[playerCharacters[currentPlayer] * 14 + 13] != 0;
                        useExpertShots = expert;
                    }
                    rankedCount = 0;
                    // Candidates up to shotGroups[0][1] belong to group 0 and are kept; groups 1
                    // to 4 are cleared below.
                    shotCount = shotGroups[0][1] + 1;
                    searchStage = 0;
                    searchSubStage = 0;
                    bestShotIndex = -1;
                    searchTime = 0;
                    for (int group = 1; group < 5; group++) {
                        shotGroups[group][0] = 0;
                        shotGroups[group][1] = 0;
                    }
                    Ball.rebuildActiveList();
                    ballCursor = Ball.activeHead;
                }
                return;
            case 3:
                if (phase == 1) {
                    evaluateShots(1, false);
                    tick_roundStatus(5, 0);
                    aiState = 5;
                    return;
                }
                if (phase == 0) {
                    searchPhase = 1;
                    rankedCount = 0;
                    shotCount = shotGroups[0][1] + 1;
                    shotGroups[1][0] = shotCount;
                    Ball.rebuildActiveList();
                    ballCursor = Ball.activeHead;
                    if (ballInHand) {
                        // With ball in hand, the cue ball is first placed at (36, -91) units so
                        // candidates are measured from there.
                        cueBall.posX = 589824;
                        cueBall.posY = -1490944;
                    }
                    while (ballCursor != null) {
                        if (!ballCursor.potted) {
                            int ballId = ballCursor.id;
                            if ((targetMasks[currentPlayer << 2] & 1 << ballId) != 0) {
                                int[] offset;
                                // Normalizing and then scaling by -73728 (-4.5 units) moves the
                                // aim point from the ball's centre back toward the cue ball.
                                normalize(offset = makeVector(ballCursor.posX - cueBall.posX, ballCursor.posY - cueBall.posY));
                                scale(offset, -73728);
                                offset[0] = ballCursor.posX + offset[0];
                                offset[1] = ballCursor.posY + offset[1];
                                int[] matrix = {16384, 0, 3276, 16384};
                                addShotCandidate(ballCursor, offset, null, matrix, null);
                            }
                        }
                        ballCursor = ballCursor.nextActive;
                    }
                    // If no ball produced a candidate, group 1 is reset to an empty 0,0 range;
                    // otherwise it holds the first and last index.
                    if (shotGroups[1][0] == shotCount) {
                        shotGroups[1][0] = 0;
                        shotGroups[1][1] = 0;
                    } else {
                        shotGroups[1][1] = shotCount - 1;
                    }
                    searchTime = 0;
                }
                return;
            case 5:
                if (phase == 1) {
                    // This retry runs only after the fallback state 3 (searchPhase 1) also found
                    // nothing, and at most three times. In the next search, aiAttempt 1 forces
                    // expert shots and aiAttempt 2 forces advanced shots.
                    if ((chosenShot = bestShotIndex) < 0 && aiAttempt < 3 && searchPhase == 1) {
                        if (gameType == 2) {
                            byte calledBall = targetBallId;
                            int candidateCount = 0;
                            int[] matrix = {16384, 0, 1638, 16384};
                            shotCount = 0;
                            ballCursor = Ball.activeHead;
                            while (ballCursor != null) {
                                // Only the called ball gets candidates: its centre, plus four
                                // points 36864 (2.25 units) away along each axis. Only the last
                                // call's return value is kept as the group 0 count.
                                if (ballCursor.id != calledBall) {
                                    ballCursor = ballCursor.nextActive;
                                    continue;
                                }
                                int[] target = makeVector(ballCursor.posX, ballCursor.posY);
                                addShotCandidate(ballCursor, target, null, matrix, null);
                                target[0] = ballCursor.posX + 36864;
                                target[1] = ballCursor.posY;
                                addShotCandidate(ballCursor, target, null, matrix, null);
                                target[0] = ballCursor.posX - 36864;
                                target[1] = ballCursor.posY;
                                addShotCandidate(ballCursor, target, null, matrix, null);
                                target[0] = ballCursor.posX;
                                target[1] = ballCursor.posY + 36864;
                                addShotCandidate(ballCursor, target, null, matrix, null);
                                target[0] = ballCursor.posX;
                                target[1] = ballCursor.posY - 36864;
                                candidateCount = addShotCandidate(ballCursor, target, null, matrix, null);
                                break;
                            }
                            shotGroups[0][0] = 0;
                            shotGroups[0][1] = candidateCount;
                            n_isPutWhiteBall = targetBallId != 9;
                        }
                        aiAttempt++;
                        tick_roundStatus(1, 0);
                        aiState = 1;
                        return;
                    }
                    // A failed normal search (searchPhase 0) falls back to state 3.
                    if (chosenShot < 0 && searchPhase != 1) {
                        // Setting cueRepositioned first keeps this branch from running again until
                        // the flag is cleared, so the search cannot loop here.
                        if (gameType == 1 && !cueRepositioned && breakDone && ballInHand && gameType == 1) {
                            cueRepositioned = true;
                            int[] position;
                            findCuePosition(position = makeVector(0, 0));
                            cueBall.setPosition(position[0], position[1]);
                            prepareAim();
                            tick_roundStatus(1, 0);
                            aiState = 1;
                            return;
                        }
                        n_isPutWhiteBall = false;
                        tick_roundStatus(3, 0);
                        aiState = 3;
                        return;
                    }
                    // chosenShot can be below zero here only when searchPhase is 1 and the three
                    // retries are used up. If passing is not allowed, state 6 aims at the first
                    // legal ball instead.
                    if (canPass && chosenShot < 0) {
                        passTurn = true;
                        tick_roundStatus(-1, 0);
                        aiState = -1;
                        return;
                    }
                    tick_roundStatus(6, 0);
                    aiState = 6;
                }
                return;
            case 6:
                if (phase == 1) {
                    tick_roundStatus(-1, 0);
                    aiState = -1;
                    return;
                }
                if (phase == 0) {
                    if (chosenShot < 0) {
                        // No shot found: just aim at the first legal target ball.
                        ballCursor = Ball.activeHead;
                        while (ballCursor != null) {
                            if (!ballCursor.potted) {
                                int ballId = ballCursor.id;
                                // Game type 2 reads targets from the second of the player's four
                                // masks; other types read the first.
                                if (gameType != 2 ? (targetMasks[currentPlayer << 2] & 1 << ballId) != 0
                                        : (targetMasks[(currentPlayer << 2) + 1] & 1 << ballId) != 0) {
                                    int[] direction = makeVector(ballCursor.posX - cueBall.posX, ballCursor.posY - cueBall.posY);
                                    setVector(aimVector, direction[0], direction[1]);
                                    break;
                                }
                            }
                            ballCursor = ballCursor.nextActive;
                        }
                        // 12288 is 0.75 power.
                        shotPower = 12288;
                        return;
                    }
                    int shotIndex = chosenShot;
                    Object[] candidate;
                    // Each ranked entry is three ints, and the first is the candidate row. In a
                    // row, slot 2 is the aim, slot 3 is optional hit info, and slot 4 is shot info
                    // whose slot 2 is the power level.
                    int[] shotInfo = (int[]) (candidate = shotCandidates[shotRanking[shotIndex * 3]])[4];
                    if (ballInHand) {
                        Object[] hitInfo;
                        // With ball in hand and a hit ball recorded, aim straight at that ball
                        // from the placed cue position.
                        if ((hitInfo = (Object[]) candidate[3]) != null) {
                            Ball hitBall = (Ball) hitInfo[0];
                            setVector(aimVector, hitBall.posX - cueBall.posX, hitBall.posY - cueBall.posY);
                        } else {
                            copyInto(aimVector, (int[]) candidate[2]);
                        }
                    } else {
                        copyInto(aimVector, (int[]) candidate[2]);
                    }
                    int character = playerCharacters[currentPlayer];
                    int maxError;
                    if ((maxError = aiParams[character * 14 + 11]) != 0) {
                        // Random aiming error within the character's accuracy
                        int error = maxError - (random.nextInt() & 0xffffff) % ((maxError << 1) - 1);
                        rotate(aimVector, error);
                    }
                    shotPower = powerFromLevel(shotInfo[2]);
                    setVector(spinVector, 0, 0);
                    aimReady = false;
                }
                break;
            default:
                break;
        }
    }

    private static void resetMenuSelection(byte[] menu) {
        menu[menu.length - 1] = 0;
    }

    // Menu layout: items, then three action bytes, then the selected index as last byte.
    private static byte handleMenuKeys(byte[] menu) {
        // With itemCount = menu.length - 4, menu[itemCount + 1] and menu[itemCount + 2] hold the
        // right and left soft-key actions, where -1 means none.
        byte selected = menu[menu.length - 1];
        byte itemCount;
        if ((itemCount = (byte) (menu.length - 4)) > 0) {
            // 53, 50 and 56 are the Canvas constants KEY_NUM5, KEY_NUM2 and KEY_NUM8. The
            // selection wraps at both ends.
            if (lastKeyCode == 53 || lastKeyCode == -5) {
                return menu[selected];
            }
            if (lastKeyCode != -1 && lastKeyCode != 50) {
                if ((lastKeyCode == -2 || lastKeyCode == 56) && ++selected == itemCount) {
                    selected = 0;
                }
            } else if (--selected < 0) {
                selected = (byte) (itemCount - 1);
            }
            menu[menu.length - 1] = selected;
        }
        byte rightSoftAction;
        if ((rightSoftAction = menu[itemCount + 1]) != -1 && keyBuffer[0] == -7) {
            return rightSoftAction;
        }
        byte leftSoftAction;
        if ((leftSoftAction = menu[itemCount + 2]) != -1 && keyBuffer[0] == -6) {
            // When items exist, a left-soft action of -10 or 62 confirms the highlighted item
            // instead of returning itself.
            if (itemCount > 0 && (leftSoftAction == -10 || leftSoftAction == 62)) {
                return menu[selected];
            }
            return leftSoftAction;
        }
        return -1;
    }

    public static final int countLines(String text) {
        int length;
        if ((length = text.length()) == 0) {
            return 0;
        }
        int lines = 1;
        // CRLF pairs and '|' each count as a line break, so "a|b" gives 2 and "" gives 0. The loop
        // stops one char early, so a '|' as the last char adds no line.
        for (int i = 0; i < length - 1; i++) {
            if (text.charAt(i) == '\r' && text.charAt(i + 1) == '\n') {
                lines++;
            } else if (text.charAt(i) == '|') {
                lines++;
            }
        }
        return lines;
    }

    private static int ballGroup(int ballId) {
        // Id 0 maps to 2, ids 9 and up map to 1, and ids 1 to 8 map to 0.
        if (ballId == 0) {
            return 2;
        }
        if (ballId > 8) {
            return 1;
        }
        return 0;
    }

    public static final String formatText(String text, String ballText, String playerText) {
        int indexOf;
        // 37 is '%'. Only the first '%' is handled: %p inserts playerText, %a inserts ballText,
        // and %e is deleted. Any other letter returns text unchanged and leaves formatApplied as
        // it was. A '%' as the last char counts as no format.
        if ((indexOf = text.indexOf(37)) != -1 && indexOf < text.length() - 1) {
            if (text.charAt(indexOf + 1) == 'p') {
                formatApplied = 1;
                return new StringBuffer().append(text.substring(0, indexOf)).append(playerText).append(text.substring(indexOf + 2))
                        .toString();
            }
            if (text.charAt(indexOf + 1) == 'a') {
                formatApplied = 1;
                return new StringBuffer().append(text.substring(0, indexOf)).append(ballText).append(text.substring(indexOf + 2))
                        .toString();
            }
            if (text.charAt(indexOf + 1) == 'e') {
                formatApplied = 1;
                return new StringBuffer().append(text.substring(0, indexOf)).append(text.substring(indexOf + 2)).toString();
            }
            return text;
        }
        formatApplied = 0;
        return text;
    }

    private static void paintScene() {
        TopView.paint(g_graphics);
        updateBalls();
    }

    private static void drawPowerBar() {
        switch (barMode) {
            case 0:
            case 1:
            case 2:
                // barFlags[1] takes precedence and draws unclamped.
                if (barFlags[1] != 0) {
                    Animation.IntoSameplayer(powerGauge * 110 >> 14, 45, 307, g_graphics);
                    return;
                }
                if (barFlags[0] != 0) {
                    if (powerGauge * 110 >> 14 >= 132) {
                        Animation.IntoSameplayer(126, 67, 307, g_graphics);
                        return;
                    }
                    Animation.IntoSameplayer(powerGauge * 110 >> 14, 67, 307, g_graphics);
                    return;
                }
                // Full power 16384 maps to 110 pixels, and 8192 maps to 55. The width is clamped
                // to barMaxWidths for this mode; when barFlags[0] is set it is instead clamped to
                // 126 once it reaches 132.
                if (powerGauge * 110 >> 14 >= barMaxWidths[barMode]) {
                    Animation.IntoSameplayer(barMaxWidths[barMode], 67, 307, g_graphics);
                    return;
                }
                Animation.IntoSameplayer(powerGauge * 110 >> 14, 67, 307, g_graphics);
                break;
            default:
                break;
        }
    }

    private static void paintSelectedBall() {
        ballB.sprite.paint();
    }

    public static final void updateBalls() {
        for (int i = 1; i < 16; i++) {
            if (!M_balls[i].potted) {
                M_balls[i].sprite.update();
                M_balls[i].sprite.paint();
            }
        }
        // The cue ball (index 0) is drawn after the others so it appears on top.
        if (!M_balls[0].potted) {
            M_balls[0].sprite.update();
            M_balls[0].sprite.paint();
        }
    }

    public static final void updateBallsSmall() {
        for (int i = 1; i < 16; i++) {
            if (!M_balls[i].potted) {
                M_balls[i].sprite.update();
                System.out.println(new StringBuffer().append(" small screen Ball_id: ").append(i).toString());
                M_balls[i].sprite.paintSmall();
            }
        }
        if (!M_balls[0].potted) {
            M_balls[0].sprite.update();
            M_balls[0].sprite.paintSmall();
        }
    }

    public final void keyPressed(int keyCode) {
        // keyReleased does not clear lastKeyCode, so menu handling keeps seeing the last press
        // until another key arrives.
        lastKeyCode = keyCode;
        keyBuffer[2] = keyBuffer[3] = (byte) keyCode;
    }

    public final void keyReleased(int keyCode) {
        keyBuffer[3] = 0;
        keyBuffer[0] = 0;
        keyBuffer[1] = 0;
        keyBuffer[2] = 0;
    }

    public static final void pushEvent(int type, int param) {
        // There are three slots and no overflow check, so a fourth event written before reading
        // overwrites the oldest unread one.
        eventTypes[eventWriteIndex % 3] = type;
        eventParams[eventWriteIndex % 3] = param;
        eventWriteIndex++;
    }

    private static int nextEventSlot() {
        int slot = eventReadIndex % 3;
        eventReadIndex++;
        return slot;
    }

    private static boolean eventQueueEmpty() {
        if (eventWriteIndex == eventReadIndex) {
            return true;
        }
        return false;
    }

    private static String[] splitText(String text, int width, int height) {
        int lineCount = 1;
        int separators = 0;
        int lineStart = 0;
        // width must be at least 20, or the modulo below divides by zero. For width 40 every
        // second '|' breaks a line, so "a|b|c|d" gives "a|b" and "c|d". The breaking '|'
        // characters are dropped and the others are kept.
        int perLine = width / 20;
        // At most five lines fit; more breaks throw.
        String[] lines = new String[5];
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') {
                separators++;
                if (separators % perLine == 0) {
                    lines[lineCount - 1] = text.substring(lineStart, i);
                    lineCount++;
                    lineStart = i + 1;
                }
            }
        }
        // If the text ends right at a breaking '|', the last entry stays null.
        if (lineStart < text.length()) {
            lines[lineCount - 1] = text.substring(lineStart);
        }
        String[] result = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            result[i] = lines[i];
        }
        return result;
    }

    private static void setupPlayers() {
        currentPlayer = 0;
        playerImageIndex[0] = -1;
        loadPlayerImage(0);
        System.out.println(new StringBuffer().append("n_loadImage(M_peopleID) ====== M_peopleID === ").append(0)
                .toString());
        currentPlayer = 1;
        playerImageIndex[1] = chosenGameMode != 3 ? -1 : 0;
        loadPlayerImage(0);
        System.out.println(new StringBuffer().append("n_loadImage(N_yourActorID) ========= N_yourActorID -======= ")
                .append(0).toString());
        gameType = chosenGameType;
        gameMode = chosenGameMode;
        isAiTurn = false;
        // In mode 3, player 1 starts and uses image index 0.
        if (chosenGameMode == 3) {
            currentPlayer = 1;
            otherPlayer = 0;
            barIndex = 71;
            q_tipFacingLeft = true;
            return;
        }
        currentPlayer = 0;
        otherPlayer = 1;
        barIndex = 71;
        q_tipFacingLeft = false;
    }

    private static void pause() {
        long start = System.currentTimeMillis();
        // This busy-waits about 100 ms, yielding so other threads can run.
        while (System.currentTimeMillis() - start < 100L) {
            Thread.yield();
        }
    }

    public static final void resetStats() {
        r_peopleInfo[0] = 1;
        r_peopleInfo[3] = 3000;
        r_peopleInfo[4] = 0;
        r_peopleInfo[5] = 3;
    }

    private static void applyRoundResult(int result) {
        switch (result) {
            case 1:
                r_peopleInfo[3] += pendingScore;
                System.out.println(new StringBuffer()
                        .append(" GameCanvas.r_peopleInfo[3] ========11111111111111============ ").append(r_peopleInfo[3])
                        .toString());
                pendingScore = 0;
                System.out.println(new StringBuffer()
                        .append(" GameCanvas.r_peopleInfo[3] ========222222222222============ ").append(r_peopleInfo[3])
                        .toString());
                // pendingScore is cleared above so it cannot be added twice. Player 1's four round
                // scores are then added before saving.
                for (int i = 0; i < 4; i++) {
                    r_peopleInfo[3] += roundScores[1][i];
                }
                System.out.println(new StringBuffer()
                        .append(" GameCanvas.r_peopleInfo[3] ========33333333333333333333============ ").append(r_peopleInfo[3])
                        .toString());
                TopView.saveRecords();
                break;
            default:
                break;
        }
    }

    private static void initPlayerInfo(int type, int level, int stage, int reserved1, int reserved2, int reserved3) {
        r_peopleInfo[1] = level;
        r_peopleInfo[2] = stage;
        r_peopleInfo[0] = 1;
        r_peopleInfo[3] = 3000;
        r_peopleInfo[4] = 0;
        r_peopleInfo[5] = 3;
    }

    private static boolean updateHighScores() {
        int rank;
        // Players are ranked by r_peopleInfo[3]. An equal score goes below the stored one.
        for (rank = 0; rank < 3 && r_peopleInfo[3] <= highScores[rank][1]; rank++) {}
        if (rank >= 3) {
            return false;
        }
        // Shifting down drops the third entry.
        for (int i = 2; i > rank; i--) {
            highScoreNames[i] = highScoreNames[i - 1];
            highScores[i][1] = highScores[i - 1][1];
            highScores[i][0] = highScores[i - 1][0];
            highScores[i][2] = highScores[i - 1][2];
        }
        // This is r_peopleInfo[4] out of 8 as a whole percent, so 5 gives 62.
        int winRate = r_peopleInfo[4] * 100 / 8;
        highScoreNames[rank] = TopView.texts[7][101 + playerCharacters[0]];
        highScores[rank][1] = r_peopleInfo[3];
        highScores[rank][0] = playerCharacters[0];
        highScores[rank][2] = winRate;
        TopView.saveRecords();
        return true;
    }

    private static void shakeBalls() {
        for (Ball ball = cueBall; ball != null && ball.id <= 15; ball = ball.next) {
            // random & 0x28 gives 0, 8, 32 or 40, so each push is that value times 163 (at most
            // 6520) and is never negative.
            ball.addVelocity(0, (int) (163L * ((random.nextInt() & 0x28) << 14) >> 14));
            ball.addVelocity((int) (163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
        }
    }

    private static void randomizeBallAnimations() {
        for (Ball ball = cueBall; ball != null && ball.id <= 15; ball = ball.next) {
            // Sprites with more than 8 frames get a random animation from 2 to 5; all others
            // always get 2.
            ball.sprite.setAnimation(ball.sprite.frameCount > 8 ? (random.nextInt() & 3) + 2 : 2);
        }
    }

    // Values are 18.14 fixed point.
    private static void applyShot(Ball ball, boolean fullPower) {
        // Values use 18.14 fixed point, where 16384 is 1.0, so fullPower ignores the gauge-based
        // shotPower and shoots at exactly 1.0.
        int power = fullPower ? 16384 : shotPower;
        int[] spin = spinVector;
        // This normalizes the shared aimVector in place, so callers see it changed after the shot.
        normalize(aimVector);
        copyInto(ball.direction, aimVector);
        // Speed is power times 180, so full power 16384 gives 2949120.
        ball.speed = (int) (power * 2949120L >> 14);
        // The cast to long comes before the shift because spin << 28 overflows int for any
        // component of 8 raw units or more. The net effect is spin / 9, so a component of 16384
        // gives 1820.
        int sideAmount = (int) (((long) -spin[1] << 28) / 147456L >> 14);
        int followAmount = (int) (((long) spin[0] << 28) / 147456L >> 14);
        copyInto(ball.spin, aimVector);
        // Side spin lies along the aim. It is scaled by sideAmount * 182 and then by power, so
        // zero sideways spin or zero power leaves no side spin.
        scale(ball.spin, (int) (sideAmount * 2981888L >> 14));
        scale(ball.spin, power);
        ball.followSpin = (int) ((long) power * followAmount >> 14);
        Ball.shotState = Ball.shotState;
    }
}
