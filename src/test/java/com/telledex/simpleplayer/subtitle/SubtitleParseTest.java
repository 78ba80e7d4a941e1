package com.telledex.simpleplayer.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SubtitleParseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** SRT from memory, as the player screen hands it over: cues sorted, styles dropped, a bad timing line ignored. */
    @Test
    public void srtBytesAreTimedSortedAndStripped() {
        String srt = "1\n"
                + "00:00:05,000 --> 00:00:06,500\n"
                + "{\\an8}second\n"
                + "\n"
                + "2\n"
                + "00:00:01,250 --> 00:00:02,000\n"
                + "first\n"
                + "line two\n"
                + "\n"
                + "3\n"
                + "00:00:0x,000 --> 00:00:09,000\n"
                + "\n"
                + "4\n"
                + "01:02:03,450 --> 01:02:04,000\n"
                + "last\n"
                + "\n";
        SubtitleInfo info = new SubtitleInfo("a.srt", new BytesInfo("srt", srt.getBytes(StandardCharsets.UTF_8)));
        info.parse();
        SubtitleUtils.SubtitleData data = info.data;
        assertNotNull(data);
        assertEquals("a.srt", data.name);
        assertEquals(Arrays.asList(1250, 5000, 3723450), data.beginTimes);
        assertEquals(Arrays.asList(2000, 6500, 3724000), data.endTimes);
        assertEquals("first\nline two", data.texts.get(0));
        assertEquals("second\n", data.texts.get(1));
        assertEquals("last\n", data.texts.get(2));
    }

    /** ASS from a file: override blocks removed, \N made a line break, commas in the text kept. */
    @Test
    public void assFileDialoguesParsed() throws Exception {
        String ass = "[Script Info]\nTitle: t\n\n[Events]\n"
                + "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Dialogue: 0,0:00:03.50,0:00:04.00,Default,,0,0,0,,{\\pos(51,174)}later\n"
                + "Dialogue: 0,0:01:31.41,0:01:32.00,Default,,0,0,0,,a, b\\Nc\n"
                + "Dialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,{\\b1}early{\\b0}\n";
        File f = tmp.newFile("movie.ass");
        Files.write(f.toPath(), ass.getBytes(StandardCharsets.UTF_8));
        SubtitleUtils.SubtitleData data = SubtitleUtils.parseSubtitle(f.getPath(), "movie");
        assertNotNull(data);
        assertEquals(Arrays.asList(1000, 3500, 91410), data.beginTimes);
        assertEquals(Arrays.asList(2000, 4000, 92000), data.endTimes);
        assertEquals(Arrays.asList("early", "later", "a, b\nc"), data.texts);
    }

    /** UTF-8 without a byte-order mark and with emoji (four-byte sequences) is read as UTF-8, not GBK. */
    @Test
    public void utf8EmojiSubtitlesReadAsUtf8() {
        String text = "\uD83D\uDE00\uD83D\uDE01\uD83D\uDE02 ok";
        byte[] srt = ("1\n00:00:01,000 --> 00:00:02,000\n" + text + "\n\n").getBytes(StandardCharsets.UTF_8);
        assertEquals(text + "\n", SubtitleUtils.parseSubtitle(srt, 0, srt.length, "srt", "x").texts.get(0));
        byte[] ass = ("Dialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,," + text + "\n").getBytes(StandardCharsets.UTF_8);
        assertEquals(text, SubtitleUtils.parseSubtitle(ass, 0, ass.length, "ass", "x").texts.get(0));
    }

    /** A Dialogue line with too few fields fails the whole ASS file. */
    @Test
    public void malformedAssDialogueGivesNoData() {
        String ass = "Dialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,ok\nDialogue: 0,0:00:03.00\n";
        assertNull(SubtitleUtils.parseSubtitle(ass.getBytes(StandardCharsets.UTF_8), 0, ass.length(), "ass", "x"));
    }
}
