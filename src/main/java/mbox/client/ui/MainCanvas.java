package mbox.client.ui;

import javax.microedition.lcdui.Canvas;

import mbox.client.ui.model.MailNotifier;

/**
 * {@code MainCanvas} — QQ 客户端自己的画面：客户端执行命令时盖在游戏之上显示，由自己的线程刷新，
 * 网络引擎 engine 的应答经 eventSink 交给游戏。
 */
public abstract class MainCanvas extends Canvas implements Runnable
{
	public MailEngine engine;
	public Thread thread;
	public boolean running;
	/** 画面已关闭，它的线程可能还没结束 */
	public boolean closed;
	MailNotifier eventSink;
	/** 0--空白 1--显示页面 2--刷新页面 */
	protected int state;

	protected MainCanvas()
	{
		// Full screen, so the page covers the whole game display, soft key areas included.
		setFullScreenMode(true);
		engine = new MailEngine(this);
	}

	public final void setEventSink(MailNotifier sink)
	{
		eventSink = sink;
	}

	public final void setState(int state)
	{
		this.state = state;
		repaint();
	}

	/** 清除当前页面 */
	public abstract void clear();

	/** 等关闭时的线程结束，之后才能开新线程 */
	public final void awaitThreadEnd()
	{
		// Must be cleared before join, or run() never leaves its loop and join waits forever.
		running = false;
		if (thread != null)
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
			}
		}
		// Cleared only after the old thread has ended.
		closed = false;
	}
}
