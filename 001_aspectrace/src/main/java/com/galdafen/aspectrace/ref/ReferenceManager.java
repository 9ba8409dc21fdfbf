/*
 * Groups reference resolvers by aspect name and asks them, in the order they were added, to turn a
 * channel and reference string into an entity. resolve returns the first non-null answer, while
 * resolveMulti gathers every non-null answer.
 */
package com.galdafen.aspectrace.ref;

import com.galdafen.aspectrace.ReportEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReferenceManager<T extends ReportEntity> {
    /**
     * An aspect's list exists only while it holds at least one resolver, because removeResolver
     * drops lists that become empty.
     */
    protected Map<String, List<ReferenceResolver<T>>> resolvers = new HashMap<String, List<ReferenceResolver<T>>>();

    public void addResolver(String aspect, ReferenceResolver<T> resolver) {
        List<ReferenceResolver<T>> rsls = resolvers.get(aspect);
        if (rsls == null) {
            rsls = new ArrayList<ReferenceResolver<T>>();
            resolvers.put(aspect, rsls);
        }
        // Duplicates are not checked: a resolver added twice is asked twice, and resolveMulti may
        // then hold its result twice.
        rsls.add(resolver);
    }

    public void removeResolver(String aspect, ReferenceResolver<T> resolver) {
        List<ReferenceResolver<T>> rsls = resolvers.get(aspect);
        if (rsls == null) {
            return;
        }
        // List.remove drops only the first equal occurrence, so one call undoes one addResolver.
        rsls.remove(resolver);
        if (rsls.isEmpty()) {
            resolvers.remove(aspect);
        }
    }

    public T resolve(String aspect, String channel, String ref) {
        List<ReferenceResolver<T>> rsls = resolvers.get(aspect);
        if (rsls == null) {
            return null;
        }
        for (ReferenceResolver<T> r : rsls) {
            T res = r.resolve(channel, ref);
            if (res != null) {
                return res;
            }
        }
        return null;
    }

    public List<T> resolveMulti(String aspect, String channel, String ref) {
        List<ReferenceResolver<T>> rsls = resolvers.get(aspect);
        if (rsls == null) {
            // An unknown aspect, like an aspect with no matches, yields an immutable empty list,
            // so callers must not add to the result.
            return Collections.emptyList();
        }
        ArrayList<T> res = new ArrayList<T>();
        for (ReferenceResolver<T> r : rsls) {
            T v = r.resolve(channel, ref);
            if (v != null) {
                res.add(v);
            }
        }
        if (res.isEmpty()) {
            return Collections.emptyList();
        }
        return res;
    }
}
