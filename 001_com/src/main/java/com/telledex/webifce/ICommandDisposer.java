package com.telledex.webifce;

/**
 * Description:
 * Receives a command together with its params and executes it,
 * returning the result of the command.
 *
 */
public interface ICommandDisposer {
    /**
     * Params are varargs, so a command may arrive with none; the result's type depends on the
     * command.
     */
    Object controlCommand(String command, Object... params);
}
