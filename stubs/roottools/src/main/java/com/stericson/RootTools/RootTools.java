/*
 * STAND-IN: not the RootTools library (com.github.stericson:roottools, served only by JitPack).
 * It holds only the members the app calls. Root is never available here: isRootAvailable()
 * returns false and getShell(...) always throws RootDeniedException.
 */
package com.stericson.RootTools;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public final class RootTools {

    private RootTools() {
    }

    /**
     * Whether an su binary can be used. Never, in this stand-in.
     */
    public static boolean isRootAvailable() {
        return false;
    }

    /**
     * Opens a shell; a root shell is always refused, and without root there is no shell to hand
     * out either, so this always throws.
     */
    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        throw new RootDeniedException("Root access is not available");
    }

    /**
     * Queues the command on the shell.
     */
    public static void runShellCommand(Shell shell, Command command) throws IOException {
        shell.add(command);
    }
}
