/*
 * Holds the screen drawing, text tables, save records and sound for GameCanvas, which sets the
 * GameCanvas fields these methods read and calls the drawing method that fits its current state.
 * The class initializer builds the square-root table and splits the packed strings into texts and
 * talkTexts, so every text lookup below depends on it having run. Each drawing method passes its
 * Graphics through prep, which resets clip and font and lets the method return on null; some
 * methods still advance their counters before that return. Saves share one record store: record 1
 * holds the story fields and record 2 the unlocks and ranking, and each reader must read exactly
 * the fields and array lengths its writer wrote. The constructor registers the instance in
 * current, which keeps the page and scroll state of the intro, the dialogue and the ending.
 */
package new_project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Screens, texts, tables, saves and sound for GameCanvas. Almost everything is static; the one
 * instance (GameCanvas.dialogView) draws the story intro, the intro dialogue and the ending.
 * Methods that the logic thread calls draw on the Graphics they are given and never assume paint.
 */
public class Camera {

	// ---- 1. viewport: table units (x + tableOffsetX, y) to screen pixels, scale 132/53 ----
	static boolean active;
	static int centerX = 120, centerY = 160, viewWidth = 176, viewHeight = 176, rightEdge = 240, bottomEdge = 320;

	/** Table unit 0 lands at x 58 while tableOffsetX rests at 71; the left 57 px hold the HUD. */
	static int toScreenXWide(int x) {
		// Scales by 132/53 and then shifts left by 118. Example: x = 71 gives 9372 / 53 = 176, and
		// 176 - 118 = 58. Java division truncates toward zero, so negative inputs round toward
		// zero as well.
		return x * 132 / 53 - 118;
	}

	static int toScreenYWide(int y) {
		// Example: y = 124 gives 16368 / 53 = 308, plus 2 = 310, so the 124-unit table height
		// spans screen rows 2 to 310.
		return y * 132 / 53 + 2;
	}

	static int toScreenX(int x) {
		// Same mapping as toScreenXWide; the two names give callers the same result.
		return toScreenXWide(x);
	}

	static int toScreenY(int y) {
		return toScreenYWide(y);
	}

	static void drawClipped(Graphics g, int ball, int x, int y, int size) {
		// Balls 0..15 map to ballImages[3..18]. The size x size cell at the sheet's top-left is
		// drawn, which is the first rolling frame.
		if (g == null || ball < 0 || ball > 15) return;
		drawRegion(g, 0, 0, size, size, x, y, GameCanvas.ballImages[ball + 3]);
	}

	/** Blits a sub-rectangle through a clip, so a source outside the image never throws. */
	static void drawRegion(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY, Image img) {
		if (g == null || img == null) return;
		// The clip limits the blit to the destination rectangle, and the image is shifted so that
		// its (srcX, srcY) lands on (dstX, dstY).
		g.setClip(dstX, dstY, w, h);
		g.drawImage(img, dstX - srcX, dstY - srcY, 20);
		// Restores the full 240x320 clip rather than the caller's own clip, so a caller that
		// clipped before this call loses that clip.
		g.setClip(0, 0, 240, 320);
	}

	// ---- 2. quarter-wave sine, Q14 (16384 = 1.0), 256 steps per turn ----
	static final int[] sineTable = {0, 402, 804, 1205, 1606, 2006, 2404, 2801, 3196, 3590, 3981, 4370, 4756, 5139,
			5520, 5897, 6270, 6639, 7005, 7366, 7723, 8076, 8423, 8765, 9102, 9434, 9760, 10080, 10394, 10702, 11003,
			11297, 11585, 11866, 12140, 12406, 12665, 12916, 13160, 13395, 13623, 13842, 14053, 14256, 14449, 14635,
			14811, 14978, 15137, 15286, 15426, 15557, 15679, 15791, 15893, 15986, 16069, 16143, 16207, 16261, 16305,
			16340, 16364, 16379, 16384};

	// ---- 3. texts and tables ----
	/** [0] menu labels by code, [1] menu titles / dialog questions by id, [2] UI strings, [3] help
	 *  pages, [4] heroes, modes, map points, [5] shop, [6] intro, ending, about, dialogue, [7] game. */
	static String[][] texts = new String[8][];
	/** Row 8: message-box texts by id (0..79); rows 13..17, column 1: text pages. */
	static String[][] talkTexts = new String[18][];
	/** Per lesson: rack layout, intro message, success/failure offset. */
	static int[][] lessonConfig = {{4, 4, 3}, {5, 8, 5}, {6, 13, 5}, {7, 18, 4}, {8, 22, 6}};
	/** Per lesson, column 1: base of the aim tips (base + lessonTipStep). */
	static int[][] lessonTipBase = {{0, 6}, {0, 8}, {0, 13}, {0, 18}, {0, 22}};
	/** Stake per story opponent index gameRecord[4]. */
	static int[][] betLevels = {{500}, {800}, {1000}, {1500}, {2000}, {2500}, {3000}, {4000}, {5000}};
	/** Combo medals 2/3/4/many runs: silver per count, count. */
	static int[][] bonusTable = {{200, 1}, {300, 1}, {500, 1}, {1000, 1}};

	// Menus: item codes, title id, right-soft code, left-soft code, selected index.
	static byte[] dialogParams = {63, 64, 0, -1, 62, 1};
	/**
	 * Example of the menu layout: {33, 34, 2, 61, 62, 0} has two items (codes 33, 34), title id 2,
	 * right-soft code 61, left-soft code 62 and item 0 selected. drawMenu derives the item count
	 * as length - 4.
	 */
	static byte[] soundMenu = {33, 34, 2, 61, 62, 0};
	/**
	 * Five items 28..32 under title 1; the selected index sits in the last slot and is changed in
	 * place.
	 */
	static byte[] gameMenu = {28, 29, 30, 31, 32, 1, 28, 62, 0};
	static byte[] lessonMenu = {10, 11, 12, 13, 14, 3, 61, 62, 0};
	static byte[] challengeMenu = {84, 85, 4, 61, 62, 0};
	static byte[] versusMenu = {19, 18, 5, 61, 62, 0};
	/** Main-menu cursor wobble (x, y pairs); animFrames sets the menu animation length. */
	static byte[] cursorFrames = {0, 0, 2, 0, 4, 0, 2, 0};
	static byte[] animFrames = new byte[6];
	static Font defaultFont;

	// ---- 7. statistics, flags, map and story progress ----
	static int[] hitStats = new int[2], pocketStats = new int[2];
	static int statTotal, pocketTimer, cueBallState, pocketedShots;
	static boolean pocketedThisShot, powerBoostBlocked, speedBoostBlocked, choiceMade;
	static int menuAnimTick, fadeLevel = 255, fadeAlpha, choiceIndex;
	/**
	 * With gatePoint at 1, drawWorldMap shows map points 0..2 open and locks every point above 2.
	 */
	static int mapPosition, gatePoint = 1, mapScroll, stageIndex, enemyIndex, roundIndex, defaultRoleId = 1, sceneCount = 1;
	/** Map point gates: 0 open, -1 locked; gatePoint+1 can reach 9. */
	static int[] gateStates = {0, 0, 0, -1, -1, -1, -1, -1, -1, -1};
	static int[] ownedFlags = new int[16];
	static boolean boughtItem1, boughtItem3, boughtItem5;

	// ---- instance part (GameCanvas.dialogView) ----
	int offsetX, offsetY, pageOffset, page;
	/**
	 * The instance built most recently; the static updateDialog advances the page state through
	 * this reference.
	 */
	private static Camera current;

	public Camera() {
		// A later construction replaces the earlier instance, so only the newest one is advanced
		// by updateDialog.
		current = this;
	}

	private static Font big;
	private static int[] strip;
	/**
	 * One shared ARGB strip for shade, rebuilt only when the requested alpha differs from shadeA.
	 */
	private static Image shadeImg;
	private static int shadeA;
	/**
	 * Fade rectangle (fx..fh, full screen by default), bonus-message countdown, result-list reveal
	 * tick and ending scroll; startFade resets the last two.
	 */
	private static int fx, fy, fw = 240, fh = 320, msgTime, resultTick, endScroll;
	/**
	 * Pending bonus messages (shown) and the bonusStats[0] counts already reported (seen), one
	 * slot per bonus kind 0..3.
	 */
	private static String[] shown = new String[4];
	private static int[] seen = new int[4];
	/**
	 * Ball palette: ball k takes COL[k] for k up to 8 and COL[k - 8] above 8, so each striped ball
	 * shares the colour of its solid partner.
	 */
	private static final int[] COL = {0xF4F4EC, 0xF0C010, 0x1848C8, 0xD02020, 0x6A2090, 0xF07818, 0x148838, 0x882018, 0x141414};
	/**
	 * Nine (x, y) route points of the world map, before subtracting mapScroll; x runs from 30 to
	 * 410.
	 */
	private static final short[] MAP = {30, 250, 75, 170, 130, 230, 175, 140, 225, 210, 270, 130, 320, 200, 365, 120, 410, 180};

	static {
		// floor(16 * sqrt(i)) for GameCanvas.fixedSqrt
		int[] t = new int[256];
		// r is carried from one i to the next because the root only grows; the while loop raises
		// it until (r + 1)^2 would pass i * 256. Example: i = 4 gives 1024 and r = 32.
		for (int i = 0, r = 0; i < 256; i++) {
			while ((r + 1) * (r + 1) <= (i << 8)) r++;
			t[i] = r;
		}
		// Published to GameCanvas before any text is set up, so fixedSqrt can run even if a later
		// step in this block fails.
		GameCanvas.sqrtTable = t;
		// Keys 10..85 must stay below 90, the slot count, or sparse throws during class setup.
		texts[0] = sparse(90, "10=基础击球#11=一杆两球#12=加塞技巧#13=角落解球#14=精准瞄准#18=人机对战#19=双人对战"
				+ "#28=继续游戏#29=声音设置#30=游戏帮助#31=重新开始#32=退出游戏#33=开#34=关#61=返回#62=确定#63=是#64=否"
				+ "#70=全色球#71=花色球#84=选择人物#85=快速开始");
		texts[1] = sparse(40, "1=游戏菜单#2=声音设置#3=练习关卡#4=挑战模式#5=对战模式#21=比赛失败了，要再试一次吗？"
				+ "#23=要放弃练习吗？#24=你赢了！要继续挑战下一位对手吗？#25=确定吗？#26=要继续吗？#27=确定要重新开始吗？"
				+ "#35=确定要退出游戏吗？#36=请选择你要打的球：#37=要返回吗？");
		texts[2] = split("新的故事#继续故事#声音设置#游戏帮助#排行榜#退出游戏#确定#返回#菜单#银两#按任意键开始#游戏暂停"
				+ "#按5键继续#音乐#开启#关闭#自由球#方向键移动白球，5键放下#目标球#力度#击球点#跳过#购买#离开#已拥有#价格"
				+ "#本场赌注#你的银两#银两不足，本场不下注#按5键开始比赛#胜利！#失败……#比赛结算#总银两#江湖地图#商店"
				+ "#选择人物#选择模式#进入#恭喜通关！#江湖盟主赏银五千两！#你已完成江湖之旅！#再来一局#返回地图#比赛失败"
				+ "#方向键调整，0键返回#上下键翻页#台球江湖#客官，进来看看吧！小店的秘籍包你球技大进。（按5键）"
				+ "#多谢光临，祝你旗开得胜！（按5键返回地图）#二连杆#三连杆#四连杆#多次连杆#查看球号#5键击球 0键加塞 上键看球"
				+ "#连杆奖励#进球奖励#关于#左右键选择#右软键继续#5键或左右键切换#---", '#');
		texts[3] = split("操作说明/左右键或4、6键：瞄准/1、3键：切换目标球/0键：调整击球点（加塞）/5键：出杆，再按5键定力度"
				+ "/上键：查看台面球号/左软键：游戏菜单#八球规则/一方打全色球（1-7号），另一方打花色球（9-15号）。"
				+ "/清完本方的球后，打进8号球即获胜。/白球落袋或没碰到本方的球算犯规，对方获得自由球。"
				+ "#九球规则/每一杆都必须先碰到台面上号码最小的球。/打进9号球即获胜。/犯规后对方获得自由球。"
				+ "#故事模式/在江湖地图上依次挑战八大球王。/赛前要押上赌注，胜者赢走赌注。/用赢来的银两到小镇商店购买秘籍。"
				+ "/输掉三次，故事便失败了。", '#');
		texts[4] = split("赵天行#姬红泪#上官燕#天生神力，击球的力量比常人更大。#眼力过人，自带瞄准秘籍。"
				+ "#心思细腻，可用左右键手动控制力度。#标准八球#英式八球#九球#全色、花色各七颗，清完后打8号球。"
				+ "#犯规后只能在开球区内放置白球。#先碰最小号球，打进9号球获胜。"
				+ "#青石镇#小镇商店#清风渡#落雁坡#金陵城#寒山寺#大漠关#昆仑顶#紫禁之巅", '#');
		texts[5] = split("力量秘籍#神力秘籍#瞄准秘籍#神眼秘籍#稳力秘籍#定力秘籍#鹰眼秘籍#击球力量上限提高。"
				+ "#击球力量上限大幅提高。#瞄准辅助线变长。#瞄准辅助线大幅变长。#力度条移动变慢，更容易控制。"
				+ "#力度条移动得更慢。#可以放大查看台面。", '#');
		texts[6] = split("江湖之中，有一门奇技，名曰台球。/各派高手以杆为剑，以球论英雄。/八大球王分守江湖八处要地，"
				+ "/谁能将他们一一击败，/便是新一代的台球盟主。/今年，一位年轻人背起球杆，/踏上了挑战八大球王的旅程……"
				+ "#你击败了八大球王，/站上了紫禁之巅。/江湖盟主亲手将金杆交给了你。/从此，江湖上流传着/一位台球传奇的故事……"
				+ "//感谢游玩！#台球江湖 v1.0/一款MIDP 2.0台球游戏。"
				+ "#1师父：徒儿，你跟我学杆已有三年了。#0少侠：师父，弟子日夜苦练，不敢懈怠。#1师父：天下台球大会就要开始了。"
				+ "#1师父：八大球王分守江湖八处要地。#0少侠：弟子愿意下山，挑战他们！#1师父：好！但你要记住几条规矩。"
				+ "#1师父：每场比赛之前，都要押上赌注。#1师父：赢了，银两归你；输了，赌注归人。#0少侠：弟子明白。银两有何用处？"
				+ "#1师父：小镇上有一家商店。#1师父：店里能买到提升球技的秘籍。#1师父：力量、瞄准、力道，各有妙用。"
				+ "#0少侠：我该如何找到各位球王？#1师父：打开江湖地图，一步步向前走。#1师父：每胜一位球王，就能开启下一处关口。"
				+ "#1师父：你只有三次失败的机会，切记！#0少侠：弟子记住了。#1师父：击球时左右键瞄准，5键出杆。"
				+ "#1师父：按0键可以调整击球点，打出加塞球。#1师父：按上键可以查看台面上所有的球号。#0少侠：多谢师父指点！"
				+ "#1师父：去吧！先决定由谁出战。", '#');
		texts[7] = sparse(110, "75=5键放下白球#86=翻袋#87=组合球#88=连续进球#89=一杆多球#101=王二#102=少侠"
				+ "#103=李铁臂#104=赵飞燕#105=钱不多#106=孙七娘#107=周无忌#108=吴霸天#109=独孤球圣");
		// Every row starts as two empty strings, so any row not set below still returns "" for
		// columns 0 and 1 instead of null.
		for (int i = 0; i < 18; i++) talkTexts[i] = new String[] {"", ""};
		// The message-box texts keep their position: id n is the n-th '#'-separated piece, so
		// inserting or removing one shifts every id after it.
		talkTexts[8] = split("欢迎来到台球江湖！先看看比赛界面上都有些什么吧。#轮换赛开始！每杆都要先碰台面上号码最小的球。"
				+ "#练习开始，按照师父的提示来击球吧。#你的进度已经保存。#第一课：瞄准3号球，把它打进袋中。#打得好！第一课过关了。"
				+ "#没打进，别灰心，再来一次。#左右键瞄准，对准后按5键出杆。#第二课：一杆把1号球和3号球都打进袋。"
				+ "#对准3号球了，打进它后还要让白球去打1号球。#按0键调整击球点，可以控制白球的走位。#一杆两球！第二课过关了。"
				+ "#差一点点，再试试看。#第三课：用加塞的技巧把3号球打进。#击球点偏向一侧，白球碰库后就会拐弯。"
				+ "#调整好击球点后，按5键出杆。#加塞用得好！第三课过关了。#再体会一下击球点的变化吧。"
				+ "#第四课：3号球被挡在角落里，不碰别的球把它打进。#这是9号球，它挡住了去路，换个角度试试。#好远的一杆！第四课过关了。#力度不对，再来一次。"
				+ "#第五课：在满台的球中找到3号球，把它打进袋中。#这是2号球，不是目标，继续找3号球。#对准3号球了，按5键出杆。#很好，就快完成了！"
				+ "#打得准！你可以出师了！#没打进3号球，重新来过。#犯规！白球飞出了台面。#开球犯规！碰库的球不足四颗。"
				+ "#开球无效，重新摆球。#犯规！对方获得自由球。#连续三次犯规！#换对方击球。#好球！请继续击球。"
				+ "#由对方重新开球。#本方球已清完，现在击打8号球！#轮到对方击球。#三次犯规的一方判负。"
				+ "#比球结束！#双方打平！#比球犯规：白球须碰库一至三次。#白球停得离底库最近的一方开球。#重新比球。#由另一方开球。"
				+ "#分组确定：你打9-15号球。#分组确定：你打1-7号球。#分组确定：你打花色球（9-15号）。#分组确定：你打全色球（1-7号）。"
				+ "#我选9-15号球，你打1-7号球。#我选1-7号球，你打9-15号球。#轮到我摆放白球了。"
				+ "#恭喜！你的成绩进入了排行榜！#小子，来过两杆？输了可要给银子！#哈哈，回去再练几年吧！#好小子，有两下子！"
				+ "#让我看看你的本事！#承让了。#佩服，佩服。#我这铁臂一杆，能把球打穿！#力量才是一切！#怎么会……我的力量……"
				+ "#我的球，轻如飞燕。#你还差得远呢。#你的球技真不错。#输了可要留下银子哦。#银子我就收下啦！#哎呀，我的银子……"
				+ "#江湖女子，不让须眉！#下次再来吧。#你赢了，七娘服气。#球路无忌，百无禁忌！#你的心太乱了。#好一个后起之秀！"
				+ "#在这大漠里，我就是天！#跪下认输吧！#不可能！我竟然输了！#独孤求败，只求一败。#你还不是我的对手。"
				+ "#终于……有人胜过我了。", '#');
		talkTexts[13][1] = "标准八球：/一方打全色球（1-7号），一方打花色球（9-15号）。/清完本方球后，打进8号球获胜。/提前打进8号球判负。";
		talkTexts[14][1] = "英式八球：/规则与标准八球相同，/但犯规后白球只能放在开球区内。";
		talkTexts[15][1] = "九球：/每杆必须先碰到台面上号码最小的球。/谁打进9号球谁就获胜。";
		talkTexts[16][1] = "江湖盟主赏你%i两银子！";
		talkTexts[17][1] = "你现在共有%i两银子。/再接再厉，成为真正的台球传奇吧！";
		// A failed font lookup is only logged; loadResources later falls back to the default font
		// for both fonts.
		try {
			defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			big = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		} catch (Throwable e) {
			log("font", e);
		}
	}

	private static String[] split(String s, char sep) {
		// One piece more than there are separators. Example: "a#b#" gives {"a", "b", ""}, and ""
		// gives {""}.
		int n = 1;
		for (int i = 0; i < s.length(); i++) if (s.charAt(i) == sep) n++;
		String[] r = new String[n];
		// Running i up to s.length() makes the end of the string close the last piece just as a
		// separator would.
		for (int i = 0, a = 0, k = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == sep) {
				r[k++] = s.substring(a, i);
				a = i + 1;
			}
		}
		return r;
	}

	/** "index=text" entries separated by '#'; every other slot is "". */
	private static String[] sparse(int n, String s) {
		// Every slot starts as "", so an id with no entry reads as an empty label rather than
		// null.
		String[] r = new String[n], p = split(s, '#');
		for (int i = 0; i < n; i++) r[i] = "";
		for (int i = 0; i < p.length; i++) {
			int e = p[i].indexOf('=');
			// Each entry needs an '=' and an index below n, or parsing throws; later duplicates
			// overwrite earlier ones, and text after the first '=' is kept whole.
			r[Integer.parseInt(p[i].substring(0, e))] = p[i].substring(e + 1);
		}
		return r;
	}

	/** Splits a tip text at every '|' (the separators are dropped). */
	static String[] splitLines(String s) {
		// A null tip is treated as "", which yields one empty line.
		return split(s == null ? "" : s, '|');
	}

	// ---- 4. persistence: record 1 = story, record 2 = unlocks and ranking ----
	static void saveData() {
		int[] r = GameCanvas.gameRecord;
		// gameRecord[0] == 1 with gameRecord[4] == 0 marks the new-story case; only then is the
		// map progress cleared before saving.
		if (r[0] == 1 && r[4] == 0) {
			// a brand-new story (state 37) starts the map from scratch
			mapPosition = 0;
			gatePoint = 1;
			mapScroll = 0;
			// Point 1 is stored as -1 and every other point as 0; drawWorldMap draws point 1 with
			// its own icon and counts the others as done only at -1.
			for (int i = 0; i < 9; i++) GameCanvas.mapPoints[i][1] = (byte) (i == 1 ? -1 : 0);
		}
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			// Field order of record 1; reloadData reads in this exact order, so a new field must
			// be added at the same position in both methods.
			ints(o, r);
			ints(o, GameCanvas.barFlags);
			ints(o, gateStates);
			ints(o, new int[] {GameCanvas.actorType, mapPosition, gatePoint, mapScroll, stageIndex, enemyIndex, roundIndex,
					GameCanvas.hintLevel});
			o.writeBoolean(GameCanvas.storyCompleted);
			o.writeBoolean(boughtItem1);
			o.writeBoolean(boughtItem3);
			o.writeBoolean(boughtItem5);
			for (int i = 0; i < 9; i++) o.writeByte(GameCanvas.mapPoints[i][1]);
			// The whole record is built in memory first, so a failure while writing the stream
			// stores nothing.
			put(1, b);
		} catch (Exception e) {
			log("saveData", e);
		}
	}

	/** The saved story's hero: only "continue" takes it up, a match keeps the hero it began with. */
	private static int storyActor;

	/** Reads the story save back; keeps the values in memory when nothing is stored. */
	static void reloadData() {
		DataInputStream in = get(1);
		// Missing store or missing record: all values already in memory stay as they are.
		if (in == null) return;
		try {
			// The arrays are filled in place, so they must have the same lengths they had when
			// saved, or later fields are read from the wrong bytes.
			ints(in, GameCanvas.gameRecord);
			ints(in, GameCanvas.barFlags);
			ints(in, gateStates);
			int[] v = new int[8];
			ints(in, v);
			// The hero goes to storyActor and not to actorType, so a reload during play leaves the
			// hero of the current match unchanged.
			storyActor = v[0];
			mapPosition = v[1];
			gatePoint = v[2];
			mapScroll = v[3];
			stageIndex = v[4];
			enemyIndex = v[5];
			roundIndex = v[6];
			GameCanvas.hintLevel = (byte) v[7];
			GameCanvas.storyCompleted = in.readBoolean();
			boughtItem1 = in.readBoolean();
			boughtItem3 = in.readBoolean();
			boughtItem5 = in.readBoolean();
			for (int i = 0; i < 9; i++) GameCanvas.mapPoints[i][1] = in.readByte();
		} catch (Exception e) {
			// A read that fails halfway keeps the fields already read and leaves the rest at their
			// old values.
			log("reloadData", e);
		}
	}

	static void saveProgress() {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			// Record 2 layout: the unlock bits, then three (name, score array) pairs.
			o.writeInt(GameCanvas.unlockedRoles);
			for (int i = 0; i < 3; i++) {
				String s = GameCanvas.recordNames[i];
				// writeUTF cannot take null, so an empty ranking slot is stored as "", and
				// reloadProgress turns "" back into null.
				o.writeUTF(s == null ? "" : s);
				ints(o, GameCanvas.recordScores[i]);
			}
			// Record 2 is written on its own, so saving the ranking never touches the story in
			// record 1.
			put(2, b);
		} catch (Exception e) {
			log("saveProgress", e);
		}
	}

	static void reloadProgress() {
		DataInputStream in = get(2);
		if (in == null) return;
		try {
			GameCanvas.unlockedRoles = in.readInt();
			for (int i = 0; i < 3; i++) {
				String s = in.readUTF();
				// An empty name marks an unused ranking slot, which drawAboutAndRanking shows with
				// the u(62) placeholder.
				GameCanvas.recordNames[i] = s.length() == 0 ? null : s;
				ints(in, GameCanvas.recordScores[i]);
			}
		} catch (Exception e) {
			log("reloadProgress", e);
		}
	}

	static void saveRecords() {
		// Story first, then unlocks and ranking; each call opens and closes the store by itself.
		saveData();
		saveProgress();
	}

	/** Main-menu "continue": starting values, then whatever story is saved. */
	static void initNewGame() {
		int[] r = GameCanvas.gameRecord;
		// Defaults for when nothing is saved: 3000 silver in gameRecord[3] and opponent index 0.
		// reloadData overwrites them when record 1 exists.
		r[0] = 2;
		r[3] = 3000;
		r[4] = 0;
		r[5] = 3;
		// Seeding storyActor with the current hero means actorType keeps its value when there is
		// no save to load.
		storyActor = GameCanvas.actorType;
		reloadData();
		GameCanvas.actorType = storyActor;
		reloadProgress();
	}

	private static void ints(DataOutputStream o, int[] a) throws IOException {
		// Writes a.length ints with no length prefix; the reader must supply an array of the same
		// length.
		for (int i = 0; i < a.length; i++) o.writeInt(a[i]);
	}

	private static void ints(DataInputStream in, int[] a) throws IOException {
		// Fills exactly a.length ints; a record too short for the array throws EOFException, which
		// the callers catch and log.
		for (int i = 0; i < a.length; i++) a[i] = in.readInt();
	}

	private static void put(int id, ByteArrayOutputStream b) {
		RecordStore rs = null;
		try {
			byte[] d = b.toByteArray();
			// Opened with create = true, so the first save creates the store named "billiards".
			rs = RecordStore.openRecordStore("billiards", true);
			while (rs.getNextRecordID() <= id) rs.addRecord(new byte[1], 0, 1);
			// MIDP record ids start at 1 and only addRecord makes them, so the loop above adds
			// 1-byte filler records until id exists. Example: saving record 2 into an empty store
			// adds ids 1 and 2, then overwrites 2. The filler in record 1 is one byte long, which
			// get treats as no data.
			rs.setRecord(id, d, 0, d.length);
		} catch (Exception e) {
			log("store", e);
		}
		// Runs on success and on failure alike, so the store is never left open.
		shut(rs);
	}

	private static DataInputStream get(int id) {
		RecordStore rs = null;
		DataInputStream in = null;
		try {
			rs = RecordStore.openRecordStore("billiards", false);
			// Records of length 1 or less are the fillers added by put and are reported as absent.
			byte[] d = rs.getRecord(id);
			if (d != null && d.length > 1) in = new DataInputStream(new ByteArrayInputStream(d));
		} catch (Exception e) {
			// no store or no record yet
		}
		// Closing the store here does not affect the stream, which reads the byte array already
		// returned by getRecord.
		shut(rs);
		return in;
	}

	private static void shut(RecordStore rs) {
		try {
			// A failure while closing is dropped; the data was already written or read.
			if (rs != null) rs.closeRecordStore();
		} catch (Exception e) {
			// ignore
		}
	}

	/** Ball sheets, table, balls, cue stick, hand, AI tables, saves, music. */
	static void loadResources() {
		// Covers a class initializer whose font lookups failed.
		if (defaultFont == null) defaultFont = Font.getDefaultFont();
		if (big == null) big = defaultFont;
		// "ball/i" fills ballImages[i]: 1 is the hand, 3..18 are balls 0..15 (cells of 11x11)
		Image[] im = GameCanvas.ballImages;
		// Slot 2 is never loaded or generated here; slot 1 (the hand) and 3..18 (balls 0..15) fall
		// back to generated sheets when the resource cannot be loaded.
		for (int i = 1; i < 19; i++) {
			if (i == 2) continue;
			if (im[i] == null) im[i] = GameCanvas.loadImage(new StringBuffer("ball/").append(i).toString());
			if (im[i] == null) im[i] = i == 1 ? makeHand() : makeBall(i - 3);
		}
		// The rack and ball tables are set up before the cue stick and the hand are built, and the
		// AI search comes after them.
		GameCanvas.initRackTable();
		GameCanvas.initBallTable();
		GameCanvas.cueStick = new Ball(512, null);
		GameCanvas.hand = new Ball(0, new Animation(5, 3, 1));
		GameCanvas.initAiSearch();
		// Only record 2 is read at start-up; story record 1 is loaded later by initNewGame.
		reloadProgress();
	}

	/** Six 11x11 cells of one ball (rolling frames), used when "ball/N" is missing. */
	private static Image makeBall(int k) {
		// A 66x11 sheet of six 11x11 frames side by side; pixel (x, y) of frame f sits at y * 66 +
		// f * 11 + x.
		int[] p = new int[66 * 11];
		int c = COL[k > 8 ? k - 8 : k];
		for (int f = 0; f < 6; f++) {
			for (int y = 0; y < 11; y++) {
				for (int x = 0; x < 11; x++) {
					// Distance squared from the centre pixel (5, 5); 28 or less is inside the
					// ball, and anything outside keeps v = 0, a transparent pixel.
					int dx = x - 5, dy = y - 5, d = dx * dx + dy * dy, v = 0;
					if (d <= 28) {
						v = c;
						if (k > 8) {
							// Balls 9..15 get a white cap outside a five-row band; f % 3 shifts
							// the band by -1, 0 or +1 rows so the six frames seem to roll.
							int s = dy + f % 3 - 1;
							if (s < -2 || s > 2) v = COL[0];
						} else if (k > 0) {
							// Balls 1..8 get a small white spot whose offset steps with bits 0 and
							// 1 of the frame. Ball 0 stays plain white.
							int ox = dx - (f & 1), oy = dy + 1 - (f >> 1 & 1);
							if (ox * ox + oy * oy <= 2) v = COL[0];
						}
						// The outer ring (d from 20 to 28) halves each colour channel, which gives
						// the ball a dark rim. Example: 0xF0C010 becomes 0x786008.
						if (d >= 20) v = v >> 1 & 0x7F7F7F;
						v |= 0xFF000000;
					}
					p[y * 66 + f * 11 + x] = v;
				}
			}
		}
		// processAlpha is true, so the zero pixels outside the ball stay transparent.
		return Image.createRGBImage(p, 66, 11, true);
	}

	/** Hand sheet for Animation imageIndex 1: a 12x19 pointing hand and an 11x15 fist. */
	private static Image makeHand() {
		// One 23x19 sheet: columns 0..11 hold the pointing hand, columns 12..21 the fist.
		int[] p = new int[23 * 19];
		for (int y = 0; y < 19; y++) {
			for (int x = 0; x < 23; x++) {
				// The hand is a finger (x 4..7, y < 10) over a palm (x 1..10, y >= 8); the fist is
				// a block at x up to 21, y 3..13.
				boolean in = x < 12 ? (x >= 4 && x <= 7 && y < 10) || (x >= 1 && x <= 10 && y >= 8)
						: x <= 21 && y >= 3 && y <= 13;
				p[y * 23 + x] = in ? 0xFFF0C8A0 : 0;
			}
		}
		return Image.createRGBImage(p, 23, 19, true);
	}

	// ---- 5. audio (GameCanvas.musicOn) ----
	private static void ensurePlayer() {
		// The player is created once and kept in GameCanvas.musicPlayer; a failed attempt leaves
		// it null, so the next call tries again.
		if (GameCanvas.musicPlayer != null) return;
		try {
			// A missing resource returns quietly with no player and nothing logged.
			InputStream in = Camera.class.getResourceAsStream("/res/music.mid");
			if (in == null) return;
			Player p = Manager.createPlayer(in, "audio/midi");
			p.realize();
			p.prefetch();
			// A loop count of -1 repeats the MIDI file until the player is stopped.
			p.setLoopCount(-1);
			GameCanvas.musicPlayer = p;
		} catch (Throwable e) {
			log("music", e);
		}
	}

	static void playMusic() {
		ensurePlayer();
		try {
			// Starts the music without checking musicOn; the callers decide whether music should
			// play.
			if (GameCanvas.musicPlayer != null) GameCanvas.musicPlayer.start();
		} catch (Throwable e) {
			log("music", e);
		}
	}

	static void stopMusic() {
		try {
			if (GameCanvas.musicPlayer != null) GameCanvas.musicPlayer.stop();
		} catch (Throwable e) {
			// no sound device
		}
	}

	static void pauseMusic() {
		stopMusic();
	}

	static void stopSound() {
		stopMusic();
	}

	static void playSound() {
		if (!GameCanvas.musicOn) return;
		try {
			// Tone 76 on the MIDI scale, 80 ms long, at volume 60 of 100.
			Manager.playTone(76, 80, 60);
		} catch (Throwable e) {
			// no sound device
		}
	}

	/** Quit path of the pause menu; the run loop ends the MIDlet itself. */
	static void close() {
		stopMusic();
		try {
			// Nulling the field afterwards lets ensurePlayer build a new player if music is asked
			// for again.
			if (GameCanvas.musicPlayer != null) GameCanvas.musicPlayer.close();
		} catch (Throwable e) {
			// ignore
		}
		GameCanvas.musicPlayer = null;
	}

	// ---- drawing helpers ----
	private static Font font() {
		// Covers a class initializer whose font lookup failed.
		return defaultFont != null ? defaultFont : Font.getDefaultFont();
	}

	private static Graphics prep(Graphics g) {
		if (g != null) {
			// Every screen starts from the full-screen clip and the small font, whatever an
			// earlier draw left on the shared Graphics.
			g.setClip(0, 0, 240, 320);
			g.setFont(font());
		}
		return g;
	}

	private static boolean blink() {
		// Bit 9 of the clock flips every 512 ms, so a blinking prompt is shown for half of each
		// 1024 ms.
		return (System.currentTimeMillis() >> 9 & 1) == 0;
	}

	private static String kv(String label, int value) {
		return new StringBuffer(label).append(": ").append(value).toString();
	}

	private static void log(String where, Throwable e) {
		// Errors are only printed; no caller retries or shows them to the player.
		System.out.println(new StringBuffer(where).append(": ").append(e).toString());
	}

	private static String u(int i) {
		return texts[2][i];
	}

	private static String lab(int code) {
		// Out-of-range codes, including the -1 used for an empty soft key, give "" rather than
		// throwing.
		return code >= 0 && code < texts[0].length ? texts[0][code] : "";
	}

	private static String title(int id) {
		return id >= 0 && id < texts[1].length ? texts[1][id] : "";
	}

	private static void fill(Graphics g, int c) {
		g.setColor(c);
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * The boolean return lets callers draw a fallback shape when an image did not load.
	 */
	private static boolean img(Graphics g, Image im, int x, int y, int anchor) {
		if (im == null) return false;
		g.drawImage(im, x, y, anchor);
		return true;
	}

	/** Centred text with a dark shadow, readable on any art. */
	private static void str(Graphics g, String s, int x, int y, int c) {
		if (s == null) return;
		g.setColor(0);
		// Anchor 17 is TOP | HCENTER, so x is the centre of the text; the shadow is the same text
		// one pixel down and right.
		g.drawString(s, x + 1, y + 1, 17);
		g.setColor(c);
		g.drawString(s, x, y, 17);
	}

	private static void bigStr(Graphics g, String s, int y, int c) {
		// The font is reset to the small one afterwards, because later str calls expect it.
		g.setFont(big != null ? big : font());
		str(g, s, 120, y, c);
		g.setFont(font());
	}

	private static void box(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x182038);
		g.fillRoundRect(x, y, w, h, 10, 10);
		g.setColor(0xE0B860);
		g.drawRoundRect(x, y, w - 1, h - 1, 10, 10);
	}

	private static void bar(Graphics g, int x, int y, int w) {
		g.setColor(0xC08020);
		g.fillRoundRect(x, y, w, 22, 8, 8);
	}

	private static void soft(Graphics g, String left, String right) {
		g.setColor(0xFFFFFF);
		// Anchors 36 (BOTTOM | LEFT) and 40 (BOTTOM | RIGHT) pin the labels to the bottom corners.
		if (left != null) g.drawString(left, 3, 318, 36);
		if (right != null) g.drawString(right, 237, 318, 40);
	}

	private static void header(Graphics g, int ui) {
		// Without the title image a brown 34-pixel band takes its place.
		if (!img(g, GameCanvas.titleImage, 0, 0, 20)) {
			g.setColor(0x402010);
			g.fillRect(0, 0, 240, 34);
		}
		str(g, u(ui), 120, 10, 0xFFE080);
	}

	private static void screen(Graphics g, int bg, int ui) {
		fill(g, bg);
		// The back image starts at y 34, just below the header band drawn next.
		img(g, GameCanvas.menuBackImage, 0, 34, 20);
		header(g, ui);
	}

	/** Draws text wrapped to w pixels ('/' breaks a line, '|' is dropped); returns the line count. */
	private static int wrap(Graphics g, String s, int x, int y, int w, int max) {
		if (s == null) return 0;
		Font f = font();
		// Line height is the font height plus two pixels of spacing.
		int h = f.getHeight() + 2, n = 0, lw = 0, len = s.length();
		StringBuffer b = new StringBuffer();
		for (int i = 0; i <= len; i++) {
			// A '/' appended after the end flushes the last line, so even "" counts as one line.
			// Example: "ab/cd" gives lines "ab" and "cd" and returns 2.
			char c = i < len ? s.charAt(i) : '/';
			// '|' is skipped entirely and neither breaks the line nor takes width.
			if (c == '|') continue;
			int cw = c == '/' ? 0 : f.charWidth(c);
			// Greedy break by character width: a character that would pass w starts a new line and
			// is then added to it.
			if (c == '/' || lw + cw > w) {
				// Lines beyond max are counted but not drawn, and with a null g nothing is drawn,
				// which lets callers measure text.
				if (g != null && n < max) g.drawString(b.toString(), x, y + n * h, 20);
				n++;
				b.setLength(0);
				lw = 0;
				// The '/' itself is not added to the new line.
				if (c == '/') continue;
			}
			b.append(c);
			lw += cw;
		}
		// drawTextPages multiplies this count by the line height to place the next paragraph.
		return n;
	}

	/** Black layer of alpha a over a rectangle, tiled from a cached 240x16 ARGB image (drawImage blends on every host). */
	private static void shade(Graphics g, int a, int x, int y, int w, int h) {
		// Zero alpha draws nothing; values above 255 are clamped.
		if (a <= 0) return;
		a = a > 255 ? 255 : a;
		if (shadeImg == null || shadeA != a) {
			if (strip == null) strip = new int[240 * 16];
			// a << 24 with zero colour bits makes every strip pixel black with alpha a.
			for (int i = 0; i < strip.length; i++) strip[i] = a << 24;
			shadeImg = Image.createRGBImage(strip, 240, 16, true);
			shadeA = a;
		}
		g.setClip(x, y, w, h);
		// The strip is 240 wide and 16 high, so it is tiled downwards and the clip trims the last
		// tile to h. A rectangle wider than 240 is covered only for its first 240 columns.
		for (int yy = y; yy < y + h; yy += 16) g.drawImage(shadeImg, x, yy, 20);
		g.setClip(0, 0, 240, 320);
	}

	private static void face(Graphics g, Image im, int cx, int cy) {
		if (!img(g, im, cx, cy, 3)) {
			g.setColor(0x303030);
			// Without a portrait, a dark 18-pixel disc is drawn centred on (cx, cy).
			g.fillArc(cx - 9, cy - 9, 18, 18, 0, 360);
		}
	}

	// ---- 6. in-game table and HUD ----
	static void drawBackground(Graphics g) {
		if (prep(g) == null) return;
		fill(g, 0x0C2418);
		img(g, GameCanvas.backgroundImage, 0, 0, 20);
	}

	/** Table art ("table/tableN", 184x309 = 74x124 units) with table unit (0,0) at (toScreenXWide(tableOffsetX), 2). */
	static void drawTable(Graphics g) {
		if (prep(g) == null) return;
		// The table's left edge follows tableOffsetX through toScreenXWide. Example: offset 71
		// puts it at x 58, just right of the HUD column.
		int x = toScreenXWide(GameCanvas.tableOffsetX), y = toScreenYWide(0);
		if (img(g, GameCanvas.tableImage, x, y, 20)) return;
		g.setColor(0x5A3414);
		// Fallback table: a brown frame, a green cloth inset by 5 and 7 pixels, and six black
		// pockets.
		g.fillRoundRect(x, y, 180, 316, 16, 16);
		g.setColor(0x0B7A3A);
		g.fillRect(x + 5, y + 7, 167, 302);
		g.setColor(0);
		for (int i = 0; i < 6; i++) {
			// i & 1 picks the left or right column (x + 2 or x + 164), and i >> 1 picks the row at
			// y + 3, + 151 or + 299.
			g.fillArc(x + (i & 1) * 162 + 2, y + (i >> 1) * 148 + 3, 14, 14, 0, 360);
		}
	}

	/** Background, table and the left HUD column. */
	static void paint(Graphics g) {
		drawBackground(g);
		drawTable(g);
		hud(g);
	}

	private static void hud(Graphics g) {
		if (prep(g) == null) return;
		g.setColor(0x10181C);
		// The HUD column is 57 px wide and ends in a gold line at x 57, where the table area
		// begins.
		g.fillRect(0, 0, 57, 320);
		g.setColor(0x806030);
		g.drawLine(57, 0, 57, 320);
		for (int p = 0; p < 2; p++) {
			// Player 0's panel starts at y 4 and player 1's at y 84.
			int y = p * 80 + 4;
			if (p == GameCanvas.activePlayer) {
				g.setColor(0xFFD040);
				g.fillRect(0, y - 2, 3, 62);
			}
			// The portrait is clipped to 52x40, so larger head art cannot spill onto the name or
			// the table.
			g.setClip(4, y, 52, 40);
			if (!img(g, p == 0 ? GameCanvas.actorHeadImage : GameCanvas.enemyHeadImage, 29, y, 17)) {
				g.setColor(p == 0 ? 0x3060A0 : 0xA04030);
				g.fillArc(14, y + 4, 30, 30, 0, 360);
			}
			// The name is clipped to a 16-pixel strip under the portrait.
			g.setClip(0, y + 42, 57, 16);
			str(g, GameCanvas.playerNames[p], 29, y + 42, 0xFFFFFF);
			g.setClip(0, 0, 240, 320);
		}
		// Only matchType 1 shows the silver count, read from gameRecord[3].
		if (GameCanvas.matchType == 1) {
			str(g, u(9), 29, 150, 0xE0C060);
			str(g, String.valueOf(GameCanvas.gameRecord[3]), 29, 164, 0xFFFFFF);
		}
	}

	/** Ball-in-hand placement (state 5): HUD plus the placement hint. */
	static void drawBallInHand(Graphics g) {
		hud(g);
		// hud does its own null check; this one guards the hint drawn below.
		if (g == null) return;
		str(g, u(16), 29, 186, 0xFFE060);
		g.setColor(0xFFFFFF);
		wrap(g, u(17), 3, 204, 52, 5);
	}

	static void drawOverlay(Graphics g) {
		int s = GameCanvas.currentState;
		// The per-shot pocket flag is cleared in states 6, 8, 9 and 19, before the null check, so
		// it is cleared even when nothing is drawn.
		if (s == 6 || s == 8 || s == 9 || s == 19) pocketedThisShot = false;
		// Counts every call, drawn or not.
		pocketTimer++;
		// Only states 12 and 13 repaint the HUD here; in other states the overlay relies on what
		// is already on screen.
		if (s == 12 || s == 13) hud(g);
		if (prep(g) == null) return;
		cue(g);
		spin(g, 29, 240, 12, true);
		soft(g, u(8), null);
		g.drawString(u(19), 64, 318, 40);
	}

	/** The cue stick: its tip at (GameCanvas.cueTipX, cueTipY), lying back along -aimVec. */
	private static void cue(Graphics g) {
		int[] a = GameCanvas.aimVec;
		// A zero-length aim vector would divide by zero below, so the stick is skipped then, and
		// also when there is no cue ball or it is potted.
		int n = GameCanvas.vectorLength(a);
		if (n == 0 || GameCanvas.cueBall == null || GameCanvas.cueBall.potted) return;
		int x = toScreenXWide(GameCanvas.cueTipX), y = toScreenYWide(GameCanvas.cueTipY);
		// The far end lies 90 px back from the tip. The x part is subtracted and the y part added
		// because the aim vector's y runs opposite to screen y. Example: aim (3, 4) gives an end
		// 54 px left and 72 px below the tip. The long cast keeps a[i] * 90 from overflowing.
		int ex = x - (int) ((long) a[0] * 90 / n), ey = y + (int) ((long) a[1] * 90 / n);
		g.setClip(58, 0, 182, 320);
		g.setColor(0x4A2810);
		g.drawLine(x + 1, y, ex + 1, ey);
		g.drawLine(x, y + 1, ex, ey + 1);
		g.setColor(0xE8C888);
		g.drawLine(x, y, ex, ey);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Aim line (state 6): from the cue ball along aimVec to the first ball it would touch, with a
	 * ring where the cue ball meets it, or to the cushion. The aim items (barFlags[2] 1 and 2)
	 * make the line longer.
	 */
	static void drawAimLine(Graphics g) {
		Ball c = GameCanvas.cueBall;
		int[] a = GameCanvas.aimVec;
		int n = GameCanvas.vectorLength(a);
		if (prep(g) == null || c == null || c.potted || n == 0) return;
		// Unit aim direction in Q14: each component scaled so the vector's length is 16384.
		long ux = ((long) a[0] << 14) / n, uy = ((long) a[1] << 14) / n;
		int lv = GameCanvas.barFlags[2];
		// Longest line in Q14 table units: 30 with no aim item, 60 with level 1, 140 with anything
		// higher.
		long t = (lv <= 0 ? 30L : lv == 1 ? 60L : 140L) << 14;
		boolean ring = false;
		// Starts at 1 so the cue ball in slot 0 is not tested against itself.
		for (int i = 1; i < 16; i++) {
			Ball b = GameCanvas.balls[i];
			if (b == null || b.potted) continue;
			// p is the distance along the aim to the point nearest the ball's centre, in Q14; p <=
			// 0 means the ball is behind the cue ball.
			long rx = b.x - c.x, ry = b.y - c.y, p = (rx * ux + ry * uy) >> 14;
			// squared miss distance against 4.5 units (two radii), Q14
			long d = (73728L * 73728L >> 14) - ((rx * rx + ry * ry >> 14) - (p * p >> 14));
			// A negative d means the path passes farther than two radii from the centre and never
			// touches that ball.
			if (p <= 0 || d < 0) continue;
			// Moves back from the nearest point to where the two balls first touch; the closest
			// such touch wins.
			long hit = p - GameCanvas.fixedSqrt((int) d);
			if (hit < t) {
				// A negative contact distance means the balls already overlap, so the line has
				// zero length.
				t = hit < 0 ? 0 : hit;
				ring = true;
			}
		}
		// Distance along the aim to the x limit the cue ball moves toward (1028096 when moving
		// right, 184320 when moving left), all in Q14; a zero component leaves t as the limit.
		long w = ux > 0 ? ((1028096L - c.x) << 14) / ux : ux < 0 ? ((184320L - c.x) << 14) / ux : t;
		// Same for y, whose limits are negative: table y is stored with its sign flipped, which
		// matches the -(c.y >> 14) used for screen y below.
		long h = uy > 0 ? ((-184320L - c.y) << 14) / uy : uy < 0 ? ((-1896448L - c.y) << 14) / uy : t;
		if (w < t || h < t) {
			// A cushion nearer than every ball cuts the line there and drops the contact ring.
			t = w < h ? w : h;
			ring = false;
		}
		if (t < 0) t = 0;
		int x = toScreenXWide((c.x >> 14) + GameCanvas.tableOffsetX), y = toScreenYWide(-(c.y >> 14));
		// The Q14 offset is scaled by 132/53 and shifted back to whole pixels. Example: straight
		// right with t = 30 units gives 491520 * 132 / 53 >> 14 = 74 px.
		int ex = x + (int) ((ux * t >> 14) * 132 / 53 >> 14), ey = y - (int) ((uy * t >> 14) * 132 / 53 >> 14);
		g.setClip(58, 0, 182, 320);
		g.setColor(0xFFFFFF);
		// The dotted stroke stays set on the Graphics, so it is put back to SOLID right after the
		// line.
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine(x, y, ex, ey);
		g.setStrokeStyle(Graphics.SOLID);
		if (ring) g.drawArc(ex - 5, ey - 5, 11, 11, 0, 360);
		g.setClip(0, 0, 240, 320);
	}

	/** Cue-ball face with the hit point GameCanvas.spinPoint (capped at 147456). */
	private static void spin(Graphics g, int cx, int cy, int r, boolean face) {
		if (face) {
			g.setColor(0xF0F0F0);
			g.fillArc(cx - r, cy - r, 2 * r, 2 * r, 0, 360);
		}
		int[] v = GameCanvas.spinPoint;
		// A hit point of 147456 maps to r - 3 pixels from the centre, which keeps the 6-pixel dot
		// inside the face. Example: r = 12 and v[0] = 147456 give dx = 9.
		int dx = (int) ((long) v[0] * (r - 3) / 147456), dy = (int) ((long) v[1] * (r - 3) / 147456);
		g.setColor(0xD01010);
		g.fillArc(cx + dx - 3, cy + dy - 3, 6, 6, 0, 360);
	}

	/** The ball the player must hit next. */
	static void drawTargetBall(Graphics g, int ball) {
		if (prep(g) == null || ball < 0 || ball > 15) return;
		str(g, u(18), 29, 182, 0xE0C060);
		// Draws the first 11x11 frame of that ball's sheet at (18, 199).
		drawRegion(g, 0, 0, 11, 11, 18, 199, GameCanvas.ballImages[ball + 3]);
		str(g, String.valueOf(ball), 38, 198, 0xFFFFFF);
	}

	/** Aiming: the bonuses the last shot earned (a rise in GameCanvas.bonusStats[0]) for a while, else the key hint. */
	static void drawShotBonuses(Graphics g) {
		int[] c = GameCanvas.bonusStats[0];
		for (int k = 0; k < 4; k++) {
			// A count that rose since the last call queues "name!" for that kind and restarts the
			// 45-call timer.
			if (c[k] > seen[k]) {
				shown[k] = new StringBuffer(texts[7][86 + k]).append('!').toString();
				msgTime = 45;
			}
			// seen is updated before the null check, so a rise is reported once even if it happens
			// while nothing is drawn.
			seen[k] = c[k];
		}
		// While a message shows, the key hint below is skipped.
		if (prep(g) == null) return;
		if (msgTime > 0) {
			msgTime--;
			for (int k = 0, y = 100; k < 4; k++) {
				if (shown[k] == null) continue;
				bigStr(g, shown[k], y, 0xFFE040);
				y += 26;
				// All queued messages are cleared together on the call where the timer reaches 0.
				if (msgTime == 0) shown[k] = null;
			}
			return;
		}
		g.setColor(0xA0A0A0);
		wrap(g, u(55), 3, 258, 52, 3);
	}

	/** Hit-point selector (state 7), over "table/2" (60x60) drawn at (7,185). */
	static void drawSpinSelector(Graphics g) {
		if (prep(g) == null) return;
		// The white face is drawn only when the hit-point image is missing.
		spin(g, 37, 215, 26, GameCanvas.hitPointImage == null);
		g.setColor(0xFFFFFF);
		wrap(g, u(45), 3, 250, 52, 4);
	}

	/** Ball-number view (state 17): every ball on the bare table with its number. */
	static void drawBallNumbers(Graphics g) {
		if (prep(g) == null) return;
		for (int i = 0; i < 16; i++) {
			Ball b = GameCanvas.balls[i];
			if (b == null || b.potted) continue;
			// Ball positions are Q14 with y stored negated, so the integer part is flipped for
			// screen y, as in drawAimLine.
			int x = toScreenXWide((b.x >> 14) + GameCanvas.tableOffsetX), y = toScreenYWide(-(b.y >> 14));
			g.setColor(COL[i > 8 ? i - 8 : i]);
			g.fillArc(x - 7, y - 7, 15, 15, 0, 360);
			// Black numbers on the lightest ball colours (0, 1, 5, 9, 13) and white on the rest.
			str(g, String.valueOf(i), x, y - 6, i == 0 || i == 1 || i == 5 || i == 9 || i == 13 ? 0 : 0xFFFFFF);
		}
		g.setColor(0x10181C);
		g.fillRect(0, 0, 57, 40);
		g.setColor(0xFFFF80);
		wrap(g, u(54), 3, 4, 52, 2);
	}

	// ---- story match screens ----
	/** Stake screen (state 16, logic thread): stake from betLevels, money, and the start prompt. */
	static void drawBetting(Graphics g) {
		if (prep(g) == null) return;
		fill(g, 0x200C0C);
		header(g, 26);
		face(g, GameCanvas.enemyHeadImage, 120, 76);
		str(g, GameCanvas.playerNames[1], 120, 114, 0xFFFFFF);
		box(g, 30, 134, 180, 80);
		str(g, kv(u(26), GameCanvas.stakeAmount), 120, 144, 0xFFE060);
		str(g, kv(u(27), GameCanvas.gameRecord[3]), 120, 166, 0xFFFFFF);
		// When the stake exceeds the player's silver, the no-bet notice u(28) is added.
		if (GameCanvas.gameRecord[3] < GameCanvas.stakeAmount) str(g, u(28), 120, 188, 0xFF8080);
		int c = GameCanvas.gameRecord[4];
		// Opponent index gameRecord[4] picks the money image, clamped to 0..4, so opponents 4 and
		// up share the last image.
		img(g, GameCanvas.betMoneyImages[c < 0 ? 0 : c > 4 ? 4 : c], 120, 246, 3);
		if (blink()) str(g, u(29), 120, 276, 0xFFFFFF);
		soft(g, u(6), null);
	}

	/** Story finished (state 26): +5000 silver, over the table. */
	static void drawReward(Graphics g) {
		if (prep(g) == null) return;
		box(g, 20, 110, 200, 100);
		bigStr(g, u(39), 120, 0xFFE060);
		str(g, u(40), 120, 150, 0xFFFFFF);
		if (blink()) str(g, u(12), 120, 180, 0xC0C0C0);
	}

	/** State 41: a win/lose banner over the HUD; state 40: the story match result. */
	static void drawResult(Graphics g) {
		if (prep(g) == null) return;
		boolean win = GameCanvas.resultCode == 0;
		// State 41 shows only the banner box and skips the full result screen below.
		if (GameCanvas.currentState == 41) {
			box(g, 60, 130, 120, 50);
			bigStr(g, u(win ? 30 : 31), 142, win ? 0xFFE040 : 0xFF8080);
			return;
		}
		fill(g, 0x101820);
		header(g, 32);
		Image b = GameCanvas.comboBadgeImage;
		str(g, u(56), 120, 42, 0xFFE080);
		for (int i = 0; i < 4; i++) {
			int y = 62 + i * 24;
			// Rows appear one at a time: row i needs resultTick >= 5 * i, and updateResultScreen
			// raises the tick each frame.
			if (resultTick < i * 5) break;
			// The badge image holds four equal columns, one per combo length.
			if (b != null) drawRegion(g, i * b.getWidth() / 4, 0, b.getWidth() / 4, b.getHeight(), 20, y - 4, b);
			str(g, new StringBuffer(u(50 + i)).append(" x").append(GameCanvas.comboBuf[i]).toString(), 110, y, 0xFFFFFF);
			// Only a bonus with status 2 shows its reward, silver times count. Example: row 1
			// shows +300.
			if (GameCanvas.bonusStatus[i] == 2) str(g, new StringBuffer("+").append(bonusTable[i][0] * bonusTable[i][1]).toString(), 200, y, 0x80FF80);
		}
		str(g, u(57), 120, 160, 0xFFE080);
		for (int k = 0; k < 4; k++) {
			str(g, new StringBuffer(texts[7][86 + k]).append(" x").append(GameCanvas.bonusStats[0][k]).append("  +")
					.append(GameCanvas.bonusStats[1][k]).toString(), 120, 180 + k * 18, 0xFFFFFF);
		}
		img(g, GameCanvas.chalkImage, 0, 320, 36);
		str(g, kv(u(33), GameCanvas.gameRecord[3]), 120, 256, 0xFFE060);
		if (blink()) str(g, u(12), 120, 280, 0xC0C0C0);
	}

	static void updateResultScreen() {
		// defaultRoleId follows the opponent index here, as in syncStoryOpponent.
		resultTick++;
		defaultRoleId = GameCanvas.gameRecord[4] + 1;
	}

	static void updateWinScreen() {
		// Stops at 170, which holds the ending text at y 290 - 170 = 120.
		if (endScroll < 170) endScroll++;
	}

	static void startFade(int x, int y, int w, int h) {
		fx = x;
		fy = y;
		fw = w;
		fh = h;
		// A full-black start, with the result reveal and ending scroll set back to their
		// beginnings.
		fadeAlpha = 255;
		resultTick = 0;
		endScroll = 0;
	}

	/** Fade-in: a black layer that thins out each frame. */
	static void drawFade(Graphics g) {
		if (prep(g) == null) return;
		shade(g, fadeAlpha, fx, fy, fw, fh);
		// Thins by 17 per frame, so a fade from 255 ends after 15 frames.
		fadeAlpha = fadeAlpha > 17 ? fadeAlpha - 17 : 0;
	}

	// ---- dialogs and menus ----
	/** Yes/no dialog of state 15: question by id [2], answers [0]/[1], highlight [5]. */
	static void drawMessage(Graphics g, byte[] d) {
		// The array needs at least six entries, since slot [5] is read below.
		if (prep(g) == null || d == null || d.length < 6) return;
		box(g, 20, 96, 200, 120);
		g.setColor(0xFFFFFF);
		wrap(g, title(d[2]), 30, 106, 180, 3);
		for (int i = 0; i < 2; i++) {
			// The highlight bar follows d[5], 0 for the first answer and 1 for the second.
			if (d[5] == i) bar(g, 60, 158 + i * 26, 120);
			str(g, lab(d[i]), 120, 162 + i * 26, 0xFFFFFF);
		}
		soft(g, u(6), null);
	}

	/** Full-screen menu box (states 34, 35, 44). */
	static void drawDialog(Graphics g, byte[] menu, int x, int y) {
		if (prep(g) == null) return;
		fill(g, 0x101820);
		img(g, GameCanvas.menuBackImage, 0, 34, 20);
		drawMenu(g, menu, x, y);
	}

	/** Menu box for a byte[] menu; x, y = -1 centres it. */
	static void drawMenu(Graphics g, byte[] m, int x, int y) {
		if (prep(g) == null || m == null || m.length < 5) return;
		// Item count is length - 4; the box grows 24 px per item. Example: gameMenu has 9 entries,
		// 5 items and a 164-px box.
		int n = m.length - 4, w = 170, h = 44 + n * 24;
		// A negative x or y centres the box. Example: the 164-px gameMenu box lands at y (320 -
		// 164) / 2 = 78.
		if (x < 0) x = (240 - w) / 2;
		if (y < 0) y = (320 - h) / 2;
		box(g, x, y, w, h);
		// m[n] is the title id, read right after the items.
		str(g, title(m[n]), x + w / 2, y + 8, 0xFFE080);
		for (int i = 0; i < n; i++) {
			int iy = y + 32 + i * 24;
			// The last entry holds the selected index.
			if (m[m.length - 1] == i) bar(g, x + 12, iy - 2, w - 24);
			str(g, lab(m[i]), x + w / 2, iy + 2, 0xFFFFFF);
		}
		// The left code only decides whether u(6) is shown; the right code is shown as its own
		// menu label.
		soft(g, m[n + 2] != -1 ? u(6) : null, m[n + 1] != -1 ? lab(m[n + 1]) : null);
	}

	/** In-game sound switch (state 30). */
	static void drawSoundSwitch(Graphics g, byte[] m) {
		if (prep(g) == null || m == null) return;
		drawBackground(g);
		box(g, 35, 110, 170, 100);
		// The title id sits four from the end, in the same layout drawMenu uses.
		str(g, title(m[m.length - 4]), 120, 118, 0xFFE080);
		str(g, new StringBuffer(u(13)).append(": ").append(u(GameCanvas.musicOn ? 14 : 15)).toString(), 120, 148, 0xFFFFFF);
		str(g, u(61), 120, 176, 0xA0A0A0);
		soft(g, null, u(7));
	}

	/** State 15 step 0 fills dialogParams itself; only the soft keys are reset here. */
	static void prepareDialog() {
		// Resets the right soft key to empty (-1) and the left one to code 62.
		dialogParams[3] = -1;
		dialogParams[4] = 62;
	}

	/** Message box of state 43 (logic thread); the speaker's portrait sits left or right. */
	static void paintDialog(Graphics g) {
		msgBox(g, false);
	}

	static void paintRetryDialog(Graphics g) {
		msgBox(g, true);
	}

	private static void msgBox(Graphics g, boolean left) {
		if (prep(g) == null) return;
		int sp = GameCanvas.messageSpeaker;
		// Speaker 1 uses the opponent's head, 2 the hero's head, and any other value the image in
		// enemy10Image.
		Image head = sp == 1 ? GameCanvas.enemyHeadImage : sp == 2 ? GameCanvas.actorHeadImage : GameCanvas.enemy10Image;
		box(g, 4, 220, 232, 84);
		int tx = 12;
		if (head != null) {
			// The portrait is clipped to a 48x80 slot on its side, so it cannot cover the text.
			g.setClip(left ? 6 : 186, 222, 48, 80);
			g.drawImage(head, left ? 30 : 210, 224, 17);
			g.setClip(0, 0, 240, 320);
			// Only a left portrait pushes the text right; with a right portrait the text starts at
			// 12 but narrows to 170.
			if (left) tx = 58;
		}
		// Other speakers get no name plate.
		String name = sp == 1 ? GameCanvas.playerNames[1] : sp == 2 ? GameCanvas.playerNames[0] : null;
		if (name != null) {
			box(g, tx - 4, 202, 80, 20);
			str(g, name, tx + 36, 205, 0xFFE080);
		}
		String[] l = GameCanvas.messagePages;
		int c = GameCanvas.messagePage;
		g.setColor(0xFFFFFF);
		// A page index outside messagePages draws no text.
		if (l != null && c >= 0 && c < l.length) wrap(g, l[c], tx, 228, head != null ? 170 : 216, 4);
	}

	static void paintSoftKeys(Graphics g) {
		if (prep(g) == null) return;
		// The left label appears only when exitState is -1.
		soft(g, GameCanvas.exitState == -1 ? u(21) : null, null);
		// Without the arrow image, a small blinking triangle shows that a key continues.
		if (blink() && !img(g, GameCanvas.dialogImages[1], 226, 300, 40)) {
			g.setColor(0xFFE080);
			g.fillTriangle(216, 290, 228, 290, 222, 298);
		}
	}

	// ---- front end ----
	/** Main menu (state 28): six items, menuImages[i] or their names. */
	static void drawMainMenu(Graphics g) {
		if (prep(g) == null) return;
		screen(g, 0x101828, 47);
		int a = GameCanvas.animIndex;
		img(g, GameCanvas.demoFrameImages[a < 0 || a > 5 ? 0 : a], 120, 38, 17);
		// items 6..8 (lessons, challenge, versus) are labelled by the titles of their ring menus
		for (int i = 0; i < 9; i++) {
			int y = 88 + i * 25;
			if (i == GameCanvas.select) {
				g.setColor(0xC08020);
				g.fillRoundRect(40, y - 11, 160, 22, 12, 12);
				// (millis >> 7 & 3) << 1 reads the even slots of cursorFrames, giving offsets 0,
				// 2, 4, 2 that step every 128 ms.
				int d = cursorFrames[(int) (System.currentTimeMillis() >> 7 & 3) << 1];
				g.setColor(0xFFE060);
				g.fillTriangle(26 + d, y - 6, 26 + d, y + 6, 34 + d, y);
			}
			if (i < 6) img(g, GameCanvas.menuImages[i], 120, y, 3);
			// Items 0..5 use u(0)..u(5), and items 6..8 use title ids 3..5.
			str(g, i < 6 ? u(i) : title(i - 3), 120, y - 7, i == GameCanvas.select ? 0xFFFFFF : 0xC0C0C0);
		}
		soft(g, u(6), null);
	}

	/** Title screen after the music prompt (state 54). */
	static void drawTitleScreen(Graphics g) {
		if (prep(g) == null) return;
		fill(g, 0x000810);
		img(g, GameCanvas.menuBackImage, 0, 34, 20);
		// Cycles through three demo images, changing every 256 ms.
		img(g, GameCanvas.demoImages[(int) ((System.currentTimeMillis() >> 8) % 3)], 120, 170, 3);
		bigStr(g, u(47), 60, 0xFFE060);
		if (blink()) str(g, u(10), 120, 270, 0xFFFFFF);
	}

	/** Help pages 0..3 (state 32), opened from the main menu or the pause menu. */
	static void drawExitConfirm(Graphics g) {
		helpPage(g);
	}

	static void drawPauseMenu(Graphics g) {
		helpPage(g);
	}

	private static void helpPage(Graphics g) {
		if (prep(g) == null) return;
		screen(g, 0x102018, 3);
		// The help page follows select, with values outside 0..3 showing page 0.
		int p = GameCanvas.select < 0 || GameCanvas.select > 3 ? 0 : GameCanvas.select;
		box(g, 8, 44, 224, 244);
		str(g, new StringBuffer().append(p + 1).append("/4").toString(), 210, 50, 0xFFE080);
		g.setColor(0xFFFFFF);
		wrap(g, texts[3][p], 16, 52, 208, 14);
		soft(g, u(46), u(7));
	}

	/** About and the 3-line ranking (state 52). */
	static void drawAboutAndRanking(Graphics g) {
		if (prep(g) == null) return;
		screen(g, 0x101010, 58);
		box(g, 10, 60, 220, 220);
		g.setColor(0xFFFFFF);
		wrap(g, texts[6][2], 20, 70, 200, 3);
		str(g, u(4), 120, 130, 0xFFE080);
		for (int i = 0; i < 3; i++) {
			// Each line shows the name and two score fields, the second followed by '%', or u(62)
			// for an empty slot.
			String n = GameCanvas.recordNames[i];
			StringBuffer b = new StringBuffer().append(i + 1).append(". ");
			if (n == null) b.append(u(62));
			else b.append(n).append("  ").append(GameCanvas.recordScores[i][1]).append("  ").append(GameCanvas.recordScores[i][2]).append('%');
			str(g, b.toString(), 120, 156 + i * 24, 0xFFFFFF);
		}
		soft(g, null, u(7));
	}

	/** Music on/off from the main menu (state 55): musicIndex 0 = on, 1 = off. */
	static void drawMusicChoice(Graphics g) {
		if (prep(g) == null) return;
		screen(g, 0x101828, 2);
		img(g, GameCanvas.gameMenuImages[1], 120, 44, 17);
		for (int i = 0; i < 2; i++) {
			// The bar marks musicIndex (0 on, 1 off), and the line below shows the current musicOn
			// state.
			if (GameCanvas.musicIndex == i) bar(g, 60, 136 + i * 40, 120);
			str(g, u(14 + i), 120, 140 + i * 40, 0xFFFFFF);
		}
		str(g, new StringBuffer(u(13)).append(": ").append(u(GameCanvas.musicOn ? 14 : 15)).toString(), 120, 240, 0xFFE080);
		soft(g, u(6), u(7));
	}

	/** Paused after hideNotify (state 53). */
	static void drawPaused(Graphics g) {
		if (prep(g) == null) return;
		fill(g, 0);
		box(g, 40, 120, 160, 70);
		bigStr(g, u(11), 130, 0xFFE080);
		if (blink()) str(g, u(12), 120, 164, 0xFFFFFF);
	}

	/** Text pages of state 27: GameCanvas.dialogLines from line textScrollLine. */
	static void drawTextPages(Graphics g) {
		if (prep(g) == null) return;
		screen(g, 0x101018, 47);
		box(g, 8, 44, 224, 244);
		String[] l = GameCanvas.dialogLines;
		g.setColor(0xFFFFFF);
		// Starts at textScrollLine, with negative values read as 0; y moves down by the number of
		// wrapped lines times the line height.
		for (int i = GameCanvas.textScrollLine < 0 ? 0 : GameCanvas.textScrollLine, y = 54; l != null && i < l.length; i++) {
			y += wrap(g, l[i], 16, y, 208, 14) * (font().getHeight() + 2);
		}
		soft(g, u(6), null);
	}

	/** Rule-mode choice (state 37): select 0..2. */
	static void drawModeSelect(Graphics g) {
		if (prep(g) == null) return;
		screen(g, 0x102030, 37);
		img(g, GameCanvas.modeImage, 120, 36, 17);
		for (int i = 0; i < 3; i++) {
			int y = 160 + i * 40;
			boolean sel = GameCanvas.select == i;
			box(g, 20, y, 200, 36);
			// The arrow image marks the chosen mode, with a drawn triangle when it is missing.
			if (sel && !img(g, GameCanvas.modeSelectPointImage, 12, y + 18, 3)) {
				g.setColor(0xFFE060);
				g.fillTriangle(6, y + 10, 6, y + 26, 16, y + 18);
			}
			// Mode i takes its name from texts[4][6 + i] and its one-line description from
			// texts[4][9 + i].
			str(g, texts[4][6 + i], 120, y + 3, sel ? 0xFFE060 : 0xC0C0C0);
			g.setColor(0xFFFFFF);
			wrap(g, texts[4][9 + i], 26, y + 19, 188, 1);
		}
		soft(g, u(6), u(7));
	}

	/** Hero carousel (state 36, logic thread): heroes at GameCanvas.currentPos, the chosen one in front. */
	static void drawHeroSelect(Graphics g) {
		// Counts even when nothing is drawn, which keeps the arrow blink steady.
		menuAnimTick++;
		if (prep(g) == null) return;
		fill(g, 0x181018);
		img(g, GameCanvas.menuBackImage, 0, 34, 20);
		header(g, 36);
		// Hero index clamped to 0..2.
		int a = GameCanvas.actorType < 0 || GameCanvas.actorType > 2 ? 0 : GameCanvas.actorType;
		for (int k = 1; k <= 3; k++) {
			// k = 1..3 visits the other two heroes first and the chosen one last, so the chosen
			// hero is drawn on top.
			int i = (a + k) % 3, x = GameCanvas.currentPos[i][0], y = GameCanvas.currentPos[i][1];
			if (!img(g, GameCanvas.actorImages[i], x, y, 20)) {
				g.setColor(i == a ? 0x4070C0 : 0x303850);
				g.fillRoundRect(x, y, 58, 130, 12, 12);
				str(g, texts[4][i], x + 29, y + 56, 0xFFFFFF);
			}
		}
		// Bit 3 of the tick shows and hides the arrows, each for 8 calls.
		if ((menuAnimTick & 8) == 0) {
			g.setColor(0xFFE060);
			g.fillTriangle(4, 120, 14, 110, 14, 130);
			g.fillTriangle(236, 120, 226, 110, 226, 130);
		}
		str(g, u(59), 120, 198, 0xA0A0A0);
		box(g, 10, 218, 220, 80);
		str(g, texts[4][a], 120, 224, 0xFFE080);
		g.setColor(0xFFFFFF);
		wrap(g, texts[4][3 + a], 18, 244, 204, 3);
		soft(g, u(6), u(7));
	}

	/** VS screen before a match (state 38); GameCanvas.versusSlide slides 0..240. */
	static void drawVersus(Graphics g) {
		if (prep(g) == null) return;
		fill(g, 0x080810);
		img(g, GameCanvas.menuBackImage, 0, 34, 20);
		// d is half the slide, clamped to 0..120. Example: slide 100 puts the hero at x -10 and
		// the opponent at 250; at 240 they stop at 60 and 180.
		int d = GameCanvas.versusSlide < 0 ? 0 : GameCanvas.versusSlide > 240 ? 120 : GameCanvas.versusSlide >> 1;
		face(g, GameCanvas.actorHeadImage, d - 60, 130);
		// The opponent's full image is used when present, with the head as fallback.
		if (!img(g, GameCanvas.enemyImage, 300 - d, 130, 3)) face(g, GameCanvas.enemyHeadImage, 300 - d, 130);
		str(g, GameCanvas.playerNames[0], d - 60, 210, 0xFFFFFF);
		str(g, GameCanvas.playerNames[1], 300 - d, 210, 0xFFFFFF);
		if (!img(g, GameCanvas.vsImages[1], 120, 130, 3)) bigStr(g, "VS", 118, 0xFF4040);
		if (GameCanvas.matchType == 1) str(g, texts[4][12 + (mapPosition < 0 || mapPosition > 8 ? 0 : mapPosition)], 120, 240, 0xFFE080);
	}

	// ---- story: map, shop, shopkeeper ----
	/** Keeps the story opponent fields in step with the map position. */
	static void syncStoryOpponent() {
		// Opponent index follows the stage: stage 0 gives enemyIndex 1.
		sceneCount = stageIndex + 1;
		enemyIndex = sceneCount;
		defaultRoleId = GameCanvas.gameRecord[4] + 1;
	}

	/** World map (state 80): 9 points on a 440 px route scrolled by mapScroll; icons "map/1..5". */
	static void drawWorldMap(Graphics g) {
		syncStoryOpponent();
		if (prep(g) == null) return;
		fill(g, 0x2C4A22);
		Image m = GameCanvas.mapImages[0];
		// A map wider than the screen scrolls slower than the route: mapScroll 200 shows the
		// image's right edge.
		if (m != null) g.drawImage(m, m.getWidth() > 240 ? -mapScroll * (m.getWidth() - 240) / 200 : 0, 0, 20);
		g.setColor(0xD8C890);
		for (int p = 0; p < 8; p++) {
			// Eight segments join the nine route points, all shifted by mapScroll.
			g.drawLine(MAP[2 * p] - mapScroll, MAP[2 * p + 1], MAP[2 * p + 2] - mapScroll, MAP[2 * p + 3]);
		}
		for (int p = 0; p < 9; p++) {
			int x = MAP[2 * p] - mapScroll, y = MAP[2 * p + 1];
			// Points above 2 stay locked until gatePoint + 1 reaches them; a point other than 1
			// counts as done when its mapPoints flag is -1. Example: gatePoint 4 opens points up
			// to 5.
			boolean lock = p > 2 && p > gatePoint + 1, done = p != 1 && GameCanvas.mapPoints[p][1] == -1;
			if (!img(g, GameCanvas.mapImages[lock ? 5 : p == 1 ? 2 : done ? 3 : 1], x, y, 3)) {
				g.setColor(lock ? 0x606060 : p == 1 ? 0xE0B020 : done ? 0x30A040 : 0xC03020);
				g.fillArc(x - 7, y - 7, 15, 15, 0, 360);
			}
		}
		int w = mapPosition < 0 ? 0 : mapPosition > 8 ? 8 : mapPosition;
		// The marker bobs 0..3 px, one step every 128 ms, above the clamped map position.
		int px = MAP[2 * w] - mapScroll, py = MAP[2 * w + 1] - 8 - (int) (System.currentTimeMillis() >> 7 & 3);
		if (!img(g, GameCanvas.mapImages[4], px, py, 33)) {
			g.setColor(0xFFFFFF);
			g.fillTriangle(px - 6, py - 10, px + 6, py - 10, px, py);
		}
		header(g, 34);
		g.setColor(0x101010);
		g.fillRect(0, 282, 240, 38);
		// The bottom bar shows the current place name with the silver count.
		str(g, new StringBuffer(texts[4][12 + w]).append("   ").append(kv(u(9), GameCanvas.gameRecord[3])).toString(), 120, 285, 0xFFE080);
		soft(g, u(38), u(8));
	}

	/** Shop (state 49): item GameCanvas.shopCursor 0..6, 2500 or 5000 silver, owned when barFlags[i] != 0. */
	static void drawShop(Graphics g) {
		if (prep(g) == null) return;
		// Cursor clamped to 0..6, since there are seven items.
		int i = GameCanvas.shopCursor < 0 || GameCanvas.shopCursor > 6 ? 0 : GameCanvas.shopCursor;
		fill(g, 0x281C10);
		header(g, 35);
		box(g, 20, 44, 200, 176);
		if (!img(g, GameCanvas.shopItemImages[i], 120, 96, 3)) {
			g.setColor(0x8060C0);
			g.fillRoundRect(95, 70, 50, 50, 12, 12);
		}
		g.setColor(0xFFE080);
		g.fillTriangle(6, 96, 16, 86, 16, 106);
		g.fillTriangle(234, 96, 224, 86, 224, 106);
		str(g, new StringBuffer(texts[5][i]).append("  ").append(i + 1).append("/7").toString(), 120, 136, 0xFFE080);
		g.setColor(0xFFFFFF);
		wrap(g, texts[5][7 + i], 30, 158, 180, 3);
		boolean own = GameCanvas.barFlags[i] != 0;
		// Items 0, 2 and 4 cost 2500; items 1, 3, 5 and 6 cost 5000.
		str(g, own ? u(24) : kv(u(25), (i & 1) == 0 && i < 6 ? 2500 : 5000), 120, 228, own ? 0x80FF80 : 0xFFFFFF);
		img(g, GameCanvas.chipImage, 40, 262, 3);
		str(g, kv(u(27), GameCanvas.gameRecord[3]), 130, 255, 0xFFE060);
		soft(g, u(22), u(23));
	}

	/** Shopkeeper in front of the shop (state 56); only '5' acts there. */
	static void drawShopkeeper(Graphics g) {
		if (prep(g) == null) return;
		fill(g, 0x201810);
		img(g, GameCanvas.shopBackImage, 0, 0, 20);
		header(g, 35);
		img(g, GameCanvas.shopkeeperHeadImage, 120, 214, 33);
		box(g, 4, 214, 232, 86);
		g.setColor(0xFFFFFF);
		// The greeting changes to the farewell once leavingShop is set.
		wrap(g, u(GameCanvas.leavingShop ? 49 : 48), 12, 224, 216, 4);
	}

	/** "Continue" when the story is already finished (state 50). */
	static void drawStoryFinished(Graphics g) {
		if (prep(g) == null) return;
		screen(g, 0x101018, 47);
		img(g, GameCanvas.shopItemImages[1], 120, 60, 17);
		box(g, 30, 170, 180, 60);
		str(g, u(41), 120, 180, 0xFFE080);
		if (blink()) str(g, u(12), 120, 204, 0xFFFFFF);
	}

	/** After a lost story match (state 51): play again or back to the map (Camera.choiceIndex). */
	static void drawRetryChoice(Graphics g) {
		if (prep(g) == null) return;
		fill(g, 0x180808);
		box(g, 40, 100, 160, 120);
		str(g, u(44), 120, 110, 0xFF8080);
		for (int i = 0; i < 2; i++) {
			if (choiceIndex == i) bar(g, 60, 146 + i * 32, 120);
			str(g, u(42 + i), 120, 150 + i * 32, 0xFFFFFF);
		}
		soft(g, u(6), null);
	}

	// ---- story intro, dialogue pages (0..21) and ending: instance part ----
	/** Advances the dialogue of state 61: the page types itself out, 5 / fire / left soft go on. */
	static void updateDialog() {
		Camera c = current;
		if (c == null || c.page > 21 || c.page < 0) return;
		// The first character is the speaker digit, so len counts only the spoken text.
		int len = texts[6][3 + c.page].length() - 1;
		// Types out two characters per call until the page is complete.
		if (c.pageOffset < len) c.pageOffset += 2;
		byte k = GameCanvas.keyBuffer[0];
		// Key 53 is the '5' key. The key is consumed so that one press acts only once.
		if (k == 53 || k == -5 || k == -6) {
			GameCanvas.keyBuffer[0] = 0;
			// The first press completes the typing; a press on a complete page moves on. After
			// page 21 the page becomes 22 and further calls do nothing.
			if (c.pageOffset < len) {
				c.pageOffset = len;
			} else {
				c.page++;
				c.pageOffset = 0;
			}
		}
	}

	void resetPage() {
		page = 0;
		pageOffset = 0;
	}

	void drawDialogPage(Graphics g) {
		if (prep(g) == null || page < 0 || page > 21) return;
		fill(g, 0);
		img(g, GameCanvas.mapImages[0], 120, 110, 3);
		String s = texts[6][3 + page];
		// A leading '1' marks the mentor's line and any other digit the hero's.
		boolean mentor = s.charAt(0) == '1';
		s = s.substring(1);
		// Mentor portrait bottom-left (anchor 36), hero portrait bottom-right (anchor 40).
		img(g, mentor ? GameCanvas.enemy10Image : GameCanvas.heroHeadImages[0], mentor ? 4 : 236, 214, mentor ? 36 : 40);
		box(g, 4, 214, 232, 86);
		g.setColor(0xFFFFFF);
		// Shows only the characters typed so far, capped at the page length.
		wrap(g, s.substring(0, pageOffset < s.length() ? pageOffset : s.length()), 12, 224, 216, 4);
		str(g, new StringBuffer().append(page + 1).append("/22").toString(), 210, 4, 0xC0C0C0);
		// The arrow appears once the page is fully typed.
		if (pageOffset >= s.length() && blink() && !img(g, GameCanvas.dialogImages[1], 226, 296, 40)) {
			g.setColor(0xFFE080);
			g.fillTriangle(216, 286, 228, 286, 222, 294);
		}
		soft(g, null, u(21));
	}

	/** Story intro (state 60): the map, fading in, under a scrolling text. */
	void drawIntroBackground(Graphics g) {
		// Resets the page every frame, so the dialogue shown after the intro starts at page 0.
		resetPage();
		if (prep(g) == null) return;
		fill(g, 0);
		img(g, GameCanvas.mapImages[0], 120 - offsetX, 160, 3);
		// fadeLevel falls 8 per frame from 255 and stops at 143, but the shade never goes below
		// 150, which leaves the map dimmed.
		shade(g, fadeLevel > 150 ? fadeLevel : 150, 0, 0, 240, 320);
		if (fadeLevel > 150) fadeLevel -= 8;
	}

	void drawIntroText(Graphics g) {
		if (prep(g) == null) return;
		g.setClip(0, 20, 240, 250);
		g.setColor(0xFFF0C0);
		// The text starts at y 270 and rises one pixel per frame until offsetY reaches 220, inside
		// a clip from y 20 to 270.
		wrap(g, texts[6][0], 16, 270 - offsetY, 208, 20);
		if (offsetY < 220) offsetY++;
		g.setClip(0, 0, 240, 320);
		if (blink()) str(g, u(60), 120, 290, 0xFFFFFF);
	}

	/** Ending after the last stage (state 81). */
	void drawEnding(Graphics g) {
		if (prep(g) == null) return;
		fill(g, 0x100808);
		img(g, GameCanvas.chalkImage, 120, 320, 33);
		g.setClip(0, 136, 240, 154);
		g.setColor(0xFFE8C0);
		// The text rises as updateWinScreen raises endScroll and is visible only in the clip from
		// y 136 to 290.
		wrap(g, texts[6][1], 20, 290 - endScroll, 200, 20);
		g.setClip(0, 0, 240, 320);
		if (!img(g, GameCanvas.winImage, 120, 10, 17)) bigStr(g, u(39), 40, 0xFFE060);
		soft(g, null, u(8));
	}
}
