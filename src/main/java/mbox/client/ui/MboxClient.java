/*
 * Holds the client's shared runtime context: display, MIDlet, screen size, soft-key codes, ids,
 * and a settings table of string pairs read from record 1 of a record store. The settings field
 * initializer runs before the constructor body. So loadSettings has already run, and may have
 * changed MailEngine.serverAddress, before the constructor builds the user agent, the size keys
 * and the ChatScreen. Most request methods reset the canvas engine and then forward the call to
 * it. The connect methods and handleCommand first bring the canvas forward with showCanvas, which
 * starts its thread. Commands 17 and 18 are checked against settings by resolveAction and may be
 * answered through the notifier without showing the canvas.
 */
package mbox.client.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import mbox.client.ui.model.FolderStore;
import mbox.client.ui.model.MailNotifier;
import mbox.client.ui.model.MailboxStore;
import mbox.client.ui.model.MenuCommand;
import mbox.client.ui.model.MessageItem;

public final class MboxClient
{
  /**
   * Static, so every instance shares one store, opened lazily by openStore.
   */
  private static RecordStore store = null;
  public int height;
  public int width;
  public final int leftKey;
  public final int rightKey;
  public int channelId;
  public int gameId;
  public int level;
  public String title;
  public Hashtable settings = loadSettings();
  
  public Display display;
  public Displayable currentScreen;
  public MIDlet midlet;
  /**
   * Set to true whenever showCanvas brings the canvas to the front.
   */
  public static boolean busy = false;
  public boolean dirty;
  private String userAgent;
  private String screenSizeKey;
  
  private MainCanvas canvas;
  private MailNotifier eventSink;
  private String largeFontInfo;
  private String mediumFontInfo;
  private String smallFontInfo;
  /**
   * Last command that handleCommand passed on to the canvas.
   */
  public int pendingAction;

  public MboxClient(MIDlet paramMIDlet, Display paramDisplay, Displayable paramDisplayable, MailNotifier paramMailNotifier, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, String paramString, boolean paramBoolean) {
        super();
        if (settings == null) {
            settings = new Hashtable();
        }
        // Keeps the text before the first '/', so "Model/1.0" becomes "Model"; with no slash, or a
        // slash at index 0, the whole string is kept.
        String str = System.getProperty("microedition.platform");
        int i = str.indexOf('/');
        if (i > 0) {
            str = str.substring(0, i);
        }
        userAgent = new StringBuffer("SN2010-").append(str).append("/").append(4).toString();
        display = paramDisplay;
        currentScreen = paramDisplayable;
        midlet = paramMIDlet;
        width = paramInt1;
        height = paramInt2;
        leftKey = paramInt3;
        rightKey = paramInt4;
        gameId = paramInt5;
        channelId = paramInt6;
        level = paramInt7;
        title = paramString;
        // Width and height joined by "X", e.g. 240 and 320 give "240X320".
        screenSizeKey = new StringBuffer(String.valueOf(width)).append("X").append(height).toString();
        // Each size key is the width of one wide CJK glyph and the font height, e.g. a glyph 16
        // wide in an 18-high font gives "16X18".
        String str2 = "\u56FD";
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        largeFontInfo = new StringBuffer(String.valueOf(font.stringWidth(str2))).append("X").append(font.getHeight()).toString();
        Font font2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        mediumFontInfo = new StringBuffer(String.valueOf(font2.stringWidth(str2))).append("X").append(font2.getHeight()).toString();
        Font font3 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallFontInfo = new StringBuffer(String.valueOf(font3.stringWidth(str2))).append("X").append(font3.getHeight()).toString();
        eventSink = paramMailNotifier;
        canvas = null;
        // The canvas is always a ChatScreen, which is why several methods cast it back.
        canvas = new ChatScreen(this);
        canvas.setEventSink(eventSink);
    }

    public final String getUserAgent() {
        return userAgent;
    }

	/**
	 * Overwrites record 1 with the whole settings blob. Any failure is printed and swallowed, so
	 * the previous record stays in place.
	 */
	public static void saveRecord(byte[] data)
	{
		try
		{
			openStore().setRecord(1, data, 0, data.length);
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
	}

	/**
	 * The first call creates or opens "mboxclient" and caches it. An empty record is added to a
	 * new store so that record 1 exists for getRecord and setRecord.
	 */
	private static RecordStore openStore() throws RecordStoreException
	{
		if (store == null)
		{
			store = RecordStore.openRecordStore("mboxclient", true);
			// settings are kept in record 1
			if (store.getNumRecords() == 0)
			{
				store.addRecord(new byte[0], 0, 0);
			}
		}
		return store;
	}

	/**
	 * The blob holds a short entry count, then for each entry a one-byte key length, the key
	 * bytes, a two-byte value length and the value bytes, each decoded by readUtf. A parse error
	 * stops the loop but keeps the entries already read.
	 */
	private Hashtable loadSettings()
	{
		Hashtable localHashtable = new Hashtable();
		byte[] arrayOfByte;
		if ((arrayOfByte = readRecord()) == null)
		{
			// These defaults apply only when no record or an empty one is stored; a saved record
			// is not merged with them.
			localHashtable.put("_vCInterval", "5");
			localHashtable.put("_vTInterval", "3");
			localHashtable.put("_vertifyValue", "0");
			localHashtable.put("_lastvTime", "0");
			return localHashtable;
		}
		try
		{
			DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
			short count = localDataInputStream.readShort();
			for (int i = 0; i < count; i++)
			{
				byte keyLength = localDataInputStream.readByte();
				String key = readUtf(readBytes(keyLength, localDataInputStream), 0, keyLength);
				short valueLength = localDataInputStream.readShort();
				String value = readUtf(readBytes(valueLength, localDataInputStream), 0, valueLength);
				localHashtable.put(key, value);
			}
		}
		catch (Exception localException)
		{
		}
		// Only a non-empty saved "_server" replaces the engine's server address; the defaults
		// branch returns before this.
		String server = (String)localHashtable.get("_server");
		if ((server != null) && (server.length() > 0)) {
			MailEngine.serverAddress = server;
		}
		return localHashtable;
	}

	/**
	 * Returns null both on a read error and on an empty record, so the caller treats both as
	 * "nothing saved".
	 */
	private static byte[] readRecord()
	{
		byte[] arrayOfByte = null;
		try
		{
			arrayOfByte = openStore().getRecord(1);
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
		if ((arrayOfByte == null) || (arrayOfByte.length == 0)) {
			return null;
		}
		return arrayOfByte;
	}

	/**
	 * Any decoding error yields "". A null byte array from readBytes makes arraycopy throw, which
	 * also yields "".
	 */
	private static String readUtf(byte[] bytes, int offset, int length)
	{
		ByteArrayInputStream localByteArrayInputStream = null;
		DataInputStream localDataInputStream = null;
		String result = "";
		try
		{
			// readUTF expects a two-byte length in front of the data
			byte[] arrayOfByte = new byte[length + 2];
			arrayOfByte[0] = (byte)(length >> 8);
			arrayOfByte[1] = (byte)length;
			System.arraycopy(bytes, 0, arrayOfByte, 2, length);
			localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
			result = (localDataInputStream = new DataInputStream(localByteArrayInputStream)).readUTF();
		}
		catch (IOException localIOException) {}catch (Exception localException) {}finally
		{
			if (localDataInputStream != null) {
				try
				{
					localDataInputStream.close();
				}
				catch (IOException localIOException2) {}
			}
			if (localByteArrayInputStream != null) {
				try
				{
					localByteArrayInputStream.close();
				}
				catch (IOException localIOException3) {}
			}
		}
		return result;
	}

	/**
	 * Returns null when length is zero or negative. If the stream ends early, the array is
	 * returned with zeros in the unread slots.
	 */
	private static byte[] readBytes(int length, DataInputStream in)
	{
		byte[] arrayOfByte = null;
		if ((length > 0) && (in != null)) {
			try
			{
				arrayOfByte = new byte[length];
				for (int i = 0; i < length; i++) {
					arrayOfByte[i] = in.readByte();
				}
			}
			catch (IOException localIOException) {}
		}
		return arrayOfByte;
	}

	/**
	 * For 17 and 18, a -1 from resolveAction means the request is answered at once by posting
	 * event 1 or 2. Event 2 clears the canvas first. Otherwise, and for every other command, the
	 * canvas is shown and pendingAction is stored. Mode 2 sets state 0; any other mode displays
	 * the command and sets state 1.
	 */
	public final void handleCommand(int paramInt1, int command)
	{
		switch (command)
		{
		case 17: 
			if ((command = resolveAction(command)) == -1)
			{
				eventSink.post(1, new MenuCommand(0, 0, null));
				return;
			}
			break;
		case 18: 
			if ((command = resolveAction(command)) == -1)
			{
				canvas.clear();
				eventSink.post(2, new MenuCommand(0, 0, null));
				return;
			}
			break;
		}
		showCanvas();
		pendingAction = command;
		if (paramInt1 == 2)
		{
			canvas.setState(0);
		}
		else
		{
			((ChatScreen)canvas).showCommand(command);
			canvas.setState(1);
		}
	}

	// Returns the action when it still has to be shown, -1 when it can be handled at once.
	private int resolveAction(int command)
	{
		Object localObject4;
		Object localObject3;
		Object localObject2;
		Object localObject1;
		switch (command)
		{
		// Command 17 still needs showing unless both "_uid" and "_sid" are non-empty.
		case 17: 
			localObject1 = (String)settings.get("_uid");
			localObject2 = (String)settings.get("_sid");
			if (((localObject1 == null) || (((String)localObject1).length() == 0)) || ((localObject2 == null) || (((String)localObject2).length() == 0))) {
				return command;
			}
			break;
		case 18: 
			localObject1 = (String)settings.get("_vertifyUser");
			localObject2 = (String)settings.get("_vertifyValue");
			localObject3 = (String)settings.get("_lastvTime");
			localObject4 = (String)settings.get("_vCInterval");
			String str = (String)settings.get("_vTInterval");
			// A missing or zero "_vertifyUser" always sends 18 to the screen. Any non-numeric
			// value used below throws NumberFormatException.
			if ((localObject1 == null) || (Integer.parseInt((String)localObject1) == 0)) {
				return command;
			}
			int i;
			// Once the counter reaches "_vCInterval" (default 5), the command is shown.
			if ((i = Integer.parseInt((String)localObject2)) >= Integer.parseInt((String)localObject4)) {
				return command;
			}
			Calendar localCalendar;
			int days;
			// Today is packed as YYYYMMDD, with the month +1 because Calendar months start at 0.
			// The difference is therefore not a day count: the 28th to the 3rd of the next month
			// gives 75. A negative difference, such as a clock set back, also forces showing.
			if (((days = (localCalendar = Calendar.getInstance()).get(1) * 10000 + (localCalendar.get(2) + 1) * 100 + localCalendar.get(5) - Integer.parseInt((String)localObject3)) >= Integer.parseInt(str)) || (days < 0)) {
				return command;
			}
			// Otherwise the counter grows in memory only; it persists only if saveRecord is called
			// with new data.
			i++;
			settings.put("_vertifyValue", String.valueOf(i));
			break;
		default: 
			return -1;
		}
		return -1;
	}

	/**
	 * Each engine request begins with reset, so a request replaces any request still in progress.
	 */
	public final void postEvent(int code)
	{
		canvas.engine.reset();
		canvas.engine.request(code);
	}

	public final void postEventRange(int listType, int count, int page)
	{
		canvas.engine.reset();
		canvas.engine.request(listType, count, page);
	}

	public final void requestChallenge(int id, int score, String name)
	{
		canvas.engine.reset();
		canvas.engine.challenge(id, score, name);
	}

	public final void requestGiveUp(int id)
	{
		canvas.engine.reset();
		canvas.engine.giveUp(id);
	}

	public final void uploadScore(int score, String data, String extra, String note)
	{
		canvas.engine.reset();
		canvas.engine.upload(score, data, extra, note);
	}

	/**
	 * Shows the canvas, displays a "connecting, please wait" message and sets busy state 1 before
	 * the engine opens the connection.
	 */
	protected final void connectTo(int paramInt1, String paramString1, int paramInt2, int paramInt3, String paramString2, String paramString3, String paramString4)
	{
		showCanvas();
		((ChatScreen)canvas).showMessage("正在连接中...请稍后!");
		canvas.setState(1);
		canvas.engine.open(paramInt1, paramString1, paramInt2, paramInt3, paramString2, paramString3, paramString4);
	}

	protected final void connectWithAuth(String user, String password, int type)
	{
		showCanvas();
		((ChatScreen)canvas).showMessage("正在连接中...请稍后!");
		canvas.setState(1);
		canvas.engine.open(user, password, type);
	}

	public final void connect(String page)
	{
		showCanvas();
		((ChatScreen)canvas).showMessage("正在连接中...请稍后!");
		canvas.setState(1);
		canvas.engine.select(page);
	}

	/**
	 * Does nothing if the canvas is already current. Otherwise it waits for a closed canvas's old
	 * thread to finish, then starts a fresh thread. running is set before start so it is already
	 * true when the thread runs.
	 */
	private void showCanvas()
	{
		if (display.getCurrent() != canvas)
		{
			busy = true;
			if (canvas.closed) {
				canvas.awaitThreadEnd();
			}
			display.setCurrent(canvas);
			canvas.thread = new Thread(canvas);
			canvas.running = true;
			canvas.thread.start();
			canvas.engine.reset();
		}
	}

	/**
	 * Checks only "_uid", while command 17 also needs "_sid".
	 */
	public final boolean isLoggedIn()
	{
		if ((settings.get("_uid") != null) && (settings.get("_uid").toString().length() > 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Puts the canvas into state 2 and always returns 1.
	 */
	public final int requestRefresh()
	{
		canvas.setState(2);
		return 1;
	}

	public final ChatScreen getChatScreen()
	{
		return (ChatScreen)canvas;
	}

	public final MainCanvas getMainCanvas()
	{
		return canvas;
	}

	public final MailboxStore getUserInfo()
	{
		return canvas.engine.mailboxStore();
	}

	public final FolderStore getOpponentInfo()
	{
		return canvas.engine.folders();
	}

	/**
	 * Returns the large-font key.
	 */
	public final String getFontInfo()
	{
		return largeFontInfo;
	}

	public final String getMediumFontInfo()
	{
		return mediumFontInfo;
	}

	public final String getSmallFontInfo()
	{
		return smallFontInfo;
	}

	public final String getScreenSize()
	{
		return screenSizeKey;
	}

	public final MessageItem[] getItems()
	{
		return canvas.engine.items();
	}
}
