/*
 * Runs several full-screen states of the game, chosen by callback.getValue(): a "more games"
 * carousel (200 and 0xCA), opening a platform URL and exiting (0xC9 and 204), a step-by-step SMS
 * payment dialog (0xCB), and the networked ranking, score-upload, login, player-list, challenge
 * and give-up screens (60000 to 60005). onStateEntered prepares a state. paint runs once per
 * frame: it reads GameCanvas.previousKey, polls rankingModel while a request is pending, and moves
 * to the next state, while the paint* methods draw a given sub-state. Network replies come back
 * through onRequestResult and onResult, which advance the flow through enterUploadState,
 * setRankingData, startFetch, startChallenge and startGiveUp. Payment counts and the carousel game
 * order live in StoreManager records 1 and 161; the constructor loads them once, and they are
 * written back after each counted send or game launch.
 */
package game.core;

import game.MainCanvas;
import game.STA;
import lib.service.client.Config;
import lib.service.client.result.MenuCommand;
import lib.core.payment.GameState;
import lib.core.payment.PaymentHandler;
import app.text.GameCanvas;
import app.text.MenuDialog;
import app.text.SoundManager;
import app.text.TextPanel;
import app.paging.PageGrid;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * {@code RankingScreen} — 短信计费、更多游戏界面以及积分排行、上传、挑战等联网界面的控制类。
 */
public final class RankingScreen implements GameState, GameView, ProgressListener {
	public static boolean debugEnabled = false;
	public static boolean paidUnlocked = false;
	private GameActions callback;
	private PaymentHandler paymentHandler;
	/** 文本存储 */
	public TextPanel textBox;
	/**
	 * Number of SMS sends counted so far for each item, indexed by item. An item is complete once
	 * its count reaches GameData.priceLevels for that item. The values are persisted in
	 * StoreManager record 1, one slot per item.
	 */
	private int[] confirmPayment = new int[GameData.itemCount];
	//用于支付框的文字内容数组
	private static String[]  priceTexts= new String[GameData.itemCount];
	/**
	 * Set to false just before platformRequest in openUrl and to true after it.
	 */
	private boolean platformBusy;
	//图片数组
	private Image[] images = new Image[19];
	/**
	 * True when the carousel is entered as state 200, where key -7 ends the MIDlet. False for
	 * 0xCA, where key -7 returns to the game and frees the images. It also chooses which half of
	 * images[9] is drawn.
	 */
	private boolean quitOnBack = false;
	
	/**
	 * X position of the scrolling banner images[14]. It moves left 2px on every fourth frame and
	 * wraps to 240 once the image is fully off the left edge.
	 */
	private int scrollX = 206;
	/**
	 * 1-based position in gameOrder of the game shown in the carousel, always kept in 1..3.
	 */
	private int selectedIndex = 1;
	//动画控制
	private int animFrame;
	/**
	 * Counts up to 20 and then stops. It drives the slide-in of images[11] and the blink of
	 * images[12].
	 */
	private int introFrame;
	/**
	 * Drives the tile reveal over the preview image. It is reset to 0 whenever the selected game
	 * changes.
	 */
	private static int revealFrame;
	//转动边框参数
	private int boardLeft = 0;
	private int boardTop = 0;
	private int boardRight = 0;
	private int boardBottom = 0;
	/**
	 * Sixteen {x, y} points. Index 0 is the head, and each later point holds the head's position
	 * from that many steps earlier.
	 */
	private int[][] ballTrail;
	private int ballDx = 0;
	private int ballDy = 0;
	/**
	 * Set to 1 (left) or 2 (right) for the frame in which an arrow key was handled, so that arrow
	 * is drawn 5px further out. It is reset to 0 every frame.
	 */
	private int moveDirection = 0;
	/**
	 * Game id of the last launched game, stored in record 161 slot 3. loadImages uses it to
	 * reorder gameOrder.
	 */
	private int lastGame = 0;
	/**
	 * The three game ids (1-based) in carousel order, stored in record 161 slots 0 to 2.
	 * Headlines, descriptions and preview images are looked up by id - 1.
	 */
	private int[] gameOrder = new int[3];
	
	/**
	 * Current payment dialog step: 1 price prompt, 5 sending, 10 partial success, 11 failure, 12
	 * finished. It is set to -1 after the finished dialog is dismissed, so no case in paint
	 * matches afterwards.
	 */
	private int actionType;
	private int actionIndex;
	/** 闪烁计数器：用于视觉效果 */
	private int blinkCounter = 0;
	
	//排行榜用于挑战时选择
	private int challengeIndex;
	private GameController rankingModel = null;
	private String statusText = "";
	/**
	 * RGB colours passed to drawOutlinedText as the text colour and the outline colour.
	 */
	private int foreColor = 16777215;
	private int shadowColor = 3355443;
	private boolean loadingFlag = false;
	/**
	 * Shared by three users: the notice overlay, the ranking rows (rankingState 2) and the wrapped
	 * ranking error text (rankingState 3). It holds whatever set it last.
	 */
	private String[] listLines = null;
	/**
	 * Index of the first visible row in paintRanking.
	 */
	private int scrollOffset = 0;
	/**
	 * Values 0..3 are shown by paint and paintUploadPoints. Value 4 is only a trigger inside
	 * enterUploadState that starts the upload.
	 */
	private int uploadState = 0;
	private int unusedCounter = 0;
	private String messageText = "";
	private TextPanel messageBox;
	private int rankingState = 0; //1--正在获取积分  2--显示排行数据 3--获取积分异常
	/**
	 * Chooses where key -7 leads once the ranking has finished loading: 0 resumes the game and 1
	 * returns to the upload screen.
	 */
	private int rankingSubState = 0;
	//排行信息数据
	private String rankingText;
	/**
	 * While noticeShown is true, paint draws only noticeText, wrapped into listLines, and skips
	 * every other state until key -7 is pressed.
	 */
	private String noticeText = "";
	private boolean noticeShown = false;
	private int listState = 0; //0--数据获取中  1--显示数据 2--获取数据异常
	//当前标签 (初始为 4)
	private int tabIndex = 4; //1--好友 2--仇家 3--相近 4--高手
	/**
	 * Y position of the first list row, used to place the selection highlight in paintTabs.
	 */
	private int listTop = 57;
	private int challengeState = 0; //0--连接服务器 1--挑战成功  2--挑战失败  3--正在挑战其他选手
	/**
	 * 0 connecting, 1 opponent given up, 2 give-up failed.
	 */
	private int giveUpState = 0;
	private final String[] tabNames = {"好友", "仇家", "相近", "高手"};
	/**
	 * Frame counter for the list screen. It wraps to 0 just below Integer.MAX_VALUE.
	 */
	private int listTick = 0;
	private int leftMargin = 16;
	//名称最大显示宽度
	private int nameMaxWidth = 160;
	/**
	 * -1 until set. onResult case 10 sets it to 0 (reply code 0) or 1 (reply code -1), and
	 * enterUploadState(4) sets it to 2. onResult case 8 moves to challenge state 1 when it is 0
	 * and to state 3 when it is 1.
	 */
	private int lastUploadResult = -1;
	/**
	 * Set to 1 when a list fetch is sent. onResult case 7 then shows the list (1) instead of
	 * sending the fetch again.
	 */
	private int lastRequest = -1;
	private PageGrid playerList;

	/**
	 * 构造 RankingScreen 实例，初始化排名排行网络组件、滚动列表、支付处理器并加载存档数据。
	 *
	 * @param callback 游戏回调接口，用于控制主游戏状态流转
	 */
	public RankingScreen(GameActions callback) {
 		this.callback = callback;
		// Passes a 240x320 screen, key codes -6 and -7, and this object as listener to the network
		// controller. GameData.deviceModel and GameData.packageId must be decimal strings, or
		// Integer.parseInt throws.
		this.rankingModel = new GameController(STA.instance, Display.getDisplay(STA.instance), STA.canvas, -6, -7, 240, 320, this, Integer.parseInt(GameData.deviceModel), Integer.parseInt(GameData.packageId), statusText);
		if (playerList == null) {
			playerList = new PageGrid(0, 1, 1, this);
		}
		if (this.paymentHandler == null) {
			// FeeMode "0" selects handler type 3. Any other value, including a missing property,
			// selects type 0.
			if (STA.instance.getAppProperty("FeeMode") != null && STA.instance.getAppProperty("FeeMode").equals("0")) {
				this.paymentHandler = Config.createHandler(this, 3);
			} else {
				this.paymentHandler = Config.createHandler(this, 0);
			}
			this.paymentHandler.init(STA.instance);
		}
		//获取本地支付数据
		loadSaveData();

		// 生成支付文本
		buildPriceTexts();
	}
	
	/**
	 * Reads record 1 (one payment count per item) and record 161 (slots 0 to 2 hold the game
	 * order, slot 3 holds the last launched game) into the fields.
	 */
	private void loadSaveData() {
		StoreManager.load();
		for (int level = 0; level < GameData.itemCount; level++) {
			confirmPayment[level] = StoreManager.readField(1, level);
		}
		for (int i = 0; i < 3; i++) {
			gameOrder[i] = StoreManager.readField(161, i);
		}
		lastGame = StoreManager.readField(161, 3);
	}

	/**
	 * 生成支付文本
	 */
	private void buildPriceTexts() {
		// With FeeMode "1", item 0 needs a single message. This changes the shared
		// GameData.priceLevels array itself, so every later price calculation sees 1.
		if (STA.instance.getAppProperty("FeeMode") != null && STA.instance.getAppProperty("FeeMode").equals("1")) {
			GameData.priceLevels[0] = 1;
		}
		for (int level = 0; level < GameData.itemCount; level++) {
			// Per-message price uses integer division, so priceLevels must not be 0. Example:
			// priceCounts 4, priceLevels 2, confirmPayment 1 gives
			// "…4元，需发送2条短信，2元/条…，你已发送1条，还需发送1条。". With a single required message the
			// sent/remaining tail is left out.
			priceTexts[level] = GameData.introTexts[level] + "只需支付信息费" + GameData.priceCounts[level] + "元，需发送" + GameData.priceLevels[level] + "条短信，" + GameData.priceCounts[level] / GameData.priceLevels[level] + "元/条（不含通信费）" + (GameData.priceLevels[level] > 1 ? "，你已发送" + confirmPayment[level] + "条，还需发送" + (GameData.priceLevels[level] - confirmPayment[level]) + "条。" : "");
		}
	}

	/**
	 * 根据当前回调状态处理界面切换。
	 */
	public final void onStateEntered() {
		// The first switch handles the carousel and URL-launch states, and the second handles the
		// network states. Any value matches at most one of them.
		switch (this.callback.getValue()) {
			case 200:
				// images[0] is null on first entry and again after a return to the game, so the
				// images and the game order are reset in both cases.
				if (images[0] == null) {
					loadImages();
				}
				quitOnBack = true;
				SoundManager.stopAll();
				break;
			case 0xC9:
				GameCanvas.setPaused(false);
				SoundManager.stopAll();
				// openUrl ends the MIDlet after the request, so the game exits here.
				openUrl(STA.instance.getAppProperty("GameCenterUrl"));
				break;
			case 0xCA:
				if (images[0] == null) {
					loadImages();
				}
				quitOnBack = false;
				SoundManager.stopAll();
				break;
			case 204:
				GameCanvas.setPaused(false);
				SoundManager.stopAll();
				// Saves the current order and the chosen game id before launching. The next
				// loadImages call uses that id to reorder the carousel.
				for (int i = 0; i < 3; i++) {
					StoreManager.writeField(gameOrder[i], 161, i);
				}
				lastGame = gameOrder[selectedIndex - 1];
				StoreManager.writeField(lastGame, 161, 3);
				StoreManager.save();
				// The property name is built from the game id, for example id 2 reads "Tj2Url".
				openUrl(STA.instance.getAppProperty("Tj" + gameOrder[selectedIndex - 1] + "Url"));
				break;
		}
		switch (this.callback.getValue()) {
			case 60000:
				// Puts the screen in the fetching state (rankingState 1, model status 6) before
				// the request goes out, so the first painted frame shows the loading text.
				setRankingData(1, "");
				this.rankingModel.requestRanking();
				return;
			case 60001:
				// Starts the upload screen at state 0 with a prompt. The score in the text is
				// fixed at "0".
				enterUploadState(0, "本次成绩为：" + "0" + "，强烈推荐您免费上传积分，联网挑战其他玩家！");
				break;
		}
	}

	public final void paint() {
		// The notice overlay takes priority over every state. Pressing key -7 clears it and drops
		// the wrapped lines.
		if (noticeShown) {
			Graphics g = GameCanvas.graphics;
			if (GameCanvas.previousKey == -7) {
				listLines = null;
				noticeShown = false;
			}
			if (noticeShown) {
				g.setColor(foreColor);
				if (noticeText.length() > 0) {
					// Centres the text block vertically. Each line takes 20px minus a 2px final
					// gap, so 3 lines give y = (320 - 58) / 2 = 131.
					int y = (320 - (listLines.length * 20 - 2)) / 2;
					if (listLines.length == 1) {
						drawOutlinedText(GameCanvas.graphics, noticeText, 120, y, 17, foreColor, 16777215);
						return;
					}
					for (int i = 0; i < listLines.length; i++) {
						drawOutlinedText(GameCanvas.graphics, listLines[i], 120, y + (i * 20), 17, foreColor, 16777215);
					}
				}
			}
			return;
		}
		switch (callback.getValue()) {
			case 200:
			case 0xCA: {
				Graphics g = GameCanvas.graphics;
				// Carousel frame: the background, the bottom bar images[1], and images[5] drawn on
				// the right and mirrored (transform 2, TRANS_MIRROR) on the left just above that
				// bar.
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(images[2], 0, 0, 20);
				g.drawImage(images[1], 0, 320, 36);
				g.drawImage(images[5], 239, 320 - images[1].getHeight(), 40);
				g.drawRegion(images[5], 0, 0, images[5].getWidth(), images[5].getHeight(), 2, 1, 320 - images[1].getHeight(), 36);
				Image img = images[14];
				// Clips drawing to the banner strip so the scrolling image does not spill onto the
				// rest of the screen.
				g.setClip(0, 5, 240, img.getHeight());
				g.setColor(16777215);
				g.drawImage(img, scrollX, 5, 20);
				if (animFrame == 0) {
					scrollX -= 2;
				}
				if (scrollX < -img.getWidth()) {
					scrollX = 240;
				}
				g.setClip(0, 0, 240, 320);
				if (introFrame < 20) {
					introFrame++;
				}
				// images[11] slides in over three positions: frames 0 to 4, then 5 to 9, then from
				// 10 on. After that images[12] is hidden on frames 12 and 15 to make it blink.
				if (introFrame < 5) {
					g.drawImage(images[11], 19, -49, 20);
				} else if (introFrame < 10) {
					g.drawImage(images[11], 4, -34, 20);
				} else {
					g.drawImage(images[11], -16, -14, 20);
					if (introFrame != 12 && introFrame != 15) {
						g.drawImage(images[12], 3, 3, 20);
						g.drawImage(images[12], 3, 3, 20);
					}
				}
				animFrame++;
				animFrame &= 3;
				// Frames 2 and 3 draw the lower half of images[7] and move images[6] and images[8]
				// by 2px, which gives a two-step bounce.
				g.drawRegion(images[7], 0, animFrame < 2 ? 0 : images[7].getHeight() / 2, images[7].getWidth(), images[7].getHeight() / 2, 0, 0, 320, 36);
				g.drawImage(images[6], 1 + (animFrame < 2 ? 0 : 2), 313, 36);
				g.drawImage(images[8], 21, 314 + (animFrame < 2 ? 0 : 2), 36);
				g.drawRegion(images[9], quitOnBack ? images[9].getWidth() / 2 : 0, 0, images[9].getWidth() / 2, images[9].getHeight(), 0, 236, 316, 40);
				drawOutlinedText(g, GameData.headlines[gameOrder[selectedIndex - 1] - 1][0], 120, 37, 17, 10066329, 10066329);
				Image img2 = images[15 + gameOrder[selectedIndex - 1] - 1];
				g.drawImage(img2, 120, 70, 17);
				g.setColor(0);
				// Covers the preview with an 11x7 grid of 16px tiles. Each tile is a centred
				// square of side x + y + 19 - revealFrame, capped at 16 and skipped when negative.
				// At revealFrame 0 every tile is full. At revealFrame 25, tile (0,0) is gone and
				// tile (10,6) is a 10px square offset by 3px. Past revealFrame 35 nothing is
				// drawn.
				for (int x = 0; x < 11; x++) {
					for (int y = 0; y < 7; y++) {
						int size = ((x + y) + 16) - revealFrame + 3;
						int size2 = ((x + y) + 16) - revealFrame + 3;
						if (size >= 0 && size2 >= 0) {
							if (size > 16) {
								size = 16;
							}
							if (size2 > 16) {
								size2 = 16;
							}
							g.fillRect(((240 - img2.getWidth()) / 2) + (x << 4) + ((16 - size) >> 1), 70 + (y << 4) + ((16 - size2) >> 1), size, size2);
						}
					}
				}
				revealFrame++;
				// Created only on the first carousel frame. The board rectangle comes from the
				// preview image size at that moment, and every trail point starts at the top-left
				// corner.
				if (ballTrail == null) {
					ballTrail = new int[16][2];
					ballDx = 0;
					ballDy = 2;
					boardLeft = ((240 - img2.getWidth()) / 2) - 3;
					boardTop = 67;
					boardRight = (240 + img2.getWidth()) / 2;
					boardBottom = 70 + img2.getHeight();
					for (int i = 0; i < ballTrail.length; i++) {
						ballTrail[i][0] = ((240 - img2.getWidth()) / 2) - 3;
						ballTrail[i][1] = 67;
					}
				}
				// Three steps of 2px per frame. The head goes down the left side, right along the
				// bottom, up the right side and left along the top. When both pairs of tests match
				// in the same step, the second pair wins.
				for (int j = 0; j < 3; j++) {
					if (ballTrail[0][0] < boardLeft + 2 && ballTrail[0][1] < boardTop + 10) {
						ballDx = 0;
						ballDy = 2;
					} else if (ballTrail[0][1] <= boardTop && ballTrail[0][0] < boardRight + 10) {
						ballDx = -2;
						ballDy = 0;
					}
					if (ballTrail[0][0] >= boardRight && ballTrail[0][1] > boardBottom - 10) {
						ballDx = 0;
						ballDy = -2;
					} else if (ballTrail[0][1] >= boardBottom && ballTrail[0][0] > boardLeft - 10) {
						ballDx = 2;
						ballDy = 0;
					}
					ballTrail[0][0] += ballDx;
					ballTrail[0][1] += ballDy;
					// Each point takes its predecessor's position, so the trail lags the head by
					// one step per index.
					for (int i = ballTrail.length - 1; i >= 1; i--) {
						ballTrail[i][0] = ballTrail[i - 1][0];
						ballTrail[i][1] = ballTrail[i - 1][1];
					}
					// The tail's position tells how far the light has gone round. The edges
					// already passed are painted solid: the left edge down to the tail, then the
					// bottom, then the right side, then the top.
					int lastX = ballTrail[ballTrail.length - 1][0];
					int lastY = ballTrail[ballTrail.length - 1][1];

					if (lastX == boardLeft) {
						g.setColor(16737843);
						g.fillRect(boardLeft, boardTop, 2, lastY - boardTop);
					} else if (lastY == boardBottom + 1) {
						g.setColor(16737843);
						g.fillRect(boardLeft, boardTop, 2, (boardBottom + 1) - boardTop);
						g.fillRect(boardLeft, boardBottom + 1, lastX - boardLeft, 2);
					} else if (lastX == boardRight + 1) {
						g.setColor(16737843);
						g.fillRect(boardLeft, boardTop, 2, (boardBottom + 1) - boardTop);
						g.fillRect(boardLeft, boardBottom + 1, (boardRight + 3) - boardLeft, 2);
						g.fillRect(boardRight + 1, lastY, 2, (boardBottom + 1) - lastY);
					} else if (lastY == boardTop) {
						g.setColor(16737843);
						g.fillRect(boardLeft, boardTop, 2, (boardBottom + 1) - boardTop);
						g.fillRect(boardLeft, boardBottom + 1, (boardRight + 3) - boardLeft, 2);
						g.fillRect(boardRight + 1, boardTop, 2, (boardBottom + 1) - boardTop);
						g.fillRect(lastX, boardTop, (boardRight + 3) - lastX, 2);
					}
					for (int i = 0; i < ballTrail.length; i++) {
						// Head points get the largest colour increment ((16 - 0) / 2 * 4864) and
						// the tail gets none, which draws a gradient along the trail.
						g.setColor(16737843 + (ballTrail.length - i) / 2 * 4864);
						g.fillRect(ballTrail[i][0], ballTrail[i][1], 2, 2);
					}
					if (ballTrail[0][0] >= boardLeft + 2 && ballTrail[0][0] <= boardLeft + 20 && ballTrail[0][1] < boardTop + 10) {
						g.setColor(16777215);
						g.drawRect(((240 - img2.getWidth()) / 2) - 2, 68, (img2.getWidth() + 1) + 2, (img2.getHeight() + 1) + 2);
						g.drawRect(((240 - img2.getWidth()) / 2) - 3, 67, img2.getWidth() + 5, img2.getHeight() + 5);
					}
					// The head reaching x = boardLeft + 2 near the top marks the end of a lap,
					// which moves the carousel to the next game unless the confirm dialog is open.
					if (ballTrail[0][0] == boardLeft + 2 && ballTrail[0][1] < boardTop + 10 && !MenuDialog.isActive()) {
						selectedIndex = selectedIndex == 3 ? 1 : selectedIndex + 1;
						revealFrame = 0;
					}
				}
				// Page indicator: three 17x8 slots at the board's bottom-left, with the selected
				// slot in a different colour and marked by images[13].
				g.setColor(16777215);
				g.fillRect(boardLeft + 2, boardBottom - 10, 56, 10);
				Image img3 = images[10];
				for (int i2 = 0; i2 < 3; i2++) {
					if (selectedIndex - 1 == i2) {
						g.setColor(16711680);
					} else {
						g.setColor(3355443);
					}
					g.fillRect(boardLeft + 4 + (i2 * 18), boardBottom - 9, 17, 8);
					if (selectedIndex - 1 == i2) {
						g.drawImage(images[13], boardLeft + 10 + (i2 * 18), boardBottom - 9, 36);
					}
					// A 4x5 clip window with the image shifted left by i2 * 4 shows the i2-th 4px
					// column of images[10]. For i2 = 1 the clip starts at boardLeft + 28 and the
					// image at boardLeft + 24, so image columns 4 to 7 show.
					g.setClip(boardLeft + 10 + (i2 * 18), boardBottom - 7, 4, 5);
					g.drawImage(img3, (boardLeft + 10 + (i2 * 18)) - (i2 * 4), boardBottom - 7, 20);
					g.setClip(0, 0, 240, 320);
				}
				g.setColor(16777215);
				g.drawRect(((240 - img2.getWidth()) / 2) - 1, 69, img2.getWidth() + 1, img2.getHeight() + 1);
				g.drawRect(((240 - img2.getWidth()) / 2) - 4, 66, img2.getWidth() + 7, img2.getHeight() + 7);
				// Arrows sit 5px outside the preview on either side. The right one is images[0]
				// rotated 180 degrees (transform 3), anchored VCENTER|LEFT while the left one is
				// VCENTER|RIGHT.
				int arrowLeftX = ((240 - img2.getWidth()) / 2) - 5;
				int arrowRightX = ((240 + img2.getWidth()) / 2) + 5;
				int arrowY = 70 + (img2.getHeight() / 2);
				g.drawImage(images[0], arrowLeftX - (moveDirection == 1 ? 5 : 0), arrowY, 10);
				g.drawRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), 3, arrowRightX + (moveDirection == 2 ? 5 : 0), arrowY, 6);
				g.drawRegion(images[18], 0, 0, images[18].getWidth() / 2, images[18].getHeight(), 0, (arrowLeftX - (moveDirection == 1 ? 5 : 0)) - 5, arrowY, 10);
				g.drawRegion(images[18], images[18].getWidth() / 2, 0, images[18].getWidth() / 2, images[18].getHeight(), 0, arrowRightX + (moveDirection == 2 ? 5 : 0) + 5, arrowY, 6);
				// Three description lines, 23px apart, below the preview. The offset uses
				// images[15]'s height for every game.
				int textY = 70 + images[15].getHeight() + 15;
				for (int k = 0; k < 3; k++) {
					drawOutlinedText(g, GameData.descriptions[gameOrder[selectedIndex - 1] - 1][k], 120, textY, 17, 16777215, 16777215);
					textY = textY + 18 + 5;
				}
				moveDirection = 0;
				// While the confirm dialog is open, keys go to the dialog. Confirming switches to
				// state 204, whose onStateEntered launches the selected game's URL.
				if (MenuDialog.isActive()) {
					if (MenuDialog.isConfirmed()) {
						callback.setLevel(204);
					}
					break;
				}
				switch (GameCanvas.previousKey) {
					case -7:
						if (quitOnBack) {
							STA.instance.notifyDestroyed();
							break;
						}
						// Returning to the game releases all 19 images. The cleared images[0]
						// makes the next entry reload them and reset the carousel.
						callback.resumeGame();
						if (images != null) {
							for (int i3 = 0; i3 < 19; i3++) {
								images[i3] = null;
							}
						}
						break;
					case -6:
						MenuDialog.showConfirm("下载游戏可能会退出游戏，是否确定？", "确定", "取消");
						MenuDialog.clearResults();
						break;
					case -5:
					case 53:
						MenuDialog.showConfirm("下载游戏可能会退出游戏，是否确定？", "确定", "取消");
						MenuDialog.clearResults();
						break;
					case -4:
					case 54:
						// Next game, wrapping 3 to 1. The head of the trail goes back to the
						// top-left corner heading down, and the tile reveal starts over.
						selectedIndex = selectedIndex == 3 ? 1 : selectedIndex + 1;
						moveDirection = 2;
						ballTrail[0][0] = ((240 - img2.getWidth()) / 2) - 3;
						ballTrail[0][1] = boardTop;
						ballDx = 0;
						ballDy = 2;
						revealFrame = 0;
						break;
					case -3:
					case 52:
						// Previous game, wrapping 1 to 3, with the same reset of the trail and the
						// reveal.
						selectedIndex = selectedIndex == 1 ? 3 : selectedIndex - 1;
						moveDirection = 1;
						ballTrail[0][0] = ((240 - img2.getWidth()) / 2) - 3;
						ballTrail[0][1] = boardTop;
						ballDx = 0;
						ballDy = 2;
						revealFrame = 0;
						break;
					default:
						break;
				}
				break;
			}
			case 0xCB: {
				String msg = "";
				// Picks the text for the current step. It matches the text enterState sent when
				// the step was entered.
				switch (actionType) {
					case 1:
						msg = priceTexts[actionIndex];
						break;
					case 5:
						msg = GameData.successMessages[actionIndex];
						break;
					case 10:
						msg = "发送成功，还需发送" + (GameData.priceLevels[actionIndex] - confirmPayment[actionIndex]) + "条，" + (GameData.priceCounts[actionIndex] / GameData.priceLevels[actionIndex]) + "元/条（不含通信费）。";
						break;
					case 11:
						msg = GameData.failureMessages[actionIndex];
						break;
					case 12:
						msg = GameData.sendingStatus[actionIndex];
						break;
				}
				callback.sendCommandWithCount(actionType, actionIndex, msg);
				switch (actionType) {
					case 1:
					case 10:
						// The step's actions only become available once the text has been paged to
						// its end.
						if (textShown()) {
							callback.startGame();
						}
						callback.pauseGame();
						switch (GameCanvas.previousKey) {
							case -7:
								finishPayment();
								break;
							case -6:
								// Key -6 on the last page of the price text moves to the sending
								// step.
								if (textShown()) {
									enterState(5, actionIndex);
								}
								break;
							default:
								break;
						}
						break;
					case 11:
						callback.startGame();
						callback.pauseGame();
						switch (GameCanvas.previousKey) {
							case -7:
								finishPayment();
								break;
							case -6:
								// Key -6 on the failure text starts the price prompt again for the
								// same item.
								enterState(1, actionIndex);
								break;
							default:
								break;
						}
						break;
					case 12:
						callback.startGame();
						switch (GameCanvas.previousKey) {
							case -7:
								// Either key closes the finished dialog. actionType -1 stops this
								// switch from matching on later frames.
								callback.setFlag(true, actionIndex);
								actionType = -1;
								break;
							case -6:
								callback.setFlag(true, actionIndex);
								actionType = -1;
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				break;
			}
		}
		switch (callback.getValue()) {
			case 60000: {
				String s = "";
				switch (rankingState) {
					// While fetching, each frame polls the controller so the reply can arrive
					// through onRequestResult.
					case 1:
						s = "正在获取积分";
						rankingModel.poll();
						break;
					case 2:
						if (listLines.length <= 0) {
							s = "无积分数据";
							break;
						}
						s = rankingText;
						break;
					case 3:
						s = "获取积分异常！";
						break;
				}
				callback.showRankingState(rankingState, s);
				// Once loading ends (2) or fails (3), key -7 leaves according to rankingSubState
				// and key -6 is passed to the controller.
				if (rankingState > 1) {
					callback.startGame();
					callback.pauseGame();
					switch (GameCanvas.previousKey) {
						case -7:
							if (rankingSubState == 0) {
								callback.resumeGame();
								break;
							}
							if (rankingSubState == 1) {
								callback.returnToUpload();
							}
							break;
						case -6:
							rankingModel.handleRankingConfirm();
							break;
						default:
							break;
					}
				}
				return;
			}
			case 60001: {
				String s = "";
				switch (uploadState) {
					case 0:
						s = "当前积分：XXX，强烈推荐上传积分，冲击全国玩家排行榜";
						break;
					case 1:
						s = "正在上传...";
						break;
					case 2:
						s = "上传积分异常，是否重试？";
						break;
					case 3:
						s = "上传成功，获得XX奖励。";
						break;
				}
				callback.showUploadState(uploadState, s);
				switch (uploadState) {
					case 0:
						callback.startGame();
						callback.pauseGame();
						switch (GameCanvas.previousKey) {
							case -7:
								callback.leaveUpload(0);
								break;
							case -6:
							case -5:
								// Key -6 or -5 on the prompt goes through trigger state 4, which
								// either starts the upload or takes the challenge-declaration
								// path.
								enterUploadState(4, "正在上传...");
								return;
							default:
								break;
						}
						return;
					case 1:
						rankingModel.poll();
						return;
					case 2:
						callback.startGame();
						callback.pauseGame();
						switch (GameCanvas.previousKey) {
							case -7:
								callback.leaveUpload(0);
								return;
							case -6:
								enterUploadState(4, "正在上传...");
								break;
							default:
								break;
						}
						return;
					case 3:
						callback.startGame();
						callback.pauseGame();
						switch (GameCanvas.previousKey) {
							case -7:
								// After a successful upload, key -7 leaves with argument 1. The
								// prompt and error screens leave with 0.
								callback.leaveUpload(1);
								return;
							case -6:
								rankingModel.handleUploadConfirm();
								return;
							default:
								return;
						}
					default:
						break;
				}
				return;
			}
			case 60002: {
				// When the session is logged in, this goes straight to fetching tab 1. Otherwise
				// it shows the login prompt; confirming hands command (1, 17) to the session and
				// stays in 60002, so the login check runs again on the next frame.
				if (rankingModel.session.isLoggedIn()) {
					startFetch(1, 0);
					return;
				}
				callback.showLogin("请先登录QQ");
				callback.startGame();
				callback.pauseGame();
				switch (GameCanvas.previousKey) {
					case -7:
						callback.resumeGame();
						break;
					case -6:
					case -5:
					case 53:
						rankingModel.session.handleCommand(1, 17);
						callback.setLevel(60002);
						break;
					default:
						break;
				}
				return;
			}
			case 60003: {
				String s = "";
				switch (listState) {
					case 0:
						s = "数据获取中";
						break;
					case 1:
						if (playerList.getCount() == 0) {
							s = "暂无数据";
							break;
						}
						s = "玩家相关的数据";
						break;
					case 2:
						s = "获取数据异常！";
						break;
				}
				callback.showListState(listState, s);
				switch (listState) {
					case 0:
						rankingModel.poll();
						break;
					case 1:
						// An empty list only pauses, and confirm keys do nothing until there are
						// rows.
						if (playerList.getCount() == 0) {
							callback.pauseGame();
						} else {
							callback.startGame();
							callback.pauseGame();
						}
						switch (GameCanvas.previousKey) {
							case -7:
								callback.resumeGame();
								break;
							case -6:
							case -5:
							case 53:
								if (playerList.getCount() != 0) {
									challengeIndex = playerList.getSelected();
									// A negative selection means no row is chosen, so no challenge
									// is sent.
									if (challengeIndex >= 0) {
										startChallenge(challengeIndex, 0);
									}
								}
								break;
							case -2:
							case 56:
								playerList.setSelected(playerList.getSelected() + 1);
								break;
							case -1:
							case 50:
								playerList.setSelected(playerList.getSelected() - 1);
								break;
							default:
								break;
						}
						break;
					case 2:
						callback.startGame();
						callback.pauseGame();
						switch (GameCanvas.previousKey) {
							case -7:
								callback.resumeGame();
								break;
							case -6:
								startFetch(tabIndex, 0);
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				// Tabs can only be switched when no fetch is running. Results of 5 or 0 are folded
				// back so the tab stays in 1..4, for example 4 becomes 5 and then 1. Each switch
				// fetches the new tab.
				if (listState != 0) {
					switch (GameCanvas.previousKey) {
						case -4:
						case 54:
							tabIndex = GameCanvas.wrapIncrement(tabIndex, 6, true);
							if (tabIndex == 5) {
								tabIndex = 1;
							}
							startFetch(tabIndex, 0);
							break;
						case -3:
						case 52:
							tabIndex = GameCanvas.wrapDecrement(tabIndex, 5, true);
							if (tabIndex == 0) {
								tabIndex = 4;
							}
							startFetch(tabIndex, 0);
							break;
						default:
							break;
					}
				}
				return;
			}
			case 60004: {
				String s = "";
				switch (challengeState) {
					case 0:
						s = "正在连接服务器";
						break;
					case 1:
						s = "宣战成功，显示双方游戏数据";
						break;
					case 2:
						s = "挑战失败，是否重试？";
						break;
					case 3:
						s = "正在挑战其他选手，无法继续挑战";
						break;
				}
				callback.showChallengeState(challengeState, s);
				switch (challengeState) {
					case 0:
						// Polls while the challenge request is pending. A successful challenge
						// only resumes drawing, with no keys handled.
						rankingModel.poll();
						return;
					case 1:
						callback.startGame();
						return;
					case 2:
						callback.startGame();
						callback.pauseGame();
						switch (GameCanvas.previousKey) {
							case -7:
								// After a failed challenge, key -7 goes back to the list view
								// without fetching again, and key -6 resends the same challenge.
								startFetch(tabIndex, 1);
								break;
							case -6:
								startChallenge(challengeIndex, 0);
								return;
							default:
								break;
						}
						return;
					case 3:
						callback.startGame();
						callback.pauseGame();
						if (GameCanvas.previousKey == -7) {
							// When another opponent is still active, key -7 starts giving that
							// opponent up.
							startGiveUp(0);
						}
						return;
					default:
						break;
				}
				return;
			}
			case 60005: {
				String s = "";
				switch (giveUpState) {
					case 0:
						s = "正在连接服务器";
						break;
					case 1:
						s = "成功放弃对手";
						break;
					case 2:
						s = "放弃对手失败";
						break;
				}
				callback.showGiveUpState(giveUpState, s);
				switch (giveUpState) {
					case 0:
						rankingModel.poll();
						return;
					case 1:
						callback.startGame();
						// After a successful give-up, key -6 sends the challenge that was blocked,
						// using the same challengeIndex.
						if (GameCanvas.previousKey == -6) {
							startChallenge(challengeIndex, 0);
							return;
						}
						break;
					case 2:
						callback.startGame();
						callback.pauseGame();
						if (GameCanvas.previousKey == -6) {
							startGiveUp(0);
							return;
						}
						// After a failed give-up, key -6 retries it and key -7 returns to the list
						// without fetching again.
						if (GameCanvas.previousKey == -7) {
							startFetch(tabIndex, 1);
						}
						break;
					default:
						break;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Any exception thrown by platformRequest is ignored. The MIDlet is ended afterwards whether
	 * or not the request threw.
	 */
	private void openUrl(String url) {
		platformBusy = false;
		try {
			STA.instance.platformRequest(url);
		} catch (Exception e) {
		}
		platformBusy = true;
		STA.instance.notifyDestroyed();
	}

	/**
	 * Draws the text four times in outlineColor, shifted 1px left, right, up and down, and then
	 * once in color on top. When the two colours are equal, only the single top pass is drawn.
	 */
	private static void drawOutlinedText(Graphics g, String str, int x, int y, int anchor, int color, int outlineColor) {
		g.setFont(GameCanvas.font);
		if (outlineColor != color) {
			g.setColor(outlineColor);
			g.drawString(str, x - 1, y, anchor);
			g.drawString(str, x + 1, y, anchor);
			g.drawString(str, x, y - 1, anchor);
			g.drawString(str, x, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}

	private void loadImages() {
		// A zero in slot 0 means no order was ever saved, so the default order 1, 2, 3 is used.
		if (gameOrder[0] == 0) {
			for (int i = 0; i < 3; i++) {
				gameOrder[i] = i + 1;
			}
		}
		if (lastGame != 0) {
			// lastGame - 1 is used as a position. 0 rotates the order left ([1,2,3] becomes
			// [2,3,1]), 1 swaps the last two ([1,2,3] becomes [1,3,2]), and any other value leaves
			// it as it is.
			switch (lastGame - 1) {
				case 0:
					int temp1 = gameOrder[0];
					gameOrder[0] = gameOrder[1];
					gameOrder[1] = gameOrder[2];
					gameOrder[2] = temp1;
					break;
				case 1:
					int temp2 = gameOrder[1];
					gameOrder[1] = gameOrder[2];
					gameOrder[2] = temp2;
					break;
			}
		}
		// Every entry restarts the carousel at the first game, with the intro and banner back at
		// their starting positions.
		selectedIndex = 1;
		introFrame = 0;
		scrollX = 206;
		if (images[0] == null) {
			try {
				// A failed load stops the loop, and that slot and every later one stay null.
				for (int i = 0; i < 19; i++) {
					images[i] = Image.createImage("/moregame/" + i + ".png");
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("加载更多游戏图片异常");
			}
		}
	}

	/**
	 * 处理选项选择事件。
	 *
	 * <p>更新支付记录数据，并根据支付进度进入对应的下一状态。</p>
	 */
	public final void handleSelection(int i) {
		switch (i) {
			// -1 moves to the failure step. 1 counts one send when the item is enabled and moves
			// to step 10 while more messages are still needed, or to step 12 once the required
			// count is reached. For example, with priceLevels 2 the first success goes from 0 to 1
			// (step 10) and the second from 1 to 2 (step 12).
			case -1:
				enterState(11, actionIndex);
				return;
			case 1:
				if (GameData.enabledFlags[actionIndex]) {
					confirmPayment[actionIndex]++;
					// Rebuilt straight away so the price text shows the new sent and remaining
					// counts.
					buildPriceTexts();
					if (confirmPayment[actionIndex] < GameData.priceLevels[actionIndex]) {
						enterState(10, actionIndex);
					} else {
						enterState(12, actionIndex);
					}
				} else {
					enterState(12, actionIndex);
				}
				// All counts are written back and saved after every result, not only the changed
				// item.
				for (int level = 0; level < GameData.itemCount; level++) {
					StoreManager.writeField(confirmPayment[level], 1, level);
				}
				StoreManager.save();
				return;
			default:
				return;
		}
	}

	/**
	 * 购买指定物品。
	 *
	 * <p>如果该物品已启用并且用户已付过足够的信息费，则直接返回false（无需购买）。
	 * 否则设置回调等级为{@code 0xCB}，并进入状态1（输入支付信息）。</p>
	 *
	 * @param i 物品索引
	 * @return 如果已经不需要购买（已支付完成）为false；否则为true
	 */
	public final boolean buyItem(int i) {
		// Sets state 0xCB so paint runs the payment dialog for this item.
		if (!GameData.enabledFlags[i] || confirmPayment[i] < GameData.priceLevels[i]) {
			this.callback.setLevel(0xCB);
			enterState(1, i);
			// Stores the current sound id in MainCanvas.soundVolume and releases input before the
			// dialog appears.
			MainCanvas.soundVolume = SoundManager.currentSoundId;
			MainCanvas.releaseInput();
			return true;
		}
		return false;
	}

	/**
	 * 检查物品是否已完全付费。
	 *
	 * @param i 物品索引
	 * @return 如果该项物品已启用且用户付费次数已达到或超过所需次数则为true
	 */
	public final boolean isItemComplete(int i) {
		// Exact negation of the test in buyItem, so buyItem(i) opens a dialog exactly when this
		// returns false.
		if (GameData.enabledFlags[i] && confirmPayment[i] >= GameData.priceLevels[i]) {
			return true;
		}
		return false;
	}

	private void enterState(int type, int itemIndex) {
		// Replaces the last key with a code no key switch handles, so the key that led here is not
		// acted on again in the new step.
		GameCanvas.previousKey = 268435455;
		this.actionType = type;
		this.actionIndex = itemIndex;
		// The text panel is created on first use and kept for all later steps.
		if (this.textBox == null) {
			this.textBox = new TextPanel();
			this.textBox.setDefaultColor(16777215);
		}
		switch (this.actionType) {
			case 1:
				this.callback.sendCommandWithCode(type, this.actionIndex, priceTexts[this.actionIndex]);
				return;
			case 5:
				this.callback.sendCommandWithCode(type, this.actionIndex, GameData.successMessages[this.actionIndex]);
				GameCanvas.setPaused(false);
				// When GameData.debugEnabled is true, FeeMode "0" pays the per-message amount
				// (priceCounts / priceLevels, for example 6 / 3 = 2) with the item's channel and
				// step codes, and any other FeeMode sends to the item's phone number and command.
				// When it is false, a fixed destination and command are used.
				if (GameData.debugEnabled) {
					if (STA.instance.getAppProperty("FeeMode") != null && STA.instance.getAppProperty("FeeMode").equals("0")) {
						this.paymentHandler.payWithAmount(GameData.priceCounts[this.actionIndex] / GameData.priceLevels[this.actionIndex], GameData.channelCodes[this.actionIndex], GameData.stepCodes[this.actionIndex]);
						return;
					} else {
						this.paymentHandler.pay(GameData.phoneNumbers[this.actionIndex], GameData.commandCodes[this.actionIndex]);
						return;
					}
				}
				this.paymentHandler.pay("10086", "test");
				return;
			case 10:
				String sendingStatus = "发送成功，还需发送" + (GameData.priceLevels[this.actionIndex] - confirmPayment[this.actionIndex]) + "条，" + (GameData.priceCounts[this.actionIndex] / GameData.priceLevels[this.actionIndex]) + "元/条（不含通信费）。";
				this.callback.sendCommandWithCode(type, this.actionIndex, sendingStatus);
				return;
			case 11:
				this.callback.sendCommandWithCode(type, this.actionIndex, GameData.failureMessages[this.actionIndex]);
				return;
			case 12:
				this.callback.sendCommandWithCode(type, this.actionIndex, GameData.sendingStatus[this.actionIndex]);
				return;
			default:
		}
	}

	/**
	 * 显示文字页消息。
	 */
	public final void showMessage(int kind, int itemIndex, String msgBody) {
		// Lays the text out in a 220x320 box. The separator is the two-character string backslash
		// followed by n, not a newline.
		this.textBox.setText(msgBody);
		this.textBox.setBounds(220, 320, "\\n", null, false, true);
	}

	public final void paintMessage(int kind) {
		this.textBox.setDefaultColor(7283977);
		switch (kind) {
			// Steps 1, 10, 11 and 12 draw the laid-out text the same way. Step 5 draws its own
			// waiting screen.
			case 1:
				this.textBox.drawLines(10, MainCanvas.infoX + 5, 20, false, 5, false, false, 2, null);
				return;
			case 5:
				Graphics g = GameCanvas.graphics;
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(16777215);
				g.drawString(GameData.successMessages[actionIndex], 120, 160 - GameCanvas.fontHeight, 17);
				blinkCounter++;
				// blinkCounter cycles 0..29, and blinkCounter / 5 dots (0 to 5) are drawn 8px
				// apart from x = 103. For example, a count of 17 shows 3 dots.
				blinkCounter %= 30;
				for (int i = 0; i < blinkCounter / 5; i++) {
					g.fillRect(103 + (i << 3), (160 - GameCanvas.fontHeight) + GameCanvas.fontHeight + 5, 2, 2);
				}
				return;
			case 10:
				this.textBox.drawLines(10, MainCanvas.infoX + 5, 20, false, 5, false, false, 2, null);
				return;
			case 11:
				this.textBox.drawLines(10, MainCanvas.infoX + 5, 20, false, 5, false, false, 2, null);
				return;
			case 12:
				this.textBox.drawLines(10, MainCanvas.infoX + 5, 20, false, 5, false, false, 2, null);
				return;
		}
	}

	/**
	 * 文字已翻到最后一页（或一页就能显示完）。
	 */
	private boolean textShown() {
		return textBox.getTopLine() + textBox.getHeight() / TextPanel.getLineHeightWithPadding(false, 5) >= textBox.getLineCount();
	}

	/**
	 * Closes the payment dialog with the false flag for the current item, without counting a send.
	 */
	private void finishPayment() {
		callback.setFlag(false, actionIndex);
	}

	private void enterUploadState(int state, String text) {
		this.uploadState = state;
		// 0 and 2 keep the text for paintUploadPoints. 3 lays the text out in its own panel,
		// created on first use. 1 only changes the state.
		switch (this.uploadState) {
			case 0:
			case 2:
				this.messageText = text;
				return;
			case 1:
				return;
			case 3:
				if (this.messageBox == null) {
					this.messageBox = new TextPanel();
				}
				this.messageBox.setDefaultColor(16777215);
				this.messageBox.setText(text);
				this.messageBox.setBounds(200, 240, "\\n", null, false, true);
				return;
			case 4:
				// When the user record has state 1 and no opponent is set, the upload is skipped
				// and a challenge declaration (event 1002) is posted instead. uploadState stays 4
				// and lastUploadResult becomes 2. Otherwise the upload starts in state 1.
				if (this.rankingModel.userInfo != null && this.rankingModel.userInfo.state == 1 && this.rankingModel.opponentInfo == null) {
					GameController.mode = 1;
					this.lastUploadResult = 2;
					this.rankingModel.session.postEvent(1002);
					return;
				}
				GameController.mode = 0;
				enterUploadState(1, "正在上传...");
				this.rankingModel.uploadScore(0, null, null, "");
				break;
		}
	}

	private void paintUploading(Graphics g) {
		g.setColor(this.foreColor);
		g.drawString("正在上传", 120, 160 - GameCanvas.fontHeight, 17);
		this.blinkCounter++;
		this.blinkCounter %= 30;
		// Same dot animation as the sending step, shared through blinkCounter.
		for (int i = 0; i < this.blinkCounter / 5; i++) {
			g.fillRect(103 + (i << 3), (160 - GameCanvas.fontHeight) + GameCanvas.fontHeight + 5, 2, 2);
		}
	}

	private void setRankingData(int kind, String infoString) {
		switch (kind) {
			case 1:
				this.rankingModel.setStatus(6);
				break;
			case 2:
				// The reply must end with a three-character trailer and be at least three
				// characters long. For example, "100|a|#|90|b|#|" becomes "100|a|#|90|b" and then
				// the rows ["100|a", "90|b"].
				this.rankingText = infoString.substring(0, infoString.length() - 3);
				String splitter = "|#|";
				String str = this.rankingText;
				Vector parts = new Vector();
				if (splitter == null) {
					splitter = "\n";
				}
				int length = str.length();
				int splitterLength = splitter.length();
				int end = 0;
				int start = 0;
				// An empty string gives one empty row, so listLines has length 1 rather than 0.
				// Empty parts between two separators are kept as rows.
				if (length == 0) {
					parts.addElement(str);
				}
				// 按分隔符切分排行数据
				while (end < length) {
					if ((end = str.indexOf(splitter, start)) == -1) {
						end = length;
					}
					parts.addElement(str.substring(start, end));
					start = end + splitterLength;
				}
				String[] split = new String[parts.size()];
				for (int k = 0; k < split.length; k++) {
					split[k] = (String) parts.elementAt(k);
				}
				this.listLines = split;
				break;
			case 3:
				// Error text is wrapped to 230px lines for the scrolling error view.
				this.listLines = TextPanel.splitLines(infoString, "\n", 230, true);
				break;
		}
		// Set last, so paint only sees the new state after listLines is ready.
		this.rankingState = kind;
	}

	public final void setLoading(boolean isLoading) {
		// isLoading is not read. The call always clears pause-on-return.
		this.callback.setPauseOnReturn(false);
	}

	public final void onRequestResult(int kind, boolean failed, String message) {
		if (failed) {
            // Failed kinds 1 and 6 show the notice overlay. Kinds 2, 3, 7, 8 and 9 move their own
            // screen to its error state. Other failed kinds are ignored.
            if (kind == 1 || kind == 6) {
                this.noticeText = message;
                this.listLines = TextPanel.splitLines(this.noticeText, "\n", 230, true);
                this.noticeShown = true;
            } else {
                switch (kind) {
                    case 2:
                        enterUploadState(2, message);
                        break;
                    case 3:
                        setRankingData(3, message);
                        break;
                    case 7:
                        startFetch(this.tabIndex, 2);
                        break;
                    case 8:
                        startChallenge(this.challengeIndex, 2);
                        break;
                    case 9:
                        startGiveUp(2);
                        break;
                }
            }
        } else {
            switch (kind) {
                case 2:
                    enterUploadState(3, message);
                    return;
                case 3:
                    // An empty ranking may come back as null or as the text "null", and both are
                    // shown as the error view with a fixed message.
                    if (message == null || message.equals("null")) {
                        setRankingData(3, "无排行榜数据");
                        return;
                    } else {
                        setRankingData(2, message);
                        return;
                    }
                default:
                    return;
            }
        }
	}

	/**
	 * 展示排行。
	 */
	public final void startRanking(int kind) {
		// kind is not read. The sub-state and scroll position are reset so the ranking opens at
		// the top and key -7 resumes the game.
		this.rankingSubState = 0;
		this.scrollOffset = 0;
		this.callback.setLevel(60000);
	}

	private void startFetch(int index, int state) {
		this.callback.setLevel(60003);
		this.listState = state;
		this.tabIndex = index;
		// Only state 0 sends a request (the tab, with arguments 10 and 1). Other states only
		// change what the list screen shows.
		switch (this.listState) {
			case 0:
				GameController.mode = 1;
				this.rankingModel.setStatus(7);
				this.lastRequest = 1;
				this.rankingModel.session.postEventRange(this.tabIndex, 10, 1);
				return;
			default:
				return;
		}
	}

	private void startChallenge(int index, int state) {
		this.callback.setLevel(60004);
		this.challengeState = state;
		switch (this.challengeState) {
			// Challenges the player at index in rankingModel.items, sending their id, score and
			// name. index must be a valid position in items.
			case 0:
				GameController.mode = 1;
				this.rankingModel.setStatus(8);
				System.out.println(" 挑战了==========" + this.rankingModel.items[index].score);
				this.rankingModel.session.requestChallenge(this.rankingModel.items[index].id, this.rankingModel.items[index].score, this.rankingModel.items[index].name);
				return;
			default:
				return;
		}
	}

	private void startGiveUp(int state) {
		this.callback.setLevel(60005);
		// The opponent is read from the session on every call, and state 0 sends the give-up
		// request for that opponent's id, so the session must have an opponent.
		this.rankingModel.opponentInfo = this.rankingModel.session.getOpponentInfo();
		this.giveUpState = state;
		switch (this.giveUpState) {
			case 0:
				this.rankingModel.setStatus(9);
				GameController.mode = 1;
				this.rankingModel.session.requestGiveUp(this.rankingModel.opponentInfo.id);
				return;
			default:
				return;
		}
	}

	private String describeField(String data, int index) {
		if (data == null) {
			return "未知";
		}
		if (data.length() == 0) {
			return "未知";
		}
		String value = null;
		byte[] bytes = data.getBytes();
		switch (index) {
			case 0:
				value = "" + bytes[0];
				break;
			case 1:
				value = "";
				byte b = bytes[1];
				System.out.println("temp1 ======================= " + b);
				if ((b & 2) == 0 && (b & 4) == 0 && (b & 8) == 0) {
					value = "X";
					break;
				} else {
					if ((b & 2) != 0) {
						value = value + "@火@/";
					}
					if ((b & 4) != 0) {
						value = value + "无/";
					}
					if ((b & 8) != 0) {
						value = value + "$冰$/";
					}
					break;
				}
		}
		return value;
	}

	public final void onResult(int state, MenuCommand result) {
		switch (state) {
			case 7: {
				// A code of 0 stores the user record, then either shows the list (a fetch was
				// already sent) or sends the fetch. Any other code shows the list error.
				int respCode = result.getCode();
                if (respCode == 0) {
                    this.rankingModel.userInfo = this.rankingModel.session.getUserInfo();
                    if (this.lastRequest == 1) {
                        startFetch(this.tabIndex, 1);
                        return;
                    } else {
                        startFetch(this.tabIndex, 0);
                        return;
                    }
                } else {
                    startFetch(this.tabIndex, 2);
                    return;
                }
            }
            case 8: {
                int respCode = result.getCode();
                if (respCode == 0) {
                    // On success, what happens depends on the earlier declaration result: 0 shows
                    // the matchup, 1 shows the busy screen, and any other value changes nothing.
                    this.rankingModel.opponentInfo = this.rankingModel.session.getOpponentInfo();
                    if (this.lastUploadResult == 0) {
                        startChallenge(this.challengeIndex, 1);
                        return;
                    } else if (this.lastUploadResult == 1) {
                        startChallenge(this.challengeIndex, 3);
                        return;
                    }
                    break;
                } else {
                    startChallenge(this.challengeIndex, 2);
                    return;
                }
            }
            case 9: {
                int respCode = result.getCode();
                if (respCode == 0) {
                    // On success, the list items are replaced from the session and the list is
                    // shown. Otherwise the list error is shown.
                    this.rankingModel.items = this.rankingModel.session.getItems();
                    startFetch(this.tabIndex, 1);
                    return;
                } else {
                    startFetch(this.tabIndex, 2);
                    return;
                }
            }
            case 10: {
                int respCode = result.getCode();
                if (respCode == 0) {
                    // Codes 0 and -1 both post event 1002, and its reply comes back as case 8.
                    // lastUploadResult records which code it was. Any other code fails the
                    // challenge.
                    this.lastUploadResult = 0;
                    this.rankingModel.session.postEvent(1002);
                    return;
                } else if (respCode == -1) {
                    this.lastUploadResult = 1;
                    this.rankingModel.session.postEvent(1002);
                    return;
                } else {
                    startChallenge(this.challengeIndex, 2);
                    return;
                }
            }
            case 11: {
                int respCode = result.getCode();
                if (respCode == 0) {
                    startGiveUp(1);
                    return;
                } else {
                    startGiveUp(2);
                    return;
                }
            }
        }
	}

	public final void showLoginPrompt() {
		// Clears the screen and draws the login prompt centred, outlined in shadowColor.
		GameCanvas.fillScreen(0);
		drawOutlinedText(GameCanvas.graphics, "请先登录QQ", 120, 160, 17, this.foreColor, this.shadowColor);
	}

	public final void drawCell(int x, int y, int width, int height, int row, int col, boolean selected, int menuType, int cellValue) {
	}

	public final void onMenuChange(int menu) {
		// Menu results -1, 0 and 1 all resume the game. Other values are ignored.
		switch (menu) {
			case -1:
			case 0:
				this.callback.resumeGame();
				return;
			case 1:
				this.callback.resumeGame();
				return;
			default:
				return;
		}
	}

	/**
	 * 绘制排行榜数据。
	 *
	 * <p>根据当前状态（正在获取/已加载/异常）显示不同内容。</p>
	 *
	 */
	public final void paintRanking(int state) {
		Graphics g = GameCanvas.graphics;
		GameCanvas.fillScreen(0);
		g.setColor(16711680);
		drawOutlinedText(GameCanvas.graphics, "积分排行榜", 120, 20, 17, this.foreColor, 16777215);
		g.setColor(this.foreColor);
		g.drawLine(0, 44, 240, 44);
		g.setColor(this.foreColor);
		switch (state) {
			case 1:
				drawOutlinedText(GameCanvas.graphics, "正在获取积分...", 120, 49, 17, this.foreColor, 16777215);
				return;
			case 2:
				if (this.listLines.length <= 0) {
					drawOutlinedText(GameCanvas.graphics, "无积分数据", 120, 50, 17, this.foreColor, 16777215);
					return;
				}
				// Scrolling follows the held key (pressedKey), not the last key, so holding a key
				// keeps moving one row per frame. 11 rows fit, and the offset stops when the last
				// row is visible.
				switch (GameCanvas.pressedKey) {
					// 滚动处理

					case -2:
					case 56:
						if (this.scrollOffset + 11 < this.listLines.length) {
							this.scrollOffset = GameCanvas.wrapIncrement(this.scrollOffset, this.listLines.length, false);
						}
						break;
					case -1:
					case 50:
						if (this.scrollOffset > 0) {
							this.scrollOffset = GameCanvas.wrapDecrement(this.scrollOffset, this.listLines.length, false);
							break;
						} else {
							break;
						}
				}
				int currentY = 70;
				// The scrollbar track is 217px tall. The thumb starts at offset * 217 / rows and
				// is 2387 / rows tall (11 * 217 / rows). With 22 rows at offset 11 it starts at y
				// 178 and is 108px tall.
				if (11 < this.listLines.length) {
					GameCanvas.graphics.setColor(9546);
					GameCanvas.graphics.drawRect(230, 70, 2, 217);
					GameCanvas.graphics.setColor(745597);
					GameCanvas.graphics.fillRect(231, 70, 1, 217);
					GameCanvas.graphics.setColor(4848122);
					GameCanvas.graphics.fillRect(231, 70 + (this.scrollOffset * 217 / this.listLines.length), 1, 2387 / this.listLines.length);
				}
				GameCanvas.graphics.setColor(this.foreColor);
				drawOutlinedText(GameCanvas.graphics, "排名", 15, 50, 20, this.foreColor, this.shadowColor);
				drawOutlinedText(GameCanvas.graphics, "分数", 105, 50, 24, this.foreColor, this.shadowColor);
				drawOutlinedText(GameCanvas.graphics, "QQ昵称", 135, 50, 20, this.foreColor, this.shadowColor);
				for (int i2 = this.scrollOffset; i2 < this.scrollOffset + 11 && i2 < this.listLines.length; i2++) {
					// Rows read "score|name". The score, taken before the first "|", is
					// right-aligned at x 105, and the rank is the row's list position plus one.
					// Rows with no "|" or a leading "|" are not drawn but still take their 20px.
					int seperator = this.listLines[i2].indexOf("|");
					if (seperator > 0) {
						drawOutlinedText(GameCanvas.graphics, "" + (i2 + 1), 15, currentY, 20, this.foreColor, this.shadowColor);
						drawOutlinedText(GameCanvas.graphics, this.listLines[i2].substring(0, seperator), 105, currentY, 24, this.foreColor, this.shadowColor);
						String qqName = this.listLines[i2].substring(seperator + 1, this.listLines[i2].length());
						// Names wider than 90px are cut to their first four characters followed by
						// "...".
						if (GameCanvas.font.stringWidth(qqName) > 90) {
							qqName = qqName.substring(0, 4) + "...";
						}
						drawOutlinedText(GameCanvas.graphics, qqName, 135, currentY, 20, this.foreColor, this.shadowColor);
					}
					currentY += 20;
				}
				return;
			case 3:
				// The error view shows 13 wrapped lines from y 50. Its 270px track gives a thumb
				// of 3510 / lines (13 * 270 / lines).
				int count = 13;
				int startY = 50;
				switch (GameCanvas.pressedKey) {

					case -2:
					case 56:
						if (this.scrollOffset + count < this.listLines.length) {
							this.scrollOffset = GameCanvas.wrapIncrement(this.scrollOffset, this.listLines.length, false);
						}
						break;
					case -1:
					case 50:
						if (this.scrollOffset > 0) {
							this.scrollOffset = GameCanvas.wrapDecrement(this.scrollOffset, this.listLines.length, false);
						}
						break;
				}
				if (count < this.listLines.length) {
					GameCanvas.graphics.setColor(9546);
					GameCanvas.graphics.drawRect(230, 50, 2, 270);
					GameCanvas.graphics.setColor(745597);
					GameCanvas.graphics.fillRect(231, 50, 1, 270);
					GameCanvas.graphics.setColor(4848122);
					GameCanvas.graphics.fillRect(231, 50 + (this.scrollOffset * 270 / this.listLines.length), 1, 3510 / this.listLines.length);
				}
				GameCanvas.graphics.setColor(this.foreColor);
				for (int i3 = this.scrollOffset; i3 < this.scrollOffset + count && i3 < this.listLines.length; i3++) {
					drawOutlinedText(GameCanvas.graphics, this.listLines[i3], 120, startY, 17, 16777215, 16777215);
					startY += 20;
				}
				return;
			default:
				return;
		}
	}

	/**
	 * 绘制积分上传界面。
	 *
	 * <p>显示当前积分和上传提示，根据上传状态更新显示内容。</p>
	 */
	public final void paintUploadPoints(int state) {
		GameCanvas.fillScreen(0);
		drawOutlinedText(GameCanvas.graphics, "积分上传", 120, 25, 17, this.foreColor, 16711680);
		switch (state) {
			case 0:
				Graphics g = GameCanvas.graphics;
				// The prompt shows a fixed score of 0.
				drawOutlinedText(g, "当前积分：" + 0, 120, 75, 17, this.foreColor, this.shadowColor);
				drawOutlinedText(g, "强烈推荐上传积分，", 120, 105, 17, this.foreColor, this.shadowColor);
				drawOutlinedText(g, "冲击全国玩家排行榜", 120, 135, 17, this.foreColor, this.shadowColor);
				return;
			case 1:
				paintUploading(GameCanvas.graphics);
				return;
			case 2:
				drawOutlinedText(GameCanvas.graphics, this.messageText, 120, 95, 17, this.foreColor, this.shadowColor);
				return;
			case 3:
				// Relies on messageBox, which enterUploadState(3) creates before this state is
				// shown.
				this.messageBox.drawLines(5, 70, 20, false, 8, false, false, 2, null);
				return;
			default:
				return;
		}
	}

	/**
	 * 绘制排行榜标签页。
	 *
	 * <p>显示四个类型的排行榜标签页，根据获取数据的状态显示不同内容。</p>
	 */
	public final void paintTabs(int listState) {
		GameCanvas.fillScreen(0);
		Graphics g = GameCanvas.graphics;
		// Four tab labels, centred at x 48, 96, 144 and 192. The current tab uses a different
		// colour.
		for (int i = 0; i < 4; i++) {
			if (this.tabIndex - 1 == i) {
				g.setColor(16711680);
			} else {
				g.setColor(16777215);
			}
			g.drawString(this.tabNames[i], 48 * (i + 1), 10, 17);
		}
		switch (listState) {
			case 0:
				drawOutlinedText(GameCanvas.graphics, "数据获取中", 120, 160, 17, this.foreColor, this.shadowColor);
				return;
			case 1:
				Graphics g2 = GameCanvas.graphics;
				if (this.playerList.getCount() == 0) {
					drawOutlinedText(GameCanvas.graphics, "暂无数据", 120, 160, 17, this.foreColor, this.shadowColor);
					return;
				}
				g2.setColor(13408563);
				// The highlight band is three font lines tall and placed by the selected row's
				// distance from the first visible row.
				g2.fillRect(11, this.listTop + (GameCanvas.fontHeight * (this.playerList.getSelected() - this.playerList.getFirstVisible())), 218, GameCanvas.fontHeight * 3);
				this.listTick++;
				// Wraps the counter before it reaches Integer.MAX_VALUE, so it never overflows.
				if (this.listTick == 2147483646) {
					this.listTick = 0;
					return;
				}
				return;
			case 2:
				drawOutlinedText(GameCanvas.graphics, "获取数据异常！", 120, 160, 17, this.foreColor, this.shadowColor);
				return;
			default:
				return;
		}
	}

	/**
	 * 绘制挑战界面。
	 *
	 * <p>显示当前用户和对手信息，根据挑战结果更新界面。</p>
	 */
	public final void paintChallenge(int state) {
		GameCanvas.fillScreen(0);
		switch (state) {
			case 0:
				Graphics g = GameCanvas.graphics;
				drawOutlinedText(g, "正在连接服务器", 120, 160, 17, this.foreColor, this.shadowColor);
				return;
			case 1:
				g = GameCanvas.graphics;
				// Opponent block on top (name left, score right) and user block below (mirrored).
				// Names wider than nameMaxWidth are cut to their first six characters. The stage
				// comes from byte 0 of each player's data, read through describeField.
				drawOutlinedText(g, "挑战等级：" + this.rankingModel.opponentInfo.level, this.leftMargin, 45, 20, 6750207, 3355392);
				g.setColor(13408563);
				g.fillRect(11, 67, 218, 60);
				String textRankName = this.rankingModel.opponentInfo.name;
				if (GameCanvas.font.stringWidth(textRankName) > this.nameMaxWidth) {
					textRankName = this.rankingModel.opponentInfo.name.substring(0, 6);
				}
				drawOutlinedText(GameCanvas.graphics, textRankName, this.leftMargin + 30, 68, 20, this.foreColor, this.shadowColor);
				drawOutlinedText(GameCanvas.graphics, this.rankingModel.opponentInfo.score + "分", 240 - this.leftMargin, 68, 24, this.foreColor, this.shadowColor);
				drawOutlinedText(GameCanvas.graphics, "挑战关卡：" + describeField(this.rankingModel.opponentInfo.data, 0), this.leftMargin + 40, 108, 20, this.foreColor, this.shadowColor);
				drawOutlinedText(g, "挑战等级：" + this.rankingModel.userInfo.level, 240 - this.leftMargin, 107, 24, 6750207, 3355392);
				g.setColor(13408563);
				g.fillRect(11, 127, 218, 60);
				textRankName = this.rankingModel.userInfo.name;
				if (GameCanvas.font.stringWidth(textRankName) > this.nameMaxWidth) {
					textRankName = this.rankingModel.userInfo.name.substring(0, 6);
				}
				drawOutlinedText(GameCanvas.graphics, textRankName, (240 - this.leftMargin) - 30, 128, 24, this.foreColor, this.shadowColor);
				drawOutlinedText(GameCanvas.graphics, this.rankingModel.userInfo.score + "分", this.leftMargin, 128, 20, this.foreColor, this.shadowColor);
				System.out.println("this.getDataValue(qqnet.userInfo.dataKey, Data_Blade)======================= " + describeField(this.rankingModel.userInfo.data, 1));
				String strWeapon = "使用武器：" + describeField(this.rankingModel.userInfo.data, 1);
				drawOutlinedText(GameCanvas.graphics, "挑战关卡：" + describeField(this.rankingModel.userInfo.data, 0), (240 - this.leftMargin) - 40, 168, 24, this.foreColor, this.shadowColor);
				return;
			case 2:
				drawOutlinedText(GameCanvas.graphics, "挑战异常！", 120, 160, 17, this.foreColor, this.shadowColor);
				return;
			case 3:
				// Needs opponentInfo, which startGiveUp and onResult case 8 set from the session.
				drawOutlinedText(GameCanvas.graphics, "正在挑战其他选手，无法继续" + this.rankingModel.opponentInfo.name, 120, 160, 17, this.foreColor, this.shadowColor);
				return;
			default:
				return;
		}
	}

	/**
	 * 绘制放弃对手界面。
	 *
	 * <p>显示放弃对手的操作结果。</p>
	 */
	public final void paintGiveUp(int state) {
		GameCanvas.fillScreen(0);
		switch (state) {
			case 0:
				Graphics g = GameCanvas.graphics;
				g.setColor(this.foreColor);
				// Each give-up state draws one centred line on a cleared screen.
				drawOutlinedText(g, "正在连接服务器", 120, 160, 17, this.foreColor, this.shadowColor);
				return;
			case 1:
				g = GameCanvas.graphics;
				g.setColor(this.foreColor);
				drawOutlinedText(g, "成功放弃对手", 120, 160, 17, this.foreColor, this.shadowColor);
				return;
			case 2:
				drawOutlinedText(GameCanvas.graphics, "放弃对手失败", 120, 160, 17, this.foreColor, this.shadowColor);
				return;
			default:
				return;
		}
	}

	/**
	 * 绘制更多游戏入口（首次调用时加载所需图片）。
	 *
	 * <p>使用动画帧动画图片指示用户有更多的游戏。</p>
	 */
	public final void paintMoreGames(Graphics g) {
		// Loads only slots 3, 4 and 6 the first time, keyed on images[4], so this entry point
		// works without the full carousel set.
		if (this.images[4] == null) {
			try {
				this.images[3] = Image.createImage("/moregame/3.png");
				this.images[4] = Image.createImage("/moregame/4.png");
				this.images[6] = Image.createImage("/moregame/6.png");
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("加载更多游戏图片异常");
			}
		}
		// Shares animFrame with the carousel. Every two frames it switches between the halves of
		// images[3] and moves images[4] and images[6] by 2px.
		this.animFrame++;
		this.animFrame &= 3;
		g.drawRegion(this.images[3], 0, this.animFrame < 2 ? 0 : this.images[3].getHeight() / 2, this.images[3].getWidth(), this.images[3].getHeight() / 2, 0, 240, 320, 40);
		g.drawImage(this.images[4], 230, 316 + (this.animFrame < 2 ? 0 : 2), 40);
		g.drawImage(this.images[6], 145 + (this.animFrame < 2 ? 0 : 2), 314, 36);
	}

}
