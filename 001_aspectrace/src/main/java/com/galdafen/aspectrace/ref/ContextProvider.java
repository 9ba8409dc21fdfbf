package com.galdafen.aspectrace.ref;

import com.galdafen.aspectrace.ReportEntity;

/**
 * A component that provides context for a specified {@link ReportEntity}.
 * @param <T> Type of context to provide.
 * @see ContextProviderRegistry
 */
public interface ContextProvider<T extends ReportEntity> {
    /**
     * Obtain the context of a specified report entity. The context is a list of reports too but should be distinguished
     * from other reports in some way. 
     * @param channel Associated channel.
     * @param target Target report to obtain the context for.
     * @return Reports being context for target report.
     */
    T[] getRelated(String channel, T target);
}
