package new_project;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;


public final class GameCanvas extends Canvas implements Runnable {
    static int currentState;
    private static int currentStep;
    private static int pendingState;
    static int pendingStep;
    static  int select=0;
    static int deferredState=0;
    private static int niceX;
    private static int niceSpeed;
    static boolean facingLeft = false;
    static  byte[] keyBuffer=new byte[4];
    static int wagerAmount;
    static int stakeAmount;
    private static Image niceImage;
    static  Image menuBackImage;
    static  Image okImage;
    static  Image noImage;
    static  Image titleImage;
    static  Image apImage;
    static  Image callImage;
    static  Image winImage;
    static  Image[] heroHeadImages=new Image[3];
    static  Image[] ballImages=new Image[19];
    static  Image tableImage;
    static  Image hitPointImage;
    private static Image comboEffectImage;

    static  Image comboBadgeImage;
    static  Image chipImage;
    static  Image comboBarImage;
    static  Image backgroundImage;
    static  Image shopBackImage;
    static  Image[] mapImages=new Image[7];
    private static Image cueImage;

    static  Image boardImage;
    static  Image cueStickImage;
    static  int phase;
    static  Image money1Image;
    static  Image money0Image;
    static  Image actorHeadImage;
    static  Image enemyHeadImage;
    static  Image shopkeeperHeadImage;
    static  Image enemy10Image;
    static  boolean isOver;
    static  Image[] tutorialImages=new Image[12];
    static  Image chalkImage;
    static  Image[] actorImages=new Image[10];
    static  Image modeImage;
    static  Image mode1Image;
    static  Image mode2Image;
    static  Image numImage;
    static  Image[] gameMenuImages=new Image[6];
    static  Image[] shopItemImages=new Image[8];
    static  Image enemyImage;
    static  Image[] powerImages=new Image[6];
    static  Image[] betMoneyImages=new Image[6];
    private static Image openImage;
    private static Image closeImage;
    static  Image modeSelectPointImage;
    static  Image[] dialogImages=new Image[2];
    static  Image[] menuImages=new Image[6];
    static  Image[] demoImages=new Image[3];
    static  Image[] demoFrameImages=new Image[6];
    private static Image musicImage;
    static  Image[] statImages=new Image[2];
    private static Image musicNoOffImage;
    static  Image[] triangleImages=new Image[2];
    private static Image logoImage;
    static  Image[] vsImages=new Image[4];
    static  Random random=new Random();
    static  boolean autoPlay=true;
    private static int hudPhase;
    /**
     * Lookup table for the integer square root.
     */
    static  int[] sqrtTable;
    private static  Ball firstBall=null;
    static  Ball cueBall;
    private static  Ball eightBall;
    static  Ball carriedBall;
    private static  Ball[] currentPair;
    private static  Ball scanBall;
    static  Ball cueStick;
    static  Ball hand;
    private static  Ball[] pocketBalls=new Ball[6];
    static  Ball[] balls=new Ball[16];
    private static int flagBits;
    private static int respotMask;
    private static boolean tableOpen;
    private static int[] ballMasks=new int[8];
    private static int[] foulStreak=new int[2];
    private static int ballMask;
    private static   int eventType;
    private static   int eventBall;
    private static   int otherBall;
    private static  int[] scriptStack=new int[8];
    private static  int collisionCount;
    private static  int searchStage;
    private static  int searchStep;
    private static  int[] aiParams;
    private static  int[][] shotGroups=new int[5][2];
    private static  boolean allowBankShots;
    private static  boolean allowDeepSearch;
    static  boolean aiHasPlayed=false;
    private static   int bestScore;
    private static   int bestTarget;
    private static   Object[][] shotCandidates=new Object[60][5];
    private static  int nodeCount;
    private static  int[] shotRanking=new int[24];
    private static  int shotCount;
    private static  boolean considerAll;
    private static  int retryStep;
    private static  int aiState;
    private static  int talkRow;
    static  String[] dialogLines;
    static  int textScrollLine;
    static  Graphics screenGraphics;
    private static  int currentBet;
    static  boolean inputBlocked;
    static  Player musicPlayer;
    static  int messagePage;
    static  String[] messagePages;
    static  int messageSpeaker;

    private static  int[] messageIds=new int[3];
    private static  int[] messageSpeakers=new int[3];
    private static  int messagesQueued =0 ;
    private static  int messagesShown =0;
    private static  int versusRuleMode;
    private static  int versusMatchType;
    private static  boolean[] ballRolling=new boolean[2];
    static  boolean hardStroke;
    private static  boolean cueBallPlaced;
    private static  boolean aiTurn;
    private static  byte playPhase;
    static  int matchType;
    static  int actionType;
    static  int ruleMode;
    private static  int lastSelection;
    static   String[] recordNames =new String[3];
    static int[][] recordScores =new int[3][3];
    private static  byte visitsLeft;
    static  boolean behindHeadString;
    private static  boolean armed;
    private static  boolean reracked;
    private static   byte activeBall;
    private static   byte frameOutcome;
    private static  boolean cueBallInHand;
    private static  boolean respotPending;
    private static  boolean shotConfirmed;
    static   boolean busy;
    static  int[] spinPoint =makeVector(0, 0);
    private static  boolean spinKeyLocked;
    static  int shotPower;
    private static  int powerGauge;

    private static  boolean powerRising=true;

    static   int[] aimVec=makeVector(0, 0);
    static   int cueDistance;
    static   int cueStickPhase;
    static   int cueTipX;
    static   int cueTipY;
    static   byte[] targetGroups = new byte[2];
    private static   int pendingEvent;
    private static  int followupEvent;

    static   int mouseX;
    static   int mouseY;
    static   int animTick2;
    static  int backgroundColor ;
    private static  Ball[][] collisionPairs=new Ball[75][2];
    static int pairCount;
    private static int pairCursor;
    private static  int lessonIndex;
    private static  int lessonStage;

    private static  int lessonTipStep;
    private static int lessonBall;
    private static boolean lessonAimOk;
    static  boolean confirmPending;
    static   int unlockedRoles =7;
    private static  int[] owners=new int[2];
    static   String[] playerNames=new String[2];
    static int activePlayer;
    static   boolean breakDone;
    private static  boolean ballAnimating;
    private static  boolean firstHitSeen;
    static   boolean canShoot;
    private static  boolean lagBallPlaced;
    private static   boolean pushOutAllowed;
    private static boolean pushOutOffered;
    private static  boolean pushOutShot;
    private static  boolean bounced;
    private static  boolean pendingBonus;
    private static   int cueStepSize =16384;
    static  int[][] bonusStats=new int[2][4];
    private static int firstHitBall;
    private static boolean bankPotted;
    private static boolean comboPotted;
    private static   int contactMask;
    private static   int cushionTouchMask;
    private static  int consecutiveCount;
    private static  int potCount;
    static  int[] playerCharacters=new int[2];
    private static  short[] snapshotPositions=new short[128];
    private static  int traceSteps;
    private static  int traceBudget;
    private static  int snapshotStep;
    private static  int snapshotCount;
    private static  int replayFrame;
    private static  int savedPairCount;
    private static  int[][] targetTable=new int[15][2];
    private static  int targetLimit;
    private static  int targetSlot;
    private static  int pullBackLimit;

    static boolean isIdle =true;
    private static boolean drawBall;
    static  int strokeHoldMs;
    private static  boolean closeRequested;
    static    boolean shotInPlay;
    static   boolean introDone;
    static  int tableOffsetX;
    static   int resultCode;
    static   int exitState;
    static   boolean ballDelivered;
    private static  int activeSeat;
    static   boolean ballInHand;
    private static boolean[] groupNoticePending= new boolean[2];
    static   int[] gameRecord=new int[6];
     private static  int moneySnapshot;
    private static  int[] stateStack=new int[10];
    private static  int stackTop;
    private static  boolean aiSearching;
    private static boolean keepRunning=true;
    private static boolean loopStarted;
    static   boolean musicOn;
    /**
     * volatile makes a write on one thread visible to the other without locking.
     */
    private volatile boolean painting;
    private static long timerDeadline =0L;
    /**
     * This is set when the class loads, so the first elapsed time is measured from class
     * initialization.
     */
    private static long lastFrameTime = System.currentTimeMillis();
    static  int frameTime ;
    static  int animStep;
    private static  int[] pocketedList = new int[15];
    private static  int pocketedCount = 0;
    static  byte streakCount;
    private static byte cursorPhase;
    static byte animIndex;
    private static  byte  menuExitTimer;



    private static boolean transitioning = false;
    static  boolean storyCompleted = false;

    private static int segmentCount;
    private static int tailSegmentCount;
    private static int headSegmentCount;
    private static int cornerPointCount;
    private static short[][] pocketPositions =new short[][] {{0,25,8,8} ,
            {0,25,64,8},
            {0,25,6,64},
            {0,25,66,64},
            {0,25,8,119},
            {0,25,63,119}};
    private static byte[][]pocketMouths =new byte[][]{{4,4,0,0},{-4,4,1,0},{5,0,2,0},{-5,0,3,0},{4,-4,4,0},{-4,-4,5,0}};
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

    private static byte[][] cushionPointFlags=new byte[][]{{0,0},{0,0},{2,0},{2,0},{0,0},{0,0},{2,0},{2,0},{0,0},{0,0},{2,0},{2,0},{0,0},{0,0},{2,0},{2,0},{0,0},{0,0},{2,0},{2,0},{0,0},{0,0},{2,0},{2,0},{3,0}};

    private static int shotBonusIndex;
    private static  String[] shotBonusTexts=new String[5];
    private static int lagCushionHits;
    private static int pottedMask;
    private static  int[] aiParamTable =new int[] {8192,16384,32768,13762,14417,8192,15400,0,3276800,442368,-1671168,16384,0,0,0,13107,16384,9830,10485,0,12615,1638400,3276800,589824,-1605632,16384,0,0,6553,16384,24576,12451,13107,6553,8192,1638400,819200,720896,-1523712,16384,0,0,0,16384,16384,10158,11796,3276,14745,1638400,819200,868352,-1720320,11468,0,0,0,13107,16384,10813,11796,0,0,1638400,3276800,966656,-1703936,8192,0,1,0,16384,16384,11141,13107,1638,12615,1638400,3276800,294912,-1605632,0,0,0,0,16384,16384,10321,11304,0,0,1638400,3276800,507904,-1638400,4915,0,1,0,16384,16384,10158,11141,1638,0,819200,3276800,950272,-1523712,3276,1,1,0,16384,16384,10158,11141,0,1638,1638400,3276800,901120,-1523712,0,1,1};
    private  static  int skippedMask =0;
    private static int chosenShot;
    private static int searchPhase;
    private static byte aiAttempt;
    public static int formatApplied;
    private static int[] barMaxWidths = new int[]{126, 111, 111};
    private static int latchedKey;
    private static int[] bestScores = new int[2];
    private static String[] nameList=new String[]{"\u8d75\u5929\u884c","\u59ec\u7ea2\u6cea","\u4e0a\u5b98\u71d5"};
    private static int powerCap =0;
    private static int powerStep=0;
    private boolean cancelPending=false;
    private static int calcResult;

    static int musicIndex =0;
    public static  int shopCursor =0;
    public static int gameLevel =0;


    static boolean leavingShop = false;

    static   int[] barFlags=new int[]{0,0,0,0,0,0,0};
    private static  int[] itemEffects=new int[]{12288, 20480, 1, 2, 15, 16, 1};
    private static   boolean hintOn = false;
    private static   int aimStep =4096;
    private static boolean hintShown =false;
    private int lastInput=0;
    private static  int chosenRuleMode;

    private static int ruleTalkRow;
    private static int[] startPosition =makeVector(0, 0);
    private static boolean finished2;
    private static int finishCount;
    static byte[][] mapPoints = new byte[][]{{0,0},{1,-1},{2,0},{3,0},{4,0},{5,0},{6,0},{7,0},{8,0}};

    private Camera dialogView =new Camera();
    private static  String[] tipTexts =new String[]{"\u8fd9\u91cc\u663e\u793a\u7684\u662f\u4f60|\u7684\u94f6\u4e24\u603b\u6570\uff0c\u6bcf|\u6b21\u6218\u80dc\u5bf9\u624b\u90fd\u4f1a\u83b7\u5f97|\u5f88\u591a\u94f6\u4e24\uff0c\u8fd9\u662f|\u4e00\u4e2a\u81f4\u5bcc\u7684\u79d8\u5bc6",
            "\u5f53\u4f60\u8fbe\u5230\u7279\u5b9a\u6761|\u4ef6\u8fdb\u7403\u65f6\u4f1a\u5f97\u5230|\u4e00\u679a\u79f0\u53f7\u52cb\u7ae0\u3002",
            "\u8fd9\u91cc\u663e\u793a\u7684\u662f\u4f60|\u7684\u6280\u80fd\u7b49\u7ea7\uff0c\u5982|\u679c\u4f60\u6709\u5145\u8db3\u7684\u94f6|\u4e24\u53ef\u4ee5\u5728\u5546\u5e97\u91cc|\u8d2d\u4e70\u5404\u79cd\u5f3a\u529b\u6280|\u80fd\u3002",
            "\u8fd9\u91cc\u663e\u793a\u7684\u662f\u4f60|\u5e94\u8be5\u51fb\u6253\u7684\u7403\u8272|\uff0c\u5343\u4e07\u4e0d\u8981\u8bef\u6253|\u4e86\u522b\u4eba\u7684\u7403\u5466\u3002",
            "\u6309\u96f6\u952e\u663e\u793a\uff0c\u60f3|\u8981\u6253\u51fa\u7279\u6548\u7684\u7403|\u5c31\u5f97\u8c03\u6574\u8fd9\u91cc\u7684|\u51fb\u7403\u70b9\u4e86\uff0c\u8fd9\u662f|\u9ad8\u624b\u624d\u80fd\u638c\u63e1\u7684|\u6280\u5de7\u3002",
            "\u8fd9\u91cc\u663e\u793a\u7684\u662f\u4f60|\u7684\u529b\u91cf\u5f3a\u5f31\uff0c\u5347|\u7ea7\u529b\u91cf\u6280\u80fd\u540e\u53ef|\u4ee5\u6253\u51fa\u66f4\u52a0\u5f3a\u6709|\u529b\u7684\u7403\u3002",
            "\u770b\u4e0d\u6e05\u67d0\u4e2a\u533a\u57df|\uff1f\u70b9\u51fb\u8fd9\u91cc\u8bd5\u8bd5|\uff0c\u4f46\u662f\u4f60\u5f97\u5148\u62e5|\u6709\u8fd9\u79cd\u80fd\u529b\u3002"};
    private static int guideScrollY =0;
    private static int guideScrollTick =0;
    private static int[] offsetX =new int[]{-170,-190,-170,-190};
    private static int[] offsetY =new int[]{-60,-60,-80,-80};
    private static int animFrame =0;
    private static String[] comboNames =new String[]{"\u606d\u559c\u4e8c\u8fde\u6746","\u606d\u559c\u4e09\u8fde\u6746","\u606d\u559c\u56db\u8fde\u6746","\u606d\u559c\u591a\u6b21\u8fde\u6746"};
    static byte[] comboBuf = new byte[]{0,0,0,0};
    static int[] bonusStatus =new int[]{-1,-1,-1,-1,};
    private static int badgeX=0;
    private static  int badgeY=0;
    private static   int passDeltaX;
    private static int passDeltaY;
    private static  String[] powerTipTexts =new String[]{"\u4f60\u53ef\u4ee5\u6309\u5de6\u53f3\u952e\u6765\u589e","\u51cf\u529b\u91cf\u69fd\uff0c\u6309\u4f4f\u5de6\u53f3","\u952e\u53ef\u4ee5\u8fde\u7eed\u589e\u52a0\uff0c\u6309","\u4e94\u952e\u51fb\u7403"};
    static byte hintLevel = 0;
   private static byte[] cosTable =new byte[]{64,63,61,57,52,45,37,29,20,10,0,-10,-20,-29,-37,-45,-52,-57,-61,-63,-64,-63,-61,
            -57,-52,-45,-37,-29,-20,-10,0,10,20,29,37,45,52,57,61,63};

    public static   int versusSlide=0;
    private static boolean selectEnabled=true;
    public static   int carouselStep =6;
    private static short[][] menuDefaults =new short[][]{{91,64},{28,44},{151,44}};
    private static int[][] lastPositions=new int[3][2];
    public static int[][] currentPos=new int[3][2];
    private static int[][] posStep =new int[3][2];
    static int actorType=0;
    private static int unlockedSnapshot;

    private static int newRoleId=0;

    private static boolean headOnLeft =false;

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
        // Only the first 15 calls are stored, and later ones are dropped. pocketedCount serves as
        // the stored count, and a repeated ball number is stored again.
        if(pocketedCount <15)
        {
            pocketedList[pocketedCount]=ball;
            pocketedCount++;
            // The whole list is rebuilt and printed on every stored call.
            String s="The balls which are pocketed are: ";
            for(int pocket=0;pocket< pocketedCount;pocket++)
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
     * Table-driven integer square root of |value|, scaled by 128 and carrying the sign of the input.
     */
    public static final int fixedSqrt(int value) {
        int absValue;
        int best=1;
        // A zero input returns 1 rather than 0, without the 128 scale.
        if ((absValue = Math.abs(value)) == 0)
        {
            return 1;
        }
        // Each branch shifts the input right by 2k bits and the table value left by k bits,
        // because sqrt(x) is about sqrt(x >> 2k) << k. These shifts only agree if sqrtTable[i]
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
                        best=sqrtTable[absValue>>24]<<8;
                    }else{
                        best=sqrtTable[absValue>>22]<<7;
                    }
                }else if (absValue>=0x4000000)
                {
                    best=sqrtTable[absValue>>20]<<6;
                }else
                {
                    best=sqrtTable[absValue>>18]<<5;
                }
            }else if(absValue>=0x100000)
            {
                if(absValue>=0x400000)
                {
                    best=sqrtTable[absValue>>16]<<4;
                }
                else
                {
                    best=sqrtTable[absValue>>14]<<3;
                }
            }
            else if(absValue>=0x40000)
            {
                best=sqrtTable[absValue>>12]<<2;
            }else
            {
                // Example: 65536 lands here at index 64. If sqrtTable[64] is 128, doubling gives
                // 256, the Newton step gives (256+1+256)/2 = 256, and the result is 256<<7 =
                // 32768.
                best=sqrtTable[absValue>>10]<<1;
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
            if (value>0) {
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
                    best=sqrtTable[absValue>>8]+1;
                }
                else
                {
                    best=(sqrtTable[absValue>>6]>>1)+1;
                }
            }else if(absValue>=0x400)
            {
                best=(sqrtTable[absValue>>4]>>2)+1;
            }else
            {
                best=(sqrtTable[absValue>>2]>>3)+1;
            }
            if (best*best>absValue)
            {
                best--;
            }
            best<<=7;
            if (value>0) {
                return best;
            } else {
                return -best;
            }
        }
        // Below 256 the table is read directly. Shifting right by 4 removes the factor of 16, so
        // 100 gives about 10 and returns 1280.
        best=sqrtTable[absValue]>>4<<7;
        if (value>0) {
            return best;
        } else {
            return -best;
        }
    }
    /**
     * Cosine of a 256-step angle from the quarter-wave sine table, mirroring it into the other quadrants.
     */
    public static final int cosLookup(int angle)
    {
        int index;
        // Masking to 8 bits wraps any angle, negative ones included, into one turn of 256 steps.
        // 256 maps to 0 and -1 maps to 255.
        index=angle & 0xff;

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
    private static int cosInterpolated(int angle)
    {
        // The low 14 bits are the fraction between steps, and bits 14 to 21 are the step. Because
        // cosLookup masks to 8 bits, index2+1 wraps from 255 to 0.
        int index1=angle&0x3FFF;
        int index2;
        int offset1=cosLookup(index2=(angle>>14)&0xFF);
        // The long product keeps a 14-bit fraction times the step difference from overflowing int.
        // A fraction of 8192, half of 16384, adds half the difference between the two steps. The
        // shift rounds a negative product toward minus infinity.
        return offset1+(int)((long)index1*(cosLookup(index2+1)-offset1)>>14);
    }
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
        int cos = cosInterpolated(angle);
        int sin = cosInterpolated(1048576 - angle);
        // x is kept because vec[0] is overwritten before vec[1] is computed.
        int x = vec[0];
        vec[0] = (int)(((long)x * (long)cos) >> 14) - (int)(((long)vec[1] * (long)sin) >> 14);
        vec[1] = (int)(((long)x * (long)sin) >> 14) + (int)(((long)vec[1] * (long)cos) >> 14);
    }

    // Builds the six pockets and the table's cushion segments and corner points.
    public static final void initRackTable() {
        Ball last = null;
        int[] prevPos = null;
        // Entries 0-5 are pockets from pocketPositions and pocketMouths; entries 6-30 come from
        // cushionPoints and cushionPointFlags, which therefore need at least 25 rows.
        for (int i = 0; i < 31; i++) {
            short[] d1;
            byte[] d2;
            if (i < 6) {
                d1 = pocketPositions[i];
                d2 = pocketMouths[i];
            } else {
                d1 = cushionPoints[i - 6];
                d2 = cushionPointFlags[i - 6];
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
                    if (segmentCount++ % 4 == 0) {
                        Ball.cushions[18 + tailSegmentCount++] = ball;
                    } else {
                        Ball.cushions[headSegmentCount++] = ball;
                    }
                    // velocity becomes the unit direction of the segment and normal its
                    // perpendicular.
                    copyInto(ball.velocity, ball.cornerMax);
                    subtractVector(ball.velocity, prevPos);
                    normalizeVector(ball.velocity);
                    copyInto(ball.normal, ball.velocity);
                    perpendicularVector(ball.normal);
                }
                // With bit 2 of d2[0] clear a corner point is added; with bit 1 set the chain
                // ends, so the next point starts no segment.
                if ((d2[0] & 2) == 0) {
                    ball = new Ball(16, null);
                    ball.setPosition(px << 14, -py << 14);
                    Ball.cornerPoints[cornerPointCount++] = ball;
                }
                if ((d2[0] & 1) != 0) {
                    prevPos = null;
                } else {
                    prevPos = makeVector(px << 14, -py << 14);
                }
                ball.index = seq;
            }
            ball.sprite = null;
            ball.index = seq;
            ball.update();
            // Each build starts a new list at firstBall linked through nextBall, so a list from an
            // earlier initRackTable or initBallTable call is no longer reachable from firstBall.
            if (last == null) {
                firstBall = ball;
                last = ball;
                ball.nextBall = null;
            } else {
                last.nextBall = ball;
                ball.nextBall = null;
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
            Animation animation = new Animation(ballGroup(seq), 3, seq + 3);
            animation.animation = 0;
            Ball ball = new Ball(1, null);
            ball.setPosition(px << 14, -py << 14);
            setVector(ball.cornerMin, px << 14, -py << 14);
            balls[seq] = ball;
            ball.sprite = animation;
            ball.index = seq;
            ball.update();
            if(last == null) {
                firstBall = ball;
                last = ball;
                ball.nextBall = null;
            }
            else {
                last.nextBall = ball;
                ball.nextBall = null;
                last = ball;
            }
            // Ball number 0 is the cue ball and number 8 is kept in eightBall.
            switch(seq) {
                case 0:
                cueBall = ball;
                break;
                case 8:
                eightBall = ball;
                break;
                default:
                break;
            }
        }
    }

    private static void setupRack(int levelIn) {
        // Everything in the list is taken off first, so only balls named in the chosen layout
        // return to the table. balls[seq] must already exist from initBallTable.
        for(Ball ball = firstBall; ball != null; ball = ball.nextBall) {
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
            ball.sprite = new Animation(ballGroup(seq), 3, seq + 3);
            ball.setPosition(px << 14, -py << 14);
            setVector(ball.cornerMin, px << 14, -py << 14);
            ball.potted = false;
            ball.update();
        }
    }

    private static void updateGame() {
        int t2 = activePlayer;
        visitsLeft--;
        if((flagBits & 1) == 0 && canShoot) {
            boolean flag = false;
            for(int i = 15; i >= 0; i--) {
                Ball ball;
                // A ball counts as off the table once its position, padded by 36864 (2.25 units)
                // on each side, leaves x 147456..1064960 or -y 147456..1933312, that is 9..65 and
                // 9..118 in whole 14-bit units. Setting its respotMask bit below keeps it from being
                // counted again.
                if((respotMask >> i & 1) == 0 && balls[i].target == null && ((ball = balls[i]).x + 36864 < 147456
                        || ball.x - 36864 > 1064960 || -ball.y + 36864 < 147456 || -ball.y - 36864 > 1933312)) {
                    if(i == 0) {
                        cueBallInHand = true;
                        cueBallPlaced = false;
                        if((flagBits & 0x1000) != 0) {
                            continue;
                        }
                    }
                    respotMask |= 1 << i;
                    flag = respotPending = true;
                }
            }

            if(flag) {
                flagBits |= 0x4202;
                pendingEvent = 31;
            }
        }
        if((flagBits & 0x4000) != 0 && ruleMode == 2) {
            cueBallInHand = true;
            cueBallPlaced = false;
            // Three qualifying calls in a row for the same player raise events 32 and 38; any
            // other call resets that player's count.
            if(++foulStreak[t2] == 3) {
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
            foulStreak[t2] = 0;
        }
        if((flagBits & 0x10000) != 0) {
            armed = false;
        }
        if((flagBits & 8) != 0) {
            frameOutcome = 2;
        }
        if((flagBits & 0x10) != 0) {
            frameOutcome = 3;
        }
        if((flagBits & 0x20) != 0) {
            frameOutcome = 1;
        }
        if((flagBits & 1) != 0 || (!breakDone && (flagBits & 0x10000) != 0)) {
            breakDone = false;
            if(ruleMode == 1) {
                behindHeadString = true;
            }
            cueBallInHand = true;
            cueBallPlaced = false;
            reracked = true;
            // setupRack and the setup calls move the cue ball, so its position is pushed on
            // Ball.vectorStack and restored afterwards; Ball.vectorTop must be popped again on this
            // path.
            int arr[] = Ball.vectorStack[++Ball.vectorTop];
            arr[0] = cueBall.x;
            arr[1] = cueBall.y;
            if(ruleMode == 0) {
                System.out.println("b_init ball  0");
                setupRack(0);
                setupMasks();
            } else
            if(ruleMode == 1) {
                setupRack(0);
                System.out.println("b_init ball  1");
                setupBallsAndMasks();
            } else
            if(ruleMode == 2) {
                setupRack(1);
                System.out.println("b_init ball 2");
                setupMasks();
            }
            shakeBalls();
            randomizeBallAnimations();
            cueBall.setPosition(arr[0], arr[1]);
            Ball.vectorTop--;
        }
        if((flagBits & 0x40) != 0 || (flagBits & 0x4000) != 0) {
            if(ruleMode == 1) {
                behindHeadString = true;
            }
            cueBallInHand = true;
            cueBallPlaced = false;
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
            assignGroups(t0, t1);
        }
        if(canShoot && breakDone && (ruleMode == 0 || ruleMode == 1)) {
            boolean t0 = true;
            boolean t1 = true;
            for(Ball ball1 = firstBall; ball1 != null; ball1 = ball1.nextBall) {
                if(ball1.type == 1 && !ball1.potted) {
                    // ballMasks holds four ints per player, starting at player << 2; slot 0 is
                    // tested here and slot 1 is set alongside it.
                    if((ballMasks[activePlayer << 2] & (1 << ball1.index)) != 0) {
                        t0 = false;
                    }
                    if((ballMasks[(1 - activePlayer) << 2] & (1 << ball1.index)) != 0) {
                        t1 = false;
                    }
                }
            }

            // No ball from the player's mask group is left on the table, so that player moves to
            // the 8 ball: 256 is 1 << 8.
            if(t0 && (flagBits & 8) == 0 && (flagBits & 0x10) == 0) {
                ballRolling[activePlayer] = true;
                ballMasks[(activePlayer << 2) + 1] = 256;
                ballMasks[activePlayer << 2] = 256;
                targetGroups[activePlayer] = 8;
            }
            if(t1 && (flagBits & 0x10) == 0 && (flagBits & 8) == 0) {
                ballRolling[1 - activePlayer] = true;
                ballMasks[((1 - activePlayer) << 2) + 1] = 256;
                ballMasks[(1 - activePlayer) << 2] = 256;
                targetGroups[1 - activePlayer] = 8;
            }
        }
        // visitsLeft counts down once per call at the top; the side only switches when it reaches
        // 0, so setting 2 lets one more turn-passing call go by before the next switch.
        if((flagBits & 2) != 0) {
            consecutiveCount = 0;
            if(visitsLeft <= 0) {
                switchPlayer();
                if(ruleMode == 1 && canShoot && (flagBits & 0x40000) != 0) {
                    visitsLeft = 2;
                } else {
                    visitsLeft = 1;
                }
            }
        } else {
            consecutiveCount++;
            if(visitsLeft <= 0) {
                visitsLeft = 1;
            }
        }
        if((flagBits & 0x800) != 0) {
            canShoot = false;
        } else {
            canShoot = true;
        }
        if((flagBits & 0x20000) != 0 && ruleMode == 2) {
            ballInHand = true;
            byte previous = activeBall;
            byte lowest = 15;
            // Lowest-numbered ball still on the table after the cue ball.
            for(Ball ball2 = cueBall.nextBall; ball2 != null && ball2.index <= 15; ball2 = ball2.nextBall) {
                if(ball2.index <= lowest && !ball2.finished) {
                    lowest = (byte)ball2.index;
                }
            }

            activeBall = lowest;
            targetGroups[activePlayer] = activeBall;
            targetGroups[1 - activePlayer] = activeBall;
            if(breakDone) {
                // activeBall 1 forces the masks to be written even when unchanged.
                if(previous != activeBall || activeBall == 1) {
                    ballMasks[(activePlayer << 2) + 1] = 1 << activeBall;
                    ballMasks[((1 - activePlayer) << 2) + 1] = 1 << activeBall;
                }
            } else
            if(previous != activeBall || activeBall == 1) {
                ballMasks[(activePlayer << 2) + 1] = 1 << activeBall;
                ballMasks[((1 - activePlayer) << 2) + 1] = 1 << activeBall;
            }
        }
        // bonusStats[0] keeps bonus counts and bonusStats[1] bonus points. potCount 3 adds 2
        // and 1000; consecutiveCount 2 adds 2 and 200, while longer runs add 1 and 100 each.
        if(owners[t2] == -1 && (ruleMode == 2 || (flagBits & 0x2000) != 0) && (flagBits & 2) == 0 && potCount > 0 && breakDone && (flagBits & 0x10) == 0 && playPhase != 1 && playPhase != 21) {
            int bonusTotal = 0;
            shotBonusIndex = -1;
            int num = 0;
            if(potCount > 1) {
                bonusStats[0][3] += potCount - 1;
                bonusStats[1][3] += (potCount - 1) * 500;
                bonusTotal = 0 + (potCount - 1);
                num++;
                // shotBonusTexts is filled in order with num counting entries, so at most four are
                // written; shotBonusIndex becomes 0 only when some bonus was earned.
                shotBonusTexts[0] = new StringBuffer().append(Camera.texts[7][89]).append(" X").append(potCount).toString();
            }
            if(consecutiveCount > 1) {
                if(consecutiveCount == 2) {
                    bonusStats[0][2] += 2;
                    bonusStats[1][2] += 200;
                } else {
                    bonusStats[0][2]++;
                    bonusStats[1][2] += 100;
                }
                bonusTotal += consecutiveCount - 1;
                shotBonusTexts[num++] = new StringBuffer().append(Camera.texts[7][88]).append(" x").append(consecutiveCount).toString();
            }
            if(bankPotted) {
                bonusStats[0][0]++;
                bonusStats[1][0] += 100;
                bonusTotal++;
                shotBonusTexts[num++] = new StringBuffer().append(Camera.texts[7][86]).append("!").toString();
            }
            if(comboPotted) {
                bonusStats[0][1]++;
                bonusStats[1][1] += 200;
                bonusTotal += 2;
                shotBonusTexts[num] = new StringBuffer().append(Camera.texts[7][87]).append("!").toString();
            }
            switch(bonusTotal) {
                case 0:
                break;
                default:
                shotBonusIndex = 0;
                break;
            }
        }
        resetCollisionFlags();
        if((flagBits & 0x8000) == 0 && (flagBits & 1) == 0 && (breakDone || (flagBits & 0x40000) == 0)) {
            if(!breakDone && canShoot && ruleMode == 2) {
                pushOutAllowed = true;
            }
            if(!breakDone && canShoot && ruleMode == 1) {
                pendingBonus = true;
            }
            breakDone = true;
            if(ruleMode == 0 || ruleMode == 2) {
                behindHeadString = false;
            }
            if(pushOutShot && ruleMode == 2) {
                pushOutShot = false;
                pushOutAllowed = false;
                if((flagBits & 0x40) != 0) {
                    pushOutOffered = false;
                } else {
                    pushOutOffered = true;
                }
            }
        } else {
            breakDone = false;
            if(ruleMode == 1) {
                behindHeadString = true;
            }
            cueBallInHand = true;
            cueBallPlaced = false;
        }
        // Events are enqueued last so they follow every state change above, pendingEvent before
        // followupEvent.
        if((flagBits & 0x200) != 0) {
            pushEvent(pendingEvent, 0);
        }
        if((flagBits & 0x400) != 0) {
            pushEvent(followupEvent, 0);
        }
    }

    private static int countVisibleBalls() {
        int i = 0;
        // j runs to 16 to read bit 16 of ballMask, and the j < 16 test keeps balls[j] in range. In
        // mode 1 a ball counts when its world y is at or below that of pocketBalls[2].
        for(int j = 0; j <= 16; j++) {
            if((ballMask >> j & 1) != 0 && ruleMode != 1) {
                i++;
            } else
            if(j < 16 && ruleMode == 1 && balls[j].y <= pocketBalls[2].y) {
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
        if(ruleMode != 1) {
            flagBits |= 0x400;
            followupEvent = 37;
            flagBits |= 2;
        }
        setRuleState(-1);
    }

    private static void checkCueLock() {
        if(ruleMode == 1 && armed) {
            // Dropping a pending 2 to 1 lets the side switch happen on the next updateGame.
            // 0x50242 sets 0x2 (pass the turn), 0x40, 0x200 (enqueue pendingEvent), 0x10000 (clear
            // armed) and 0x40000.
            if(visitsLeft == 2) {
                visitsLeft--;
            }
            flagBits |= 0x50242;
            pendingEvent = 31;
        }
    }

	// Runs one step of state flags: phase 1 reacts to input (a null currentPair ends the state), phase 0 resets its variables.
	private static void stepRules(int state, int phase) {
		switch (state) {
			case 0:
				if (phase == 1) {
					// playPhase values other than 1, 2 and 21 leave the state unchanged.
					switch (playPhase) {
						case 1:
							setRuleState(22);
							return;
						case 2:
							switch (ruleMode) {
								case 0:
								case 1:
									if (!breakDone) {
										setRuleState(1);
										return;
									}
									if (tableOpen) {
										setRuleState(6);
										return;
									}
									setRuleState(11);
									return;
								case 2:
									setRuleState(23);
									return;
								default:
									setRuleState(22);
									return;
							}
						case 21:
							setRuleState(21);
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
					if (ruleMode == 1 && armed) {
						if (visitsLeft == 2) {
							// visitsLeft drops from 2 to 1 only; other values are left as they
							// are.
							visitsLeft--;
						}
						flagBits |= 0x50602;
						pendingEvent = 31;
						followupEvent = 35;
					}
					if (currentPair == null) {
						int remaining = countVisibleBalls();
						// The end-of-state threshold depends on the mode: fewer than 2 visible
						// balls in ruleMode 1, fewer than 4 otherwise.
						if (ruleMode == 1) {
							if (remaining < 2) {
								// A contact already seen chooses bit 1; without one, bit 0x8000 is set
								// instead.
								if (firstHitSeen)
									flagBits |= 1;
								else
									flagBits |= 0x8000;
								flagBits |= 0x40600;
								pendingEvent = 29;
								followupEvent = 35;
								if (visitsLeft == 2) {
									visitsLeft--;
								}
							}
						} else if (remaining < 4) {
							if (firstHitSeen)
								flagBits |= 1;
							else
								flagBits |= 0x8000;
							flagBits |= 0x600;
							pendingEvent = 29;
							followupEvent = 35;
						}
						flagBits |= 2;
						setRuleState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						if (ruleMode == 1) {
							// In ruleMode 1 the mask fills from bit 0 upward, one bit per
							// event, so three events give 0b111 = 7 whichever eventBall was hit;
							// other modes set the bit for eventBall itself.
							ballMask = (ballMask << 1) | 1;
						} else {
							ballMask |= (1 << eventBall);
						}
					}
					if (eventType == 2) {
						if (eventBall == 0) {
							if (visitsLeft == 2) {
								visitsLeft--;
							}
							setRuleState(3);
							return;
						}
						if ((ruleMode != 2) && (eventBall == 8)) {
							startShot();
							return;
						}
						// Sets the low 20 bits at once, so any later test of an eventBall bit below
						// 20 succeeds, and the bit count in state 24 sees 17.
						ballMask |= 0xfffff;
						setRuleState(2);
						return;
					}
					if (eventType == 128) {
						if (visitsLeft == 2) {
							visitsLeft--;
						}
						setRuleState(4);
						return;
					}
					if (eventType == 1) {
						if (ruleMode == 2) {
							if (!firstHitSeen) {
								firstHitSeen = true;
								firstHitBall = eventBall;
								// eventBall 0 is replaced by otherBall, so firstHitBall is never 0
								// unless otherBall is 0.
								if (firstHitBall == 0) {
									firstHitBall = otherBall;
								}
								// ballAnimating is true only when the chosen index equals
								// activeBall.
								ballAnimating = (firstHitBall == activeBall);
							}
						} else {
							firstHitSeen = true;
						}
					}
				}
				if (phase == 0) {
					flagBits |= 0x2000;
					firstHitSeen = false;
					ballMask = 0;
				}
				return;
			case 2:
				if (phase == 1) {
					if (currentPair == null) {
						if ((countVisibleBalls() < 4) && (ruleMode != 1)) {
							flagBits |= 0x603;
							pendingEvent = 29;
							followupEvent = 35;
						} else if (ruleMode == 2) {
							flagBits |= 0x20000;
						}
						setRuleState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						if (ruleMode == 1) {
							ballMask = (ballMask << 1) | 1;
						} else {
							ballMask |= (1 << eventBall);
						}
					}
					if (eventType == 2) {
						if (eventBall == 0) {
							if (visitsLeft == 2) {
								visitsLeft--;
							}
							setRuleState(3);
							return;
						}
						if ((ruleMode != 2) && (eventBall == 8)) {
							startShot();
							return;
						}
						ballMask |= 0xfffff;
					}
				}
				return;
			case 3:
				if (phase == 1) {
					if (currentPair == null) {
						int remaining = countVisibleBalls();
						if (ruleMode == 1) {
							if (remaining < 2) {
								flagBits |= 0x40643;
								pendingEvent = 29;
								followupEvent = 35;
							} else {
								flagBits |= 0x42;
							}
						} else if (remaining < 4) {
							pendingEvent = 29;
							followupEvent = 35;
							flagBits |= 0x643;
						} else {
							flagBits |= 0x42;
						}
						setRuleState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						if (ruleMode == 1) {
							ballMask = (ballMask << 1) | 1;
						} else {
							ballMask |= (1 << eventBall);
						}
					}
					if (eventType == 2) {
						if (eventBall == 8) {
							startShot();
							return;
						}
						if (eventBall != 0) {
							ballMask |= 0xfffff;
						}
					}
				}
				return;
			case 4:
				if (phase == 1) {
					if (currentPair == null) {
						flagBits |= 0x1643;
						pendingEvent = 28;
						followupEvent = 33;
						setRuleState(-1);
						return;
					}
					if ((eventType == 2) && (eventBall == 8)) {
						startShot();
					}
				}
				return;
			case 6:
				if (phase == 1) {
					checkCueLock();
					if (currentPair == null) {
						if (ruleMode == 1 && (flagBits & 0x40000) != 0) {
							flagBits |= 0x44000;
						}
						if ((ballMask == 0) && (visitsLeft == 1)) {
							flagBits |= 0x44200;
							pendingEvent = 31;
						}
						flagBits |= 2;
						setRuleState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						ballMask |= (1 << eventBall);
					}
					if (eventType == 2) {
						if (eventBall == 0) {
							if (visitsLeft == 2) {
								visitsLeft--;
							}
							setRuleState(8);
							return;
						}
						if (eventBall == 8) {
							flagBits |= 0x10;
							setRuleState(-1);
							return;
						}
						if (ruleMode == 0) {
							// Bits 9 through 15 of 0xfe00, so this fires for eventBall 9 to 15.
							if (((1 << eventBall) & 0xfe00) != 0) {
								flagBits |= 0x100;
							}
						} else if (((1 << eventBall) & 0xfe00) != 0) {
							flagBits |= 0x100;
						}
						flagBits |= 0x80;
						setRuleState(7);
						return;
					}
					if ((eventType == 128) && (eventBall == 0)) {
						if (visitsLeft == 2) {
							visitsLeft--;
						}
						setRuleState(9);
						return;
					}
					if (eventType == 1) {
						// Covers eventBall 0 while otherBall is 8 and eventBall 8 while otherBall
						// is 0; any other contact records firstHitBall instead.
						if (((eventBall == 0) && (otherBall == 8))
								|| ((eventBall == 8) && (otherBall == 0))) {
							if (!firstHitSeen) {
								firstHitSeen = true;
								if ((ruleMode == 0) || (ruleMode == 1)) {
									ballAnimating = true;
									flagBits |= 0x4000;
									setRuleState(7);
									return;
								}
							}
						} else {
							if (!firstHitSeen) {
								ballMask = 0;
								firstHitSeen = true;
								firstHitBall = eventBall;
								if (firstHitBall == 0)
									firstHitBall = otherBall;
							}
						}
					}
				}
				if (phase == 0) {
					ballMask = 0;
					flagBits |= 0x2000;
					firstHitSeen = false;
					// Each player owns a block of four ints, so index 0 or 4; with eight entries
					// only players 0 and 1 fit. 65278 is 0xfefe, which leaves bits 0 and 8 clear.
					ballMasks[activePlayer << 2] = 65278;
				}
				return;
			case 7:
				if (phase == 1) {
					checkCueLock();
					if (currentPair == null) {
						if ((ballAnimating) && (visitsLeft == 1)) {
							flagBits &= ~0x80;
							flagBits |= 0x44202;
							pendingEvent = 31;
						}
						setRuleState(-1);
						return;
					}
					if (eventType == 2) {
						if (eventBall == 0) {
							flagBits &= ~0x80;
							flagBits |= 2;
							if (visitsLeft == 2) {
								visitsLeft--;
							}
							setRuleState(8);
							return;
						}
						if (eventBall == 8) {
							flagBits |= 0x10;
							setRuleState(-1);
						}
					}
				}
				return;
			case 8:
				if (phase == 1) {
					if (currentPair == null) {
						flagBits |= 0x40042;
						setRuleState(-1);
						return;
					}
					if ((eventType == 2) && (eventBall == 8)) {
						flagBits |= 0x10;
						setRuleState(-1);
					}
				}
				return;
			case 9:
				if (phase == 1) {
					if (currentPair == null) {
						flagBits |= 0x41642;
						pendingEvent = 28;
						followupEvent = 33;
						setRuleState(-1);
						return;
					}
					if ((eventType == 2) && (eventBall == 8)) {
						flagBits |= 0x10;
						setRuleState(-1);
					}
				}
				return;
			case 11:
				if (phase == 1) {
					checkCueLock();
					if (currentPair == null) {
						if (ruleMode == 1 && (flagBits & 0x40000) != 0) {
							flagBits |= 0x44000;
						}
						// Because && binds tighter than ||, this reads as visitsLeft 1 and either
						// no contact seen yet or both ballMask and pottedMask still zero.
						if (visitsLeft == 1 && (!firstHitSeen || ballMask == 0 && pottedMask == 0)) {
							flagBits |= 0x44200;
							pendingEvent = 31;
						}
						flagBits |= 2;
						setRuleState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						ballMask |= (1 << eventBall);
					}
					if (eventType == 2) {
						// pottedMask serves as a bit set of the eventBall values potted in this
						// state; phase 0 clears it.
						pottedMask |= (1 << eventBall);
						if (eventBall == 0) {
							if (visitsLeft == 2) {
								visitsLeft--;
							}
							setRuleState(14);
							return;
						}
						if (eventBall == 8) {
							setRuleState(13);
							return;
						}
						if ((ballMasks[activePlayer << 2] & (1 << eventBall)) != 0) {
							flagBits |= 0x2000;
							setRuleState(12);
							return;
						}
						setRuleState(17);
						return;
					}
					if ((eventType == 128) && (eventBall == 0)) {
						if (visitsLeft == 2) {
							visitsLeft--;
						}
						setRuleState(15);
						return;
					}
					if (eventType == 1 && !firstHitSeen) {
						ballMask = 0;
						firstHitSeen = true;
						firstHitBall = eventBall;
						if (firstHitBall == 0)
							firstHitBall = otherBall;
						// The second int of the player's block is read as a bit set; ballAnimating
						// becomes true when the bit for firstHitBall is clear.
						ballAnimating = (ballMasks[(activePlayer << 2) + 1] & (1 << firstHitBall)) == 0;
						if (ballAnimating && (visitsLeft == 1 || ruleMode == 0)) {
							flagBits |= 0x44200;
							pendingEvent = 31;
							flagBits |= 2;
						}
					}
				}
				if (phase == 0) {
					ballMask = 0;
					pottedMask = 0;
					firstHitSeen = false;
				}
				return;
			case 12:
				if (phase == 1) {
					checkCueLock();
					if (currentPair == null) {
						if (ballAnimating) {
							if (visitsLeft == 1) {
								flagBits |= 0x44200;
								pendingEvent = 31;
							}
							flagBits |= 2;
						}
						setRuleState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						ballMask |= (1 << eventBall);
					}
					if (eventType == 2) {
						pottedMask |= (1 << eventBall);
						if (eventBall == 0) {
							if (visitsLeft == 2) {
								visitsLeft--;
							}
							setRuleState(14);
							return;
						}
						if (eventBall == 8) {
							flagBits |= 0x10;
							setRuleState(-1);
						}
					}
				}
				return;
			case 13:
				if (phase == 1) {
					if (currentPair == null) {
						// Walks the list from firstBall through next. A single qualifying ball,
						// still in state 1, not potted, neither cue nor eightBall, and either in the
						// player's mask or with ballAnimating set, gives 0x10; otherwise the state
						// ends with 8.
						for (Ball ball = firstBall; ball != null; ball = ball.nextBall) {
							if (ball.type == 1 && !ball.potted && ball != cueBall && ball != eightBall
									&& ((ballMasks[activePlayer << 2] & (1 << ball.index)) != 0 || ballAnimating)) {
								flagBits |= 0x10;
								setRuleState(-1);
								return;
							}
						}
						flagBits |= 8;
						setRuleState(-1);
						return;
					}
					if ((eventType == 2) && (eventBall == 0)) {
						flagBits |= 0x10;
						setRuleState(-1);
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
					if (currentPair == null) {
						flagBits |= 0x40042;
						setRuleState(-1);
						return;
					}
					if (eventType == 2) {
						if (eventBall == 8) {
							flagBits |= 0x10;
							// Clears 0x200, 0x400 and 2 so that only 0x10 is added on this exit.
							flagBits &= ~0x200;
							flagBits &= ~0x400;
							flagBits &= ~2;
							setRuleState(-1);
							return;
						}
						if ((ballMasks[activePlayer << 2] & (1 << eventBall)) != 0) {
							flagBits |= 0x2000;
						}
					}
				}
				return;
			case 15:
				if (phase == 1) {
					if (currentPair == null) {
						flagBits |= 0x41642;
						pendingEvent = 28;
						followupEvent = 33;
						setRuleState(-1);
						return;
					}
					// Returns without switching state, so a masked pot leaves state 15 active and
					// the eventBall 8 test below is never reached for it.
					if ((eventType == 2) && (ballMasks[activePlayer << 2] & (1 << eventBall)) != 0) {
						flagBits |= 0x2000;
						return;
					}
					if ((eventType == 2) && (eventBall == 8)) {
						flagBits |= 0x10;
						setRuleState(-1);
					}
				}
				return;
			case 17:
				if (phase == 1) {
					if (currentPair == null) {
						flagBits |= 2;
						setRuleState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						ballMask |= (1 << eventBall);
					}
					if (eventType == 2) {
						if (eventBall == 0) {
							if (visitsLeft == 2) {
								visitsLeft--;
							}
							setRuleState(14);
							return;
						}
						if (eventBall == 8) {
							if ((ballMasks[activePlayer << 2] & (1 << eventBall)) != 0) {
								flagBits |= 8;
							} else {
								flagBits |= 0x10;
							}
							setRuleState(-1);
							return;
						}
						flagBits |= 0x2000;
						if ((ballMasks[activePlayer << 2] & (1 << eventBall)) != 0 && ruleMode == 1) {
							setRuleState(12);
						}
					}
				}
				return;
			case 21:
				if (phase == 1) {
					if (currentPair == null) {
						// Bit 8 needs ball 3 potted, and when lessonIndex is 1 also ball 1 potted;
						// every other case gives 0x10.
						if (balls[3].potted && (!((lessonIndex == 1)
								&& (!balls[1].potted)))) {
							flagBits |= 8;
						} else {
							flagBits |= 0x10;
						}
						setRuleState(-1);
						return;
					}
					if ((lessonIndex != 2) && (eventType == 256)) {
						flagBits |= 0x10;
						setRuleState(-1);
						return;
					}
					if ((((lessonIndex == 1) && (eventBall != 1))
							|| ((lessonIndex != 2) && (lessonIndex != 1)))
							&& (eventType == 1) && (eventBall != 3) && !firstHitSeen) {
						flagBits |= 0x10;
						setRuleState(-1);
						return;
					}
					if ((lessonIndex == 2) && (!armed)) {
						armed = false;
						flagBits |= 0x10;
						setRuleState(-1);
						return;
					}
					if ((eventType == 2) && (eventBall == 0)) {
						flagBits |= 0x10;
						setRuleState(-1);
						return;
					}
					if ((eventType == 128) && (eventBall == 0)) {
						flagBits |= 0x10;
						setRuleState(-1);
						return;
					}
					if (eventType == 1) {
						firstHitSeen = true;
					}
				}
				if (phase == 0) {
					ballAnimating = false;
					firstHitSeen = false;
					// Together with the next line this leaves flagBits at exactly 0x2000.
					flagBits = 0;
					flagBits |= 0x2000;
				}
				return;
			case 22:
				if (phase == 1) {
					if (currentPair == null) {
						if ((lagCushionHits > 0) && (lagCushionHits < 4)) {
							if (lagBallPlaced) {
								flagBits &= ~0x800;
								// Only the sprites' y is compared; equal heights take the third branch
								// with its own highlight pair.
								if (eightBall.sprite.y > cueBall.sprite.y) {
									flagBits |= 0x60a;
									pendingEvent = 39;
									followupEvent = 42;
								} else if (eightBall.sprite.y < cueBall.sprite.y) {
									flagBits |= 0x608;
									pendingEvent = 39;
									followupEvent = 42;
								} else {
									flagBits |= 0xe22;
									pendingEvent = 40;
									followupEvent = 43;
								}
							} else {
								flagBits |= 0x802;
							}
							setRuleState(-1);
							return;
						}
						flagBits |= 0x60a;
						pendingEvent = 41;
						followupEvent = 44;
						flagBits &= ~0x800;
						setRuleState(-1);
						return;
					}
					if (((eventType & 0x78) != 0) && (eventBall == 0)) {
						// Counts events on eventBall 0; when the state ends, a count of 1 to 3
						// takes the lagBallPlaced branch and any other count, including 0, takes the
						// fallback.
						lagCushionHits++;
					}
				}
				if (phase == 0) {
					lagCushionHits = 0;
					flagBits |= 0x2000;
				}
				return;
			case 23:
				if (phase == 1) {
					if (breakDone) {
						if (currentPair == null) {
							if (!pushOutShot) {
								flagBits |= 0x4200;
								pendingEvent = 31;
							}
							flagBits |= 2;
							setRuleState(-1);
							return;
						}
						if ((eventType == 2) && (eventBall == 0)) {
							flagBits |= 0x40;
							setRuleState(25);
							return;
						}
						if ((eventType == 128) && (eventBall == 0)) {
							pendingEvent = 28;
							flagBits |= 0x1200;
							setRuleState(25);
							return;
						}
					} else {
						if (currentPair == null) {
							flagBits |= 0xc202;
							pendingEvent = 31;
							setRuleState(-1);
							return;
						}
						if ((eventBall == 0) && (eventType == 2 || eventType == 128)) {
							pendingEvent = 29;
							flagBits |= 0x8242;
							setRuleState(-1);
							return;
						}
					}
					if (eventType == 1) {
						// Same substitution as elsewhere: eventBall 0 stands for otherBall.
						firstHitBall = (eventBall != 0) ? eventBall : otherBall;
						// On a push-out shot the activeBall check is skipped and the flow always goes to
						// state 24.
						if (!pushOutShot && firstHitBall != activeBall) {
							setRuleState(25);
							return;
						}
						setRuleState(24);
						return;
					}
					if ((eventType == 2) && (eventBall == 9) && pushOutShot) {
						respotMask |= (1 << eventBall);
						respotPending = true;
					}
				}
				if (phase == 0) {
					respotMask = 0;
				}
				return;
			case 24:
				if (phase == 1) {
					if (currentPair == null) {
						if (respotMask == 0) {
							if (!breakDone) {
								int count = 0;
								// Counts set bits 0 through 16 of ballMask, 17 bits in all; for
								// example 0b1011 gives 3, which is under 4 and takes the first
								// branch.
								for (int bit = 0; bit <= 16; bit++) {
									count += (ballMask >> bit) & 1;
								}
								if (count < 4) {
									flagBits |= 0xc202;
									pendingEvent = 31;
									setRuleState(-1);
									return;
								}
								flagBits &= ~0x4600;
								flagBits |= 2;
								setRuleState(-1);
								return;
							}
							if (ballMask == 0 && !pushOutShot) {
								flagBits |= 0x4200;
								pendingEvent = 31;
							} else {
								flagBits &= ~0x4600;
							}
							flagBits |= 2;
							setRuleState(-1);
							return;
						}
						// Bit 9 of respotMask is set only by an eventType 2 event on eventBall 9.
						if (((respotMask >> 9) & 1) != 0) {
							if (!pushOutShot) {
								flagBits |= 8;
								flagBits &= ~2;
							} else {
								respotPending = true;
							}
						} else {
							if (((respotMask >> activeBall) & 1) != 0) {
								flagBits |= 0x20000;
							}
							respotMask = 0;
							if (!pushOutShot) {
								flagBits &= ~2;
							}
						}
						flagBits &= ~0x4600;
						setRuleState(-1);
						return;
					}
					if ((eventType == 2) && (eventBall == 0)) {
						flagBits |= 0x40;
						setRuleState(25);
						return;
					}
					if ((eventType == 2) && (eventBall != 0)) {
						respotMask |= (1 << eventBall);
					} else if ((eventType & 0x78) != 0) {
						ballMask |= (1 << eventBall);
						flagBits &= ~0x4600;
					}
				}
				// Entering state 24 sets 0x4202 and pendingEvent up front; the exits that clear
				// 0x4600 undo the 0x4000, 0x400 and 0x200 bits of it again.
				if (phase == 0) {
					ballMask = 0;
					pendingEvent = 31;
					flagBits |= 0x4202;
				}
				return;
			case 25:
				if (phase == 1) {
					if (currentPair == null) {
						if (respotMask == 0) {
							if (!breakDone) {
								flagBits |= 0x8000;
							}
							flagBits |= 2;
						} else if (((respotMask >> 9) & 1) != 0) {
							respotPending = true;
							flagBits |= 2;
							flagBits &= ~0x400;
						} else {
							if (((respotMask >> activeBall) & 1) != 0 || !breakDone) {
								flagBits |= 0x20000;
							}
							respotMask = 0;
							flagBits |= 2;
						}
						setRuleState(-1);
						return;
					}
					if ((eventType == 2) && (eventBall != 0)) {
						respotMask |= (1 << eventBall);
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
	 * aiParams takes the aiParamTable reference itself, not a copy, and initRootNodes then runs
	 * on it.
	 */
	public static final void initAiSearch() {
		aiParams = aiParamTable;
		initRootNodes();
	}

	/**
	 * Fills the row shotCandidates[nodeCount] and returns its index before advancing; valid only while
	 * nodeCount is below 60, the number of rows.
	 */
	private static int addNode(Ball ball, int[] v1, int[] v2, int[] v3, Object[] v4) {
		Object elements[];
		(elements = shotCandidates[nodeCount])[0] = ball;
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
		return nodeCount++;
	}

	/**
	 * shotRanking is read in strides of three, so only indices 0, 3, ..., 21 are written here; for
	 * example shotCount 2 writes index 6. shotCount must stay below 8.
	 */
	private static int addCandidate(int value) {
		shotRanking[shotCount * 3] = value;
		return shotCount++;
	}

    // Evaluates a node against its parent chain; the result is cached in node[4]
    private static int evaluateNode(Object[] node) {
        if (node[4] != null) {
            return ((int[]) node[4])[0];
        }
        int[] result = new int[4];
        // The result is cached before the recursive call, so each node is evaluated once and later
        // visits from sibling branches read node[4].
        node[4] = result;
        Object[] parent = (Object[]) node[3];
        result[0] = evaluateNode(parent);
        if (result[0] == 0) {
            result[0] = 0;
            return 0;
        }
        int[] parentResult = (int[]) parent[4];
        int[] direction = copyVector((int[]) node[2]);
        Ball parentBall = (Ball) parent[0];
        int[] parentDirection = copyVector((int[]) parent[2]);
        result[1] = vectorLength(direction);
        result[2] = parentResult[2];
        normalizeVector(direction);
        normalizeVector(parentDirection);
        int cosine = 16384;
        if (parentBall.type == 8) {
            // A cushion bounce doubles the parent's factor. Shifting by 28, dividing by 8192 and
            // shifting back by 14 gives parentResult[2] * 2, so 1638 becomes 3276.
            result[2] = (int) (((long) parentResult[2] << 28) / 8192L >> 14);
        } else if (parentBall.type == 1) {
            if (parentDirection[0] != 0 || parentDirection[1] != 0) {
                cosine = dotProduct(direction, parentDirection);
            }
            // A non-positive cosine means the ball would have to be struck from its far side, so
            // the node is unreachable.
            if (cosine <= 0) {
                result[0] = 0;
                return 0;
            }
            // Dividing by the cosine makes thin cuts costlier: at 8192 (0.5 in Q14) the factor
            // doubles, while result[0] is scaled down by the same cosine.
            result[2] = (int) (((long) result[2] << 28) / cosine >> 14);
            result[0] = (int) ((long) parentResult[0] * cosine >> 14);
        }
        result[2] = Ball.clampStop(result[2], result[1]);
        result[1] += parentResult[1];
        // A factor above 2.0 in Q14 rejects the node. The cached result keeps the zero for later
        // visits.
        if (result[2] > 32768) {
            result[0] = 0;
        }
        node[4] = result;
        return result[0];
    }

    /**
     * Scores the candidate in a slot. 0 means rejected; otherwise the value is the solved value
     * times the bank, distance, hop and flag factors in Q14.
     */
    private static int pickBall(int slot) {
        int base = slot * 3;
        Object[] node = shotCandidates[shotRanking[base]];
        Ball previous = (Ball) ((Object[]) node[3])[0];
        shotRanking[base + 1] = evaluateNode(node);
        if (shotRanking[base + 1] == 0) {
            shotRanking[base + 2] = 0;
            return 0;
        }
        // aiParams holds 14 ints per player level. Entry 6 is the minimum solved value; entries 2
        // and 5 feed randomizePower.
        if (shotRanking[base + 1] < aiParams[playerCharacters[activePlayer] * 14 + 6]) {
            shotRanking[base + 2] = 0;
            return 0;
        }
        int banked = 0;
        // Starting at -1 makes hops count links rather than nodes.
        int hops = -1;
        int distance = 0;
        Object[] current = shotCandidates[shotRanking[base]];
        pairCount = 0;
        for (; current != null; current = (Object[]) current[3]) {
            Ball ball = (Ball) current[0];
            distance += vectorLength((int[]) current[2]);
            hops++;
            if (ball.type == 8) {
                banked = 1;
            }
            if (previous != null && ball != null) {
                if (ball.type != 1) {
                    addCollisionPair(previous, ball);
                    ball = previous;
                } else {
                    addCollisionPair(ball, previous);
                }
            }
            previous = ball;
        }
        processCollisions();
        // The flag factor starts at 1.0. Bit 8 quadruples it, the other flags halve or quarter it,
        // and 0x10 without 0x20 rejects the shot.
        shotRanking[base + 2] = 16384;
        if ((flagBits & 8) != 0) {
            shotRanking[base + 2] <<= 2;
        } else {
            if ((flagBits & 0x40) != 0) {
                shotRanking[base + 2] >>= 1;
            }
            if ((flagBits & 0x2000) == 0 && ruleMode != 2) {
                shotRanking[base + 2] >>= 1;
            } else if ((flagBits & 0x2000) == 0 && (flagBits & 0x20000) == 0 && ruleMode == 2) {
                shotRanking[base + 2] >>= 1;
            }
            if ((flagBits & 0x40000) != 0 || (flagBits & 0x4000) != 0) {
                shotRanking[base + 2] >>= 1;
            }
            if ((flagBits & 2) != 0) {
                shotRanking[base + 2] >>= 1;
            }
            if ((flagBits & 0x20) != 0) {
                shotRanking[base + 2] >>= 2;
            } else if ((flagBits & 0x10) != 0) {
                shotRanking[base + 2] = 0;
                return 0;
            }
        }
        if (banked != 0) {
            shotRanking[base + 1] = (int) ((long) shotRanking[base + 1] << 13 >> 14);
        }
        if (distance > 0) {
            // distance << 28 / 2^24 >> 14 is distance / 1024, so the factor is 1.0 minus
            // distance/1024 in Q14. A path of 4194304 units gives 16384 - 4096 = 12288, which is
            // 0.75.
            shotRanking[base + 1] = (int) ((long) shotRanking[base + 1] * (16384 - (int) (((long) distance << 28) / 16777216L >> 14)) >> 14);
        }
        if (hops > 1) {
            // hops - 1 << 14 parses as (hops - 1) << 14, so 2^42 divided by it and shifted by 14
            // gives 16384 / (hops - 1) in Q14. Two hops keep the score, three halve it and four
            // leave a third.
            shotRanking[base + 1] = (int) ((long) shotRanking[base + 1] * (int) (4398046511104L / (hops - 1 << 14) >> 14) >> 14);
        }
        int score = shotRanking[base + 1];
        // This runs only for i = 2, so the score is the value times the flag factor.
        for (int i = 2; i < 3; i++) {
            score = (int) ((long) score * shotRanking[base + i] >> 14);
        }
        return score;
    }

    // Checks whether the ball's ghost can travel along its velocity without a collision
    private static boolean moveCue(Ball ball) {
        ball.mirror.speed = 1;
        int clearance;
        // A long vertical move is tested in two halves, from the start and from the midpoint. The
        // velocity is doubled back afterwards, so an odd component loses its lowest bit.
        if (Math.abs(ball.mirror.displacement[1]) > 1769472) {
            setVector(ball.mirror.displacement, ball.mirror.displacement[0] >> 1, ball.mirror.displacement[1] >> 1);
            if ((clearance = Ball.findNextCollision(Ball.mirrorHead, 1024, false, true, false)) >= 1016) {
                ball.mirror.setPosition(ball.mirror.x + ball.mirror.displacement[0], ball.mirror.y + ball.mirror.displacement[1]);
                clearance = Ball.findNextCollision(Ball.mirrorHead, 1024, false, true, false);
                ball.mirror.setPosition(ball.x, ball.y);
            }
            setVector(ball.mirror.displacement, ball.mirror.displacement[0] << 1, ball.mirror.displacement[1] << 1);
        } else {
            clearance = Ball.findNextCollision(Ball.mirrorHead, 1024, false, true, false);
        }
        ball.mirror.speed = 0;
        // The move counts as clear only when the collision test returns at least 1016, with 1024
        // passed as the limit.
        if (clearance >= 1016) {
            return true;
        }
        return false;
    }

    // Tries bank shots off each of the four cushions towards the target node
    private static void tryBankShots(Ball ball, Object[] target) {
        ball.mirror.x = ball.x;
        ball.mirror.y = ball.y;
        ball.mirror.displacement[0] = 0;
        ball.mirror.displacement[1] = 0;
        int[] targetPos;
        if ((targetPos = (int[]) target[1])[0] >= 184320 && targetPos[0] <= 1028096 && targetPos[1] >= -1896448 && targetPos[1] <= -184320) {
            int[] hit = new int[2];
            for (int side = 0; side < 4; side++) {
                // Each bank attempt adds a cushion node and a shot node, so two of the 60 entries
                // must stay free.
                if (nodeCount >= 58) {
                    ball.mirror.displacement[0] = 0;
                    ball.mirror.displacement[1] = 0;
                    return;
                }
                ball.mirror.setPosition(ball.x, ball.y);
                switch (side) {
                    case 0:
                        {
                            int delta = targetPos[1] - ball.mirror.y;
                            int toCushion;
                            // The cushion point comes from mirroring: the hit point splits delta
                            // in proportion to the ball's and the target's distances from the
                            // cushion. With ball x 300000 and target x 500000 against the cushion
                            // at 184320, toCushion is -115680 and total is -431360, so the hit
                            // lies about 0.27 of the way along. Both terms share a sign while both
                            // points are inside the bounds.
                            int total = (toCushion = 184320 - ball.mirror.x) + 184320 - targetPos[0];
                            hit[0] = 184320;
                            hit[1] = ball.mirror.y + (int) ((long) delta * (int) (((long) toCushion << 28) / total >> 14) >> 14);
                            break;
                        }
                    case 1:
                        {
                            int delta = targetPos[0] - ball.mirror.x;
                            int toCushion;
                            int total = (toCushion = -184320 - ball.mirror.y) - 184320 - targetPos[1];
                            hit[0] = ball.mirror.x + (int) ((long) delta * (int) (((long) toCushion << 28) / total >> 14) >> 14);
                            hit[1] = -184320;
                            break;
                        }
                    case 2:
                        {
                            int delta = targetPos[1] - ball.mirror.y;
                            int toCushion;
                            int total = (toCushion = 1028096 - ball.mirror.x) + 1028096 - targetPos[0];
                            hit[0] = 1028096;
                            hit[1] = ball.mirror.y + (int) ((long) delta * (int) (((long) toCushion << 28) / total >> 14) >> 14);
                            break;
                        }
                    case 3:
                        {
                            int delta = targetPos[0] - ball.mirror.x;
                            int toCushion;
                            int total = (toCushion = -1896448 - ball.mirror.y) + (-1896448 - targetPos[1]);
                            hit[0] = ball.mirror.x + (int) ((long) delta * (int) (((long) toCushion << 28) / total >> 14) >> 14);
                            hit[1] = -1896448;
                            break;
                        }
                    default:
                        break;
                }
                if (side != 0 && side != 2
                        || hit[1] <= -393216 && (hit[1] >= -1228800 || hit[1] <= -1507328) && hit[1] >= -2048000) {
                    if (side != 1 && side != 3 || hit[0] >= 393216 && hit[0] <= 1392640) {
                        if (hit[0] >= 184320 && hit[0] <= 1028096 && hit[1] >= -1896448 && hit[1] <= -184320) {
                            setVector(ball.mirror.displacement, hit[0] - ball.mirror.x, hit[1] - ball.mirror.y);
                            if (hit[0] > 147456 && hit[0] < 1064960 && hit[1] > -1933312 && hit[1] < -147456 && moveCue(ball)) {
                                ball.mirror.setPosition(hit[0], hit[1]);
                                setVector(ball.mirror.displacement, targetPos[0] - hit[0], targetPos[1] - hit[1]);
                                if (moveCue(ball)) {
                                    ball.mirror.setPosition(hit[0], hit[1]);
                                    setVector(ball.mirror.displacement, targetPos[0] - hit[0], targetPos[1] - hit[1]);
                                    int cushionNode = addNode(Ball.cushionHead, hit, ball.mirror.displacement, null, target);
                                    ball.mirror.setPosition(ball.x, ball.y);
                                    setVector(ball.mirror.displacement, hit[0] - ball.mirror.x, hit[1] - ball.mirror.y);
                                    int shotNode = addNode(ball, null, ball.mirror.displacement, null, shotCandidates[cushionNode]);
                                    if (ball == cueBall && shotCount < 8) {
                                        int slot;
                                        int score;
                                        if ((score = pickBall(slot = addCandidate(shotNode))) != 0) {
                                            if (bestScore < score) {
                                                bestScore = score;
                                                bestTarget = slot;
                                            }
                                            continue;
                                        }
                                        // A zero score drops the stored candidate. Falling through
                                        // then pops both nodes.
                                        shotCount--;
                                    } else {
                                        int[] landing = (int[]) shotCandidates[shotNode][1];
                                        setVector(ball.mirror.displacement, hit[0] - ball.mirror.x, hit[1] - ball.mirror.y);
                                        ball.mirror.x = ball.x;
                                        ball.mirror.y = ball.y;
                                        copyInto(landing, ball.mirror.displacement);
                                        normalizeVector(landing);
                                        // landing is the point 73728 units behind the ball,
                                        // against its travel, written into the shot node's
                                        // position. The node stays only if that point is inside
                                        // the cushion bounds.
                                        scaleVector(landing, -73728);
                                        setVector(landing, ball.mirror.x + landing[0], ball.mirror.y + landing[1]);
                                        if (landing[0] >= 184320 && landing[0] <= 1028096 && landing[1] >= -1896448
                                                && landing[1] <= -184320) {
                                            continue;
                                        }
                                    }
                                    // Pops the cushion node and the shot node when neither branch
                                    // keeps the shot.
                                    nodeCount -= 2;
                                }
                            }
                        } else {
                            setVector(ball.mirror.displacement, 0, 0);
                        }
                    } else {
                        setVector(ball.mirror.displacement, 0, 0);
                    }
                } else {
                    setVector(ball.mirror.displacement, 0, 0);
                }
            }
            ball.mirror.x = ball.x;
            ball.mirror.y = ball.y;
            setVector(ball.mirror.displacement, 0, 0);
        }
    }

    // Tries a direct shot towards the target node
    private static void tryDirectShot(Ball ball, Object[] target) {
        ball.mirror.x = ball.x;
        ball.mirror.y = ball.y;
        ball.mirror.displacement[0] = 0;
        ball.mirror.displacement[1] = 0;
        int[] targetPos = (int[]) target[1];
        setVector(ball.mirror.displacement, targetPos[0] - ball.mirror.x, targetPos[1] - ball.mirror.y);
        if (moveCue(ball)) {
            int shotNode = addNode(ball, null, ball.mirror.displacement, null, target);
            if (ball == cueBall) {
                int slot;
                int score;
                if ((score = pickBall(slot = addCandidate(shotNode))) != 0) {
                    if (bestScore < score) {
                        bestScore = score;
                        bestTarget = slot;
                    }
                } else {
                    shotCount--;
                    nodeCount--;
                }
            } else {
                int[] landing;
                (landing = (int[]) shotCandidates[shotNode][1])[0] = ball.mirror.displacement[0];
                landing[1] = ball.mirror.displacement[1];
                normalizeVector(landing);
                scaleVector(landing, -73728);
                landing[0] = ball.mirror.x + landing[0];
                landing[1] = ball.mirror.y + landing[1];
                if (landing[0] < 184320 || landing[0] > 1028096 || landing[1] < -1896448 || landing[1] > -184320) {
                    nodeCount--;
                }
            }
        }
        ball.mirror.displacement[0] = 0;
        ball.mirror.displacement[1] = 0;
    }

    // Scales the power by the player's level settings and adds a random spread
    private static int randomizePower(int power) {
        int result;
        if ((result = (int) ((long) power * aiParams[playerCharacters[activePlayer] * 14 + 2] >> 14)
                + (int) ((long) aiParams[playerCharacters[activePlayer] * 14 + 5] * ((random.nextInt() & 0x3ff) << 14 >> 10) >> 14)) < 0) {
            result = 819;
        } else if (result > 16384) {
            result = 16384;
        }
        return result;
    }

    // Creates one root node per pocket
    private static void initRootNodes() {
        int last = 0;
        // All pockets share this one array: weight 1.0, zero distance and factor 1638. Because
        // node[4] is already set, evaluateNode's recursion stops at the roots.
        int[] rootResult = {16384, 0, 1638, 16384};
        nodeCount = 0;
        for (Ball pocket = Ball.pocketHead; pocket != null; pocket = pocket.nextInList) {
            last = addNode(pocket, pocket.cornerMin, null, rootResult, null);
        }
        // Level 0 always starts at node 0, so for every other level a start of 0 marks it as
        // empty.
        shotGroups[0][0] = 0;
        shotGroups[0][1] = last;
    }

    private static void tryCueShots(int level, boolean banked) {
        if (shotGroups[level][0] != 0) {
            for (int n = shotGroups[level][0]; n <= shotGroups[level][1] && nodeCount < 60 && shotCount < 8; n++) {
                Object[] node;
                Ball ball;
                if ((ball = (Ball) (node = shotCandidates[n])[0]).type == 1) {
                    int index = ball.index;
                    // ballMasks holds four ints per player. An object-ball node is used only if
                    // its bit is set in the second one.
                    if ((ballMasks[(activePlayer << 2) + 1] & 1 << index) == 0) {
                        continue;
                    }
                }
                if (ball != Ball.cushionHead) {
                    if (banked) {
                        tryBankShots(cueBall, node);
                    } else {
                        tryDirectShot(cueBall, node);
                    }
                }
            }
        }
        // The level advances even when it was empty or the pools were full.
        searchStage++;
        searchStep = 0;
    }

    // Expands one node of the parent level by trying every ball against it
    private static void expandLevel(int level, int parentLevel, boolean banked) {
        if (searchStep == 0) {
            shotGroups[level][0] = nodeCount;
        }
        // Each call expands one parent node, and searchStep carries the position across calls. For
        // an empty parent level, the end test below finishes the level on the first call.
        int n = searchStep + shotGroups[parentLevel][0];
        if (shotGroups[parentLevel][0] != 0 || parentLevel == 0) {
            Object[] node = shotCandidates[n];
            int bit = 1;
            scanBall = Ball.ballHead;
            while (scanBall != null) {
                // The bit is shifted before use, so the first ball in the list owns bit 2.
                bit <<= 1;
                int index = scanBall.index;
                check: {
                    // considerAll admits every ball, including pocketed ones and the cue ball
                    // against a pocket.
                    if (!scanBall.potted && (bit & skippedMask) == 0 && scanBall != node[0] && (parentLevel != 0 || index != 0) || considerAll) {
                        switch (ruleMode) {
                            case 0:
                            case 1:
                                {
                                    Ball target;
                                    if ((target = (Ball) node[0]).type == 1) {
                                        int targetIndex = target.index;
                                        if (index == 0 && (ballMasks[(activePlayer << 2) + 1] & 1 << targetIndex) != 0) {
                                            // A rejected ball is kept in skippedMask, so the
                                            // remaining parent nodes of this level skip it. The
                                            // mask is cleared when the level ends.
                                            skippedMask |= bit;
                                            break check;
                                        }
                                    }
                                    if (parentLevel == 0 && (ballMasks[activePlayer << 2] & 1 << index) == 0) {
                                        skippedMask |= bit;
                                        break check;
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    Ball target;
                                    if ((target = (Ball) node[0]).type == 1) {
                                        int targetIndex = target.index;
                                        if (index == 0 && targetIndex != activeBall) {
                                            break check;
                                        }
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        if (nodeCount >= 60 || shotCount >= 8) {
                            // This break leaves the ball loop once the node pool or the eight shot
                            // slots are full.
                            break;
                        }
                        if (banked) {
                            tryBankShots(scanBall, node);
                        } else {
                            tryDirectShot(scanBall, node);
                        }
                    }
                }
                scanBall = scanBall.nextInList;
            }
        }
        if (n >= shotGroups[parentLevel][1]) {
            // A level that added no nodes is stored as 0..0, the empty marker.
            if (shotGroups[level][0] == nodeCount) {
                shotGroups[level][0] = 0;
                shotGroups[level][1] = 0;
            } else {
                shotGroups[level][1] = nodeCount - 1;
            }
            searchStage++;
            searchStep = 0;
            skippedMask = 0;
            return;
        }
        searchStep++;
    }

    // Steps the cue ball along the next first-level shot until it leaves the table or stops
    private static void nextSearchRound() {
        int start;
        if ((start = shotGroups[1][0]) != 0) {
            Object[] node;
            Ball ball;
            if (ruleMode == 2) {
                int n = start + retryStep;
                ball = (Ball) (node = shotCandidates[n])[0];
                if (n > shotGroups[1][1]) {
                    retryStep = -1;
                }
                if (ball == null || ball.index != activeBall || retryStep == -1) {
                    return;
                }
            } else {
                int n;
                if ((n = start + retryStep) > shotGroups[1][1]) {
                    retryStep = -1;
                    return;
                }
                ball = (Ball) (node = shotCandidates[n])[0];
            }
            int[] step;
            normalizeVector(step = copyVector((int[]) node[2]));
            // Steps of 147456 units run backwards along the shot, away from the ball.
            scaleVector(step, -147456);
            cueBall.setPosition(ball.x, ball.y);
            while (step != null && retryStep != -1) {
                cueBall.x += step[0];
                cueBall.y += step[1];
                // y is negative on the table, so it is negated for the bound test. Leaving the
                // bounds moves on to the next shot and recurses.
                if (-cueBall.y <= 184320 || -cueBall.y >= 1896448 || cueBall.x <= 184320 || cueBall.x >= 1028096) {
                    retryStep++;
                    step = null;
                    nextSearchRound();
                }
                if (!Ball.overlapsAny(cueBall)) {
                    break;
                }
            }
            return;
        }
        // -1 marks the preview as finished.
        retryStep = -1;
    }

    // AI turn state machine: phase 0 enters a state, phase 1 advances it.
    private static void tickAiTurn(int state, int phase) {
        switch (state) {
            case 0:
                if (phase == 1) {
                    if (canShoot && breakDone) {
                        // Each transition enters the new state with phase 0 before aiState is
                        // updated, so entry code still sees the old aiState.
                        tickAiTurn(1, 0);
                        aiState = 1;
                        return;
                    }
                    tickAiTurn(-1, 0);
                    aiState = -1;
                    return;
                }
                if (phase == 0) {
                    if (!canShoot) {
                        setVector(aimVec, 0, 16384);
                        // Params 3 and 4 are a power range in 18.14. Each is turned into a
                        // percent, a random value is drawn within that span, and the result is
                        // converted back. For 8192 and 16384 the span is 50 to 100 percent, and 75
                        // percent gives 12288.
                        shotPower = (randomBelow((aiParams[playerCharacters[activePlayer] * 14 + 4] * 100 >> 14)
                                - (aiParams[playerCharacters[activePlayer] * 14 + 3] * 100 >> 14))
                                + (aiParams[playerCharacters[activePlayer] * 14 + 3] * 100 >> 14)) * 16384 / 100;
                    } else if (!breakDone) {
                        if (ruleMode == 1) {
                            int[] position;
                            randomOffset(position = makeVector(0, 0));
                            cueBall.setPosition(position[0], position[1]);
                        } else {
                            cueBall.x = aiParams[playerCharacters[activePlayer] * 14 + 9];
                            cueBall.y = aiParams[playerCharacters[activePlayer] * 14 + 10];
                        }
                        // Aim from the cue ball toward the fixed point (38, -36) in whole units.
                        int[] direction = makeVector(622592 - cueBall.x, -589824 - cueBall.y);
                        setVector(aimVec, direction[0], direction[1]);
                        shotPower = randomizePower(aiParams[playerCharacters[activePlayer] * 14 + 1]);
                    } else if (breakDone && cueBallInHand && ruleMode == 1 && aiTurn) {
                        int[] position;
                        randomOffset(position = makeVector(0, 0));
                        cueBall.setPosition(position[0], position[1]);
                    }
                    prepareAim();
                    // Per-turn retry state is cleared here, so every turn starts with all attempts
                    // available.
                    aiAttempt = 0;
                    considerAll = false;
                    retryStep = 0;
                    pushOutShot = false;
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
                                expandLevel(1, 0, false);
                                added++;
                                break;
                            case 1:
                                tryCueShots(1, false);
                                added++;
                                break;
                            case 2:
                                if (allowBankShots) {
                                    tryCueShots(1, true);
                                    added++;
                                }
                                break;
                            case 3:
                                if (allowBankShots) {
                                    expandLevel(2, 0, true);
                                    added++;
                                }
                                break;
                            case 4:
                                if (allowBankShots) {
                                    tryCueShots(2, false);
                                    added++;
                                }
                                break;
                            case 5:
                                if (allowDeepSearch) {
                                    expandLevel(3, 1, false);
                                    added++;
                                }
                                break;
                            case 6:
                                if (allowDeepSearch) {
                                    tryCueShots(3, false);
                                    added++;
                                }
                                break;
                            case 7:
                                if (allowDeepSearch && allowBankShots) {
                                    tryCueShots(3, true);
                                    added++;
                                }
                                break;
                            case 8:
                                if (allowDeepSearch && allowBankShots) {
                                    expandLevel(4, 1, true);
                                    added++;
                                }
                                break;
                            case 9:
                                if (allowDeepSearch && allowBankShots) {
                                    tryCueShots(4, false);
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
                    if (ruleMode != 1 && cueBallInHand) {
                        // shotCandidates holds 60 rows and shotRanking holds 8 ranked shots of
                        // three ints each, so the search stops once either is full. 8192 caps
                        // bestScore.
                        if (searchStage >= 2 || bestScore >= 8192 || nodeCount >= 60 || shotCount >= 8) {
                            // The first pass (retryStep 0) always retries. After that, the search
                            // gives up when retryStep is -1 or bestScore reached 8192.
                            if ((retryStep == -1 || bestScore >= 8192) && retryStep != 0) {
                                aiSearching = false;
                                tickAiTurn(5, 0);
                                aiState = 5;
                                return;
                            }
                            nextSearchRound();
                            if (retryStep != -1) {
                                retryStep++;
                                tryCueShots(1, false);
                            }
                        }
                    } else if (searchStage >= 9 || bestScore >= 8192 || nodeCount >= 60 || shotCount >= 8) {
                        aiSearching = false;
                        tickAiTurn(5, 0);
                        aiState = 5;
                        return;
                    }
                }
                if (phase == 0) {
                    aiSearching = true;
                    searchPhase = 0;
                    boolean expert;
                    if (aiAttempt == 1) {
                        allowBankShots = aiParams[playerCharacters[activePlayer] * 14 + 12] != 0;
                        expert = true;
                        allowDeepSearch = expert;
                    } else if (aiAttempt == 2) {
                        allowBankShots = true;
                        allowDeepSearch = aiParams[playerCharacters[activePlayer] * 14 + 13] != 0;
                    } else {
                        allowBankShots = aiParams[playerCharacters[activePlayer] * 14 + 12] != 0;
                        expert = aiParams[playerCharacters[activePlayer] * 14 + 13] != 0;
                        allowDeepSearch = expert;
                    }
                    shotCount = 0;
                    // Candidates up to shotGroups[0][1] belong to group 0 and are kept; groups 1
                    // to 4 are cleared below.
                    nodeCount = shotGroups[0][1] + 1;
                    searchStage = 0;
                    searchStep = 0;
                    bestTarget = -1;
                    bestScore = 0;
                    for (int group = 1; group < 5; group++) {
                        shotGroups[group][0] = 0;
                        shotGroups[group][1] = 0;
                    }
                    Ball.syncMirrors();
                    scanBall = Ball.ballHead;
                }
                return;
            case 3:
                if (phase == 1) {
                    tryCueShots(1, false);
                    tickAiTurn(5, 0);
                    aiState = 5;
                    return;
                }
                if (phase == 0) {
                    searchPhase = 1;
                    shotCount = 0;
                    nodeCount = shotGroups[0][1] + 1;
                    shotGroups[1][0] = nodeCount;
                    Ball.syncMirrors();
                    scanBall = Ball.ballHead;
                    if (cueBallInHand) {
                        // With ball in hand, the cue ball is first placed at (36, -91) units so
                        // candidates are measured from there.
                        cueBall.x = 589824;
                        cueBall.y = -1490944;
                    }
                    while (scanBall != null) {
                        if (!scanBall.potted) {
                            int ballId = scanBall.index;
                            if ((ballMasks[activePlayer << 2] & 1 << ballId) != 0) {
                                int[] offset;
                                // Normalizing and then scaling by -73728 (-4.5 units) moves the
                                // aim point from the ball's centre back toward the cue ball.
                                normalizeVector(offset = makeVector(scanBall.x - cueBall.x, scanBall.y - cueBall.y));
                                scaleVector(offset, -73728);
                                offset[0] = scanBall.x + offset[0];
                                offset[1] = scanBall.y + offset[1];
                                int[] matrix = {16384, 0, 3276, 16384};
                                addNode(scanBall, offset, null, matrix, null);
                            }
                        }
                        scanBall = scanBall.nextInList;
                    }
                    // If no ball produced a candidate, group 1 is reset to an empty 0,0 range;
                    // otherwise it holds the first and last index.
                    if (shotGroups[1][0] == nodeCount) {
                        shotGroups[1][0] = 0;
                        shotGroups[1][1] = 0;
                    } else {
                        shotGroups[1][1] = nodeCount - 1;
                    }
                    bestScore = 0;
                }
                return;
            case 5:
                if (phase == 1) {
                    // This retry runs only after the fallback state 3 (searchPhase 1) also found
                    // nothing, and at most three times. In the next search, aiAttempt 1 forces
                    // expert shots and aiAttempt 2 forces advanced shots.
                    if ((chosenShot = bestTarget) < 0 && aiAttempt < 3 && searchPhase == 1) {
                        if (ruleMode == 2) {
                            int candidateCount = 0;
                            int[] matrix = {16384, 0, 1638, 16384};
                            nodeCount = 0;
                            scanBall = Ball.ballHead;
                            while (scanBall != null) {
                                // Only the called ball gets candidates: its centre, plus four
                                // points 36864 (2.25 units) away along each axis. Only the last
                                // call's return value is kept as the group 0 count.
                                if (scanBall.index != activeBall) {
                                    scanBall = scanBall.nextInList;
                                    continue;
                                }
                                int[] target = makeVector(scanBall.x, scanBall.y);
                                addNode(scanBall, target, null, matrix, null);
                                target[0] = scanBall.x + 36864;
                                target[1] = scanBall.y;
                                addNode(scanBall, target, null, matrix, null);
                                target[0] = scanBall.x - 36864;
                                target[1] = scanBall.y;
                                addNode(scanBall, target, null, matrix, null);
                                target[0] = scanBall.x;
                                target[1] = scanBall.y + 36864;
                                addNode(scanBall, target, null, matrix, null);
                                target[0] = scanBall.x;
                                target[1] = scanBall.y - 36864;
                                candidateCount = addNode(scanBall, target, null, matrix, null);
                                break;
                            }
                            shotGroups[0][0] = 0;
                            shotGroups[0][1] = candidateCount;
                            considerAll = activeBall != 9;
                        }
                        aiAttempt++;
                        tickAiTurn(1, 0);
                        aiState = 1;
                        return;
                    }
                    // A failed normal search (searchPhase 0) falls back to state 3.
                    if (chosenShot < 0 && searchPhase != 1) {
                        // Setting aiTurn first keeps this branch from running again until
                        // the flag is cleared, so the search cannot loop here.
                        if (ruleMode == 1 && !aiTurn && breakDone && cueBallInHand && ruleMode == 1) {
                            aiTurn = true;
                            int[] position;
                            randomOffset(position = makeVector(0, 0));
                            cueBall.setPosition(position[0], position[1]);
                            prepareAim();
                            tickAiTurn(1, 0);
                            aiState = 1;
                            return;
                        }
                        considerAll = false;
                        tickAiTurn(3, 0);
                        aiState = 3;
                        return;
                    }
                    // chosenShot can be below zero here only when searchPhase is 1 and the three
                    // retries are used up. If passing is not allowed, state 6 aims at the first
                    // legal ball instead.
                    if (pushOutAllowed && chosenShot < 0) {
                        pushOutShot = true;
                        tickAiTurn(-1, 0);
                        aiState = -1;
                        return;
                    }
                    tickAiTurn(6, 0);
                    aiState = 6;
                }
                return;
            case 6:
                if (phase == 1) {
                    tickAiTurn(-1, 0);
                    aiState = -1;
                    return;
                }
                if (phase == 0) {
                    if (chosenShot < 0) {
                        // No shot found: just aim at the first legal target ball.
                        scanBall = Ball.ballHead;
                        while (scanBall != null) {
                            if (!scanBall.potted) {
                                int ballId = scanBall.index;
                                // Game type 2 reads targets from the second of the player's four
                                // masks; other types read the first.
                                if (ruleMode != 2 ? (ballMasks[activePlayer << 2] & 1 << ballId) != 0
                                        : (ballMasks[(activePlayer << 2) + 1] & 1 << ballId) != 0) {
                                    int[] direction = makeVector(scanBall.x - cueBall.x, scanBall.y - cueBall.y);
                                    setVector(aimVec, direction[0], direction[1]);
                                    break;
                                }
                            }
                            scanBall = scanBall.nextInList;
                        }
                        // 12288 is 0.75 power.
                        shotPower = 12288;
                        return;
                    }
                    Object[] candidate;
                    // Each ranked entry is three ints, and the first is the candidate row. In a
                    // row, slot 2 is the aim, slot 3 is optional hit info, and slot 4 is shot info
                    // whose slot 2 is the power level.
                    int[] shotInfo = (int[]) (candidate = shotCandidates[shotRanking[chosenShot * 3]])[4];
                    if (cueBallInHand) {
                        Object[] hitInfo;
                        // With ball in hand and a hit ball recorded, aim straight at that ball
                        // from the placed cue position.
                        if ((hitInfo = (Object[]) candidate[3]) != null) {
                            Ball hitBall = (Ball) hitInfo[0];
                            setVector(aimVec, hitBall.x - cueBall.x, hitBall.y - cueBall.y);
                        } else {
                            copyInto(aimVec, (int[]) candidate[2]);
                        }
                    } else {
                        copyInto(aimVec, (int[]) candidate[2]);
                    }
                    int character = playerCharacters[activePlayer];
                    int maxError;
                    if ((maxError = aiParams[character * 14 + 11]) != 0) {
                        // Random aiming error within the character's accuracy
                        int error = maxError - (random.nextInt() & 0xffffff) % ((maxError << 1) - 1);
                        rotateVector(aimVec, error);
                    }
                    shotPower = randomizePower(shotInfo[2]);
                    setVector(spinPoint, 0, 0);
                    busy = false;
                }
                break;
            default:
                break;
        }
    }

    private static void resetMenuSelection(byte[] menu) {
        latchedKey = 0;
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
            if (latchedKey == 53 || latchedKey == -5) {
                return menu[selected];
            }
            if (latchedKey != -1 && latchedKey != 50) {
                if ((latchedKey == -2 || latchedKey == 56) && ++selected == itemCount) {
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
        Camera.paint(screenGraphics);
        updateBalls();
    }

    private static void drawPowerBar() {
        switch (actorType) {
            case 0:
            case 1:
            case 2:
                // barFlags[1] takes precedence and draws unclamped.
                if (barFlags[1] != 0) {
                    Animation.drawBar(powerGauge * 110 >> 14, 45, 307, screenGraphics);
                    return;
                }
                if (barFlags[0] != 0) {
                    if (powerGauge * 110 >> 14 >= 132) {
                        Animation.drawBar(126, 67, 307, screenGraphics);
                        return;
                    }
                    Animation.drawBar(powerGauge * 110 >> 14, 67, 307, screenGraphics);
                    return;
                }
                // Full power 16384 maps to 110 pixels, and 8192 maps to 55. The width is clamped
                // to barMaxWidths for this mode; when barFlags[0] is set it is instead clamped to
                // 126 once it reaches 132.
                if (powerGauge * 110 >> 14 >= barMaxWidths[actorType]) {
                    Animation.drawBar(barMaxWidths[actorType], 67, 307, screenGraphics);
                    return;
                }
                Animation.drawBar(powerGauge * 110 >> 14, 67, 307, screenGraphics);
                break;
            default:
                break;
        }
    }

    private static void paintSelectedBall() {
        hand.sprite.drawPartsLarge();
    }

    public static final void updateBalls() {
        for (int i = 1; i < 16; i++) {
            if (!balls[i].potted) {
                balls[i].sprite.advance();
                balls[i].sprite.drawPartsLarge();
            }
        }
        // The cue ball (index 0) is drawn after the others so it appears on top.
        if (!balls[0].potted) {
            balls[0].sprite.advance();
            balls[0].sprite.drawPartsLarge();
        }
    }

    public static final void updateBallsSmall() {
        for (int i = 1; i < 16; i++) {
            if (!balls[i].potted) {
                balls[i].sprite.advance();
                System.out.println(new StringBuffer().append(" small screen Ball_id: ").append(i).toString());
                balls[i].sprite.drawPartsSmall();
            }
        }
        if (!balls[0].potted) {
            balls[0].sprite.advance();
            balls[0].sprite.drawPartsSmall();
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        // keyReleased does not clear the latch: a ring menu reads the last press and zeroes it,
        // and a menu or dialog drops a press left over from before it opened. A press or release
        // waits for the frame's copy and logic in run: a press would be zeroed unread, a release
        // would clear the slot the frame is about to read.
        latchedKey = keyCode;
        keyBuffer[2] = keyBuffer[3] = (byte) keyCode;
    }

    public final synchronized void keyReleased(int keyCode) {
        keyBuffer[3] = 0;
        keyBuffer[0] = 0;
        keyBuffer[1] = 0;
        keyBuffer[2] = 0;
    }

    public static final void pushEvent(int type, int param) {
        // There are three slots and no overflow check, so a fourth event written before reading
        // overwrites the oldest unread one.
        messageIds[messagesQueued % 3] = type;
        messageSpeakers[messagesQueued % 3] = param;
        messagesQueued++;
    }

    private static int nextEventSlot() {
        int slot = messagesShown % 3;
        messagesShown++;
        return slot;
    }

    private static boolean eventQueueEmpty() {
        if (messagesQueued == messagesShown) {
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
        activePlayer = 0;
        owners[0] = -1;
        setPlayerImage(0);
        System.out.println(new StringBuffer().append("n_loadImage(M_peopleID) ====== M_peopleID === ").append(0)
                .toString());
        activePlayer = 1;
        owners[1] = versusMatchType != 3 ? -1 : 0;
        setPlayerImage(0);
        System.out.println(new StringBuffer().append("n_loadImage(N_yourActorID) ========= N_yourActorID -======= ")
                .append(0).toString());
        ruleMode = versusRuleMode;
        matchType = versusMatchType;
        canShoot = false;
        // In mode 3, player 1 starts and uses image index 0.
        if (versusMatchType == 3) {
            activePlayer = 1;
            activeSeat = 0;
            tableOffsetX = 71;
            facingLeft = true;
            return;
        }
        activePlayer = 0;
        activeSeat = 1;
        tableOffsetX = 71;
        facingLeft = false;
    }

    private static void pause() {
        long start = System.currentTimeMillis();
        // This busy-waits about 100 ms, yielding so other threads can run.
        while (System.currentTimeMillis() - start < 100L) {
            Thread.yield();
        }
    }

    public static final void resetStats() {
        gameRecord[0] = 1;
        gameRecord[3] = 3000;
        gameRecord[4] = 0;
        gameRecord[5] = 3;
    }

    private static void applyRoundResult(int result) {
        switch (result) {
            case 1:
                gameRecord[3] += wagerAmount;
                System.out.println(new StringBuffer()
                        .append(" GameCanvas.r_peopleInfo[3] ========11111111111111============ ").append(gameRecord[3])
                        .toString());
                wagerAmount = 0;
                System.out.println(new StringBuffer()
                        .append(" GameCanvas.r_peopleInfo[3] ========222222222222============ ").append(gameRecord[3])
                        .toString());
                // wagerAmount is cleared above so it cannot be added twice. Player 1's four round
                // scores are then added before saving.
                for (int i = 0; i < 4; i++) {
                    gameRecord[3] += bonusStats[1][i];
                }
                System.out.println(new StringBuffer()
                        .append(" GameCanvas.r_peopleInfo[3] ========33333333333333333333============ ").append(gameRecord[3])
                        .toString());
                Camera.saveRecords();
                break;
            default:
                break;
        }
    }

    private static void initPlayerInfo(int type, int level, int stage, int reserved1, int reserved2, int reserved3) {
        gameRecord[1] = level;
        gameRecord[2] = stage;
        gameRecord[0] = 1;
        gameRecord[3] = 3000;
        gameRecord[4] = 0;
        gameRecord[5] = 3;
    }

    private static boolean updateHighScores() {
        int rank;
        // Players are ranked by r_peopleInfo[3]. An equal score goes below the stored one.
        for (rank = 0; rank < 3 && gameRecord[3] <= recordScores[rank][1]; rank++) {}
        if (rank >= 3) {
            return false;
        }
        // Shifting down drops the third entry.
        for (int i = 2; i > rank; i--) {
            recordNames[i] = recordNames[i - 1];
            recordScores[i][1] = recordScores[i - 1][1];
            recordScores[i][0] = recordScores[i - 1][0];
            recordScores[i][2] = recordScores[i - 1][2];
        }
        // This is r_peopleInfo[4] out of 8 as a whole percent, so 5 gives 62.
        int winRate = gameRecord[4] * 100 / 8;
        recordNames[rank] = Camera.texts[7][101 + playerCharacters[0]];
        recordScores[rank][1] = gameRecord[3];
        recordScores[rank][0] = playerCharacters[0];
        recordScores[rank][2] = winRate;
        Camera.saveRecords();
        return true;
    }

    private static void shakeBalls() {
        for (Ball ball = cueBall; ball != null && ball.index <= 15; ball = ball.nextBall) {
            // random & 0x28 gives 0, 8, 32 or 40, so each push is that value times 163 (at most
            // 6520) and is never negative.
            ball.translate(0, (int) (163L * ((random.nextInt() & 0x28) << 14) >> 14));
            ball.translate((int) (163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
        }
    }

    private static void randomizeBallAnimations() {
        for (Ball ball = cueBall; ball != null && ball.index <= 15; ball = ball.nextBall) {
            // Sprites with more than 8 frames get a random animation from 2 to 5; all others
            // always get 2.
            ball.sprite.setAnimation(ball.sprite.firstNumber > 8 ? (random.nextInt() & 3) + 2 : 2);
        }
    }

    // Values are 18.14 fixed point.
    private static void applyShot(Ball ball, boolean fullPower) {
        // Values use 18.14 fixed point, where 16384 is 1.0, so fullPower ignores the gauge-based
        // shotPower and shoots at exactly 1.0.
        int power = fullPower ? 16384 : shotPower;
        int[] spin = spinPoint;
        // This normalizes the shared aimVec in place, so callers see it changed after the shot.
        normalizeVector(aimVec);
        copyInto(ball.velocity, aimVec);
        // Speed is power times 180, so full power 16384 gives 2949120.
        ball.speed = (int) (power * 2949120L >> 14);
        // The cast to long comes before the shift because spin << 28 overflows int for any
        // component of 8 raw units or more. The net effect is spin / 9, so a component of 16384
        // gives 1820.
        int sideAmount = (int) (((long) -spin[1] << 28) / 147456L >> 14);
        int followAmount = (int) (((long) spin[0] << 28) / 147456L >> 14);
        copyInto(ball.spin, aimVec);
        // Side spin lies along the aim. It is scaled by sideAmount * 182 and then by power, so
        // zero sideways spin or zero power leaves no side spin.
        scaleVector(ball.spin, (int) (sideAmount * 2981888L >> 14));
        scaleVector(ball.spin, power);
        ball.pendingSpin = (int) ((long) power * followAmount >> 14);
    }

    /**
     * Rotates the aim and clears any target picked by cycleTarget. During a lesson (lessonBall > 0)
     * it traces the cue ball. If that trace hits the lesson ball, the aim snaps onto it, or onto
     * ball 3 in lesson 2.
     */
    private static void aimCueBall(int angle) {
        rotateVector(aimVec, angle);
        targetSlot = -1;
        if (lessonBall > 0) {
            Ball target = balls[lessonBall];
            Ball.syncMirrors();
            applyShot(cueBall.mirror, true);
            // The hit test below sweeps the ghost's displacement: one time unit at full power
            // (180 units) crosses the whole table.
            copyInto(cueBall.mirror.displacement, cueBall.mirror.velocity);
            scaleVector(cueBall.mirror.displacement, cueBall.mirror.speed);
            // estimateCollisionTime returns Integer.MAX_VALUE when nothing is hit, so lessonAimOk becomes true only
            // when a hit was found.
            if (lessonAimOk = Ball.estimateCollisionTime(Integer.MAX_VALUE, cueBall.mirror, target) < Integer.MAX_VALUE) {
                Ball aimAt = lessonIndex != 2 ? target : balls[3];
                setVector(aimVec, aimAt.x - cueBall.x, aimAt.y - cueBall.y);
            }
        }
    }

    /**
     * Steps the aim through the sorted targetTable. With no current target it starts from the slot
     * next to the present aim angle.
     */
    private static void cycleTarget(int step) {
        if (targetLimit > 0) {
            if (targetSlot < 0) {
                int angle = vectorAngle(aimVec[1], aimVec[0]);
                targetSlot = -1;
                // Stops at the first row whose angle is at least the aim angle, or at targetLimit.
                // With angles {10, 50, 90} and aim 60 it stops at 2; step +1 then keeps 2 (90) and
                // step -1 gives 1 (50).
                while (++targetSlot < targetLimit && angle > targetTable[targetSlot][0]) {}
                targetSlot += step;
                if (step > 0) {
                    targetSlot--;
                }
            } else {
                targetSlot += step;
            }
            // Wraps both ends, so -1 becomes targetLimit - 1 and targetLimit becomes 0. This holds
            // only while |step| <= targetLimit.
            targetSlot = (targetSlot + targetLimit) % targetLimit;
            Ball target = balls[targetTable[targetSlot][1]];
            setVector(aimVec, target.x - cueBall.x, target.y - cueBall.y);
            if (lessonBall > 0) {
                // True when the chosen row's ball index equals the number of the lesson ball.
                lessonAimOk = balls[lessonIndex != 2 ? lessonBall : 3].index == targetTable[targetSlot][1];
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
        targetSlot = -1;
        for (int i = 0; i < 16; i++) {
            Ball ball;
            if (!(ball = balls[i]).potted && ball != cueBall && (ballMasks[(activePlayer << 2) + 1] & 1 << ball.index) != 0) {
                int angle = vectorAngle(ball.y - cueBall.y, ball.x - cueBall.x);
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
        spinPoint[0] += deltaX;
        spinPoint[1] += deltaY;
        int length;
        if ((length = vectorLength(spinPoint)) > 147456) {
            scaleVector(spinPoint, 147456);
            divideVector(spinPoint, length);
        }
    }

    /**
     * Prepares a fresh aim for the next shot. The aim vector is kept in demo mode so a lesson's
     * aim survives.
     */
    private static void resetAim() {
        pairCount = 0;
        cueDistance = 131072;
        cueStickPhase = 1;
        cueStick.update();
        if (!breakDone) {
            setVector(aimVec, 0, 16384);
        }
        aimCueBall(0);
        setVector(spinPoint, 0, 0);
        busy = false;
        shotPower = 0;
        powerGauge = 0;
        powerRising = true;
        byte count = 0;
        byte lastIndex = 0;
        if (canShoot && (ruleMode == 0 || ruleMode == 1)) {
            activeBall = 0;
            // Stops once a second matching ball is found, so count ends at 0, 1 or 2. The active
            // ball is set only when exactly one ball of the group is left.
            for (int i = 1; i < 16 && count <= 1; i++) {
                if (!balls[i].potted && (ballMasks[activePlayer << 2] & 1 << balls[i].index) != 0) {
                    count++;
                    lastIndex = (byte) i;
                }
            }
            if (count == 1) {
                activeBall = lastIndex;
            }
        }
    }

    /**
     * Turn-start hook: rebuilds the angle-sorted target list for the active player and queues the
     * one-time message that tells a player its group.
     */
    private static void resetShotState() {
        collectTargets();
        announceGroup();
    }

    /**
     * Runs after a shot has been judged: puts the cue stick back into its idle place behind the
     * cue ball. Balls, masks and turn order stay as they are.
     */
    private static void resetBallState() {
        cueStickPhase = 1;
        cueStick.update();
    }

    /**
     * Refreshes what depends on the cue ball's position before the computer searches for a shot,
     * leaving its aim and power alone.
     */
    private static void prepareAim() {
        Ball.syncMirrors();
        collectTargets();
    }

    /**
     * Drops the key that chose a menu entry so that the next screen starts with no key pressed.
     */
    private static void clearSelection() {
        keyBuffer[0] = keyBuffer[1] = keyBuffer[2] = keyBuffer[3] = (byte) 0;
        latchedKey = 0;
    }

    private static void switchPlayer() {
        activePlayer = 1 - activePlayer;
    }

    /**
     * Updates the shot's contact and cushion masks, but only for a moving ball that has a track.
     * Kind 1 is ball-to-ball contact, kind 2 counts a pot, and kinds 8 to 64 mark cushion touches.
     */
    public static final void handleCollision(Ball first, Ball second) {
        addCollisionPair(first, second);
        if (first.mirror != null) {
            switch (second.type) {
                case 1:
                    {
                        int firstNumber = first.index;
                        int secondNumber = second.index;
                        int bit;
                        // Cushion contact spreads through ball contact. If either ball already has
                        // the bit, the other one gets it too.
                        if ((bit = cushionTouchMask >> firstNumber & 1) != 0) {
                            cushionTouchMask |= bit << secondNumber;
                        } else {
                            int otherBit;
                            if ((otherBit = cushionTouchMask >> secondNumber & 1) != 0) {
                                cushionTouchMask |= otherBit << firstNumber;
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
                        int number = first.index;
                        // In ruleMode 2 every pot counts; otherwise only balls in the active
                        // player's group count.
                        if (ruleMode != 2 && (ballMasks[activePlayer << 2] & 1 << number) == 0) {
                            break;
                        }
                        potCount++;
                        if (number != 0 && (cushionTouchMask & 1 << number) != 0) {
                            bankPotted = true;
                        }
                        if (number != 0 && (contactMask & 1 << number) != 0) {
                            comboPotted = true;
                        }
                        break;
                    }
                case 8:
                case 16:
                case 32:
                case 64:
                    {
                        int number = first.index;
                        cushionTouchMask |= 1 << number;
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
        if (pairCount >= 75) {
            System.err.println("WARNING: Cannot add to collision list: full.");
            return;
        }
        if (pairCount <= 0 || first != collisionPairs[pairCount - 1][0] || second != collisionPairs[pairCount - 1][1]) {
            collisionPairs[pairCount][0] = first;
            collisionPairs[pairCount][1] = second;
            pairCount++;
        }
    }

    private static void resetCollisionFlags() {
        firstHitBall = 0;
        bankPotted = false;
        comboPotted = false;
        contactMask = 0;
        cushionTouchMask = 0;
        potCount = 0;
    }

    private static void resetGame() {
        for (Ball ball = firstBall; ball != null; ball = ball.nextBall) {
            ball.update();
        }
        groupNoticePending[0] = false;
        groupNoticePending[1] = false;
        ballInHand = false;
        foulStreak[0] = 0;
        foulStreak[1] = 0;
        pushOutShot = false;
        pushOutAllowed = false;
        pushOutOffered = false;
        // startLesson sets playPhase to 21, so a lesson's drop count and flags survive this reset.
        if (playPhase != 21) {
            spinKeyLocked = false;
            lessonAimOk = false;
            lessonBall = 0;
            consecutiveCount = 0;
        }

        for (int i = 0; i < 4; ++i) {
            bonusStats[0][i] = 0;
            bonusStats[1][i] = 0;
        }
        for (int i = 0; i < 16; ++i) {
            balls[i].speed = 0;
            setVector(balls[i].displacement, 0, 0);
            setVector(balls[i].spin, 0, 0);
            balls[i].pendingSpin = 0;
            balls[i].delay = 0;
            balls[i].delayBase = 0;
        }

        Ball.syncMirrors();
        randomizeBallAnimations();
        cueDistance = 131072;
        setVector(aimVec, 0, 16384);
        aimCueBall(0);

        setVector(spinPoint, 0, 0);
        cueStickPhase = 0;
        cueStick.update();
        frameOutcome = 0;
        resetCollisionFlags();
        armed = false;
    }

    /**
     * lessonBall selects the lesson's ball. Lessons above 4 keep the previous lessonBall, and
     * spinKeyLocked is true only for lesson 0.
     */
    private static void startLesson() {
        System.out.println("I  dont no  what this   pleas  tell me ...................");
        spinKeyLocked = lessonIndex <= 0;
        switch (lessonIndex) {
            case 0:
            case 1:
                lessonBall = 3;
                break;
            case 2:
            case 3:
                lessonBall = 9;
                break;
            case 4:
                lessonBall = 2;
                break;
            default:
                break;
        }
        lessonStage = 0;
        lessonTipStep = 0;
        breakDone = true;
        ruleMode = 3;
        matchType = 5;
        playPhase = 21;
        owners[0] = -1;
        owners[1] = 0;
        activePlayer = 0;
        armed = false;
        ballInHand = false;
        activeBall = 0;
    }

    /**
     * An index of -1 means pick one. With snapshotCount 7 (three set bits), the first player is
     * randomBelow(2) and the second is 2. From nine set bits up, the second is re-rolled until it
     * differs from the first.
     */
    private static void startGameFlow(int firstPlayerIdx, int secondPlayerIdx) {
        matchType = 0;
        ruleMode = 0;
        canShoot = true;
        int curPlayers = unlockedRoles;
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

        activeSeat = 0;

        tableOffsetX = 71;

        facingLeft = true;
        armed = false;
        ballInHand = false;


    }

    /**
     * Sets up player 0 from gameRecord and player 1 from Camera.sceneCount, switching
     * activePlayer before each setPlayerImage.
     */
    private static void enableControl() {
        canShoot = false;
        for (Ball ball = firstBall; ball != null; ball = ball.nextBall) {
            ball.update();
        }
        activePlayer = 0;
        owners[0] = -1;

        setPlayerImage(gameRecord[1]);
        System.out.println(new StringBuffer().append("game_people_info[1] ===== aaaeeeaaaaaa=== ").append(gameRecord[1])
                .toString());
        ruleMode = gameRecord[2];

        setPlayerImage(playerCharacters[0]);
        System.out.println(new StringBuffer().append("44444444 ====p_int_array1d[0] === ").append(playerCharacters[0]).toString());
        activePlayer = 1;
        owners[1] = 0;
        if (Camera.sceneCount > 0)
            gameRecord[4] = Camera.sceneCount - 1;
        else
            gameRecord[4] = 0;

        int opponent = gameRecord[4];
        System.out.println(new StringBuffer().append("r_peopleInfo[4] ====aaaaaaaaaaaaaaaaa a========== ").append(gameRecord[4])
                .toString());
        playerCharacters[1] = opponent;
        System.out.println(new StringBuffer().append("p_int_array1d[0] ======= bbbbbb == ").append(playerCharacters[0]).toString());
        // For example, with sceneCount 3 the opponent starts at 2. If player 0's level is 2 or
        // less, the opponent becomes 3.
        if (opponent >= playerCharacters[0]) {
            playerCharacters[1] = Camera.sceneCount;
            System.out.println(new StringBuffer()
                    .append("EnemyId[1] ====eeeeeeellllllllllllllllllllllllllllll888888888888888888==== ").append(playerCharacters[1])
                    .toString());
        }
        System.out.println(new StringBuffer().append("p_int_array1d[1] ====cccccccccc== ").append(playerCharacters[1]).toString());
        setPlayerImage(playerCharacters[1]);
        activeSeat = 1;
        tableOffsetX = 71;
        facingLeft = false;
        matchType = 1;
        ruleMode = gameRecord[2];
        foulStreak[0] = 0;
        foulStreak[1] = 0;
        armed = false;
        ballInHand = false;
    }

    /**
     * Places the 16 ball sprites from one rack of pocketPositions, shifted right by tableOffsetX. Rack 1
     * puts slot 2 at entries 36 and 37.
     */
    private static void applyRackLayout(int rack) {
        int base = rack << 5;
        byte slot = 0;
        for (Ball ball = cueBall; ball != null && ball.index <= 15; ball = ball.nextBall) {
            ball.sprite.x = snapshotPositions[base + (slot << 1)] + tableOffsetX;
            ball.sprite.y = snapshotPositions[base + (slot << 1) + 1];
            slot++;
        }
        replayFrame++;
    }

    private static void setupBallsAndMasks() {
        for (int i = 1; i <= 7; i++) {
            balls[i].sprite = new Animation(0, 3, 4);
            balls[i].update();
        }
        for (int i = 9; i <= 15; i++) {
            balls[i].sprite = new Animation(0, 3, 6);
            balls[i].update();
        }
        // 65278 covers balls 1 to 7 and 9 to 15, leaving out the cue ball and ball 8. On an open
        // table both players may target any of those.
        ballMasks[1] = 65278;
        ballMasks[5] = 65278;
        ballMasks[0] = 65278;
        ballMasks[4] = 65278;
        tableOpen = true;
    }

    private static void setupMasks() {
        ballMasks[1] = 65278;
        ballMasks[5] = 65278;
        ballMasks[0] = 65278;
        ballMasks[4] = 65278;
        tableOpen = true;
    }

    /**
     * Runs the script, then resumes it from scriptStack[0] until that holds -1. Each pass hands it
     * the next collision pair in the event fields. Once the pairs run out, the fields read -1, -1,
     * 0 and a null pair.
     */
    private static void processCollisions() {
        collisionCount = 0;
        scriptStack[0] = 0;
        stepRules(0, 0);
        while (scriptStack[0] != -1) {
            stepRules(scriptStack[0], 1);
            if (pairCursor >= pairCount) {
                eventBall = -1;
                otherBall = -1;
                eventType = 0;
                currentPair = null;
                continue;
            }
            eventType = collisionPairs[pairCursor][1].type;
            eventBall = collisionPairs[pairCursor][0].index;
            otherBall = collisionPairs[pairCursor][1].index;
            currentPair = collisionPairs[pairCursor++];
        }
    }

    /**
     * Records the id, name and portrait in the active player's slots, so callers must set
     * activePlayer first. Id 1 takes the chosen hero's name.
     */
    private static void setPlayerImage(int imageId) {
        if (chipImage == null) {
            chipImage = loadImage("table/0");
        }
        if (shopItemImages[7] == null) {
            shopItemImages[7] = loadImage("shop/7");
        }
        if (comboBadgeImage == null) {
            comboBadgeImage = loadImage("table/1");
        }
        if (comboBarImage == null) {
            comboBarImage = loadImage("table/4");
        }
        playerCharacters[activePlayer] = imageId;
        if (imageId == 1) {
            playerNames[activePlayer] = nameList[actorType];
        } else {
            playerNames[activePlayer] = Camera.texts[7][imageId + 101];
        }
        System.out.println(new StringBuffer().append("e_people_name[ap_int] ====== ").append(playerNames[activePlayer])
                .append(" imageID === ").append(imageId).toString());
        bestScores[activePlayer] = imageId;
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
        for (int i = 0; i < betMoneyImages.length; i++) {
            if (betMoneyImages[i] != null) {
                betMoneyImages[i] = null;
                System.out.println("  \u5c06\u8d4c\u6ce8  \u56fe\u7247\u6e05\u6389 ");
            }
        }
        modeImage = null;
        mode1Image = null;
        mode2Image = null;
        modeSelectPointImage = null;
    }

    /**
     * The deadline is measured from the cached lastFrameTime, not a fresh clock read.
     */
    private static void transitionDelay(long delay) {
        timerDeadline = lastFrameTime + delay;
    }

    /**
     * Strict comparison, so this is true only once lastFrameTime is past the deadline. After
     * clearTimer it is true for any positive time.
     */
    private static boolean isTimeUp() {
        if (timerDeadline < lastFrameTime) {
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
        (offset = Ball.vectorStack[++Ball.vectorTop])[0] = cueBall.x - 589824;
        offset[1] = cueBall.y + 1474560;
        int length;
        if ((length = vectorLength(offset)) > 163840) {
            // Scale factor = 163840 * 2^14 / length, a 14-bit ratio. At a length of 327680 it is
            // 8192 (one half), which pulls the ball back onto the radius.
            scaleVector(offset, (int) (43980465111040L / length >> 14));
            cueBall.x = offset[0] + 589824;
            cueBall.y = offset[1] - 1474560;
        }
        Ball.vectorTop--;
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
            cueBall.translate(cueStepSize, 0);
            if (behindHeadString && ruleMode == 1) {
                clampCueBallToArc();
            } else if (cueBall.x > 1028096) {
                cueBall.x = 1028096;
            }
        }
        if (keyBuffer[1] == -3 || keyBuffer[1] == 52) {
            moved = true;
            cueBall.translate(-cueStepSize, 0);
            if (behindHeadString && ruleMode == 1) {
                clampCueBallToArc();
            } else if (cueBall.x < 184320) {
                cueBall.x = 184320;
            }
        }
        if (keyBuffer[1] != -1 && keyBuffer[1] != 50) {
            if (keyBuffer[1] == -2 || keyBuffer[1] == 56) {
                moved = true;
                cueBall.translate(0, -cueStepSize);
                if (behindHeadString && ruleMode == 1) {
                    clampCueBallToArc();
                } else if (cueBall.y < -1896448) {
                    cueBall.y = -1896448;
                }
            }
        } else {
            moved = true;
            cueBall.translate(0, cueStepSize);
            if (behindHeadString) {
                if (cueBall.y > -1490944) {
                    cueBall.y = -1490944;
                }
            } else if (cueBall.y > -184320) {
                cueBall.y = -184320;
            }
        }
        return moved;
    }

    /**
     * 254 is balls 1 to 7 and 65024 is balls 9 to 15; each is set as both the group mask and the
     * target mask. groupNoticePending is set so announceGroup tells each player their group once.
     */
    private static void assignGroups(int firstPlayer, int secondPlayer) {
        tableOpen = false;
        ballInHand = true;
        groupNoticePending[0] = true;
        groupNoticePending[1] = true;
        ballMasks[firstPlayer << 2] = 254;
        ballMasks[secondPlayer << 2] = 65024;
        ballMasks[(firstPlayer << 2) + 1] = 254;
        ballMasks[(secondPlayer << 2) + 1] = 65024;
        // These values choose the message in announceGroup.
        targetGroups[firstPlayer] = 3;
        targetGroups[secondPlayer] = 11;
        if (ruleMode == 1) {
            targetGroups[firstPlayer] = 1;
            targetGroups[secondPlayer] = 3;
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
        playPhase = 2;
        if (ruleMode == 0) {
            setupRack(0);
            System.out.println("b_init ball 3");
            setupMasks();
        } else if (ruleMode == 1) {
            setupRack(0);
            System.out.println("b_init ball  4");
            setupBallsAndMasks();
        } else if (ruleMode == 2) {
            setupRack(1);
            System.out.println("b_init ball  5");
            setupMasks();
        }
        shakeBalls();
        breakDone = false;
        respotPending = false;
        resetGame();
        if (actionType == 4) {
            // Counts down, never below 0.
            if (gameRecord[5] > 0) {
                gameRecord[5]--;
            } else {
                gameRecord[5] = 0;
            }
        }
        if (ruleMode == 2) {
            ballInHand = true;
            tableOpen = false;
            activeBall = 1;
            // (1 - activePlayer << 2) parses as ((1 - activePlayer) << 2), the other player's
            // slot. Both players may only target ball 1.
            ballMasks[(activePlayer << 2) + 1] = 1 << activeBall;
            ballMasks[(1 - activePlayer << 2) + 1] = 1 << activeBall;
            targetGroups[0] = activeBall;
            targetGroups[1] = activeBall;
            pushEvent(1, 0);
        } else {
            activeBall = 0;
        }
        armed = true;
        if (actionType == 3) {
            // For example, opponent level 2 posts event 59.
            pushEvent(53 + 3 * playerCharacters[1], 1);
        }
        cueBallInHand = false;
        flagBits = 0;
    }

    private static void computeShot() {
        cueStickPhase = 9;
        // Equals shotPower * 30 + 49152, so shotPower 100 gives 52152.
        pullBackLimit = shotPower * 90 / 3 + 49152;
        Ball.syncMirrors();
        pairCount = 0;
        applyShot(cueBall.mirror, false);
        if (!breakDone) {
            traceSteps = 0;
            traceBudget = 66;
            // follow the shot until the cue ball first strikes another ball
            do {
                // A negative return means the budget of 66 ran out. The budget is refilled and one
                // more step is counted.
                if ((traceBudget = Ball.advanceBalls(Ball.mirrorHead, traceBudget, false)) >= 0) {
                    if (Ball.secondCollisionBall != null && Ball.secondCollisionBall.type == 1) {
                        break;
                    }
                } else {
                    traceBudget = 66;
                    traceSteps++;
                }
            } while (cueBall.mirror.isMoving());
            // traceSteps becomes -1 when the trace ended on something other than a ball.
            if (Ball.secondCollisionBall != null && Ball.secondCollisionBall.type != 1) {
                traceSteps = -1;
            }
            snapshotStep = 0;
            snapshotCount = 0;
            return;
        }
    }

    private static void announceGroup() {
        // && binds tighter than ||. With matchType 2 either player can get the message; otherwise
        // only player 0. Clearing groupNoticePending makes it a one-time message.
        if (matchType == 2 && groupNoticePending[activePlayer] || activePlayer == 0 && groupNoticePending[0]) {
            groupNoticePending[activePlayer] = false;
            switch (targetGroups[activePlayer]) {
                case 1:
                    pushEvent(46, 0);
                    return;
                case 3:
                    // Group 3 uses message 45 in ruleMode 1 and 48 otherwise.
                    pushEvent(ruleMode != 1 ? 48 : 45, 0);
                    return;
                case 11:
                    pushEvent(47, 0);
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
        if (menuBackImage == null) {
            menuBackImage = loadImage("backImage");
        }
        if (titleImage == null) {
            titleImage = loadImage("titleImage");
        }
    }

    private static void handleMenuChoice() {
        byte choice = handleMenuKeys(Camera.gameMenu);
        latchedKey = 0;
        switch (choice) {
            case 28:
                Camera.drawBackground(screenGraphics);
                returnToPreviousState();
                return;
            case 29:
                setState(30);
                return;
            case 30:
                setState(32);
                return;
            case 31:
                lastSelection = 27;
                setState(15);
                return;
            case 32:
                lastSelection = 35;
                // Choice 32 leaves the game: music stops, 86 is queued as the next screen, and the
                // screen closes.
                pendingState = 86;
                if (musicPlayer != null) {
                    Camera.stopMusic();
                }
                keepRunning = false;
                unwindToState(-1);
                Camera.close();
                return;
            default:
                Camera.drawBackground(screenGraphics);
                Camera.drawMenu(screenGraphics, Camera.gameMenu, -1, -1);
                return;
        }
    }

    private void updateMainMenu()
    {
        if(boardImage == null)
            boardImage = loadImage("table/3");
        if(hitPointImage == null)
            hitPointImage = loadImage("table/2");
        if(money1Image == null)
            money1Image = loadImage("money1");
        if(money0Image == null)
            money0Image = loadImage("money0");
        if(shopItemImages[3] == null)
            shopItemImages[3] = loadImage("shop/3");
        for(int i = 0; i < shopItemImages.length; i++)
            if(shopItemImages[i] == null)
                shopItemImages[i] = loadImage("shop/" + i);

        if(boardImage == null)
            boardImage = loadImage("cue1");
        if(apImage == null)
            apImage = loadImage("ap");
        if(comboEffectImage == null)
            comboEffectImage = loadImage("Effect");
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
                prevMenuItem(0, 8);
            else
            if(keyBuffer[0] == -2 || keyBuffer[0] == '8')
                nextMenuItem(8, 0);
            else
            if(keyBuffer[0] == -6 || keyBuffer[0] == '5' || keyBuffer[0] == -5)
            {
                latchedKey = 0;
                transitioning = true;
            }
        }
        if(transitioning)
        {
            if(++animIndex > Camera.animFrames.length - 1)
            {
                // Holds the last animation frame while menuExitTimer runs down, so the animation does
                // not wrap during the transition.
                animIndex = (byte)(Camera.animFrames.length - 1);
                // menuExitTimer is a byte that drops by 6 per frame until it passes -80, so from 0 it
                // takes 14 frames to reach -84. The value is then held at -80 and the chosen menu
                // entry is dispatched once.
                if((menuExitTimer -= 6) < -80)
                {
                    menuExitTimer = -80;
                    transitioning = false;
                    switch(select)
                    {
                    default:
                        break;

                    case 2:
                        actionType = 7;
                        pushState(55);
                        break;

                    case 4:
                        deferredState = 52;
                        pendingStep = 2;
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
                        pendingStep = 0;
                        break;
                        
                    case 0:
                        resetGameData();
                        actionType = 4;
                        pushState(60);
                        break;

                    case 6:
                        actionType = 11;
                        pushState(36);
                        break;

                    case 7:
                        actionType = 5;
                        versusMatchType = 3;
                        pushState(35);
                        break;

                    case 8:
                        actionType = 5;
                        pushState(44);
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

    private static void dispatchTurn()
    {
        try
        {
            // The order matters. Queued messages are shown first (state 43), then a seat change
            // (24), then re-spotting, and only after that the normal turn. Each branch returns so
            // that one state is pushed per call.
            if(!eventQueueEmpty())
            {
                exitState = -1;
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
            if(respotPending)
            {
                int sp[] = new int[2];
                int dy = 0x12000;
                // Only one pocketed ball is re-spotted per call: its bit is cleared and the method
                // returns, so each later call takes the next highest set bit of respotMask, from 15
                // down to 1. respotPending is cleared only once no bits are left.
                for(int i = 15; i > 0; i--)
                {
                    if((respotMask >> i & 1) == 0)
                        continue;
                    Ball ball = balls[i];
                    setVector(sp, ball.x, ball.y);
                    ball.x = 0x98000;
                    ball.y = -0x90000;
                    // step along the line until the ball no longer overlaps another one
                    do
                    {
                        // Keeps stepping the ball along y until overlapsAny reports no contact.
                        // Reaching the limit sends it back to the restart line and reverses the
                        // step, and the reversed dy stays in effect for the rest of this search.
                        if(!Ball.overlapsAny(ball))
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
                    ball.sprite.setAnimation(2);
                    // cornerMin receives the free spot that was found, while the ball itself goes
                    // back to the position saved in sp before the search.
                    setVector(ball.cornerMin, ball.x, ball.y);
                    ball.setPosition(sp[0], sp[1]);
                    carriedBall = ball;
                    exitState = -1;
                    respotMask &= ~(1 << i);
                    pushState(22);
                    return;
                }

                respotPending = false;
            }
            if(reracked && !breakDone)
            {
                carriedBall = cueBall;
                // exitState is 5 when owners[activePlayer] is -1 and 18 otherwise. The 18 case
                // goes to state 18; the 5 case places the cue ball and goes to state 22.
                exitState = owners[activePlayer] == -1 ? 5 : 18;
                cueBallInHand = true;
            }
            if(cueBallInHand && !cueBallPlaced)
            {
                resetShotState();
                carriedBall = cueBall;
                exitState = owners[activePlayer] == -1 ? 5 : 18;
                if(exitState == 18)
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
            if(shotConfirmed)
            {
                pushState(10);
            } else
            {
                resetShotState();
                if(owners[activePlayer] == -1)
                {
                    Camera.choiceMade = false;
                    pushState(6);
                } else
                {
                    streakCount = 0;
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
        byte result = handleMenuKeys(Camera.dialogParams);
        System.out.println((new StringBuffer()).append("key_result =======================aaaaaaaaaaaaaaaaaaaaaaaa=========== ").append(result).append(" V_int_static_fld======= ").append(lastSelection).append(" S_int_static_fld ====== ").append(matchType).toString());
        latchedKey = 0;
        // Result 63 and 64 are the two answers to the dialog named by lastSelection, and matchType
        // further selects the outcome. Under lastSelection 24, the second ball level is raised by
        // one before the match starts.
        if(result == 63)
        {
            switch(lastSelection)
            {
            case 21:
            case 24:
            case 27:
            	System.out.println("S_int_static_fld =============================== " + matchType);
                switch(matchType)
                {
                case 0:
                	if(lastSelection == 24){
                		startGameFlow(playerCharacters[0], playerCharacters[1] + 1);
                	}
                	else
		                startGameFlow(playerCharacters[0], playerCharacters[1]);
					unwindToState(2);
					break;   
					
                case 1:
                	System.out.println("bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
                    pushState(28);
                    break;

                case 2:
                case 3:
                    unwindToState(46);
                    break;

                case 5:
                    // Dialog 21 sits right on the lesson 21; dialog 27 (pause menu) on the play
                    // state above it, which is dropped too.
                    if(lastSelection == 27)
                        stackTop--;
                    popAndSetState(21);
                    break;

                default:
                    break;
                }
                break;

            case 23:
                if(confirmPending && matchType == 5)
                {
                    confirmPending = false;
                    Camera.playSound();
                    pushEvent(3, 0);
                    exitState = 28;
                    pushState(43);
                    return;
                }
                unwindToState(28);
                break;

            case 25:
                pushOutShot = true;
                pushOutAllowed = false;
                returnToPreviousState();
                break;

            case 26:
                pushOutOffered = false;
                returnToPreviousState();
                break;

            case 35:
            	System.out.println("**************************************************************************************");
	            pendingState = 86;
	            if(musicPlayer != null)
	                Camera.stopMusic();
	            keepRunning = false;
	            unwindToState(-1);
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
            	switch(matchType){
            		// The state 43 exits (exitState 45 or 46) are taken only for matchType 5 with a
            		// pending confirmation and actionType 4 or 5; every other case falls through
            		// to state 28.
            		case 5: if(confirmPending){
            			confirmPending = false;
	                    Camera.playSound();
	                    if(actionType == 4)
	                    {
	                        pushEvent(3, 0);
	                        exitState = 45;
	                        pushState(43);
	                        return;
	                    }
	                    if(actionType == 5)
	                    {
	                        pushEvent(3, 0);
	                        exitState = 46;
	                        pushState(43);
	                        return;
	                    }
            		}
            	}
            	unwindToState(28);
                break;
                
            case 23:
            case 27:
                returnToPreviousState();
                break;

            case 24:
                unwindToState(28);
                break;

            case 26:
                pushOutOffered = false;
                switchPlayer();
                returnToPreviousState();
                break;

            case 25:
                pushOutShot = false;
                pushOutAllowed = false;
                returnToPreviousState();
                break;

            case 35:
                returnToPreviousState();
                break;
                
            case 37:
                cueBallInHand = false;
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
            assignGroups(1 - activeSeat, activeSeat);
            returnToPreviousState();
            return;
        }
        if(result == 71)
        {
            assignGroups(activeSeat, 1 - activeSeat);
            returnToPreviousState();
            return;
        }
        if(result == 61)
        {
            returnToPreviousState();
            return;
        }
    }

    private static void toggleSound()
    {
        if(keyBuffer[0] == -6 || keyBuffer[0] == -5 || keyBuffer[0] == '5' || keyBuffer[0] == '4' || keyBuffer[0] == '6' || keyBuffer[0] == -3 || keyBuffer[0] == -4)
        {
            // In this code musicOn set to true goes together with starting the music, and false
            // goes together with stopping it.
            if(musicOn)
            {
                musicOn = false;
                Camera.stopMusic();
            } else
            {
                musicOn = true;
                Camera.playMusic();
            }
            Camera.playSound();
        } else
        if(keyBuffer[0] == -7)
            returnToPreviousState();
    }

    private void handleHelpKeys()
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
                musicOn = true;
                Camera.playMusic();
            } else
            {
                musicOn = false;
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
            unwindToState(28);
    }

    private static void handleShopKeys()
    {
        switch(keyBuffer[0])
        {
        case -4:
        case '6':
            // shopCursor stays within 0 to 6, matching the seven entries of barFlags and itemEffects.
            shopCursor = shopCursor >= 6 ? 6 : ++shopCursor;
            break;

        case -3:
        case '4':
            shopCursor = shopCursor <= 0 ? 0 : --shopCursor;
            break;

        case -6:
        case -5:
        case 53:
            // A non-zero barFlags entry marks an item as already bought, so it cannot be bought
            // twice.
            if(barFlags[shopCursor] != 0)
                break;
            System.out.println((new StringBuffer()).append("r_peopleInfo[3] ==== ").append(gameRecord[3]).toString());
            switch(shopCursor)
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
                    barFlags[shopCursor] = itemEffects[shopCursor];
                    gameLevel = shopCursor;
                }
                break;

            case 1:
            case 3:
            case 5:
            case 6:
                if(gameRecord[3] >= 5000)
                {
                    gameRecord[3] -= 5000;
                    barFlags[shopCursor] = itemEffects[shopCursor];
                    gameLevel = shopCursor;
                    // Buying 1, 3 or 5 also writes a value into the entry just below it (0, 2 or
                    // 4). These are the same values that applyBonus gives as a starting grant.
                    if(shopCursor == 1)
                    {
                        Camera.boughtItem1 = true;
                        barFlags[0] = 8192;
                        break;
                    }
                    if(shopCursor == 3)
                    {
                        Camera.boughtItem3 = true;
                        barFlags[2] = 2;
                        break;
                    }
                    if(shopCursor == 5)
                    {
                        Camera.boughtItem5 = true;
                        barFlags[4] = 400;
                    }
                }
                break;
            }
            break;

        case -7:
            leavingShop = true;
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

    private static void handleShopkeeperKeys()
    {
        switch(keyBuffer[0])
        {
        case 53:
            if(!leavingShop)
            {
                setState(49);
                return;
            }
            deferredState = 80;
            pendingStep = 2;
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
            // and down scroll textScrollLine within the bounds of dialogLines.
            pendingState = stateStack[stackTop];
            pendingStep = 2;
            select = 0;
            stackTop--;
        } else
        if(keyBuffer[0] == -1 && textScrollLine > 0)
            textScrollLine--;
        else
        if(textScrollLine < dialogLines.length - 1 && keyBuffer[0] == -2)
            textScrollLine++;
    }

    private static void handlePowerKeys()
    {
        if(keyBuffer[0] == -6)
        {
            pushState(31);
        } else
        if(keyBuffer[0] == '5' || keyBuffer[0] == -5)
        {
            // Both '5' and -5 end the game, and the state to return to is the one below on the
            // stack.
            shotConfirmed = true;
            hintOn = false;
            cueStickPhase = 1;
            returnToPreviousState();
            deferredState = 0;
        } else
        if(keyBuffer[0] == -7)
        {
            powerGauge = 0;
            hintOn = true;
            // The right soft key shows a hint. If drawBall is set, state 7 is deferred through
            // deferredState; otherwise the previous state is resumed.
            cueStick.update();
            if(drawBall)
            {
                pendingStep = 2;
                deferredState = 7;
            } else
            {
                if(matchType == 5)
                    lessonStage = 0;
                cueStickPhase = 1;
                returnToPreviousState();
                deferredState = 0;
            }
        }
    }

    private static void handleAimKeys()
    {
        if(!eventQueueEmpty())
        {
            exitState = -1;
            pushState(43);
            return;
        }
        if(activeSeat != activePlayer)
        {
            activeSeat = activePlayer;
            pushState(24);
            return;
        }
        if(reracked && cueBallInHand)
        {
            cueBall.cornerMin[0] = cueBall.x;
            cueBall.cornerMin[1] = cueBall.y;
            carriedBall = cueBall;
            pushState(22);
            System.out.println("cccccccccccccccccccccccccccccccccccccccccccccc");
            return;
        }
        if(lessonAimOk && lessonBall > 0)
        {
            // For lessonIndex 4, lessonBall alternates between 3 and 0; every other hand resets it to
            // 0. Each drop advances lessonTipStep, which offsets into that hand's row of
            // Camera.lessonTipBase.
            if(lessonIndex == 4)
            {
                if(lessonBall != 3)
                    lessonBall = 3;
                else
                    lessonBall = 0;
            } else
            {
                lessonBall = 0;
            }
            lessonAimOk = false;
            lessonTipStep++;
            pushEvent(Camera.lessonTipBase[lessonIndex][1] + lessonTipStep, 1);
            exitState = -1;
            pushState(43);
            return;
        }
        if(keyBuffer[0] == '5' || keyBuffer[0] == -5)
        {
            pendingStep = 2;
            deferredState = 9;
            return;
        }
        if(keyBuffer[0] == '0' && !spinKeyLocked)
        {
            hintOn = true;
            pendingStep = 2;
            deferredState = 7;
            return;
        }
        if(keyBuffer[0] == -6)
        {
            pushState(31);
            return;
        }
        if(keyBuffer[0] == -6 && cueBallInHand)
            reracked = true;
        boolean hintUsed = false;
        // Aiming reads keyBuffer[1], unlike the other keys here, which read keyBuffer[0]; -3 and
        // '4' turn one way, -4 and '6' the other.
        if(keyBuffer[1] == -3 || keyBuffer[1] == '4')
        {
            hintUsed = true;
            aimCueBall(aimStep);
        }
        if(keyBuffer[1] == -4 || keyBuffer[1] == '6')
        {
            hintUsed = true;
            aimCueBall(-aimStep);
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
            aimStep = Math.min(aimStep + 8192, 98304);
        else
            aimStep = 4096;
    }

    private static void updateRollingBalls()
    {
        // Ball.movingMask is reset before simulate, so a zero afterwards means nothing moved in this
        // frame and the shot can be finished.
        Ball.movingMask = 0;
        // Simulation steps per frame: always 66 once the break is done, otherwise frameTime capped at 132.
        // For example, frameTime 200 gives 132 and frameTime 50 gives 50.
        int steps = breakDone ? 66 : 132 >= frameTime ? frameTime : 132;
        Ball.simulate(steps);
        if(keyBuffer[0] == -6)
        {
            pushState(31);
            return;
        }
        if(Ball.movingMask == 0)
        {
            processCollisions();
            pendingStep = 2;
            deferredState = 14;
            return;
        }
    }

    /**
     * Wraps around: with upper 5, moving up from index 0 gives 5.
     */
    private static void prevMenuItem(int lower, int upper)
    {
        select = select <= 0 ? upper : --select;
    }

    /**
     * Wraps around: with upper 5, moving down from index 5 gives 0.
     */
    private static void nextMenuItem(int upper, int lower)
    {
        select = select >= upper ? 0 : ++select;
    }

    /**
     * Fires once every 17 calls, then starts counting again.
     */
    private void tickFirstLogo()
    {
        lastInput++;
        if(lastInput >= 17)
        {
            lastInput = 0;
            pendingStep = 1;
        }
    }

    /**
     * Unlike tickFirstLogo, the counter is not reset here, so once 5 is reached every later call
     * sets pendingStep to 2 again.
     */
    private void tickSecondLogo()
    {
        lastInput++;
        if(lastInput >= 5)
            pendingStep = 2;
    }
    
    private static void loadActorImages(int i)
    {
        try
        {
            actorHeadImage = loadImage((new StringBuffer()).append("head/actor").append(actorType).toString());
            enemyHeadImage = loadImage((new StringBuffer()).append("head/enemy").append(Camera.enemyIndex).toString());
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("\u52A0\u8F7D\u4EBA\u7269\u56FE\u7247\u5F02\u5E38..").append(e).toString());
        }
        if(enemyImage == null)
            enemyImage = loadImage((new StringBuffer()).append("enemy/").append(i).toString());
    }

    private static void loadPowerImages()
    {
        for(int i = 0; i < powerImages.length; i++)
            if(powerImages[i] == null)
                powerImages[i] = loadImage((new StringBuffer()).append("power/").append(i).toString());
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
            demoFrameImages[i] = loadImage((new StringBuffer()).append("demo/f").append(i).toString());

        if(cueImage == null)
            cueImage = loadImage("cue0");
        for(int i = 0; i < 3; i++)
            if(heroHeadImages[i] == null)
                heroHeadImages[i] = loadImage((new StringBuffer()).append("head/actor").append(i).toString());

        if(betMoneyImages[5] == null)
            betMoneyImages[5] = loadImage("betMoney/5");
        if(cueStickImage ==null)
            cueStickImage = loadImage("cue");
        if(enemy10Image ==null)
            enemy10Image = loadImage("head/enemy10");
    }

    private void resetGameData()
    {
        for(int i = 0; i < barFlags.length; i++)
            barFlags[i] = 0;

        // Slots 0 to 2 start at 0 and every later slot at -1.
        for(int i = 0; i < Camera.gateStates.length; i++)
            if(i <= 2)
                Camera.gateStates[i] = 0;
            else
                Camera.gateStates[i] = -1;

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
            if(heroHeadImages[i] != null)
                heroHeadImages[i] = null;

        if(mapImages[0] != null)
            mapImages[0] = null;
        for(int i = 0; i < 3; i++)
            if(demoImages[i] != null)
                demoImages[i] = null;

        for(int i = 0; i < 6; i++)
            if(demoFrameImages[i] != null)
                demoFrameImages[i] = null;

        if(betMoneyImages[5] != null)
            betMoneyImages[5] = null;
    }

    /**
     * Steps back one slot and resumes the state stored there; the entry that was on top is simply
     * left behind. pendingStep 1 marks this as a return, while a fresh setState leaves it at 0.
     */
    private static void returnToPreviousState()
    {
        stackTop--;
        pendingState = stateStack[stackTop];
        pendingStep = 1;
    }

    /**
     * This reads the current top before decrementing, so the next state is the one already on top,
     * not the one below it. handleListScroll repeats the same order inline.
     */
    private static void popStateAndRun()
    {
        pendingState = stateStack[stackTop];
        pendingStep = 2;
        stackTop--;
    }

    /**
     * deferredState holds a state number that the handlers set together with pendingStep 2, and 0
     * means nothing is waiting. It is cleared after use so the same state is not entered twice.
     */
    private static void flushPendingState()
    {
        setState(deferredState);
        deferredState = 0;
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
        pendingStep = 0;
    }

    // ★ 主状态切换器
    // 子步骤分发：currentStep == 0 做初始化，currentStep == 1 做逐帧逻辑，currentStep == 2 做收尾
    private void runStateMachine() {
        final int STEP_LOGIC = 1;  // 每帧执行的主逻辑

        if (currentState != pendingState) {
            currentState = pendingState;
        }
        if (currentStep != pendingStep) {
            currentStep = pendingStep;
        }
        switch (currentState) {

        case 0:
            switch (currentStep) {
            case 0:
            	tickFirstLogo(); 
            	break;

            case 1:
                tickSecondLogo();
                break;

            case 2:
            	setState(29); 
            	break;
            }

        	break;

        case 1:
            switch (currentStep) {
            case 0:
                playPhase = 1;
                setupRack(2);
                resetGame();
                busy = false;
                canShoot = false;
                shotConfirmed = false;
                lagBallPlaced = false;
                breakDone = true;
                eightBall.setPosition(0, 0);
                cueStickPhase = 1;
                cueStick.update();
                pairCount = 0;
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                cueStick.update();

                // The message queue drains through state 43 before any other logic in this step.
                // exitState is reset to -1 on every such push, and state 22 reads -1 as returning
                // to the previous state.
                if (!eventQueueEmpty()) {
                    exitState = -1;
                    pushState(43);
                    break;
                }

                if (activeSeat != activePlayer) {
                    activeSeat = activePlayer;
                    pushState(24);
                } else if (!shotConfirmed) {
                    resetShotState();

                    if (owners[activePlayer] == -1) {
                        pushState(8);
                    } else {
                        streakCount = 0;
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
                cueBallPlaced = false;
                startRound();
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                dispatchTurn();
                break;
            }
        	break;

        case 3:
            switch (currentStep) {
            case 0:
                // && binds before ||. resultCode is 0 when player 0 ends with frameOutcome 2 or
                // player 1 ends with 3. Every other case, including frameOutcome 0 or 1, gives
                // 1.
                if (activePlayer == 0 && frameOutcome == 2 || activePlayer == 1 && frameOutcome == 3) {
                    resultCode = 0;
                } else {
                    resultCode = 1;
                }

                // Messages are queued only when playPhase is not 1 and matchType is 0 or 1.
                if (playPhase != 1 && (matchType == 1 || matchType == 0)) {
                    if (resultCode == 0) {
                    	// Message ids step by 3 per value of playerCharacters[1]. For example, level 2
                    	// queues 61 for resultCode 0 and 60 otherwise.
                    	pushEvent(55 + (3 * playerCharacters[1]), 1);
                        pendingStep = 1;
                        break;
                    } else {
                    	pushEvent(54 + (3 * playerCharacters[1]), 1);
                    }
                }
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                if (!eventQueueEmpty()) {
                    exitState = -1;
                    pushState(43);
                    break;
                }

                if (playPhase == 1) {
                    if (frameOutcome == 1) {
                        unwindToState(1);
                    } else {
                        unwindToState(2);
                    }
                    break;
                }

                if (playPhase == 21) {
                    returnToPreviousState();
                    break;
                }

                // The checks run in this order: queued messages, then playPhase 1 and 21, then
                // matchType. With matchType not 1, resultCode 0 goes to state 4 unless matchType is 2.
                // With matchType 2, state 4 is chosen only when resultCode equals activeSeat.
                // Everything else goes to 23. matchType 1 goes through state 41, which picks 4 or 23
                // by resultCode.
                if (matchType != 1) {
                    if (resultCode == 0 && matchType != 2) {
                        popAndSetState(4);
                    } else {
                        if (resultCode == activeSeat && matchType == 2) {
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
                applyRoundResult(matchType);
                transitionDelay(40L);
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                System.out.println("d_boolean_judgeTimecounter() ==== " + isTimeUp());
                System.out.println("S_int_static_fld ==vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv===== " + matchType);

                if (isTimeUp()) {
                    System.out.println("S_int_static_fld ======= " + matchType);
                    // matchType 0 and 1 leave through step 2 to states 42 and 40. Scores 2 and 3
                    // open dialog 15 with selection 24, and 5 goes to state 28.
                    switch (matchType) {
                        case 0:
                            pendingStep = 2;
                            deferredState = 42;
                            break;

                        case 1:
                            System.out.println(" game_people_info[4]==========666666++++++++++++++++++++++++++===========  " + gameRecord[4]);
                            // gameRecord[5] is set to 3 before saving. State 23 marks
                            // gameRecord[0] with 3 only while gameRecord[5] is still 0.
                            gameRecord[5] = 3;
                            Camera.saveData();
                            Camera.reloadData();
                            pendingStep = 2;
                            deferredState = 40;
                            break;

                        case 2:
                        case 3:
                            lastSelection = 24;
                            pushState(15);
                            break;

                        case 5:
                            unwindToState(28);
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
                cueStickPhase = 0;
                cueBall.finished = false;
                cueBall.target = null;
                cueBall.potted = false;
                cueBall.speed = 0;
                cueBall.pendingSpin = 0;
                cueBall.delay = 0;
                cueBall.delayBase = 0;
                cueBall.sprite.setAnimation(2);

                // Before the break, a set reracked keeps the cue ball where it is and sets
                // behindHeadString. In all other cases the ball is placed at the fixed point (589824,
                // -1490944).
                if (!reracked || breakDone) {
                    cueBall.x = 589824;
                    cueBall.y = -1490944;
                } else {
                    behindHeadString = true;
                }

                animTick2 = 49216;
                backgroundColor = 16777215;
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                if (!eventQueueEmpty()) {
                    exitState = -1;
                    pushState(43);
                    deferredState = 0;
                    break;
                }

                if (handleCueBallKeys()) {
                    // cueStepSize grows by 4096 on every call with the key held and is capped at
                    // 65536. From the reset value 16384 it reaches the cap after 12 held calls.
                    // Releasing the key drops it straight back to 16384.
                    cueStepSize = Math.min(cueStepSize + 4096, 65536);
                } else {
                    cueStepSize = 16384;
                }

                hand.update();
                cueBall.update();

                if (keyBuffer[0] == -6) {
                    pushState(31);
                    deferredState = 0;
                    break;
                }

                // 53 is Canvas.KEY_NUM5. The confirm only takes effect while
                // Ball.overlapsAny(cueBall) is false; otherwise the press is ignored.
                if ((keyBuffer[0] == 53 || keyBuffer[0] == -5) && !Ball.overlapsAny(cueBall)) {
                    hand.sprite.setAnimation(0);
                    cueBallPlaced = true;
                    popStateAndRun();
                    break;
                }
                break;
            
            case 2:
                reracked = false;
                hand.finished = true;
                cueBallPlaced = true;
                // Step 2 here does not flush. It takes the state at the stack top as pendingState
                // and re-enters it at step 1, skipping that state's initialization.
                pendingState = stateStack[stackTop];
                pendingStep = STEP_LOGIC;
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

                if (streakCount > 0) {
                    calcResult = countOwnedItems();
                } else {
                    calcResult = countOwnedItems();
                }

                if (!hintOn) {
                    streakCount++;
                    countCombo();
                }

                System.out.println("Sum_con[0] ==11111111111111== " + comboBuf[0] + " calcuteball ===== " + streakCount);
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                handleAimKeys();
                break;

            case 2:
                flushPendingState();
                break;
            }
        	break;

        case 7:
            switch (currentStep) {
            case 0:
                nudgeAngle(0, 0);
                if(playPhase == 21) {
                	if(lessonIndex == 1) {
                		pushEvent(10,1);
                	}else if(lessonIndex ==2) {
                		pushEvent(15,1);
                	}
                }
                drawBall = true;
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                handleSpinKeys();
                break;

            case 2:
                flushPendingState();
                break;
            }
        	break;

        case 8:
            switch (currentStep) {
            case 0:
                powerGauge = 0;
                System.out.println("55555555555555555555555555");
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                cueStick.update();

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
                cueStickPhase = 5;
                powerGauge = 0;
                shotPower = 0;
                powerRising = true;
                cueStick.update();
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                handlePowerKeys();
                break;
            
            case 2:
                cueStickPhase = 1;
                flushPendingState();
                break;
            }
        	break;

        case 10:
            switch (currentStep) {
            case 0:
                computeShot();
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                updateCueStroke();
                break;

            case 2:
                flushPendingState();
                break;
            }
        	break;

        case 11:
            switch (currentStep) {
            case 0:
                if (shotPower >= 13108) {
                    hardStroke = true;
                }
                cueStickPhase = 4;
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                cueStick.update();

                if (keyBuffer[0] == -6) {
                    pushState(31);
                    break;
                }

                // The state waits until cueDistance is at or below 36864, then closes toward 13 once
                // the break is done and 12 otherwise.
                if (cueDistance <= 36864) {
                    if (!breakDone) {
                        pendingStep = 2;
                        deferredState = 12;
                        break;
                    }
                    pendingStep = 2;
                    deferredState = 13;
                }
                break;
            
            case 2:
                cueStickPhase = 10;
                strokeHoldMs = 750;
                hardStroke = false;
                flushPendingState();
                break;
            }
        	break;

        case 12:
            switch (currentStep) {
            case 0:
                shotInPlay = true;
                introDone = true;
                applyShot(cueBall, false);
                replayFrame = 0;
                pocketedCount = 0;
                drawPowerBar();
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                // In normal mode the work is spread over calls. First, one Ball.simulate(66) and
                // update per call while traceSteps is positive. Next, one applyRackLayout per
                // call while replayFrame is below snapshotCount. Finally, one pass finishes active balls
                // and updates unfinished ones before moving to 13. A traceSteps of -1, or a
                // done break, goes straight to 13.
                if (traceSteps != -1 && !breakDone) {
                    if (traceSteps > 0) {
                        Ball.simulate(66);
                        cueStick.update();
                        traceSteps--;
                        break;
                    }

                    if (replayFrame < snapshotCount) {
                        applyRackLayout(replayFrame);
                        break;
                    }

                    // Active balls are linked through nextInList and all balls through nextBall, so
                    // both walks are needed.
                    for (Ball ball = Ball.ballHead; ball != null; ball = ball.nextInList) {
                        ball.copyFrom(ball.mirror);
                    }

                    for (Ball node = firstBall; node != null; node = node.nextBall) {
                        if (!node.finished) {
                            node.update();
                        }
                    }

                    pairCount = savedPairCount;
                    drawPowerBar();
                    pendingStep = 2;
                    deferredState = 13;
                    break;
                }

                pendingStep = 2;
                drawPowerBar();
                deferredState = 13;
                break;
            
            case 2:
                drawPowerBar();
                shotInPlay = false;
                introDone = false;
                flushPendingState();
                break;
            }
        	break;

        case 13:
            switch (currentStep) {
            case 0:
                shotInPlay = true;
                introDone = true;
                Ball.syncMirrors();
                ballAnimating = false;

                if (breakDone) {
                    pairCount = 0;
                    flagBits = 0;
                    applyShot(cueBall, false);
                }

                aiTurn = false;
                cueBallInHand = false;
                paintScene();
                drawPowerBar();
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                updateRollingBalls();
                drawPowerBar();
                break;
            
            case 2:
                shotInPlay = false;
                introDone = false;
                drawPowerBar();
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

                if (playPhase != 1 && (ruleMode == 0 || ruleMode == 1)) {
                    // ballMasks holds four ints per player, indexed by activePlayer << 2: 0 for
                    // player 0 and 4 for player 1. activePlayer must therefore be 0 or 1 for the
                    // length-8 array. Here the mask must equal 256 exactly; the later check only
                    // needs bit 256 set.
                    if (ballMasks[(activePlayer << 2)] == 256 && targetGroups[activePlayer] != (byte) 8) {
                        targetGroups[activePlayer] = (byte) 8;
                    }
                }

                finished2 = true;
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                if (pendingBonus && owners[activeSeat] != -1
                        && ruleMode == 1 && frameOutcome == 0) {
                    pendingBonus = false;
                    // roll and 1 - roll form the pair. A roll of 0 gives (0, 1) and queues 49; a
                    // roll of 1 gives (1, 0) and queues 50. pendingBonus is cleared first, so this
                    // runs once.
                    int roll = randomBelow(2);
                    assignGroups(roll, 1 - roll);
                    pushEvent(roll != 1 ? 49 : 50, 1);
                }

                if (!eventQueueEmpty()) {
                    exitState = -1;
                    pushState(43);
                    break;
                }

                if (activeSeat != activePlayer) {
                    activeSeat = activePlayer;
                    pushState(24);
                    break;
                }

                if (ballRolling[activePlayer]
                        && (ballMasks[(activePlayer << 2)] & 256) != 0) {
                    ballRolling[activePlayer] = false;
                    pushEvent(36, 0);
                }

                if (finished2 && cueBallInHand
                        && owners[activePlayer] != -1 && ruleMode == 1) {
                    finished2 = false;
                }

                if (pushOutAllowed && owners[activePlayer] != -1 && frameOutcome == 0) {
                    pushOutAllowed = false;
                    pushOutShot = false;
                }

                if (pushOutOffered && owners[activePlayer] == -1 && !bounced && frameOutcome == 0) {
                    lastSelection = 26;
                    pushState(15);
                    break;
                }

                if (bounced && owners[activePlayer] != -1 && frameOutcome == 0) {
                    pushOutOffered = false;
                    bounced = false;
                    switchPlayer();
                } else if (playPhase == 1 && !canShoot && !lagBallPlaced) {
                    lagBallPlaced = true;
                    eightBall.setPosition(cueBall.x + 73728 + 16384, cueBall.y);
                    setupRack(2);
                    eightBall.update();
                    eightBall.finished = false;
                    eightBall.potted = false;
                    resetGame();
                    cueDistance = 131072;
                    shotConfirmed = false;
                    resetBallState();
                    returnToPreviousState();
                    break;
                }

                // The message id is lessonConfig[lessonIndex][1] + lessonConfig[lessonIndex][2], minus 2
                // when frameOutcome is 2 and minus 1 otherwise.
                if (matchType == 5) {
                	pushEvent(Camera.lessonConfig[lessonIndex][1] + Camera.lessonConfig[lessonIndex][2] + (frameOutcome != 2 ? -1 : -2), 1);
                }

                // A non-zero frameOutcome ends through step 2 into state 3. Otherwise the state
                // returns only once the message queue is empty.
                if (frameOutcome != 0) {
                    pendingStep = 2;
                    deferredState = 3;
                    break;
                }

                if (eventQueueEmpty()) {
                    cueDistance = 131072;
                    shotConfirmed = false;
                    resetBallState();
                    returnToPreviousState();
                }
                break;
            
            case 2:
                cueDistance = 131072;
                shotConfirmed = false;
                resetBallState();
                flushPendingState();
                break;
            }

        	break;

        case 15:
            switch (currentStep) {
            case 0:
                cursorPhase = (byte) 0;
                animIndex = (byte) 0;
                menuExitTimer = (byte) 0;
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
                latchedKey = 0;
                Camera.reloadData();
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                handleKeyResult();
                break;
            }
        	break;

        case 16:
            switch (currentStep) {
            case 0:
            	// All tutorialImages are dropped and only pictures 1 and 3 are reloaded; state 100 loads
            	// the full set.
            	for(int idx = 0; idx < tutorialImages.length; idx++){
	    			if(tutorialImages[idx] != null){
	    				tutorialImages[idx] = null;
	    			}
	    		}
    			enemyImage = null;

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
    			if(tutorialImages[3] == null){
					tutorialImages[3] = loadImage("study/3");
	    		}
	    		if(tutorialImages[1] == null){
					tutorialImages[1] = loadImage("study/1");	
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
                Ball.lastPottedIndex = -1;

                for (int i = 0; i < 3; i++) {
                    if (vsImages[i] != null) {
                        vsImages[i] = null;
                    }
                }

                moneySnapshot = 0;
                // The stake comes from the bet level in gameRecord[4]. State 23 later subtracts
                // wagerAmount from gameRecord[3] when actionType is 4.
                stakeAmount = Camera.betLevels[gameRecord[4]][0];
                wagerAmount = stakeAmount;
                pendingStep = STEP_LOGIC;
                break;

            case 1:
            	if (!eventQueueEmpty()) {
					exitState = -1;
					pushState(43);
					break;
				}
                Camera.drawBetting(screenGraphics);
                if (keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
                    pendingStep = 2;
                    deferredState = 1;
                }
                break;
            
            case 2:
                moneySnapshot = gameRecord[3];

                // When gameRecord[3] is below the stake, wagerAmount is zeroed, so state 23 deducts
                // nothing.
                if (moneySnapshot < stakeAmount) {
                	wagerAmount = 0;
                }

                flushPendingState();
                break;
            }
        	break;

        case 17:
            switch (currentStep) {
            case 0:
            	if(numImage == null){
            		numImage = loadImage("num");
            	}
            	
            	transitionDelay(1000L);
            	pendingStep = STEP_LOGIC;
            	break;
            	
            case 1:
            	if (keyBuffer[0] == 57 || keyBuffer[0] == -1) {
            		clearTimer();
                    transitionDelay(1000L);
                    break;
                }

                if (!isTimeUp()) {
                	Camera.drawTable(screenGraphics);
                    Camera.drawBallNumbers(screenGraphics);
                    break;
                }

                clearTimer();
                returnToPreviousState();
            }
        	break;

        case 18:
            switch (currentStep) {
            case 0:
                cueStickPhase = 0;
                cueBall.finished = false;
                cueBall.potted = false;
                cueBall.speed = 0;
                cueBall.pendingSpin = 0;
                cueBall.delay = 0;
                cueBall.delayBase = 0;
                cueBall.sprite.setAnimation(2);
                // The position before the move is kept in startPosition, so the first failed
                // placement below can put the ball back.
                setVector(startPosition, cueBall.x, cueBall.y);

                if (breakDone) {
                    cueBall.x = 589824;
                    cueBall.y = -1490944;
                } else {
                    // Spawn coordinates are stored as 14 ints per level, with x at offset 9 and y
                    // at offset 10. For example, playerCharacters[1] = 2 reads indices 37 and 38, so
                    // aiParams needs at least 14 * playerCharacters[1] + 11 entries.
                    cueBall.x = aiParams[(playerCharacters[1] * 14 + 9)];
                    cueBall.y = aiParams[(playerCharacters[1] * 14 + 10)];
                }

                aiState = 0;
                tickAiTurn(0, 0);
                transitionDelay(1000L);
                isOver = true;
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                tickAiTurn(aiState, 1);
                cueStick.update();

                // After the sequence ends (aiState -1) and the timer runs out, the ball moves
                // 65536 along x on each call while Ball.overlapsAny reports true. The first time
                // it reports false with cueBallPlaced clear, the ball goes back to startPosition and
                // state 22 runs. On a later pass cueBallPlaced is set, and the state ends instead.
                if (aiState == -1 && isTimeUp()) {
                    if (!Ball.overlapsAny(cueBall)) {
                        if (!cueBallPlaced) {
                            cueBallPlaced = true;
                            exitState = -1;
                            // cueBall.cornerMin keeps where the ball stopped before it is moved back.
                            setVector(cueBall.cornerMin, cueBall.x, cueBall.y);
                            cueBall.setPosition(startPosition[0], startPosition[1]);
                            pushState(22);
                            System.out.println("ddddddddddddddddddddddddddddddddddddddddddddddd");
                            break;
                        }
                        hand.sprite.setAnimation(0);
                        shotConfirmed = true;
                        powerGauge = shotPower;
                        popStateAndRun();
                        break;
                    }
                    cueBall.translate(65536, 0);
                }
                break;
            
            case 2:
                cueStick.update();
                reracked = false;
                hand.finished = true;
                clearTimer();
                cueBallPlaced = true;
                // Same hand-off as state 5: the stack-top state resumes at step 1, after the timer
                // is cleared and cueBallPlaced is restored.
                pendingState = stateStack[stackTop];
                pendingStep = STEP_LOGIC;
                break;
            }
        	break;

        case 19:
            switch (currentStep) {
            case 0:
                aiHasPlayed = true;
                aiState = 0;
                tickAiTurn(0, 0);
                cueStick.update();
                transitionDelay(1000L);
                autoPlay = true;
                pendingStep = STEP_LOGIC;
                streakCount = (byte) 0;
                break;

            case 1:
                tickAiTurn(aiState, 1);
                cueStick.update();

                if (keyBuffer[0] == -6) {
                    pushState(31);
                    break;
                }

                if (aiState == -1 && isTimeUp()) {
                    if (bounced) {
                    	pushEvent(51, 1);
                        deferredState = 14;
                        pendingStep = 2;
                        break;
                    }

                    pushOutOffered = false;
                    shotConfirmed = true;
                    powerGauge = shotPower;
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
                niceSpeed = 0;
                niceX = -33;
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                if (finishCount > 0) {
                    // finishCount starts at 1500 and drops by frameTime on each call. With
                    // frameTime 50, the state ends after 30 calls.
                    finishCount -= frameTime;
                }

                if (finishCount <= 0) {
                    // The stack is lowered before reading, so deferredState gets the entry that becomes
                    // the new top. Step 2 then enters that state at step 1.
                    stackTop--;
                    pendingStep = 2;
                    deferredState = stateStack[stackTop];
                    System.out.println("State_Index: " + stackTop + " s_state[State_Index] === " + stateStack[stackTop]);
                }
                break;
            
            case 2:
                paintScene();
                pendingState = deferredState;
                pendingStep = STEP_LOGIC;
                deferredState = 0;
                break;
            }
        	break;

        case 21:
            switch (currentStep) {
            case 0:
                if (!isIdle) {
                    isIdle = true;
                }

                activePlayer = 0;
                // A lesson is not entered through the VS screen 38, so it loads the table and
                // power-bar art itself.
                loadTable(Camera.stageIndex);
                loadPowerImages();

                if (actionType == 11) {
                	setPlayerImage(0);
                	System.out.println("88888888899999999999999999999999999999999");
				} else {
					setPlayerImage(playerCharacters[0]);
					System.out.println("88888888888888888888888888888888");
				}

                activePlayer = 1;
                setPlayerImage(4);
                System.out.println("nononnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn");
                setupRack(Camera.lessonConfig[lessonIndex][0]);
                System.out.println("b_init ball  7");
                setupMasks();
                resetGame();
                startLesson();
                pushEvent(Camera.lessonConfig[lessonIndex][1], 1);
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                if (!isIdle) {
                    isIdle = true;
                }

                if (!eventQueueEmpty()) {
                    exitState = -1;
                    pushState(43);
                    break;
                }

                // The seat switch is skipped once lessonStage is 3, so state 24 does not interrupt
                // result handling.
                if (lessonStage != 3 && activeSeat != activePlayer) {
                    activeSeat = activePlayer;
                    System.out.println("Change to State_24 4");
                    pushState(24);
                    break;
                }

                // lessonStage goes 0, then 1, then 3. The first pass pushes state 6, the second
                // pushes state 10, and from then on the outcome is checked on each call.
                switch (lessonStage) {
                    case 0:
                        lessonStage = 1;
                        pushState(6);
                        break;

                    case 1:
                        lessonStage = 3;
                        pushState(10);
                        break;

                    case 3:
                        if (frameOutcome == 3) {
                        	lastSelection = 21;
                        	pushState(15);
                        	System.out.println("3333333333333333333333333333333333333333");
                            break;
                        }

                        // lessonIndex 0, or actionType 11, goes to stage select 34 before the
                        // confirmPending and actionType 4 checks.
                        if ((actionType == 11) || (lessonIndex == 0)) {
                        	setState(34);
                            break;
                        }

                        // confirmPending is cleared first, so the save and message 3 happen once.
                        if (confirmPending) {
                        	confirmPending = false;
                        	Camera.saveData();
                        	pushEvent(3, 0);
                        	exitState = -1;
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
                ballDelivered = false;
                hand.sprite.setAnimation(0);
                hand.finished = false;
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                hand.update();
                carriedBall.update();

                if (hand.finished) {
                    returnToPreviousState();
                    break;
                }

                if (ballDelivered && hand.sprite.animation == 1) {
                    // Once ballDelivered is set and hand.sprite.animation is 1, an exitState of -1
                    // returns to the previous state. Any other value is treated as a state number
                    // to push, as state 26 does with 28.
                    if (exitState != -1) {
                        pushState(exitState);
                        break;
                    }

                    returnToPreviousState();
                }
                break;
            
            case 2:
                carriedBall.update();
                // Resumes the stack-top state at step 1, not at its initialization.
                pendingState = stateStack[stackTop];
                pendingStep = STEP_LOGIC;
                break;
           }
        	break;

        case 23:
            switch (currentStep) {
            case 0:
                transitionDelay(30L);

                if (actionType == 4) {
                	// The stake is deducted only for actionType 4. While gameRecord[5] is still 0,
                	// gameRecord[0] becomes 3 and is saved again.
                	gameRecord[3] -= wagerAmount;
                    System.out.println(" GameCanvas.r_peopleInfo[3] ========55555555555555555555============ " + gameRecord[3]);
                    Camera.saveData();

                    if (gameRecord[5] == 0) {
                        gameRecord[0] = 3;
                        Camera.saveData();
                    }
                }

                pendingStep = STEP_LOGIC;
                break;

            case 1:
                if (isTimeUp()) {
                    clearTimer();
                    // Only the story has the bet-again/map choice 51; the other kinds answer
                    // dialog 21 (retry), which handleKeyResult resolves by matchType.
                    lastSelection = 21;
                    pushState(matchType == 1 ? 51 : 15);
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
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                boolean clamped = false;

                if (activeSeat == 0) {
                    facingLeft = true;

                    // Seat 0 finishes once tableOffsetX reaches 71 from below; seat 1 finishes once
                    // it comes down to 71. Either way the value is pinned at 71 and the state
                    // returns on that same call.
                    if (tableOffsetX >= 71) {
                        tableOffsetX = 71;
                        clamped = true;
                    }
                } else {
                    facingLeft = false;

                    if (tableOffsetX <= 71) {
                        tableOffsetX = 71;
                        clamped = true;
                    }
                }

                for (Ball ball = firstBall; ball != null; ball = ball.nextBall) {
                    ball.update();
                }

                Camera.drawTable(screenGraphics);

                // && binds tighter than ||, so updateBalls runs when canShoot is set or when
                // actionType is neither 4 nor 5.
                if (canShoot || actionType != 4 && actionType != 5) {
                    updateBalls();
                }

                if (clamped) {
                    cueStick.update();
                    returnToPreviousState();
                    break;
                }
                break;
            
            case 2:
                // Resumes the stack-top state at step 1.
                pendingState = stateStack[stackTop];
                pendingStep = STEP_LOGIC;
                break;
            }
        	break;

        case 26:
            switch (currentStep) {
            case 0:
            	// Adds 5000 to gameRecord[3]. State 27 prints the same 5000 when talkRow is 16.
            	gameRecord[3] += 5000;
                System.out.println(" GameCanvas.r_peopleInfo[3] ========444444444444444444444444============ " + gameRecord[3]);
                gameRecord[0] = 4;
                storyCompleted = true;
                Camera.saveData();
                closeRequested = false;
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                if (!closeRequested) {
                    if (keyBuffer[0] == -6 || keyBuffer[0] == 53
                            || keyBuffer[0] == -5) {
                        closeRequested = true;
                        // talkRow selects the talkTexts row that state 27 shows. Row 17 prints
                        // the current gameRecord[3].
                        talkRow = 17;
                        pushState(27);
                        break;
                    }

                    Camera.drawTable(screenGraphics);
                    Camera.drawReward(screenGraphics);
                    break;
                }

                // Once closeRequested is set, the state either queues message 52 and shows it
                // through 43 with exitState 28, or goes straight to 28.
                if (updateHighScores()) {
                	pushEvent(52, 0);
                	exitState = 28;
                	pushState(43);
                    break;
                }

                unwindToState(28);
                break;

            case 2:
                pendingStep = STEP_LOGIC;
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
                textScrollLine = 0;

                // talkRow indexes talkTexts. Rows 16 and 17 have their index token replaced with
                // a number before the text is split into lines.
                String text = Camera.talkTexts[talkRow][1];
                System.out.println("about: y_talkID: " + talkRow + " ,s1: " + text + " other.talkStr[y_talkID][1] ==== " + Camera.talkTexts[talkRow][1]);

                if (talkRow == 17) {
                    text = formatIndexToken(text, gameRecord[3]);
                } else if (talkRow == 16) {
                    text = formatIndexToken(text, 5000);
                }

                dialogLines = splitText(text, 160, 20);
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                handleListScroll();
                break;
            
            case 2:
                // pendingStep 0 sends state 100 through its loading step.
                pendingState = 100;
                pendingStep = 0;
                break;
            }
        	break;

        case 28:
            switch (currentStep) {
            case 0:
                animStep = 0;
                cursorPhase = (byte) 0;
                animIndex = (byte) 0;
                menuExitTimer = (byte) 0;
                select = 0;
                loadMenuImages();
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                updateMainMenu();
                break;
           
            case 2:
                flushPendingState();
                break;
            }
        	break;

        case 29:
            switch (currentStep) {
            case 0:
            	if (logoImage != null) {
					logoImage = null;
				}
    			Camera.stopSound();
    			
    			if(openImage == null){
    				openImage = loadImage("open");
    			}
    			if(closeImage == null){
    				closeImage = loadImage("close");
    			}
    			musicOn = false;
    			if(musicNoOffImage == null){
    				musicNoOffImage = loadImage("musicNoOff");
    			}
    			if(musicImage == null){
    				musicImage = loadImage("music");	
    			}
    			if(menuBackImage == null){
    				menuBackImage = loadImage("backImage");	
    			}
    			if(okImage == null){
    				okImage = loadImage("ok");
    			}
    			if(noImage == null){
    				noImage = loadImage("no");
    			}
    			if(titleImage==null){
    				titleImage = loadImage("titleImage");
    			}
                for (int i = 0; i < 2; i++) {
					if (triangleImages[i] == null) {
						triangleImages[i] = loadImage("triangle" + i);
					}
				}
				if (menuBackImage == null) {
					menuBackImage = loadImage("select/BG");
				}
				pendingStep = STEP_LOGIC;
				break;
		
			case 1:
				// Key -7 continues with musicOn false. The confirm keys set musicOn true and start
				// music.
				switch (keyBuffer[0]) {
				case -7:
					latchedKey = 0;
					musicOn = false;
					deferredState = 54;
					pendingStep = 2;
					break;

				case -6:
				case -5:
				case 53:
					latchedKey = 0;
					musicOn = true;
					Camera.playMusic();
					deferredState = 54;
					pendingStep = 2;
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
                resetMenuSelection(Camera.soundMenu);
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                toggleSound();
                break;
            }
        	break;

        case 31:
            switch (currentStep) {
            case 0:
                select = 0;
                resetMenuSelection(Camera.gameMenu);
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                handleMenuChoice();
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
            	if(menuBackImage == null){
            		menuBackImage = loadImage("backImage");
            	}
            	if(titleImage == null){
            		titleImage = loadImage("titleImage");
            	}
            	
            	pendingStep = STEP_LOGIC;
            	animStep = 0;
            	select = 0;
            	cursorPhase = (byte) 0;
                animIndex = (byte) 0;
                menuExitTimer = (byte) 0;
            	break;
            	
            case 1:
            	handleHelpKeys();
            	break;
            }
        	break;

        case 34:
            switch (currentStep) {
            case 0:
                resetMenuSelection(Camera.lessonMenu);
                pendingStep = STEP_LOGIC;
                break;

            case 1:
            	byte selected;
            	// handleMenuKeys returns -1 while nothing is chosen. A value of 61 goes back; any
            	// other value starts state 21, with lessonIndex taken from the last byte of
            	// lessonMenu.
            	if ((selected = handleMenuKeys(Camera.lessonMenu)) != -1) {
					if (selected != 61) {
						pause();
						lessonIndex = Camera.lessonMenu[Camera.lessonMenu.length - 1];
						activePlayer = 0;
						setPlayerImage(0);
						setState(21);
						break;
					}
					returnToPreviousState();
                    break;
                }
				latchedKey = 0;
                break;
            }
        	break;

        case 35:
            switch (currentStep) {
            case 0:
                resetMenuSelection(Camera.challengeMenu);
                // The last byte of challengeMenu is set to 1 after the reset. Selection 84 opens state
                // 36, and other values except 61 go to 38.
                Camera.challengeMenu[Camera.challengeMenu.length - 1] = (byte) 1;
                pendingStep = STEP_LOGIC;
                break;

            case 1:
            	byte selected;
				if((selected = handleMenuKeys(Camera.challengeMenu)) != -1) {					
					if(selected != 61) {
						if(selected == 84) {
							setState(36);
						} else {
							pause();
							clearSelection();
							// Quick start: an exhibition (matchType 0) with the players it picks.
							startGameFlow(-1, -1);
							unwindToState(38);
						}
						
						break;
					}
					returnToPreviousState();
                }
				// As in 34 and 44: the latched key is read once, or it would move the ring every frame.
				latchedKey = 0;
                break;
            }
        	break;

        case 36:
            switch (currentStep) {
            case 0:
            	unloadMenuImages();
            	unloadDemoImages();
            	if(menuBackImage == null){
            		menuBackImage = loadImage("backImage");
            	}
            	for(int idx = 0; idx < actorImages.length; idx++){
            		if(actorImages[idx] == null)
    					actorImages[idx] = loadImage("actor/"+idx);
    			}
    			animStep = 0;
                animIndex = (byte) 0;
                resetHeroCarousel();
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                updateHeroSelect();
                break;
            
            case 2:
                // Unlike the other resumes, pendingStep 0 re-runs the stack-top state's step 0, so
                // it reloads its resources.
                pendingState = stateStack[stackTop];
                pendingStep = 0;
                break;
            }
        	break;

        case 37:
            switch (currentStep) {
            case 0:
            	if(modeImage == null){
            		modeImage = loadImage("modeImage");
            	}
            	if(mode1Image == null){
            		mode1Image = loadImage("M1");
            	}
            	if(mode2Image == null){
            		mode2Image = loadImage("M2");
            	}
            	if(modeSelectPointImage == null){
            		modeSelectPointImage = loadImage("modeSelectPoint");
            	}
            	if(enemy10Image == null){
            		enemy10Image = loadImage("head/enemy10");
            	}
            	animStep = 0;
            	select = 0;
            	pendingStep = STEP_LOGIC;
            	break;
           
            case 1:
            	
            	if(keyBuffer[0] != -1 && keyBuffer[0] != 50)
    			{
    				// In MIDP, 56 is Canvas.KEY_NUM8, 50 is KEY_NUM2 and 53 is KEY_NUM5.
    				if(keyBuffer[0] == -2 || keyBuffer[0] == 56)
    				{
    					prevMenuItem(0, 2);
    					break;
    				}
    				
    				if(keyBuffer[0] == -7)
    				{
    					// Leaving pops one entry and re-enters that state at step 0.
    					stackTop--;
    					pendingState = stateStack[stackTop];
    					pendingStep = 0;
    					break;
    				}
    				
    				if(keyBuffer[0] != -6 && keyBuffer[0] != 53 && keyBuffer[0] != -5)
    					break;
    				
    				// select 0 to 2 maps to chosenRuleMode 0 to 2 and to talk rows 13 to 15.
    				if(select == 0)
    				{
    					chosenRuleMode = 0;
    					ruleTalkRow = 13;
    				}
    				else if(select == 1)
    				{
    					chosenRuleMode = 1;
    					ruleTalkRow = 14;
    				}
    				else if(select == 2)
    				{
    					chosenRuleMode = 2;
    					ruleTalkRow = 15;
    				}
    				
    				// Reads the entry one below the stack top, so stackTop must be at least 1.
    				// When that entry is 32, the matching talk row is shown through state 27
    				// instead.
    				if(stateStack[stackTop - 1] == 32)
    				{
    					talkRow = ruleTalkRow;
    					pushState(27);
    					break;
    				}
    				
    				pause();
    				if(actionType == 11)
    				{
    					pushState(34);
    					latchedKey = 0;
    					break;
    				}
    				
    				if(actionType == 5)
    				{
                        versusRuleMode = chosenRuleMode;
                        if (confirmPending) {
                            pushEvent(2, 1);
                            lessonIndex = 0;
                            unwindToState(21);
                        }
                        else
                        {
                            setupPlayers();
                            unwindToState(38);
                        }
    					
                        break;
    				}
    				
    				if(actionType == 4)
    				{
    					initPlayerInfo(1, currentBet, chosenRuleMode, 3000, 0, 3);
    					storyCompleted = false;
    					Camera.saveData();
    					Camera.reloadData();
    					deferredState = 45;
    					pendingStep = 2;
    					break;
    				}
    			}
    			else
    			{
    				nextMenuItem(2, 0);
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
            	releaseBetImages();
				releaseTable();									
				loadTable(Camera.stageIndex);										
				// Only GM4 and GM5 are loaded here; state 43 loads GM0 to GM3.
				for(int idx = 4; idx < 6; idx++){
					if(gameMenuImages[idx] == null) 
						gameMenuImages[idx] = loadImage("gamemenu/GM"+idx);	
		    		}
				transitionDelay(1000L);
				loadActorImages(Camera.stageIndex);
				loadPowerImages();							
				for(int idx = 0; idx < 4; idx++){
					// Index 0 is skipped. State 43 clears 1 to 3 again, and state 16 clears 0 to
					// 2.
					if(vsImages[idx] == null && idx != 0){
						vsImages[idx] = loadImage("vs"+idx);
					}
				}
				
				if(menuBackImage == null){
					menuBackImage = loadImage("backImage");
				}
    			versusSlide = 0;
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
        		aiHasPlayed = false;
        		Camera.statTotal = 0;
            	Ball.lastPottedIndex = -1;
				pendingStep = STEP_LOGIC;
				niceSpeed = 0;
				break;
				
			case 1:
				updateVersusScreen();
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
                niceSpeed = 0;
                niceX = -33;
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                if (finishCount > 0) {
                    finishCount -= frameTime;
                }

                if (finishCount <= 0) {
                    // Same countdown and hand-off as state 20.
                    stackTop--;
                    pendingStep = 2;
                    deferredState = stateStack[stackTop];
                    System.out.println("State_Index: " + stackTop + " s_state[State_Index] === " + stateStack[stackTop]);
                }
                break;
            
            case 2:
                paintScene();
                pendingState = deferredState;
                pendingStep = STEP_LOGIC;
                deferredState = 0;
                break;
            }
        	break;

        case 40:
            switch (currentStep) {
            case 0:
            	if(menuBackImage != null){
    				menuBackImage = null;
    			}
            	if(comboBadgeImage == null){
					comboBadgeImage = loadImage("table/1");
				}
				if(betMoneyImages[1] == null){
					betMoneyImages[1] = loadImage("betMoney/1");
				}
				if(titleImage == null){
					titleImage = loadImage("titleImage");
				}
				if(statImages[0] == null){
					for(int i = 0; i < statImages.length; i++){
        				statImages[i] = loadImage("stat/"+i);
        			}
				}
    			
    			if(comboBarImage == null){
    				comboBarImage = loadImage("table/4");
    			}
				if(chalkImage == null){
					chalkImage = loadImage("hua");
				}
                pendingStep = STEP_LOGIC;
                break;

            case 1:
				if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
					// Stage 7 goes to state 81 instead of the map.
					if(Camera.stageIndex != 7) {
						// Column 1 of mapPoints marks a point as opened. A 0 unlocks the next gate
						// and is then set to -1, so the unlock runs at most once per point; point
						// 1 starts at -1. gateStates needs room for index gatePoint + 1 after the
						// increment.
						if(mapPoints[Camera.mapPosition][1] == 0) {
		    				Camera.gatePoint++;
		    				Camera.gateStates[Camera.gatePoint+1] = 0;
				            mapPoints[Camera.mapPosition][1] = (byte)-1;
						}
						System.out.println("Open_Point[other.GAME_PLAYER_WORLK][1] === " + mapPoints[Camera.mapPosition][1] + " other.GAME_PLAYER_WORLK ======== " + Camera.mapPosition + " GAME_GATE_POINT === " + Camera.gatePoint);
						Camera.saveData();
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
                transitionDelay(1000L);
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                paintScene();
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
                    if (vsImages[i] == null) {
                        vsImages[i] = loadImage("vs" + i);
                    }
                }

                // Map images and shop images 4 and 5, which state 80 loads, are freed here.
                for (int i = 0; i < mapImages.length; i++) {
                    mapImages[i] = null;
                    System.out.println(" 清空  地图图片");
                }

                if (shopItemImages[5] != null) {
                    shopItemImages[5] = null;
                }

                if (shopItemImages[4] != null) {
                    shopItemImages[4] = null;
                }

                // menuBackImage is dropped and reloaded from "backImage", so an image loaded under
                // "select/BG" is replaced.
                if (menuBackImage != null) {
                    menuBackImage = null;
                }

                if (menuBackImage == null) {
                    menuBackImage = loadImage("backImage");
                }

                for (int i = 0; i < Camera.hitStats.length; i++) {
                    Camera.hitStats[i] = 0;
                }

                for (int i = 0; i < Camera.pocketStats.length; i++) {
                    Camera.pocketStats[i] = 0;
                }
                pendingStep = STEP_LOGIC;
                break;

            case 1:
            	handleNewRole();
                break;
            }
        	break;

        case 43:
            switch (currentStep) {
            case 0:
            	for(int idx = 1; idx < 4; idx++){
    				vsImages[idx] = null;
    			}
    			if(dialogImages[0] == null){
					for(int idx = 0; idx < dialogImages.length; idx++){
						dialogImages[idx] = loadImage("dialog/"+idx);
					}
	    		}
				for(int idx = 0; idx < 4; idx++){
			            	if(gameMenuImages[idx] == null) 		         
				    		gameMenuImages[idx] = loadImage("gamemenu/GM"+idx);	
				    	}
				
				// The slot indexes messageSpeakers and messageIds, which both have length 3, so it
				// must be 0 to 2.
				int slot = nextEventSlot();
				// Because of precedence and short-circuiting, messageSpeaker is always assigned
				// first. headOnLeft ends up true only when messageSpeaker is 0 or 1 and aiHasPlayed is
				// false; any other code, or a finished game, clears it.
				if (!((messageSpeaker = messageSpeakers[slot]) == 0 || messageSpeaker == 1)
						|| aiHasPlayed) {
        			headOnLeft = false;
                } else {
                	headOnLeft = true;
                }
				
                // Dialog text comes from row 8 of talkTexts, in the column given by the slot's
                // choice type.
                String text = Camera.talkTexts[8][messageIds[slot]];
                System.out.println("i_int_array1d[j5] === " + messageIds[slot] + " j5 == " + slot);

                // Choice types 0 and 53 switch autoPlay off; state 19 sets it back to true on
                // entry.
                if (messageIds[slot] == 0 || messageIds[slot] == 53 || currentState == 16) {
                	autoPlay = false;
                }

                messagePages = splitText(text, 80, 20);
                messagePage = 0;
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                updateMessageBox();
                break;
            
            case 2:
                messagePages = null;
                // messagePages is dropped before the stack-top state resumes at step 1.
                pendingState = stateStack[stackTop];
                pendingStep = STEP_LOGIC;
                break;
            }
        	break;

        case 44:
            switch (currentStep) {
            case 0:
                resetMenuSelection(Camera.versusMenu);
                pendingStep = STEP_LOGIC;
                break;

            case 1:
            	handleVersusMenu();
                break;
            }
        	break;

        case 45:
            switch (currentStep) {
            case 0:
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                // gameRecord[0] moves from 1 to 2 and is saved, so this branch is taken once per
                // save.
                if (gameRecord[0] == 1) {
                    gameRecord[0] = 2;
                    Camera.saveData();
                    pushEvent(0, 0);
                    talkRow = 16;
                    pushState(100);
                    break;
                }

                clearSelection();
                // The story players are set up as the map's next match sets them up.
                Camera.syncStoryOpponent();
                enableControl();
                unwindToState(38);
                break;
            }
        	break;

        case 46:
            switch (currentStep) {
            case 0:
                pendingStep = STEP_LOGIC;
                break;

            case 1:
                setupPlayers();
                unwindToState(38);
                break;
            }
        	break;

        case 49:
            switch (currentStep) {
            case 0:
            	if(shopItemImages[0] == null){
            		for(int idx = 0; idx < shopItemImages.length; idx++){
            			if(shopItemImages[idx] == null)
            				shopItemImages[idx] = loadImage("shop/"+idx);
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
            	
            	if(shopItemImages[3] == null){
            		shopItemImages[3] = loadImage("shop/3");
            	}
            	pendingStep = STEP_LOGIC;
            	break;
            	
            case 1:
            	handleShopKeys();
            	break;
            	
            case 2:
            	flushPendingState();
            	break;
            }
        	break;

        case 50:
            switch (currentStep) {
            case 0:
            	if(menuBackImage == null){
            		menuBackImage = loadImage("backImage");
            	}
            	if(shopItemImages[1] == null){
            		shopItemImages[1] = loadImage("shop/1");
            	}
            	cursorPhase = (byte) 0;
                animIndex = (byte) 0;
                menuExitTimer = (byte) 0;
            	pendingStep = STEP_LOGIC;
            	break;
            	
            case 1:
            	if(!storyCompleted){
					actionType = 4;
					pause();
					clearSelection();
					Camera.syncStoryOpponent();
					enableControl();
					unwindToState(80);
					break;
            	}
            	if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
    				unwindToState(28);
    				break;
            	}
            	break;
            }
        	break;

        case 51:
            switch (currentStep) {
            case 0:
                pendingStep = STEP_LOGIC;
                break;

            case 1:
            	handleSelectKey();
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
                animIndex = (byte) 0;
                menuExitTimer = (byte) 0;
            	pendingStep = STEP_LOGIC;
            	select = 0;
            	animStep = 0;

            	break;
            	
            case 1:
            	if(keyBuffer[0] == -7) {
            		unwindToState(28);
                    break;
            	}
            	break;
        }
            break;

        case 53:
            switch (currentStep) {
            case 0:
            	menuExitTimer = (byte) 0;
            	pendingStep = STEP_LOGIC;
            	break;
            
            case 1:
            	if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
            		// Restores the state and sub-step saved at pause, then clears both slots to
            		// -1. The time shift adds the paused span: with lastFrameTime 10000 and a
            		// current time of 14000, timerDeadline grows by 4000. The shift applies only
            		// when loopStarted is set and timerDeadline is non-zero.
            		pendingState = savedState;
                    pendingStep = restoreState;
                    savedState = -1;
                    restoreState = -1;
                    if (loopStarted && timerDeadline != 0L) {
                        timerDeadline = timerDeadline - lastFrameTime + System.currentTimeMillis();
                    }

                    // musicOn is the flag that state 29 sets on the branch that starts music, so
                    // music restarts here only in that case.
                    if (musicOn) {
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
				if(openImage != null){
					openImage = null;
					closeImage = null;
				}
				musicNoOffImage = null;
                loadMenuImages();
            	pendingStep = STEP_LOGIC;
            	break;
            	
            case 1:
				// Any non-zero latchedKey moves on to state 28; latchedKey is zeroed on every call.
				if (latchedKey != 0) {
					deferredState = 28;
					pendingStep = 2;
				}
				latchedKey = 0;
            	break;

            case 2:
                flushPendingState();
                break;
           }
        	break;

        case 55:  
            switch (currentStep) {
            case 0:
            	if(gameMenuImages[1] == null){
					gameMenuImages[1] = loadImage("gamemenu/GM1");
				}
            	pendingStep = STEP_LOGIC;
            	break;
            	
            case 1:
            	toggleMusic();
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
    			if(shopBackImage == null){
    				shopBackImage = loadImage("back/0");
    			}
    			if(shopkeeperHeadImage == null){
    				shopkeeperHeadImage = loadImage("head/enemy0");
    			}
    			for(int idx = 0; idx < dialogImages.length; idx++){
					if(dialogImages[idx] == null){
						dialogImages[idx] = loadImage("dialog/"+idx);
					}
	    		}
            	pendingStep = STEP_LOGIC;
            	break;
            	
            case 1:
            	handleShopkeeperKeys();
            	break;
            
            case 2:
            	flushPendingState();
            	break;
            }
        	break;

        case 60:
            switch (currentStep) {
            case 0:
                pendingStep = STEP_LOGIC;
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
                pendingStep = STEP_LOGIC;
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
            	shopBackImage = null;
            	shopkeeperHeadImage = null;
            	for(int idx = 0; idx < mapImages.length; idx++){
					mapImages[idx] = loadImage("map/"+idx);
					System.out.println("   将在地图图片  ");
	    		}
    			
    			if(shopItemImages[4] == null){
    				shopItemImages[4] = loadImage("shop/4");
    			}
    			
    			if(shopItemImages[5] == null){
    				shopItemImages[5] = loadImage("shop/5");
    			}
    			if(titleImage == null){
    				titleImage = loadImage("titleImage");
    			}
    			pendingStep = STEP_LOGIC;
            	break;

            case 1:
            	// Forward keys raise mapPosition freely below 2, beyond that only while it is at or
            	// below gatePoint, and never past 8, the last row of mapPoints. Back keys stop at
            	// 0.
            	if(keyBuffer[0] == -1 || keyBuffer[0] == -3 || keyBuffer[0] == 50 || keyBuffer[0] == 52) {
    				if(Camera.mapPosition >= 8) {
    					Camera.mapPosition = 8;
            		} else if(Camera.mapPosition < 2) {
            			Camera.mapPosition++;
            		} else if(Camera.mapPosition <= Camera.gatePoint) {
            			Camera.mapPosition++;
            		}
    			} 
				if(keyBuffer[0] == -2 || keyBuffer[0] == -4 || keyBuffer[0] == 54 || keyBuffer[0] == 56) {
					if(Camera.mapPosition <= 0) {
    					Camera.mapPosition = 0;
    				} else {
    					Camera.mapPosition--;
    				}
    			}
				// mapScroll moves 20 per call toward 200 when mapPosition is 5 or more, and toward
				// 0 otherwise, clamped at both ends. From 0 it reaches 200 after 10 calls.
				if (Camera.mapPosition >= 5) {
					if ((Camera.mapScroll += 20) >= 200) {
						Camera.mapScroll = 200;
					}
				}
				if (Camera.mapPosition < 5) {
					if ((Camera.mapScroll -= 20) <= 0) {
						Camera.mapScroll = 0;
					}
				}
				// stageIndex is mapPosition - 1, floored at 0. For example, mapPosition 3 selects
				// stage 2, while points 0 and 1 both select stage 0.
				if (Camera.mapPosition > 0) {
					Camera.stageIndex = Camera.mapPosition - 1;
				} else {
					Camera.stageIndex = 0;
				}
				if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
					// Point 1 opens state 56 with leavingShop cleared; every other point opens 42.
					if(Camera.mapPosition == 1) {
						leavingShop = false;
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
            	if(winImage == null){
            		winImage = loadImage("win");
            	}
            	if(chalkImage == null){
    				chalkImage = loadImage("hua");
    			}
			
            	pendingStep = STEP_LOGIC;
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
            	for(int i = 0; i < tutorialImages.length; i++){
					if(tutorialImages[i] == null){
						tutorialImages[i] = loadImage("study/"+i);
					}
				}
				if (menuBackImage == null) {
					menuBackImage = loadImage("backImage");
				}
				hudPhase = 0;
				pendingStep = STEP_LOGIC;
            	break;
           
            case 1:
            	// pendingState is read before stackTop is lowered, so it takes the entry at the
            	// old top. Reaching hudPhase 7 ends the pages.
            	if(hudPhase == 7 || keyBuffer[0] == -7) {
					pendingState = stateStack[stackTop]; // 恢复上一层状态
					pendingStep = 2;
					select = 0;
					stackTop--;
					break;
				}
				// Each key branch clears keyBuffer[0], so one press is handled by only one of the
				// checks in the same call. Going back stops at 0; going forward is bounded only by
				// the exit at 7.
				if(keyBuffer[0] == 53 || keyBuffer[0] == -6 || keyBuffer[0] == -5) {
					hudPhase++;
					guideScrollY = 0;
					guideScrollTick = 0;
					keyBuffer[0] = 0;
				}
				if(keyBuffer[0] == -1 || keyBuffer[0] == 50) {
					if(hudPhase == 0) 	
						hudPhase = 0;
					else
						hudPhase--;
					guideScrollY = 0;
					guideScrollTick = 0;
					keyBuffer[0] = 0;
				}
				if(keyBuffer[0] == -2 || keyBuffer[0] == 56) {
					hudPhase++;
					guideScrollY = 0;
					guideScrollTick = 0;
					keyBuffer[0] = 0;
				}
					
            	break;
            	
            case 2:
            	pendingState = stateStack[stackTop]; // 恢复上一层状态
				pendingStep = STEP_LOGIC;
				break;
            	
            }
        	break;
        default:
        	break;    
        }
    }

    public final void paint(Graphics g) {
        // painting keeps a second paint call from drawing while a frame is still being drawn.
        // Frames are drawn only while GameMidlet.paused is false.
        if (!this.painting && !GameMidlet.paused) {
            this.painting = true;
            screenGraphics = g;
            try {
                // 帧间隔不足 66 毫秒时让出线程等待
                frameStart = lastFrameTime;
                lastFrameTime = System.currentTimeMillis();
                this.frameTime = (int)(lastFrameTime - frameStart);
                // This wait yields instead of sleeping. With frame starts at least 66 ms apart,
                // the rate is at most about 15 frames per second. Setting finished ends the wait
                // at once. frameTime holds the elapsed milliseconds.
                while (this.frameTime < 66 && !aiSearching) {
                    Thread.yield();
                    lastFrameTime = System.currentTimeMillis();
                    this.frameTime = (int)(lastFrameTime - frameStart);
                }
            } catch (Exception e) {
                System.out.println("ac error: " + e);
            }
            try {
            g.setFont(Camera.defaultFont);
            g.setColor(13946136);
            // currentState selects the screen and currentStep its phase. In most cases here, step 0
            // does setup work on entry and step 1 draws each frame.
            switch (currentState) {
                case 5: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawBackground(screenGraphics);
                            Camera.drawTable(g);
                            updateBalls();
                            Camera.drawBallInHand(g);
                            paintSelectedBall();
                            g.setColor(16777215);
                            g.setClip(70, 175, 90, 20);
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
                            paintScene();
                            g.setClip(0, 0, 240, 320);
                            g.setColor(16711680);
                            // niceSpeed grows by 6 each frame and niceX by the new niceSpeed, so the image
                            // accelerates. Starting from 0, x runs 6, 18, 36, 60, 90, 126, 168,
                            // after which the image is drawn at 140.
                            g.drawImage(niceImage, this.niceX < 140 ? (this.niceX += this.niceSpeed += 6) : 140, 150, 17);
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
                            cueStick.update();
                            if (barFlags[4] != 0 && !Camera.speedBoostBlocked) {
                                // Step size for the power bar grows with the bar's current value:
                                // step = (value * 1474 >> shift) + 491. With the default shift of
                                // 14, value 0 gives a step of 491 and value 8192 gives 737 + 491 =
                                // 1228. A non-zero barFlags[4] (unless Camera.speedBoostBlocked)
                                // or barFlags[5] replaces the shift, and a smaller shift gives a
                                // larger step.
                                powerStep = (int)(powerGauge * 1474L >> barFlags[4]) + 491;
                            } else if (barFlags[5] != 0) {
                                powerStep = (int)(powerGauge * 1474L >> barFlags[5]) + 491;
                            } else {
                                powerStep = (int)(powerGauge * 1474L >> 14) + 491;
                            }
                            // 力度条在 0 与上限之间往返
                            powerUpdate: {
                                // powerRising is the bar's direction flag. It is true while the bar
                                // rises toward the cap powerCap and false while it falls toward
                                // 0. It flips only when the bar is clamped at one of those ends.
                                if (powerRising) {
                                    // With actorType 2 the bar moves only on keys. -3 or KEY_NUM4
                                    // (52) lowers it, and -4 or KEY_NUM6 (54) raises it. With
                                    // neither key in keyBuffer[1], the value stays put this frame.
                                    if (GameCanvas.actorType == 2) {
                                        if (GameCanvas.keyBuffer[1] == -3 || GameCanvas.keyBuffer[1] == 52) {
                                            powerGauge -= powerStep;
                                            if (powerGauge < 0) {
                                                powerGauge = 0;
                                            }
                                        } else if ((GameCanvas.keyBuffer[1] == -4 || GameCanvas.keyBuffer[1] == 54) && (powerGauge += powerStep) > powerCap) {
                                            powerGauge = powerCap;
                                            // Leaving the block here skips recomputing the cap and
                                            // leaves powerRising unchanged, so a held raise key
                                            // keeps the bar pinned at the cap.
                                            break powerUpdate;
                                        }
                                    } else {
                                        powerGauge += powerStep;
                                    }
                                    // The cap is recomputed on every rising frame. It is 24576 for
                                    // actorType 0 and 16384 otherwise. barFlags[0] is added when
                                    // set and Camera.powerBoostBlocked is false; otherwise
                                    // barFlags[1] is added when set.
                                    if (actorType == 0) {
                                        if (GameCanvas.barFlags[0] != 0 && !Camera.powerBoostBlocked) {
                                            powerCap = 24576 + GameCanvas.barFlags[0];
                                        } else if (GameCanvas.barFlags[1] != 0) {
                                            powerCap = 24576 + GameCanvas.barFlags[1];
                                        } else {
                                            powerCap = 24576;
                                        }
                                    } else if (GameCanvas.barFlags[0] != 0 && !Camera.powerBoostBlocked) {
                                        powerCap = 16384 + GameCanvas.barFlags[0];
                                    } else if (GameCanvas.barFlags[1] != 0) {
                                        powerCap = 16384 + GameCanvas.barFlags[1];
                                    } else {
                                        powerCap = 16384;
                                    }
                                    // Clamping to the cap reverses the direction for the next
                                    // frame.
                                    if (powerGauge > powerCap) {
                                        powerGauge = powerCap;
                                        powerRising = false;
                                    }
                                } else {
                                    powerGauge -= powerStep;
                                    if (powerGauge < 0) {
                                        powerGauge = 0;
                                        System.out.println("333333333333333333333333333333333");
                                        powerRising = true;
                                    }
                                }
                            }
                            // shotPower takes the bar value only after the clamps above.
                            shotPower = powerGauge;
                            paintScene();
                            drawPowerBar();
                            Camera.drawOverlay(g);
                            break;
                        }
                    }
                    break;
                }
                case 49: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawShop(g);
                            break;
                        }
                    }
                    break;
                }
                case 23: {
                    switch (currentStep) {
                        case 1: {
                            paintScene();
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
                            paintScene();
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
                            Camera.drawTextPages(g);
                            break;
                        }
                    }
                    break;
                }
                case 28: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawMainMenu(g);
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
                            g.drawImage(menuBackImage, 0, titleImage.getHeight(), 20);
                            g.drawImage(musicImage, 0, 64, 20);
                            g.drawImage(musicNoOffImage, 120, 10, 17);
                            g.drawImage(openImage, 3, 320 - openImage.getHeight() - 2, 20);
                            g.drawImage(closeImage, 240 - closeImage.getWidth() - 3, 320 - openImage.getHeight() - 2, 20);
                            break;
                        }
                    }
                    break;
                }
                case 22: {
                    switch (currentStep) {
                        case 1: {
                            paintScene();
                            paintSelectedBall();
                            break;
                        }
                    }
                    break;
                }
                case 7: {
                    switch (currentStep) {
                        case 1:
                            paintScene();
                            if (!autoPlay) break;
                            g.setClip(0, 0, 240, 320);
                            g.drawImage(hitPointImage, 7, 185, 20);
                            Camera.drawSpinSelector(g);
                            break;
                    }
                    break;
                }
                case 13: {
                    switch (currentStep) {
                        case 0: {
                            drawPowerBar();
                            break;
                        }
                        case 1: {
                            // At cueStickPhase 11 the tick is reset to 0 and the HUD is drawn instead
                            // of the table. Because of the check below, cueStick is not updated on
                            // that frame.
                            if (this.cueStickPhase == 11) {
                                this.cueStickPhase = 0;
                                paintScene();
                                drawPowerBar();
                            } else {
                                Camera.drawBackground(g);
                                Camera.drawTable(g);
                                updateBalls();
                                drawPowerBar();
                            }
                            if (this.cueStickPhase == 0) break;
                            cueStick.update();
                            drawPowerBar();
                            Camera.drawOverlay(g);
                            break;
                        }
                        case 2: {
                            drawPowerBar();
                            break;
                        }
                    }
                    break;
                }
                case 15: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawMessage(g, Camera.dialogParams);
                            break;
                        }
                    }
                    break;
                }
                case 18: {
                    switch (currentStep) {
                        case 1:
                            paintScene();
                            break;
                    }
                    break;
                }
                case 50: {
                    switch (currentStep) {
                        case 1: {
                            // The game-over panel appears only after storyCompleted is set; until then
                            // this screen draws nothing.
                            if (!storyCompleted) break;
                            Camera.drawStoryFinished(g);
                            break;
                        }
                    }
                    break;
                }
                case 51: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawRetryChoice(g);
                            break;
                        }
                    }
                    break;
                }
                case 34: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawDialog(g, Camera.lessonMenu, -1, -1);
                            break;
                        }
                    }
                    break;
                }
                case 35: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawDialog(g, Camera.challengeMenu, -1, -1);
                            break;
                        }
                    }
                    break;
                }
                case 44: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawDialog(g, Camera.versusMenu, -1, -1);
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
                            // white splash as step 0. logoImage is centred on the 240x320 screen,
                            // since anchor 3 is HCENTER|VCENTER.
                            loadLogo(2);
                            g.setColor(16777215);
                            g.fillRect(0, 0, 240, 320);
                            g.drawImage(logoImage, 120, 160, 3);
                            break;
                        }
                        case 0: {
                            g.setColor(16777215);
                            g.fillRect(0, 0, 240, 320);
                            g.drawImage(logoImage, 120, 160, 3);
                        }
                    }
                    break;
                }
                case 80: {
                    switch (currentStep) {
                        case 0: {
                            Camera.syncStoryOpponent();
                            break;
                        }
                        case 1: {
                            Camera.drawWorldMap(g);
                            break;
                        }
                    }
                    break;
                }
                case 19: {
                    switch (currentStep) {
                        case 0: {
                            // Resetting streakCount on entry makes countCombo a no-op until
                            // streakCount is set to 3..6 again.
                            streakCount = 0;
                            break;
                        }
                        case 1:
                            paintScene();
                            drawPowerBar();
                            paintComboBadges(g);
                            Camera.drawOverlay(g);
                            break;
                    }
                    break;
                }
                case 39: {
                    switch (currentStep) {
                        case 1: {
                            paintScene();
                            g.setClip(0, 0, 240, 320);
                            g.setColor(16711680);
                            // Same accelerating slide as the state 20 screen, sharing niceX and
                            // niceSpeed.
                            g.drawImage(niceImage, this.niceX < 140 ? (this.niceX += this.niceSpeed += 6) : 140, 150, 17);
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
                            Camera.drawVersus(g);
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
                            badgeX = 0;
                            badgeY = 0;
                            break;
                        }
                        case 1: {
                            // Order matters here. cueStick is updated before the HUD is drawn, and
                            // the aim line is drawn after Ball.syncMirrors so that it uses this
                            // frame's cueBall.mirror.
                            cueStick.update();
                            paintScene();
                            if (activeBall != 0) {
                                Camera.drawTargetBall(g, activeBall);
                            }
                            paintComboBadges(g);
                            Camera.drawOverlay(g);
                            Ball.syncMirrors();
                            applyShot(cueBall.mirror, true);
                            Camera.drawAimLine(g);
                            Camera.drawShotBonuses(g);
                            break;
                        }
                    }
                    break;
                }
                case 37: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawModeSelect(g);
                            break;
                        }
                    }
                    break;
                }
                case 55: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawMusicChoice(g);
                            break;
                        }
                    }
                    break;
                }
                case 56: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawShopkeeper(g);
                            break;
                        }
                    }
                    break;
                }
                case 11: {
                    switch (currentStep) {
                        case 1: {
                            paintScene();
                            Camera.drawOverlay(g);
                            drawPowerBar();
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
                            paintScene();
                            drawPowerBar();
                            Camera.drawOverlay(g);
                            break;
                    }
                    break;
                }
                case 12: {
                    switch (currentStep) {
                        case 0: {
                            drawPowerBar();
                            break;
                        }
                        case 1:
                            Camera.drawBackground(g);
                            Camera.drawTable(g);
                            updateBalls();
                            drawPowerBar();
                            Camera.drawOverlay(g);
                            break;
                        case 2: {
                            drawPowerBar();
                        }
                        break;
                    }
                    break;
                }
                case 53: {
                    switch (currentStep) {
                        case 1:
                            Camera.drawPaused(g);
                            break;
                    }
                    break;
                }
                case 54: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawTitleScreen(g);
                            break;
                        }
                    }
                    break;
                }
                case 52: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawAboutAndRanking(g);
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
                            paintScene();
                            break;
                        }
                    }
                    break;
                }
                case 30: {
                    switch (currentStep) {
                        case 1: {
                            Camera.drawSoundSwitch(g, Camera.soundMenu);
                            break;
                        }
                    }
                    break;
                }
            }
            } finally {
                // cleared even when a drawing call throws, or no later frame would run or paint
                this.painting = false;
            }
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
            g.drawImage(menuBackImage, 0, 34, 20);
            iii = 3;
            g.drawImage(tutorialImages[0], 120, 10, 17);
            iii = 4;
            g.drawImage(tutorialImages[4], 79, 45, 20);
            iii = 5;
            g.drawImage(enemy10Image, 0, 221, 20);
            iii = 6;
            g.drawImage(tutorialImages[3], 66, 255, 20);
            iii = 7;
            // Phases 0..6 show tipTexts[hudPhase] with a matching highlight frame. Phase 7 repeats
            // the text and frame of phase 6. Any other phase keeps tipTexts[0] and draws no
            // highlight.
            switch (hudPhase) {
                case 0:
                    iArr = Camera.splitLines(tipTexts[hudPhase]);
                    g.drawImage(tutorialImages[7], 0, 53, 20);
                    break;
                case 1:
                    iArr = Camera.splitLines(tipTexts[hudPhase]);
                    g.drawImage(tutorialImages[5], 5, 82, 20);
                    break;
                case 2:
                    iArr = Camera.splitLines(tipTexts[hudPhase]);
                    g.drawImage(tutorialImages[6], 3, 113, 20);
                    break;
                case 3:
                    iArr = Camera.splitLines(tipTexts[hudPhase]);
                    g.drawImage(tutorialImages[8], 121, 144, 20);
                    break;
                case 4:
                    iArr = Camera.splitLines(tipTexts[hudPhase]);
                    g.drawImage(tutorialImages[10], 115, 182, 20);
                    break;
                case 5:
                    iArr = Camera.splitLines(tipTexts[hudPhase]);
                    g.drawImage(tutorialImages[9], 138, 188, 20);
                    break;
                case 6:
                    iArr = Camera.splitLines(tipTexts[hudPhase]);
                    g.drawImage(tutorialImages[11], 126, 188, 20);
                    break;
                case 7:
                    iArr = Camera.splitLines(tipTexts[hudPhase - 1]);
                    g.drawImage(tutorialImages[11], 126, 188, 20);
                    break;
            }
            // 约 30 帧后开始隔帧向上滚动说明文字，滚完后从下方重新进入
            if (guideScrollTick++ > 30 && guideScrollTick % 2 == 0) {
                guideScrollY = guideScrollY > -iArr.length * 18 ? --guideScrollY : 36;
            }
            g.setClip(88, 265, 128, 34);
            for (int i4 = 0; i4 < iArr.length; i4++) {
                g.drawString(iArr[i4], 88, i4 * 18 + 265 + guideScrollY, 20);
            }
            g.setClip(0, 0, 240, 320);
            g.drawImage(tutorialImages[1], 0, 305, 20);
            g.drawImage(tutorialImages[2], 211, 305, 20);
        } catch (Exception e) {
            System.out.println("画教学异常：" + e + "  bug = " + iii);
        }
    }

    private static void countCombo() {
        // streakCount values 3..6 each count into one slot of comboBuf, with 3 going to [0] through
        // 6 going to [3]. Any other value is ignored. The slots are bytes, so they wrap after 127.
        switch (GameCanvas.streakCount) {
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

  /**
   * bonusStatus per combo: -1 not yet shown, 1 in flight, 2 finished and drawn in its corner slot.
   * 16711680 is 0xFF0000 and anchor 20 is TOP | LEFT.
   */
  public static void paintComboBadges(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(16711680);
    switch (streakCount) {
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
          String string = comboNames[streakCount - 3];
          animFrame++;
          if (bonusStatus[streakCount - 3] == -1) {
            bonusStatus[streakCount - 3] = 1;
          }
          if (bonusStatus[streakCount - 3] != 2) {
            graphics.setClip(0, 0, 240, 320);
            System.out.println(new StringBuffer().append("time_counter ===== ").append(animFrame).toString());
            for (int row = 0; row < 8; row++) {
              Camera.drawRegion(graphics, animFrame / 5 * comboEffectImage.getWidth() / 8, 0, comboEffectImage.getWidth() / 8, 43, 60, (row * 135) - 10, comboEffectImage);
              Camera.drawRegion(graphics, animFrame / 5 * comboEffectImage.getWidth() / 8, 0, comboEffectImage.getWidth() / 8, 43, 204, (row * 135) - 10, comboEffectImage);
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
            passDeltaX = (10 * cosTable[angle]) >> 6;
            passDeltaY = (10 * cosTable[(angle + 10) % 40]) >> 6;
            badgeX += passDeltaX;
            badgeY += passDeltaY;
            System.out.println(new StringBuffer().append("passX ").append(badgeX).append(",passY ").append(badgeY).toString());
            for (int i = 0; i < 4; i++) {
              if (bonusStatus[i] == 1) {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(comboBarImage, 0, 90, 20);
                Camera.drawRegion(graphics, i * comboBadgeImage.getWidth() / 4, 0, comboBadgeImage.getWidth() / 4, comboBadgeImage.getHeight(), 205 + badgeX, 100 + badgeY, comboBadgeImage);
              }
            }
            graphics.setColor(16777215);
            graphics.drawString(string, 60, 100, 20);
          }
        } else {
          bonusStatus[streakCount - 3] = 2;
        }
        break;
    }
    // Finished banners are drawn on every call, whatever streakCount holds.
    for (int bonus_i = 0; bonus_i < 4; bonus_i++) {
      if (bonusStatus[bonus_i] == 2) {
        Camera.drawRegion(graphics, bonus_i * 22, 0, comboBadgeImage.getWidth() / 4, comboBadgeImage.getHeight(), 205 + offsetX[bonus_i], 100 + offsetY[bonus_i], comboBadgeImage);
      }
    }
  }

  private static void paintTips(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(dialogImages[0], 55, 111, 20);
    graphics.drawImage(dialogImages[1], 210, 184, 20);
    graphics.setColor(16777215);
    for (int line = 0; line < powerTipTexts.length; line++) {
      graphics.drawString(powerTipTexts[line], 58, 111 + (line * 18), 20);
    }
  }

  // Approximates the direction of (dx, dy) as an index into the 40-step cosTable.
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
    long prevSquare = (cosTable[startIndex] * cosTable[startIndex]);
    int index = startIndex + 1;
    long square;
    for (;;) {
      // The 35..40 octant runs past the end of the table. Index 40 wraps to 0, and the loop stops
      // after that one comparison.
      if (index >= 40) {
        index = index - 40;
        notWrapped = false;
      }
      square = cosTable[index] * cosTable[index];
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

  private static void handleSpinKeys() {
    // keyBuffer[1] holds the key that stays down, so the offset repeats every frame. 50, 52, 54
    // and 56 are the codes of digits 2, 4, 6 and 8.
    if (keyBuffer[1] == -4 || keyBuffer[1] == 54) {
      nudgeAngle(32768, 0);
    }
    if (keyBuffer[1] == -3 || keyBuffer[1] == 52) {
      nudgeAngle(-32768, 0);
    }
    if (keyBuffer[1] == -1 || keyBuffer[1] == 50) {
      nudgeAngle(0, -32768);
    }
    if (keyBuffer[1] == -2 || keyBuffer[1] == 56) {
      nudgeAngle(0, 32768);
    }
    inputBlocked = false;
    // Queued entries take priority over the seat change, and each branch returns, so at most one
    // state is pushed per frame. exitState -1 makes updateMessageBox close with popStateAndRun.
    if (!eventQueueEmpty()) {
      inputBlocked = true;
      exitState = -1;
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
      pendingStep = 2;
      deferredState = 6;
    } else if (keyBuffer[0] == 53 || keyBuffer[0] == -5) {
      pendingStep = 2;
      deferredState = 9;
    }
  }

  private static void updateCueStroke() {
    cueStick.update();
    if (cueDistance == 36864) {
      cueStickPhase = 9;
    } else if (cueDistance > pullBackLimit) {
      cueStickPhase = 8;
    }
    if (keyBuffer[0] == -6) {
      pushState(31);
      return;
    }
    // Starting from snapshotStep 0, each snapshot raises snapshotStep twice. Two snapshots are therefore
    // recorded before it reaches 5 and this branch stops.
    if (traceSteps != -1 && !breakDone && snapshotStep != 5) {
      if (traceBudget <= 0) {
        if (++snapshotStep < 5) {
          // Each snapshot fills a 32-short row, and with 128 entries only snapshotCount 0 to 3 fit.
          int base = snapshotCount++ << 5;
          byte slot = 0;
          for (Ball ball = cueBall; ball != null && ball.index <= 15; ball = ball.nextBall) {
            // Drops 14 fractional bits and negates y.
            snapshotPositions[base + (slot << 1)] = (short) (ball.mirror.x >> 14);
            snapshotPositions[base + (slot << 1) + 1] = (short) -(ball.mirror.y >> 14);
            slot++;
          }
          snapshotStep++;
        }
        // Between snapshots, advanceBalls is called up to twice per frame starting from 66, until
        // it returns a negative value.
        traceBudget = 66;
        return;
      }
      for (int step = 0; step < 2; step++) {
        traceBudget = Ball.advanceBalls(Ball.mirrorHead, traceBudget, true);
        if (traceBudget < 0) {
          break;
        }
      }
    } else if (cueDistance > pullBackLimit) {
      savedPairCount = pairCount;
      pendingStep = 2;
      deferredState = 11;
    }
  }

  private static void updateVersusScreen() {
    if (isTimeUp()) {
      // Grows by 5 per elapsed interval and reaches the 240 cap after 48 intervals.
      if ((versusSlide += 5) > 240) {
        versusSlide = 240;
        timerDeadline = 0L;
        if (matchType == 1) {
          pendingStep = 2;
          deferredState = 16;
        } else {
          if (owners[1] != -1) {
            pushEvent(53 + (3 * playerCharacters[1]), 1);
          }
          pendingStep = 2;
          deferredState = 1;
        }
      }
    }
  }

  private static void handleVersusMenu() {
    // -1 means no target. 61 goes back, 18 selects drag mode 3, and any other value selects mode
    // 2.
    int key = handleMenuKeys(Camera.versusMenu);
    latchedKey = 0;
    if (key != -1) {
      if (key == 61) {
        returnToPreviousState();
      } else {
        if (key == 18) {
          versusMatchType = 3;
        } else {
          versusMatchType = 2;
        }
        pushState(36);
      }
    }
  }

  private static void resetHeroCarousel() {
    actorType = 0;
    carouselStep = 6;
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
      if (actorType >= 2) {
        actorType = 0;
      } else {
        actorType++;
      }
    } else if (actorType <= 0) {
      actorType = 2;
    } else {
      actorType--;
    }
    carouselStep = 0;
    System.out.println(new StringBuffer().append("current selection id:").append(actorType).toString());
    for (int i = 0; i < 3; i++) {
      int slot = (actorType + i) % 3;
      lastPositions[slot][0] = menuDefaults[i][0];
      lastPositions[slot][1] = menuDefaults[i][1];
      // The step over five frames is truncated, so an item can stop short. From (91, 64) to (28,
      // 44) the step is (-12, -4) and it ends at (31, 44). resetHeroCarousel snaps to the exact
      // defaults.
      posStep[slot][0] = (lastPositions[slot][0] - currentPos[slot][0]) / 5;
      posStep[slot][1] = (lastPositions[slot][1] - currentPos[slot][1]) / 5;
    }
  }

  private static void updateHeroSelect() {
    try {
      // Moves only while carouselStep < 5. moveMenuSelection sets it to 0, and resetHeroCarousel
      // sets it to 6, which skips the motion.
      if (carouselStep < 5) {
        for (int i = 0; i < 3; i++) {
          currentPos[i][0] += posStep[i][0];
          currentPos[i][1] += posStep[i][1];
        }
        carouselStep++;
      }
      Camera.drawHeroSelect(screenGraphics);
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
          case 5:
          case 11:
            applyBonus();
            phase = actorType;
            pushState(37);
            return;
          default:
            break;
        }
      }
      if (keyBuffer[0] == -7) {
        if (confirmPending && matchType == 5) {
          confirmPending = false;
          messageIds[messagesQueued % 3] = 3;
          messageSpeakers[messagesQueued % 3] = 0;
          messagesQueued++;
          exitState = 28;
          pushState(43);
          return;
        }
        // Same unwind as unwindToState(28).
        int nextState = 28;
        while (stackTop > 0) {
          leaveState(stateStack[stackTop]);
          stackTop--;
        }
        leaveState(stateStack[0]);
        stateStack[0] = nextState;
        pendingState = nextState;
        pendingStep = 0;
      }
    } catch (Exception exception) {
      System.out.println(new StringBuffer().append("tournament error: ").append(exception).toString());
    }
  }

  /**
   * unlockedRoles is a bitmask of unlocked roles, and its initial 7 sets bits 0 to 2. Ids 9 and above
   * set no bit.
   */
  private static void handleNewRole() {
    try {
      if (matchType == 1) {
        System.out.println(new StringBuffer().append(" new_role_ID === ").append(newRoleId).toString());
        newRoleId = gameRecord[4];
        if (newRoleId >= playerCharacters[0]) {
          newRoleId = Camera.defaultRoleId;
        }
      } else {
        System.out.println(new StringBuffer().append(" outnew _role_ID===== ").append(newRoleId).toString());
        newRoleId = playerCharacters[1] + 1;
      }
      if (newRoleId < 9) {
        unlockedRoles |= 1 << newRoleId;
        unlockedSnapshot = unlockedRoles;
        Camera.saveProgress();
        Camera.reloadProgress();
      }
      if (newRoleId >= 9 || unlockedSnapshot == unlockedRoles) {
        if (matchType == 0) {
          if (newRoleId < 9) {
            lastSelection = 24;
            setState(15);
          } else {
            unwindToState(28);
          }
        } else if (matchType == 1) {
          if (gameRecord[4] >= 8) {
            unwindToState(26);
          } else {
            enableControl();
            unwindToState(38);
          }
        }
      }
    } catch (Exception exception) {
      System.out.println(new StringBuffer().append("draw newenemy ========== ").append(exception).toString());
    }
  }

  private static void updateMessageBox() {
    if (!inputBlocked) {
      if (messageSpeaker == 1 && activeSeat != 1) {
        activeSeat = 1;
        System.out.println("Change to State_24 7");
        pushState(24);
        deferredState = 0;
        return;
      }
      if (messageSpeaker == 2 && activeSeat != 0) {
        activeSeat = 0;
        System.out.println("Change to State_24 8");
        pushState(24);
        deferredState = 0;
        return;
      }
    }
    // exitState holds the state to jump to after the last line, and -1 returns with
    // popStateAndRun. Key -6 closes the dialog only in the -1 case.
    if (keyBuffer[0] == -2 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
      if (messagePage == messagePages.length - 1) {
        if (exitState == -1) {
          popStateAndRun();
        } else {
          unwindToState(exitState);
        }
        return;
      }
      messagePage++;
    } else if (keyBuffer[0] == -1) {
      if (messagePage > 0) {
        messagePage--;
      }
    } else if (keyBuffer[0] == -6) {
      if (exitState == -1) {
        popStateAndRun();
        return;
      }
    }
    if (!headOnLeft) {
      Camera.paintDialog(screenGraphics);
    } else {
      Camera.paintRetryDialog(screenGraphics);
    }
    Camera.paintSoftKeys(screenGraphics);
  }

  /**
   * Leaves every stacked state from the top down, passing each to leaveState, then makes the
   * given state the only entry. Exceptions are printed and swallowed, so the unwind can stop
   * partway.
   */
  public static final void unwindToState(int state) {
    try {
      while (stackTop > 0) {
        leaveState(stateStack[stackTop]);
        stackTop--;
      }
      leaveState(stateStack[0]);
      stateStack[0] = state;
      pendingState = state;
      pendingStep = 0;
    } catch (Exception exception) {
      System.out.println(new StringBuffer().append("aaaaaaaa ====== ").append(exception).toString());
    }
  }

  /**
   * Called for each state as it is unwound from the stack. States without a case need no work.
   */
  private static void leaveState(int state) {
    switch (state) {
      case 4:
        if (actionType == 4) {
          Camera.saveProgress();
        }
        timerDeadline = 0L;
        break;
      case 5:
        reracked = false;
        hand.finished = true;
        cueBallPlaced = true;
        break;
      case 9:
        cueStickPhase = 1;
        break;
      case 11:
        powerGauge = 0;
        System.out.println("888888888888888888888888888");
        cueStickPhase = 10;
        strokeHoldMs = 750;
        hardStroke = false;
        break;
      case 13:
        introDone = false;
        shotInPlay = false;
        break;
      case 12:
        introDone = false;
        shotInPlay = false;
        break;
      // cueDistance must be set before resetBallState runs.
      case 14:
        cueDistance = 0x20000;
        shotConfirmed = false;
        resetBallState();
        break;
      case 16:
        moneySnapshot = gameRecord[3];
        if (moneySnapshot < stakeAmount) {
          wagerAmount = 0;
        }
        break;
      case 18:
        cueStick.update();
        reracked = false;
        hand.finished = true;
        timerDeadline = 0L;
        cueBallPlaced = true;
        break;
      case 19:
        timerDeadline = 0L;
        break;
      case 20:
        paintScene();
        break;
      case 22:
        carriedBall.update();
        break;
      case 39:
        paintScene();
        break;
      case 43:
        messagePages = null;
        break;
      default:
        break;
    }
  }

  private static final void setRuleState(int i) {
    scriptStack[0] = i;
    stepRules(i, 0);
  }

  public GameCanvas() {
    setFullScreenMode(true);
    currentBet = 1;
  }

  public final void startGame() {
    // step records how far loading got, for the message printed if it throws.
    int step = 0;
    if (!loopStarted) {
      try {
        step = 1;
        Camera.loadResources();
        step = 2;
        loadLogo(1);
        stackTop = 0;
        stateStack[0] = 0;
        currentState = 0;
        currentStep = 0;
        pendingState = 0;
        pendingStep = 0;
      } catch (Exception exception) {
        System.out.println(new StringBuffer().append("exb = ").append(exception).append(" bug = ").append(step).toString());
      }
    }
    // run advances frames only while GameMidlet.paused is false.
    GameMidlet.paused = false;
    if (!loopStarted) {
      loopStarted = true;
      (new Thread(this)).start();
    }
    repaint();
  }

  public final void run() {
    while (keepRunning && GameMidlet.instance != null) {
      // No frame starts while a paint is in progress.
      if (!painting) {
        if (!GameMidlet.paused) {
          long startTime = System.currentTimeMillis();

          // Slots 2 and 3 collect input between frames. Slot 0 is a one-frame press because slot 2
          // is cleared after the copy. Slot 1 keeps its value until slot 3 changes. Key events wait
          // until the frame has read them (keyPressed and keyReleased are synchronized too).
          synchronized (this) {
          keyBuffer[0] = keyBuffer[2];
          keyBuffer[1] = keyBuffer[3];
          keyBuffer[2] = (byte) 0;
          runStateMachine();
          }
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
      restoreState = currentStep;
      currentState = 53;
      pendingState = 53;
      currentStep = 0;
      pendingStep = 0;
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
