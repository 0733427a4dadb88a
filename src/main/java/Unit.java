/*
 * Holds a map character's position, facing and walk animation, and draws its current sprite frame.
 * move advances one frame of a step between tiles and calls update to advance the animation. A
 * step lasts moveFrames frames, which loadSprite sets to the walk cycle's length, so one pass of
 * the cycle covers one tile. spriteName and setImage need loadSprite to have run first. A unit
 * whose sprite is missing or not loaded draws nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A character on the map. x is the centre of its tile and y the tile's bottom, where its feet
 * stand. The sprite sheet has one row a direction (0 down, 1 left, 2 up, 3 right) and frameCount
 * columns; walkCycle is the walk cycle as sheet columns, and column the column shown (0 standing).
 */
public final class Unit {

    public int id;
    public String name = "";
    public String fileName;
    public String talkScript;
    public int x;
    public int y;
    public int width;
    public int height;
    public byte dir;
    /**
     * True while the unit stands on a tile, ready for a new step.
     */
    public boolean onTile = true;
    public boolean active;
    public int frameCount;
    public byte[] walkCycle = new byte[0];
    public byte speedX;
    public byte speedY;
    public int moveFrames = 1;
    public int column;
    private Sprite sprite;
    private int cycle;
    private int stepFrames;

    /**
     * Walks one frame. At rest this starts a step in that direction; after moveFrames calls the
     * unit stands on the next tile and onTile is true again.
     */
    public final void move(int direction) {
        // Direction is taken only at the start of a step, so a different direction passed mid-step
        // is ignored until the unit is back on a tile.
        if (onTile) {
            dir = (byte) direction;
            onTile = false;
            stepFrames = 0;
        }
        switch (dir) {
            case 0:
                y += speedY;
                break;
            case 1:
                x -= speedX;
                break;
            case 2:
                y -= speedY;
                break;
            case 3:
                x += speedX;
                break;
        }
        update();
        if (++stepFrames >= moveFrames)
            onTile = true;
    }

    /**
     * Shows the next column of the walk cycle.
     */
    public final void update() {
        // cycle wraps at moveFrames, so it stays inside walkCycle as long as walkCycle is not
        // changed after loadSprite.
        cycle = (cycle + 1) % moveFrames;
        if (walkCycle.length > 0)
            column = walkCycle[cycle];
    }

    public final void draw(Graphics g, int cameraX, int cameraY) {
        // The frame's top left sits half a width left of x and a full height above y. The frame
        // index is row times frameCount plus column: for example, dir 3, frameCount 4 and column 2
        // give frame 14.
        draw(g, x + cameraX - (width >> 1), y + cameraY - height, dir * frameCount + column);
    }

    /**
     * Draws sheet frame frame, counted row by row, with its top left at (x, y).
     */
    public final void draw(Graphics g, int x, int y, int frame) {
        if (!isHidden())
            sprite.drawFrame(g, x, y, frame);
    }

    public final boolean isHidden() {
        return sprite == null || !sprite.loaded;
    }

    public final void loadSprite(String spriteName) {
        moveFrames = walkCycle.length > 0 ? walkCycle.length : 1;
        sprite = new Sprite(spriteName, frameCount, 4, true);
    }

    public final String spriteName() {
        return sprite.path;
    }

    public final void setImage(Image image) {
        sprite.setImage(image);
    }

    public final void dispose() {
        if (sprite != null)
            sprite.unload();
    }
}
