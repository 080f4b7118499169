package se.syrevio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Makes the disc images the tests open: the ISO held in the test resources (a Rock Ridge and
 * Joliet image with readme.txt and docs/notes.txt), raw 2352-byte copies of it, and the
 * descriptors (CUE, CCD, MDS, NRG) of images with a data track followed by an audio track.
 */
public final class TestImages {
    public static final int RAW = 2352;
    /** Sectors of the audio track that follows the data track in the two-track images. */
    public static final int AUDIO_SECTORS = 4;

    private TestImages() {
    }

    public static byte[] iso() throws IOException {
        try (InputStream in = TestImages.class.getResourceAsStream("/disc.iso")) {
            return in.readAllBytes();
        }
    }

    /** The 2048-byte sectors of cooked as raw sectors of the given mode (1 or 2, form 1). */
    public static byte[] raw(byte[] cooked, int mode) {
        int sectors = cooked.length / 2048;
        ByteBuffer out = ByteBuffer.allocate(sectors * RAW);
        for (int s = 0; s < sectors; s++) {
            int start = s * RAW;
            out.position(start + 1);
            for (int i = 0; i < 10; i++) out.put((byte) 0xFF);
            out.position(start + 15);
            out.put((byte) mode);
            out.position(start + (mode == 1 ? 16 : 24));
            out.put(cooked, s * 2048, 2048);
        }
        return out.array();
    }

    /** A raw mode 1 copy of the ISO followed by a short audio track of silence. */
    public static byte[] rawWithAudio() throws IOException {
        byte[] data = raw(iso(), 1);
        byte[] out = new byte[data.length + AUDIO_SECTORS * RAW];
        System.arraycopy(data, 0, out, 0, data.length);
        return out;
    }

    public static int dataSectors() throws IOException {
        return iso().length / 2048;
    }

    public static String ccd(int dataSectors) {
        return "[CloneCD]\nVersion=3\n[Disc]\nTocEntries=2\nSessions=1\nDataTracksScrambled=0\n"
                + "CDTextLength=0\n[Session 1]\nPreGapMode=1\nPreGapSubC=0\n"
                + "[Entry 0]\nSession=1\nPoint=0x01\nControl=0x04\nTrackNo=0\nPLBA=0\n"
                + "[Entry 1]\nSession=1\nPoint=0x02\nControl=0x00\nTrackNo=0\nPLBA=" + dataSectors + "\n"
                + "[TRACK 1]\nMODE=1\nINDEX 1=0\n[TRACK 2]\nMODE=0\nINDEX 1=" + dataSectors + "\n";
    }

    public static byte[] mds(int dataSectors) {
        ByteBuffer b = ByteBuffer.allocate(112 + 2 * 80).order(ByteOrder.LITTLE_ENDIAN);
        b.put("MEDIA DESCRIPTOR".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 3);
        b.position(16 + 3 + 1 + 12 + 56 + 8 + 2);
        b.put((byte) 2);
        b.position(108);
        b.putInt(112);
        mdsTrack(b, 0xaa, 1, 0);
        mdsTrack(b, 0xa9, 2, (long) dataSectors * RAW);
        return b.array();
    }

    private static void mdsTrack(ByteBuffer b, int mode, int point, long start) {
        int entry = b.position();
        b.putShort((short) mode).putShort((short) 0).put((byte) point);
        b.position(entry + 16);
        b.putShort((short) RAW);
        b.position(entry + 40);
        b.putLong(start);
        b.position(entry + 80);
    }

    /** The data, an ETN2 track table of a raw mode 1 and an audio track, and the NER5 footer. */
    public static byte[] nrg(byte[] rawWithAudio, int dataSectors) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(rawWithAudio);
        long dataLength = (long) dataSectors * RAW;
        ByteBuffer chunks = ByteBuffer.allocate(8 + 2 * 28 + 8 + 12);
        chunks.put("ETN2".getBytes(StandardCharsets.US_ASCII)).putInt(2 * 28);
        chunks.putLong(0).putLong(dataLength).putInt(0x01000000).putInt(0).putInt(0);
        chunks.putLong(dataLength).putLong(rawWithAudio.length - dataLength).putInt(0x07000000)
                .putInt(dataSectors).putInt(0);
        chunks.put("END!".getBytes(StandardCharsets.US_ASCII)).putInt(0);
        chunks.put("NER5".getBytes(StandardCharsets.US_ASCII)).putLong(rawWithAudio.length);
        out.write(chunks.array());
        return out.toByteArray();
    }

    public static final String CUE = "FILE \"%s\" BINARY\n  TRACK 01 MODE1/2352\n    INDEX 01 00:00:00\n";

    /** A multi-bin image in dir: the data track and the audio track in files of their own. */
    public static File multiBin(File dir) throws IOException {
        write(dir, "multi (Track 2).bin", new byte[RAW * AUDIO_SECTORS]);
        write(dir, "multi.cue", "FILE \"multi (Track 1).bin\" BINARY\n  TRACK 01 MODE1/2352\n"
                + "    INDEX 01 00:00:00\nFILE \"multi (Track 2).bin\" BINARY\n  TRACK 02 AUDIO\n"
                + "    INDEX 01 00:00:00\n");
        return write(dir, "multi (Track 1).bin", raw(iso(), 1));
    }

    /** How many file handles this process holds open on f. */
    public static int openHandles(File f) throws IOException {
        int count = 0;
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).equals(f.getAbsoluteFile().toPath())) count++;
                } catch (IOException gone) {
                    // The directory's own handle, closed once listed.
                }
            }
        }
        return count;
    }

    /** The images of every kind that the browser opens, and two that it cannot, in dir. */
    public static void library(File dir) throws IOException {
        byte[] iso = iso();
        byte[] raw = rawWithAudio();
        int sectors = dataSectors();
        write(dir, "disc.iso", iso);
        write(dir, "game.bin", raw(iso, 1));
        write(dir, "game.cue", String.format(CUE, "game.bin"));
        write(dir, "clone.img", raw);
        write(dir, "clone.ccd", ccd(sectors));
        write(dir, "alcohol.mdf", raw);
        write(dir, "alcohol.mds", mds(sectors));
        write(dir, "nero.nrg", nrg(raw, sectors));
        write(dir, "music.bin", new byte[RAW * 4]);
        write(dir, "music.cue", "FILE \"music.bin\" BINARY\n  TRACK 01 AUDIO\n    INDEX 01 00:00:00\n");
        write(dir, "junk.bin", new byte[40000]);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("note.txt"));
            out.write("zipped\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("images/inner.iso"));
            out.write(iso);
        }
        write(dir, "pack.zip", zip.toByteArray());
    }

    public static File write(File dir, String name, byte[] data) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    public static File write(File dir, String name, String text) throws IOException {
        return write(dir, name, text.getBytes(StandardCharsets.UTF_8));
    }
}
