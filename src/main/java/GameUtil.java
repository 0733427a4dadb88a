/*
 * Static helpers shared across the game. They cover input flags kept in public static fields,
 * measuring and wrapping text in the small system font, loading images and raw bytes from three
 * resource archives, and big-endian integer decoding, plus a few drawing, random and string
 * helpers. Every width comes from the one small font, so wrapText, maxWidth and stringWidth agree
 * with what setSmallFont draws.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {

    /**
     * Pressed-key flags shared through static fields; resetFlags sets them back to false.
     */
    public static boolean keyFire;
    public static boolean keyBack;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean[] digitKeys = new boolean[10];
    public static boolean keyMenu;
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * The three archives are created once when the class loads. loadPng and loadPngBytes read
     * png.pak, loadResBytes reads res.pak, where scripts come from, and loadMidiBytes reads
     * midi.pak.
     */
    private static ResourcePak pngPack = new ResourcePak("/png.pak");
    private static ResourcePak resPack = new ResourcePak("/res.pak");
    private static ResourcePak midiPack = new ResourcePak("/midi.pak");

    /**
     * Splits text into lines by summing small-font character widths one at a time. A line stays
     * below width, and the character that reaches it starts the next line; one that is wider than
     * width alone stands on a line of its own. '|' ends a line and is dropped. Empty text gives an
     * empty array.
     */
    public static final String[] wrapText(String text, int width) {
        if (width < 1)
            width = 1;
        String currentLine = "";
        int pos = 0;
        Vector lines = new Vector(1, 1);
        while (pos < text.length()) {
            int currentWidth = 0;
            int i = pos;
            boolean separatorFound = false;
            // Worked case: take width 10 with every character 4 wide. "abcd" gives "ab" and then
            // "cd", because c pushes the sum to 12 and breaks before it is appended, which leaves
            // pos at c.
            while (!separatorFound && i < text.length() && currentWidth < width) {
                int j = i;
                while (j < text.length()) {
                    // '|' forces a line break
                    if (text.charAt(j) == '|') {
                        separatorFound = true;
                        break;
                    }
                    String str = new StringBuffer().append("").append(text.charAt(j)).toString();
                    currentWidth += stringWidth(str);
                    // The j > pos test lets a line's first character through even when it alone
                    // reaches width, so each line takes at least one character and the loop always
                    // moves on.
                    if (currentWidth >= width && j > pos)
                        break;
                    currentLine = new StringBuffer().append(currentLine).append(str).toString();
                    j++;
                }
                if (currentWidth < width) {
                    // Steps past the '|' itself; at the end of the text this puts i one past the
                    // length, which still ends the outer loop, so a trailing '|' adds no empty
                    // line.
                    i = j + 1;
                    continue;
                }
                if (pos == i)
                    i = j;
            }
            pos = i;
            lines.addElement(currentLine);
            currentLine = "";
        }
        String[] result = new String[lines.size()];
        for (int idx = 0; idx < result.length; idx++)
            result[idx] = (String) lines.elementAt(idx);
        return result;
    }

    public static final void setSmallFont(Graphics g) {
        g.setFont(smallFont);
    }

    public static final int stringWidth(String str) {
        return smallFont.stringWidth(str);
    }

    public static final int fontHeight() {
        return smallFont.getHeight() - 1;
    }

    /**
     * keyMenu is not cleared here.
     */
    public static final void resetFlags() {
        keyFire = false;
        keyBack = false;
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        for (int idx = 0; idx < digitKeys.length; idx++)
            digitKeys[idx] = false;
    }

    public static final Image loadPng(String path) {
        return pngPack.loadImage(path);
    }

    public static final byte[] loadPngBytes(String path) {
        return pngPack.loadBytes(path);
    }

    public static final byte[] loadResBytes(String path) {
        return resPack.loadBytes(path);
    }

    public static final byte[] loadMidiBytes(String path) {
        return midiPack.loadBytes(path);
    }

    /**
     * Maps each byte to one char by a plain widening cast, with no character-set decoding; start +
     * length must stay within the array.
     */
    public static final String bytesToString(byte[] bytes, int start, int length) {
        String result = "";
        for (int i = start; i < start + length; i++)
            result = new StringBuffer().append(result).append((char) bytes[i]).toString();
        return result;
    }

    /**
     * A blank, unparseable or null string gives 0, since trimming null throws inside the try and
     * the catch leaves result at 0; " 42 " gives 42.
     */
    public static final int parseInt(String str) {
        int result = 0;
        try {
            if (str.trim().length() <= 0)
                return 0;
            result = Integer.parseInt(str.trim());
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Draws three layers: a filled outer shape, a border one pixel in and a white fill three
     * pixels in. The clip stays set to the panel's rectangle afterwards.
     */
    public static final void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(0x660000);
        g.fillRoundRect(x, y, width, height, 5, 5);
        g.setColor(0xFFCC99);
        g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 5, 5);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(x + 3, y + 3, width - 6, height - 6, 5, 5);
    }

    /**
     * Returns from min up to but not including max, so randomRange(3, 7) gives 3 to 6; a negative
     * min or max is returned as is, and equal bounds give min.
     */
    public static final int randomRange(int min, int max) {
        if (min < 0)
            return min;
        if (max < 0)
            return max;
        if (max == min)
            return min;
        return abs(random.nextInt()) % (max - min) + min;
    }

    public static final int readInt(byte[] bytes) {
        return readIntAt(bytes, 0);
    }

    /**
     * Four bytes, big-endian; a null array or one too short for offset + 4 gives 0. Bytes 00 00 01
     * 02 give 258, and a first byte of 128 or more wraps to a negative int.
     */
    public static final int readIntAt(byte[] bytes, int offset) {
        if (bytes == null || bytes.length < 4 || offset + 4 > bytes.length)
            return 0;
        return (((bytes[offset] & 255) * 16777216) + ((bytes[offset + 1] & 255) * 65536) + ((bytes[offset + 2] & 255) * 256) + (bytes[offset + 3] & 255));
    }

    public static final short readShortAt(byte[] bytes, int offset) {
        if (bytes == null || bytes.length < 2 || offset + 2 > bytes.length)
            return 0;
        return (short) (((bytes[offset] & 255) * 256) + (bytes[offset + 1] & 255));
    }

    public static final String spaces(int count) {
        String result = "";
        if (count <= 0)
            return "";
        for (int i = 0; i < count; i++)
            result = new StringBuffer().append(result).append(" ").toString();
        return result;
    }

    /**
     * Busy-waits on the clock rather than sleeping, so the thread keeps running until millis have
     * passed; zero or less returns at once.
     */
    public static final void sleepMillis(int millis) {
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < millis)
            System.out.print("");
    }

    public static final int maxWidth(String[] strings) {
        int maxWidth = 0;
        if (strings == null)
            return 0;
        for (int idx = 0; idx < strings.length; idx++) {
            int width = stringWidth(strings[idx]);
            if (maxWidth < width)
                maxWidth = width;
        }
        return maxWidth;
    }

    public static final int abs(int value) {
        if (value < 0)
            return -value;
        return value;
    }
}
