/*
 * Parses one ISO 9660 directory record and its System Use area, including SUSP and Rock Ridge
 * entries, into package-visible fields. readRecord skips zero filler bytes and reads the length
 * byte. readDirectoryRecord then reads the fixed fields and the name and hands the remaining bytes
 * to parseSystemUse. parseSystemUse walks the entries in order, fills the nested holder objects
 * and queues any continuation areas, which readContinuationAreas later parses through a DataSource
 * and then forgets. Accessors such as getName and isSymbolicLink combine the plain ISO fields with
 * whatever Rock Ridge data was found.
 */
package se.syrevio.iso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import se.syrevio.iso.IsoReader.DataSource;
import se.syrevio.iso.IsoReader.ErrorType;
import se.syrevio.iso.IsoReader.IsoException;
import se.syrevio.iso.IsoReader.JolietLevel;

public class DirectoryRecord {
    int alignmentGap;
    AlternateName alternateName;
    ExtensionReference extensionReference;
    long extentLocation;
    int fileFlags;
    long dataLength;
    long recordingDate;
    int fileUnitSize;
    int interleaveGap;
    int volumeSequence;
    boolean hasRockRidge = false;
    boolean hasSusp = false;
    int lengthBytes;
    PosixAttributes posixAttributes;
    DeviceNumber posixDevice;
    boolean parsed = false;
    /**
     * Continuation areas named by CE entries, in the order found. It is null until the first CE
     * entry and again after readContinuationAreas.
     */
    private ArrayList<ContinuationEntry> continuations = null;
    /**
     * Byte count taken from an SP entry; readDirectoryRecord skips this many bytes before it
     * parses the System Use area.
     */
    int systemUseSkip = 0;
    SymlinkRecord symlink;
    IsoReader.JolietLevel jolietLevel;
    String name;
    int nameLength;
    TimestampRecord timestamps;
    private boolean paddingOk = true;

    class AlternateName {
        int flags;
        String name;

        AlternateName() {
        }

        void print() {
            System.out.println("NM: [" + this.name + "] (" + this.flags + ")");
        }
    }

    class ExtensionReference {
        String description;
        String extSource;
        String identifier;
        int version;

        ExtensionReference() {
        }

        void print() {
            System.out.println("ER(v:" + this.version + "): [" + this.identifier + "][" + this.description + "][" + this.extSource + "]");
        }
    }

    class PosixAttributes {
        long gid;
        long links;
        long mode;
        long serialNumber;
        long uid;

        PosixAttributes() {
        }

        void print() {
            System.out.println("PX:");
            System.out.println("mode(" + this.mode + ") links(" + this.links + ") serialNr(" + this.serialNumber + ")");
            System.out.println("uid(" + this.uid + ") group(" + this.gid + ")");
        }
    }

    class DeviceNumber {
        long high;
        long low;

        DeviceNumber() {
        }

        void print() {
            System.out.println("PN: (" + this.high + "," + this.low + ")");
        }
    }

    class SymlinkRecord {
        public int flags;
        public String target;

        SymlinkRecord() {
        }

        void print() {
            System.out.println("SL: target:[" + this.target + "] (" + this.flags + ")");
        }
    }

    class ContinuationEntry {
        long extentLocation;
        long length;
        long offset;

        ContinuationEntry() {
        }
    }

    /**
     * Returns the bytes consumed, counting the skipped zero bytes, the length byte and the record
     * body, and never reads past maxBytes. On the early returns the count is only the zero bytes
     * that were skipped.
     */
    public int readRecord(IsoDataReader reader, int maxBytes) throws IOException, IsoException {
        int skip = 0;
        // Zero bytes are filler, for instance at the end of a sector where no further record fits,
        // and each one is counted in skip.
        while (maxBytes > 0) {
            this.lengthBytes = reader.readUnsignedByte();
            if (this.lengthBytes != 0) {
                break;
            }
            maxBytes--;
            skip++;
        }
        if (maxBytes <= 0) {
            return skip;
        }
        int bytesLeft = this.lengthBytes - 1;
        // A record that claims more bytes than remain is read only if at least 34 bytes are left,
        // which is the fixed 33 bytes plus a one-byte name. Its body is then clamped to maxBytes -
        // 1.
        if (this.lengthBytes > maxBytes) {
            if (maxBytes < 34) {
                return skip;
            }
            bytesLeft = Math.min(maxBytes - 1, this.lengthBytes - 1);
        }
        // The trailing 1 counts the length byte read above. For example, two filler zeros followed
        // by a 34-byte record give 2 + 33 + 1 = 36.
        return skip + readDirectoryRecord(reader, bytesLeft) + 1;
    }

    private boolean verbose = false;

    /**
     * Reads System Use entries, each starting with a 4-byte header of two signature characters, a
     * length byte and a version byte. It stops when bytesLeft drops below 4, after a CE or ST
     * entry, or at a signature not handled here while hasSusp and hasRockRidge are not both set.
     * It returns the number of bytes consumed. Each known entry fills its holder field and sets
     * hasSusp or hasRockRidge, and a malformed or unsupported entry throws IsoException.
     */
    public int parseSystemUse(IsoDataReader reader, long bytesLeft) throws IOException, IsoException {
        long origLeft = bytesLeft;
        boolean ended = false;
        while (!ended && bytesLeft >= 4) {
            String signature = reader.readString(2);
            int length = reader.readUnsignedByte();
            int version = reader.readUnsignedByte();
            int readBytes = 0;
            // readBytes counts the bytes consumed for the current entry, header included;
            // checkBytesRead decides whether that count is reconciled with the declared length
            // after the branch.
            boolean checkBytesRead = true;
            // CE is the header plus three both-byte-order fields of 8 bytes each, so 4 + 24 = 28.
            // It names a continuation area and ends the walk of this area.
            if (signature.equals("CE")) {
                if (length != 28) {
                    throw new IsoException(ErrorType.INVALID_SUSP, "CE: Invalid length [" + length + "]");
                }
                readBytes = 28;
                this.hasSusp = true;
                long ceBlock = reader.readInt32Both();
                long ceOffset = reader.readInt32Both();
                long ceLength = reader.readInt32Both();
                ended = true;
                if (this.verbose) {
                    System.out.println("CE: [" + ceBlock + " | " + ceOffset + " | " + ceLength);
                }
                if (this.continuations == null) {
                    this.continuations = new ArrayList<>();
                }
                ContinuationEntry ce = new ContinuationEntry();
                ce.extentLocation = ceBlock;
                ce.offset = ceOffset;
                ce.length = ceLength;
                this.continuations.add(ce);
            } else if (signature.equals("SP")) {
                // The two bytes after the header must match fixed marker values. The byte after
                // them is stored as systemUseSkip, which gives readBytes 4 + 2 + 1.
                if (reader.readUnsignedByte() != 190 || reader.readUnsignedByte() != 239) {
                    throw new IsoException(ErrorType.INVALID_RR, "SP record with invalid magic marker.");
                }
                this.hasSusp = true;
                readBytes = 4 + 1 + 1 + 1;
                this.systemUseSkip = reader.readUnsignedByte();
            } else if (signature.equals("ST")) {
                // ST ends the area and must be exactly its 4-byte header.
                if (length != 4) {
                    throw new IsoException(ErrorType.INVALID_SUSP, "ST: Invalid length [" + length + "]");
                }
                readBytes = 4;
                ended = true;
                this.hasSusp = true;
            } else if (signature.equals("ER")) {
                // ER stores three string lengths and a version after the header, so readBytes
                // starts at 8 and then adds the three lengths; lengths of 10, 20 and 30 give 68.
                int idLength = reader.readUnsignedByte();
                int descLength = reader.readUnsignedByte();
                int sourceLength = reader.readUnsignedByte();
                readBytes = 8;
                this.hasSusp = true;
                this.extensionReference = new ExtensionReference();
                this.extensionReference.version = reader.readUnsignedByte();
                this.extensionReference.identifier = reader.readString(idLength);
                this.extensionReference.description = reader.readString(descLength);
                this.extensionReference.extSource = reader.readString(sourceLength);
                if (this.verbose) {
                    this.extensionReference.print();
                }
                readBytes = readBytes + idLength + descLength + sourceLength;
            } else if (signature.equals("ES")) {
                // ES carries one byte after the header, so readBytes is 5.
                int extSequenceNr = reader.readUnsignedByte();
                readBytes = 4 + 1;
                this.hasSusp = true;
                System.out.println("ES: " + extSequenceNr);
            } else if (signature.equals("PX")) {
                // PX takes 4 + 4 * 8 = 36 bytes for mode, link count, uid and gid, and 44 bytes
                // when it also holds a serial number. When the serial number is absent the field
                // is set to -99.
                if (length == 44 || length == 36) {
                    readBytes = 36;
                    this.hasRockRidge = true;
                    this.posixAttributes = new PosixAttributes();
                    this.posixAttributes.mode = reader.readInt32Both();
                    this.posixAttributes.links = reader.readInt32Both();
                    this.posixAttributes.uid = reader.readInt32Both();
                    this.posixAttributes.gid = reader.readInt32Both();
                    if (length > 36) {
                        this.posixAttributes.serialNumber = reader.readInt32Both();
                        readBytes += 8;
                    } else {
                        this.posixAttributes.serialNumber = -99;
                    }
                    if (this.verbose) {
                        this.posixAttributes.print();
                    }
                } else {
                    throw new IsoException(ErrorType.INVALID_RR, "PX: Unsupported length [" + length + "]");
                }
            } else if (signature.equals("PN")) {
                // PN holds two 8-byte fields, so readBytes ends at 4 + 16 = 20.
                readBytes = 4;
                this.hasRockRidge = true;
                this.posixDevice = new DeviceNumber();
                this.posixDevice.high = reader.readInt32Both();
                this.posixDevice.low = reader.readInt32Both();
                readBytes += 16;
                if (this.verbose) {
                    this.posixDevice.print();
                }
            } else if (signature.equals("SL")) {
                // SL reads a flags byte after the header and accepts only flags 0. The rest of the
                // entry, length - 5 bytes, is a list of components, each with a flags byte, a
                // length byte and that many name bytes.
                readBytes = 4;
                this.hasRockRidge = true;
                this.symlink = new SymlinkRecord();
                this.symlink.flags = reader.readUnsignedByte();
                int symlinkFlags = this.symlink.flags;
                readBytes++;
                if (symlinkFlags == 0) {
                    int caLength = length - 5;
                    this.symlink.target = "";
                    int caRemaining = caLength;
                    while (caRemaining >= 2) {
                        int symlinkComponentFlags = reader.readUnsignedByte();
                        int symlinkComponentLength = reader.readUnsignedByte();
                        // Components are joined with the platform's File.separatorChar, with none
                        // placed before the first one.
                        if (this.symlink.target.length() > 0) {
                            this.symlink.target += File.separatorChar;
                        }
                        if (symlinkComponentLength > 0) {
                            this.symlink.target += reader.readString(symlinkComponentLength);
                        } else {
                            // An empty component takes its text from its flag bits; for example, 2
                            // gives ".", 4 gives ".." and 8 gives "/".
                            if ((symlinkComponentFlags & 1) != 0) {
                                this.symlink.target += "FIXME";
                            } else if ((symlinkComponentFlags & 2) != 0) {
                                this.symlink.target += ".";
                            } else if ((symlinkComponentFlags & 4) != 0) {
                                this.symlink.target += "..";
                            } else if ((symlinkComponentFlags & 8) != 0) {
                                this.symlink.target += "/";
                            } else if (symlinkComponentFlags != 0) {
                                throw new IsoException(ErrorType.UNSUPPORTED, "SLCP: Unsupported flags: " + symlinkComponentFlags);
                            }
                        }
                        caRemaining -= 2 + symlinkComponentLength;
                    }
                    // The components must use up the area exactly. For example, length 10 with one
                    // component "bin" gives an area of 5, read as 2 header bytes plus 3 name
                    // bytes, so caRemaining reaches 0 and readBytes becomes 5 + 5 = 10.
                    if (caRemaining == 0) {
                        readBytes += caLength;
                        if (this.verbose) {
                            this.symlink.print();
                        }
                    } else {
                        throw new IsoException(ErrorType.INVALID_RR, "SL: " + caRemaining + " bytes left of CA area.");
                    }
                } else {
                    throw new IsoException(ErrorType.UNSUPPORTED, "SL: Unsupported flags (" + this.symlink.flags + ")");
                }
            } else if (signature.equals("NM")) {
                // NM needs at least the header and its flags byte, and the name is the remaining
                // length - 5 bytes. Flag bit 0, a name continued in a later entry, throws.
                if (length < 5) {
                    throw new IsoException(ErrorType.INVALID_RR, "NM: Invalid length [" + length + "]");
                }
                readBytes = 4;
                this.hasRockRidge = true;
                this.alternateName = new AlternateName();
                this.alternateName.flags = reader.readUnsignedByte();
                readBytes++;
                if ((this.alternateName.flags & 1) != 1) {
                    this.alternateName.name = reader.readString(length - 5);
                    readBytes += length - 5;
                    if (this.verbose) {
                        this.alternateName.print();
                    }
                } else {
                    throw new IsoException(ErrorType.UNSUPPORTED, "Unsupported - NM_CONTINUE");
                }
            } else if (signature.equals("TF")) {
                // TF holds up to seven timestamps, one for each of flag bits 0 to 6. Each takes 7
                // bytes, or 17 when bit 7 selects the long form, and they are skipped rather than
                // decoded.
                readBytes = 4;
                this.hasRockRidge = true;
                this.timestamps = new TimestampRecord();
                this.timestamps.flags = reader.readUnsignedByte();
                readBytes++;
                if (this.timestamps.hasFlag(0)) {
                    reader.skipBytes(this.timestamps.isLongForm() ? 17 : 7);
                }
                if (this.timestamps.hasFlag(1)) {
                    reader.skipBytes(this.timestamps.isLongForm() ? 17 : 7);
                }
                if (this.timestamps.hasFlag(2)) {
                    reader.skipBytes(this.timestamps.isLongForm() ? 17 : 7);
                }
                if (this.timestamps.hasFlag(3)) {
                    reader.skipBytes(this.timestamps.isLongForm() ? 17 : 7);
                }
                if (this.timestamps.hasFlag(4)) {
                    reader.skipBytes(this.timestamps.isLongForm() ? 17 : 7);
                }
                if (this.timestamps.hasFlag(5)) {
                    reader.skipBytes(this.timestamps.isLongForm() ? 17 : 7);
                }
                if (this.timestamps.hasFlag(6)) {
                    reader.skipBytes(this.timestamps.isLongForm() ? 17 : 7);
                }
                // For example, flags 0x06 in short form skip 14 bytes, giving readBytes 5 + 14 =
                // 19.
                readBytes += this.timestamps.getLength();
                if (this.verbose) {
                    this.timestamps.printNotParsed();
                }
            } else if (signature.equals("SF")) {
                readBytes = 4;
                this.hasRockRidge = true;
                throw new IsoException(ErrorType.UNSUPPORTED, "RockRidge SF support not yet implemented.");
            } else if (signature.equals("RR")) {
                // The content of RR is skipped whole; only its length is checked.
                if (length < 4) {
                    throw new IsoException(ErrorType.INVALID_RR, "RR: Invalid length [" + length + "]");
                }
                readBytes = 4;
                this.hasRockRidge = true;
                int skipAmount = length - 4;
                reader.skipBytes(skipAmount);
                readBytes += skipAmount;
            } else if (this.hasSusp && this.hasRockRidge) {
                if (length < 4) {
                    throw new IsoException(ErrorType.INVALID_SUSP, signature + ": Invalid length [" + length + "]");
                }
                readBytes = 4;
                int skipAmount = length - 4;
                reader.skipBytes(skipAmount);
                readBytes += skipAmount;
                if (this.verbose) {
                    System.out.println("Got a thing for [" + this.nameLength + "] (" + bytesLeft + "):");
                    System.out.println("->  signature:" + signature);
                    System.out.println("->  length:" + length);
                    System.out.println("->  version:" + version);
                }
            } else {
                // Any other entry ends the walk, counting only its 4 header bytes and skipping
                // nothing further.
                checkBytesRead = false;
                readBytes = 4;
                ended = true;
            }
            // Reading past the declared length means the entry's own fields disagree with it.
            // Reading less skips the rest, so the next header lines up.
            if (checkBytesRead) {
                if (readBytes > length) {
                    throw new IsoException(ErrorType.INVALID_SUSP, "Read more (" + readBytes + ") than instructed (" + length + ")");
                }
            }
            if (checkBytesRead && readBytes < length) {
                reader.skipBytes(length - readBytes);
                readBytes = length;
            }
            bytesLeft -= readBytes;
        }
        // This count is what readDirectoryRecord subtracts before it skips the unparsed rest of
        // the area.
        return (int) (origLeft - bytesLeft);
    }

    /**
     * Parses each queued continuation area from its block, byte offset and length, adding its
     * entries to this record's fields. It then clears the queue, so hasContinuations returns
     * false.
     */
    public void readContinuationAreas(DataSource source) throws IOException, IsoException {
        if (this.continuations != null) {
            // Indexed, as a continuation area may add a further continuation entry to the list.
            for (int i = 0; i < this.continuations.size(); i++) {
                ContinuationEntry e = this.continuations.get(i);
                IsoDataReader continuationReader = source.getReader(e.extentLocation);
                continuationReader.skipBytes(e.offset);
                parseSystemUse(continuationReader, e.length);
            }
            this.continuations = null;
        }
    }

    public boolean isDirectory() {
        // Bit 1 of the file flags, value 2, marks a directory.
        return (this.fileFlags & 2) != 0;
    }

    /**
     * Reads the fixed fields, the name, its padding byte and the System Use area from a body of
     * recordLength bytes whose length byte is already consumed. It returns recordLength, leaving
     * the reader at the record's end. Multi-extent and interleaved files throw IsoException.
     */
    public int readDirectoryRecord(IsoDataReader reader, int recordLength) throws IOException, IsoException {
        int bytesLeft = recordLength;
        this.alignmentGap = reader.readUnsignedByte();
        this.extentLocation = reader.readInt32Both();
        this.dataLength = reader.readInt32Both();
        this.recordingDate = reader.skipTimestamp();
        this.fileFlags = reader.readUnsignedByte();
        // Flag bit 7, value 128, marks a multi-extent file, which is rejected below.
        if ((this.fileFlags & 128) == 0) {
            this.fileUnitSize = reader.readUnsignedByte();
            this.interleaveGap = reader.readUnsignedByte();
            // Only non-interleaved files, where unit size and gap are both 0, are read; any other
            // pair throws.
            if (this.fileUnitSize == 0) {
                if (this.interleaveGap == 0) {
                    this.volumeSequence = reader.readUint16Both();
                    this.nameLength = reader.readUnsignedByte();
                    // Any level other than NOJOLIET, null included, reads the name as UTF-16.
                    if (this.jolietLevel != IsoReader.JolietLevel.NOJOLIET) {
                        this.name = reader.readUtf16String(this.nameLength);
                    } else {
                        this.name = reader.readString(this.nameLength);
                    }
                    // Drops the ';' version suffix, so "README.TXT;1" becomes "README.TXT".
                    int separatorPosition = this.name.indexOf(';');
                    if (separatorPosition != -1) {
                        this.name = this.name.substring(0, separatorPosition);
                    }
                    int padding = 0;
                    // The fixed part is 33 bytes, so an even name length would leave the name
                    // ending at an odd offset and one padding byte follows. Its value is read but
                    // does not change the result.
                    if (this.nameLength % 2 == 0) {
                        if (reader.readByte() != 0 && !this.paddingOk) {
                            // a non-zero padding byte is tolerated
                        }
                        padding = 1;
                    }
                    // bytesLeft excludes the length byte, hence the + 1 against the 33-byte fixed
                    // part. For example, a 40-byte record (bytesLeft 39) with a 4-byte name and
                    // its padding byte leaves 39 - 33 - 4 - 1 + 1 = 2 bytes of System Use.
                    int systemUseLength = bytesLeft - 33 - this.nameLength - padding + 1;
                    if (systemUseLength >= 0) {
                        int systemUseLastBytes = 0;
                        if (systemUseLength > 0) {
                            // An area shorter than systemUseSkip plus one entry header is not
                            // parsed. Otherwise the skipped bytes come before the entries.
                            if (systemUseLength >= this.systemUseSkip + 4) {
                                reader.skipBytes(this.systemUseSkip);
                                systemUseLastBytes = parseSystemUse(reader, systemUseLength) + this.systemUseSkip;
                            }
                            // Skips whatever the parse did not consume, so the reader ends at the
                            // record's end.
                            reader.skipBytes(systemUseLength - systemUseLastBytes);
                        }
                        this.parsed = true;
                        return recordLength;
                    }
                    throw new IsoException(ErrorType.INVALID_SUSP, "DirectoryEntry length calculation was off (" + systemUseLength + ")");
                }
            }
            throw new IsoException(ErrorType.UNSUPPORTED, "This image contains files stored in an as of yet unsupported interleaved format.");
        }
        throw new IsoException(ErrorType.UNSUPPORTED, "Multiextent files are not supported.");
    }

    public boolean isDotEntry() {
        if (this.name.length() < 1) {
            return false;
        }
        char c = this.name.charAt(0);
        // The ISO identifiers of "." and ".." are a single byte 0 or 1 on a directory record.
        if (isDirectory() && this.nameLength == 1 && (c == 0 || c == 1)) {
            return true;
        }
        return false;
    }

    public boolean isSymbolicLink() {
        // Counts as a link when a PX mode's file-type bits, mask 0170000, equal the POSIX
        // symbolic-link type 0120000, or when any SL entry was read.
        if ((this.posixAttributes != null && (this.posixAttributes.mode & 0170000L) == 0120000L) || this.symlink != null) {
            return true;
        }
        return false;
    }

    public boolean hasContinuations() {
        return this.continuations != null;
    }

    public String getName() {
        // Returns "" for "." and "..", otherwise the Rock Ridge NM name when one was read,
        // otherwise the ISO name with its version suffix removed.
        if (isDotEntry()) {
            return "";
        }
        if (this.alternateName != null) {
            return this.alternateName.name;
        }
        return this.name;
    }

    public String getSymlinkTarget() {
        if (this.symlink != null) {
            return this.symlink.target;
        }
        return null;
    }

    public boolean hasDeviceNumber() {
        return this.posixDevice != null;
    }

    public DirectoryRecord(DirectoryRecord parent, JolietLevel jolietLevel) {
        this.parent = parent;
        this.jolietLevel = jolietLevel;
    }

    /**
     * Holds only the TF flags, because the timestamps themselves are skipped during parsing.
     */
    class TimestampRecord {
        int flags;

        TimestampRecord() {
        }

        public boolean isLongForm() {
            return hasFlag(7);
        }

        public boolean hasFlag(int flag) {
            return (this.flags & (1 << flag)) != 0;
        }

        public void printNotParsed() {
            System.out.println("TF: Not parsed.");
        }

        /**
         * Size of the timestamp data after the TF flags byte, with one slot for each set bit among
         * 0 to 6. For example, flags 0x83 (long form with bits 0 and 1) give 2 * 17 = 34.
         */
        public int getLength() {
            int len = isLongForm() ? 17 : 7;
            int total = 0;
            for (int i = 0; i < 7; i++) {
                if (hasFlag(i)) {
                    total += len;
                }
            }
            return total;
        }
    }

    private DirectoryRecord parent;
}
