package new_project;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主游戏画布，负责游戏主循环、状态切换和渲染。
 */
public final class GameCanvas
extends Canvas
implements Runnable {

    static int ballIndex;
    private static int currentStep;
    static int coinCount;
    static int menuIndex = 0;
    private static int cueX;
    private static int cueY;
    /**
     * keyBuffer[1] is read as a key code when the power bar is under manual control.
     */
    static byte[] keyBuffer = new byte[4];
    static int ballsRemaining;
    static int roundCount;
    private static Image niceImage;
    static Image backImage2;
    static Image tableImage;
    static Image buttonImage2;
    static Image titleImage;
    static Image ballImage;
    static Image logoImage;
    static Image[] digitImages = new Image[3];
    static Image[] numberImages = new Image[19];
    static Image money1Image;
    static Image cursorImage2;
    static Image arrowImage3;
    static Image back0Image;
    static Image boardImage;
    static Image bannerImage;
    static Image[] mapImages = new Image[7];
    static Image chipImage;
    static Image arrowImage2;
    static Image backImage;
    static Image bubbleImage;
    static Image actorHeadImage;
    static Image cursorImage;
    static Image enemy10Image;
    static Image[] animFrames = new Image[12];
    static Image arrowImage;
    private static Image leftImage;
    private static Image closeImage;
    static Image[] dialogImages = new Image[2];
    private static Image panelImage;
    private static Image headerImage;
    private static Image exitImage;
    /**
     * State 7 draws its cursor and prompt only while this is true.
     */
    static boolean autoPlay = true;
    private static int hudPhase;
    static Ball cueBall;
    static Ball ballA;
    static Graphics screenGraphics;
    static int frameCount;
    private static int lastSelection;
    private static byte activeBall;
    static int hitCount;
    private static int bonusFrames;
    private static boolean firstFrame = true;
    static int animTick;
    static int[] gameRecord = new int[6];
    private static boolean finished;
    private volatile boolean painting;
    /**
     * This is set at class load, so the first frame's interval is measured from then rather than
     * from the first paint.
     */
    private static long lastFrameTime = System.currentTimeMillis();
    static int dealerHand;
    static int animStep;
    static byte keyRepeat = 0;
    static boolean hasRunOut = false;
    private static int nameIndex = 0;
    private static int nameCount = 0;
    private boolean cancelPending = false;
    /**
     * barFlags[0] and [1] add to the power cap, and barFlags[4] and [5] replace the shift in the
     * power step.
     */
    static int[] barFlags = { 0, 0, 0, 0, 0, 0, 0 };
    private Camera dialogView = new Camera();
    private static int dragOffsetX = 0;
    private static int dragOffsetY = 0;
    private static int animFrame = 0;
    static byte[] comboBuf = new byte[] { 0, 0, 0, 0 };
    /**
     * -1 is the initial status. Only slots with status 2 add their bonus on the result screen.
     */
    static int[] bonusStatus = { -1, -1, -1, -1 };
    private static int bonusIndex = 0;
    private static int bonusCounter = 0;
    private static int passDeltaX;
    private static int passDeltaY;
    static byte hintLevel = 0;
    static int actorType = 0;
    private static long frameStart;

    public final void paint(Graphics g) {
        // painting keeps a second paint call from drawing while a frame is still being drawn.
        // Frames are drawn only while GameMidlet.running is false.
        if (!this.painting && !GameMidlet.running) {
            this.painting = true;
            screenGraphics = g;
            try {
                // 帧间隔不足 66 毫秒时让出线程等待
                frameStart = lastFrameTime;
                lastFrameTime = System.currentTimeMillis();
                this.dealerHand = (int)(lastFrameTime - frameStart);
                // This wait yields instead of sleeping. With frame starts at least 66 ms apart,
                // the rate is at most about 15 frames per second. Setting finished ends the wait
                // at once. dealerHand holds the elapsed milliseconds.
                while (this.dealerHand < 66 && !finished) {
                    Thread.yield();
                    lastFrameTime = System.currentTimeMillis();
                    this.dealerHand = (int)(lastFrameTime - frameStart);
                }
            } catch (Exception e) {
                System.out.println("ac error: " + e);
            }
            g.setFont(Camera.defaultFont);
            g.setColor(13946136);
            // ballIndex selects the screen and currentStep its phase. In most cases here, step 0
            // does setup work on entry and step 1 draws each frame.
            switch (ballIndex) {
                case 5: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawBackground(screenGraphics);
                            Camera.drawTable(g);
                            updateBalls();
                            Camera.drawTitle(g);
                            stepPlayerBall();
                            g.setColor(16777215);
                            g.setClip(70, 240, 90, 20);
                            // animStep cycles 0..8, and the text shows while bit 4 is set, that is
                            // on steps 4 to 7. So it is visible 4 frames out of every 9.
                            if ((this.animStep & 4) != 0) {
                                g.drawString(Camera.texts[7][75], 80, 177, 20);
                            }
                            this.animStep = this.animStep != 8 ? this.animStep + 1 : 0;
                            break;
                        }
                    }
                    break;
                }
                case 20: {
                    switch (currentStep) {
                        case 1: {
                            renderHud();
                            g.setClip(0, 0, 240, 320);
                            g.setColor(16711680);
                            // cueY grows by 6 each frame and cueX by the new cueY, so the image
                            // accelerates. Starting from 0, x runs 6, 18, 36, 60, 90, 126, 168,
                            // after which the image is drawn at 140.
                            g.drawImage(niceImage, this.cueX < 140 ? (this.cueX += this.cueY += 6) : 140, 150, 17);
                            break;
                        }
                    }
                    break;
                }
                case 61: {
                    switch (currentStep) {
                        case 0: {
                            // The second dialog image is loaded once and kept, so later entries
                            // into this state reuse it.
                            if (dialogImages[1] != null) break;
                            dialogImages[1] = loadImage("dialog/1");
                            break;
                        }
                        case 1: {
                            g.setClip(0, 0, 240, 320);
                            Camera.updateDialog();
                            // Pages up to 21 are drawn; past that, the screen moves on to state
                            // 36.
                            if (this.dialogView.page <= 21) {
                                this.dialogView.drawDialogPage(g);
                                break;
                            }
                            pushState(36);
                            break;
                        }
                    }
                    break;
                }
                case 9: {
                    switch (currentStep) {
                        case 1: {
                            ballA.update();
                            if (barFlags[4] != 0 && !Camera.speedBoostBlocked) {
                                // Step size for the power bar grows with the bar's current value:
                                // step = (value * 1474 >> shift) + 491. With the default shift of
                                // 14, value 0 gives a step of 491 and value 8192 gives 737 + 491 =
                                // 1228. A non-zero barFlags[4] (unless Camera.speedBoostBlocked)
                                // or barFlags[5] replaces the shift, and a smaller shift gives a
                                // larger step.
                                nameCount = (int)(bonusFrames * 1474L >> barFlags[4]) + 491;
                            } else if (barFlags[5] != 0) {
                                nameCount = (int)(bonusFrames * 1474L >> barFlags[5]) + 491;
                            } else {
                                nameCount = (int)(bonusFrames * 1474L >> 14) + 491;
                            }
                            // 力度条在 0 与上限之间往返
                            powerUpdate: {
                                // firstFrame is the bar's direction flag. It is true while the bar
                                // rises toward the cap nameIndex and false while it falls toward
                                // 0. It flips only when the bar is clamped at one of those ends.
                                if (firstFrame) {
                                    // With actorType 2 the bar moves only on keys. -3 or KEY_NUM4
                                    // (52) lowers it, and -4 or KEY_NUM6 (54) raises it. With
                                    // neither key in keyBuffer[1], the value stays put this frame.
                                    if (GameCanvas.actorType == 2) {
                                        if (GameCanvas.keyBuffer[1] == -3 || GameCanvas.keyBuffer[1] == 52) {
                                            bonusFrames -= nameCount;
                                            if (bonusFrames < 0) {
                                                bonusFrames = 0;
                                            }
                                        } else if ((GameCanvas.keyBuffer[1] == -4 || GameCanvas.keyBuffer[1] == 54) && (bonusFrames += nameCount) > nameIndex) {
                                            bonusFrames = nameIndex;
                                            // Leaving the block here skips recomputing the cap and
                                            // leaves firstFrame unchanged, so a held raise key
                                            // keeps the bar pinned at the cap.
                                            break powerUpdate;
                                        }
                                    } else {
                                        bonusFrames += nameCount;
                                    }
                                    // The cap is recomputed on every rising frame. It is 24576 for
                                    // actorType 0 and 16384 otherwise. barFlags[0] is added when
                                    // set and Camera.powerBoostBlocked is false; otherwise
                                    // barFlags[1] is added when set.
                                    if (actorType == 0) {
                                        if (GameCanvas.barFlags[0] != 0 && !Camera.powerBoostBlocked) {
                                            nameIndex = 24576 + GameCanvas.barFlags[0];
                                        } else if (GameCanvas.barFlags[1] != 0) {
                                            nameIndex = 24576 + GameCanvas.barFlags[1];
                                        } else {
                                            nameIndex = 24576;
                                        }
                                    } else if (GameCanvas.barFlags[0] != 0 && !Camera.powerBoostBlocked) {
                                        nameIndex = 16384 + GameCanvas.barFlags[0];
                                    } else if (GameCanvas.barFlags[1] != 0) {
                                        nameIndex = 16384 + GameCanvas.barFlags[1];
                                    } else {
                                        nameIndex = 16384;
                                    }
                                    // Clamping to the cap reverses the direction for the next
                                    // frame.
                                    if (bonusFrames > nameIndex) {
                                        bonusFrames = nameIndex;
                                        firstFrame = false;
                                    }
                                } else {
                                    bonusFrames -= nameCount;
                                    if (bonusFrames < 0) {
                                        bonusFrames = 0;
                                        System.out.println("333333333333333333333333333333333");
                                        firstFrame = true;
                                    }
                                }
                            }
                            // hitCount takes the bar value only after the clamps above.
                            hitCount = bonusFrames;
                            renderHud();
                            drawProgress();
                            Camera.drawOverlay(g);
                            break;
                        }
                    }
                    break;
                }
                case 49: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawStageSelect(g);
                            break;
                        }
                    }
                    break;
                }
                case 23: {
                    switch (currentStep) {
                        case 1: {
                            renderHud();
                            break;
                        }
                    }
                    break;
                }
                case 8: {
                    switch (currentStep) {
                        case 0: {
                            // hintLevel counts entries into this state. The tips overlay below
                            // shows only on the first entry, and only for actorType 2.
                            hintLevel++;
                            break;
                        }
                        case 1:
                            renderHud();
                            Camera.drawOverlay(g);
                            if (actorType != 2 || hintLevel != 1) break;
                            paintTips(g);
                            break;
                    }
                    break;
                }
                case 27: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawRecords(g);
                            break;
                        }
                    }
                    break;
                }
                case 28: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawSettings(g);
                            break;
                        }
                    }
                    break;
                }
                case 29: {
                    switch (currentStep) {
                        case 1: {
                            g.setClip(0, 0, 240, 320);
                            g.drawImage(titleImage, 0, 0, 20);
                            g.drawImage(backImage2, 0, titleImage.getHeight(), 20);
                            g.drawImage(panelImage, 0, 64, 20);
                            g.drawImage(headerImage, 120, 10, 17);
                            g.drawImage(leftImage, 3, 320 - leftImage.getHeight() - 2, 20);
                            g.drawImage(closeImage, 240 - closeImage.getWidth() - 3, 320 - leftImage.getHeight() - 2, 20);
                            break;
                        }
                    }
                    break;
                }
                case 22: {
                    switch (currentStep) {
                        case 1: {
                            renderHud();
                            stepPlayerBall();
                            break;
                        }
                    }
                    break;
                }
                case 7: {
                    switch (currentStep) {
                        case 1:
                            renderHud();
                            if (!autoPlay) break;
                            g.setClip(0, 0, 240, 320);
                            g.drawImage(cursorImage2, 7, 185, 20);
                            Camera.drawPrompt(g);
                            break;
                    }
                    break;
                }
                case 13: {
                    switch (currentStep) {
                        case 0: {
                            drawProgress();
                            break;
                        }
                        case 1: {
                            // At animTick 11 the tick is reset to 0 and the HUD is drawn instead
                            // of the table. Because of the check below, ballA is not updated on
                            // that frame.
                            if (this.animTick == 11) {
                                this.animTick = 0;
                                renderHud();
                                drawProgress();
                            } else {
                                Camera.drawBackground(g);
                                Camera.drawTable(g);
                                updateBalls();
                                drawProgress();
                            }
                            if (this.animTick == 0) break;
                            ballA.update();
                            drawProgress();
                            Camera.drawOverlay(g);
                            break;
                        }
                        case 2: {
                            drawProgress();
                            break;
                        }
                    }
                    break;
                }
                case 15: {
                    switch (currentStep) {
                        case 1: {
                            // No message is drawn while lastSelection is 35.
                            if (lastSelection == 35) break;
                            Camera.drawMessage(g, Camera.message);
                            break;
                        }
                    }
                    break;
                }
                case 18: {
                    switch (currentStep) {
                        case 1:
                            renderHud();
                            break;
                    }
                    break;
                }
                case 50: {
                    switch (currentStep) {
                        case 1: {
                            // The game-over panel appears only after hasRunOut is set; until then
                            // this screen draws nothing.
                            if (!hasRunOut) break;
                            Camera.drawGameOver(g);
                            break;
                        }
                    }
                    break;
                }
                case 51: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawItems(g);
                            break;
                        }
                    }
                    break;
                }
                case 34: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawDialog(g, Camera.confirmText, -1, -1);
                            break;
                        }
                    }
                    break;
                }
                case 35: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawDialog(g, Camera.noticeText, -1, -1);
                            break;
                        }
                    }
                    break;
                }
                case 44: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawDialog(g, Camera.hintText, -1, -1);
                            break;
                        }
                    }
                    break;
                }
                case 100: {
                    switch (currentStep) {
                        case 1: {
                            drawTutorial(g);
                            break;
                        }
                    }
                    break;
                }
                case 0: {
                    switch (currentStep) {
                        case 1: {
                            // Step 1 loads the logo through loadLogo(2) before drawing the same
                            // white splash as step 0. exitImage is centred on the 240x320 screen,
                            // since anchor 3 is HCENTER|VCENTER.
                            loadLogo(2);
                            g.setColor(16777215);
                            g.fillRect(0, 0, 240, 320);
                            g.drawImage(exitImage, 120, 160, 3);
                            break;
                        }
                        case 0: {
                            g.setColor(16777215);
                            g.fillRect(0, 0, 240, 320);
                            g.drawImage(exitImage, 120, 160, 3);
                        }
                    }
                    break;
                }
                case 80: {
                    switch (currentStep) {
                        case 0: {
                            Camera.prepareLoading();
                            break;
                        }
                        case 1: {
                            Camera.drawLoading(g);
                            break;
                        }
                    }
                    break;
                }
                case 19: {
                    switch (currentStep) {
                        case 0: {
                            // Resetting keyRepeat on entry makes incrementCounter a no-op until
                            // keyRepeat is set to 3..6 again.
                            keyRepeat = 0;
                            break;
                        }
                        case 1:
                            renderHud();
                            drawProgress();
                            paintTransition(g);
                            Camera.drawOverlay(g);
                            break;
                    }
                    break;
                }
                case 39: {
                    switch (currentStep) {
                        case 1: {
                            renderHud();
                            g.setClip(0, 0, 240, 320);
                            g.setColor(16711680);
                            // Same accelerating slide as the state 20 screen, sharing cueX and
                            // cueY.
                            g.drawImage(niceImage, this.cueX < 140 ? (this.cueX += this.cueY += 6) : 140, 150, 17);
                            break;
                        }
                    }
                    break;
                }
                case 32: {
                    switch (currentStep) {
                        case 1: {
                            if (this.cancelPending) {
                                Camera.drawExitConfirm(g);
                                break;
                            }
                            Camera.drawPauseMenu(g);
                            break;
                        }
                    }
                    break;
                }
                case 38: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawAbout(g);
                            break;
                        }
                    }
                    break;
                }
                case 40: {
                    switch (currentStep) {
                        case 0: {
                            // For every slot whose status is 2, the inner loop adds
                            // bonusTable[i][0] once per count in bonusTable[i][1], which gives
                            // their product. A slot worth 50 with count 3 adds 150 to
                            // gameRecord[3].
                            for (int i = 0; i < 4; ++i) {
                                if (GameCanvas.bonusStatus[i] != 2) continue;
                                for (int j = 0; j < Camera.bonusTable[i][1]; ++j) {
                                    GameCanvas.gameRecord[3] += Camera.bonusTable[i][0];
                                }
                            }
                            Camera.startFade(0, 0, 240, 320);
                            System.out.println(" GameCanvas.r_peopleInfo[3] ========66666666666666666666============ " + GameCanvas.gameRecord[3]);
                            break;
                        }
                        case 1: {
                            Camera.drawResult(g);
                            Camera.drawFade(g);
                            break;
                        }
                    }
                    break;
                }
                case 6: {
                    switch (currentStep) {
                        case 0: {
                            // The pass and bonus counters are reset on entry, before the shot
                            // screen starts drawing.
                            passDeltaX = 0;
                            passDeltaY = 0;
                            animFrame = 0;
                            bonusIndex = 0;
                            bonusCounter = 0;
                            break;
                        }
                        case 1: {
                            // Order matters here. ballA is updated before the HUD is drawn, and
                            // the aim line is drawn after Ball.updateAll so that it uses this
                            // frame's cueBall.angle.
                            ballA.update();
                            renderHud();
                            if (activeBall != 0) {
                                Camera.drawEffect(g, activeBall);
                            }
                            paintTransition(g);
                            Camera.drawOverlay(g);
                            Ball.updateAll();
                            drawAimLine(cueBall.angle, true);
                            Camera.drawMessages(g);
                            break;
                        }
                    }
                    break;
                }
                case 37: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawHelp(g);
                            break;
                        }
                    }
                    break;
                }
                case 55: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawInfo(g);
                            break;
                        }
                    }
                    break;
                }
                case 56: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawStory(g);
                            break;
                        }
                    }
                    break;
                }
                case 11: {
                    switch (currentStep) {
                        case 1: {
                            renderHud();
                            Camera.drawOverlay(g);
                            drawProgress();
                            Camera.drawOverlay(g);
                            break;
                        }
                    }
                    break;
                }
                case 81: {
                    switch (currentStep) {
                        case 1: {
                            dialogView.drawEnding(g);
                            Camera.drawFade(g);
                            break;
                        }
                        case 0: {
                            Camera.startFade(0, 0, 240, 320);
                            // This is set after startFade so the fade always begins from 255.
                            Camera.fadeAlpha = 255;
                        }
                    }
                    break;
                }
                case 10: {
                    switch (currentStep) {
                        case 1:
                            renderHud();
                            drawProgress();
                            Camera.drawOverlay(g);
                            break;
                    }
                    break;
                }
                case 12: {
                    switch (currentStep) {
                        case 0: {
                            drawProgress();
                            break;
                        }
                        case 1:
                            Camera.drawBackground(g);
                            Camera.drawTable(g);
                            updateBalls();
                            drawProgress();
                            Camera.drawOverlay(g);
                            break;
                        case 2: {
                            drawProgress();
                        }
                        break;
                    }
                    break;
                }
                case 53: {
                    switch (currentStep) {
                        case 1:
                            Camera.drawOptions(g);
                            break;
                    }
                    break;
                }
                case 54: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawRanking(g);
                            break;
                        }
                    }
                    break;
                }
                case 52: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawUpgrade(g);
                            break;
                        }
                    }
                    break;
                }
                case 60: {
                    switch (currentStep) {
                        case 1: {
                            g.setClip(0, 0, 240, 320);
                            this.dialogView.drawIntroBackground(g);
                            this.dialogView.drawIntroText(g);
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    switch (currentStep) {
                        case 1: {
                            renderHud();
                            break;
                        }
                    }
                    break;
                }
                case 30: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawScrollText(g, Camera.scrollText);
                            break;
                        }
                    }
                    break;
                }
            }
            this.painting = false;
        }
        // These lines run whether or not a frame was drawn, so g is always left with the
        // full-screen clip and red colour.
        g.setClip(0, 0, 240, 320);
        g.setColor(16711680);
    }

    /**
     * Draws the tutorial screen: the fixed frame images, the highlight for the current hudPhase,
     * and a scrolling window of tip text.
     */
    private static void drawTutorial(Graphics g) {
        String[] iArr = Camera.splitLines(tipTexts[0]);
        // iii records how far drawing got, and it is printed with any exception to show which
        // image failed.
        int iii = 0;
        try {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            iii = 1;
            iii = 2;
            g.drawImage(titleImage, 0, 0, 20);
            g.drawImage(backImage2, 0, 34, 20);
            iii = 3;
            g.drawImage(animFrames[0], 120, 10, 17);
            iii = 4;
            g.drawImage(animFrames[4], 79, 45, 20);
            iii = 5;
            g.drawImage(enemy10Image, 0, 221, 20);
            iii = 6;
            g.drawImage(animFrames[3], 66, 255, 20);
            iii = 7;
            // Phases 0..6 show tipTexts[hudPhase] with a matching highlight frame. Phase 7 repeats
            // the text and frame of phase 6. Any other phase keeps tipTexts[0] and draws no
            // highlight.
            switch (hudPhase) {
                case 0:
                    iArr = Camera.splitLines(tipTexts[hudPhase]);
                    g.drawImage(animFrames[7], 0, 53, 20);
                    break;
                case 1:
                    iArr = Camera.splitLines(tipTexts[hudPhase]);
                    g.drawImage(animFrames[5], 5, 82, 20);
                    break;
                case 2:
                    iArr = Camera.splitLines(tipTexts[hudPhase]);
                    g.drawImage(animFrames[6], 3, 113, 20);
                    break;
                case 3:
                    iArr = Camera.splitLines(tipTexts[hudPhase]);
                    g.drawImage(animFrames[8], 121, 144, 20);
                    break;
                case 4:
                    iArr = Camera.splitLines(tipTexts[hudPhase]);
                    g.drawImage(animFrames[10], 115, 182, 20);
                    break;
                case 5:
                    iArr = Camera.splitLines(tipTexts[hudPhase]);
                    g.drawImage(animFrames[9], 138, 188, 20);
                    break;
                case 6:
                    iArr = Camera.splitLines(tipTexts[hudPhase]);
                    g.drawImage(animFrames[11], 126, 188, 20);
                    break;
                case 7:
                    iArr = Camera.splitLines(tipTexts[hudPhase - 1]);
                    g.drawImage(animFrames[11], 126, 188, 20);
                    break;
            }
            // 约 30 帧后开始隔帧向上滚动说明文字，滚完后从下方重新进入
            if (dragOffsetY++ > 30 && dragOffsetY % 2 == 0) {
                dragOffsetX = dragOffsetX > -iArr.length * 18 ? --dragOffsetX : 36;
            }
            g.setClip(88, 265, 128, 34);
            for (int i4 = 0; i4 < iArr.length; i4++) {
                g.drawString(iArr[i4], 88, i4 * 18 + 265 + dragOffsetX, 20);
            }
            g.setClip(0, 0, 240, 320);
            g.drawImage(animFrames[1], 0, 305, 20);
            g.drawImage(animFrames[2], 211, 305, 20);
        } catch (Exception e) {
            System.out.println("画教学异常：" + e + "  bug = " + iii);
        }
    }

    private static void incrementCounter() {
        // keyRepeat values 3..6 each count into one slot of comboBuf, with 3 going to [0] through
        // 6 going to [3]. Any other value is ignored. The slots are bytes, so they wrap after 127.
        switch (GameCanvas.keyRepeat) {
            case 3: {
                comboBuf[0]++;
                break;
            }
            case 4: {
                comboBuf[1]++;
                break;
            }
            case 5: {
                comboBuf[2]++;
                break;
            }
            case 6: {
                comboBuf[3]++;
            }
        }
    }
}
