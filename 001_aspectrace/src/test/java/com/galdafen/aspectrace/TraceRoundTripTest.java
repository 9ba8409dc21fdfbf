/*
 * Checks that data comes back unchanged along three routes into a TraceProcessorManager: a file
 * written by the Tracer and read with addTrace, a hand-written file read by XmlFileParser, and
 * bytes sent to an XmlSocketServer over a local socket. The heard helper runs any provider to
 * completion and returns what a TestLog recorded as one string, so a test compares a single value.
 * One test calls Parameter.fromNode directly.
 */
package com.galdafen.aspectrace;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galdafen.aspectrace.error.ErrorListener;
import com.galdafen.aspectrace.error.ErrorTracer;
import com.galdafen.aspectrace.error.FailureMessage;
import com.galdafen.aspectrace.provider.XmlFileParser;
import com.galdafen.aspectrace.provider.XmlSocketServer;
import com.galdafen.aspectrace.test.TestListener;

/**
 * A trace is read back as it was written: text with markup characters, debug comments, sync
 * channels and parameters; a socket trace reaches the listeners whole.
 */
public class TraceRoundTripTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records the tag changes and test starts a listener of the "test" aspect hears. */
    static class TestLog implements TestListener {
        final List<String> seen = new ArrayList<String>();

        public void attachedToAdapter(String aspect, AspectAdapter adapter) {
        }

        public void processTagChange(TagMessage msg) {
            // Records tag@channel, so a test also sees which channel a tag change arrived on.
            seen.add(msg.getTag() + "@" + msg.getChannel());
        }

        public void processTestStart(String name) {
            // Only start names are kept; test ends add nothing.
            seen.add(name);
        }

        public void processTestEnd(String name, boolean verdict) {
        }
    }

    /** What a listener of the "test" aspect hears from the provider. */
    static String heard(TraceProvider provider) throws Exception {
        TestLog log = new TestLog();
        TraceProcessorManager tpm = new TraceProcessorManager();
        tpm.addListener("test", log);
        tpm.addProvider(provider);
        tpm.process();
        // List.toString gives the "[a, b]" form that the tests compare against.
        return log.seen.toString();
    }

    @Test
    public void textAndCommentsReadBackAsWritten() throws Exception {
        File trace = tmp.newFile("t.atrace");
        Tracer.getInstance().addXmlTrace(trace);
        // The debug text holds "--" and "-->", which XML does not allow inside a comment; it is
        // traced first so that a badly written comment would spoil the reading of every failure
        // after it.
        Tracer.getInstance().trace_debug("a -- b --> c");
        // Between them the texts hold <, &, > and the CDATA end marker "]]>".
        String[] texts = {"a < b", "a & b > c", "x ]]> y"};
        for (String text : texts)
            ErrorTracer.traceFailure("test", text, text, null);
        Tracer.getInstance().endTrace();

        final List<String> read = new ArrayList<String>();
        TraceProcessorManager tpm = new TraceProcessorManager();
        tpm.addListener("error", new ErrorListener() {
            public void attachedToAdapter(String aspect, AspectAdapter adapter) {
            }

            public void processTagChange(TagMessage msg) {
            }

            public void processFailure(FailureMessage failure) {
                read.add(failure.getFullDesc());
            }
        });
        tpm.addTrace(trace);
        tpm.process();
        // One failure per text, in the order they were traced.
        assertEquals(Arrays.asList(texts), read);
    }

    @Test
    public void syncWithoutChannelGetsTheDefaultChannel() throws Exception {
        File trace = tmp.newFile("s.atrace");
        // The sync element has no channel attribute, so it should get the def-channel value 7 set
        // on the root.
        Files.write(trace.toPath(), "<trace t:def-channel=\"7\"><sync aspect=\"test\" name=\"s\"/></trace>"
                .getBytes(StandardCharsets.UTF_8));
        assertEquals("[s@7]", heard(new XmlFileParser(trace)));
    }

    @Test
    public void parameterNodeNamedAtRunTime() {
        // Building "param" at run time gives a String that is not the interned literal, so this
        // passes only if fromNode compares the node name by content, not by identity.
        TraceNode n = new TraceNode(new StringBuilder("par").append("am").toString(), "name", "i");
        assertEquals("i", Parameter.fromNode(n).getName());
    }

    /**
     * The server finds the queue empty just before the handler queues the whole trace and ends;
     * the queued messages are still fired.
     */
    @Test(timeout = 60000)
    public void socketMessagesQueuedAsTheHandlerEndsAreFired() throws Exception {
        class LateServer extends XmlSocketServer {
            boolean waited;

            LateServer() throws java.io.IOException {
                // Port 0 lets the system pick a free port, which localPort reads back.
                super(0, true);
            }

            int localPort() {
                return serverSock.getLocalPort();
            }

            @Override
            protected AbstractTraceMessage pollMessage() {
                // While a handler is listed in threads, the first poll skips the queue, spins
                // until shutdownFlag is set and returns null as if the queue were empty, so the
                // handler can queue the whole trace and end in the meantime.
                boolean running;
                synchronized (threads) {
                    running = !threads.isEmpty();
                }
                // After that one delayed poll, or while no handler is running, polling goes
                // through the normal path.
                if (waited || !running)
                    return super.pollMessage();
                waited = true;
                while (!shutdownFlag)
                    Thread.yield();
                return null;
            }
        }
        LateServer server = new LateServer();
        // Closing the socket at the end of this block ends the connection, so the handler gets the
        // whole trace and then stops.
        try (Socket s = new Socket("127.0.0.1", server.localPort());
                OutputStream os = s.getOutputStream()) {
            os.write("<trace t:def-channel=\"0\"><test:start name=\"t1\"/></trace>".getBytes(StandardCharsets.UTF_8));
        }
        // The trace was queued after the empty poll, yet t1 must still be fired.
        assertEquals("[t1]", heard(server));
    }
}
