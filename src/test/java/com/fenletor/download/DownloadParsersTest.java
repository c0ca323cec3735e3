/*
 * Robolectric tests cover two XML readers and one writer. DownloadRevisionParser turns a revision
 * file into its update time and ordered items. DownloadLogger records each item's outcome and
 * serialises it, and DownloadLogParser reads that output back. Each test writes its input into a
 * JUnit temporary folder that is removed after the test, so tests share no files. A null result
 * marks a file that is missing or cannot be read; an empty list marks a readable log in a format
 * the parser does not take.
 */
package com.fenletor.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenletor.download.data.DownloadLogItem;
import com.fenletor.download.data.DownloadRevision;
import com.fenletor.download.data.DownloadRevisionItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The revision file names what to download; the download log, written by DownloadLogger, tells
 * the next sync which files did not finish.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadParsersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The parsers take a path string rather than a File, so the file is created under the rule's
     * folder and its path is returned; newFile fails if the same name is used twice within one
     * test.
     */
    private String write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    // --- revision ---

    @Test
    public void revisionListsEveryItemsElementAtAnyDepthWithItsTimestamp() throws Exception {
        // The three items sit at different depths, and one has no timestamp attribute, so this
        // input covers nested lookup and the missing-attribute case at once.
        String path = write("revision.xml", "<revision update_at=\"2024-05-01 10:00\">"
                + "<items timestamp=\"1\">/playlist1/config.xml</items>"
                + "<folder><items timestamp=\"2\">/image/a.jpg</items></folder>"
                + "<items>/video/b.mp4</items>"
                + "</revision>");

        DownloadRevision revision = DownloadRevisionParser.INSTANCE.parseXml(path);

        assertEquals("2024-05-01 10:00", revision.getUpdateAt());
        assertEquals(3, revision.getItemList().size());
        // Index 1 is the nested element, so document order is kept across nesting; the comparison
        // relies on DownloadRevisionItem equality by path and timestamp.
        assertEquals(new DownloadRevisionItem("/image/a.jpg", "2"), revision.getItemList().get(1));
        // An items element without a timestamp attribute gives an empty timestamp, not null.
        assertEquals("", revision.getItemList().get(2).getTimestamp());
        assertEquals(Arrays.asList("/playlist1/config.xml", "/image/a.jpg", "/video/b.mp4"),
                Arrays.asList(revision.getItemArray()));
    }

    @Test
    public void aMissingOrEmptyRevisionFileGivesNull() throws Exception {
        // A file that was never created and a zero-byte file both give null, not an empty
        // revision.
        assertNull(DownloadRevisionParser.INSTANCE.parseXml(new File(folder.getRoot(), "none.xml").getPath()));
        assertNull(DownloadRevisionParser.INSTANCE.parseXml(write("empty.xml", "")));
    }

    @Test
    public void anyPlaylistsConfigFileIsStoredAsTheRootConfig() {
        // Only the playlist's config path is remapped, losing its playlist folder; other paths are
        // stored as given.
        assertEquals("/config.xml", new DownloadRevisionItem("/playlist1/config.xml", "1").getLocalPath());
        assertEquals("/image/a.jpg", new DownloadRevisionItem("/image/a.jpg", "1").getLocalPath());
    }

    // --- download log ---

    @Test
    public void aLogWrittenByDownloadLoggerReadsBackItemByItem() throws Exception {
        // Three items cover each state a log entry can be in: completed, failed, and never
        // finished.
        DownloadLogger logger = new DownloadLogger("playlist1", "http://server/media", Arrays.asList(
                new DownloadRevisionItem("/image/a.jpg", "10"),
                new DownloadRevisionItem("/image/b.jpg", "20"),
                new DownloadRevisionItem("/video/c.mp4", "30")));
        logger.completeDownloadLog(0);
        logger.failDownloadLog(1, "timeout");
        // item 2 is never finished, so it has no completeAt
        File log = folder.newFile("log.xml");
        // The log is saved to a real file and read back by path, so this is a round trip through
        // the actual format.
        logger.saveDownloadLog(log);

        List<DownloadLogItem> items = DownloadLogParser.INSTANCE.parseXml(log.getPath());

        assertNotNull(items);
        assertEquals(3, items.size());
        assertEquals("/image/a.jpg", items.get(0).getPath());
        assertTrue(items.get(0).getComplete());
        // Only presence is checked, because the completion time comes from the clock.
        assertNotNull(items.get(0).getCompleteAt());
        assertEquals("10", items.get(0).getTimestamp());
        // A failed item reads back as not complete, like the unfinished one, but it still keeps
        // its timestamp.
        assertFalse(items.get(1).getComplete());
        assertEquals("20", items.get(1).getTimestamp());
        assertFalse(items.get(2).getComplete());
        assertNull(items.get(2).getCompleteAt());
        assertEquals("/video/c.mp4", items.get(2).getPath());
    }

    @Test
    public void loggerCountsOnlyCompletedItems() throws Exception {
        DownloadLogger logger = new DownloadLogger("playlist1", "http://server/media", Arrays.asList(
                new DownloadRevisionItem("/image/a.jpg", "10"),
                new DownloadRevisionItem("/image/b.jpg", "20")));
        // Completing index 1 rather than 0 shows that the count does not depend on position.
        logger.completeDownloadLog(1);

        String xml = logger.toXml();

        // The counts are matched as substrings of toXml, so these lines pin the exact attribute
        // names and quoting.
        assertTrue(xml.contains("numOfComplete=\"1\""));
        assertTrue(xml.contains("numOfTask=\"2\""));
    }

    @Test
    public void onlyVersion2LogsAreRead() throws Exception {
        // This root has no version attribute. The file parses, but it yields an empty list rather
        // than null.
        String path = write("old.xml", "<log complete=\"true\"><items complete=\"true\" timestamp=\"1\">/image/a.jpg</items></log>");

        assertTrue(DownloadLogParser.INSTANCE.parseXml(path).isEmpty());
    }

    @Test
    public void aMissingOrBrokenLogGivesNull() throws Exception {
        assertNull(DownloadLogParser.INSTANCE.parseXml(new File(folder.getRoot(), "none.xml").getPath()));
        // This log declares version 2.0, but its item has only a complete flag. The whole result
        // is then null, not a shorter list.
        assertNull(DownloadLogParser.INSTANCE.parseXml(write("broken.xml",
                "<log version=\"2.0\"><items><item><complete>true</complete></item></items></log>")));
    }
}
