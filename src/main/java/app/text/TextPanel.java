/*
 * Holds a block of text as an array of lines, wraps it to a pixel width and draws it on
 * GameCanvas.graphics, with either the system font or a bitmap font that the first constructed
 * panel loads from a resource. Text comes in through setText (one line) or loadText (a
 * length-prefixed UTF-8 block). setBounds and the wrap methods join the current lines and split
 * them again by width, and can treat an escape marker followed by a hex or decimal code as a
 * zero-width colour change. drawLines draws the visible lines for one of four scroll modes and
 * adds a scrollbar. It also reads the current key and moves topLine or scrollOffset, so the scroll
 * position only changes as a side effect of drawing. Bounds must be set before drawing, since a
 * height of 0 leaves no visible lines.
 */
package app.text;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import mbox.client.ui.T9TextInput;
import app.font.BitmapFont;
import app.engine.io.StreamUtil;
import app.engine.state.GameState;
import game.Palette;

public final class TextPanel {

    /**
     * Cleared at the end of every drawLines call.
     */
    private static boolean needsRedraw;
    private int lineCount;
    private String[] lines;
    private int width;
    private int height;
    /**
     * Index of the first line shown in scroll modes 2 and 3; in mode 0 it only limits how many
     * lines are drawn.
     */
    private int topLine;
    /**
     * Pixel offset for scroll mode 1; it stays between 0 and a negative minimum that drawLines
     * works out.
     */
    private int scrollOffset;
    private int scrollBarWidth = 10;
    /**
     * Marker that starts a colour code inside a line; null means lines contain no codes and are
     * drawn in one colour.
     */
    private String escape;
    /**
     * True: the code after the marker is 2 decimal digits indexing Palette.COLORS; false: it is 6
     * hex digits of an RGB value.
     */
    private boolean decimalEscape;
    private int currentColor;
    /**
     * The colour in use before the last change; restored when the same colour code appears again.
     */
    private int previousColor;
    private int defaultColor;
    /**
     * Shared by every panel and loaded only once, by the first constructor call.
     */
    public static BitmapFont font;
    private static int barColor = 0xfbf5c3;

    public final void setTopLine(int i) {
        this.topLine = i;
    }

    public TextPanel() {
        // If loading throws, font keeps the partly loaded object and later panels do not try
        // again; the stream is closed either way.
        if (font == null) {
            // Load custom bitmap font
            font = new BitmapFont();
            InputStream in = null;
            try {
                in = getClass().getResourceAsStream("/font_.font");
                font.load(in);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            StreamUtil.close(in);
        }
    }

    /**
     * Draw text with outline
     */
    public static void drawShadowedText(String text, int textColor, int outlineColor, int x, int y, int anchor) {
        // Draws the outline colour one pixel left, right, up and down, then the text over it in
        // its own colour.
        GameCanvas.graphics.setColor(outlineColor);
        GameCanvas.graphics.drawString(text, x - 1, y, anchor);
        GameCanvas.graphics.drawString(text, x + 1, y, anchor);
        GameCanvas.graphics.drawString(text, x, y - 1, anchor);
        GameCanvas.graphics.drawString(text, x, y + 1, anchor);
        GameCanvas.graphics.setColor(textColor);
        GameCanvas.graphics.drawString(text, x, y, anchor);
    }

    /**
     * Same as drawShadowedText but with the bitmap font, and with the four diagonal neighbours
     * added, so the outline covers all eight surrounding pixels.
     */
    public static void drawFontOutlinedText(String text, int textColor, int outlineColor, int x, int y, int anchor) {
        GameCanvas.graphics.setColor(outlineColor);
        font.drawString(GameCanvas.graphics, text, x - 1, y, anchor);
        font.drawString(GameCanvas.graphics, text, x + 1, y, anchor);
        font.drawString(GameCanvas.graphics, text, x, y - 1, anchor);
        font.drawString(GameCanvas.graphics, text, x, y + 1, anchor);
        font.drawString(GameCanvas.graphics, text, x - 1, y - 1, anchor);
        font.drawString(GameCanvas.graphics, text, x + 1, y + 1, anchor);
        font.drawString(GameCanvas.graphics, text, x + 1, y - 1, anchor);
        font.drawString(GameCanvas.graphics, text, x - 1, y + 1, anchor);
        GameCanvas.graphics.setColor(textColor);
        font.drawString(GameCanvas.graphics, text, x, y, anchor);
    }

    /**
     * Set text
     */
    public final void setText(String text) {
        // Stores the text as a single unwrapped line and clears the bounds and scroll state, so
        // setBounds or a wrap call is needed before it is laid out.
        this.lineCount = 1;
        this.lines = new String[this.lineCount];
        this.lines[0] = text;
        this.topLine = 0;
        this.scrollOffset = 0;
        this.width = 0;
        this.height = 0;
    }

    /**
     * Load text from stream
     */
    public final void loadText(DataInputStream dis) {
        try {
            // Stream layout: an unsigned short line count, one unsigned byte length per line, an
            // int byte count, then that many UTF-8 bytes holding all lines end to end.
            this.lineCount = dis.readUnsignedShort();
            System.out.println("lines = " + lineCount);
            int[] strIndex = new int[this.lineCount + 1];
            for (int i = 1; i <= this.lineCount; i++) {
                int len = dis.readUnsignedByte();
                strIndex[i] = strIndex[i - 1] + len;
            }
            int bufLen = dis.readInt();
            byte[] buf = new byte[bufLen];
            dis.readFully(buf, 0, bufLen);
            String fullText = new String(buf, 0, buf.length, "UTF-8");
            lines = new String[this.lineCount];
            for (int i = 0; i < this.lineCount; i++) {
                lines[i] = fullText.substring(strIndex[i], strIndex[i + 1]);
            }
            T9TextInput.logTag("Load", "Text File End, Lines = " + lineCount);
            System.gc();
        } catch (Exception e) {
            T9TextInput.logTag("setText", "setText error!");
            e.printStackTrace();
            // A failed load leaves zero lines to draw, and getLine then returns an empty string
            // for every index.
            this.lineCount = 0;
        }
        this.topLine = 0;
        this.scrollOffset = 0;
        this.width = 0;
        this.height = 0;

    }

    /**
     * Draw text paragraph at a fixed position and layout; the arguments are not used.
     */
    public final void drawText(int x, int y, boolean centered, int mode) {
        // Draws in system font at anchor 20 (top-left in MIDP Graphics), in scroll mode 2, with no
        // context, so the scrollbar and key scrolling both apply.
        drawTextWithContext(5, 10, 20, false, false, 2, null);
    }

    /**
     * Draw text with context-aware processing
     */
    public final void drawTextWithContext(int x, int y, int anchor, boolean alignTop,
        boolean useColor, int scrollMode, GameState context) {
        // System font with 5 pixels between lines.
        int spacing = 5;
        drawLines(x, y, anchor, false, spacing, alignTop, useColor, scrollMode, context);
    }

    /**
     * Draw text within bounds
     */
    public final void drawLines(int x, int y, int anchor, boolean bitmapFont, int lineSpacing, boolean alignTop,
        boolean useColor, int scrollMode, GameState context) {
        // The line pitch is the font height plus lineSpacing; with height 100 and a pitch of 23, 4
        // lines fit and 8 pixels are left over, which offsetY splits to 4 above and below unless
        // alignTop is set.
        int lineHeight = getLineHeightWithPadding(bitmapFont, lineSpacing);
        int visibleLines = this.height / lineHeight;
        int offsetY = 0;

        if (!alignTop) {
            offsetY = (this.height - visibleLines * lineHeight) >> 1;
        }

        int alignOffset;
        if (scrollMode == 1) {
            // Mode 1 scrolls by pixels, so partly visible lines are clipped to the text box less
            // the top and bottom margins; the full-screen clip is restored after the loop.
            GameCanvas.graphics.setClip(0, y + offsetY, 240, this.height - (offsetY << 1));
        }

        // Each draw starts from the default colour, so colour changes never carry over from the
        // last frame.
        this.currentColor = this.defaultColor;
        GameCanvas.graphics.setColor(this.currentColor);

        for (int lineIndex = 0; lineIndex < this.lineCount; lineIndex++) {
            int lineWidth = stringWidthOf(this.lines[lineIndex], bitmapFont);
            alignOffset = 0;

            // Every string is drawn with anchor 20 (top-left), so centring (17, top plus
            // horizontal centre) and right alignment (24, top plus right) are done by shifting x
            // by half or all of the line width measured here.
            if (anchor == 17) {
                alignOffset = -(lineWidth >> 1);
            } else if (anchor == 24) {
                alignOffset = -lineWidth;
            }

            // Splits the line at each escape and draws the pieces one after another on the same
            // row, changing colour between pieces; which lines are drawn in each mode is the same
            // as for plain text below.
            if (this.escape != null) {
                // Process colored text with escape sequences
                int lineLength = this.lines[lineIndex].length();
                int escapeLen = getEscapeLength();
                int segmentStart = 0;
                int segmentEnd = 0;

                while (segmentEnd < lineLength) {
                    segmentEnd = this.lines[lineIndex].indexOf(this.escape, segmentStart);
                    if (segmentEnd == -1) {
                        segmentEnd = lineLength;
                    }

                    int drawY = y + offsetY + lineHeight * lineIndex;

                    if (scrollMode == 0) {
                        if (lineIndex < this.topLine + visibleLines) {
                            drawStringEx(this.lines[lineIndex].substring(segmentStart, segmentEnd),
                                x + alignOffset, y + offsetY + lineHeight * lineIndex, 20, bitmapFont);
                        }
                    } else if (scrollMode == 1) {
                        int scrolledY = drawY + this.scrollOffset;
                        if (scrolledY < y + this.height - offsetY && this.scrollOffset + lineHeight * lineIndex
                            + lineHeight - lineSpacing > 0) {
                            drawY = y + offsetY + this.scrollOffset + lineHeight * lineIndex;
                            drawStringEx(this.lines[lineIndex].substring(segmentStart, segmentEnd),
                                x + alignOffset, drawY, 20, bitmapFont);
                        }
                    } else if (scrollMode == 2 && lineIndex >= this.topLine
                        && lineIndex < this.topLine + visibleLines) {
                        // Modes 2 and 3 draw the same way: line topLine lands on the first row and
                        // only visibleLines lines are drawn.
                        drawY = y + offsetY - lineHeight * this.topLine + lineHeight * lineIndex;
                        drawStringEx(this.lines[lineIndex].substring(segmentStart, segmentEnd),
                            x + alignOffset, drawY, 20, bitmapFont);
                    } else if (scrollMode == 3 && lineIndex >= this.topLine
                        && lineIndex < this.topLine + visibleLines) {
                        drawY = y + offsetY - lineHeight * this.topLine + lineHeight * lineIndex;
                        drawStringEx(this.lines[lineIndex].substring(segmentStart, segmentEnd),
                            x + alignOffset, drawY, 20, bitmapFont);
                    }

                    if (segmentEnd < lineLength) {
                        // The next piece starts after the width of the one just drawn and after
                        // the whole escape, marker and digits together.
                        alignOffset += stringWidthOf(
                            this.lines[lineIndex].substring(segmentStart, segmentEnd), bitmapFont);
                        segmentStart = segmentEnd + escapeLen;

                        if (useColor) {
                            // Takes the digits after the marker: with marker "^" in hex mode,
                            // "^FF0000" yields 0xFF0000; in decimal mode "^03" picks
                            // Palette.COLORS[3], and an index out of range keeps the current
                            // colour.
                            String colorCode = this.lines[lineIndex].substring(segmentEnd,
                                segmentStart).substring(this.escape.length());
                            int newColor = this.currentColor;

                            if (!decimalEscape) {
                                newColor = Integer.parseInt(colorCode, 16);
                            } else {
                                int colorIndex = Integer.parseInt(colorCode);
                                if (colorIndex >= 0 && colorIndex < Palette.COLORS.length) {
                                    newColor = Palette.COLORS[colorIndex];
                                }
                            }

                            // The same color again ends the colored run
                            if (this.currentColor == newColor) {
                                // Only one earlier colour is kept, so a second nested change
                                // cannot return to the colour before the first.
                                this.currentColor = this.previousColor;
                            } else {
                                this.previousColor = this.currentColor;
                                this.currentColor = newColor;
                            }

                            GameCanvas.graphics.setColor(this.currentColor);
                        }
                    }
                }
            } else {
                // Process plain text
                int startY = 0;
                // Plain lines get a startY relative to y, except mode 1, which first works out an
                // absolute y for the visibility test and then converts it back; any mode above 3
                // draws every line.
                boolean shouldDraw = false;

                if (scrollMode == 0) {
                    if (lineIndex < this.topLine + visibleLines) {
                        startY = offsetY + lineHeight * lineIndex;
                        shouldDraw = true;
                    }
                } else if (scrollMode == 1) {
                    startY = y + offsetY + this.scrollOffset + lineHeight * lineIndex;
                    if (startY < y + this.height - offsetY && this.scrollOffset + lineHeight * lineIndex
                        + lineHeight - lineSpacing > 0) {
                        startY = offsetY + this.scrollOffset + lineHeight * lineIndex;
                        shouldDraw = true;
                    }
                } else if (scrollMode == 2) {
                    if (lineIndex >= this.topLine && lineIndex < this.topLine + visibleLines) {
                        startY = offsetY - lineHeight * this.topLine + lineHeight * lineIndex;
                        shouldDraw = true;
                    }
                } else if (scrollMode == 3) {
                    if (lineIndex >= this.topLine && lineIndex < this.topLine + visibleLines) {
                        startY = offsetY - lineHeight * this.topLine + lineHeight * lineIndex;
                        shouldDraw = true;
                    }
                } else {
                    startY = offsetY + lineHeight * lineIndex;
                    shouldDraw = true;
                }

                if (shouldDraw) {
                    drawStringEx(this.lines[lineIndex], x + alignOffset, y + startY, 20, bitmapFont);
                }
            }
        }

        if (scrollMode == 1) {
            GameCanvas.graphics.setClip(0, 0, 240, 320);
        }

        // Draw scrollbar and handle scrolling if needed
        if (this.lineCount > visibleLines && scrollMode != 0) {
            if (context == null && scrollMode == 1) {
                alignOffset = 0;

                if (anchor == 17) {
                    alignOffset = -(this.width >> 1);
                } else if (anchor == 24) {
                    alignOffset = -this.width;
                }

                // Mode 1 works in pixels: the thumb position is the scrolled distance, the visible
                // part is the inner box height, and the total is the full text height without the
                // last line's spacing.
                drawScrollBar(x + alignOffset + this.width,
                    y + offsetY,
                    scrollBarWidth,
                    this.height - (offsetY << 1),
                    Math.abs(this.scrollOffset),
                    this.height - (offsetY << 1),
                    this.lineCount * lineHeight - lineSpacing);
            } else if (context == null && scrollMode == 2) {
                alignOffset = 0;

                if (anchor == 17) {
                    alignOffset = -(this.width >> 1);
                } else if (anchor == 24) {
                    alignOffset = -this.width;
                }

                // Mode 2 works in lines: the thumb shows topLine out of lineCount with
                // visibleLines in view.
                drawScrollBar(x + alignOffset + this.width,
                    y + offsetY,
                    scrollBarWidth,
                    this.height - (offsetY << 1),
                    this.topLine,
                    visibleLines,
                    this.lineCount);
            } else if (context == null && scrollMode == 3) {
                alignOffset = 0;

                if (anchor == 17) {
                    alignOffset = -(this.width >> 1);
                } else if (anchor == 24) {
                    alignOffset = -this.width;
                }

                // Mode 3 rounds the line count up to whole pages: 10 lines with 4 visible gives 3
                // pages, a total of 12.
                int totalLines = this.lineCount / visibleLines + (this.lineCount % visibleLines > 0 ? 1 : 0);
                drawScrollBar(x + alignOffset + this.width,
                    y + offsetY,
                    scrollBarWidth,
                    this.height - (offsetY << 1),
                    this.topLine,
                    visibleLines,
                    totalLines * visibleLines);
            }

            // After more than 5 idle frames the key currently pressed is used; before that, the
            // previous key is used.
            int activeKey = GameCanvas.idleFrames > 5 ? GameCanvas.pressedKey : GameCanvas.previousKey;

            // Down: -2 or '8'; up: -1 or '2'
            switch (activeKey) {
                case -2:
                case 56:
                    if (scrollMode == 1) {
                        // Moves 5 pixels per draw while the key is held, down to a minimum of
                        // inner height minus text height; with inner height 92 and text height 225
                        // that is -133.
                        this.scrollOffset -= 5;
                        if (this.scrollOffset < this.height - (offsetY << 1) - (this.lineCount * lineHeight - lineSpacing)) {
                            this.scrollOffset = this.height - (offsetY << 1) - (this.lineCount * lineHeight - lineSpacing);
                        }
                    } else if (scrollMode == 2) {
                        // Moves one line, and is capped so the last page stays full: with 10 lines
                        // and 4 visible, topLine stops at 6.
                        this.topLine++;
                        if (this.topLine + visibleLines >= this.lineCount) {
                            this.topLine = this.lineCount - visibleLines;
                        }
                    } else if (scrollMode == 3) {
                        // Moves a page at a time and undoes the step if it would go past the last
                        // line: with 10 lines and 4 visible, topLine goes 0, 4, 8 and then stays
                        // at 8.
                        this.topLine += visibleLines;
                        if (this.topLine >= this.lineCount) {
                            this.topLine -= visibleLines;
                        }
                    }
                    break;
                case -1:
                case 50:
                    if (scrollMode == 1) {
                        this.scrollOffset += 5;
                        if (this.scrollOffset > 0) {
                            this.scrollOffset = 0;
                        }
                    } else if (scrollMode == 2) {
                        this.topLine--;
                        if (this.topLine < 0) {
                            this.topLine = 0;
                        }
                    } else if (scrollMode == 3) {
                        this.topLine -= visibleLines;
                        if (this.topLine < 0) {
                            this.topLine = 0;
                        }
                    }
                    break;
            }
        }

        needsRedraw = false;
    }

    private int getEscapeLength() {
        // Marker length plus 2 decimal or 6 hex digits; marker "^" in hex mode gives 7.
        return this.escape.length() + (this.decimalEscape ? 2 : 6);
    }

    /**
     * Set bounds and rewrap the text at line breaks
     */
    public final void layoutParagraph(int width, int height) {
        // Newline-separated text with no colour escapes, so the text is split by splitLines.
        setBounds(width, height, "\n", null, true, true);
    }

    /**
     * Set text bounds and rewrap the text to the width
     */
    public final void setBounds(int width, int height, String separator, String escape,
        boolean decimalEscape, boolean includeNewlines) {
        // The stored width is the width the text wraps to; no room is set aside for the scrollbar,
        // which is drawn just right of it.
        this.width = width;
        this.height = height;
        rewrap(width, separator, escape, decimalEscape, includeNewlines);
    }

    /**
     * Wrap and format text with specified width
     */
    public final void wrapToWidth(int width) {
        setWrappedText(width, "\n");
    }

    /**
     * Set wrapped text with width constraint, joining lines with the separator
     */
    public final void setWrappedText(int width, String separator) {
        rewrap(width, separator, null, true, true);
    }

    private void rewrap(int p_capacity, String p_separator, String p_utfEscape,
        boolean p_decimalEscape, boolean p_includeNewlines) {
        // Puts each current line boundary back as the separator, including boundaries made by an
        // earlier wrap, so those become fixed breaks in the next wrap. lines must already be set
        // by setText or loadText.
        String fullText = "";

        for (int i = 0; i < this.lineCount; i++) {
            fullText = fullText + this.lines[i];
            if (p_includeNewlines && i != this.lineCount - 1) {
                fullText = fullText + p_separator;
            }
        }

        for (int i = 0; i < this.lines.length; i++) {
            this.lines[i] = null;
        }
        this.lines = null;

        this.decimalEscape = p_decimalEscape;
        // The escape is stored before wrapping because wrapLines finds codes through this.escape
        // and getEscapeLength.
        this.escape = p_utfEscape;

        if (p_utfEscape == null) {
            this.lines = splitLines(fullText, p_separator, p_capacity, false);
        } else {
            this.lines = wrapLines(fullText, p_separator, p_capacity, false);
        }

        this.lineCount = this.lines.length;
    }

    private String[] wrapLines(String p_string, String p_separator, int p_lineWidth,
        boolean p_bitmapFont) {
        Vector lineList = new Vector();
        int textLength = p_string.length();
        int separatorLength = p_separator.length();
        int escapeLength = getEscapeLength();
        int lineStart = 0;
        int lineEnd = 0;

        // Empty text still gives one empty line.
        if (textLength == 0) {
            lineList.addElement(p_string);
        }

        // Each pass of the outer loop handles the text up to the next separator, and may add
        // several lines if that text is wider than p_lineWidth.
        while (lineEnd < textLength) {
            lineEnd = p_string.indexOf(p_separator, lineStart);

            if (lineEnd == -1) {
                lineEnd = textLength;
            }

            int nextEscape = p_string.indexOf(this.escape, lineStart);
            if (nextEscape == -1) {
                nextEscape = textLength;
            }

            boolean lineDone = false;

            while (!lineDone) {
                int i = lineStart;
                int j = 0;

                // Adds character widths until the width is reached or the line ends; escape
                // sequences are skipped whole and add no width, so wrapping follows only the
                // visible characters.
                while (true) {
                    if (j < p_lineWidth && i < lineEnd) {
                        // Escape sequences take no width
                        if (i >= nextEscape) {
                            i += escapeLength;
                            nextEscape = p_string.indexOf(this.escape, i);
                            if (nextEscape == -1) {
                                nextEscape = textLength;
                            }
                            continue;
                        }

                        j += charWidth(p_string.charAt(i), p_bitmapFont);
                        i++;
                        continue;
                    }

                    // If the text up to the separator fits, this line finishes it; if the last
                    // character overshot, it is dropped. With width 20 and 6-pixel characters, the
                    // fourth character reaches 24, so the line keeps three (18 pixels). Each
                    // character must be no wider than p_lineWidth, or no character fits and
                    // lineStart cannot move forward.
                    if (i == lineEnd && j <= p_lineWidth) {
                        lineDone = true;
                    } else if (j > p_lineWidth) {
                        i--;
                    }

                    lineList.addElement(p_string.substring(lineStart, i));
                    // The separator after a finished line is skipped so it does not start the next
                    // line.
                    if (lineDone && i < textLength) {
                        i += separatorLength;
                    }

                    lineStart = i;
                    break;
                }
            }
        }

        String[] result = new String[lineList.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lineList.elementAt(i);
        }

        return result;
    }

    public static String[] splitLines(String p_string, String p_separator, int lineWidth,
        boolean p_bitmapFont) {
        Vector lineList = new Vector();
        // A null separator is taken as a newline. The wrapping rules are the same as wrapLines,
        // but with no escape handling.
        if (p_separator == null) {
            p_separator = "\n";
        }

        int textLength = p_string.length();
        int separatorLength = p_separator.length();
        int startPos = 0;
        int lineEnd = 0;

        if (textLength == 0) {
            lineList.addElement(p_string);
        }

        while (lineEnd < textLength) {
            lineEnd = p_string.indexOf(p_separator, startPos);
            if (lineEnd == -1) {
                lineEnd = textLength;
            }

            boolean lineDone = false;

            while (!lineDone) {
                int i = startPos;
                int j = 0;

                while (j < lineWidth && i < lineEnd) {
                    j += charWidth(p_string.charAt(i), p_bitmapFont);
                    i++;
                }

                if (i == lineEnd && j <= lineWidth) {
                    lineDone = true;
                } else if (j > lineWidth) {
                    i--;
                }

                lineList.addElement(p_string.substring(startPos, i));
                if (lineDone && i < textLength) {
                    i += separatorLength;
                }

                startPos = i;
            }
        }

        String[] result = new String[lineList.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lineList.elementAt(i);
        }

        return result;
    }

    /**
     * Draw string at position with anchor
     */
    public static void drawString(String text, int x, int y, int anchor) {
        // Always uses the system font.
        drawStringEx(text, x, y, anchor, false);
    }

    /**
     * Draw string with bitmap font option
     */
    public static void drawStringEx(String text, int x, int y, int anchor, boolean useBitmap) {
        if (useBitmap) {
            font.drawString(GameCanvas.graphics, text, x, y, anchor);
        } else {
            GameCanvas.graphics.drawString(text, x, y, anchor);
        }
    }

    private static void drawScrollBar(int p_x, int p_y, int p_width, int p_height,
        int p_currentPage, int p_visibleItems, int p_totalItems) {
        drawScrollBarColored(p_x, p_y, p_width, p_height, p_currentPage,
            p_visibleItems, p_totalItems, barColor);
    }

    public static void drawScrollBarColored(int p_x, int p_y, int p_width, int p_height,
        int p_currentPage, int p_visibleItems, int p_totalItems, int color) {
        // The end arrows are ceil(width / 2) rows tall (width 10 gives 5, width 11 gives 6), and
        // the box between them leaves a 1-pixel gap at each end.
        int markerSize = p_width / 2 + p_width % 2;
        int scrollBoxHeight = p_height - (markerSize << 1) - 2;
        // The thumb is sized by visible over total, and placed by current position over the
        // positions it can take. With height 100 and width 10, the inner track is 84; 4 of 10
        // lines visible gives a 33-pixel thumb, and topLine 6 puts it at 6 * 51 / 6 = 51, the
        // bottom. p_totalItems must exceed p_visibleItems; drawLines only gets here when lineCount
        // exceeds visibleLines.
        int thumbHeight = p_visibleItems * (scrollBoxHeight - 4) / p_totalItems;
        int scrollBoxOffset = p_currentPage * (scrollBoxHeight - 4 - thumbHeight)
            / (p_totalItems - p_visibleItems);
        GameCanvas.graphics.setColor(color);

        for (int i = 0; i < markerSize; i++) {
            // Each row grows one pixel narrower at each side as it moves away from the box, so the
            // top triangle points up and the bottom one points down.
            GameCanvas.graphics.drawLine(p_x + i, p_y + markerSize - 1 - i,
                p_x + p_width - 1 - i, p_y + markerSize - 1 - i);
            GameCanvas.graphics.drawLine(p_x + i, p_y + p_height - markerSize + i,
                p_x + p_width - 1 - i, p_y + p_height - markerSize + i);
        }

        GameCanvas.graphics.drawRect(p_x, p_y + markerSize + 1, p_width - 1,
            scrollBoxHeight - 1);
        GameCanvas.graphics.fillRect(p_x + 2, p_y + markerSize + 1 + 2 + scrollBoxOffset,
            p_width - 4, thumbHeight);
    }

    /**
     * Get line at index
     */
    public final String getLine(int line) {
        // Any index outside the loaded lines gives an empty string rather than an exception.
        if (line >= 0 && line < this.lineCount) {
            return this.lines[line];
        }
        return "";
    }

    /**
     * Get total line count
     */
    public final int getLineCount() {
        return this.lineCount;
    }

    private static int charWidth(char p_char, boolean p_bitmapFont) {
        // The bitmap font is measured per character; otherwise the canvas font is used.
        return p_bitmapFont ? font.getCharWidth(p_char) : GameCanvas.font.charWidth(p_char);
    }

    public static int stringWidth(String p_string) {
        return stringWidthOf(p_string, false);
    }

    /**
     * Bitmap text width is the sum of its character widths; system font text is measured in one
     * call.
     */
    public static int stringWidthOf(String p_string, boolean p_bitmapFont) {
        if (p_bitmapFont) {
            int stringWidth = 0;

            for (int charIndex = 0; charIndex < p_string.length(); charIndex++) {
                stringWidth += charWidth(p_string.charAt(charIndex), p_bitmapFont);
            }

            return stringWidth;
        } else {
            return GameCanvas.font.stringWidth(p_string);
        }
    }

    /**
     * Get default line height
     */
    public static int getLineHeight(boolean bitmapFont) {
        return getLineHeightWithPadding(bitmapFont, 5);
    }

    /**
     * Get line height with custom padding
     */
    public static int getLineHeightWithPadding(boolean bitmapFont, int padding) {
        // The system font is taken as 18 pixels high.
        return (bitmapFont ? font.getHeight() : 18) + padding;
    }

    /**
     * Set default text color
     */
    public final void setDefaultColor(int color) {
        this.defaultColor = color;
    }

    /**
     * Set scroll bar width
     */
    public final void setScrollBarWidth(int width) {
        this.scrollBarWidth = width;
    }

    /**
     * Get top line index
     */
    public final int getTopLine() {
        return this.topLine;
    }

    /**
     * Get text height
     */
    public final int getHeight() {
        return this.height;
    }

    /**
     * Get text width
     */
    public final int getWidth() {
        return this.width;
    }
}
