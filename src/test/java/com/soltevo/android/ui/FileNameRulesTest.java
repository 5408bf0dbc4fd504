/*
 * Robolectric tests of the helpers behind file naming, size and duration text, the mime type table
 * and MD5 sums. Each assertion pins one input to its expected output, so the worked examples here
 * define the rules: the name taken from a URL or a Content-Disposition header, the size and
 * duration formats, the groups and lookups of the table loaded by MimeTypeTable.getInstance, and a
 * digest that must match MessageDigest for a file larger than one read.
 */
package com.soltevo.android.ui;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The name, type and checksum rules the grabber and the item tools rest on. */
@RunWith(RobolectricTestRunner.class)
public class FileNameRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void namesFromUrlsAndHeaders() {
        assertEquals("My Song.mp3", ByteUtils.decodeFileName("http://h.example/dir/My%20Song.mp3?x=1&y=2"));
        // When the query carries a path, its last segment is the name, so "f=a/b.zip" gives
        // "b.zip".
        assertEquals("b.zip", ByteUtils.decodeFileName("http://h.example/get?f=a/b.zip&y=2"));
        assertEquals("dir", ByteUtils.decodeFileName("http://h.example/dir/"));
        assertEquals("a b.txt", ByteUtils.decodeFileName("a+b.txt"));
        assertEquals("r 1.pdf", ByteUtils.parseContentDispositionName("attachment; filename=\"r 1.pdf\""));
        // A header with no filename parameter gives an empty string.
        assertEquals("", ByteUtils.parseContentDispositionName("attachment"));
        assertEquals("1024B", ByteUtils.formatSize(1024));
        assertEquals("1.5KB", ByteUtils.formatSize(1536));
        // One byte over 5 MiB still prints "5MB", while 1536 prints "1.5KB" and exactly 1024 stays
        // "1024B".
        assertEquals("5MB", ByteUtils.formatSize(5 * 1048576 + 1));
        assertEquals("", ByteUtils.formatSize(-1));
    }

    @Test
    public void typeTableReadFromRawMimetypes() {
        MimeTypeTable table = MimeTypeTable.getInstance(app);
        assertEquals(8, table.groups.size());
        assertTrue(table.groups.get("Videos").extensionConversions.containsKey("mp4"));
        assertTrue(table.groups.get("Documents").hasConversions);
        assertTrue(!table.groups.get("Music").hasConversions);
        assertEquals("audio/mpeg", table.getMimeType(".MP3", true));
        assertEquals("*/*", table.getMimeTypeFromTable("xyz"));
        assertEquals("TXT", table.getConversionMethod("txt"));
        assertEquals(5, table.getEntry("pdf").groupSort);
    }

    @Test
    public void durationsShownAndTypesOfExtensionsTheTableLacks() {
        // 3050 with factor 1.0 prints as 3.05 secs.
        assertEquals("3.05 secs", ByteUtils.formatDuration(3050, 1.0));
        assertEquals("text/calendar", MimeTypeTable.getInstance(app).getMimeType("ics", true));
    }

    @Test
    public void md5OfAFileReadInChunks() throws Exception {
        File small = new File(app.getFilesDir(), "abc.txt");
        File big = new File(app.getFilesDir(), "big.bin");
        // Two MiB plus seven bytes, so the file spans more than one buffer and ends with a partial
        // one.
        byte[] bytes = new byte[2 * 1024 * 1024 + 7];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        try (FileOutputStream a = new FileOutputStream(small); FileOutputStream b = new FileOutputStream(big)) {
            a.write("abc".getBytes("UTF-8"));
            b.write(bytes);
        }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.computeMd5(app, small.getPath()));
        // Signum 1 keeps the digest positive and %032x restores leading zeros, giving the same
        // 32-digit hex form as computeMd5.
        String expected = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        assertEquals(expected, Md5Utils.computeMd5(app, big.getPath()));
    }
}
