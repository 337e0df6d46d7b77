/*
 * Tests that CacheManager keeps ETag and modified strings per URL in a plist file. Values written
 * by writeCacheToPlist are read back by a new instance built on the same file. An ETag set to null
 * stays absent after another write, while the modified string is kept. A file that is not a
 * property list loads as an empty cache that still accepts new values.
 */
package ch.obvobex.app.util.wglibrary.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    private static final String PAGE = "http://www.obvobex.ch/de/home.html";

    @Test
    public void validatorsSurviveTheFileAndAForgottenOneStaysForgotten() throws Exception {
        File plist = File.createTempFile("cache", ".plist");
        CacheManager cache = new CacheManager(plist);
        cache.setETagString(PAGE, "\"abc\"");
        cache.setModifiedString(PAGE, "Sat, 12 Dec 2026 09:00:00 GMT");
        cache.writeCacheToPlist();

        CacheManager read = new CacheManager(plist);
        assertEquals("\"abc\"", read.getETagString(PAGE));
        // Setting null removes only this URL's ETag; the next instance checks that the removal was
        // written and the modified string survived.
        read.setETagString(PAGE, null);
        read.writeCacheToPlist();

        CacheManager again = new CacheManager(plist);
        assertNull(again.getETagString(PAGE));
        assertEquals("Sat, 12 Dec 2026 09:00:00 GMT", again.getModifiedString(PAGE));
    }

    @Test
    public void aFileThatIsNoPlistGivesAnEmptyCache() throws Exception {
        File broken = File.createTempFile("cache", ".plist");
        Files.write(broken.toPath(), "not a property list".getBytes("UTF-8"));

        // The constructor must not throw on such a file; it starts empty instead.
        CacheManager cache = new CacheManager(broken);

        assertNull(cache.getETagString(PAGE));
        cache.setETagString(PAGE, "\"new\"");
        assertEquals("\"new\"", cache.getETagString(PAGE));
    }
}
