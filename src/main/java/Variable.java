/**
 * A script variable: a name declared by a script and its value.
 */
public final class Variable {

    public String name;
    /**
     * Nothing here stops two variables from sharing a name.
     */
    public int value;
}
