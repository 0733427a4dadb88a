/*
 * Holds a combatant's battle stats and screen position, and draws one of its two sprite frames.
 * setName loads the picture through GameUtil.loadPng, and setImage takes the frame size from it.
 * draw clips to one frame and shifts the whole sheet left, so only that frame shows. After
 * release, draw does nothing until a new picture is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player or an enemy in battle. Its name is also its picture in png.pak: two frames side by
 * side, 0 standing and 1 attacking. damage is the damage it takes from the current blow.
 */
public final class Actor {

    public int id;
    public int level;
    public int exp;
    public int copper;
    public int wisdom;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int attack;
    public int defense;
    public int damage;
    public int screenX;
    public int screenY;
    public int width;
    public int height;
    private String name;
    private Image image;

    public final void setName(String name) {
        this.name = name;
        setImage(GameUtil.loadPng(name));
    }

    public final String spriteName() {
        return name;
    }

    /**
     * Both frames come from the one picture, so each is half its width.
     */
    public final void setImage(Image image) {
        this.image = image;
        // A null image keeps the previous width and height.
        if (image != null) {
            width = image.getWidth() / 2;
            height = image.getHeight();
        }
    }

    /**
     * Leaves the clip set to the frame.
     */
    public final void draw(Graphics g, int frame) {
        if (image == null)
            return;
        g.setClip(screenX, screenY, width, height);
        // With width 32, frame 1 draws the sheet from screenX - 32, so its right half lands inside
        // the clip.
        g.drawImage(image, screenX - frame * width, screenY, 0);
    }

    public final void release() {
        image = null;
    }
}
