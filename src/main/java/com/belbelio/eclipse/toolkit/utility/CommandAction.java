/*
 * Wraps a command string as a JFace action: the shorter constructors chain to the full one, which
 * stores the command and target and uses the command as both the action id and the action
 * definition id. run then hands that same string to the target.
 */
package com.belbelio.eclipse.toolkit.utility;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * An action that passes its command to a target when run. The command is also the action's id.
 */
public class CommandAction extends Action
{
    private final String mCommand;
    private final CommandTarget mTarget;

    public CommandAction(String command, CommandTarget target)
    {
        this(command, null, null, null, target);
    }

    public CommandAction(String command, String text, CommandTarget target)
    {
        this(command, text, null, null, target);
    }

    public CommandAction(String command, String text, ImageDescriptor image, CommandTarget target)
    {
        this(command, text, image, null, target);
    }

    public CommandAction(String command, String text, ImageDescriptor image, ImageDescriptor disabledImage,
            CommandTarget target)
    {
        mCommand = command;
        mTarget = target;
        setId(command);
        setActionDefinitionId(command);
        // Text and images are set only when given, so a null leaves the Action defaults in place.
        if (text != null)
        {
            setText(text);
        }
        if (image != null)
        {
            setImageDescriptor(image);
        }
        if (disabledImage != null)
        {
            setDisabledImageDescriptor(disabledImage);
        }
    }

    public String getCommand()
    {
        return mCommand;
    }

    @Override
    public void run()
    {
        // The target is not checked when the action is built; it is first used here, once for each
        // run.
        mTarget.obeyCommand(mCommand);
    }
}
