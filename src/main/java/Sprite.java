/*
 * Draws single frames from a sprite sheet split into an equal grid, loading the image from the PNG
 * archive on first use. Frames are numbered along each row and then down. drawFrame clips to one
 * frame's rectangle and draws the whole sheet shifted so that only that frame shows. Frame sizes
 * are the image size divided by the grid and are worked out again on each load or setFrameGrid.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    public int frameWidth;
    public int frameHeight;
    public int imageWidth;
    public int imageHeight;
    public Image image;
    public boolean loaded;
    public String path;
    private int framesPerRow;
    private int framesPerColumn;

    public Sprite(String path, int framesPerRow, int framesPerColumn, boolean autoLoad) {
        initialize(path, framesPerRow, framesPerColumn, autoLoad);
    }

    public Sprite(String path) {
        initialize(path, 1, 1, true);
    }

    public final void setFrameGrid(int cols, int rows) {
        framesPerRow = cols;
        framesPerColumn = rows;
        // Uses the stored image size, so before a load both frame sizes come out 0.
        frameWidth = imageWidth / framesPerRow;
        frameHeight = imageHeight / framesPerColumn;
    }

    private final void initialize(String path, int framesPerRow, int framesPerColumn, boolean loadNow) {
        this.framesPerRow = 1;
        this.framesPerColumn = 1;
        imageWidth = 0;
        imageHeight = 0;
        frameWidth = 1;
        frameHeight = 1;
        this.path = path;
        this.framesPerRow = framesPerRow;
        this.framesPerColumn = framesPerColumn;
        image = null;
        loaded = false;
        if (loadNow)
            load();
    }

    public final void unload() {
        image = null;
        System.gc();
        loaded = false;
    }

    public final void drawFrame(Graphics g, int x, int y, int frame) {
        if (!loaded)
            load();
        if (!loaded)
            return;
        // clip to one frame and shift the sheet so that frame lands at (x, y)
        g.setClip(x, y, frameWidth, frameHeight);
        // Trace with 4 frames per row and 16 by 16 frames: frame 6 is column 2 of row 1, so the
        // sheet is drawn 32 left of and 16 above (x, y).
        int col = frame % framesPerRow;
        if (col < 0)
            col = -col;
        int drawX = x - col * frameWidth;
        int drawY = y - (frame / framesPerRow) * frameHeight;
        g.drawImage(image, drawX, drawY, 0);
    }

    public final boolean load() {
        // Any failure, including a null image from the archive, leaves loaded false, so each
        // drawFrame tries the load again and then draws nothing.
        try {
            image = null;
            System.gc();
            image = GameUtil.loadPng(path);
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            frameWidth = imageWidth / framesPerRow;
            frameHeight = imageHeight / framesPerColumn;
            loaded = true;
        } catch (Exception e) {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Sizes are not worked out again, so imageWidth, imageHeight and the frame sizes keep their
     * earlier values.
     */
    public final void setImage(Image img) {
        image = null;
        System.gc();
        image = img;
        if (image != null)
            loaded = true;
        else
            loaded = false;
    }
}
