package mbox.client.ui.model;

/**
 * {@code FolderStore} — 当前对手的数据。
 */
public final class FolderStore
{
	public int id;
	public int level;
	public String name;
	public int score;
	/** 游戏数据：第 0 字节为关卡，第 1 字节为武器 */
	public String data;
}
