/*
 * Builds the game's three resource packs from text sources and generated placeholder content.
 * resources compiles every file in tools/data, maps with map and all others with script, then
 * appends unit, actor, item and equipment records. pictures draws indexed PNGs through twoTone and
 * png, and music writes short MIDI sequences. Each record is assembled through DataOutputStream,
 * so numbers are big-endian and texts carry writeUTF's 2-byte length. pak concatenates named
 * entries and main writes the three files; the tests call resources, script and pak directly to
 * build a pack of their own.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's data, png.pak, res.pak and midi.pak, into src/main/resources in ResourcePak's
 * format. Scripts (tools/data/*.s) are text, a command a line: its name from COMMANDS and its
 * arguments, "quoted" where a text has spaces, [1,2] for arrays. Maps (tools/data/*.map) are a
 * grid of tile characters, then lines "X script.s" that make every X tile an event.
 * Placeholder art is flat-coloured indexed PNG; music is a few MIDI notes.
 * Run from the project's root: java tools/MakePaks.java
 */
public class MakePaks {

    /** Name, opcode and argument kinds: t text, b byte, i int, B byte array, I int array. */
    static final String[] COMMANDS = {
        "loadMap 1 tt", "addUnit 2 tbbb", "selectUnit 3 b", "setUnitDirection 4 bt", "setTalkScript 5 bt",
        "showDialog 6 bt", "chain 7 t", "setUnitTile 8 bbb", "var 9 t", "if 10 t", "else 11 ", "endif 12 ",
        "set 13 ti", "add 14 ti", "showWaitMessage 15 t", "addEnemy 16 tbb", "showItemChoices 17 B",
        "showEquipChoices 18 B", "showSellMenu 19 ", "setEncounterChance 20 b", "setBackdrop 21 t", "moveHero 22 tb",
        "scrollTiles 23 bb", "refreshCamera 24 ", "panCamera 25 tbb", "setProgress 26 b",
        "restoreState 27 ", "moveUnit 28 btb", "setEquipData 29 t", "setItemData 30 t",
        "removeUnit 31 b", "setUnitActive 32 b", "playMusic 33 t", "stopMusic 34 ", "placeHero 35 bb",
        "startFadeText 36 t", "scrollCredits 37 tb", "showSplash 38 ti", "setIntro 39 tt",
        "setUnitColors 40 bI", "setUnitName 41 bt", "playerFile 42 t", "end 43 ", "rem 44 t",
        "fightEnemy 45 bt", "requireSkills 46 btB", "stepForward 47 ", "setEnemyColors 48 bI",
        "gainCopper 49 i", "gainItem 50 b", "gainEquip 51 b",
    };

    /** Map characters: first-layer tile, second-layer tile (-1 none, else blocking). */
    static final String TILES = ".0-,1-#02~03G4-C5-H06";

    public static void main(String[] args) throws Exception {
        // Paths are relative to the working directory, hence running from the project root. mkdirs
        // does nothing when the folder exists.
        File out = new File("src/main/resources");
        out.mkdirs();
        writePak(new File(out, "res.pak"), resources(new File("tools/data")));
        writePak(new File(out, "png.pak"), pictures());
        Map<String, byte[]> midi = new LinkedHashMap<>();
        midi.put("title.mid", music(60, 64, 67, 72));
        midi.put("town.mid", music(62, 65, 69, 65));
        midi.put("field.mid", music(57, 60, 64, 60));
        writePak(new File(out, "midi.pak"), midi);
    }

    static Map<String, byte[]> resources(File dir) throws IOException {
        Map<String, byte[]> res = new LinkedHashMap<>();
        File[] files = dir.listFiles();
        // Sorting gives a fixed entry order, since listFiles promises none. Names ending .map are
        // compiled as maps and every other file as a script, so a stray file throws IOException
        // unless it is valid script.
        Arrays.sort(files);
        for (File f : files) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            res.put(f.getName(), f.getName().endsWith(".map") ? map(text) : script(text));
        }
        // Generated entries follow the data files. One sharing a data file's name would replace
        // its bytes but keep that position.
        res.put("hero.unit", unit("少侠", "hero_walk.png"));
        res.put("shop.unit", unit("掌柜", "shop_walk.png"));
        res.put("master.unit", unit("师父", "master_walk.png"));
        res.put("villager.unit", unit("村民", "villager_walk.png"));
        res.put("guard.unit", unit("守卫", "guard_walk.png"));
        // attack, defence, exp, copper, hp, wisdom, mp; enemies' are per level
        res.put("hero.act", actor("hero.png", 10, 5, 0, 200, 100, 60, 50));
        res.put("slime.act", actor("slime.png", 4, 2, 0, 15, 40, 10, 0));
        res.put("wolf.act", actor("wolf.png", 4, 3, 0, 20, 40, 15, 0));
        res.put("guard.act", actor("guard.png", 8, 5, 0, 30, 100, 30, 0));
        // id, name, hp, mp, price
        res.put("item.dat", table(new Object[][] {
            {1, "金创药", 50, 0, 20}, {2, "大还丹", 100, 50, 60}, {3, "回气丹", 0, 40, 30}}, false));
        // id, name, attack, defence, price, slot (1 weapon, 2 armour)
        res.put("equip.dat", table(new Object[][] {
            {1, "木剑", 5, 0, 50, 1}, {2, "铁剑", 12, 0, 150, 1}, {3, "布衣", 0, 4, 40, 2}, {4, "铁甲", 0, 10, 200, 2}}, true));
        return res;
    }

    static Map<String, byte[]> pictures() throws IOException {
        Map<String, byte[]> png = new LinkedHashMap<>();
        int[] tiles = {0x40a040, 0xc0a060, 0x808080, 0x3060c0, 0x804020, 0xe0c000, 0xa03030};
        // Seven 16 x 16 tiles side by side make 112 x 16 pixels. Pixel i takes palette index i %
        // 112 / 16, its tile number. For example, pixel 20 lies in tile 1 and takes 0xc0a060.
        byte[] tileSheet = new byte[7 * 16 * 16];
        for (int i = 0; i < tileSheet.length; i++)
            tileSheet[i] = (byte) (i % (7 * 16) / 16);
        png.put("tiles.png", png(7 * 16, 16, tiles, tileSheet));
        png.put("hero_walk.png", walk(0x2040c0));
        png.put("shop_walk.png", walk(0xc08000));
        png.put("master_walk.png", walk(0xf0f0f0));
        png.put("villager_walk.png", walk(0x40c0c0));
        png.put("guard_walk.png", walk(0x600060));
        // Arguments are width, height, frame-row height, top rows and the two colours. hero.png is
        // 64 x 48 with its first 16 rows in 0xf0c090.
        png.put("hero.png", twoTone(64, 48, 48, 16, 0xf0c090, 0x2040c0));
        png.put("slime.png", twoTone(48, 32, 32, 8, 0x80ff80, 0x20a020));
        png.put("wolf.png", twoTone(64, 40, 40, 10, 0xc0c0c0, 0x605040));
        png.put("guard.png", twoTone(64, 48, 48, 16, 0xf0c090, 0x600060));
        png.put("splash.png", twoTone(120, 60, 60, 30, 0xffffff, 0xc02020));
        png.put("title.png", twoTone(40, 150, 150, 40, 0xffe080, 0xc02020));
        png.put("titlebg.png", twoTone(176, 220, 220, 150, 0x203060, 0x406030));
        int[] effects = {0xffff00, 0x00ffff, 0xff8000, 0xff00ff, 0xffffff};
        for (int i = 0; i < effects.length; i++)
            png.put("skill" + (i + 1) + ".png", twoTone(16, 16, 16, 8, effects[i], 0xff0000));
        return png;
    }

    /** A walk sheet: a row of three 16 x 24 frames a direction, each with a head over its body. */
    static byte[] walk(int color) throws IOException {
        // 48 x 96 holds three 16-wide frames and four 24-high rows. The first 8 rows of each frame
        // row take 0xf0c090.
        return twoTone(48, 96, 24, 8, 0xf0c090, color);
    }

    /** In each row of frames (rowHeight high) the top rows in one colour, the rest in another. */
    static byte[] twoTone(int w, int h, int rowHeight, int top, int topColor, int color) throws IOException {
        byte[] pixels = new byte[w * h];
        for (int i = 0; i < pixels.length; i++)
            if (i / w % rowHeight >= top)
                pixels[i] = 1;
        return png(w, h, new int[] {topColor, color}, pixels);
    }

    /** An 8-bit indexed PNG with its palette in a PLTE chunk. */
    static byte[] png(int w, int h, int[] palette, byte[] pixels) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(header);
        hd.writeInt(w);
        hd.writeInt(h);
        // Bit depth 8 and colour type 3 (palette indexed), then compression, filter and interlace
        // methods 0: deflate, standard filtering, no interlace.
        hd.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            // Each palette int is 0xRRGGBB. The shifts and byte casts keep red, green and blue in
            // turn.
            plte[3 * i] = (byte) (palette[i] >> 16);
            plte[3 * i + 1] = (byte) (palette[i] >> 8);
            plte[3 * i + 2] = (byte) palette[i];
        }
        chunk(out, "PLTE", plte);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Every PNG scanline starts with a filter-type byte; 0 stores the row unfiltered.
            raw.write(0);
            raw.write(pixels, y * w, w);
        }
        // Deflater's default output is a zlib stream, the form IDAT data takes.
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // deflate returns how many bytes it put into buffer. The loop drains the compressor until
        // all input passed before finish is written.
        while (!deflater.finished())
            idat.write(buffer, 0, deflater.deflate(buffer));
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        // The CRC covers type and data but not the length, as PNG requires. The int cast keeps all
        // 32 bits.
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** A looping track of a few quarter notes. */
    static byte[] music(int... notes) throws Exception {
        // 4 ticks per quarter note. Note i starts at tick 4i and stops at 4i + 3, so each note
        // sounds three ticks and rests one; the third note plays at ticks 8 to 11. All notes use
        // channel 0, velocity 80.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        for (int i = 0; i < notes.length; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 80), i * 4));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // File type 0, a single-track standard MIDI file.
        MidiSystem.write(sequence, 0, out);
        return out.toByteArray();
    }

    /** A length byte, then the name as a UTF string (2-byte length and UTF-8). */
    static void name(DataOutputStream out, String name) throws IOException {
        // The length byte counts writeUTF's 2-byte prefix too. 少侠 is 6 UTF-8 bytes, so the output
        // is 8, then 0x0006 and the 6 bytes. A name must stay within 253 bytes to fit.
        out.writeByte(name.getBytes(StandardCharsets.UTF_8).length + 2);
        out.writeUTF(name);
    }

    /** 16 x 24 pixels, three columns a direction, walked as columns 1 0 2 0. */
    static byte[] unit(String name, String sheet) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        name(out, name);
        out.writeByte(sheet.length());
        // writeBytes keeps only each char's low byte, so sheet names must be ASCII.
        out.writeBytes(sheet);
        // 16 and 24 are the frame size and 3 the columns per direction, as in the walk sheets. 1 0
        // 2 0 is the column order walked.
        out.write(new byte[] {16, 24, 3, 4, 1, 0, 2, 0});
        return bytes.toByteArray();
    }

    static byte[] actor(String picture, int... stats) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(picture.length());
        out.writeBytes(picture);
        // No count is written: the stats follow the picture name as 4-byte ints, seven per actor
        // here, and a reader must expect that many.
        for (int stat : stats)
            out.writeInt(stat);
        return bytes.toByteArray();
    }

    /** A count byte, then records: id, name, three ints and, for equipment, the slot byte. */
    static byte[] table(Object[][] records, boolean slot) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(records.length);
        for (Object[] r : records) {
            out.writeByte((Integer) r[0]);
            name(out, (String) r[1]);
            // Items hold hp, mp and price here; equipment holds attack, defence and price. Only
            // equipment adds r[5], its slot, as a byte.
            for (int i = 2; i < 5; i++)
                out.writeInt((Integer) r[i]);
            if (slot)
                out.writeByte((Integer) r[5]);
        }
        return bytes.toByteArray();
    }

    /**
     * Tile width and height, columns, rows, both layers column by column, then the events: a
     * count byte and for each its x, y, and the script's name after a length byte.
     */
    static byte[] map(String text) throws IOException {
        List<String> grid = new ArrayList<>();
        Map<Character, String> events = new LinkedHashMap<>();
        for (String line : text.split("\n")) {
            // A line whose second character is a space, such as "X script.s", maps that character
            // to a script. Any other non-empty line is a grid row. Event characters remain in the
            // grid and take their tiles from TILES like any other.
            if (line.length() > 2 && line.charAt(1) == ' ')
                events.put(line.charAt(0), line.substring(2).trim());
            else if (!line.isEmpty())
                grid.add(line);
        }
        // Width comes from the first row, so every row must be at least that long. cols and rows
        // are each written as one byte.
        int cols = grid.get(0).length(), rows = grid.size();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {16, 16, (byte) cols, (byte) rows});
        // All of layer 1 is written before layer 2, each column by column (x outer, y inner).
        for (int layer = 1; layer <= 2; layer++)
            for (int x = 0; x < cols; x++)
                for (int y = 0; y < rows; y++) {
                    // TILES holds triples: map character, layer-1 tile, layer-2 tile. So indexOf
                    // plus layer picks the tile; '#' gives 0 on layer 1 and 2 on layer 2.
                    char c = TILES.charAt(TILES.indexOf(grid.get(y).charAt(x)) + layer);
                    // '-' becomes -1 (byte 0xFF), meaning no tile; a digit becomes its value.
                    out.writeByte(c == '-' ? -1 : c - '0');
                }
        // Events go to a separate buffer because their count byte comes first and is known only
        // after the scan. They are ordered column by column too.
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        int count = 0;
        for (int x = 0; x < cols; x++)
            for (int y = 0; y < rows; y++) {
                String script = events.get(grid.get(y).charAt(x));
                if (script != null) {
                    // x, y and name length are single bytes, then the name follows as ASCII.
                    table.write(new byte[] {(byte) x, (byte) y, (byte) script.length()});
                    table.write(script.getBytes(StandardCharsets.US_ASCII));
                    count++;
                }
            }
        out.writeByte(count);
        out.write(table.toByteArray());
        return bytes.toByteArray();
    }

    /** Each command: a 2-byte length, then the opcode and its arguments. */
    public static byte[] script(String source) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String line : source.split("\n")) {
            // Lines are trimmed and blank ones skipped, so indentation and empty lines are
            // allowed.
            List<String> words = words(line.trim());
            if (words.isEmpty())
                continue;
            String[] command = command(words.get(0));
            // An entry with no kinds, such as "else 11 ", splits into two parts, because split
            // drops the trailing empty string.
            String kinds = command.length > 2 ? command[2] : "";
            // Nothing from this line is written when the word count differs from the number of
            // kinds.
            if (kinds.length() != words.size() - 1)
                throw new IOException("wrong arguments: " + line);
            // The command is built separately so its size is known for the 2-byte prefix. For
            // example, set n 5 gives opcode 13, writeUTF "n" (3 bytes) and int 5 (4 bytes): 00 08,
            // then those 8 bytes.
            ByteArrayOutputStream cmd = new ByteArrayOutputStream();
            DataOutputStream c = new DataOutputStream(cmd);
            c.writeByte(Integer.parseInt(command[1]));
            for (int i = 0; i < kinds.length(); i++) {
                String word = words.get(i + 1);
                switch (kinds.charAt(i)) {
                    case 't':
                        c.writeUTF(word);
                        break;
                    case 'b':
                        // b and i use parseInt and take decimal only. Array items go through
                        // Integer.decode, which also reads 0x hex, as in setUnitColors.
                        c.writeByte(Integer.parseInt(word));
                        break;
                    case 'i':
                        c.writeInt(Integer.parseInt(word));
                        break;
                    default:
                        // The brackets are stripped and the items split at commas. A count byte
                        // follows, then each item as a byte for B or an int for I.
                        String[] items = word.substring(1, word.length() - 1).split(",");
                        c.writeByte(items.length);
                        for (String item : items) {
                            if (kinds.charAt(i) == 'B')
                                c.writeByte(Integer.decode(item.trim()));
                            else
                                c.writeInt(Integer.decode(item.trim()));
                        }
                }
            }
            // The length prefix lets a reader skip a body it cannot decode, as the unknown-opcode
            // test relies on.
            out.writeShort(cmd.size());
            out.write(cmd.toByteArray());
        }
        return bytes.toByteArray();
    }

    static String[] command(String name) throws IOException {
        // The trailing space makes only whole names match, so set does not find setUnitColors. The
        // first match wins.
        for (String entry : COMMANDS)
            if (entry.startsWith(name + " "))
                return entry.split(" ");
        throw new IOException("unknown command: " + name);
    }

    /** Splits at spaces, keeping "quoted" texts (without their quotes) and [arrays] whole. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        // A quoted text may hold spaces and is kept without its quotes. Brackets get no special
        // case, so an array stays one word only when written without spaces. An empty pair of
        // quotes gives an empty word, which still counts as an argument.
        while (i < line.length()) {
            if (line.charAt(i) == ' ') {
                i++;
            } else if (line.charAt(i) == '"') {
                int end = line.indexOf('"', i + 1);
                words.add(line.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = line.indexOf(' ', i);
                if (end < 0)
                    end = line.length();
                words.add(line.substring(i, end));
                i = end;
            }
        }
        return words;
    }

    public static byte[] pak(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Entries follow the map's iteration order: a writeUTF name, a 4-byte length, then the
        // bytes. No count or index is written, so entries run to the end of the data.
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeInt(e.getValue().length);
            out.write(e.getValue());
        }
        return bytes.toByteArray();
    }

    static void writePak(File file, Map<String, byte[]> entries) throws IOException {
        // Creates or overwrites the file; try-with-resources closes it even when writing fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pak(entries));
        }
    }
}
