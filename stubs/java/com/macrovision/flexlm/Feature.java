/*
 * Stand-in for the FlexLM licensing library's checked-out feature. It is not the real library:
 * this stand-in ALWAYS refuses, so no feature is ever checked out and nothing is noticed or issued.
 */
package com.macrovision.flexlm;

public class Feature
{
    public String getNotice()
    {
        return null;
    }

    public String getIssuer()
    {
        return null;
    }
}
