/*
 * Recolours an indexed PNG in memory and then turns it into an Image. create scans the chunks and
 * remembers where the palette is. replaceColor edits palette entries in place, in the byte array
 * the caller passed. build must come last: it recomputes the palette chunk's CRC-32 so the decoder
 * accepts the edited bytes, then decodes them. The CRC table is built on first use and shared by
 * every builder.
 */
import javax.microedition.lcdui.Image;

/**
 * Changes colours of an indexed PNG by rewriting its palette (PLTE chunk), then makes the Image.
 * A chunk is a 4-byte length, a 4-byte type, the data and a CRC-32 of type and data.
 */
public final class ImageBuilder {

    private static int[] crcTable;
    private byte[] png;
    private int palette = -1;

    /**
     * Finds the palette chunk; an image without one is built unchanged.
     */
    public static final ImageBuilder create(byte[] pngBytes) {
        ImageBuilder builder = new ImageBuilder();
        builder.png = pngBytes;
        // Scanning starts past the 8-byte PNG signature. Each step skips the data length plus 12
        // bytes (length, type and CRC) to reach the next chunk header.
        for (int pos = 8; pos + 8 <= pngBytes.length; pos += GameUtil.readIntAt(pngBytes, pos) + 12) {
            if (pngBytes[pos + 4] == 'P' && pngBytes[pos + 5] == 'L' && pngBytes[pos + 6] == 'T' && pngBytes[pos + 7] == 'E') {
                builder.palette = pos;
                break;
            }
        }
        return builder;
    }

    /**
     * Every palette entry equal to the colour from (0xRRGGBB) becomes to.
     */
    public final void replaceColor(int from, int to) {
        if (palette < 0)
            return;
        int end = palette + 8 + GameUtil.readIntAt(png, palette);
        // Entries are 3 bytes each, RGB. The test i + 2 < end stops before any partial entry at
        // the chunk's end.
        for (int i = palette + 8; i + 2 < end; i += 3) {
            int color = ((png[i] & 255) << 16) | ((png[i + 1] & 255) << 8) | (png[i + 2] & 255);
            if (color == (from & 0xFFFFFF)) {
                png[i] = (byte) (to >> 16);
                png[i + 1] = (byte) (to >> 8);
                png[i + 2] = (byte) to;
            }
        }
    }

    /**
     * Rewrites the palette chunk's CRC, then decodes the PNG.
     */
    public final Image build() {
        if (palette >= 0) {
            int length = GameUtil.readIntAt(png, palette);
            // The CRC covers the 4 type bytes and the data, so it starts at palette + 4 and runs
            // for length + 4 bytes.
            int crc = crc(png, palette + 4, length + 4);
            int pos = palette + 8 + length;
            png[pos] = (byte) (crc >> 24);
            png[pos + 1] = (byte) (crc >> 16);
            png[pos + 2] = (byte) (crc >> 8);
            png[pos + 3] = (byte) crc;
        }
        return Image.createImage(png, 0, png.length);
    }

    /**
     * CRC-32 as PNG uses it: polynomial 0xEDB88320, starting from and finished with all ones.
     */
    private static final int crc(byte[] data, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++)
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                crcTable[n] = c;
            }
        }
        int c = -1;
        for (int i = offset; i < offset + length; i++)
            c = crcTable[(c ^ data[i]) & 255] ^ (c >>> 8);
        return ~c;
    }
}
