package com.belbelio.streamline.report.model.uids;

/**
 * Marks the thread of a report entry; report entries hand these over when extracted.
 */
public interface IUniqueThreadID
{
}
