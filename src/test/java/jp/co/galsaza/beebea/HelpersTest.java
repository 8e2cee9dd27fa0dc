/*
 * Checks helper rules directly against worked values: zip extraction, version comparison, term
 * lookup, half- and full-width length, URL page ids, bitmap sample sizes and density conversion.
 * Robolectric supplies the context, activity or screen density each helper needs. The zip test
 * writes its archives into a temp folder through zipOf, which reuses one file name, so each call
 * overwrites the previous archive.
 */
package jp.co.galsaza.beebea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.galsaza.beebea.utils.BBUrlUtils;
import jp.co.galsaza.beebea.utils.SizeUtils;
import jp.co.galsaza.beebea.utils.ZipUtils;

/** The rules of the helpers the jobs rest on, where no job's test reaches them. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest extends AppTest {

    /**
     * Writes each file entry's own name as its UTF-8 content, so a test can check an extracted
     * file by reading its path back. Names ending in / become folder entries with no data.
     */
    private static File zipOf(File dir, String... entries) throws Exception {
        File zip = new File(dir, "test.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) out.write(entry.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void zipUtilsExtractsFilesAndFoldersButNothingOutsideTheTargetFolder() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File target = new File(dir, "out");
        // The archive holds a plain file, a folder entry with a file inside it, and deep/c.png,
        // whose folder has no entry.
        assertTrue(ZipUtils.extractZip(app, zipOf(dir, "a.png", "sub/", "sub/b.png", "deep/c.png").getPath(), target.getPath()));
        assertEquals("sub/b.png", new String(Files.readAllBytes(new File(target, "sub/b.png").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(target, "a.png").isFile());
        // A file whose folder has no entry of its own.
        assertTrue(new File(target, "deep/c.png").isFile());

        // An entry named ../evil.png would land beside the target folder; extraction reports
        // failure and nothing is written there.
        assertFalse(ZipUtils.extractZip(app, zipOf(dir, "../evil.png").getPath(), target.getPath()));
        assertFalse(new File(dir, "evil.png").exists());
        // An archive cut off inside an entry's data is no complete extraction.
        File zip = zipOf(dir, "cut.png");
        // Keeps the 30-byte fixed ZIP local header, the 7-byte name and 3 bytes of data, so the
        // file ends inside the entry's data.
        Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 30 + "cut.png".length() + 3));
        assertFalse(ZipUtils.extractZip(app, zip.getPath(), target.getPath()));
        // A path to an archive that does not exist also gives false.
        assertFalse(ZipUtils.extractZip(app, new File(dir, "missing.zip").getPath(), target.getPath()));
    }

    @Test
    public void versionsCompareNumberByNumberWithMissingPartsAsZero() {
        UpdateVersionRequest request = new UpdateVersionRequest(Robolectric.buildActivity(Activity.class).get());
        // A result of 1 means the second version is newer; here the third numbers differ, 3
        // against 4.
        assertEquals(1, request.compare("4.0.3", "4.0.4"));
        // Parts compare as numbers, so 2 < 10 gives 1, although as text "10" would sort before
        // "2".
        assertEquals(1, request.compare("1.2", "1.10"));
        // Equal versions give -1, the same as an older second version.
        assertEquals(-1, request.compare("4.0.3", "4.0.3"));
        assertEquals(-1, request.compare("4.1", "4.0.9"));
        // 1.2 equals 1.2.0 once the missing third part counts as 0, so the result is -1.
        assertEquals(-1, request.compare("1.2", "1.2.0"));
        assertEquals(-1, request.compare("4.0.3", ""));
    }

    @Test
    public void termsAreFoundByIdAndAnEmptyOrUnknownIdGivesThePlaceholder() {
        // The result is a position in the term list; both an empty id and the unknown id 9 give 0,
        // the placeholder.
        assertEquals(2, UserConstants.getTermFromID(UserConstants.mtermSex, "1"));
        assertEquals(7, UserConstants.getTermFromID(UserConstants.mtermAge, "0"));
        assertEquals(0, UserConstants.getTermFromID(UserConstants.mtermAge, ""));
        assertEquals(0, UserConstants.getTermFromID(UserConstants.mtermAge, "9"));
    }

    @Test
    public void fullWidthCharactersCountTwiceAndTheCutStopsOnceTheLimitIsReached() {
        // ASCII counts 1 per character, hiragana 2, and half-width katakana 1.
        assertEquals(3, CommonFunction.getHalfFullLength("ab1"));
        assertEquals(4, CommonFunction.getHalfFullLength("あい"));
        assertEquals(2, CommonFunction.getHalfFullLength("ｱｲ"));
        // With limit 3, あ brings the count to 2 and い to 4; the cut stops only once the limit is
        // reached, so い is kept.
        assertEquals("あい", CommonFunction.getHalfFullSubstring("あいうえ", 3));
        assertEquals("abc", CommonFunction.getHalfFullSubstring("abcdef", 3));
    }

    @Test
    public void pageIdsAreWhatFollowsTheTagAndTheBookingPlanIdStopsAtASlash() {
        // Everything after the tag is returned, including the trailing slash.
        assertEquals("5/", BBUrlUtils.getPageId("https://admin.service.example/news_p5/", "news_p"));
        Activity from = Robolectric.buildActivity(Activity.class).get();
        // The plan id ends at the first slash after booking_p, or at the end of the URL, and is
        // placed after plan_id in the calendar URL.
        BBUrlUtils.goToActivityCalendar("https://admin.service.example/booking_p12/confirm", from);
        assertTrue(shadowOf(from).getNextStartedActivity().getStringExtra("strUrl").endsWith("/bookingcalendar/plan_id/12"));
        BBUrlUtils.goToActivityCalendar("https://admin.service.example/booking_p7", from);
        assertTrue(shadowOf(from).getNextStartedActivity().getStringExtra("strUrl").endsWith("/bookingcalendar/plan_id/7"));
    }

    @Test
    public void sampleSizesArePowersOfTwoUpToEightThenMultiplesOfEight() {
        // For 4000x3000 the pixel bound is ceil(sqrt(12,000,000 / 2,073,600)) = ceil(2.41) = 3.
        // The side bound is min(floor(4000/540), floor(3000/540)) = 5. The expected 8 is 5 rounded
        // up to a power of two.
        CameraUtils camera = new CameraUtils();
        BitmapFactory.Options photo = new BitmapFactory.Options();
        photo.outWidth = 4000;
        photo.outHeight = 3000;
        assertEquals(8, camera.computeSampleSize(photo, 540, 1080 * 1920));
        // For 40000x30000 the pixel bound is ceil(sqrt(578.7)) = 25 and the side bound is
        // floor(30000/540) = 55. Above 8, 55 rounds up to the multiple of eight, 56.
        BitmapFactory.Options large = new BitmapFactory.Options();
        large.outWidth = 40000;
        large.outHeight = 30000;
        assertEquals(56, camera.computeSampleSize(large, 540, 1080 * 1920));
        // With both limits -1 the result is 1; with only the side limit -1, the initial size is
        // the pixel bound, 25.
        assertEquals(1, camera.computeSampleSize(photo, -1, -1));
        assertEquals(25, camera.computeInitialSampleSize(large, -1, 1080 * 1920));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void sizesConvertWithTheScreenDensityAndRoundHalfUp() {
        // At xhdpi the density is 2, so 10 dp gives 20 px, 21 px gives 10.5 dp, rounded up to 11,
        // and 10 sp at the default font scale gives 20 px.
        assertEquals(20, (int) SizeUtils.dpToPx(app, 10));
        assertEquals(11, (int) SizeUtils.pxToDp(app, 21));
        assertEquals(20, (int) SizeUtils.spToPx(app, 10));
    }
}
