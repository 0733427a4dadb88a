/**
 * The same fields as Item, plus slot.
 */
public final class Equipment {

    public byte id;
    public String name;
    public int price;
    public int attackBonus;
    public int defenseBonus;
    public byte count;
    /**
     * This is the one field Item lacks, and nothing here checks its range.
     */
    public byte slot;
}
