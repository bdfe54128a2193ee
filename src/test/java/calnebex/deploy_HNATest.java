/*
 * Checks the title Intranet.visit returns for a NIP: "AC" when the hand on the reader is the
 * enrolled hand of that NIP, and "WA" otherwise. Before each test, the reader program and enrolled
 * hand 12345678 are copied back in place, so a test may delete or alter them.
 */
package calnebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import intranet.Intranet;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.junit.Before;
import org.junit.Test;

// Runs in target/test-kiosk: the applet's c:/SYS/MEM/ lies there, the hand on the reader is hand.dat
public class deploy_HNATest
{
    /**
     * Relative to the kiosk working folder, this is the same stubs/hna.exe that Intranet serves
     * for download.
     */
    static final Path READER = Paths.get("../../stubs/hna.exe");
    static final Path INSTALLED = Paths.get("c:/SYS/MEM/hna.exe");
    static final Path HAND = Paths.get("hand.dat");

    @Before
    public void installReader() throws Exception
    {
        // The copy fails if the folder is missing, so it is created first.
        Files.createDirectories(INSTALLED.getParent());
        Files.copy(READER, INSTALLED, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        Files.copy(Paths.get("../../stubs/hands/12345678.dat"), HAND, StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void enrolledHandOfThatPersonIsAccepted() throws Exception
    {
        assertEquals("AC", Intranet.visit("12345678"));
    }

    @Test
    public void enrolledHandOfAnotherPersonIsRefused() throws Exception
    {
        assertEquals("WA", Intranet.visit("87654321"));
    }

    @Test
    public void handNotEnrolledIsRefused() throws Exception
    {
        byte[] hand = Files.readAllBytes(HAND);
        // Byte 500 lies within characters 4 to 944, the part identify compares, so the altered
        // hand no longer equals its enrolled file.
        hand[500]++;
        Files.write(HAND, hand);
        assertEquals("WA", Intranet.visit("12345678"));
    }

    @Test
    public void failedScanIsRefused() throws Exception
    {
        Files.write(HAND, "HNA1 corta".getBytes("US-ASCII"));
        assertEquals("WA", Intranet.visit("12345678"));
    }

    @Test
    public void missingReaderIsDownloaded() throws Exception
    {
        Files.delete(INSTALLED);
        Intranet.visit("12345678");
        assertArrayEquals(Files.readAllBytes(READER), Files.readAllBytes(INSTALLED));
    }

    @Test
    public void brokenDownloadIsNotKept() throws Exception
    {
        Files.delete(INSTALLED);
        Intranet.cut = true;
        try
        {
            Intranet.visit("12345678");
        }
        finally
        {
            // The flag is static, so it is reset here; otherwise later tests would also get a
            // cut-off download.
            Intranet.cut = false;
        }
        assertFalse(Files.exists(INSTALLED));
    }
}
