/*
 * STAND-IN: not the RootShell library (com.github.stericson:RootShell, served only by JitPack).
 * No instance is ever handed out here (RootTools.getShell always throws), so a command added to
 * it is terminated at once.
 */
package com.stericson.RootShell.execution;

import java.io.IOException;

public class Shell {

    private Shell() {
    }

    public Command add(Command command) throws IOException {
        command.commandTerminated(command.getId(), "No shell available");
        return command;
    }
}
