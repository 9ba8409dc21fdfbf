package com.galdafen.aspectrace.ref;

import com.galdafen.aspectrace.ReportEntity;

/**
 * A component that takes some path and gives a root {@link ReportEntity} it is associated with.
 * <p>
 *   All paths are aspect-specific, so a resolver works within some aspect. An aspect and path is delivered by
 *   {@link ReferenceManager}.
 * </p>
 */
public interface ReferenceResolver<T extends ReportEntity> {
    /**
     * Resolve the provided reference.
     * @param channel The channel as provided in {@link ReferenceManager#resolve(String, String, String)}.
     * @param ref The ref as provided in {@link ReferenceManager#resolve(String, String, String)}.
     * @return Resolved report or {@code null} if there is no such report.
     */
    T resolve(String channel, String ref);
}
