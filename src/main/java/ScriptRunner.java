/*
 * Runs the game's binary scripts on a background thread and drives GameScreen through numbered
 * commands. loadScript reads a script from the resource archive as a run of 2-byte big-endian
 * lengths, each followed by that many command bytes, and inserts the commands at the current pc.
 * run walks them in order: the first byte of each command is the opcode, and its operands are read
 * in sequence through readPos. The public state field switches run between executing, pausing and
 * skipping an if branch. Named int variables, matched without regard to case, outlive each script
 * and feed the if conditions.
 */
import java.util.Vector;

public final class ScriptRunner implements Runnable {

    /**
     * Tracks the current if/else: 0 means none, 1 means inside the branch being run, and 2 means
     * inside the branch being skipped.
     */
    private byte ifState = 0;
    /**
     * In state 0 run executes commands. In state 1 it sleeps in 50 ms steps without advancing
     * until other code changes state. In state 2 it skips commands until an else or endif.
     */
    public byte state;
    private GameScreen screen;
    /**
     * Each element holds one command's bytes, without its length prefix.
     */
    private Vector commands;
    private Vector variables;
    private int pc;
    /**
     * Offset of the next operand in the current command; readOpcode resets it to 1.
     */
    private int readPos;
    public String scriptName;
    public boolean running;
    private Thread thread;

    public ScriptRunner(GameScreen screen) {
        this.screen = screen;
        variables = new Vector(1, 1);
        commands = new Vector(1, 1);
        startScript("init.s");
    }

    public final void runStartScript() {
        startScript("start.s");
    }

    public final void startScript(String fileName) {
        if (fileName == null)
            return;
        loadScript(fileName);
        // Each call starts a new thread; because run is synchronized, a thread started while
        // another is inside run waits for it to return.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Starts an after-battle script with the outcome (0 won, 1 lost, 2 fled) in the variable
     * "ending", which init.s declares.
     */
    public final void startScript(String fileName, int ending) {
        setVariable("ending", ending);
        startScript(fileName);
    }

    private final void loadScript(String fileName) {
        // Inserting at pc rather than appending makes a loaded script run next, ahead of any
        // commands still left. running is set before the file is read, and run clears it when the
        // commands run out.
        int index = pc;
        scriptName = fileName;
        running = true;
        byte[] data = GameUtil.loadResBytes(scriptName);
        if (data == null) {
            System.out.println(new StringBuffer().append("Not find SCRIPT ").append(scriptName).toString());
            return;
        }
        for (int i = 0; i < data.length; ) {
            // Each command is a 2-byte big-endian length followed by that many bytes, and the loop
            // expects the data to end exactly on a command boundary.
            byte[] commandData = new byte[GameUtil.readShortAt(data, i)];
            i += 2;
            for (int j = 0; j < commandData.length; j++)
                commandData[j] = data[i++];
            commands.insertElementAt(commandData, index++);
        }
    }

    public final synchronized void run() {
        while (pc < commands.size()) {
            byte[] command = (byte[]) commands.elementAt(pc);
            byte opcode = readOpcode(command);
            switch (state) {
                case 0:
                    // Operands are read in argument order, since Java evaluates arguments left to
                    // right, so each case must read exactly the sequence the command was written
                    // with.
                    switch (opcode) {
                        case 1:
                            // text, text
                            screen.loadMap(readText(command), readText(command));
                            break;
                        case 2:
                            // text, byte, byte, byte
                            screen.addUnit(readText(command), readByte(command), readByte(command), readByte(command));
                            break;
                        case 3:
                            screen.selectUnit(readByte(command));
                            break;
                        case 4:
                            // byte, text
                            screen.setUnitDirection(readByte(command), readText(command));
                            break;
                        case 5:
                            // byte, text
                            screen.setTalkScript(readByte(command), readText(command));
                            break;
                        case 6:
                            // byte, text
                            screen.showDialog(readByte(command), readText(command));
                            break;
                        case 7:
                            // chain script
                            this.commands.removeElementAt(pc);
                            loadScript(readText(command));
                            pc--;
                            break;
                        case 8:
                            // byte, byte, byte
                            screen.setUnitTile(readByte(command), readByte(command), readByte(command));
                            break;
                        case 9:
                            // declare variable
                            Variable variable = new Variable();
                            variable.name = readString(command);
                            variable.value = 0;
                            variables.addElement(variable);
                            break;
                        case 10:
                            // if condition
                            // A true condition runs the following commands; a false one switches
                            // to skipping until the next else or endif.
                            if (evaluateCondition(readString(command))) {
                                this.ifState = 1;
                                break;
                            }
                            this.ifState = 2;
                            state = 2;
                            break;
                        case 11:
                            // else
                            switch (this.ifState) {
                                case 0:
                                    System.out.println("else without if");
                                    break;
                                case 1:
                                    this.ifState = 2;
                                    state = 2;
                                    break;
                                case 2:
                                    this.ifState = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 12:
                            this.ifState = 0;
                            break;
                        case 13:
                            // Sets a declared variable; an undeclared name is ignored.
                            setVariable(readString(command), readInt(command));
                            break;
                        case 14:
                            String varName = readString(command);
                            // Adds the operand to a variable; an undeclared name reads as 0 and
                            // the sum is dropped.
                            setVariable(varName, getVariable(varName) + readInt(command));
                            break;
                        case 15:
                            screen.showWaitMessage(readText(command));
                            break;
                        case 16:
                            screen.addEnemy(readText(command), readByte(command), readByte(command));
                            break;
                        case 17:
                            screen.showItemChoices(readByteArray(command));
                            break;
                        case 18:
                            screen.showEquipChoices(readByteArray(command));
                            break;
                        case 19:
                            screen.showSellMenu();
                            break;
                        case 20:
                            screen.setEncounterChance(readByte(command));
                            break;
                        case 21:
                            screen.setBackdrop(readText(command));
                            break;
                        case 22:
                            screen.moveHero(readText(command), readByte(command));
                            break;
                        case 23:
                            screen.scrollTiles(readByte(command), readByte(command));
                            break;
                        case 24:
                            screen.refreshCamera();
                            break;
                        case 25:
                            screen.panCamera(readText(command), readByte(command), readByte(command));
                            break;
                        case 26:
                            screen.setProgress(readByte(command));
                            break;
                        case 27:
                            screen.restoreState();
                            break;
                        case 28:
                            screen.moveUnit(readByte(command), readText(command), readByte(command));
                            break;
                        case 29:
                            screen.setEquipData(readText(command));
                            break;
                        case 30:
                            screen.setItemData(readText(command));
                            break;
                        case 31:
                            screen.removeUnit(readByte(command));
                            break;
                        case 32:
                            screen.setUnitActive(readByte(command));
                            break;
                        case 33:
                            screen.playMusic(readText(command));
                            break;
                        case 34:
                            screen.stopMusic();
                            break;
                        case 35:
                            screen.placeHero(readByte(command), readByte(command));
                            break;
                        case 36:
                            screen.startFadeText(readText(command));
                            break;
                        case 37:
                            screen.scrollCredits(readText(command), readByte(command));
                            break;
                        case 38:
                            screen.showSplash(readText(command), readInt(command));
                            break;
                        case 39:
                            screen.setIntro(readText(command), readText(command));
                            break;
                        case 40:
                        case 48:
                            byte id = readByte(command);
                            // Opcodes 40 and 48 decode the same way: the ints are (old, new) colour
                            // pairs, so both arrays get half the decoded count, rounded down.
                            int[] colorPairs = readIntArray(command);
                            // Worked case: the five decoded ints a b c d e give old colours a c
                            // and new colours b d, and e is unused.
                            int[] oldColors = new int[colorPairs.length / 2];
                            int[] newColors = new int[colorPairs.length / 2];
                            for (int i = 0; i < oldColors.length; i++) {
                                oldColors[i] = colorPairs[2 * i];
                                newColors[i] = colorPairs[2 * i + 1];
                            }
                            if (opcode == 40)
                                screen.setUnitColors(id, oldColors, newColors);
                            else
                                screen.setEnemyColors(id, oldColors, newColors);
                            break;
                        case 41:
                            screen.setUnitName(readByte(command), readText(command));
                            break;
                        case 42:
                            screen.playerFile = readText(command);
                            break;
                        case 43:
                            // Ends the script: pc jumps past the last command, and continue skips
                            // the pc++, so the loop exits into the cleanup below.
                            pc = commands.size();
                            continue;
                        case 44:
                            // the argument is read and ignored
                            readText(command);
                            break;
                        case 45:
                            screen.fightEnemy(readByte(command), readString(command));
                            break;
                        case 46:
                            screen.requireSkills(readByte(command), readText(command), readByteArray(command));
                            break;
                        case 47:
                            screen.stepForward();
                            break;
                        case 49:
                            screen.gainCopper(readInt(command));
                            break;
                        case 50:
                            screen.gainItem(readByte(command));
                            break;
                        case 51:
                            screen.gainEquip(readByte(command));
                            break;
                        default:
                            System.out.println(new StringBuffer().append("Unknow command: ").append(opcode).append(" in file: ").append(scriptName).toString());
                            break;
                    }
                    break;
                case 1: // pause
                    try {
                        // Polls without moving pc, so the same command is looked at again once
                        // state leaves 1; the opcode read while waiting is unused.
                        Thread.sleep(50L);
                        continue;
                    } catch (InterruptedException e) {
                        continue;
                    }
                case 2: // skipping a branch
                    // Reaching an else or endif ends the skip. state returns to 0, and the pc++
                    // below steps over that marker without running it, so ifState stays 2 past an
                    // else and the commands after it run. When ifState is not 2, the current
                    // command is stepped over in the same way.
                    if (this.ifState == 2 && opcode != 11 && opcode != 12) {
                        pc++;
                        continue;
                    }
                    state = 0;
                    break;
                default:
                    break;
            }
            pc++;
        }
        // Cleanup runs when the commands run out or opcode 43 jumps to the end. The command list
        // is emptied and pc, state and running are reset, while the variables are kept for the
        // next script.
        commands.removeAllElements();
        System.gc();
        pc = 0;
        state = 0;
        running = false;
    }

    private final byte readOpcode(byte[] command) {
        readPos = 1;
        return command[0];
    }

    private final String readText(byte[] command) {
        return readString(command);
    }

    /**
     * Reads a 2-byte length and then that many bytes, decoded as UTF-8. On a failure, such as a
     * length running past the command's end, it prints the trace and returns null, with readPos
     * left wherever the read stopped.
     */
    private final String readString(byte[] command) {
        try {
            byte[] buffer = new byte[GameUtil.readShortAt(command, readPos)];
            readPos = readPos + 2;
            for (int i = 0; i < buffer.length; i++)
                buffer[i] = command[readPos++];
            return new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Four big-endian bytes; readIntAt gives 0 when fewer than four remain, but readPos still
     * moves by 4.
     */
    public final int readInt(byte[] command) {
        int value = GameUtil.readIntAt(command, readPos);
        readPos += 4;
        return value;
    }

    public final byte readByte(byte[] command) {
        return command[readPos++];
    }

    public final int[] readIntArray(byte[] command) {
        // One count byte, then that many 4-byte ints.
        int[] result = new int[command[readPos++]];
        for (int i = 0; i < result.length; i++)
            result[i] = readInt(command);
        return result;
    }

    public final int[] readByteArray(byte[] command) {
        // One count byte, then that many single bytes, each widened with its sign, so 0xFF comes
        // back as -1.
        int[] result = new int[command[readPos++]];
        for (int i = 0; i < result.length; i++)
            result[i] = readByte(command);
        return result;
    }

    /**
     * Splits at the first operator found, trying <, =, > and ! in that order rather than by
     * position, then compares the named variable with the integer on the right. Trace: "gold>10"
     * has no < or =, so the > at index 4 gives the variable "gold" and the value 10. No operator
     * gives false, and an unreadable right side counts as 0.
     */
    public final boolean evaluateCondition(String expr) {
        String[] operators = {"<", "=", ">", "!"};
        String operator = "";
        int pos = 0;
        for (int i = 0; i < operators.length; i++) {
            pos = expr.indexOf(operators[i]);
            if (pos >= 0) {
                operator = operators[i];
                break;
            }
        }
        if (pos < 0)
            return false;
        String varNameStr = expr.substring(0, pos).trim();
        int varValue = getVariable(varNameStr);
        String valStr = expr.substring(pos + 1, expr.length());
        int value = GameUtil.parseInt(valStr);
        switch (operator.charAt(0)) {
            case '<':
                if (varValue < value)
                    return true;
                else
                    return false;
            case '=':
                if (varValue == value)
                    return true;
                else
                    return false;
            case '>':
                if (varValue > value)
                    return true;
                else
                    return false;
            case '!':
                if (varValue != value)
                    return true;
                else
                    return false;
            default:
                return false;
        }
    }

    public final int getVariable(String name) {
        for (int i = 0; i < variables.size(); i++) {
            Variable var = (Variable) variables.elementAt(i);
            // Matches without regard to case and without trimming; an undeclared name reads as 0.
            if (var.name.toLowerCase().compareTo(name.toLowerCase()) == 0)
                return var.value;
        }
        return 0;
    }

    public final void setVariable(String name, int value) {
        for (int i = 0; i < variables.size(); i++) {
            Variable var = (Variable) variables.elementAt(i);
            // Here both sides are trimmed as well as lowercased, and every matching entry is
            // updated; an unknown name changes nothing.
            if (var.name.toLowerCase().trim().compareTo(name.toLowerCase().trim()) == 0)
                setVariableValue(i, value);
        }
    }

    public final void setVariableValue(int index, int value) {
        Variable var = (Variable) variables.elementAt(index);
        var.value = value;
        variables.setElementAt(var, index);
    }

    public final int getVariableCount() {
        return variables.size();
    }

    public final int getVariableValue(int index) {
        return ((Variable) variables.elementAt(index)).value;
    }

    /**
     * Zeroes every value but keeps the declarations, so later setVariable calls still find the
     * names.
     */
    public final void resetVariables() {
        for (int i = 0; i < variables.size(); i++)
            ((Variable) variables.elementAt(i)).value = 0;
    }

    /**
     * Waits for the thread started most recently by startScript; an interrupt ends the wait early.
     */
    public final void waitForFinish() {
        try {
            thread.join();
            return;
        } catch (InterruptedException ex) {
            return;
        }
    }
}
