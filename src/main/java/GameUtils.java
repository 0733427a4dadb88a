/*
 * Holds static helpers shared across the game: key-state flags, one system font for measuring and
 * drawing text, a random source seeded from the clock, and three resource packs opened once. Text
 * width, wrapping and drawing all use the same font, so wrapped lines fit what applyFont draws.
 * The byte helpers decode big-endian integers and byte-per-character strings from loaded data.
 * resetFlags clears the direction, fire, back and digit flags but leaves keyMenu as it is.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils
{
    
    public static boolean keyFire = false;
    
    public static boolean keyBack = false;
    
    public static boolean keyUp = false;
    
    public static boolean keyDown = false;
    
    public static boolean keyLeft = false;
    
    public static boolean keyRight = false;
    
    /**
     * One flag per digit key, indexed 0 to 9.
     */
    public static boolean digitKeys[] = new boolean[10];
    
    public static boolean keyMenu = false;

    private static Font font;

    private static Random random;

    private static ResourcePak pngPak;

    private static ResourcePak resPak;

    private static ResourcePak midiPak;

    /**
     * Runs once, on first use of the class, so the packs exist before any load call reaches them.
     */
    static
    {
        font =  Font.getFont(Font.FACE_SYSTEM , Font.STYLE_PLAIN , 16);
        random =  new Random(System.currentTimeMillis());
        pngPak =  new ResourcePak("/png.pak");
        resPak =  new ResourcePak("/res.pak");
        midiPak =  new ResourcePak("/midi.pak");
    }
    
    // Splits text into lines narrower than lineWidth, a wider character alone on a line; '|' forces a line break.
    public static final String[] wrapText(String text , int lineWidth)
    {
        if (lineWidth < 1)
            lineWidth = 1;
        int pos = 0;
        Vector vector = new Vector(1 , 1);
        while (pos < text.length()) 
        {
            String line = "";
            int width = 0;
            int end = pos;
            int lineBreak = 0;
            // Each line takes one pass here, since the inner scan stops only at '|', overflow or
            // end of text.
            while (lineBreak == 0 && end < text.length() && width < lineWidth) 
            {
                int j = end;
                while (j < text.length()) 
                {
                    // The '|' is skipped past and never copied, so a leading '|' produces an empty
                    // line.
                    if (text.charAt(j) == '|')
                    {
                        lineBreak = 1;
                        j++;
                        break;
                    }
                    String str = new StringBuffer().append("").append(text.charAt(j)).toString();
                    int charWidth = getStringWidth(str);
                    width += charWidth;
                    // The j > pos test keeps a character wider than lineWidth: with lineWidth 20
                    // and a 30-pixel first character it is appended, giving a one-character line.
                    if (width >= lineWidth && j > pos)
                        break;
                    line = new StringBuffer().append(line).append(str).toString();
                    j++;
                }
                // On overflow the line ends before the character that overflowed: with lineWidth
                // 20 and 8-pixel characters "abcd", width reaches 24 at index 2, so the line is
                // "ab" and the next starts at index 2.
                if (width < lineWidth)
                    end = j;
                else if (pos == end)
                    end = j;
            }
            pos = end;
            vector.addElement(line);
        }
        String[] lines = new String[vector.size()];
        for (int idx = 0; idx < lines.length; idx++)
        {
            lines[idx] = (String)vector.elementAt(idx);
        }
        return lines;
    }
    
    public static final void applyFont(Graphics g)
    {
        g.setFont(font);
    }
    
    public static final int getStringWidth(String s)
    {
        return font.stringWidth(s);
    }
    
    /**
     * Returns one pixel less than the font's reported height.
     */
    public static final int getFontHeight()
    {
        return font.getHeight() - 1;
    }
    
    public static final void resetFlags()
    {
        keyFire = false;
        keyBack = false;
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        
        for(int i = 0; i < digitKeys.length; i ++){
        	digitKeys[i] = false;
        }
    }

    public static final Image loadImage(String name)
    {
        return pngPak.loadImage(name);
    }
    
    public static final byte[] loadPngData(String name)
    {
        return pngPak.loadBytes(name);
    }
    
    public static final byte[] loadResData(String name)
    {
        return resPak.loadBytes(name);
    }
    
    public static final byte[] loadMidiData(String name)
    {
        return midiPak.loadBytes(name);
    }
    
    public static final String bytesToString(byte bytes[] , int offset , int len)
    {
        String s = "";
        for (int i = offset; i < offset + len; i++)
            s = new StringBuffer().append(s).append((char)bytes[i]).toString();
        return s;
    }
    
    public static final int safeParseInt(String s)
    {
        // Blank, unparsable or null input all return 0, the null case through the caught
        // exception.
        try
        {
            if (s.trim().length() <= 0)
                return 0;
            return Integer.parseInt(s.trim());
        }
        catch (Exception exception)
        {
            return 0;
        }
    }
    
    public static final void drawRoundedPanel(Graphics g , int x , int y , int w , int h)
    {
        // Leaves the clip on the panel and the colour white for whatever the caller draws next.
        g.setClip(x, y, w, h);
        g.setColor(0x660000);
        g.fillRoundRect(x, y, w, h, 5, 5);
        g.setColor(0xffcc99);
        g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 5, 5);
        g.setColor(0xffffff);
        g.fillRoundRect(x + 3, y + 3, w - 6, h - 6, 5, 5);
    }
    
    /**
     * A negative min or max is returned unchanged; otherwise the result lies in [min, max), e.g.
     * min 2, max 5 gives a remainder of 0 to 2 plus 2.
     */
    public static final int randomRange(int min , int max)
    {
        if (min < 0)
            return min;
        if (max < 0)
            return max;
        if (max == min)
            return min;
        return abs(random.nextInt()) % (max - min) + min;
    }
    
    public static final int readInt(byte data[])
    {
        return readIntAt(data, 0);
    }
    
    // Big-endian 32-bit value at offset.
    public static final int readIntAt(byte data[] , int offset)
    {
        // Short or missing data returns 0 rather than throwing, which callers cannot tell apart
        // from a stored 0.
        if (data == null || data.length < 4)
            return 0;
        if (offset + 4 > data.length)
            return 0;
        // Bytes 00 01 02 03 give 66051; a first byte of 0x80 or more wraps the product to a
        // negative int.
        return (data[offset] & 255) * 0x1000000 + (data[offset + 1] & 255) * 65536 + (data[offset + 2] & 255) * 256 + (data[offset + 3] & 255);
    }
    
    // Big-endian 16-bit value at offset.
    public static final short readShortAt(byte data[] , int offset)
    {
        if (data == null || data.length < 2)
            return 0;
        if (offset + 2 > data.length)
            return 0;
        // The short cast keeps the sign, so FF FF reads as -1.
        return (short)((data[offset] & 255) * 256 + (data[offset + 1] & 255));
    }

    public static final String spaces(int n)
    {
        if (n <= 0)
            return "";
        String s = "";
        for (int i = 0; i < n; i++)
            s = new StringBuffer().append(s).append(" ").toString();

        return s;
    }

    public static final int maxStringWidth(String strings[])
    {
        int maxWidth = 0;
        // A null or empty array both give 0.
        if (strings == null)
            return 0;
        for (int idx = 0; idx < strings.length; idx++)
        {
            int width = getStringWidth(strings[idx]);
            if (maxWidth < width)
                maxWidth = width;
        }

        return maxWidth;
    }
    
    public static final int abs(int i){
    	return i<0?-i:i;
    }
}
