/*
 * Collects trace providers and creates one adapter per aspect on demand from a class-name table,
 * then in process hands every adapter created so far to each provider before letting it read its
 * trace. Adapters must be requested, directly or through addListener, before process runs, because
 * attachAdapters passes on only those already in activeAdapters. Each manager copies the static
 * default table when built and can override it locally.
 */
package com.galdafen.aspectrace;

import com.galdafen.aspectrace.provider.XmlFileParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that controls processing of multiple traces.
 */
public class TraceProcessorManager {
    protected List<TraceProvider> providers = new ArrayList<TraceProvider>();

    /**
     * Maps aspect names to adapter class names; the empty aspect "" names the common adapter,
     * which TraceProvider notifies at trace start and end and on every tag message.
     */
    private static final Map<String, String> defaultAdapterClazz = TraceUtils.createStringMap("",
            "com.galdafen.aspectrace.common.CommonAdapter", "error", "com.galdafen.aspectrace.error.ErrorAdapter",
            "coverage", "com.galdafen.aspectrace.coverage.CoverageAdapter", "impl",
            "com.galdafen.aspectrace.impl.ImplAdapter", "mediator", "com.galdafen.aspectrace.media.MediatorAdapter",
            "oracle", "com.galdafen.aspectrace.oracle.OracleAdapter", "fsm", "com.galdafen.aspectrace.fsm.FsmAdapter",
            "test", "com.galdafen.aspectrace.test.TestAdapter", "requirement",
            "com.galdafen.aspectrace.requirement.RequirementAdapter");
    /**
     * Copied when the manager is built, so later setAdapterClass calls reach only managers created
     * afterwards, while setLocalAdapterClass affects only this manager.
     */
    protected Map<String, String> adapterClazz = new HashMap<String, String>(defaultAdapterClazz);

    protected Map<String, AspectAdapter> activeAdapters = new HashMap<String, AspectAdapter>();

    public synchronized void addProvider(final TraceProvider provider) {
        providers.add(provider);
    }

    /** Adds provider parsing the given XML trace file. */
    public void addTrace(final File trace) {
        // The file is wrapped in an XmlFileParser provider and queued like any other provider.
        addProvider(new XmlFileParser(trace));
    }

    /**
     * Globally sets correspondence between aspect and adapter class.
     * 
     * @param aspect
     * @param clazzName
     *            Class name.
     */
    public static synchronized void setAdapterClass(final String aspect, final String clazzName) {
        defaultAdapterClazz.put(aspect, clazzName);
    }

    /**
     * Sets correspondence between aspect and adapter class, locally in this manager.
     * 
     * @param aspect
     * @param clazzName
     *            Class name.
     */
    public void setLocalAdapterClass(final String aspect, final String clazzName) {
        adapterClazz.put(aspect, clazzName);
    }

    /**
     * Gets the corresponding adapter instance and adds listener to it
     * 
     * @throws Exception
     */
    public final void addListener(final String aspect, final AspectListener listener) throws Exception {
        getAdapter(aspect).addListener(listener);
    }

    /** Create or get previously created adapter for aspect. */
    public final AspectAdapter getAdapter(final String aspect) throws Exception {
        if (aspect == null) {
            throw new NullPointerException();
        }

        // The first request for an aspect loads its class by name and instantiates it with the
        // no-argument constructor; later requests return the cached instance, so all listeners of
        // one aspect in this manager share one adapter. Loading or instantiation failures
        // propagate as checked exceptions.
        AspectAdapter adapter = activeAdapters.get(aspect);
        if (adapter == null) {
            final String className = adapterClazz.get(aspect);
            if (className == null) {
                throw new IllegalArgumentException("Unknown aspect: \"" + aspect + "\"");
            }

            @SuppressWarnings("unchecked")
            final Class<AspectAdapter> clazz = (Class<AspectAdapter>) Class.forName(className);
            adapter = clazz.newInstance();
            activeAdapters.put(aspect, adapter);
        }
        return adapter;
    }

    /**
     * Detaches listener from the adapter of aspect, if that adapter was created.
     */
    public final void removeListener(final String aspect, final AspectListener listener)
            throws IllegalStateException, NullPointerException {
        if (aspect == null || listener == null) {
            throw new NullPointerException();
        }

        // Unlike getAdapter, this never creates an adapter; for an aspect never requested there is
        // nothing to detach from.
        final AspectAdapter adapter = activeAdapters.get(aspect);
        if (adapter == null) {
            return;
        }

        adapter.removeListener(listener);
    }

    public void process() throws IOException, IllegalStateException, IllegalArgumentException {
        for (final TraceProvider provider : providers) {
            // TraceProvider.setAdapter ignores an adapter it already holds, so processing again
            // does not fail, but an adapter whose getAspect differs from its table key raises
            // IllegalArgumentException. An exception from one provider stops the remaining ones.
            attachAdapters(provider);
            provider.process();
        }
    }

    /** Calls <code>provider.setAdapter(...)</code> for all active adapters */
    protected void attachAdapters(final TraceProvider provider) throws IllegalStateException,
            IllegalArgumentException, NullPointerException {
        if (provider == null) {
            throw new NullPointerException();
        }
        // Only providers registered with this manager may receive its adapters.
        if (!providers.contains(provider)) {
            throw new IllegalArgumentException("Provider not attached");
        }
        for (final Map.Entry<String, AspectAdapter> e : activeAdapters.entrySet()) {
            provider.setAdapter(e.getKey(), e.getValue());
        }
    }
}
