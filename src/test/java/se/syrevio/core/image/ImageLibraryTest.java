/*
 * Checks that every kind of disc image TestImages builds opens through FileSource, CdImage,
 * IsoReader and ZipArchive and yields the same files as the plain ISO. The shared check is
 * assertListsDisc: it reads the root with IsoReader, walks into docs, and compares both files byte
 * for byte with known contents. assertTwoTracks adds the track-table checks for the two-track CCD,
 * MDS and NRG images. The remaining tests cover cue text fields, a zip folder entry that comes
 * after its files, ISO sizes of 2^31 bytes or more, and the errors raised for images that cannot
 * be opened.
 */
package se.syrevio.core.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.syrevio.TestImages;
import se.syrevio.iso.IsoFileEntry;
import se.syrevio.iso.IsoReader;
import se.syrevio.util.file.toc.Toc;
import se.syrevio.util.file.toc.Track;

@RunWith(RobolectricTestRunner.class)
public class ImageLibraryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sorts the names and marks folders with a trailing "/", so comparisons hold whatever order
     * listFiles returns and a folder cannot be mistaken for a file of the same name.
     */
    private static List<String> names(AbstractFile folder) throws IOException {
        List<String> names = new ArrayList<>();
        for (AbstractFile f : folder.listFiles()) {
            names.add(f.getName() + (f.isDirectory() ? "/" : ""));
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Reads until the stream returns -1, so the array holds the stream's full length even when a
     * single read returns fewer bytes than asked.
     */
    private static byte[] read(AbstractFile file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream in = file.openInputStream()) {
            for (int n; (n = in.read(buffer, 0, buffer.length)) != -1; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void assertListsDisc(AbstractFile image) throws Exception {
        IsoFileEntry root = new IsoReader(image).getRootDirectory();
        assertEquals(List.of("docs/", "readme.txt"), names(root));
        AbstractFile docs = root.findChild("docs", false);
        assertEquals(List.of("notes.txt"), names(docs));
        AbstractFile notes = docs.findChild("notes.txt", false);
        // The path is relative to the image root and uses the platform separator, not the ISO's
        // "/".
        assertEquals("docs" + File.separator + "notes.txt", notes.getPath());
        assertArrayEquals(expectedNotes(), read(notes));
        assertEquals("Hello from the disc.\n",
                new String(read(root.findChild("readme.txt", false)), StandardCharsets.UTF_8));
    }

    /**
     * Each line is 23 bytes, so the file is 250 × 23 = 5750 bytes: more than one 4096-byte read in
     * read() and spread over three 2048-byte sectors, which makes reads cross sector boundaries.
     */
    private static byte[] expectedNotes() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 250; i++) sb.append(String.format("line %04d of the notes\n", i));
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void isoListsFoldersAndReadsFiles() throws Exception {
        File iso = TestImages.write(tmp.getRoot(), "disc.iso", TestImages.iso());
        assertListsDisc(new FileSource(iso));
    }

    @Test
    public void rawBinWithCueGivesDataTrackAndSameListing() throws Exception {
        File dir = tmp.getRoot();
        File bin = TestImages.write(dir, "Game.bin", TestImages.raw(TestImages.iso(), 1));
        TestImages.write(dir, "game.cue", String.format(TestImages.CUE, "Game.bin"));
        CdImage image = new CdImage(new FileSource(bin));
        assertEquals(Track.TrackMode.M1RAW, image.getDataTrack().mode);
        assertTrue(image.isPlainDataTrack());
        // Only the 2048 user bytes of each 2352-byte raw sector come back, so the data read
        // matches the cooked ISO's length.
        assertEquals(TestImages.iso().length, read(image).length);
        assertListsDisc(image);
    }

    @Test
    public void rawMode2BinIsDetectedWithoutCue() throws Exception {
        // No cue is written and mode 2 places the user data at byte 24 of each raw sector rather
        // than 16, so both the mode and the data offset must come from the sector bytes alone.
        File bin = TestImages.write(tmp.getRoot(), "mode2.bin", TestImages.raw(TestImages.iso(), 2));
        CdImage image = new CdImage(new FileSource(bin));
        assertEquals(Track.TrackMode.M2RAW, image.getDataTrack().mode);
        assertListsDisc(image);
    }

    /**
     * audioOffset is the byte position of the audio track in the raw file, that is, the data
     * sectors times 2352.
     */
    private static void assertTwoTracks(CdImage image, long audioOffset) throws Exception {
        Toc toc = image.getToc();
        assertEquals(2, toc.getTrackCount());
        Track data = toc.getTracks().get(0);
        Track audio = toc.getTracks().get(1);
        assertEquals(Track.TrackMode.M1RAW, data.mode);
        assertEquals(0, data.offset);
        assertEquals(Track.TrackMode.M0, audio.mode);
        assertEquals(audioOffset, audio.offset);
        assertEquals(data, image.getDataTrack());
        // Reading the image gives the data track's cooked bytes only, not the audio sectors after
        // it.
        assertEquals(TestImages.iso().length, read(image).length);
        assertListsDisc(image);
    }

    @Test
    public void ccdMdsAndNrgFindTheirTrackTables() throws Exception {
        File dir = tmp.getRoot();
        int sectors = TestImages.dataSectors();
        // Computed as a long so large images cannot overflow an int; a 100-sector data track gives
        // 235200.
        long audioOffset = (long) sectors * TestImages.RAW;
        byte[] raw = TestImages.rawWithAudio();

        // The .img and the .mdf hold the same bytes; only their descriptors differ, so each
        // descriptor must supply the track table.
        File img = TestImages.write(dir, "clone.img", raw);
        TestImages.write(dir, "clone.ccd", TestImages.ccd(sectors));
        assertTwoTracks(new CdImage(new FileSource(img)), audioOffset);

        File mdf = TestImages.write(dir, "alcohol.mdf", raw);
        TestImages.write(dir, "alcohol.mds", TestImages.mds(sectors));
        CdImage mdfImage = new CdImage(new FileSource(mdf));
        assertEquals("alcohol.mds", mdfImage.getDescriptorFile().getName());
        assertTwoTracks(mdfImage, audioOffset);

        File nrg = TestImages.write(dir, "nero.nrg", TestImages.nrg(raw, sectors));
        CdImage nrgImage = new CdImage(new FileSource(nrg));
        // After the constructor returns, CdImage holds no handle on the .nrg, even though it has
        // read the chunks at the file's end.
        assertEquals(0, TestImages.openHandles(nrg));
        // The data track's size in bytes comes from the length in its ETN2 entry, which equals the
        // audio track's start.
        assertEquals(audioOffset, nrgImage.getDataTrack().size);
        assertTwoTracks(nrgImage, audioOffset);
    }

    @Test
    public void cueTextsAndAMissingFirstFileAreReadAsWritten() throws Exception {
        File dir = tmp.getRoot();
        File bin = TestImages.write(dir, "game.bin", TestImages.raw(TestImages.iso(), 1));
        // The first FILE names a file that is absent from dir, and INDEX 01 at 00:02:00 is two
        // seconds, or 150 sectors at 75 per second.
        TestImages.write(dir, "game.cue", "FILE \"gone.bin\" BINARY\n  TRACK 01 MODE1/2352\n"
                + "    TITLE \"Intro\"\n    PERFORMER \"Band\"\n    SONGWRITER \"Writer\"\n"
                + "    INDEX 01 00:02:00\nFILE \"game.bin\" BINARY\n  TRACK 02 MODE1/2352\n"
                + "    INDEX 01 00:00:00\n");
        Track first = new CdImage(new FileSource(bin)).getToc().getTracks().get(0);
        assertEquals(List.of("Intro", "Band", "Writer"), List.of(first.title, first.performer, first.songwriter));
        // Its file's size is unknown, so its index stays open.
        assertEquals(-1, first.getIndices().get(1).sectorCount);
    }

    @Test
    public void zipFolderEntryAfterItsFilesIsListedOnce() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("docs/a.txt"));
            out.write('a');
            // The folder's own entry is written after the file inside it, so by then the folder
            // already exists as implied by the path docs/a.txt.
            out.putNextEntry(new ZipEntry("docs/"));
        }
        ZipArchive root = new ZipArchive(new FileSource(TestImages.write(tmp.getRoot(), "late.zip", zip.toByteArray())));
        // The implied folder and the explicit entry must merge into one listing entry.
        assertEquals(List.of("docs/"), names(root));
        assertEquals(List.of("a.txt"), names(root.findChild("docs", false)));
    }

    @Test
    public void isoFileSizesOverTwoGigabytesStayPositive() throws Exception {
        byte[] iso = TestImages.iso();
        // readme.txt's records, under its ISO 9660 and its Joliet name, grow by 2^31 bytes.
        for (byte[] name : List.of("README.TXT".getBytes(StandardCharsets.US_ASCII),
                "readme.txt".getBytes(StandardCharsets.UTF_16BE))) {
            // The scan starts at 33 because a directory record's name begins at byte 33, so p - 33
            // is the start of the record. A match on the ISO 9660 name also matches when a version
            // suffix follows it.
            for (int p = 33; p + name.length <= iso.length; p++) {
                if (Arrays.equals(name, 0, name.length, iso, p, p + name.length)) {
                    // Bytes 10-13 of the record hold the data length little-endian and bytes 14-17
                    // big-endian; setting the top byte of each to 0x80 adds 2^31 to a 21-byte
                    // length in both copies.
                    iso[p - 33 + 13] = (byte) 0x80;
                    iso[p - 33 + 14] = (byte) 0x80;
                }
            }
        }
        File file = TestImages.write(tmp.getRoot(), "big.iso", iso);
        IsoFileEntry root = new IsoReader(new FileSource(file)).getRootDirectory();
        // (1L << 31) + 21 = 2147483669, which would be negative if read into a signed 32-bit int.
        assertEquals((1L << 31) + 21, root.findChild("readme.txt", false).getSize());
    }

    @Test
    public void audioOnlyAndUnknownFilesAreRejected() throws Exception {
        File dir = tmp.getRoot();
        File audio = TestImages.write(dir, "music.bin", new byte[TestImages.RAW * 4]);
        TestImages.write(dir, "music.cue", "FILE \"music.bin\" BINARY\n  TRACK 01 AUDIO\n    INDEX 01 00:00:00\n");
        try {
            // The cue marks the only track as AUDIO, so no data track is left to open.
            new CdImage(new FileSource(audio));
            fail("audio-only image opened");
        } catch (IOException e) {
            assertEquals("Found only audio tracks.", e.getMessage());
        }

        File junk = TestImages.write(dir, "junk.bin", new byte[40000]);
        try {
            // 40000 zero bytes with no cue beside them contain nothing that identifies a track.
            new CdImage(new FileSource(junk));
            fail("a file that is no image opened");
        } catch (IOException e) {
            assertEquals("Could not identify any tracks on image.", e.getMessage());
        }

        // 140000 bytes cover sector 16 and onward, where ISO 9660 volume descriptors start, but
        // every byte is zero, so no descriptor is found.
        File notIso = TestImages.write(dir, "fake.iso", new byte[140000]);
        try {
            new IsoReader(new FileSource(notIso));
            fail("a file that is no ISO opened");
        } catch (IsoReader.IsoException e) {
            assertEquals("No primary volume descriptor found", e.getMessage());
        }
        assertNull(new FileSource(dir).findChild("missing", true));
    }
}
