/*
 * STAND-IN: not the RootShell library (com.github.stericson:RootShell, served only by JitPack).
 * Thrown when root access is refused, which in this stand-in is always.
 */
package com.stericson.RootShell.exceptions;

public class RootDeniedException extends Exception {

    public RootDeniedException(String error) {
        super(error);
    }
}
