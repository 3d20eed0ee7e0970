package com.belbelio.streamline.utility;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.action.Action;

/**
 * An action that hands itself to a target when run. Its command is also its id.
 */
public class CommandAction extends Action
{
    private final @NonNull String m_command;
    private final @NonNull ICommandTarget m_target;

    public CommandAction(@NonNull String _command, @NonNull ICommandTarget _target)
    {
        m_command = _command;
        m_target = _target;
        setId(_command);
        setActionDefinitionId(_command);
    }

    public @NonNull String getCommand()
    {
        return m_command;
    }

    @Override
    public void run()
    {
        m_target.obeyCommand(this);
    }
}
