package ch.obvobex.app.util.wglibrary.plist;

/**
 * Raised when a file is not a readable XML property list.
 */
public class XmlParseException extends Exception {

    /**
     * The parser's failure stays reachable as the cause.
     */
    public XmlParseException(Throwable cause) {
        super(cause);
    }
}
