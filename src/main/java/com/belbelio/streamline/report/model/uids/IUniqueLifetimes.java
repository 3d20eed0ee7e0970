package com.belbelio.streamline.report.model.uids;

import java.util.OptionalLong;

/**
 * When each process or thread lived, by uid. Empty for an unknown uid.
 */
public interface IUniqueLifetimes
{
    OptionalLong getStartTime(int _uid);

    OptionalLong getEndTime(int _uid);
}
