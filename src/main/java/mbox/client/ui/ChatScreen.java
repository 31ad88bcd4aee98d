package mbox.client.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * {@code ChatScreen} — QQ 客户端的页面：登录表单（QQ号码、密码，用 T9TextInput 输入）与客户端的提示；
 * 右软键回到游戏。
 */
public final class ChatScreen extends MainCanvas
{
	private MboxClient client;
	private String message;
	private T9TextInput[] fields;
	private int focus;
	private final String[] labels = {"QQ号码：", "密码："};

	public ChatScreen(MboxClient client)
	{
		this.client = client;
	}

	/**
	 * 显示命令的页面：17--登录表单，其他命令向服务器打开它的页面。
	 */
	public final void showCommand(int command)
	{
		if (command == 17)
		{
			// Index 0 is the QQ number and index 1 the password. paint masks index 1, and
			// keyPressed sends them in this order.
			fields = new T9TextInput[] {new T9TextInput(2, 11, client), new T9TextInput(65536, 16, client)};
			focus = 0;
			message = null;
			return;
		}
		// Other commands leave the form and message as they are and open the page by its decimal
		// command number.
		client.connect(String.valueOf(command));
	}

	public final void showMessage(String text)
	{
		message = text;
		fields = null;
		repaint();
	}

	public final void clear()
	{
		message = null;
		fields = null;
	}

	public final void run()
	{
		while (running)
		{
			// The array is read once into a local, so showMessage or clear on another thread
			// cannot null it between the check and the use.
			T9TextInput[] f = fields;
			if (f != null)
			{
				f[focus].tick();
			}
			engine.poll();
			repaint();
			try
			{
				// About 70 ms per pass, plus the time the work takes: at most about 14 refreshes a
				// second.
				Thread.sleep(70);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	protected final void paint(Graphics g)
	{
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		int lineHeight = font.getHeight() + 4;
		g.setFont(font);
		g.setColor(0x1f6fb2);
		g.fillRect(0, 0, client.width, client.height);
		g.setColor(0xffffff);
		g.drawString("QQ社区", client.width / 2, 6, Graphics.TOP | Graphics.HCENTER);
		// State 0 is blank: only the background and title are drawn.
		if (state == 0)
		{
			return;
		}
		T9TextInput[] f = fields;
		if (f != null)
		{
			int y = 40;
			for (int i = 0; i < f.length; i++)
			{
				g.setColor(0xffffff);
				g.drawString(labels[i], 10, y, Graphics.TOP | Graphics.LEFT);
				y += lineHeight;
				g.setColor(i == focus ? 0xffffff : 0xc0c0c0);
				g.fillRect(10, y, client.width - 20, lineHeight);
				String text = f[i].getText();
				if (i == 1)
				{
					// The password is shown as one star per character, so its length stays visible
					// but its text does not.
					StringBuffer stars = new StringBuffer();
					for (int k = 0; k < text.length(); k++)
					{
						stars.append('*');
					}
					text = stars.toString();
				}
				g.setColor(0);
				g.drawString(text, 12, y + 2, Graphics.TOP | Graphics.LEFT);
				if (i == focus)
				{
					// The focused field's input is drawn just after its text, using the width of
					// the shown (masked) string.
					f[i].paint(g, 12 + font.stringWidth(text), y + 2, client.width - 10);
				}
				y += lineHeight + 12;
			}
			// The picker is drawn after both fields, so it lies on top of them.
			f[focus].paintPicker(g);
			g.setColor(0xffffff);
			g.drawString("登录", 3, client.height - 3, Graphics.BOTTOM | Graphics.LEFT);
		}
		else if (message != null)
		{
			g.drawString(message, client.width / 2, client.height / 2, Graphics.BASELINE | Graphics.HCENTER);
		}
		g.setColor(0xffffff);
		g.drawString("返回", client.width - 3, client.height - 3, Graphics.BOTTOM | Graphics.RIGHT);
	}

	protected final void keyPressed(int keyCode)
	{
		T9TextInput[] f = fields;
		// Key -7 always closes the screen. Key -6 closes it only when no form is shown; otherwise
		// it submits the login below.
		if (keyCode == -7 || (f == null && keyCode == -6))
		{
			close();
			return;
		}
		if (f == null)
		{
			return;
		}
		if (keyCode == -6)
		{
			client.connectWithAuth(f[0].getText(), f[1].getText(), client.pendingAction);
			return;
		}
		int action = getGameAction(keyCode);
		// UP and DOWN move the focus only when the field did not use the key. 1 - focus toggles
		// between fields 0 and 1.
		if (!f[focus].handleKey(keyCode, action) && (action == UP || action == DOWN))
		{
			focus = 1 - focus;
		}
		repaint();
	}

	/** 回到游戏的画面 */
	private void close()
	{
		running = false;
		// The thread may still be running. awaitThreadEnd must run before a new thread is started.
		closed = true;
		// A static flag, so this clears it for every client instance.
		MboxClient.busy = false;
		client.display.setCurrent(client.currentScreen);
	}
}
