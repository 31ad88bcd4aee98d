/*
 * Multi-tap keypad text entry. A digit key starts a pending character and repeat presses cycle
 * through that key's row. The pending character is committed when another key is pressed or when
 * tick counts its timer down. In mode 0, '#' cycles digit, lower and upper case, and '*' opens a
 * symbol grid moved with game actions. Mode 2 gives multi-tap only. paintPicker also computes the
 * grid's column count that up and down navigation depend on. Static helpers print level-prefixed
 * log lines to standard output.
 */
package mbox.client.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class T9TextInput
{
  /**
   * Committed text only; the pending character is not part of it until commitPending runs.
   */
  private String input;
  private int mode;
  /**
   * 0 enters digits, 1 lower case and 2 upper case, matching the labels drawn in paint.
   */
  private int caseMode;
  /**
   * Ticks left before the pending character commits; any value above zero means a character is
   * pending.
   */
  private int pendingTimer;
  private int keyGroup;
  private int charIndex;
  private int maxLength;

  private boolean pickerOpen;
  private int pickerIndex;
  /**
   * Set only by paintPicker, so the picker must be painted before up or down moves use it.
   */
  private int pickerRows;
  private int pickerColumns;

  private MboxClient owner;

  public T9TextInput(int constraints, int maxLen, MboxClient client) {
        super();
        input = "";
        pickerOpen = false;
        pickerIndex = 0;
        // each row: key code, its digit, then the characters cycled by repeated presses
        keyTable = new char[][] {
            { '0', '0', '+', '-', '=', '_', '*', '/', '\\', '|', ',', '.', '?', ':', ';', '\'', '"', '<', '>', '[', ']', '{', '}', '`' },
            { '1', '1', 0x20, '#', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')' },
            { '2', '2', 'a', 'b', 'c' }, { '3', '3', 'd', 'e', 'f' }, 
            { '4', '4', 'g', 'h', 'i' }, { '5', '5', 'j', 'k', 'l' }, 
            { '6', '6', 'm', 'n', 'o' }, { '7', '7', 'p', 'q', 'r', 's' }, { '8', '8', 't', 'u', 'v' }, 
            { '9', '9', 'w', 'x', 'y', 'z' } };
        // Symbols laid out row by row in the picker grid; there are 35 of them.
        pickerChars = new char[] { 0x20, '#', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '+', '-', 
            '=', '_', '*', '/', '\\', '|', ',', '.', '?', ':', ';', 39, '"', '<', 
            '>', '[', ']', '{', '}', '`' };
        selectLabel = "选择";
        cancelLabel = "取消";
        maxLength = 12;
        owner = client;
        mode = constraints;
        maxLength = maxLen;
        // Constraint 65536 is treated as mode 0, and mode 0 starts in lower case.
        if (constraints == 65536) {
            mode = 0;
        }
        if (mode == 0)
        {
            caseMode = 1;
        }
    }

  public final String getText() {
        return input;
    }

  public final boolean isPickerOpen()
  {
    return pickerOpen;
  }

  /**
   * Returns true when the key was consumed. Opening the picker with '*' (42) commits any pending
   * character and is refused when the text is full. Closing it with '*' adds nothing.
   */
  public final boolean handleKey(int keyCode, int gameAction) {
        if (mode == 2) {
            if (processKey(keyCode, gameAction)) {
                return true;
            }
        }
        else if (mode == 0) {
            if (keyCode == 42) {
                if (pickerOpen == false) {
                    commitPending();
                    pendingTimer = 0;
                    if (input.length() >= maxLength) {
                        return true;
                    }
                }
                pickerOpen = (pickerOpen ? false : true);
                return true;
            }
            // The game actions are the MIDP codes FIRE 8, RIGHT 5, LEFT 2, DOWN 6 and UP 1. LEFT
            // and RIGHT wrap around the whole list.
            if (pickerOpen) {
                switch (gameAction) {
                    case 8:
                    {
                        String label = selectLabel;
                        if (pickerOpen) {
                            if (label == selectLabel) {
                                pickerOpen = false;
                                input = new StringBuffer(String.valueOf(input)).append(pickerChars[pickerIndex]).toString();
                            }
                            else if (label == cancelLabel) {
                                pickerOpen = false;
                            }
                        }
                        return true;
                    }
                    case 5:
                        pickerIndex++;
                        if (pickerIndex >= pickerChars.length) {
                            pickerIndex = 0;
                        }
                        return true;
                    case 2:
                        pickerIndex--;
                        if (pickerIndex < 0) {
                            pickerIndex = pickerChars.length - 1;
                        }
                        return true;
                    case 6:
                        // Moving down past the end wraps to the same column of the first row. With
                        // 35 symbols and 8 columns, 33 + 8 = 41 becomes 41 % 8 = 1.
                        pickerIndex += pickerColumns;
                        if (pickerIndex >= pickerChars.length) {
                            pickerIndex %= pickerColumns;
                        }
                        return true;
                    case 1:
                        // Moving up from the first row goes to the same column's last filled cell.
                        // With 35 symbols and 8 columns, 35 % 8 = 3, so column 1 goes to 4*8+1 =
                        // 33 and column 5 goes to 3*8+5 = 29.
                        pickerIndex -= pickerColumns;
                        if (pickerIndex < 0) {
                            int column = (pickerIndex + pickerColumns) % pickerColumns;
                            if (column < pickerChars.length % pickerColumns) {
                                pickerIndex = pickerChars.length / pickerColumns * pickerColumns + column;
                            } else {
                                pickerIndex = (pickerChars.length / pickerColumns - 1) * pickerColumns + column;
                            }
                        }
                        return true;
                }
            } else if (processKey(keyCode, gameAction)) {
                return true;
            }
        }
        return false;
    }

    /**
     * '#' (35) cycles case 0, 1, 2, 0. LEFT (except on key 52) and keys -8, -12 and -12345 delete
     * the last committed character but leave a pending one in place.
     */
    private boolean processKey(int keyCode, int paramInt2) {
        if ((keyCode == 35) && (mode == 0)) {
            caseMode += 1;
            if (caseMode > 2) {
                caseMode = 0;
            }
            return true;
        }
        if ((paramInt2 == 2) && (keyCode != 52) || (keyCode == -8) || (keyCode == -12) || (keyCode == -12345)) {
            String text;
            if ((text = input).length() > 0) {
                input = text.substring(0, text.length() - 1);
            }
            return true;
        }
        // The parameter is reused as the row index. Key codes 48 to 57 equal the chars '0' to '9'
        // in column 0, so key 53 selects row 5.
        paramInt2 = -1;
        for (int i = 0; i < keyTable.length; i++) {
            if (keyTable[i][0] == keyCode) {
                paramInt2 = i;
                break;
            }
        }
        if (paramInt2 >= 0) {
            if (input.length() >= maxLength) {
                return true;
            }
            switch (caseMode) {
                case 1:
                case 2:
                    // The same key within the timeout advances cyclically over the row minus its
                    // key column. Row '2' cycles a, b, c, '2', a, because (4+1) % 4 gives index 0,
                    // which is the digit.
                    if (pendingTimer > 0) {
                        if (keyGroup == paramInt2) {
                            charIndex = (charIndex + 1) % (keyTable[keyGroup].length - 1);
                            pendingTimer = 14;
                            break;
                        }
                        // Committing may fill the text, so the length is checked again before
                        // starting a new character.
                        commitPending();
                        pendingTimer = 0;
                        if (input.length() >= maxLength) {
                            return true;
                        }
                    }
                    // A fresh press starts at the row's first letter with 16 ticks; repeats
                    // restart at 14.
                    pendingTimer = 16;
                    keyGroup = paramInt2;
                    charIndex = 1;
                    break;
                // Index 0 maps to the row's digit, which is appended at once without a pending
                // stage.
                case 0:
                    char c;
                    if (((c = keyChar(paramInt2, 0)) >= '0') && (c <= '9')) {
                        input = new StringBuffer(String.valueOf(input)).append(c).toString();
                    }
            }
            return true;
        }
        // An unmapped key commits any pending character and returns false so the caller can handle
        // the key.
        commitPending();
        pendingTimer = 0;
        return false;
    }

  /**
   * Commits when the counter reaches 1, so a new character stays pending for 15 ticks and a
   * repeated one for 13.
   */
  public final void tick() {
        if (pendingTimer > 0) {
            if (--pendingTimer == 1) {
                commitPending();
                pendingTimer = 0;
            }
        }
    }

    /**
     * Does not clear the timer; every caller sets it to 0 right after, or the character would be
     * appended again.
     */
    private void commitPending() {
        if (pendingTimer > 0) {
            input = new StringBuffer(String.valueOf(input)).append(currentChar()).toString();
        }
    }

    /**
     * In upper case, a to z are shifted to A to Z (65 is 'A'); digits and symbols stay as they
     * are.
     */
    private char currentChar() {
        char c = keyChar(keyGroup, charIndex);
        if (caseMode == 2 && c >= 'a' && c <= 'z') {
            c = (char) (c - 'a' + 65);
        }
        return c;
    }

    /**
     * The +1 skips each row's key-code column.
     */
    private char keyChar(int group, int index) {
        return keyTable[group][index + 1];
    }

    /**
     * The caret shows for 1000 ms of every 1500 ms. A pending character is drawn white on a blue
     * (0x0000FF) box with anchor 36 (BOTTOM|LEFT). In mode 0 the case label sits in a box at the
     * right edge, one line lower.
     */
    public final void paint(Graphics graphics, int x, int y, int width) {
        if (System.currentTimeMillis() % 1500L < 1000L) {
            graphics.setColor(0x155183);
            graphics.drawLine(x, y, x, y + graphics.getFont().getHeight() - 3);
        }
        if (pendingTimer > 0) {
            char c = currentChar();
            Font localFont = graphics.getFont();
            int bgWidth = localFont.charWidth(c);
            int bgHeight = localFont.getHeight() + 1;
            graphics.setColor(255);
            graphics.fillRect(x, y, bgWidth, bgHeight);
            graphics.setColor(16777215);
            graphics.drawChar(c, x, y + bgHeight - 2, 36);
        }
        if (mode == 0) {
            String str = "abc";
            if (caseMode == 0) {
                str = "123";
            } else if (caseMode == 1) {
                str = "abc";
            } else if (caseMode == 2) {
                str = "ABC";
            }
            graphics.setColor(16777215);
            int i = graphics.getFont().stringWidth(str);
            x = width - i - 2;
            y = y + graphics.getFont().getHeight() - 1;
            width = i + 4;
            i = graphics.getFont().getHeight() + 2;
            graphics.fillRoundRect(x, y, width, i, 4, 4);
            graphics.setColor(0);
            graphics.drawRoundRect(x, y, width, i, 4, 4);
            graphics.drawString(str, x + 2, y + 1, 20);
        }
    }

    public final void paintPicker(Graphics graphics) {
        if (!this.pickerOpen) {
            return;
        }
        // A cell is the larger of font height and wide-glyph width, plus 2. Width 240 with
        // 18-pixel cells gives 240/18 - 1 = 12 columns and (35+11)/12 = 3 rows, plus a title row
        // above the grid.
        int cellSize = Math.max(graphics.getFont().getHeight() + 2, graphics.getFont().charWidth('国') + 2);
        int screenWidth = owner.width;
        pickerColumns = screenWidth / cellSize - 1;
        pickerRows = (pickerChars.length + pickerColumns - 1) / pickerColumns;
        int pickerHeight = (pickerRows + 1) * cellSize;
        int x = (screenWidth - pickerColumns * cellSize) / 2;
        int y = owner.height - pickerHeight - (cellSize << 1);
        graphics.setColor(0x444444);
        graphics.fillRect(x, y, pickerColumns * cellSize, pickerHeight);
        graphics.setColor(0x888888);
        graphics.drawRect(x, y, pickerColumns * cellSize, pickerHeight);
        graphics.setColor(0xaaaaaa);
        graphics.fillRect(x + pickerIndex % pickerColumns * cellSize, y + cellSize + pickerIndex / pickerColumns * cellSize, cellSize, cellSize);
        if (y < 0) {
            y = 0;
        }
        graphics.setColor(0xffffff);
        graphics.drawString("选择符号：", x + 5, y + 1, 20);
        int gridTop = y + cellSize;
        graphics.setColor(0x888888);
        for (int row = 0; row <= pickerRows; row++) {
            graphics.drawLine(x, gridTop + row * cellSize, x + cellSize * pickerColumns, gridTop + row * cellSize);
        }
        for (int col = 0; col <= pickerColumns; col++) {
            graphics.drawLine(x + col * cellSize, gridTop, x + col * cellSize, gridTop + cellSize * pickerRows);
        }
        // Offset that centres each symbol vertically in its cell.
        int textOffset = (cellSize - graphics.getFont().getHeight() + 1) / 2;
        graphics.setColor(0xFFFFFF);
        for (int row = 0; row < pickerRows; row++) {
            for (int col = 0; col < pickerColumns; col++) {
                if (row * pickerColumns + col < pickerChars.length) {
                    graphics.drawChar(pickerChars[row * pickerColumns + col], x + col * cellSize + cellSize / 2, gridTop + row * cellSize + textOffset, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

    public final int getTimer() {
        return pendingTimer;
    }

  private char[][] keyTable;

  private char[] pickerChars;
  private String selectLabel;
  private String cancelLabel;

  /**
   * Leaves the key and symbol tables null, so the editing methods need the other constructor.
   */
  public T9TextInput() {
  }

  /**
   * Codes 0 to 4 map to prefixes; any other code gives null, which StringBuffer appends as "null".
   */
  public static String levelPrefix(byte level) {
        switch (level) {
            case 0:
                return "[DEBUG] ";
            case 1:
                return "[INFOM] ";
            case 2:
                return "[WARNI] ";
            case 3:
                return "[ERROR] ";
            case 4:
                return "[FATAL] ";
            default:
                return null;
        }
    }

  private static boolean isNonNegative(int value) {
        return value >= 0;
    }

  /**
   * isNonNegative(1) is always true, so every call prints with the INFOM prefix whatever level is
   * passed.
   */
  public static void logInfo(String message, byte level) {
        if (isNonNegative(1)) {
            System.out.println(new StringBuffer().append(levelPrefix((byte)1)).append(message).toString());
        }
    }

  /**
   * Prints the bracketed tag, two tabs and the message.
   */
  public static void logTag(String tag, String message) {
        System.out.println(new StringBuffer().append("[").append(tag).append("]").append('\t').append('\t').append(message).toString());
    }

  /**
   * Always uses the ERROR prefix, whatever level is passed.
   */
  public static void logError(String tag, String message, byte level) {
        if (isNonNegative(3)) {
            System.out.println(new StringBuffer().append(levelPrefix((byte)3)).append("[").append(tag).append("]").append('\t').append('\t').append(message).toString());
        }
    }
}
