/*
 * Maps a file path to a content type by its extension, from a fixed table of web, media and font
 * types. Anything outside the table falls back to the generic binary type.
 */
package app.mime;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MimeTypes {

    /**
     * Also the answer for paths with no extension, so callers always get a non-null type.
     */
    public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /**
     * Filled once by the static block below and only read after that; keys are lower-case
     * extensions without the dot.
     */
    private static final Map<String, String> types = new HashMap<String, String>();

    static {
        types.put("mp3", "audio/mpeg");
        types.put("mp4", "video/mp4");
        types.put("html", "text/html");
        types.put("htm", "text/html");
        types.put("js", "application/javascript");
        types.put("css", "text/css");
        types.put("json", "application/json");
        types.put("png", "image/png");
        types.put("jpg", "image/jpeg");
        types.put("jpeg", "image/jpeg");
        types.put("gif", "image/gif");
        types.put("svg", "image/svg+xml");
        types.put("xml", "text/xml");
        types.put("txt", "text/plain");
        types.put("woff", "font/woff");
        types.put("woff2", "font/woff2");
        types.put("ttf", "font/ttf");
        types.put("otf", "font/otf");
    }

    /**
     * Looks the type up by the extension of the last path segment, ignoring case. For example
     * "a/B.JPG" gives "image/jpeg". Unknown or missing extensions give application/octet-stream.
     */
    public static String getMimeType(String path) {
        // lastIndexOf gives -1 when there is no slash, so the whole path is the name; a dot in a
        // folder name, as in "v1.2/readme", is then ignored.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Covers "readme" and "file."; ".htaccess" passes with dot 0 and then misses the table.
        if (dot < 0 || dot == name.length() - 1) {
            return DEFAULT_MIME_TYPE;
        }
        String type = types.get(name.substring(dot + 1).toLowerCase(Locale.US));
        return type != null ? type : DEFAULT_MIME_TYPE;
    }
}
