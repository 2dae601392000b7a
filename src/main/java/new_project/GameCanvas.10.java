package new_project;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
  static int currentState;
  private static int stateFrame;
  private static int pendingState;
  static int phase;
  static int cursor = 0;
  static int secondaryCursor = 0;
  static byte[] keyBuffer = new byte[4];
  static int introCountdown2;
  static int ballsRemaining;
  static Image logoImage;
  static Image nameImage;
  static Image[] menuImages = new Image[19];
  static Image backgroundImage;
  private static Image bubbleImage2;
  static Image bannerImage;
  static Image arrowImage3;
  static Image panelImage;
  static Image titleImage;
  static Image[] iconImages = new Image[7];
  static int menuIndex;
  static Image cursorImage;
  static Image[] digitImages = new Image[12];
  static Image frameImage;
  static Image[] dialogImages = new Image[2];
  static Image[] buttonImages = new Image[2];
  static Ball cueBall;
  static Ball activeActor;
  static Ball ballA;
  static Ball ballB;
  private static int[] collisionMasks = new int[8];
  static int tickCount;
  static Graphics screenGraphics;
  private static int currentBet;
  static boolean inputBlocked;
  static Player musicPlayer;
  static int menuCursor;
  static String[] choiceLines;
  static int chosenValue;
  private static int[] choiceTypes = new int[3];
  private static int[] choiceCodes = new int[3];
  private static int outcomeIndex = 0;
  private static int dragEnd;
  static boolean roundActive;
  private static boolean ballsReset;
  static int gameMode;
  static int actionType;
  static int menuOption;
  private static int lastSelection;
  static String[] optionTexts = new String[3];
  static int[][] optionValues = new int[3][3];
  private static boolean shotInProgress;
  private static boolean autoShotDone;
  private static int introCountdown;
  static int aimForce;
  static int animTick;
  static int currentDistance;
  static boolean confirmPending;
  static int maxLevel = 7;
  private static int[] owners = new int[2];
  static int activePlayer;
  static boolean fastMode;
  static int[] ballLevels = new int[2];
  /**
   * Holds 32 shorts per row and two per ball, so 4 rows of up to 16 balls fit.
   */
  private static short[] sineWave = new short[128];
  private static int remainingBalls;
  private static int searchValue;
  private static int soundStep;
  private static int maxRound;
  private static int endDistance;
  private static int aimAngle;
  private static boolean drawBall;
  static int drawIndex;
  static boolean isLoadingState;
  static boolean introDone;
  private static int activeSeat;
  private static int exitTimer;
  static int[] gameRecord = new int[6];
  private static int loadingFrame;
  private static int[] stateStack = new int[10];
  private static int stackTop;
  private static boolean threadRunning = true;
  private static boolean initialized;
  private volatile boolean painting;
  private static long elapsedMillis;
  static byte keyRepeat = 0;
  private static int holdTicks;
  /**
   * Offsets from the banner origin (205, 100). Each sum equals the matching targetX/targetY in
   * paintTransition, for example 205 - 170 = 35 and 100 - 60 = 40, so a finished banner rests
   * where its flight aimed.
   */
  private static int[] offsetX = {-170, -190, -170, -190};
  private static int[] offsetY = {-60, -60, -80, -80};
  private static int animFrame = 0;
  /**
   * Indexed by keyRepeat - 3, so only keyRepeat values 3 to 6 have a name.
   */
  private static String[] comboNames = {"\u606d\u559c\u4e8c\u8fde\u6746", "\u606d\u559c\u4e09\u8fde\u6746",
      "\u606d\u559c\u56db\u8fde\u6746", "\u606d\u559c\u591a\u6b21\u8fde\u6746"};
  static int[] bonusStatus = {-1, -1, -1, -1};
  private static int bonusIndex = 0;
  private static int bonusCounter = 0;
  private static int passDeltaX;
  private static int passDeltaY;
  /**
   * Cosine scaled by 64 in 40 steps of 9 degrees: index 0 is 64, index 10 is 0 and index 20 is
   * -64. Adding 10 to an index gives the negated sine.
   */
  private static byte[] angleTable2 = {64, 63, 61, 57, 52, 45, 37, 29, 20, 10, 0, -10, -20, -29, -37, -45, -52, -57, -61, -63,
      -64, -63, -61, -57, -52, -45, -37, -29, -20, -10, 0, 10, 20, 29, 37, 45, 52, 57, 61, 63};
  public static int bonusScore = 0;
  private static boolean selectEnabled = true;
  public static int animStep2 = 6;
  private static short[][] menuDefaults = {{91, 64}, {28, 44}, {151, 44}};
  private static int[][] lastPositions = new int[3][2];
  public static int[][] currentPos = new int[3][2];
  private static int[][] posStep = new int[3][2];
  static int curMenuId = 0;
  private static int bounceCount;
  private static int newRoleId = 0;
  private static boolean canRetry = false;
  private int savedState = -1;
  private int lastPocket = -1;

  /**
   * bonusStatus per combo: -1 not yet shown, 1 in flight, 2 finished and drawn in its corner slot.
   * 16711680 is 0xFF0000 and anchor 20 is TOP | LEFT.
   */
  public static void paintTransition(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(16711680);
    switch (keyRepeat) {
      default:
        break;
      case 3:
      case 4:
      case 5:
      case 6:
        // animFrame rises twice per call, so a flight lasts about 18 calls before it passes 35. At
        // 35 the bubble column animFrame / 5 is 7, the last of 8.
        animFrame++;
        if (animFrame <= 35) {
          String string = comboNames[keyRepeat - 3];
          animFrame++;
          if (bonusStatus[keyRepeat - 3] == -1) {
            bonusStatus[keyRepeat - 3] = 1;
          }
          if (bonusStatus[keyRepeat - 3] != 2) {
            Graphics g = graphics;
            graphics.setClip(0, 0, 240, 320);
            System.out.println(new StringBuffer().append("time_counter ===== ").append(animFrame).toString());
            for (int row = 0; row < 8; row++) {
              Camera.drawRegion(g, animFrame / 5 * bubbleImage2.getWidth() / 8, 0, bubbleImage2.getWidth() / 8, 43, 60, (row * 135) - 10, bubbleImage2);
              Camera.drawRegion(g, animFrame / 5 * bubbleImage2.getWidth() / 8, 0, bubbleImage2.getWidth() / 8, 43, 204, (row * 135) - 10, bubbleImage2);
            }
            int[] targetX = {35, 15, 35, 15};
            int[] targetY = {40, 40, 20, 20};
            int angle = 0;
            for (int i = 0; i < 4; i++) {
              if (bonusStatus[i] == 1) {
                angle = computeAngleIndex(targetX[i] - 205, targetY[i] - 100);
              }
            }
            // Moves 10 pixels per call along the angle. Index 0 gives (10, 0) and index 10 gives
            // (0, -10).
            passDeltaX = (10 * angleTable2[angle]) >> 6;
            passDeltaY = (10 * angleTable2[(angle + 10) % 40]) >> 6;
            bonusIndex += passDeltaX;
            bonusCounter += passDeltaY;
            System.out.println(new StringBuffer().append("passX ").append(bonusIndex).append(",passY ").append(bonusCounter).toString());
            for (int i = 0; i < 4; i++) {
              if (bonusStatus[i] == 1) {
                g.setClip(0, 0, 240, 320);
                g.drawImage(arrowImage3, 0, 90, 20);
                Camera.drawRegion(g, i * bannerImage.getWidth() / 4, 0, bannerImage.getWidth() / 4, bannerImage.getHeight(), 205 + bonusIndex, 100 + bonusCounter, bannerImage);
              }
            }
            graphics.setColor(16777215);
            graphics.drawString(string, 60, 100, 20);
          }
        } else {
          bonusStatus[keyRepeat - 3] = 2;
        }
        break;
    }
    // Finished banners are drawn on every call, whatever keyRepeat holds.
    for (int bonus_i = 0; bonus_i < 4; bonus_i++) {
      if (bonusStatus[bonus_i] == 2) {
        Camera.drawRegion(graphics, bonus_i * 22, 0, bannerImage.getWidth() / 4, bannerImage.getHeight(), 205 + offsetX[bonus_i], 100 + offsetY[bonus_i], bannerImage);
      }
    }
  }

  private static void paintTips(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(dialogImages[0], 55, 111, 20);
    graphics.drawImage(dialogImages[1], 210, 184, 20);
    graphics.setColor(16777215);
    for (int line = 0; line < bonusTexts.length; line++) {
      graphics.drawString(bonusTexts[line], 58, 111 + (line * 18), 20);
    }
  }

  // Approximates the direction of (dx, dy) as an index into the 40-step sine table.
  private static int computeAngleIndex(int dx, int dy) {
    if (dx == 0 && dy == 0) {
      return 0;
    }
    boolean notWrapped = true;
    if (dx == 0) {
      if (dy < 0) {
        return 10;
      }
      return 30;
    }
    if (dy == 0) {
      if (dx < 0) {
        return 20;
      }
      return 0;
    }
    int startIndex = 0;
    int endIndex = 1;
    int absX = Math.abs(dx);
    int absY = Math.abs(dy);
    if (absX == absY) {
      if (dx > 0) {
        if (dy > 0) {
          return 35;
        }
        return 5;
      }
      if (dy > 0) {
        return 25;
      }
      return 15;
    }
    // Limits the search to a five-step octant. Index 10 means straight up because screen y grows
    // downward.
    if (dx > 0) {
      if (dy > 0) {
        if (absX > absY) {
          startIndex = 35;
          endIndex = 40;
        } else {
          startIndex = 30;
          endIndex = 35;
        }
      } else if (absX > absY) {
        startIndex = 0;
        endIndex = 5;
      } else {
        startIndex = 5;
        endIndex = 10;
      }
    } else if (dy > 0) {
      if (absX > absY) {
        startIndex = 20;
        endIndex = 25;
      } else {
        startIndex = 25;
        endIndex = 30;
      }
    } else if (absX > absY) {
      startIndex = 15;
      endIndex = 20;
    } else {
      startIndex = 10;
      endIndex = 15;
    }
    // ratio is cos squared scaled by 4096, the same scale as a squared table entry (64 * 64). The
    // shift is done in int, so |dx| must be at most 724. Example: dx = 3, dy = -4 gives 9 * 4096 /
    // 25 = 1474. The search range 5..10 starts at 45 * 45 = 2025, and index 6 gives 37 * 37 =
    // 1369. The ratio lies between them and is nearer 1369, so the result is 6 (54 degrees,
    // against a true 53.1).
    long ratio = (((dx * dx) << 12) / ((dx * dx) + (dy * dy)));
    long prevSquare = (angleTable2[startIndex] * angleTable2[startIndex]);
    int index = startIndex + 1;
    long square;
    for (;;) {
      // The 35..40 octant runs past the end of the table. Index 40 wraps to 0, and the loop stops
      // after that one comparison.
      if (index >= 40) {
        index = index - 40;
        notWrapped = false;
      }
      square = angleTable2[index] * angleTable2[index];
      if (ratio == square || (square - ratio) * (ratio - prevSquare) > 0L) {
        break;
      }
      index++;
      prevSquare = square;
      if (index > endIndex || !notWrapped) {
        break;
      }
    }
    // Keeps whichever of the two bracketing entries is closer to the ratio.
    if (Math.abs(square - ratio) > Math.abs(prevSquare - ratio)) {
      index--;
    }
    if (index < 0) {
      index += 40;
    }
    return index;
  }

  private static void updateMenuInput() {
    // keyBuffer[1] holds the key that stays down, so the offset repeats every frame. 50, 52, 54
    // and 56 are the codes of digits 2, 4, 6 and 8.
    if (keyBuffer[1] == -4 || keyBuffer[1] == 54) {
      addCueOffset(32768, 0);
    }
    if (keyBuffer[1] == -3 || keyBuffer[1] == 52) {
      addCueOffset(-32768, 0);
    }
    if (keyBuffer[1] == -1 || keyBuffer[1] == 50) {
      addCueOffset(0, -32768);
    }
    if (keyBuffer[1] == -2 || keyBuffer[1] == 56) {
      addCueOffset(0, 32768);
    }
    inputBlocked = false;
    // Queued entries take priority over the seat change, and each branch returns, so at most one
    // state is pushed per frame. exitTimer -1 makes updateMenu close with popStateAndRun.
    if (!isQueueEmpty()) {
      inputBlocked = true;
      exitTimer = -1;
      pushState(43);
      return;
    }
    if (activeSeat != activePlayer) {
      activeSeat = activePlayer;
      System.out.println("Change to State_24 6");
      pushState(24);
      return;
    }
    if (keyBuffer[0] == -6) {
      pushState(31);
    } else if (keyBuffer[0] == -7 || keyBuffer[0] == 48) {
      drawBall = false;
      phase = 2;
      cursor = 6;
    } else if (keyBuffer[0] == 53 || keyBuffer[0] == -5) {
      phase = 2;
      cursor = 9;
    }
  }

  private static void updateSoundSampling() {
    ballA.update();
    if (aimForce == 36864) {
      animTick = 9;
    } else if (aimForce > aimAngle) {
      animTick = 8;
    }
    if (keyBuffer[0] == -6) {
      pushState(31);
      return;
    }
    // Starting from soundStep 0, each snapshot raises soundStep twice. Two snapshots are therefore
    // recorded before it reaches 5 and this branch stops.
    if (remainingBalls != -1 && !fastMode && soundStep != 5) {
      if (searchValue <= 0) {
        if (++soundStep < 5) {
          // Each snapshot fills a 32-short row, and with 128 entries only maxRound 0 to 3 fit.
          int base = maxRound++ << 5;
          byte slot = 0;
          for (Ball ball = cueBall; ball != null && ball.number <= 15; ball = ball.next) {
            // Drops 14 fractional bits and negates y.
            sineWave[base + (slot << 1)] = (short) (ball.body.fixedX >> 14);
            sineWave[base + (slot << 1) + 1] = (short) -(ball.body.fixedY >> 14);
            slot++;
          }
          soundStep++;
        }
        // Between snapshots, advanceBalls is called up to twice per frame starting from 66, until
        // it returns a negative value.
        searchValue = 66;
        return;
      }
      for (int step = 0; step < 2; step++) {
        searchValue = Ball.advanceBalls(Ball.mirrorHead, searchValue, true);
        if (searchValue < 0) {
          break;
        }
      }
    } else if (aimForce > aimAngle) {
      endDistance = currentDistance;
      phase = 2;
      cursor = 11;
    }
  }

  private static void updateIntroTransition() {
    if (isTimeUp()) {
      // Grows by 5 per elapsed interval and reaches the 240 cap after 48 intervals.
      if ((bonusScore += 5) > 240) {
        bonusScore = 240;
        elapsedMillis = 0L;
        if (gameMode == 1) {
          phase = 2;
          cursor = 16;
        } else {
          if (owners[1] != -1) {
            enqueue(53 + (3 * ballLevels[1]), 1);
          }
          phase = 2;
          cursor = 1;
        }
      }
    }
  }

  private static void handleKeyInput() {
    // -1 means no target. 61 goes back, 18 selects drag mode 3, and any other value selects mode
    // 2.
    int key = fixedSqrt(Camera.pointerTarget);
    holdTicks = 0;
    if (key != -1) {
      if (key == 61) {
        returnToPreviousState();
      } else {
        if (key == 18) {
          dragEnd = 3;
        } else {
          dragEnd = 2;
        }
        pushState(36);
      }
    }
  }

  private static void resetMenuSelection() {
    curMenuId = 0;
    animStep2 = 6;
    for (int i = 0; i < 3; i++) {
      currentPos[i][0] = menuDefaults[i][0];
      currentPos[i][1] = menuDefaults[i][1];
    }
  }

  /**
   * The three items rotate as a ring. The selected item takes menuDefaults[0] and the others take
   * the side spots.
   */
  private static void moveMenuSelection(boolean forward) {
    if (forward) {
      if (curMenuId >= 2) {
        curMenuId = 0;
      } else {
        curMenuId++;
      }
    } else if (curMenuId <= 0) {
      curMenuId = 2;
    } else {
      curMenuId--;
    }
    animStep2 = 0;
    System.out.println(new StringBuffer().append("current selection id:").append(curMenuId).toString());
    for (int i = 0; i < 3; i++) {
      int slot = (curMenuId + i) % 3;
      lastPositions[slot][0] = menuDefaults[i][0];
      lastPositions[slot][1] = menuDefaults[i][1];
      // The step over five frames is truncated, so an item can stop short. From (91, 64) to (28,
      // 44) the step is (-12, -4) and it ends at (31, 44). resetMenuSelection snaps to the exact
      // defaults.
      posStep[slot][0] = (lastPositions[slot][0] - currentPos[slot][0]) / 5;
      posStep[slot][1] = (lastPositions[slot][1] - currentPos[slot][1]) / 5;
    }
  }

  private static void updateTournament() {
    try {
      // Moves only while animStep2 < 5. moveMenuSelection sets it to 0, and resetMenuSelection
      // sets it to 6, which skips the motion.
      if (animStep2 < 5) {
        for (int i = 0; i < 3; i++) {
          currentPos[i][0] += posStep[i][0];
          currentPos[i][1] += posStep[i][1];
        }
        animStep2++;
      }
      Camera.paintTournament(screenGraphics);
      if ((keyBuffer[0] == -4 || keyBuffer[0] == 54) && selectEnabled) {
        moveMenuSelection(true);
        Camera.menuAnimTick = 0;
      }
      if ((keyBuffer[0] == -3 || keyBuffer[0] == 52) && selectEnabled) {
        moveMenuSelection(false);
        Camera.menuAnimTick = 0;
      }
      currentBet = 1;
      if (keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
        switch (actionType) {
          case 4:
            applyBonus();
            menuIndex = curMenuId;
            pushState(37);
            return;
          default:
            break;
        }
      }
      if (keyBuffer[0] == -7) {
        if (confirmPending && gameMode == 5) {
          confirmPending = false;
          choiceTypes[outcomeIndex % 3] = 3;
          choiceCodes[outcomeIndex % 3] = 0;
          outcomeIndex++;
          exitTimer = 28;
          pushState(43);
          return;
        }
        // Same unwind as pushState2(28).
        int nextState = 28;
        while (stackTop > 0) {
          enterStateAction(stateStack[stackTop]);
          stackTop--;
        }
        enterStateAction(stateStack[0]);
        stateStack[0] = nextState;
        pendingState = nextState;
        phase = 0;
      }
    } catch (Exception exception) {
      System.out.println(new StringBuffer().append("tournament error: ").append(exception).toString());
    }
  }

  /**
   * maxLevel is a bitmask of unlocked roles, and its initial 7 sets bits 0 to 2. Ids 9 and above
   * set no bit.
   */
  private static void handleNewRole() {
    try {
      if (gameMode == 1) {
        System.out.println(new StringBuffer().append(" new_role_ID === ").append(newRoleId).toString());
        newRoleId = gameRecord[4];
        if (newRoleId >= ballLevels[0]) {
          newRoleId = Camera.defaultRoleId;
        }
      } else {
        System.out.println(new StringBuffer().append(" outnew _role_ID===== ").append(newRoleId).toString());
        newRoleId = ballLevels[1] + 1;
      }
      if (newRoleId < 9) {
        maxLevel |= 1 << newRoleId;
        bounceCount = maxLevel;
        Camera.saveProgress();
        Camera.reloadProgress();
      }
      if (newRoleId >= 9 || bounceCount == maxLevel) {
        if (gameMode == 0) {
          if (newRoleId < 9) {
            lastSelection = 24;
            setState(15);
          } else {
            pushState2(28);
          }
        } else if (gameMode == 1) {
          if (gameRecord[4] >= 8) {
            pushState2(26);
          } else {
            reloadPlayers();
            pushState2(38);
          }
        }
      }
    } catch (Exception exception) {
      System.out.println(new StringBuffer().append("draw newenemy ========== ").append(exception).toString());
    }
  }

  private static void updateMenu() {
    if (!inputBlocked) {
      if (chosenValue == 1 && activeSeat != 1) {
        activeSeat = 1;
        System.out.println("Change to State_24 7");
        pushState(24);
        cursor = 0;
        return;
      }
      if (chosenValue == 2 && activeSeat != 0) {
        activeSeat = 0;
        System.out.println("Change to State_24 8");
        pushState(24);
        cursor = 0;
        return;
      }
    }
    // exitTimer holds the state to jump to after the last line, and -1 returns with
    // popStateAndRun. Key -6 closes the dialog only in the -1 case.
    if (keyBuffer[0] == -2 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
      if (menuCursor == choiceLines.length - 1) {
        if (exitTimer == -1) {
          popStateAndRun();
        } else {
          pushState2(exitTimer);
        }
        return;
      }
      menuCursor++;
    } else if (keyBuffer[0] == -1) {
      if (menuCursor > 0) {
        menuCursor--;
      }
    } else if (keyBuffer[0] == -6) {
      if (exitTimer == -1) {
        popStateAndRun();
        return;
      }
    }
    if (!canRetry) {
      Camera.paintDialog(screenGraphics);
    } else {
      Camera.paintRetryDialog(screenGraphics);
    }
    Camera.paintSoftKeys(screenGraphics);
  }

  /**
   * Leaves every stacked state from the top down, passing each to enterStateAction, then makes the
   * given state the only entry. Exceptions are printed and swallowed, so the unwind can stop
   * partway.
   */
  public static final void pushState2(int state) {
    try {
      while (stackTop > 0) {
        enterStateAction(stateStack[stackTop]);
        stackTop--;
      }
      enterStateAction(stateStack[0]);
      stateStack[0] = state;
      pendingState = state;
      phase = 0;
    } catch (Exception exception) {
      System.out.println(new StringBuffer().append("aaaaaaaa ====== ").append(exception).toString());
    }
  }

  /**
   * Called for each state as it is unwound from the stack. States without a case need no work.
   */
  private static void enterStateAction(int state) {
    switch (state) {
      case 4:
        if (actionType == 4) {
          Camera.saveProgress();
        }
        elapsedMillis = 0L;
        break;
      case 5:
        shotInProgress = false;
        ballB.finished = true;
        ballsReset = true;
        break;
      case 9:
        animTick = 1;
        break;
      case 11:
        introCountdown = 0;
        System.out.println("888888888888888888888888888");
        animTick = 10;
        drawIndex = 750;
        roundActive = false;
        break;
      case 13:
        introDone = false;
        isLoadingState = false;
        break;
      case 12:
        introDone = false;
        isLoadingState = false;
        break;
      // aimForce must be set before handleAutoShot runs.
      case 14:
        aimForce = 0x20000;
        autoShotDone = false;
        handleAutoShot();
        break;
      case 16:
        loadingFrame = gameRecord[3];
        if (loadingFrame < ballsRemaining) {
          introCountdown2 = 0;
        }
        break;
      case 18:
        ballA.update();
        shotInProgress = false;
        ballB.finished = true;
        elapsedMillis = 0L;
        ballsReset = true;
        break;
      case 19:
        elapsedMillis = 0L;
        break;
      case 20:
        renderHud();
        break;
      case 22:
        activeActor.update();
        break;
      case 39:
        renderHud();
        break;
      case 43:
        choiceLines = null;
        break;
      default:
        break;
    }
  }

  private static final void switchState(int i) {
    collisionMasks[0] = i;
    handleKey(i, 0);
  }

  public GameCanvas() {
    setFullScreenMode(true);
    currentBet = 1;
  }

  public final void startGame2() {
    // step records how far loading got, for the message printed if it throws.
    int step = 0;
    if (!initialized) {
      try {
        step = 1;
        Camera.loadResources();
        step = 2;
        loadLogo(1);
        stackTop = 0;
        stateStack[0] = 0;
        currentState = 0;
        stateFrame = 0;
        pendingState = 0;
        phase = 0;
      } catch (Exception exception) {
        System.out.println(new StringBuffer().append("exb = ").append(exception).append(" bug = ").append(step).toString());
      }
    }
    // run advances frames only while GameMidlet.running is false.
    GameMidlet.running = false;
    initialized = true;
    Display.getDisplay(GameMidlet.instance).setCurrent(this);
    (new Thread(this)).start();
    repaint();
  }

  public final void run() {
    while (threadRunning && GameMidlet.instance != null) {
      // No frame starts while a paint is in progress.
      if (!painting) {
        if (!GameMidlet.running) {
          long startTime = System.currentTimeMillis();

          // Slots 2 and 3 collect input between frames. Slot 0 is a one-frame press because slot 2
          // is cleared after the copy. Slot 1 keeps its value until slot 3 changes.
          keyBuffer[0] = keyBuffer[2];
          keyBuffer[1] = keyBuffer[3];
          keyBuffer[2] = (byte) 0;
          updateGameFrame();
          repaint();
          Thread.yield();
          long elapsed = System.currentTimeMillis() - startTime;
          try {
            switch (currentState) {
              case 0:
              case 1:
              case 2:
              case 3:
              case 4:
              case 5:
              case 6:
              case 7:
              case 8:
              case 9:
              case 10:
              case 11:
              case 12:
              case 13:
              case 15:
              case 16:
              case 17:
              case 19:
              case 22:
              case 24:
              case 27:
              case 28:
              case 29:
              case 30:
              case 31:
              case 32:
              case 34:
              case 36:
              case 37:
              case 38:
              case 40:
              case 42:
              case 43:
              case 44:
              case 45:
              case 48:
              case 49:
              case 50:
              case 51:
              case 52:
              case 53:
              case 54:
              case 55:
              case 56:
              case 60:
              case 61:
              case 80:
              case 81:
                // Frame budget is 50 ms, about 20 frames a second. An overrun still sleeps 1 ms so
                // other threads run. Both branches are identical.
                if (elapsed < 50L) {
                  Thread.sleep(50L - elapsed);
                } else {
                  Thread.sleep(1L);
                }
                break;
              default:
                if (elapsed < 50L) {
                  Thread.sleep(50L - elapsed);
                } else {
                  Thread.sleep(1L);
                }
                break;
            }
          } catch (Exception exception) {
            System.out.println(new StringBuffer().append("run ex1: ").append(exception).toString());
          }
        }
      }
    }
    if (GameMidlet.instance != null) {
      GameMidlet.instance.destroyApp(true);
    }
  }

  public final void hideNotify() {
    // Clears every key slot so no key stays down after the canvas is shown again.
    keyBuffer[3] = keyBuffer[1] = keyBuffer[2] = keyBuffer[0] = (byte) 0;
    // The guard keeps the first saved state if hide is reported again while already in 53.
    if (currentState != 53) {
      savedState = currentState;
      lastPocket = stateFrame;
      currentState = 53;
      pendingState = 53;
      stateFrame = 0;
      phase = 0;
    }
    if (musicPlayer != null) {
      Camera.pauseMusic();
    }
  }

  public static Image loadImage(String string) {
    Image image = null;
    try {
      // Names resolve to /res/<name>.png. A failed load returns null.
      image = Image.createImage(new StringBuffer().append("/res/").append(string).append(".png").toString());
    } catch (IOException ioexception) {
      System.out.println(new StringBuffer().append("Image:   ").append(ioexception).append(",name:").append(string).toString());
    }
    return image;
  }
}
