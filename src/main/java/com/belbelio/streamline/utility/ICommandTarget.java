package com.belbelio.streamline.utility;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Something that carries out the commands of CommandActions.
 */
public interface ICommandTarget
{
    void obeyCommand(@NonNull CommandAction _commandAction);
}
