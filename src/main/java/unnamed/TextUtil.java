/*
 * Reads the game's text files and draws text. A text file is a list of entries; an entry is an
 * unsigned short count followed by that many strings in DataOutputStream.writeUTF form. Text is
 * drawn in one light colour to the graphics set by resetGraphics, with the anchor bits read here
 * (1 centre, 8 right, 2 middle), since MIDP refuses text anchors such as 1, 3 or 5.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil {
    // the graphics the next draws go to
    public static Graphics graphics;

    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static DataInputStream openStream(InputStream in) {
        return new DataInputStream(in);
    }

    /**
     * The strings of entry i joined by line breaks.
     */
    public static String readString(DataInputStream stream, int i) {
        String[] texts = readStrings(stream, i);
        StringBuffer text = new StringBuffer();
        for (int j = 0; j < texts.length; j++) {
            if (j > 0) {
                text.append('\n');
            }
            text.append(texts[j]);
        }
        return text.toString();
    }

    /**
     * The strings of entry i, skipping the entries before it.
     */
    public static String[] readStrings(DataInputStream stream, int i) {
        try {
            for (int j = 0; j < i; j++) {
                int count = stream.readUnsignedShort();
                for (int k = 0; k < count; k++) {
                    stream.skipBytes(stream.readUnsignedShort());
                }
            }
            String[] texts = new String[stream.readUnsignedShort()];
            for (int k = 0; k < texts.length; k++) {
                texts[k] = stream.readUTF();
            }
            return texts;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static void closeStream(DataInputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void resetGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * The next entry of the stream, its strings joined by line breaks.
     */
    public String readEntry(DataInputStream stream) {
        return readString(stream, 0);
    }

    /**
     * Breaks the text at line breaks and wherever the next character would pass width pixels;
     * Latin words move to the next line whole when they can, Chinese breaks at any character.
     */
    public String[] wrap(String text, int width) {
        Vector result = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n'
                    && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != ' ' && text.charAt(end) < 128
                    && lastSpace > start) {
                end = lastSpace;
            } else if (end == start && end < text.length() && text.charAt(end) != '\n') {
                // a single character wider than the line still takes a line of its own
                end++;
            }
            result.addElement(text.substring(start, end));
            start = end;
            if (start < text.length() && (text.charAt(start) == '\n' || text.charAt(start) == ' ')) {
                start++;
            }
        }
        if (result.size() == 0) {
            result.addElement("");
        }
        String[] lines = new String[result.size()];
        result.copyInto(lines);
        return lines;
    }

    public void drawString(String s, int x, int y, int anchor) {
        if ((anchor & 1) != 0) {
            x -= font.stringWidth(s) / 2;
        } else if ((anchor & 8) != 0) {
            x -= font.stringWidth(s);
        }
        if ((anchor & 2) != 0) {
            y -= font.getHeight() / 2;
        }
        graphics.setFont(font);
        graphics.setColor(255, 238, 170);
        graphics.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the lines that fall inside the window from y to y + height, moved by offset pixels;
     * with clip set, the window also clips the drawing, and the clip is given back afterwards.
     */
    public void drawLines(String[] lines, int x, int y, int height, int offset, int anchor, boolean clip) {
        if (lines == null) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (clip) {
            int top = Math.max(clipY, y);
            graphics.setClip(clipX, top, clipWidth, Math.min(clipY + clipHeight, y + height) - top);
        }
        int lineHeight = lineHeight();
        for (int i = 0; i < lines.length; i++) {
            int top = y + offset + i * lineHeight;
            if (top + lineHeight > y && top < y + height) {
                drawString(lines[i], x, top, anchor);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public int lineHeight() {
        return font.getHeight();
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }
}
