/*
 * Reads song tags off the UI thread for a subclass-defined source. doInBackground calls the
 * subclass's read(), which opens the source and calls readTags. readTags reads the ID3v2 frames
 * through readFrames and falls back to ID3v1 for fields that are still empty. An IOException is
 * stored in error, and onPostExecute uses it to choose between the success callback and the
 * failure callback with describe()'s item. The static helpers decode synchsafe and big-endian
 * sizes, undo unsynchronisation and skip to the end of the stream.
 */
package com.mivorio.dev665279.app946753;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads the title, artist, album and year of an MP3 from its ID3 tags into a new AudioItem and
 * hands it to the TagItem on the UI thread; a cancelled task hands over nothing.
 */
public abstract class TagReadTask<P> extends TrackInfoTask<P, AudioItem> {
    /**
     * onTaskCompleted gets the tags, with empty strings for what the file does not name;
     * onTagReadFailed gets the item the task was able to make without them and the reason.
     */
    public interface TagItem {
        void onTaskCompleted(AudioItem track);

        void onTagReadFailed(AudioItem track, Exception e);
    }

    private final TagItem tagItem;
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask makes the worker's writes
     * visible to the UI thread.
     */
    private P source;
    private Exception error;

    protected TagReadTask(TagItem tagItem) {
        this.tagItem = tagItem;
    }

    /**
     * Opens source and returns what readTags finds in it.
     */
    protected abstract AudioItem read(P source) throws IOException;

    /**
     * The item handed over when reading fails.
     */
    protected AudioItem describe(P source) {
        return new AudioItem();
    }

    @SafeVarargs
    @Override
    protected final AudioItem doInBackground(P... sources) {
        // Only the first argument is read.
        source = sources[0];
        try {
            return read(source);
        } catch (IOException e) {
            // Only IOException is recorded; the null result is never delivered because
            // onPostExecute checks error first.
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioItem track) {
        if (error == null)
            tagItem.onTaskCompleted(track);
        else
            tagItem.onTagReadFailed(describe(source), error);
    }

    /**
     * Reads the ID3v2 tag (versions 2.2 to 2.4) at the start of in and, for the fields it lacks,
     * the ID3v1 tag in the last 128 of length bytes (length -1 when unknown). Closes in.
     */
    static AudioItem readTags(InputStream in, long length) throws IOException {
        // The indexes are fixed throughout: 0 title, 1 artist, 2 album, 3 year. An empty string
        // marks a field that is still wanted.
        String[] fields = {"", "", "", ""};
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(in))) {
            byte[] header = new byte[10];
            // A stream shorter than 10 bytes ends in EOFException, an IOException, so the task
            // reports failure.
            data.readFully(header);
            long position = header.length;
            if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                // The tag size excludes the 10-byte header: size bytes 00 00 02 01 give 2×128+1 =
                // 257. Byte 3 is the major version and byte 5 the flags.
                byte[] tag = new byte[synchsafe(header, 6)];
                data.readFully(tag);
                // position counts the bytes consumed so far, so the ID3v1 skip below knows how far
                // the end is.
                position += tag.length;
                readFrames(tag, header[3], header[5], fields);
            }

            // ID3v1 is used only when the length is known (-1 makes the left side negative), the
            // last 128 bytes lie beyond what was read, and some field is still empty. For length
            // 5000 after a 1034-byte read, 3838 bytes are skipped.
            if (length - 128 >= position && (fields[0].isEmpty() || fields[1].isEmpty() || fields[2].isEmpty() || fields[3].isEmpty())) {
                skipFully(data, length - 128 - position);
                byte[] tag = new byte[128];
                data.readFully(tag);
                if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
                    // The fixed ID3v1 layout: title at 3 (30 bytes), artist at 33 (30), album at
                    // 63 (30), year at 93 (4). Each field's length is the gap to the next offset.
                    int[] offsets = {3, 33, 63, 93, 97};
                    for (int i = 0; i < 4; i++) {
                        if (fields[i].isEmpty())
                            fields[i] = text(tag, offsets[i], offsets[i + 1] - offsets[i], "ISO-8859-1");
                    }
                }
            }
        }

        AudioItem track = new AudioItem();
        track.title = fields[0];
        track.artist = fields[1];
        track.album = fields[2];
        track.year = fields[3];
        track.description = "";
        return track;
    }

    /**
     * Fills title, artist, album and year from the text frames TIT2/TT2, TPE1/TP1, TALB/TAL and
     * TYER/TYE/TDRC (of which the year is the first four characters).
     */
    private static void readFrames(byte[] tag, int version, int flags, String[] fields) {
        // Unsynchronisation is undone over the whole tag only before version 4.
        if (version < 4 && (flags & 0x80) != 0)
            tag = resynchronise(tag);
        // ID3v2.2 frames have 3-character ids and 6-byte headers; 2.3 and 2.4 have 4-character ids
        // and 10-byte headers.
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        int position = 0;
        // The extended header (flag 0x40) is skipped. In 2.3 its size field excludes its own 4
        // bytes, hence 4 +; in 2.4 the synchsafe size counts the whole header.
        if (version > 2 && (flags & 0x40) != 0)
            position = version == 3 ? 4 + bigEndian(tag, 0, 4) : synchsafe(tag, 0);

        // A zero byte where an id should start marks the padding after the last frame.
        while (position + headerLength <= tag.length && tag[position] != 0) {
            String id = new String(tag, position, idLength, Charset.forName("ISO-8859-1"));
            // The size field is as wide as the id: 3 bytes after a 3-byte id in 2.2, 4 bytes in
            // 2.3. Version 4 uses a synchsafe size.
            int size = version == 4 ? synchsafe(tag, position + 4) : bigEndian(tag, position + idLength, idLength);
            position += headerLength;
            // A zero size or one running past the tag ends the scan rather than reading out of
            // bounds.
            if (size <= 0 || size > tag.length - position)
                break;

            int field;
            switch (id) {
                case "TIT2": case "TT2": field = 0; break;
                case "TPE1": case "TP1": field = 1; break;
                case "TALB": case "TAL": field = 2; break;
                case "TYER": case "TYE": case "TDRC": field = 3; break;
                default: field = -1;
            }
            // Only the first frame for a field counts. size > 1 is needed because the first byte
            // is the encoding, not text.
            if (field >= 0 && fields[field].isEmpty() && size > 1) {
                String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
                // The encoding byte selects 0 ISO-8859-1, 1 UTF-16 (decoded by its byte order
                // mark), 2 UTF-16BE or 3 UTF-8; any other value is read as ISO-8859-1.
                int encoding = tag[position];
                String value = text(tag, position + 1, size - 1, charsets[encoding >= 0 && encoding < 4 ? encoding : 0]);
                // A TDRC timestamp such as "2004-05-01" keeps only "2004".
                fields[field] = id.equals("TDRC") && value.length() > 4 ? value.substring(0, 4) : value;
            }
            position += size;
        }
    }

    /**
     * The text up to its first terminator, trimmed.
     */
    private static String text(byte[] bytes, int offset, int length, String charset) {
        String value = new String(bytes, offset, length, Charset.forName(charset));
        // Text frames and ID3v1 fields may be NUL-padded or NUL-terminated; a UTF-16 terminator
        // also decodes to '\0'.
        int end = value.indexOf('\0');
        return (end >= 0 ? value.substring(0, end) : value).trim();
    }

    private static int synchsafe(byte[] bytes, int offset) {
        // Each of the four bytes contributes its low 7 bits, so sizes go up to 2^28-1: bytes 00 00
        // 01 7F give 128+127 = 255.
        return (bytes[offset] & 0x7f) << 21 | (bytes[offset + 1] & 0x7f) << 14
                | (bytes[offset + 2] & 0x7f) << 7 | (bytes[offset + 3] & 0x7f);
    }

    private static int bigEndian(byte[] bytes, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++)
            value = value << 8 | (bytes[offset + i] & 0xff);
        return value;
    }

    /**
     * Undoes the unsynchronisation of a whole tag: each 0xFF 0x00 becomes 0xFF.
     */
    private static byte[] resynchronise(byte[] tag) {
        // The output is never longer than the input, so a buffer of the same size suffices and is
        // trimmed at the end.
        byte[] out = new byte[tag.length];
        int length = 0;
        for (int i = 0; i < tag.length; i++) {
            out[length++] = tag[i];
            // Skipping the zero after each 0xFF turns FF 00 E0 into FF E0.
            if ((tag[i] & 0xff) == 0xff && i + 1 < tag.length && tag[i + 1] == 0)
                i++;
        }
        return Arrays.copyOf(out, length);
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            // skip may return 0 before the end of the stream; reading one byte tells a stall apart
            // from end of stream, which throws EOFException.
            if (skipped <= 0) {
                if (in.read() == -1)
                    throw new EOFException();
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
