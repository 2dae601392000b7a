package new_project;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    static int ballIndex;
    private static int currentStep;
    private static int pendingState;
    static int bonusScore;
    static  int select=0;
    static int cursor=0;
    private static int cueX;
    private static int cueY;
    static boolean facingLeft = false;
    static  byte[] keyBuffer=new byte[4];
    static int coinCount;
    static int ballsRemaining;
    private static Image niceImage;
    static  Image backImage2;
    static  Image tableImage;
    static  Image buttonImage2;
    static  Image titleImage;
    static  Image apImage;
    static  Image ballImage;
    static  Image logoImage;
    static  Image[] digitImages=new Image[3];
    static  Image[] numberImages=new Image[19];
    static  Image arrowImage2;
    static  Image cursorImage2;
    private static Image bubbleImage2;

    static  Image bannerImage;
    static  Image chipImage;
    static  Image arrowImage3;
    static  Image backgroundImage;
    static  Image back0Image;
    static  Image[] mapImages=new Image[7];
    private static Image cueImage;

    static  Image boardImage;
    static  Image arrowImage;
    static  int phase;
    static  Image money1Image;
    static  Image buttonImage;
    static  Image actorHeadImage;
    static  Image bubbleImage;
    static  Image backImage;
    static  Image enemy10Image;
    static  boolean isOver;
    static  Image[] animFrames=new Image[12];
    static  Image chalkImage;
    static  Image[] actorImages=new Image[10];
    static  Image modeImage;
    static  Image ballShadowImage;
    static  Image cueTipImage;
    static  Image cushionImage;
    static  Image[] ballSprites=new Image[6];
    static  Image[] effectImages=new Image[8];
    static  Image cursorImage;
    static  Image[] portraitImages=new Image[6];
    static  Image[] betMoneyImages=new Image[6];
    private static Image leftImage;
    private static Image closeImage;
    static  Image betChipImage;
    static  Image[] dialogImages=new Image[2];
    static  Image[] menuImages=new Image[6];
    static  Image[] demoImages=new Image[3];
    static  Image[] ballFrameImages=new Image[6];
    private static Image musicImage;
    static  Image[] buttonImages=new Image[2];
    private static Image musicNoOffImage;
    static  Image[] soundIcons=new Image[2];
    private static Image exitImage;
    static  Image[] buttonImages2=new Image[4];
    static  Random random=new Random();
    static  boolean autoPlay=true;
    private static int hudPhase;
    /**
     * Lookup table for the integer square root.
     */
    static  int[] playerChips;
    private static  Ball firstBall=null;
    static  Ball cueBall;
    private static  Ball banner;
    static  Ball activeActor;
    private static  Ball[] ballList;
    private static  Ball cueBall2;
    static  Ball ballA;
    static  Ball ballB;
    private static  Ball[] pocketBalls=new Ball[6];
    static  Ball[] balls=new Ball[16];
    private static int flagBits;
    private static int keyMask;
    private static boolean isAimPending;
    private static int[] activeMasks=new int[8];
    private static int[] cueHitCount=new int[2];
    private static int ballMask;
    private static   int keyCode;
    private static   int keyIndex;
    private static   int ballRadius;
    private static  int[] collisionMasks=new int[8];
    private static  int collisionCount;
    private static  int cueOffset;
    private static  int phaseSub;
    private static  int[] levelData;
    private static  int[][] histogram=new int[5][2];
    private static  boolean hasLeft;
    private static  boolean foul;
    static  boolean gameOver=false;
    private static   int bestScore;
    private static   int bestTarget;
    private static   Object[][] entries=new Object[60][5];
    private static  int deadline;
    private static  int[] eventOrder=new int[24];
    private static  int bounces;
    private static  boolean ballLanded;
    private static  int lastFrame;
    private static  int nextFrame;
    private static  int frameDelay;
    static  String[] dialogLines;
    static  int currentPlayer;
    static  Graphics screenGraphics;
    private static  int currentBet;
    static  boolean inputBlocked;
    static  Player musicPlayer;
    static  int menuCursor;
    static  String[] choiceLines;
    static  int chosenValue;

    private static  int[] choiceTypes=new int[3];
    private static  int[] choiceCodes=new int[3];
    private static  int outcomeIndex =0 ;
    private static  int bestCount =0;
    private static  int controlSetting;
    private static  int dragEnd;
    private static  boolean[] ballRolling=new boolean[2];
    static  boolean gameOver2;
    private static  boolean aiEnabled;
    private static  boolean aiTurn;
    private static  byte aiLevel;
    static  int aiScore;
    static  int actionType;
    static  int controlMode;
    private static  int lastSelection;
    static   String[] buttonLabels =new String[3];
    static int[][] betTable =new int[3][3];
    private static  byte difficulty;
    static  boolean isFirstRun;
    private static  boolean armed;
    private static  boolean bossDefeated;
    private static   byte activeBall;
    private static   byte lastActiveBall;
    private static  boolean repaintNeeded;
    private static  boolean ballPocketed;
    private static  boolean gameEnded;
    static   boolean busy;
    static  int[] angleTable =makeVector(0, 0);
    private static  boolean ballsMoving;
    static  int hitCount;
    private static  int bonusFrames;

    private static  boolean firstFrame=true;

    static   int[] aimVec=makeVector(0, 0);
    static   int aimForce;
    static   int animTick;
    static   int comboCount;
    static   int comboMax;
    static   byte[] comboFlags = new byte[2];
    private static   int highlightA;
    private static  int highlightB;

    static   int mouseX;
    static   int mouseY;
    static   int animTick2;
    static  int backgroundColor ;
    private static  Ball[][] collisionPairs=new Ball[75][2];
    static int endDistance;
    private static int pairCursor;
    private static  int handIndex;
    private static  int cueAngle;

    private static  int betStep;
    private static int dropCount;
    private static boolean dropped;
    static  boolean confirmPending;
    static   int maxLevel =7;
    private static  int[] owners=new int[2];
    static   String[] helpText=new String[2];
    static int activePlayer;
    static   boolean fastMode;
    private static  boolean ballAnimating;
    private static  boolean keyHeld2;
    static   boolean canShoot;
    private static  boolean bannerShown;
    private static   boolean roundFlag;
    private static boolean turnFlag;
    private static  boolean stateFlag;
    private static  boolean bounced;
    private static  boolean pendingBonus;
    private static   int cueStepSize =16384;
    static  int[][] ballStates=new int[2][4];
    private static int hitCount2;
    private static boolean doubleHitFlag;
    private static boolean hitFlagB;
    private static   int pocketMaskA;
    private static   int pocketMaskB;
    private static  int consecutiveCount;
    private static  int collisionTally;
    static  int[] ballLevels=new int[2];
    private static  short[] sineWave=new short[128];
    private static  int remainingBalls;
    private static  int searchValue;
    private static  int soundStep;
    private static  int maxRound;
    private static  int frameStep;
    private static  int beatCount;
    private static  int[][] noteTable=new int[15][2];
    private static  int noteIndex;
    private static  int noteLength;
    private static  int aimAngle;

    static boolean isIdle =true;
    private static boolean drawBall;
    static  int drawIndex;
    private static  boolean closeRequested;
    static    boolean isBusy;
    static   boolean introDone;
    private static  int nextScreen;
    static   int resultCode;
    static   int exitTimer;
    static   boolean isExiting;
    private static  int activeSeat;
    static   boolean ballInHand;
    private static boolean[] keyHeld= new boolean[2];
    static   int[] gameRecord=new int[6];
     private static  int loopCount;
    private static  int[] stateStack=new int[10];
    private static  int stackTop;
    private static  boolean finished;
    private static boolean isSoundOn=true;
    private static boolean pausedGame;
    static   boolean isMuted;
    /**
     * volatile makes a write on one thread visible to the other without locking.
     */
    private volatile boolean painting;
    private static long elapsedMillis =0L;
    /**
     * This is set when the class loads, so the first elapsed time is measured from class
     * initialization.
     */
    private static long lastFrameTime = System.currentTimeMillis();
    static  int dealerHand ;
    static  int animStep;
    private static  int[] pocketedList = new int[15];
    private static  int menuSelection = 0;
    static  byte keyRepeat;
    private static byte cursorPhase;
    static byte animIndex;
    private static  byte  lastTurn;



    private static boolean transitioning = false;
    static  boolean hasRunOut = false;

    private static int bonusCount;
    private static int bonusMax;
    private static int extraTurns;
    private static int pointsPending;
    private static short[][] rackLayout =new short[][] {{0,25,8,8} ,
            {0,25,64,8},
            {0,25,6,64},
            {0,25,66,64},
            {0,25,8,119},
            {0,25,63,119}};
    private static byte[][]ballVelocities =new byte[][]{{4,4,0,0},{-4,4,1,0},{5,0,2,0},{-5,0,3,0},{4,-4,4,0},{-4,-4,5,0}};
    private static short[][] cushionPoints=new short[][]{{0,26,13,8},
            {0,26,58,8},
            {0,26,63,3},
            {0,26,68,9},
            {0,26,64,14},
            {0,26,64,59},
            {0,26,69,59},
            {0,26,69,68},
            {0,26,64,68},
            {0,26,64,113},
            {0,26,68,118},
            {0,26,63,123},
            {0,26,57,118},
            {0,26,13,118},
            {0,26,8,124},
            {0,26,3,118},
            {0,26,9,113},
            {0,26,9,70},
            {0,26,2,68},
            {0,26,2,59},
            {0,26,9,57},
            {0,26,9,14},
            {0,26,3,8},
            {0,26,9,3},
            {0,26,13,8}};

    /**
     * The layout at index 3 is null, so reading rows from it throws NullPointerException.
     */
    private static short[][][] levelLayouts=new short[][][]{{{0,36,91},{1,36,36},{2,33,32},{3,29,24},{4,36,20},{5,44,20},{6,40,28},{7,38,24},{8,36,28},{9,38,32},{10,31,28},{11,27,20},{12,31,20},{13,40,20},{14,42,24},{15,33,24}},
            {{0,36,91},{1,36,36},{2,34,32},{3,32,28},{4,34,24},{5,40,28},{6,38,24},{7,36,20},{8,38,32},{9,36,28}},
            {{0,36,91}},
            null,
            {{0,49,62},{3,17,18},{9,31,13},{10,34,18},{11,40,28},{12,37,23},{13,22,43},{14,12,35},{15,17,39}},
            {{0,23,63},{1,58,63},{3,12,63},{9,13,56},{10,18,56},{11,23,56},{12,13,70},{13,18,70},{14,23,70}},
            {{0,45,63},{3,12,63},{9,37,65},{10,37,60},{11,39,55},{12,39,55},{13,44,72},{14,44,53}},
            {{0,12,40},{3,13,13},{8,12,28},{9,32,12},{10,32,17},{11,31,22},{12,29,27},{13,26,32},{14,23,37},{15,12,23}},
            {{0,35,91},{1,13,14},{2,13,113},{3,58,68},{4,57,14},{9,12,36},{10,12,68},{11,12,91},{12,57,113},{13,60,91},{14,59,36}}};

    private static byte[][] scoreSteps=new byte[][]{{0,0},{0,0},{2,0},{2,0},{0,0},{0,0},{2,0},{2,0},{0,0},{0,0},{2,0},{2,0},{0,0},{0,0},{2,0},{2,0},{0,0},{0,0},{2,0},{2,0},{0,0},{0,0},{2,0},{2,0},{3,0}};

    private static int bonusIndex2;
    private static  String[] bonusTexts2=new String[5];
    private static int eventIndex;
    private static int eventTimer;
    private static  int[] physicsTable =new int[] {8192,16384,32768,13762,14417,8192,15400,0,3276800,442368,-1671168,16384,0,0,0,13107,16384,9830,10485,0,12615,1638400,3276800,589824,-1605632,16384,0,0,6553,16384,24576,12451,13107,6553,8192,1638400,819200,720896,-1523712,16384,0,0,0,16384,16384,10158,11796,3276,14745,1638400,819200,868352,-1720320,11468,0,0,0,13107,16384,10813,11796,0,0,1638400,3276800,966656,-1703936,8192,0,1,0,16384,16384,11141,13107,1638,12615,1638400,3276800,294912,-1605632,0,0,0,0,16384,16384,10321,11304,0,0,1638400,3276800,507904,-1638400,4915,0,1,0,16384,16384,10158,11141,1638,0,819200,3276800,950272,-1523712,3276,1,1,0,16384,16384,10158,11141,0,1638,1638400,3276800,901120,-1523712,0,1,1};
    private  static  int holeCount =0;
    private static int eventIndex2;
    private static int firstPass;
    private static byte chosenVariant;
    public static int gameVersion;
    private static int[] fallbackWidths = new int[]{126, 111, 111};
    private static int holdTicks;
    private static int[] bestScores = new int[2];
    private static String[] nameList=new String[]{"\u8d75\u5929\u884c","\u59ec\u7ea2\u6cea","\u4e0a\u5b98\u71d5"};
    private static int nameIndex =0;
    private static int nameCount=0;
    private boolean cancelPending=false;
    private static int calcResult;

    static int musicIndex =0;
    public static  int gameMode =0;
    public static int gameLevel =0;


    static boolean bonusReady = false;

    static   int[] barFlags=new int[]{0,0,0,0,0,0,0};
    private static  int[] shopPrices=new int[]{12288, 20480, 1, 2, 15, 16, 1};
    private static   boolean hintOn = false;
    private static   int hintDelay =4096;
    private static boolean hintShown =false;
    private int lastInput=0;
    private static  int ballCount;

    private static int ballIndexCount;
    private static int[] startPosition =makeVector(0, 0);
    private static boolean finished2;
    private static int finishCount;
    static byte[][] indexPairs = new byte[][]{{0,0},{1,-1},{2,0},{3,0},{4,0},{5,0},{6,0},{7,0},{8,0}};

    private Camera dialogView =new Camera();
    private static  String[] tipTexts =new String[]{"\u8fd9\u91cc\u663e\u793a\u7684\u662f\u4f60|\u7684\u94f6\u4e24\u603b\u6570\uff0c\u6bcf|\u6b21\u6218\u80dc\u5bf9\u624b\u90fd\u4f1a\u83b7\u5f97|\u5f88\u591a\u94f6\u4e24\uff0c\u8fd9\u662f|\u4e00\u4e2a\u81f4\u5bcc\u7684\u79d8\u5bc6",
            "\u5f53\u4f60\u8fbe\u5230\u7279\u5b9a\u6761|\u4ef6\u8fdb\u7403\u65f6\u4f1a\u5f97\u5230|\u4e00\u679a\u79f0\u53f7\u52cb\u7ae0\u3002",
            "\u8fd9\u91cc\u663e\u793a\u7684\u662f\u4f60|\u7684\u6280\u80fd\u7b49\u7ea7\uff0c\u5982|\u679c\u4f60\u6709\u5145\u8db3\u7684\u94f6|\u4e24\u53ef\u4ee5\u5728\u5546\u5e97\u91cc|\u8d2d\u4e70\u5404\u79cd\u5f3a\u529b\u6280|\u80fd\u3002",
            "\u8fd9\u91cc\u663e\u793a\u7684\u662f\u4f60|\u5e94\u8be5\u51fb\u6253\u7684\u7403\u8272|\uff0c\u5343\u4e07\u4e0d\u8981\u8bef\u6253|\u4e86\u522b\u4eba\u7684\u7403\u5466\u3002",
            "\u6309\u96f6\u952e\u663e\u793a\uff0c\u60f3|\u8981\u6253\u51fa\u7279\u6548\u7684\u7403|\u5c31\u5f97\u8c03\u6574\u8fd9\u91cc\u7684|\u51fb\u7403\u70b9\u4e86\uff0c\u8fd9\u662f|\u9ad8\u624b\u624d\u80fd\u638c\u63e1\u7684|\u6280\u5de7\u3002",
            "\u8fd9\u91cc\u663e\u793a\u7684\u662f\u4f60|\u7684\u529b\u91cf\u5f3a\u5f31\uff0c\u5347|\u7ea7\u529b\u91cf\u6280\u80fd\u540e\u53ef|\u4ee5\u6253\u51fa\u66f4\u52a0\u5f3a\u6709|\u529b\u7684\u7403\u3002",
            "\u770b\u4e0d\u6e05\u67d0\u4e2a\u533a\u57df|\uff1f\u70b9\u51fb\u8fd9\u91cc\u8bd5\u8bd5|\uff0c\u4f46\u662f\u4f60\u5f97\u5148\u62e5|\u6709\u8fd9\u79cd\u80fd\u529b\u3002"};
    private static int guideX =0;
    private static int guideY =0;
    private static int[] offsetX =new int[]{-170,-190,-170,-190};
    private static int[] offsetY =new int[]{-60,-60,-80,-80};
    private static int animFrame =0;
    private static String[] comboNames =new String[]{"\u606d\u559c\u4e8c\u8fde\u6746","\u606d\u559c\u4e09\u8fde\u6746","\u606d\u559c\u56db\u8fde\u6746","\u606d\u559c\u591a\u6b21\u8fde\u6746"};
    static byte[] comboBuf = new byte[]{0,0,0,0};
    static int[] bonusStatus =new int[]{-1,-1,-1,-1,};
    private static int bonusIndex=0;
    private static  int bonusCounter=0;
    private static   int passDeltaX;
    private static int passDeltaY;
    private static  String[] bonusTexts =new String[]{"\u4f60\u53ef\u4ee5\u6309\u5de6\u53f3\u952e\u6765\u589e","\u51cf\u529b\u91cf\u69fd\uff0c\u6309\u4f4f\u5de6\u53f3","\u952e\u53ef\u4ee5\u8fde\u7eed\u589e\u52a0\uff0c\u6309","\u4e94\u952e\u51fb\u7403"};
    static byte hintLevel = 0;
   private static byte[] angleTable2 =new byte[]{64,63,61,57,52,45,37,29,20,10,0,-10,-20,-29,-37,-45,-52,-57,-61,-63,-64,-63,-61,
            -57,-52,-45,-37,-29,-20,-10,0,10,20,29,37,45,52,57,61,63};

    public static   int maxBalls=0;
    private static boolean selectEnabled=true;
    public static   int animStep2 =6;
    private static short[][] menuDefaults =new short[][]{{91,64},{28,44},{151,44}};
    private static int[][] lastPositions=new int[3][2];
    public static int[][] currentPos=new int[3][2];
    private static int[][] posStep =new int[3][2];
    static int actorType=0;
    private static int bounceCount;

    private static int newRoleId=0;

    private static boolean canRetry =false;

    private static long frameStart;

    private int savedState=-1;
    private int restoreState=-1;


    /**
     * Returns a non-negative random number, below bound when bound is positive.
     */
    private static   int randomBelow(int bound)
    {
        int v=random.nextInt();
        // Java's % keeps the sign of the dividend, so v lies between -(bound-1) and bound-1 before
        // it is folded to non-negative. When bound is 0 or less, v is not limited to any range.
        if(bound>0)
        {
            v%=bound;
        }
        if (v<0) {
            return -v;
        }
        return v;
    }
    /**
     *
     * @param ball ball number
     */
    public static final void recordPocketed(int ball) {
        // Only the first 15 calls are stored, and later ones are dropped. menuSelection serves as
        // the stored count, and a repeated ball number is stored again.
        if(menuSelection <15)
        {
            pocketedList[menuSelection]=ball;
            menuSelection++;
            // The whole list is rebuilt and printed on every stored call.
            String s="The balls which are pocketed are: ";
            for(int pocket=0;pocket< menuSelection;pocket++)
            {
                s+=" : "+ pocketedList[pocket];
            }
            System.out.println(s);
        }
    }

    private static String formatIndexToken(String str, int index)
    {

        int pos;
        // Only the first "%i" is replaced, and a string without it comes back unchanged. For
        // example, "Ball %i" with 3 gives "Ball 3". The token is two characters long, hence pos +
        // 2.
        if((pos=str.indexOf("%i"))<0) {
            return str;
        }
        return str.substring(0, pos) +String.valueOf(index)+ str.substring(pos + 2);
    }

    /**
     * Table-driven integer square root of |degrees|, scaled by 128 and carrying the sign of the input.
     */
    public static final int fixedSqrt(int degrees) {
        int absValue;
        int best=1;
        // A zero input returns 1 rather than 0, without the 128 scale.
        if ((absValue = Math.abs(degrees)) == 0)
        {
            return 1;
        }
        // Each branch shifts the input right by 2k bits and the table value left by k bits,
        // because sqrt(x) is about sqrt(x >> 2k) << k. These shifts only agree if playerChips[i]
        // holds about 16 times sqrt(i). Every index stays below 256, so the table needs 256
        // entries.
        if(absValue>=0x10000)
        {
            if(absValue>=0x1000000)
            {
                if(absValue>=0x10000000)
                {
                    if(absValue>=0x40000000)
                    {
                        if(absValue>=Integer.MAX_VALUE)
                        {
                            return 0x3ff;
                        }
                        best=playerChips[absValue>>24]<<8;
                    }else{
                        best=playerChips[absValue>>22]<<7;
                    }
                }else if (absValue>=0x4000000)
                {
                    best=playerChips[absValue>>20]<<6;
                }else
                {
                    best=playerChips[absValue>>18]<<5;
                }
            }else if(absValue>=0x100000)
            {
                if(absValue>=0x400000)
                {
                    best=playerChips[absValue>>16]<<4;
                }
                else
                {
                    best=playerChips[absValue>>14]<<3;
                }
            }
            else if(absValue>=0x40000)
            {
                best=playerChips[absValue>>12]<<2;
            }else
            {
                // Example: 65536 lands here at index 64. If playerChips[64] is 128, doubling gives
                // 256, the Newton step gives (256+1+256)/2 = 256, and the result is 256<<7 =
                // 32768.
                best=playerChips[absValue>>10]<<1;
            }
            int den =2;
            // one Newton step refines the table estimate
            best= (best+ den-1  +absValue/best)/den;
            // The rounded-up average can overshoot the root, so one decrement brings it back down.
            if(best*best>absValue)
            {
                best--;
            }
            // The root is returned scaled by 128, then given the sign of the input.
            best<<=7;
            if (degrees>0) {
                return best;
            } else {
                return -best;
            }
        }
        // Below 0x10000 there is no Newton step: the table value plus one is used, and only the
        // overshoot check trims it.
        if(absValue>=0x100) {
            if(absValue>=0x1000)
            {
                if(absValue>=0x4000)
                {
                    best=playerChips[absValue>>8]+1;
                }
                else
                {
                    best=(playerChips[absValue>>6]>>1)+1;
                }
            }else if(absValue>=0x400)
            {
                best=(playerChips[absValue>>4]>>2)+1;
            }else
            {
                best=(playerChips[absValue>>2]>>3)+1;
            }
            if (best*best>absValue)
            {
                best--;
            }
            best<<=7;
            if (degrees>0) {
                return best;
            } else {
                return -best;
            }
        }
        // Below 256 the table is read directly. Shifting right by 4 removes the factor of 16, so
        // 100 gives about 10 and returns 1280.
        best=playerChips[absValue]>>4<<7;
        if (degrees>0) {
            return best;
        } else {
            return -best;
        }
    }
    /**
     * Looks up a 256-step angle in the quarter-wave table, mirroring it into the other quadrants.
     */
    public static final int sinLookup(int deltaTicks)
    {
        int index;
        // Masking to 8 bits wraps any angle, negative ones included, into one turn of 256 steps.
        // 256 maps to 0 and -1 maps to 255.
        index=deltaTicks & 0xff;

       // The four quadrants read Camera.sineTable forward or backward with signs +, -, -, +. Only
       // indices 0 to 64 are read, so the table needs at least 65 entries.
       if(index<64)
       {
           return Camera.sineTable[64-index];
       }
       else if(index<128)
       {
           return -Camera.sineTable[index-64];
       }
       else if(index<192)
       {
           return -Camera.sineTable[192-index];
       }
       else {
           return Camera.sineTable[index-192];
        }

    }

    /**
     * Interpolates linearly between two table steps; the low 14 bits are the fraction.
     */
    private static int sinInterpolated(int deltaTicks)
    {
        // The low 14 bits are the fraction between steps, and bits 14 to 21 are the step. Because
        // sinLookup masks to 8 bits, index2+1 wraps from 255 to 0.
        int index1=deltaTicks&0x3FFF;
        int index2;
        int offset1=sinLookup(index2=(deltaTicks>>14)&0xFF);
        // The long product keeps a 14-bit fraction times the step difference from overflowing int.
        // A fraction of 8192, half of 16384, adds half the difference between the two steps. The
        // shift rounds a negative product toward minus infinity.
        return offset1+(int)((long)index1*(sinLookup(index2+1)-offset1)>>14);
    }


}
