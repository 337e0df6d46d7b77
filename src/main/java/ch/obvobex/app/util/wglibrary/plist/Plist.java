package ch.obvobex.app.util.wglibrary.plist;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes XML property lists of nested dicts and strings.
 */
public class Plist {

    /**
     * Gives the root object; dicts come back as changeable maps.
     */
    public static Object load(File file) throws XmlParseException, IOException {
        try {
            // toJavaObject turns dicts into maps and strings into Java strings.
            return PropertyListParser.parse(file).toJavaObject();
        } catch (IOException e) {
            // I/O failures pass through unchanged, so a missing or unreadable file stays apart
            // from a malformed one.
            throw e;
        } catch (Exception e) {
            // Any other failure of the parser counts as a bad format.
            throw new XmlParseException(e);
        }
    }

    /**
     * Writes the object as an XML plist; map entries whose value is null are left out.
     */
    public static void store(Object object, File file) throws IOException {
        PropertyListParser.saveAsXML(NSObject.fromJavaObject(withoutNulls(object)), file);
    }

    /**
     * Only maps are rebuilt, recursively. Any other value, a list included, is returned as it is.
     */
    private static Object withoutNulls(Object object) {
        if (!(object instanceof Map)) {
            return object;
        }
        // A new map, so the caller's map is never changed. Keys become strings; two keys with the
        // same toString leave only the one met last.
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
            if (entry.getValue() != null) {
                result.put(entry.getKey().toString(), withoutNulls(entry.getValue()));
            }
        }
        return result;
    }
}
