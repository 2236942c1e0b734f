/*
 * Checks three parsers on hand-built input: StreamInfo.parse on a comma-separated status line
 * wrapped in HTML, TagReadTask.readTags on byte images of ID3v2 and ID3v1 tags, and
 * TimeFormatter.format on millisecond counts. The private helpers assemble those byte images:
 * frame encodes one text frame in the layout of a given tag version, tag prefixes the ID3v2
 * header, and read joins the parts and passes the exact total length.
 */
package com.mivorio.dev665279.app946753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the track info jobs rest on: the 7.html line, ID3 tags, the time format. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoRulesTest {
    @Test
    public void parses7HtmlWithCommasInTheSongTitle() {
        // The first six fields are numbers; everything after the sixth comma is the title, commas
        // included, with &amp; unescaped to &.
        StreamInfo info = StreamInfo.parse("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,45,100,10,128,Band - Song, Part 2 &amp; More</body></html>");
        assertEquals("12 1 45 100 10 128", info.currentListeners + " " + info.streamStatus + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
        assertEquals("Band - Song, Part 2 & More", info.getSongTitle());
        assertEquals("", StreamInfo.parse("<body>3,0,3,50,2,64,</body>").getSongTitle());
        // A body without the comma list, or one whose numeric fields are not numbers, gives null
        // rather than a partly filled StreamInfo.
        assertNull(StreamInfo.parse("<html><body>404 Not Found</body></html>"));
        assertNull(StreamInfo.parse("<body>a,b,c,d,e,f,g</body>"));
    }

    @Test
    public void readsId3v23AndFillsWhatItLacksFromId3v1() throws Exception {
        // The frames cover text encodings 1 (UTF-16, which Java writes with a byte order mark), 0
        // (ISO-8859-1) and 3 (UTF-8, with a trailing NUL that must be dropped). The 20 zero bytes
        // act as padding counted in the tag size.
        byte[] v2 = tag(3, frame(3, "TIT2", 1, "Über, Blue", "UTF-16"), frame(3, "TPE1", 0, "Ärtist", "ISO-8859-1"),
                frame(3, "TALB", 3, "Albüm\0", "UTF-8"), new byte[20]);
        // ID3v1 is a fixed 128-byte block: "TAG" at offset 0, title at 3 and year at 93, with
        // every other field left as zero bytes.
        byte[] v1 = new byte[128];
        put(v1, 0, "TAG");
        put(v1, 3, "v1 title");
        put(v1, 93, "1999");
        // The file is the v2 tag, then 3000 bytes of audio, then v1. The v2 values win, and only
        // the year, which v2 lacks, comes from v1.
        AudioItem track = read(v2, new byte[3000], v1);
        assertEquals("Über, Blue|Ärtist|Albüm|1999", track.title + "|" + track.artist + "|" + track.album + "|" + track.year);

        // 500 bytes plus the 128-byte block give the passed length 628, so the v1 block is found
        // at the end. Its zero-filled artist field reads as empty.
        track = TagReadTask.readTags(new ByteArrayInputStream(concat(new byte[500], v1)), 628);
        assertEquals("v1 title||1999", track.title + "|" + track.artist + "|" + track.year);
        // With length -1 the trailing v1 block is not read, so title and year stay empty strings
        // rather than null.
        track = TagReadTask.readTags(new ByteArrayInputStream(concat(new byte[500], v1)), -1);
        assertEquals("|", track.title + "|" + track.year);
    }

    @Test
    public void readsId3v22AndId3v24Frames() throws Exception {
        AudioItem track = read(tag(2, frame(2, "TT2", 0, "Old", "ISO-8859-1"), frame(2, "TP1", 0, "Band", "ISO-8859-1"),
                frame(2, "TYE", 0, "1998", "ISO-8859-1")), new byte[200]);
        assertEquals("Old|Band|1998", track.title + "|" + track.artist + "|" + track.year);

        // ID3v2.4 frame sizes are synchsafe, and from the full TDRC date "2004-05-12" only the
        // year "2004" is kept.
        track = read(tag(4, frame(4, "TIT2", 3, "Neu", "UTF-8"), frame(4, "TDRC", 0, "2004-05-12", "ISO-8859-1")), new byte[200]);
        assertEquals("Neu|2004", track.title + "|" + track.year);
    }

    @Test
    public void formatsTimes() {
        // Seconds are truncated, not rounded: 59999 ms gives 0:59. 3725000 ms is 1 h 2 min 5 s, so
        // 1:02:05, and hours appear only once they are non-zero.
        assertEquals("0:00 0:59 1:05 59:59 1:02:05", TimeFormatter.format(0) + " " + TimeFormatter.format(59999) + " "
                + TimeFormatter.format(65000) + " " + TimeFormatter.format(3599000) + " " + TimeFormatter.format(3725000));
    }

    private static AudioItem read(byte[]... parts) throws Exception {
        byte[] file = concat(parts);
        return TagReadTask.readTags(new ByteArrayInputStream(file), file.length);
    }

    /**
     * Frame header by version: v2.2 has a 3-character id and a 3-byte size with no flags; v2.3 has
     * a 4-byte plain big-endian size plus 2 flag bytes; v2.4 uses a synchsafe size with 7 bits per
     * byte. For example, a 200-byte v2.4 body gives size bytes 0, 0, 1, 72.
     */
    private static byte[] frame(int version, String id, int encoding, String text, String charset) {
        byte[] body = concat(new byte[]{(byte) encoding}, text.getBytes(Charset.forName(charset)));
        int n = body.length;
        byte[] size = version == 2 ? new byte[]{(byte) (n >> 16), (byte) (n >> 8), (byte) n}
                : version == 3 ? new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}
                : new byte[]{(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)};
        return concat(id.getBytes(Charset.forName("ISO-8859-1")), size, new byte[version == 2 ? 0 : 2], body);
    }

    private static byte[] tag(int version, byte[]... frames) {
        int n = concat(frames).length;
        // The 10-byte header holds "ID3", the major version, a zero revision, zero flags and the
        // synchsafe size of the frames, not counting the header itself.
        return concat(new byte[]{'I', 'D', '3', (byte) version, 0, 0,
                (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)}, concat(frames));
    }

    private static void put(byte[] bytes, int offset, String text) {
        // ISO-8859-1 gives one byte per character, so copying text.length() bytes copies the whole
        // encoded string.
        System.arraycopy(text.getBytes(Charset.forName("ISO-8859-1")), 0, bytes, offset, text.length());
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
