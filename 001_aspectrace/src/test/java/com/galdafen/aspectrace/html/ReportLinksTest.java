/*
 * Builds small HtmlReportPage subclasses with a fixed path, aspect and channel, then checks links
 * in two ways: by generating a report into a temporary folder and reading the written files, and
 * by calling the page reference methods directly.
 */
package com.galdafen.aspectrace.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galdafen.aspectrace.ref.ReferenceResolver;

/**
 * Links between report pages: auto-references by tag and channel, equal links kept once, and
 * paths relative to the referring page.
 */
public class ReportLinksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The body is empty, so a generated file holds only what the ReportGenerator adds, such as
     * links.
     */
    static class Page extends HtmlReportPage {
        String aspect;

        Page(String path, String aspect, String channel) {
            super(path);
            this.aspect = aspect;
            setAssociatedChannel(channel);
        }

        @Override
        public String getAspect() {
            return aspect;
        }

        @Override
        public void generatePageBody(PrintWriter pw) {
        }
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void autoRefsLinkPagesOfTheSameTagAndChannel() throws Exception {
        final Page test = new Page("test/t.html", "test", "0");
        Page failure = new Page("failure/f.html", "error", "0");
        Page otherChannel = new Page("failure/g.html", "error", "1");
        // Both error pages carry the mark "test.0" under tag "test"; they differ only in channel.
        Set<String> marks = Collections.singleton("test.0");
        failure.setTagMarks(Collections.singletonMap("test", marks));
        otherChannel.setTagMarks(Collections.singletonMap("test", marks));

        ReportGenerator rg = new ReportGenerator();
        rg.setGenerationDir(tmp.getRoot());
        // Only ref "test.0" on channel "0" resolves to the test page; for g.html on channel "1"
        // the resolver returns null.
        rg.addRefResolver("test", new ReferenceResolver<HtmlReportPage>() {
            public HtmlReportPage resolve(String channel, String ref) {
                return "test.0".equals(ref) && "0".equals(channel) ? test : null;
            }
        });
        rg.addAutoRef("error", "test", true);
        rg.addPages(new ReportPage[] {test, failure, otherChannel});
        rg.generateReport();

        // The href goes from failure/ up one level into test/ and keeps the mark as its anchor,
        // while the link text is the path from the report root.
        assertTrue(read("failure/f.html").contains("<a href=\"../test/t.html#test.0\">test/t.html#test.0</a>"));
        // The link back to the referring page has no anchor.
        assertTrue(read("test/t.html").contains("<a href=\"../failure/f.html\">failure/f.html</a>"));
        // With nothing resolved, g.html gets no context links, and the test page gets no link back
        // to it.
        assertFalse(read("failure/g.html").contains("Context links"));
        assertFalse(read("test/t.html").contains("g.html"));
    }

    @Test
    public void equalLinkIsKeptOnceAndChildLinksGoToParentMark() {
        Page from = new Page("a/b/x.html", null, null);
        Page to = new Page("a/c/y.html", null, null);
        // The first add returns true; a PageRef with the same from, to and mark is then refused as
        // equal.
        assertTrue(from.addPageRef(to, "m"));
        assertFalse(from.addPageRef(new PageRef(from, to, "m")));
        // A null mark counts as a different link, so this one is added.
        assertTrue(from.addPageRef(to, null));
        // From a/b/ to a/c/: up one level, then c/y.html, followed by #m.
        assertEquals("../c/y.html#m", to.getRelativeRef(from, "m"));

        // A page with no path and parent to under mark "sect": its reference goes to the parent's
        // file and the parent's mark, and the requested mark "other" is dropped.
        Page child = new Page(null, null, null);
        child.setParent(to, "sect");
        assertEquals("../c/y.html#sect", child.getRelativeRef(from, "other"));
        // The same directory gives the bare file name.
        assertEquals("y.html", to.getRelativePathFrom("a/c/z.html"));
        // From a/b/x.html, index.html at the root is two levels up.
        assertEquals("../../index.html", new Page("index.html", null, null).getRelativePathFrom(from));
    }
}
