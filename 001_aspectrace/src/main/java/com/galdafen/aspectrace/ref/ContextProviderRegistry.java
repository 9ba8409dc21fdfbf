/*
 * Keeps named context providers in registration order and builds composite providers that merge
 * their results. getProxyProvider captures a list of names, or the ALL sentinel, and on every
 * getRelated call looks each provider up by name at that moment. Registering or unregistering a
 * provider after the proxy was built therefore changes what the proxy returns. Names with no
 * registered provider are skipped silently.
 */
package com.galdafen.aspectrace.ref;

import com.galdafen.aspectrace.ReportEntity;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A registry of available {@link ContextProvider}s.
 * @see ContextProvider
 */
public class ContextProviderRegistry<T extends ReportEntity> {
    /**
     * Compared by reference, not by content, so only this exact array instance means "every
     * provider"; any other empty array selects no providers at all.
     */
    public static final String ALL[] = new String[0];

    /**
     * LinkedHashMap keeps registration order, which getNames, getAllProviders and the ALL proxy
     * follow; registering under an existing name replaces the provider but keeps its original
     * position.
     */
    protected Map<String, ContextProvider<T>> providers = new LinkedHashMap<String, ContextProvider<T>>();

    public void registerProvider(String name, ContextProvider<T> provider) {
        providers.put(name, provider);
    }

    public void unregisterProvider(String name) {
        providers.remove(name);
    }

    public ContextProvider<T> getProvider(String name) {
        return providers.get(name);
    }

    public ContextProvider<T>[] getAllProviders() {
        Collection<ContextProvider<T>> provs = providers.values();
        return provs.toArray(new ContextProvider[provs.size()]);
    }

    public String[] getNames() {
        Collection<String> names = providers.keySet();
        return names.toArray(new String[names.size()]);
    }

    /**
     * Obtain a proxy context provider.
     * @param providerNames Names associated with enabled context providers or {@link #ALL} if all providers are enabled.
     * @param targetClass Target report class.
     * @return A composite provider that provides context from providers listed in {@code providerNames}.
     */
    public ContextProvider<T> getProxyProvider(final String providerNames[], final Class<T> targetClass) {
        // Cloning stops later edits to the caller's array from reaching the proxy; ALL is kept as
        // the same instance so the identity check inside getRelated still matches.
        final String[] names = providerNames == ALL ? ALL : providerNames.clone();
        return new ContextProvider<T>() {
            @Override
            public T[] getRelated(String channel, T target) {
                ArrayList<T> result = new ArrayList<T>();
                // With ALL the names are read again on each call, so providers registered after
                // the proxy was created are included.
                String n[] = names == ALL ? getNames() : names;

                for (int i = 0; i < n.length; i++) {
                    ContextProvider<T> p = getProvider(n[i]);
                    if (p != null) {
                        T[] rel = p.getRelated(channel, target);
                        if (rel != null) {
                            for (T t: rel) {
                                result.add(t);
                            }
                        }
                    }
                }

                // No contribution from any provider gives null rather than an empty array, the
                // same convention a single provider may use.
                if (result.isEmpty()) {
                    return null;
                }

                // A generic T[] cannot be created directly, so targetClass supplies the runtime
                // element type; the array is sized exactly, so toArray fills it in place.
                T[] array = (T[]) Array.newInstance(targetClass, result.size());
                return result.toArray(array);
            }
        };
    }

}
