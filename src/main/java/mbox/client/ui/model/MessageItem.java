/*
 * Plain holder of a listed player's id, score and name.
 */
package mbox.client.ui.model;

/**
 * {@code MessageItem} — 玩家列表中的一名玩家。
 */
public final class MessageItem
{
	public int id;
	public int score;
	public String name;
}
