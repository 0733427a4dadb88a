/**
 * The same fields as ScriptEntry, plus rank.
 */
public final class ExtendedEntry {

    public byte kind;
    public String label;
    public int amount;
    public int param1;
    public int param2;
    public byte flag;
    public byte rank;
}
