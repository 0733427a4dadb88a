/*
 * Lays out string entries in a grid, draws it as a panel with the selection highlighted, and moves
 * the selection according to GameUtil's key latches. Size comes from the widest entry and the font
 * height, and it is recomputed on every call. update runs once a frame. On fire it passes the
 * index to listener.onMenuSelect, so listener must be set before then.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A panel of entries laid out in rows of columns entries. The arrow keys move the selection, left
 * and right within a row and up and down between rows; fire hands the selection to listener.
 */
public final class Menu {

    public int columns = 1;
    public GameScreen listener;
    public int selected;
    private String[] entries;

    public Menu(String[] entries) {
        this.entries = entries;
    }

    private final int cellWidth() {
        return GameUtil.maxWidth(entries) + 8;
    }

    private final int rows() {
        // This is ceiling division: 5 entries in 2 columns give (5 + 1) / 2 = 3 rows.
        return (entries.length + columns - 1) / columns;
    }

    public final int width() {
        return cellWidth() * columns + 8;
    }

    public final int height() {
        return (GameUtil.fontHeight() + 1) * rows() + 8;
    }

    /**
     * The selected entry is drawn on a light bar.
     */
    public final void draw(Graphics g, int x, int y) {
        GameUtil.drawPanel(g, x, y, width(), height());
        int cellWidth = cellWidth();
        for (int i = 0; i < entries.length; i++) {
            int cellX = x + 4 + (i % columns) * cellWidth;
            int cellY = y + 4 + (i / columns) * (GameUtil.fontHeight() + 1);
            if (i == selected) {
                g.setColor(0xFFCC99);
                g.fillRect(cellX, cellY, cellWidth, GameUtil.fontHeight() + 1);
            }
            g.setColor(0x608060);
            g.drawString(entries[i], cellX + 4, cellY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Once it has acted on a key, the key latches are cleared, so a press acts once.
     */
    public final void update() {
        // Only one key acts per call, checked in the order left, right, up, down, fire. Right also
        // stops at the last entry: with 5 entries in 2 columns, index 4 cannot move right.
        if (GameUtil.keyLeft && selected % columns > 0)
            selected--;
        else if (GameUtil.keyRight && selected % columns < columns - 1 && selected + 1 < entries.length)
            selected++;
        else if (GameUtil.keyUp && selected - columns >= 0)
            selected -= columns;
        else if (GameUtil.keyDown && selected + columns < entries.length)
            selected += columns;
        else if (GameUtil.keyFire)
            listener.onMenuSelect(this, (byte) selected);
        else
            return;
        // This is reached only when a key acted. A key blocked at an edge returns above, and its
        // latch stays set.
        GameUtil.resetFlags();
    }

    public final String selectedSkill() {
        return entries[selected];
    }
}
