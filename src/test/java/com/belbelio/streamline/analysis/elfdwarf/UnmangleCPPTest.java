package com.belbelio.streamline.analysis.elfdwarf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Back-references of a mangled name reach entries recorded before a nested encoding.
 */
public class UnmangleCPPTest
{
    @Test
    public void substitutionsSurviveALocalClassParameter()
    {
        // f(const S&, g()::X*, const S&): S1_ names the first parameter's type.
        assertEquals("f(const S&, g()::X*, const S&)", UnmangleCPP.unmangle("_Z1fRK1SPZ1gvE1XS1_"));
    }
}
