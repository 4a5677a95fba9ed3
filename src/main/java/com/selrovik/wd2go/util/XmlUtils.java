/*
 * Reads XML responses with Android's pull parser. One helper returns the text of the first element
 * with a given name. The other turns a listing of entry elements into WdFile objects tied to a
 * device. Both walk the stream forward in a single pass and leave it open for the caller.
 */
package com.selrovik.wd2go.util;

import android.util.Xml;

import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils {

    private static final String tag = Log.getTag(XmlUtils.class);

    private XmlUtils() {

    }

    // The returning node should not have a sub-node with the same name.
    public static String getSimpleContent(InputStream instream, String nodeName)
            throws IOException, XmlPullParserException {

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(instream, "UTF-8");
        int eventType;
        // Returns on the first match in document order, so later elements with the same name are
        // ignored; null means no such start tag appeared before the end.
        for (eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG && nodeName.equals(parser.getName())) {
                return parser.nextText();
            }
        }
        return null;
    }

    public static List<WdFile> parseFileList(InputStream instream, Device device)
            throws IOException, XmlPullParserException {

        if (instream == null) {
            return null;
        }
        List<WdFile> files = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // The listing is read as ISO-8859-1, while the name and path values are still
            // URL-decoded as UTF-8 below.
            String encoding = "ISO-8859-1";
            parser.setInput(instream, encoding);
            WdFile file = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // The list is created only when START_DOCUMENT is seen; a document without
                    // entries yields an empty list.
                    files = new ArrayList<WdFile>();
                    break;

                case XmlPullParser.START_TAG:
                    // Each entry start replaces the current WdFile; the child tags that follow
                    // fill its fields until the matching end tag adds it to the list.
                    if ("entry".equals(parser.getName())) {
                        file = new WdFile();
                    }
                    if (file != null) {
                        if ("name".equals(parser.getName())) {
                            file.name = URLDecoder.decode(parser.nextText(), "UTF-8");
                            // fullPath is rebuilt from the current fullPath and the decoded name,
                            // so the result depends on whether path came before name; a later path
                            // element overwrites it.
                            file.fullPath = FileUtils.packageWdFilePath(file.fullPath, file.name);
                        } else if ("is_dir".equals(parser.getName())) {
                            // parseBoolean yields true only for "true" in any letter case; any
                            // other text, including empty text, gives false.
                            file.isFolder = Boolean.parseBoolean(parser.nextText());
                        } else if ("path".equals(parser.getName())) {
                            file.fullPath = URLDecoder.decode(parser.nextText(), "UTF-8");
                        } else if ("mtime".equals(parser.getName())) {
                            // Non-numeric mtime or size text raises NumberFormatException, which
                            // is handled below.
                            file.modifiedDate = Long.parseLong(parser.nextText());
                        } else if ("size".equals(parser.getName())) {
                            file.size = Long.parseLong(parser.nextText());
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if ("entry".equals(parser.getName())) {
                        file.setDevice(device);
                        files.add(file);
                    }
                    break;
                }
                eventType = parser.next();
            }
        } catch (NumberFormatException e) {
            Log.e(tag, "parseFileList", e);
            throw new XmlPullParserException(e.toString(), null, e);
        } catch (IOException e) {
            Log.e(tag, "parseFileList", e);
            throw e;
        } catch (XmlPullParserException e) {
            Log.e(tag, "parseFileList", e);
            throw e;
        } catch (Exception e) {
            Log.e(tag, "parseFileList", e);
            throw new XmlPullParserException(e.toString(), null, e);
        }

        return files;
    }

}
