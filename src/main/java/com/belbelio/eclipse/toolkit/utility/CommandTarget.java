package com.belbelio.eclipse.toolkit.utility;

/**
 * Something that carries out commands named by strings, such as those of a CommandAction.
 */
public interface CommandTarget
{
    void obeyCommand(String command);
}
