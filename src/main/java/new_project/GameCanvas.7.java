package new_project;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{

    static int ballIndex;
    static int cursor = 0;
    static int menuIndex = 0;
    private static int pendingState;
    static int bonusScore;
    //用来标识按键
    static byte keyBuffer[] = new byte[4];
    static int coinCount;
    static int ballsRemaining;
    static Image backImage2;
    static Image tableImage;
    static Image buttonImage2;
    static Image apImage;
    static Image logoImage;
    static Image digitImages[] = new Image[3];
    static Image effectImg[] = new Image[19];
    static Image arrowImage2;
    static Image cursorImage2;
    private static Image bubbleImage2;
    static Image chipImage;
    static Image arrowImage3;
    static Image backgroundImage;
    static Image back0Image;
    static Image mapImages[] = new Image[7];
    private static Image cueImage;
    static Image boardImage;
    static Image arrowImage;
    static Image money1Image;
    static Image buttonImage;
    //头像
    static Image actorHeadImage;
    static Image bubbleImage;
    static Image backImage;
    static Image enemy10Image;
    static Image shopImages[] = new Image[8];
    static Image cursorImage;
    static Image portraitImages[] = new Image[6];
    //下注图片
    static Image betMoneyImages[] = new Image[6];
    static Image betChipImage;
    static Image dialogImages[] = new Image[2];
    static Image menuImages[] = new Image[6];
    static Image demoImages[] = new Image[3];
    static Image ballFrameImages[] = new Image[6];
    static Image buttonImages[] = new Image[2];
    static Image soundIcons[] = new Image[2];
    static Image buttonImages2[] = new Image[4];
    static Random random = new Random();
    static boolean autoPlay = true;
    private static int hudPhase;
    static int playerChips[];
    static Ball cueBall, activeActor, ballA, ballB;
    static Ball balls[] = new Ball[16];
    private static int keyMask;
    static boolean gameOver = false;
    static String dialogLines[];
    static int currentPlayer;
    static Graphics screenGraphics;
    static boolean inputBlocked;
    static Player musicPlayer;
    private static boolean aiEnabled;
    static int aiScore;
    static int actionType;
    private static int lastSelection;
    private static boolean bossDefeated;
    private static boolean repaintNeeded;
    private static boolean ballPocketed;
    private static boolean gameEnded;
    private static boolean ballsMoving;
    private static int bonusFrames;
    static int animTick;
    private static int handIndex;
    private static int cueAngle;
    private static int betStep;
    private static int dropCount;
    private static boolean dropped;
    static boolean confirmPending;
    private static int owners[] = new int[2];
    static int activePlayer;
    static boolean fastMode;
    private static boolean dialogPending;
    private static boolean noticePending;
    private static boolean dialogAccepted;
    static int ballLevels[] = new int[2];
    private static boolean drawBall;
    private static int activeSeat;
    private static int exitTimer;
    static int gameRecord[] = new int[6];
    /**
     * This holds at most 10 nested states; see pushState.
     */
    private static int stateStack[] = new int[10];
    private static int stackTop;
    private static boolean isSoundOn = true;
    static boolean isMuted;
    static int dealerHand;
    static byte keyRepeat = 0;
    private static byte cursorPhase;
    //参考的是Camera文件下的数组
    static byte animIndex;
    private static byte lastTurn;
    private static boolean transitioning = false;
    private static int holdTicks;
    private boolean cancelPending = false;
    static int musicIndex = 0;
    public static int gameMode = 0;
    public static int gameLevel = 0;
    static boolean bonusReady = false;
    /**
     * There is one entry per shop item, indexed by gameMode from 0 to 6, and 0 means not bought.
     */
    static int barFlags[] = {
        0, 0, 0, 0, 0, 0, 0
    };
    private static int shopPrices[] = {
        12288, 20480, 1, 2, 15, 16, 1
    };
    private static boolean hintOn = false;
    /**
     * The aim step starts at 4096; updateBetting grows it while an aim key is held.
     */
    private static int hintDelay = 0x1000;
    private int lastInput = 0;
    private Camera dialogView = new Camera();
    static byte hintLevel = 0;
    //头像索引
    static int actorType = 0;

    private void tickTransition()
    {
        if(boardImage == null)
            boardImage = loadImage("table/3");
        if(cursorImage2 == null)
            cursorImage2 = loadImage("table/2");
        if(money1Image == null)
            money1Image = loadImage("money1");
        if(buttonImage == null)
            buttonImage = loadImage("money0");
        if(shopImages[3] == null)
            shopImages[3] = loadImage("shop/3");
        for(int i = 0; i < shopImages.length; i++)
            if(shopImages[i] == null)
                shopImages[i] = loadImage("shop/" + i);

        if(boardImage == null)
            boardImage = loadImage("cue1");
        if(apImage == null)
            apImage = loadImage("ap");
        if(bubbleImage2 == null)
            bubbleImage2 = loadImage("Effect");
        // The cursor cycles through only the first half of Camera.cursorFrames; with 8 entries it
        // runs 0 to 3.
        if(++cursorPhase > (Camera.cursorFrames.length >> 1) - 1)
            cursorPhase = 0;
        if(!transitioning)
        {
            if(++animIndex > Camera.animFrames.length - 1)
                animIndex = 0;
            // Up ('2' or -1) and down ('8' or -2) are only read while no transition is running, so
            // the menu choice is fixed once confirm is pressed.
            if(keyBuffer[0] == -1 || keyBuffer[0] == '2')
                prevMenuItem(0, 5);
            else
            if(keyBuffer[0] == -2 || keyBuffer[0] == '8')
                nextMenuItem(5, 0);
            else
            if(keyBuffer[0] == -6 || keyBuffer[0] == '5' || keyBuffer[0] == -5)
            {
                holdTicks = 0;
                transitioning = true;
            }
        }
        if(transitioning)
        {
            if(++animIndex > Camera.animFrames.length - 1)
            {
                // Holds the last animation frame while lastTurn runs down, so the animation does
                // not wrap during the transition.
                animIndex = (byte)(Camera.animFrames.length - 1);
                // lastTurn is a byte that drops by 6 per frame until it passes -80, so from 0 it
                // takes 14 frames to reach -84. The value is then held at -80 and the chosen menu
                // entry is dispatched once.
                if((lastTurn -= 6) < -80)
                {
                    lastTurn = -80;
                    transitioning = false;
                    switch(menuIndex)
                    {
                    default:
                        break;

                    case 2:
                        actionType = 7;
                        pushState(55);
                        break;

                    case 4:
                        cursor = 52;
                        bonusScore = 2;
                        break;

                    case 3:
                        actionType = 9;
                        cancelPending = true;
                        pushState(32);
                        break;

                    case 1:
                        gameRecord[1] = 1;
                        gameRecord[2] = 0;
                        Camera.initNewGame();
                        applyBonus();
                        pendingState = 50;
                        bonusScore = 0;
                        break;
                        
                    case 0:
                        resetGameData();
                        pushState(60);
                        break;

                    case 5:
                        actionType = 11;
                        lastSelection = 35;
                        pushState(15);
                        Camera.prepareDialog();
                        System.out.println("22222222222222222222222222222222222222222222222222222");
                        break;
                    }
                }
            }
        }
    }

    private static int countOwnedItems()
    {
    
        int curCount = 0;
        // Reads the first 16 entries of Camera.ownedFlags, so that array needs at least 16
        // entries; only entries equal to 1 are counted.
        for(int i = 0; i < 16; i++)
            if(Camera.ownedFlags[i] == 1)
                curCount++;
        return curCount;
    }

    private static void startQuickGame()
    {
        try
        {
            // The order matters. Queued messages are shown first (state 43), then a seat change
            // (24), then re-spotting, and only after that the normal turn. Each branch returns so
            // that one state is pushed per call.
            if(!isQueueEmpty())
            {
                exitTimer = -1;
                pushState(43);
                return;
            }
            if(activeSeat != activePlayer)
            {
                activeSeat = activePlayer;
                System.out.println("Change to State_24 1");
                pushState(24);
                return;
            }
            if(ballPocketed)
            {
                int sp[] = new int[2];
                int dy = 0x12000;
                // Only one pocketed ball is re-spotted per call: its bit is cleared and the method
                // returns, so each later call takes the next highest set bit of keyMask, from 15
                // down to 1. ballPocketed is cleared only once no bits are left.
                for(int i = 15; i > 0; i--)
                {
                    if((keyMask >> i & 1) == 0)
                        continue;
                    Ball ball = balls[i];
                    setVector(sp, ball.x, ball.y);
                    ball.x = 0x98000;
                    ball.y = -0x90000;
                    // step along the line until the ball no longer overlaps another one
                    do
                    {
                        // Keeps stepping the ball along y until canReachAny reports no contact.
                        // Reaching the limit sends it back to the restart line and reverses the
                        // step, and the reversed dy stays in effect for the rest of this search.
                        if(!Ball.canReachAny(ball))
                            break;
                        ball.y += dy;
                        if(ball.y >= -184320)
                        {
                            ball.y = -0xa2000;
                            dy = -dy;
                        }
                    } while(true);
                    ball.potted = false;
                    ball.finished = false;
                    ball.target = null;
                    ball.table.setMode(2);
                    // cornerMin receives the free spot that was found, while the ball itself goes
                    // back to the position saved in sp before the search.
                    setVector(ball.cornerMin, ball.x, ball.y);
                    ball.setPosition(sp[0], sp[1]);
                    activeActor = ball;
                    exitTimer = -1;
                    keyMask &= ~(1 << i);
                    pushState(22);
                    return;
                }

                ballPocketed = false;
            }
            if(bossDefeated && !fastMode)
            {
                activeActor = cueBall;
                // exitTimer is 5 when owners[activePlayer] is -1 and 18 otherwise. The 18 case
                // goes to state 18; the 5 case places the cue ball and goes to state 22.
                exitTimer = owners[activePlayer] == -1 ? 5 : 18;
                repaintNeeded = true;
            }
            if(repaintNeeded && !aiEnabled)
            {
                updateBalls();
                activeActor = cueBall;
                exitTimer = owners[activePlayer] == -1 ? 5 : 18;
                if(exitTimer == 18)
                {
                    pushState(18);
                } else
                {
                    setVector(cueBall.cornerMin, 0x90000, -0x16c000);
                    pushState(22);
                    System.out.println("  /////////////////////////////////////////////////////////// ");
                    return;
                }
            } else
            if(gameEnded)
            {
                pushState(10);
            } else
            {
                updateBalls();
                if(owners[activePlayer] == -1)
                {
                    Camera.choiceMade = false;
                    pushState(6);
                } else
                {
                    keyRepeat = 0;
                    pushState(19);
                }
            }
        }
        catch(Exception e)
        {
            System.out.println("qucik ========= ");
        }
    }

    private static void handleSelectKey()
    {
        if(keyBuffer[0] == -1 || keyBuffer[0] == '2')
            Camera.choiceIndex = 0;
        else
        if(keyBuffer[0] == -2 || keyBuffer[0] == '8')
            Camera.choiceIndex = 1;
        else
        if(keyBuffer[0] == -6 || keyBuffer[0] == -5 || keyBuffer[0] == '5')
            if(Camera.choiceIndex == 0)
            {
                pushState(16);
            } else
            {
                transitioning = false;
                pushState(80);
            }
    }

    private static void handleKeyResult()
    {
        byte result = readKeyResult(Camera.dialogState);
        System.out.println((new StringBuffer()).append("key_result =======================aaaaaaaaaaaaaaaaaaaaaaaa=========== ").append(result).append(" V_int_static_fld======= ").append(lastSelection).append(" S_int_static_fld ====== ").append(aiScore).toString());
        holdTicks = 0;
        // Result 63 and 64 are the two answers to the dialog named by lastSelection, and aiScore
        // further selects the outcome. Under lastSelection 24, the second ball level is raised by
        // one before the match starts.
        if(result == 63)
        {
            switch(lastSelection)
            {
            case 21:
            case 24:
            case 27:
            	System.out.println("S_int_static_fld =============================== " + aiScore);
                switch(aiScore)
                {
                case 0:
                	if(lastSelection == 24){
                		startMatch(ballLevels[0], ballLevels[1] + 1);
                	}
                	else
		                startMatch(ballLevels[0], ballLevels[1]);
					pushState2(2);
					break;   
					
                case 1:
                	System.out.println("bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
                    pushState(28);
                    break;

                case 2:
                case 3:
                    pushState2(46);
                    break;

                case 5:
                    popAndSetState(21);
                    break;

                default:
                    break;
                }
                break;

            case 23:
                if(confirmPending && aiScore == 5)
                {
                    confirmPending = false;
                    Camera.playSound();
                    enqueue(3, 0);
                    exitTimer = 28;
                    pushState(43);
                    return;
                }
                pushState2(28);
                break;

            case 25:
                dialogAccepted = true;
                dialogPending = false;
                returnToPreviousState();
                break;

            case 26:
                noticePending = false;
                returnToPreviousState();
                break;

            case 35:
            	System.out.println("**************************************************************************************");
	            pendingState = 86;
	            if(musicPlayer != null)
	                Camera.stopMusic();
	            isSoundOn = false;
	            pushState2(-1);
                break;

            case 37:
                returnToPreviousState();
                break;

            default:
                break;
            }
            return;
            
        }
        if(result == 64)
        {
            switch(lastSelection)
            {
            case 21:
            	switch(aiScore){
            		// The state 43 exits (exitTimer 45 or 46) are taken only for aiScore 5 with a
            		// pending confirmation and actionType 4 or 5; every other case falls through
            		// to state 28.
            		case 5: if(confirmPending){
            			confirmPending = false;
	                    Camera.playSound();
	                    if(actionType == 4)
	                    {
	                        enqueue(3, 0);
	                        exitTimer = 45;
	                        pushState(43);
	                        return;
	                    }
	                    if(actionType == 5)
	                    {
	                        enqueue(3, 0);
	                        exitTimer = 46;
	                        pushState(43);
	                        return;
	                    }
            		}
            	}
            	pushState2(28);
                break;
                
            case 23:
            case 27:
                returnToPreviousState();
                break;

            case 24:
                pushState2(28);
                break;

            case 26:
                noticePending = false;
                selectMenuPointer();
                returnToPreviousState();
                break;

            case 25:
                dialogAccepted = false;
                dialogPending = false;
                returnToPreviousState();
                break;

            case 35:
                returnToPreviousState();
                break;
                
            case 37:
                repaintNeeded = false;
            	returnToPreviousState();
                break;
            default:
                break;
            }
            return;
        }
        if(result == 70)
        {
            // activeSeat is 0 or 1, so 1 - activeSeat is the other seat; results 70 and 71 assign
            // the pair in opposite orders.
            setBallPair(1 - activeSeat, activeSeat);
            returnToPreviousState();
            return;
        }
        if(result == 71)
        {
            setBallPair(activeSeat, 1 - activeSeat);
            returnToPreviousState();
            return;
        }
        if(result == 61)
        {
            returnToPreviousState();
            return;
        }
        // Result -1 on dialog 35 takes the same exit as answer 63 for dialog 35.
        if(result == -1)
            if(lastSelection == 35)
            {
            	System.out.println("**************************************************************************************");
	            pendingState = 86;
	            if(musicPlayer != null)
	                Camera.stopMusic();
	            isSoundOn = false;
	            pushState2(-1);
            }
    }

    private static void toggleSound()
    {
        if(keyBuffer[0] == -6 || keyBuffer[0] == -5 || keyBuffer[0] == '5' || keyBuffer[0] == '4' || keyBuffer[0] == '6' || keyBuffer[0] == -3 || keyBuffer[0] == -4)
        {
            // In this code isMuted set to true goes together with starting the music, and false
            // goes together with stopping it.
            if(isMuted)
            {
                isMuted = false;
                Camera.stopMusic();
            } else
            {
                isMuted = true;
                Camera.playMusic();
            }
            Camera.playSound();
        } else
        if(keyBuffer[0] == -7)
            returnToPreviousState();
    }

    private void handleMenuKeys()
    {
        if(keyBuffer[0] == -1)
            prevMenuItem(0, 3);
        else
        if(keyBuffer[0] == -2)
            nextMenuItem(3, 0);
        else
        if(keyBuffer[0] == -7)
        {
            cancelPending = false;
            returnToPreviousState();
        }
    }
    
    private static void toggleMusic()
    {
        if(keyBuffer[0] == -6 || keyBuffer[0] == -5 || keyBuffer[0] == '5')
        {
            // musicIndex 0 starts the player and 1 stops it; the up and down keys only choose
            // between them.
            if(musicIndex == 0)
            {
                isMuted = true;
                try
                {
                    // A MediaException from start is ignored, so isMuted is already true even if
                    // playback did not begin.
                    musicPlayer.start();
                }
                catch(MediaException e) { }
            } else
            {
                isMuted = false;
                Camera.stopMusic();
            }
        } else
        if(keyBuffer[0] == -1)
            musicIndex = 0;
        else
        if(keyBuffer[0] == -2)
            musicIndex = 1;
        else
        if(keyBuffer[0] == -7)
            pushState(28);
    }

    private static void handleShopKeys()
    {
        switch(keyBuffer[0])
        {
        case -4:
        case '6':
            // gameMode stays within 0 to 6, matching the seven entries of barFlags and shopPrices.
            gameMode = gameMode >= 6 ? 6 : ++gameMode;
            break;

        case -3:
        case '4':
            gameMode = gameMode <= 0 ? 0 : --gameMode;
            break;

        case -6:
        case -5:
        case 53:
            // A non-zero barFlags entry marks an item as already bought, so it cannot be bought
            // twice.
            if(barFlags[gameMode] != 0)
                break;
            System.out.println((new StringBuffer()).append("r_peopleInfo[3] ==== ").append(gameRecord[3]).toString());
            switch(gameMode)
            {
            default:
                break;

            case 0:
            case 2:
            case 4:
                // Items 0, 2 and 4 cost 2500 from gameRecord[3]; items 1, 3, 5 and 6 cost 5000.
                // Nothing changes if the balance is short.
                if(gameRecord[3] >= 2500)
                {
                    gameRecord[3] -= 2500;
                    barFlags[gameMode] = shopPrices[gameMode];
                    gameLevel = gameMode;
                }
                break;

            case 1:
            case 3:
            case 5:
            case 6:
                if(gameRecord[3] >= 5000)
                {
                    gameRecord[3] -= 5000;
                    barFlags[gameMode] = shopPrices[gameMode];
                    gameLevel = gameMode;
                    // Buying 1, 3 or 5 also writes a value into the entry just below it (0, 2 or
                    // 4). These are the same values that applyBonus gives as a starting grant.
                    if(gameMode == 1)
                    {
                        Camera.boughtItem1 = true;
                        barFlags[0] = 8192;
                        break;
                    }
                    if(gameMode == 3)
                    {
                        Camera.boughtItem3 = true;
                        barFlags[2] = 2;
                        break;
                    }
                    if(gameMode == 5)
                    {
                        Camera.boughtItem5 = true;
                        barFlags[4] = 400;
                    }
                }
                break;
            }
            break;

        case -7:
            bonusReady = true;
            setState(56);
            break;
        }
    }

    /**
     * The starting grant depends on actorType: 0 gets barFlags[0], 1 gets item 2 and 2 gets item
     * 4. Any other actorType gets nothing.
     */
    private static void applyBonus()
    {
        switch(actorType)
        {
        case 0:
            barFlags[0] = 8192;
            break;

        case 1:
            gameLevel = 2;
            barFlags[2] = 1;
            break;

        case 2:
            gameLevel = 4;
            barFlags[4] = 400;
            break;
        }
    }

    private static void handleBonusKey()
    {
        switch(keyBuffer[0])
        {
        case 53:
            if(!bonusReady)
            {
                setState(49);
                return;
            }
            cursor = 80;
            bonusScore = 2;
            break;

        default:
            break;
        }
    }

    private static void handleListScroll()
    {
        if(keyBuffer[0] == -6 || keyBuffer[0] == '5' || keyBuffer[0] == -5)
        {
        	
            // Confirm takes the entry on top of the stack as the next state and then drops it; up
            // and down scroll currentPlayer within the bounds of dialogLines.
            pendingState = stateStack[stackTop];
            bonusScore = 2;
            menuIndex = 0;
            stackTop--;
        } else
        if(keyBuffer[0] == -1 && currentPlayer > 0)
            currentPlayer--;
        else
        if(currentPlayer < dialogLines.length - 1 && keyBuffer[0] == -2)
            currentPlayer++;
    }

    private static void handleGameKeys()
    {
        if(keyBuffer[0] == -6)
        {
            pushState(31);
        } else
        if(keyBuffer[0] == '5' || keyBuffer[0] == -5)
        {
            // Both '5' and -5 end the game, and the state to return to is the one below on the
            // stack.
            gameEnded = true;
            hintOn = false;
            animTick = 1;
            returnToPreviousState();
            cursor = 0;
        } else
        if(keyBuffer[0] == -7)
        {
            bonusFrames = 0;
            hintOn = true;
            // The right soft key shows a hint. If drawBall is set, state 7 is deferred through
            // cursor; otherwise the previous state is resumed.
            ballA.update();
            if(drawBall)
            {
                bonusScore = 2;
                cursor = 7;
            } else
            {
                if(aiScore == 5)
                    cueAngle = 0;
                animTick = 1;
                returnToPreviousState();
                cursor = 0;
            }
        }
    }

    private static void updateBetting()
    {
        if(!isQueueEmpty())
        {
            exitTimer = -1;
            pushState(43);
            return;
        }
        if(activeSeat != activePlayer)
        {
            activeSeat = activePlayer;
            pushState(24);
            return;
        }
        if(bossDefeated && repaintNeeded)
        {
            cueBall.cornerMin[0] = cueBall.x;
            cueBall.cornerMin[1] = cueBall.y;
            activeActor = cueBall;
            pushState(22);
            System.out.println("cccccccccccccccccccccccccccccccccccccccccccccc");
            return;
        }
        if(dropped && dropCount > 0)
        {
            // For handIndex 4, dropCount alternates between 3 and 0; every other hand resets it to
            // 0. Each drop advances betStep, which offsets into that hand's row of
            // Camera.messageTable.
            if(handIndex == 4)
            {
                if(dropCount != 3)
                    dropCount = 3;
                else
                    dropCount = 0;
            } else
            {
                dropCount = 0;
            }
            dropped = false;
            betStep++;
            enqueue(Camera.messageTable[handIndex][1] + betStep, 1);
            exitTimer = -1;
            pushState(43);
            return;
        }
        if(keyBuffer[0] == '5' || keyBuffer[0] == -5)
        {
            bonusScore = 2;
            cursor = 9;
            return;
        }
        if(keyBuffer[0] == '0' && !ballsMoving)
        {
            hintOn = true;
            bonusScore = 2;
            cursor = 7;
            return;
        }
        if(keyBuffer[0] == -6)
        {
            pushState(31);
            return;
        }
        if(keyBuffer[0] == -6 && repaintNeeded)
            bossDefeated = true;
        boolean hintUsed = false;
        // Aiming reads keyBuffer[1], unlike the other keys here, which read keyBuffer[0]; -3 and
        // '4' turn one way, -4 and '6' the other.
        if(keyBuffer[1] == -3 || keyBuffer[1] == '4')
        {
            hintUsed = true;
            aimCueBall(hintDelay);
        }
        if(keyBuffer[1] == -4 || keyBuffer[1] == '6')
        {
            hintUsed = true;
            aimCueBall(-hintDelay);
        }
        if(keyBuffer[0] == '1')
        {
            hintUsed = true;
            cycleTarget(1);
        }
        if(keyBuffer[0] == '3')
        {
            hintUsed = true;
            cycleTarget(-1);
        }
        if(keyBuffer[0] == -1)
            pushState(17);
        if(hintUsed)
            hintDelay = Math.min(hintDelay + 8192, 98304);
        else
            hintDelay = 4096;
    }

    private static void updateCountdown()
    {
        // movingCount is reset before simulate, so a zero afterwards means nothing moved in this
        // frame and the shot can be finished.
        Ball.movingCount = 0;
        // Simulation steps per frame: always 66 in fast mode, otherwise dealerHand capped at 132.
        // For example, dealerHand 200 gives 132 and dealerHand 50 gives 50.
        int steps = fastMode ? 66 : 132 >= dealerHand ? dealerHand : 132;
        Ball.simulate(steps);
        if(keyBuffer[0] == -6)
        {
            pushState(31);
            return;
        }
        if(Ball.movingCount == 0)
        {
            finishShot();
            bonusScore = 2;
            cursor = 14;
            return;
        }
    }

    /**
     * Wraps around: with upper 5, moving up from index 0 gives 5.
     */
    private static void prevMenuItem(int lower, int upper)
    {
        menuIndex = menuIndex <= 0 ? upper : --menuIndex;
    }

    /**
     * Wraps around: with upper 5, moving down from index 5 gives 0.
     */
    private static void nextMenuItem(int upper, int lower)
    {
        menuIndex = menuIndex >= upper ? 0 : ++menuIndex;
    }

    /**
     * Fires once every 17 calls, then starts counting again.
     */
    private void tickFrame17()
    {
        lastInput++;
        if(lastInput >= 17)
        {
            lastInput = 0;
            bonusScore = 1;
        }
    }

    /**
     * Unlike tickFrame17, the counter is not reset here, so once 5 is reached every later call
     * sets bonusScore to 2 again.
     */
    private void tickFrame5()
    {
        lastInput++;
        if(lastInput >= 5)
            bonusScore = 2;
    }
    
    private static void loadActorImages(int i)
    {
        try
        {
            actorHeadImage = loadImage((new StringBuffer()).append("head/actor").append(actorType).toString());
            bubbleImage = loadImage((new StringBuffer()).append("head/enemy").append(Camera.enemyIndex).toString());
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("\u52A0\u8F7D\u4EBA\u7269\u56FE\u7247\u5F02\u5E38..").append(e).toString());
        }
        if(cursorImage == null)
            cursorImage = loadImage((new StringBuffer()).append("enemy/").append(i).toString());
    }

    private static void loadPowerImages()
    {
        for(int i = 0; i < portraitImages.length; i++)
            if(portraitImages[i] == null)
                portraitImages[i] = loadImage((new StringBuffer()).append("power/").append(i).toString());
    }

    private static void loadMenuImages()
    {
    	for(int i = 0; i < menuImages.length; i++)
            if(menuImages[i] == null)
                menuImages[i] = loadImage((new StringBuffer()).append("menu/").append(i).toString());
        // Demo frames are reloaded on every call, while the other images are loaded only when
        // their slot is null.
        for(int i = 0; i < 3; i++)
            demoImages[i] = loadImage((new StringBuffer()).append("demo/a").append(i).toString());

        if(mapImages[0] == null)
            mapImages[0] = loadImage("map/0");
        for(int i = 0; i < 6; i++)
            ballFrameImages[i] = loadImage((new StringBuffer()).append("demo/f").append(i).toString());

        if(cueImage == null)
            cueImage = loadImage("cue0");
        for(int i = 0; i < 3; i++)
            if(digitImages[i] == null)
                digitImages[i] = loadImage((new StringBuffer()).append("head/actor").append(i).toString());

        if(betMoneyImages[5] == null)
            betMoneyImages[5] = loadImage("betMoney/5");
        if(arrowImage ==null)
            arrowImage = loadImage("cue");
        if(enemy10Image ==null)
            enemy10Image = loadImage("head/enemy10");
    }

    private void resetGameData()
    {
        for(int i = 0; i < barFlags.length; i++)
            barFlags[i] = 0;

        // Slots 0 to 2 start at 0 and every later slot at -1.
        for(int i = 0; i < Camera.slots.length; i++)
            if(i <= 2)
                Camera.slots[i] = 0;
            else
                Camera.slots[i] = -1;

        hintLevel = 0;
        Camera.stageIndex = 0;
        Camera.enemyIndex = 0;
        Camera.roundIndex = 0;
        Camera.boughtItem1 = false;
        Camera.boughtItem5 = false;
        Camera.boughtItem3 = false;
        dialogView.offsetY = 0;
        dialogView.offsetX = 0;
        Camera.fadeLevel = 255;
        hudPhase = 0;
    }
    private static void unloadMenuImages()
    {
        for(int i = 0; i < menuImages.length; i++)
            menuImages[i] = null;

        System.out.println("   \u6E05\u6389\u83DC\u5355\u56FE\u7247   ");
    }

    /**
     * Releases the images that loadMenuImages filled, except the cue, arrow and enemy10 images.
     * Menu images are released separately by unloadMenuImages.
     */
    private static void unloadDemoImages()
    {
        for(int i = 0; i < 3; i++)
            if(digitImages[i] != null)
                digitImages[i] = null;

        if(mapImages[0] != null)
            mapImages[0] = null;
        for(int i = 0; i < 3; i++)
            if(demoImages[i] != null)
                demoImages[i] = null;

        for(int i = 0; i < 6; i++)
            if(ballFrameImages[i] != null)
                ballFrameImages[i] = null;

        if(betMoneyImages[5] != null)
            betMoneyImages[5] = null;
    }

    /**
     * Steps back one slot and resumes the state stored there; the entry that was on top is simply
     * left behind. bonusScore 1 marks this as a return, while a fresh setState leaves it at 0.
     */
    private static void returnToPreviousState()
    {
        stackTop--;
        pendingState = stateStack[stackTop];
        bonusScore = 1;
    }

    /**
     * This reads the current top before decrementing, so the next state is the one already on top,
     * not the one below it. handleListScroll repeats the same order inline.
     */
    private static void popStateAndRun()
    {
        pendingState = stateStack[stackTop];
        bonusScore = 2;
        stackTop--;
    }

    /**
     * cursor holds a deferred state number that the handlers set together with bonusScore 2, and 0
     * means nothing is waiting. It is cleared after use so the same state is not entered twice.
     */
    private static void flushPendingState()
    {
        setState(cursor);
        cursor = 0;
    }

    /**
     * Push and pop share one fixed array of 10 entries with no bounds check, so every push must be
     * matched by a later pop and stackTop must stay between 0 and 9. setState writes the new state
     * into the slot that stackTop points at, so that slot always holds the current state.
     */
    static void pushState(int newState)
    {
        stackTop++;
        setState(newState);
    }

    /**
     * Replaces the caller's state rather than stacking on it: the decrement and setState's write
     * cancel out, so the depth drops by one slot.
     */
    private static void popAndSetState(int newState)
    {
        stackTop--;
        setState(newState);
    }

    private static void setState(int newState)
    {
        stateStack[stackTop] = newState;
        pendingState = newState;
        bonusScore = 0;
    }
    
}
