package com.hp.mvisor.misc;

/**
 * Runs shell commands on a destination machine and fetches files from it
 * ({@link RemoteCommandExecutor} does it over SSH).
 */
public interface CommandExecutor {

    /**
     * Runs the command and returns its standard output.
     */
    String executeCommand(String command) throws Exception;

    /**
     * Fetches the file {@code dirPath/fileName} and returns whether the copy exists.
     */
    boolean downLoadFile(String fileName, String dirPath) throws Exception;
}
