/*
 * Reads the signage XML files from disk with the DOM parser and answers scheduling questions about
 * them: which layout matches a type and id, which playlist applies today, which items are inside
 * their time window, the panel-wide settings, and the list of time boundaries. parseXml builds on
 * getLayout and isExcludingDay, and getTextFromPlaylist builds on parseXml and checkItemAvailable.
 * The chain is: find the layout, then today's playlist, then filter its items by time. Every
 * method that parses a file writes into the same static fields, so those fields reflect only the
 * latest call. Errors are logged and turned into null, false, or an empty or partly filled result
 * rather than thrown.
 */
package com.fenletor.signage.core;

import android.util.Log;

import com.fenletor.common.Debug;
import com.fenletor.layout.data.PanelLayout;
import com.fenletor.layout.data.PanelSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlaylistXmlParser {
    private static String TAG = "parseXML";

    /**
     * These four fields are overwritten by every parse method below, so after any call they hold
     * that call's builder, document, element list and list length.
     */
    private static DocumentBuilder documentBuilder;
    private static Document document;
    private static NodeList elements;
    private static int iElementLength;

    /**
     * Get the playlist of today from the target layout.
     * @param XMLInString the path of the playlist xml file
     * @param layoutID the ID of the selected layout in playlist setting
     * @param layoutType layout content type
     * @return the playlist items of the selected layout, or null if none
     */
    public static NodeList parseXml(String XMLInString, String layoutID, String layoutType) {
        try {
            // getLayout returns null when the file has no matching layout or fails to parse; the
            // next line then throws, and the catch below turns that into a null result.
            Element layout = getLayout(XMLInString, layoutID, layoutType);
            NodeList playlists = layout.getElementsByTagName("playlist");

            // One Calendar serves both the excluded-date check and the weekday lookup, so both use
            // the same moment.
            Calendar cal = Calendar.getInstance();
            boolean isExcludingDay = isExcludingDay(layout, cal);

            // Calendar numbers weekdays from 1 for Sunday to 7 for Saturday, so a playlist with
            // day="2" is picked on Mondays.
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            // The first playlist whose day matches wins and later matches are ignored;
            // getElementsByTagName searches all descendants of the layout, not only its direct
            // children.
            for (int i = 0; i < playlists.getLength(); i++) {
                Element selectedLayout = (Element) playlists.item(i);

                // On a date listed in excludingDays only a playlist marked day="excluding" is
                // eligible and the weekday playlists are skipped entirely; if no playlist is
                // marked that way the result is null.
                if (isExcludingDay) {
                    if (selectedLayout.getAttribute("day").equalsIgnoreCase("excluding")
                    ) {
                        return selectedLayout.getElementsByTagName("item");
                    }
                } else {
                    if (selectedLayout.getAttribute("day").equalsIgnoreCase(Integer.toString(dayOfWeek))) {
                        return selectedLayout.getElementsByTagName("item");
                    }
                }
            }

            // Reached when no playlist matches today, including when the layout holds no playlists
            // at all.
            return null;
        } catch (Exception e) {
            Log.e(TAG, "parseXml error : " + e.toString());
            Debug.write(TAG, "parseXml error : " + e.toString());
        }
        return null;
    }

    /**
     * Parses the file fresh on each call and returns the layout whose type and id both match,
     * ignoring case. The loop does not stop at a match, so with duplicate type and id the last one
     * in document order is returned. Returns null for a file without layout elements, for no
     * match, or when opening or parsing fails.
     */
    public static Element getLayout(String XMLInString, String layoutID, String layoutType) {
        Element selectedLayout = null;
        try {
            Debug.write(TAG, "start parse XML : " + XMLInString);
            File inputFile = new File(XMLInString);
            documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            document = documentBuilder.parse(inputFile);

            // normalize merges adjacent text nodes, so getTextContent on items read later returns
            // their text as one string.
            document.getDocumentElement().normalize();
            elements = document.getElementsByTagName("layout");
            iElementLength = elements.getLength();
            if (iElementLength == 0) {
                return null;
            }

            Debug.write(TAG, "type : " + layoutType);
            for (int i = 0; i < iElementLength; i ++) {

                Element el = (Element) elements.item(i);

                // Both type strings are upper-cased with the default locale before a
                // case-insensitive compare; the id is compared case-insensitively as given.
                if (el.getAttribute("type")
                        .toUpperCase(Locale.getDefault())
                        .equalsIgnoreCase(layoutType.toUpperCase(Locale.getDefault()))
                        && el.getAttribute("id").equalsIgnoreCase(layoutID)
                ) {
                    selectedLayout = el;
                }
            }

            if(selectedLayout == null) {
                Debug.write(TAG, "element : empty");
            }
        } catch (Exception e) {
            Debug.write(TAG, "parseXml error : " + e.toString());
        }

        return selectedLayout;
    }

    /**
     * Get the last layout element of the given type from the xml file
     */
    public static Element findLayoutByType(String XMLInString, String layoutType) {
        // Same parse and scan as getLayout but matching on type alone, so the id plays no part and
        // with several layouts of one type the last in the file is returned.
        Element selectedLayout = null;
        try {
            Debug.write(TAG, "start parse XML : " + XMLInString);
            File inputFile = new File(XMLInString);
            documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            document = documentBuilder.parse(inputFile);

            document.getDocumentElement().normalize();
            elements = document.getElementsByTagName("layout");
            iElementLength = elements.getLength();
            if (iElementLength == 0) {
                return null;
            }

            Debug.write(TAG, "type : " + layoutType);
            for (int i = 0; i < iElementLength; i ++) {

                Element el = (Element) elements.item(i);

                if (el.getAttribute("type")
                        .toUpperCase(Locale.getDefault())
                        .equalsIgnoreCase(layoutType.toUpperCase(Locale.getDefault()))
                ) {
                    selectedLayout = el;
                }
            }

            if(selectedLayout == null) {
                Debug.write(TAG, "element : empty");
            }
        } catch (Exception e) {
            Debug.write(TAG, "parseXml error : " + e.toString());
        }

        return selectedLayout;
    }

    /**
     * Check the contents are available in this time slot
     * @param playlistItem the item to be check
     * @return true to display false to skip
     */
    public static boolean checkItemAvailable(Element playlistItem) {
        // Starts false so that any parsing failure below leaves the item hidden.
        boolean isAvailable = false;
        // get current time
        try {
            Calendar cal = Calendar.getInstance();
            String yearStr = Integer.toString(cal.get(Calendar.YEAR));
            String monthStr = String.format(Locale.getDefault(), "%02d", (cal.get(Calendar.MONTH) + 1));
            String dayOfMonthStr = String.format(Locale.getDefault(), "%02d", cal.get(Calendar.DAY_OF_MONTH));
            // The time attribute is read as start-end in HH:mm, for example "08:30-17:00"; each
            // half gets today's date and ":00" seconds, giving start "<today> 08:30:00" and end
            // "<today> 17:00:00".
            String timeRange = playlistItem.getAttribute("time");
            String dateFormat = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            // The split uses the first hyphen; without one, indexOf returns -1, substring throws,
            // and the catch yields false.
            String startTimeInString = yearStr + "-" + monthStr + "-" + dayOfMonthStr + " " + timeRange.substring(0, timeRange.indexOf("-")) + ":00";
            String endTimeInString = yearStr + "-" + monthStr + "-" + dayOfMonthStr + " " + timeRange.substring(timeRange.indexOf("-") + 1) + ":00";

            Calendar startTimeInCal = Calendar.getInstance();
            Calendar endTimeInCal = Calendar.getInstance();
            startTimeInCal.setTime(sdf.parse(startTimeInString));
            endTimeInCal.setTime(sdf.parse(endTimeInString));

            // Both comparisons are strict, so the item is unavailable at exactly its start or end
            // instant; for a range like "22:00-02:00" the end falls before the start on the same
            // day, so the item is never available.
            if (cal.compareTo(startTimeInCal) > 0 && cal.compareTo(endTimeInCal) < 0) {
                isAvailable = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "checkItemAvailable error : " + e.toString());
        }
        return isAvailable;
    }

    /**
     * Get the texts of the target layout that are available at the current time.
     * @param XMLInString the path of the playlist xml file
     * @param layoutID the ID of the selected layout in playlist setting
     * @return the available texts of the selected layout
     */
    public static ArrayList<String> getTextFromPlaylist(String XMLInString, String layoutID) {
        ArrayList<String> messages = new ArrayList<>();

        try {
            // Only layouts of type text are searched; if parseXml returns null, getLength throws
            // and the catch returns the empty list.
            NodeList elements = parseXml(XMLInString, layoutID, "text");

            for (int i = 0; i < elements.getLength(); i ++) {
                Element playlistItem = (Element)elements.item(i);
                if (checkItemAvailable(playlistItem)) {
                    // Adding at index size appends, so the texts keep their document order.
                    messages.add(messages.size(), elements.item(i).getTextContent());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getTextFromPlaylist error : " + e.toString());
        }

        return messages;
    }

    /**
     * Get the PanelSettings from the xml file
     * @param XMLInString the path of the playlist xml file
     * @return the PanelSettings
     */
    public static PanelSettings getPanelSettings(String XMLInString) {
        // Created up front so that a missing file, a file without a signage element, or a parsing
        // error still returns an object, filled only with what was read before that point.
        PanelSettings panelSettings = new PanelSettings();
        try {
            Debug.write(TAG, "start parse XML : " + XMLInString);
            File inputFile = new File(XMLInString);
            if (inputFile.exists()) {
                documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                document = documentBuilder.parse(inputFile);

                document.getDocumentElement().normalize();
                // Only the first signage element is read; any further ones are ignored.
                elements = document.getElementsByTagName("signage");
                iElementLength = elements.getLength();
                if (iElementLength == 0) {
                    return panelSettings;
                }

                Element content = (Element) elements.item(0);
                int version = 1;
                // v1 no version field
                if (!content.getAttribute("version").isEmpty()) {
                    version = Integer.parseInt(content.getAttribute("version"));
                }

                panelSettings.setVersion(version);
                panelSettings.setLayoutID(content.getAttribute("layout"));
                panelSettings.setBgImageUri(content.getAttribute("bg_image"));
                panelSettings.setBgColor(content.getAttribute("bg_color"));
                panelSettings.setFontColor(content.getAttribute("font_color"));
                // An empty orientation defaults to "1"; the other attributes are passed on as
                // read, and DOM returns an empty string for any that are absent.
                panelSettings.setOrientation(content.getAttribute("orientation").isEmpty() ? "1" : content.getAttribute("orientation"));

                // This searches all descendants of the signage element, so nested layout elements
                // are also collected, in document order.
                NodeList elementPanelLayout = content.getElementsByTagName("layout");

                ArrayList<PanelLayout> list = new ArrayList<PanelLayout>();
                for (int index = 0; index < elementPanelLayout.getLength(); index++) {
                    Element elPanelLayout = (Element) elementPanelLayout.item(index);
                    PanelLayout panelLayout = new PanelLayout(
                            elPanelLayout.getAttribute("id"),
                            elPanelLayout.getAttribute("type"),
                            elPanelLayout.getAttribute("value1"),
                            elPanelLayout.getAttribute("width"),
                            elPanelLayout.getAttribute("height"),
                            elPanelLayout.getAttribute("left"),
                            elPanelLayout.getAttribute("top"),
                            elPanelLayout.getAttribute("bg_image"),
                            elPanelLayout.getAttribute("bg_color"),
                            elPanelLayout.getAttribute("font_color"),
                            elPanelLayout.getAttribute("font_size"));
                    list.add(panelLayout);
                }
                panelSettings.setLayoutList(list);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return panelSettings;
    }

    /**
     * Collects each distinct start and end time of today's items across all playlists in the file,
     * in first-seen order. For example, items "08:00-12:00" and "12:00-18:00" give [08:00, 12:00,
     * 18:00]. Returns null when the file has no playlist element, but an empty or partly filled
     * list when parsing or splitting fails.
     */
    public static ArrayList<String> getTimeList(String xmlInString) {
        ArrayList<String> timeArr = new ArrayList<>();
        try {
            Debug.write(TAG, "start parse XML : " + xmlInString);
            File inputFile = new File(xmlInString);
            documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            document = documentBuilder.parse(inputFile);

            document.getDocumentElement().normalize();
            elements = document.getElementsByTagName("playlist");
            iElementLength = elements.getLength();
            if (iElementLength == 0) {
                return null;
            }

            Calendar cal = Calendar.getInstance();
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            for (int i = 0; i < iElementLength; i++) {
                Element selectedLayout = (Element) elements.item(i);
                // A playlist sits directly in its layout, which holds the excludingDays.
                Node layout = selectedLayout.getParentNode();
                // The Element check guards the cast, since a root playlist's parent is the
                // Document. On an excluded date only playlists marked excluding contribute;
                // otherwise only those whose day equals today's Calendar weekday number do.
                String day = layout instanceof Element && isExcludingDay((Element) layout, cal) ? "excluding" : Integer.toString(dayOfWeek);
                if (selectedLayout.getAttribute("day").equalsIgnoreCase(day)) {
                    NodeList items = selectedLayout.getElementsByTagName("item");
                    for (int j = 0; j < items.getLength(); j++) {
                        Element item = (Element) items.item(j);
                        String time = item.getAttribute("time");
                        // A time without a hyphen yields a one-element array, so reading index 1
                        // throws and the catch returns the times gathered so far.
                        String[] timeArray = time.split("-");
                        // The contains checks keep each time once even when several items share a
                        // boundary.
                        if (timeArr.contains(timeArray[0]) == false) {
                            timeArr.add(timeArray[0]);
                        }

                        if (timeArr.contains(timeArray[1]) == false) {
                            timeArr.add(timeArray[1]);
                        }
                    }
                }

            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return timeArr;
    }

    /**
     * Whether the calendar's date is one of the layout's excludingDays dates.
     */
    private static boolean isExcludingDay(Element layout, Calendar cal) {
        // Only the first excludingDays element is consulted, and getElementsByTagName finds it at
        // any depth inside the layout.
        NodeList excludingDaysList = layout.getElementsByTagName("excludingDays");
        String yearStr = Integer.toString(cal.get(Calendar.YEAR));
        String monthStr = String.format(Locale.ENGLISH, "%02d", (cal.get(Calendar.MONTH) + 1));
        String dayOfMonthStr = String.format(Locale.ENGLISH, "%02d", cal.get(Calendar.DAY_OF_MONTH));
        // Today's date as yyyy-MM-dd, built with English digits so the hyphen formatter below can
        // parse it.
        String dateString = yearStr + "-" + monthStr + "-" + dayOfMonthStr;
        boolean isExcludingDay = false;

        if (excludingDaysList != null && excludingDaysList.getLength() > 0) {
            Element excludingDays = (Element) excludingDaysList.item(0);
            NodeList excludingDaysArray = excludingDays.getElementsByTagName("date");

            for (int i = 0; i < excludingDaysArray.getLength(); i ++) {
                //Get content date format
                DateTimeFormatter dtf1 = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH);
                //Get excluding date format
                DateTimeFormatter dtf2 = DateTimeFormatter.ofPattern("yyyy/MM/dd", Locale.ENGLISH);
                // Each date text is parsed with the slash pattern yyyy/MM/dd, reformatted with the
                // hyphen pattern and parsed again, which gives a LocalDate comparable with today.
                // A text in any other form throws DateTimeParseException, which reaches the
                // caller's catch.
                LocalDate excludingDate = LocalDate.parse(dtf1.format(LocalDate.parse(excludingDaysArray.item(i).getTextContent(), dtf2)), dtf1);
                LocalDate currentDate = LocalDate.parse(dateString, dtf1);

                Log.e(TAG, "parseXml LocalDate : excludeDate : " + excludingDate + " || currentDate : " + (currentDate));
                // The loop keeps going after a match, so the result is true if any listed date
                // equals today.
                if (excludingDate.compareTo(currentDate) == 0) {
                    isExcludingDay = true;
                }
            }
        }
        return isExcludingDay;
    }
}
