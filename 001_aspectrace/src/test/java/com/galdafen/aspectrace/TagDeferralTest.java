/*
 * Writes a one-test trace to a temporary file with the Tracer, then replays it through a
 * TraceProcessorManager to a listener on the "test" aspect. The listener adds a processor tag on
 * test start and records the adapter's "test" tags at start and at end, so the two records show
 * when the tag took effect.
 */
package com.galdafen.aspectrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galdafen.aspectrace.test.TestListener;
import com.galdafen.aspectrace.test.TestTracer;

/**
 * A tag that a listener adds while a message is processed reaches the adapters only after that
 * message, and before the next one.
 */
public class TagDeferralTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void processorTagIsDeferredUntilMessageIsProcessed() throws Exception {
        File trace = tmp.newFile("t.atrace");
        // The file is registered before any event is traced, and endTrace closes it so the manager
        // reads a complete trace.
        Tracer.getInstance().addXmlTrace(trace);
        TestTracer.traceTestStart("t1");
        TestTracer.traceTestEnd("t1", true);
        Tracer.getInstance().endTrace();

        final List<Set<String>> seen = new ArrayList<Set<String>>();
        TraceProcessorManager tpm = new TraceProcessorManager();
        tpm.addListener("test", new TestListener() {
            // Set in attachedToAdapter; the process methods below use it, so they rely on that
            // call coming first.
            AspectAdapter adapter;

            public void attachedToAdapter(String aspect, AspectAdapter adapter) {
                this.adapter = adapter;
            }

            public void processTagChange(TagMessage msg) {
            }

            public void processTestStart(String name) {
                // Added while the start message is still being processed, so the record taken on
                // the next line must not hold it yet.
                adapter.addProcessorTag("running", null);
                seen.add(adapter.getAllTags().get("test"));
            }

            public void processTestEnd(String name, boolean verdict) {
                seen.add(adapter.getAllTags().get("test"));
            }
        });
        tpm.addTrace(trace);
        tpm.process();

        // Null means there were no "test" tags at test start; by test end the set holds only the
        // new tag, which prints as "[running]".
        assertNull(seen.get(0));
        assertEquals("[running]", String.valueOf(seen.get(1)));
    }
}
