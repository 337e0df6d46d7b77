/*
 * Robolectric tests that unpack a zip from an input folder with UnzipperService and check the
 * output folder and any toast. zipWith builds each archive in memory, so a test controls the exact
 * entries, including a truncated archive and an entry that points above the folder.
 */
package ch.obvobex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ch.obvobex.app.Host;

@RunWith(RobolectricTestRunner.class)
public class UnzipperServiceTest {

    private static byte[] zipWith(String... entryNames) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entryName : entryNames) {
                zip.putNextEntry(new ZipEntry(entryName));
                for (int i = 0; i < 2000 && !entryName.endsWith("/"); i++) {
                    zip.write(("<p>line " + i + "</p>").getBytes("UTF-8"));
                }
            }
        }
        // Read only after the try block has closed the stream, since closing writes the zip's
        // central directory; read earlier, the bytes would be an incomplete archive.
        return bytes.toByteArray();
    }

    @Test
    public void aZipIsUnpackedIntoAnOutputFolderOfItsOwn() throws Exception {
        ObvobexActivity activity = Host.launch().get();
        File input = Files.createTempDirectory(activity.getCacheDir().toPath(), "zip").toFile();
        File output = Files.createTempDirectory(activity.getCacheDir().toPath(), "unzipped").toFile();
        Files.write(new File(input, "website.zip").toPath(), zipWith("www.obvobex.ch/", "www.obvobex.ch/page.html"));
        // Reset so a toast left from launching cannot pass for one from unzipping; a clean run
        // must leave no toast at all.
        ShadowToast.reset();

        // execute takes the zip's name relative to the input folder; settling lets the unpacking
        // finish before the checks.
        new UnzipperService(activity, activity, input.getPath(), output.getPath()).execute("website.zip");
        Host.settle();

        assertTrue(new File(output, "www.obvobex.ch/page.html").exists());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBrokenZipAndAnEntryOutsideTheFolderEndInTheToast() throws Exception {
        ObvobexActivity activity = Host.launch().get();
        byte[] whole = zipWith("www.obvobex.ch/page.html");
        // The first archive is cut to half its length; the second holds ../outside.html. Input and
        // output are the same temp folder, and outside.html must not appear in its parent.
        byte[][] zips = {Arrays.copyOf(whole, whole.length / 2), zipWith("../outside.html")};

        for (byte[] zip : zips) {
            File folder = Files.createTempDirectory(activity.getCacheDir().toPath(), "unzip").toFile();
            Files.write(new File(folder, "website.zip").toPath(), zip);
            ShadowToast.reset();

            new UnzipperService(activity, activity, folder.getPath(), folder.getPath()).execute("website.zip");
            Host.settle();

            assertEquals("unzip not possible", ShadowToast.getTextOfLatestToast());
            assertFalse(new File(folder.getParentFile(), "outside.html").exists());
        }
    }
}
