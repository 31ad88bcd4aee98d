package game.core;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import mbox.client.ui.MboxClient;
import mbox.client.ui.model.FolderStore;
import mbox.client.ui.model.MailNotifier;
import mbox.client.ui.model.MailboxStore;
import mbox.client.ui.model.MenuCommand;
import mbox.client.ui.model.MessageItem;

/**
 * {@code GameController} — 联网排行（qqnet）：经 QQ 客户端 {@link MboxClient} 发出积分排行、上传、玩家列表、
 * 挑战、放弃对手的请求，游戏每帧 poll() 时取回应答，交给界面 {@link GameView}。
 */
public final class GameController implements MailNotifier {
	/** 积分排行的请求号 */
	private static final int RANKING = 1001;
	/** 0--上传积分  1--其他请求 */
	public static int mode = 0;
	/** QQ 客户端 */
	public MboxClient session;
	/** 登录玩家自己的数据 */
	public MailboxStore userInfo;
	/** 当前对手的数据 */
	public FolderStore opponentInfo;
	/** 玩家列表 */
	public MessageItem[] items;
	private GameView view;
	//等待的结果：2--上传积分 6--积分排行 7--玩家列表 8--挑战 9--放弃对手
	private int status = 0;

	/**
	 * The client is built with this object as its notifier, so every reply from it arrives in
	 * post().
	 */
	public GameController(MIDlet midlet, Display display, Displayable screen, int leftKey, int rightKey, int width, int height, GameView view, int gameId, int channelId, String title) {
		this.view = view;
		this.session = new MboxClient(midlet, display, screen, this, width, height, leftKey, rightKey, gameId, channelId, 0, title, false);
	}

	/**
	 * Set 6 before requestRanking. post() reports replies according to this value, so it must name
	 * the request being waited on.
	 */
	public final void setStatus(int status) {
		this.status = status;
	}

	/**
	 * 发出当前等待的积分排行请求，结果到来前界面显示等待文字。
	 */
	public final void requestRanking() {
		// Status is not changed here. Callers set it to 6 first, or the reply is not reported as a
		// ranking result.
		this.session.postEvent(RANKING);
	}

	/**
	 * 每帧调用：取回到期的应答。
	 */
	public final void poll() {
		this.session.getMainCanvas().engine.poll();
	}

	public final void uploadScore(int score, String data, String extra, String note) {
		// Set before the request goes out, so a reply arriving from then on is reported as kind 2.
		this.status = 2;
		this.session.uploadScore(score, data, extra, note);
	}

	/**
	 * 积分排行界面按确定：到 QQ 社区看排行。
	 */
	public final void handleRankingConfirm() {
		this.session.connect("ranking");
	}

	/**
	 * 上传成功后按确定：到 QQ 社区看积分。
	 */
	public final void handleUploadConfirm() {
		this.session.connect("upload");
	}

	/**
	 * QQ 客户端的应答：登录、验证的结果作为提示；后台请求连不上服务器或服务器应答时，按等待的请求交给界面。
	 */
	public final void post(int what, MenuCommand result) {
		// The reply data must be a String, or this cast throws ClassCastException.
		String text = (String) result.getData();
		switch (what) {
			case 1: //登录、客户端页面
			case 2: //验证
				this.view.onRequestResult(1, result.getCode() != 0, text);
				return;
			case 0: //连不上服务器
				// A connection failure is reported under the waiting request. Status 6 becomes
				// kind 3, the ranking kind in GameView. Any other status passes unchanged, so 0 is
				// sent when nothing waits.
				this.view.onRequestResult(this.status == 6 ? 3 : this.status, true, text);
				return;
		}
		// Only upload and ranking replies become onRequestResult. Codes 7 to 11 reach onResult
		// with the raw code.
		if (this.status == 6 || this.status == 2) {
			this.view.onRequestResult(this.status == 6 ? 3 : 2, result.getCode() != 0, text);
			return;
		}
		this.view.onResult(what, result);
	}
}
