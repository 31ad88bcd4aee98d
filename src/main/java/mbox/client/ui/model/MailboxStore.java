package mbox.client.ui.model;

/**
 * {@code MailboxStore} — 登录玩家自己的数据。
 */
public final class MailboxStore
{
	/** 1--正在挑战其他选手 */
	public int state;
	public int level;
	public String name;
	public int score;
	/** 游戏数据：第 0 字节为关卡，第 1 字节为武器 */
	public String data;
}
