/*
 * Holds a severity, a description and an advice text in final fields. Equality and hashing cover
 * all three, which is what lets a ProblemList drop repeated problems.
 */
package com.belbelio.streamline.performanceadvisor.common;

import java.util.Objects;

/**
 * A problem found while preparing a report: what is wrong and, optionally, what the user can do
 * about it.
 */
public class ResourceProblem {

    /** How serious a problem is; an error stops the report. */
    public enum Severity {
        ERROR("Error"), //$NON-NLS-1$
        WARNING("Warning"); //$NON-NLS-1$

        private final String label;

        Severity(String _label) {
            this.label = _label;
        }

        @Override
        public String toString() {
            // Prints as "Error" or "Warning" rather than the constant name.
            return label;
        }
    }

    private final Severity severity;
    private final String description;
    private final String advice;

    public ResourceProblem(Severity _severity, String _description, String _advice) {
        this.severity = _severity;
        this.description = _description;
        this.advice = _advice;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getDescription() {
        return description;
    }

    public String getAdvice() {
        return advice;
    }

    @Override
    public String toString() {
        // Null or empty advice gives the description alone; otherwise one space joins the two, so
        // "No counters." with advice "Capture them." prints "No counters. Capture them."
        if (advice == null || advice.isEmpty()) {
            return description;
        }
        return description + " " + advice; //$NON-NLS-1$
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which duplicate removal through a
        // LinkedHashSet relies on.
        return Objects.hash(severity, description, advice);
    }

    @Override
    public boolean equals(Object _obj) {
        if (this == _obj) {
            return true;
        }
        // The pattern also rejects null, since instanceof is false for it.
        if (!(_obj instanceof ResourceProblem other)) {
            return false;
        }
        return severity == other.severity && Objects.equals(description, other.description)
                && Objects.equals(advice, other.advice);
    }
}
