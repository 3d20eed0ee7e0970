/*
 * Forwards initialise and execute to the wrapped provider. It throws a LogicError on a repeated
 * call, on execute before initialise, or when initialise returns null.
 */
package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.performanceadvisor.common.LogicError;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;

/**
 * Wraps a provider and checks at run time that it is used in order: initialised once, then
 * executed once.
 */
public class CheckedProvider extends Provider {

    private final Provider provider;
    private boolean initialised = false;
    private boolean executed = false;

    public CheckedProvider(Provider _provider) {
        super(_provider.captureData);
        this.provider = _provider;
    }

    @Override
    public ProblemList initialise() {
        if (initialised) {
            throw new LogicError(provider.name() + ": initialised twice");
        }
        ProblemList problems = provider.initialise();
        if (problems == null) {
            throw new LogicError(provider.name() + ": initialise returned no problem list");
        }
        // The flag is set only after the wrapped call succeeds. A call that throws, or returns
        // null, can therefore be made again.
        initialised = true;
        return problems;
    }

    @Override
    public void execute() {
        if (!initialised) {
            throw new LogicError(provider.name() + ": executed before it was initialised");
        }
        if (executed) {
            throw new LogicError(provider.name() + ": executed twice");
        }
        provider.execute();
        // Likewise, an execute that throws leaves the provider marked as not executed.
        executed = true;
    }

    @Override
    public String name() {
        return provider.name();
    }
}
