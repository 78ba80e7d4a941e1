/*
 * Parses LRC-format lyric text into a Lyric on a new background thread and reports start, success
 * or failure to a listener on the main thread. decode posts the start callback and then reads the
 * text line by line. Header tags set the title, artist, album, author and offset. Any other line
 * gives a LyricItem for each timestamp found, each taking the text after the line's last ']'. Any
 * exception, such as a malformed number, stops the parse and reports failure instead of success.
 */
package com.telledex.superplayer.audio;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LyricDecoder {
    private final static String TAG = "LyricDecoder";
    /**
     * Matches a bracketed minutes:seconds stamp with one to three fraction digits, such as
     * [01:02.34]; the unescaped dot accepts any character, so [00:00:00] also matches, and
     * parseTime maps it to 0.
     */
    private static final String REGEX = "\\[\\d\\d:\\d\\d.\\d{1,3}\\]";
    /**
     * Stamp with no fraction, such as [01:02], tried only where REGEX finds nothing.
     */
    private static final String REGEX2 = "\\[\\d\\d:\\d\\d\\]";
    private Handler mUiHandler;
    public LyricDecoder(){
        // Bound to the main looper so every listener callback runs on the UI thread, whatever
        // thread called decode.
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * All three callbacks arrive on the main thread through mUiHandler.
     */
    public interface LyricDecodeListener {
        void onDecodeStart();
        void onDecodeSuccess(Lyric lyric);
        void onDecodeFailed();
    }
    private LyricDecodeListener lyricDecodeListener;

    public void decode(final String lyricContent){
        // Null or empty content returns without any callback, so the listener never hears
        // onDecodeStart for it.
        if(TextUtils.isEmpty(lyricContent)){
            return;
        }
        // Posted before the worker starts, so on the main handler it is always queued ahead of the
        // success or failure callback.
        decodeStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ByteArrayInputStream is = new ByteArrayInputStream(lyricContent.getBytes("UTF-8"));
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String oneLine;
                    Lyric lyric = new Lyric();
                    Pattern pattern = Pattern.compile(REGEX);
                    Pattern pattern2 = Pattern.compile(REGEX2);
                    while ((oneLine = br.readLine()) != null) {
                        if (oneLine.startsWith("[ti:")) {
                            // Header text is taken between the four-character prefix and the last
                            // ']'; a line with no ']' makes lastIndexOf return -1, substring
                            // throws, and the whole decode fails.
                            lyric.setTi(oneLine.substring(4, oneLine.lastIndexOf("]")));
                        } else if (oneLine.startsWith("[ar:")) {
                            lyric.setAr(oneLine.substring(4, oneLine.lastIndexOf("]")));
                        } else if (oneLine.startsWith("[al:")) {
                            lyric.setAl(oneLine.substring(4, oneLine.lastIndexOf("]")));
                        } else if (oneLine.startsWith("[by:")) {
                            lyric.setBy(oneLine.substring(4, oneLine.lastIndexOf("]")));
                        } else if (oneLine.startsWith("[offset:")) {
                            // For example, "[offset:500]" gives 500; a blank value keeps the
                            // Lyric's default, and a non-numeric one throws and fails the decode.
                            String offsetStr = oneLine.substring(8, oneLine.lastIndexOf("]"));
                            if (!TextUtils.isEmpty(offsetStr)) {
                                lyric.setOffset(Integer.parseInt(offsetStr));
                            }
                        } else {
                            Matcher matcher = pattern.matcher(oneLine);
                            Matcher matcher2 = pattern2.matcher(oneLine);
                            List<LyricItem> items = new ArrayList<>();
                            while (true) {
                                // 先尝试带毫秒的格式，再尝试不带毫秒的格式
                                boolean boo = matcher.find();
                                // matcher2 is advanced only when matcher finds nothing, so on
                                // "[01:02.34][01:05]hi" the first pass takes the stamp with a
                                // fraction and the second falls through to REGEX2 for [01:05].
                                if (!boo && !matcher2.find()) {
                                    break;
                                }
                                String timeStr;
                                if (boo) {
                                    timeStr = matcher.group();
                                    Log.i(TAG, "lyric format 1");
                                } else {
                                    timeStr = matcher2.group();
                                    Log.i(TAG, "lyric format 2");
                                }
                                // Strips the brackets, so "[01:02.34]" is parsed as "01:02.34",
                                // which gives 62340 ms.
                                long time = parseTime(timeStr.substring(1, timeStr.length() - 1));
                                LyricItem l = new LyricItem(time, "");
                                items.add(l);
                                // The content is everything after the last ']' on the line; a bare
                                // stamp such as "[01:02.34]" has nothing after it, so no items
                                // from that line are added to the lyric.
                                int startIndex = oneLine.lastIndexOf("]");
                                if (!items.isEmpty() && !oneLine.substring(startIndex + 1).isEmpty()) {
                                    String content = oneLine.substring(startIndex + 1);
                                    for (LyricItem myLyricItem : items) {
                                        myLyricItem.setContent(content);
                                    }
                                    lyric.addLyricItems(items);
                                }
                            }
                        }
                    }
                    decodeSuccess(lyric);
                    if (br != null) {
                        br.close();
                    }
                    is.close();
                } catch (Exception e) {
                    // Catches any Exception, including substring and NumberFormatException errors,
                    // and reports it as failure.
                    Log.e(TAG, "decode lyric content failed", e);
                    decodeFailed();
                }
            }
        }).start();
    }

    private void decodeStart() {
        if (lyricDecodeListener != null) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    lyricDecodeListener.onDecodeStart();
                }
            });
        }
    }

    private void decodeFailed() {
        Log.i(TAG,"Get lyric failed.");
        if (lyricDecodeListener != null) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    lyricDecodeListener.onDecodeFailed();
                }
            });
        }
    }

    private void decodeSuccess(final Lyric lyric) {
        Log.i(TAG,"Get lyric success.");
        if (lyricDecodeListener != null) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    lyricDecodeListener.onDecodeSuccess(lyric);
                }
            });
        }
    }
    /**
     * 解析歌词时间
     *
     * @param str
     * @return
     */
    private long parseTime(String str) throws NumberFormatException {
        // Handles the three-part stamp that REGEX accepts; any other such stamp reaches the parse
        // below and throws.
        if (TextUtils.equals(str, "00:00:00")) {
            return 0;
        }
        // Worked example: "01:02.345" gives 1*60000 + 2*1000 + 345 = 62345 ms, "01:02.34" gives
        // 62340 ms, and "01:02" gives 62000 ms.
        int m = Integer.parseInt(str.substring(0, str.indexOf(":")));
        int s = 0;
        int ms = 0;
        if (str.contains(".")) {
            s = Integer.parseInt(str.substring(str.indexOf(":") + 1, str.indexOf(".")));
            // The fraction is of a second: "02.5" and "02.50" are 500 ms, as "02.500".
            ms = Integer.parseInt((str.substring(str.indexOf(".") + 1, str.length()) + "00").substring(0, 3));
        } else {
            s = Integer.parseInt(str.substring(str.indexOf(":") + 1, str.length()));
        }
        // Uses long arithmetic; the regexes allow at most two digits for minutes and seconds, so
        // the largest result is 99*60000 + 99*1000 + 999 = 6039999 ms.
        return m * 60000L + s * 1000L + ms;
    }

    /**
     * Set this before calling decode: decode checks the listener when it posts onDecodeStart, so a
     * listener set afterwards misses that callback.
     */
    public void setLyricDecodeListener(LyricDecodeListener lyricDecodeListener) {
        this.lyricDecodeListener = lyricDecodeListener;
    }
}
