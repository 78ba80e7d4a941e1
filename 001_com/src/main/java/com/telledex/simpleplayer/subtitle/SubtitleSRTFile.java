/*
 * Parses SRT subtitles from a local path, an SMB path or a byte range into parallel lists of begin
 * times, end times and texts, with times in milliseconds. Each public entry point opens two
 * independent streams over the same source. getDecodeType reads and closes one of them to pick a
 * charset (a BOM, or a UTF-8 versus GBK guess from the first 1000 bytes). The private ReadFile
 * decodes the other with that charset. Cue lines must match a fixed HH:MM:SS,mmm --> HH:MM:SS,mmm
 * pattern, and a cue that starts earlier than the previous one is inserted in begin-time order.
 * Exceptions are printed and turn the result into null.
 */
package com.telledex.simpleplayer.subtitle;

import com.telledex.server.SmbFileDashInputStream;
import com.telledex.simpleplayer.core.util.PLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class SubtitleSRTFile {
    private static final String TAG = "SubtitleUtils";
    private static final boolean DEBUG = false;

    /**
     * Paths whose first three characters are "smb" in any case are opened through jcifs, and all
     * others as local files. Two streams are needed because charset detection consumes and closes
     * its own stream. Both streams are closed in finally, whether or not parsing succeeds.
     */
    public static SubtitleUtils.SubtitleData ReadFile(String file) {
        InputStream is = null;
        InputStream fis = null;
        SubtitleUtils.SubtitleData subData = null;
        try {
            if (isSmbFile(file)) {
                SmbFile sf = new SmbFile(file);
                is = new SmbFileDashInputStream(sf, 1, 10);
                fis = new SmbFileInputStream(sf);
                PLog.d(TAG, "read smb file " + file);
            } else {
                is = new FileInputStream(file);
                fis = new FileInputStream(file);
                PLog.d(TAG, "read file " + file);
            }
            // getDecodeType runs before parsing starts, so the stream handed to ReadFile is still
            // positioned at the first byte.
            subData = ReadFile(is, getDecodeType(fis));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe) {
                }
            }
        }
        return subData;
    }

    /**
     * Two streams over the same offset and size let detection consume one without moving the
     * other.
     */
    public static SubtitleUtils.SubtitleData ReadData(byte[] data, int offset, int size) {
        InputStream is = new ByteArrayInputStream(data, offset, size);
        InputStream fis = new ByteArrayInputStream(data, offset, size);
        return ReadFile(is, getDecodeType(fis));
    }

    /**
     * Works as a small state machine. While isText is false, only a cue line is acted on. The line
     * after a cue becomes that entry's text, and the following line is appended after a newline.
     * Then isText resets, so any further text lines are ignored until the next cue.
     */
    private static SubtitleUtils.SubtitleData ReadFile(InputStream fis, String decodeType) {
        SubtitleUtils.SubtitleData subData = new SubtitleUtils.SubtitleData();
        subData.beginTimes = new ArrayList<Integer>();
        subData.endTimes = new ArrayList<Integer>();
        subData.texts = new ArrayList<String>();

        BufferedReader br = null;
        InputStreamReader isr = null;
        String line;
        String temp;
        String regex;
        boolean isText = false;
        // Index of the entry that the current text lines belong to, which is not always the last
        // one after an out-of-order insertion.
        int tempPoint = 0;
        // Counts entries scanned while searching for insertion points; it is only logged.
        int count = 0;
        long beginTime;
        try {
            isr = new InputStreamReader(fis, decodeType);
            br = new BufferedReader(isr);
            regex = "\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d" + " --> " + "\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d";
            while ((line = br.readLine()) != null) {
                if (Pattern.matches(regex, line) && !isText) {
                    // For "00:01:02,500 --> 00:01:04,000", offset 0 gives 62500 and offset 17 (12
                    // time characters plus " --> ") gives 64000.
                    beginTime = GetSubtitleTime(line, 0);
                    boolean isAppend = true;
                    if (subData.beginTimes.size() == 0) {
                        subData.beginTimes.add(
                                Integer.valueOf(GetSubtitleTime(line, 0)));
                        subData.endTimes.add(
                                Integer.valueOf(GetSubtitleTime(line, 17)));
                        tempPoint = 0;
                    } else {
                        long tempTime = subData.beginTimes.get(subData.beginTimes.size()-1);
                        // Out-of-order entry: insert it before the first later-starting entry
                        if(beginTime < tempTime) {
                            int sizeTmp = subData.beginTimes.size();
                            int j = 0;
                            // A later-starting entry always exists because the last one does. For
                            // begin times [1000, 5000], a cue at 3000 goes to index 1. A cue equal
                            // to an earlier begin time lands after it, since the test is strictly
                            // greater.
                            for (j=0; j<sizeTmp; j++) {
                                long timeTmp = subData.beginTimes.get(j);
                                if(timeTmp > beginTime) {
                                    isAppend = false;
                                    subData.beginTimes.add(j,
                                            Integer.valueOf(GetSubtitleTime(line, 0)));
                                    subData.endTimes.add(j,
                                            Integer.valueOf(GetSubtitleTime(line, 17)));
                                    tempPoint = j;
                                    break;
                                }
                                count++;
                            }
                        }
                        // Also covers a begin time equal to or after the last one, which skips the
                        // search entirely.
                        if(isAppend) {
                            subData.beginTimes.add(
                                    Integer.valueOf(GetSubtitleTime(line, 0)));
                            subData.endTimes.add(
                                    Integer.valueOf(GetSubtitleTime(line, 17)));
                            tempPoint = subData.beginTimes.size()-1;
                        }
                    }
                    isText = true;
                } else if (isText) {
                    if (line == null || line.isEmpty()) {
                        line = "";
                    }
                    // Drop a leading style override block such as "{\an8}"
                    if (line.contains("{\\") && line.contains("}")) {
                        line = line.substring(line.indexOf("}") + 1);
                    }
                    // Right after a cue, texts is one shorter than beginTimes. The first text line
                    // is inserted at tempPoint, which shifts later texts in step with the time
                    // lists; otherwise this is the second line and is appended.
                    if(subData.beginTimes.size() > subData.texts.size()) {
                        subData.texts.add(tempPoint, line);
                    } else {
                        temp = subData.texts.get(tempPoint);
                        temp += "\n" + line;
                        subData.texts.set(tempPoint, temp);
                        isText = false;
                    }
                }
            }
            PLog.d(TAG, "zimu size="+subData.beginTimes.size() + " count="+count);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null, including an empty charset name from getDecodeType.
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    PLog.d(TAG, "IOException occurred by close BufferedReader");
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    PLog.d(TAG, "IOException occurred by close InputStreamReader");
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    PLog.d(TAG, "IOException occurred by close FileInputStream");
                }
            }
        }
        return subData;
    }

    private static boolean isSmbFile(String file) {
        // Also true for local names such as "smbnotes.srt", since only the prefix is compared.
        if (file.length() >= 3 && "smb".equals(file.substring(0, 3).toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Returns "" if reading throws, and the caller's InputStreamReader then rejects that name.
     */
    private static String getDecodeType(InputStream fis) {
        PLog.d(TAG, "getDecodeType");
        byte[] tmp = new byte[1000];
        String type = "";
        try {
            // A single read may fill fewer than 1000 bytes; unfilled slots stay zero and count as
            // ASCII below.
            fis.read(tmp);
            boolean hasBom = false;
            if ((tmp[0] == (byte)0xff) && (tmp[1] == (byte)0xfe)) {
                type = "UTF-16LE";
                hasBom = true;
            } else if ((tmp[0] == (byte)0xfe) && (tmp[1] == (byte)0xff)) {
                type = "UTF-16BE";
                hasBom = true;
            } else if ((tmp[0] == (byte)0xef) && (tmp[1] == (byte)0xbb)) {
                type = "UTF-8";
                hasBom = true;
            } else {
                // No BOM: count bytes that don't form valid UTF-8 sequences
                boolean flag = true;
                int gbkCount = 0;
                // Stopping at 998 keeps the i+1 and i+2 lookaheads inside the buffer. The
                // four-byte branch carries its own bound, and a lead byte too close to the end
                // falls to the invalid case.
                final int SET_LEN = 998;
                for (int i=0; i<SET_LEN;) {
                    if ((tmp[i] & 0xFF) < 0x80) {
                        i++;
                        continue;
                    } else if ((tmp[i] & 0xFF) < 0xc0) {
                        flag = false;
                        gbkCount++;
                        i++;
                        continue;
                    } else if ((tmp[i] & 0xFF) < 0xe0) {
                        if ((tmp[i+1] & 0xc0) != 0x80) {
                            flag = false;
                            gbkCount++;
                        }
                        i+=2;
                        continue;
                    } else if ((tmp[i] & 0xFF) < 0xf0) {
                        if ((tmp[i+1] & 0xc0) != 0x80
                                || (tmp[i+2] & 0xc0) != 0x80) {
                            flag = false;
                            gbkCount++;
                        }
                        i+=3;
                        continue;
                    } else if ((tmp[i] & 0xFF) < 0xf8 && i + 3 < tmp.length) {
                        if ((tmp[i+1] & 0xc0) != 0x80
                                || (tmp[i+2] & 0xc0) != 0x80
                                || (tmp[i+3] & 0xc0) != 0x80) {
                            flag = false;
                            gbkCount++;
                        }
                        i+=4;
                        continue;
                    } else {
                        flag = false;
                        i++;
                        gbkCount++;
                    }
                }
                // A few invalid sequences are tolerated: for example, 11 in the sample still gives
                // UTF-8, while 12 or more gives GBK.
                if (flag || gbkCount < 12) {
                    type = "UTF-8";
                } else {
                    type = "GBK";
                }
                PLog.d(TAG, "gbkCount="+gbkCount);
            }
            PLog.d(TAG, "getDecodeType type="+type+" hasBom="+hasBom);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    PLog.d(TAG, "IOException occurred by close FileInputStream");
                }
            }
        }
        return type;
    }

    /**
     * Reads fixed-width fields from the given offset. "01:02:03,456" gives 456 +
     * ((1*60+2)*60+3)*1000 = 3723456. Two-digit hours stay far below the int limit.
     */
    private static int GetSubtitleTime(String text, int begin) {
        int h = Integer.parseInt(text.substring(begin + 0, begin + 2));
        int m = Integer.parseInt(text.substring(begin + 3, begin + 5));
        int s = Integer.parseInt(text.substring(begin + 6, begin + 8));
        int ms = Integer.parseInt(text.substring(begin + 9, begin + 12));
        return ms + ((h * 60 + m) * 60 + s) * 1000;
    }


}
