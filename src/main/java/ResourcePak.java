/*
 * Finds one named entry in a pack file on the classpath by reading entries in order and returning
 * the first whose name matches; loadImage decodes those bytes. No index is kept, so every lookup
 * reads the pack up to its entry.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A pack of named resources on the classpath. The pack is a run of entries, each the name as a
 * UTF string (a 2-byte big-endian length, then UTF-8), a 4-byte big-endian size and that many
 * bytes. Every load reads the pack from its start.
 */
public final class ResourcePak {

    private String resource;

    public ResourcePak(String resource) {
        this.resource = resource;
    }

    /**
     * Returns null when the pack or the entry is missing.
     */
    public final byte[] loadBytes(String name) {
        InputStream in = getClass().getResourceAsStream(resource);
        if (in == null)
            return null;
        DataInputStream dis = new DataInputStream(in);
        try {
            while (true) {
                String entry = dis.readUTF();
                // Each entry's data is read in full, even when the name does not match, because
                // that is the only way to reach the next header.
                byte[] data = new byte[dis.readInt()];
                dis.readFully(data);
                if (entry.equals(name))
                    return data;
            }
        } catch (Exception e) {
            // The end of the pack shows up as an exception from readUTF, and that is how a missing
            // name yields null.
            return null;
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null when the entry is missing.
     */
    public final Image loadImage(String name) {
        byte[] data = loadBytes(name);
        if (data == null)
            return null;
        return Image.createImage(data, 0, data.length);
    }
}
