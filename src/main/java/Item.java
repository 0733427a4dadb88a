/**
 * Holds fields only and has no behaviour of its own.
 */
public final class Item {

    public byte id;
    public String name;
    public int price;
    public int hpBonus;
    public int mpBonus;
    /**
     * Nothing here keeps count from going below zero or past a byte.
     */
    public byte count;
}
