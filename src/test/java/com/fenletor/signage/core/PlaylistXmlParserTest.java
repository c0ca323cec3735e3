/*
 * Checks PlaylistXmlParser.getPanelSettings against small config.xml files written into a JUnit
 * temporary folder: a version-2 document with panel attributes and two layouts, and a document
 * with no version attribute. Each test writes one file, passes its path to the parser and compares
 * the PanelSettings and PanelLayout values it returns.
 */
package com.fenletor.signage.core;

import static org.junit.Assert.assertEquals;

import com.fenletor.layout.data.LayoutType;
import com.fenletor.layout.data.PanelLayout;
import com.fenletor.layout.data.PanelSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlaylistXmlParserTest {
    /**
     * The rule gives each test a fresh directory and deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String write(String xml) throws Exception {
        // newFile fails if the name already exists, so each test can call write only once.
        File file = folder.newFile("config.xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void readsPanelSettingsAndLayoutsOfVersion2() throws Exception {
        String path = write("<signage version=\"2\" layout=\"101\" bg_image=\"bg.png\" bg_color=\"#000000\" font_color=\"#FFFFFF\">"
                + "<layout id=\"101\" type=\"VIDEO\" width=\"1280\" height=\"720\" left=\"0\" top=\"0\" bg_color=\"#112233\" font_size=\"30\"/>"
                + "<layout id=\"102\" type=\"TEXT\" value1=\"x\" width=\"1280\" height=\"80\" left=\"0\" top=\"720\"/>"
                + "</signage>");

        PanelSettings settings = PlaylistXmlParser.getPanelSettings(path);

        assertEquals(2, settings.getVersion());
        assertEquals("101", settings.getLayoutID());
        assertEquals("bg.png", settings.getBgImageUri());
        // The config sets no orientation, so "1" is the value expected when the attribute is
        // missing.
        assertEquals("1", settings.getOrientation());
        assertEquals(2, settings.getLayoutList().size());
        // Layouts come back in document order: the VIDEO layout first, the TEXT layout second.
        PanelLayout video = settings.getLayoutList().get(0);
        assertEquals(LayoutType.VIDEO, video.getType());
        assertEquals(1280, video.getWidth());
        // Colours are kept as the strings written, with the leading '#'.
        assertEquals("#112233", video.getBgColor());
        assertEquals(30, video.getFontSize());
        PanelLayout text = settings.getLayoutList().get(1);
        assertEquals(LayoutType.TEXT, text.getType());
        assertEquals(720, text.getTop());
        assertEquals("x", text.getValue1());
    }

    @Test
    public void configWithoutVersionIsVersion1() throws Exception {
        // Without a version attribute the parser reports version 1, and the layout attribute is
        // still read as a string.
        PanelSettings settings = PlaylistXmlParser.getPanelSettings(write("<signage layout=\"3\"/>"));
        assertEquals(1, settings.getVersion());
        assertEquals("3", settings.getLayoutID());
    }
}
