/**
 * Holds fields only and has no behaviour of its own.
 */
public final class ScriptEntry {

    public byte kind;
    public String label;
    public int amount;
    public int param1;
    public int param2;
    public byte flag;
}
