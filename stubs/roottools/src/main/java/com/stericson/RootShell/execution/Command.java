/*
 * STAND-IN: not the RootShell library (com.github.stericson:RootShell, served only by JitPack).
 * A shell command with an id; subclasses override the callbacks to learn how it ended.
 */
package com.stericson.RootShell.execution;

public class Command {

    private final int id;
    private final String[] command;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    public int getId() {
        return id;
    }

    public String getCommand() {
        StringBuilder text = new StringBuilder();
        for (String line : command) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        }
        return text.toString();
    }

    public void commandOutput(int id, String line) {
    }

    public void commandTerminated(int id, String reason) {
    }

    public void commandCompleted(int id, int exitcode) {
    }
}
