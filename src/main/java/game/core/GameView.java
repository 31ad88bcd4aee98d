package game.core;

import lib.service.client.result.MenuCommand;

/**
 * {@code GameView} — 联网排行界面：GameController 把每个请求的结果交给它。
 */
public interface GameView {
	/**
	 * 请求结束。
	 *
	 * @param kind    1、6--提示 2--上传积分 3--积分排行 7--玩家列表 8--挑战 9--放弃对手
	 * @param failed  请求失败
	 * @param message 失败原因或应答的文字
	 */
	void onRequestResult(int kind, boolean failed, String message);

	/**
	 * 服务器的应答。
	 *
	 * @param state  7--玩家信息 8--对手数据 9--玩家列表 10--挑战 11--放弃对手
	 * @param result 应答码（0 成功）
	 */
	void onResult(int state, MenuCommand result);
}
