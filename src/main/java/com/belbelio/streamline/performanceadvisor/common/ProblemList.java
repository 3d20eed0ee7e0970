/*
 * Collects ResourceProblem entries in the order they are added, whether built here as warnings and
 * errors or merged from another list. Iteration and copyRemovingDuplicates both keep that order,
 * and hasError reports whether any entry is an error.
 */
package com.belbelio.streamline.performanceadvisor.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * An ordered list of the problems found while preparing a report.
 */
public class ProblemList implements Iterable<ResourceProblem> {

    private final List<ResourceProblem> problems = new ArrayList<>();

    public void add(ResourceProblem _problem) {
        problems.add(_problem);
    }

    public void addAll(ProblemList _other) {
        if (_other != null) {
            // A null list adds nothing; otherwise the other list's entries are appended after this
            // list's own, keeping their order.
            problems.addAll(_other.problems);
        }
    }

    public void addWarning(String _description) {
        // Empty advice makes the problem's toString print the description alone.
        addWarning(_description, ""); //$NON-NLS-1$
    }

    public void addWarning(String _description, String _advice) {
        problems.add(new ResourceProblem(ResourceProblem.Severity.WARNING, _description, _advice));
    }

    public void addError(String _description, String _advice) {
        problems.add(new ResourceProblem(ResourceProblem.Severity.ERROR, _description, _advice));
    }

    public boolean isEmpty() {
        return problems.isEmpty();
    }

    public void clear() {
        problems.clear();
    }

    public boolean hasError() {
        return problems.stream().anyMatch(p -> p.getSeverity() == ResourceProblem.Severity.ERROR);
    }

    /** A copy that keeps the first of each set of equal problems, in order. */
    public ProblemList copyRemovingDuplicates() {
        ProblemList copy = new ProblemList();
        // LinkedHashSet compares by ResourceProblem equality, so two warnings with the same
        // description and advice become one, kept at the position of the first.
        copy.problems.addAll(new LinkedHashSet<>(problems));
        return copy;
    }

    @Override
    public Iterator<ResourceProblem> iterator() {
        return problems.iterator();
    }
}
