/*
 * Parses ASS subtitle text from a local path, an "smb" path or a byte range into SubtitleData,
 * whose beginTimes, endTimes and texts are parallel lists with times in milliseconds. Each source
 * is opened as two separate streams: getDecodeType sniffs a charset from the first bytes of one,
 * and the private ReadFile decodes the other with that charset line by line. Only lines containing
 * "Dialogue" are used, and their entries are kept ordered by begin time through sorted insertion.
 * An IOException while opening, or any exception while parsing, makes the public methods return
 * null.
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

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class SubtitleASSFile
{
    private static final boolean DEBUG = false;
    private static final String TAG = "SubtitleUtils";

    public static SubtitleUtils.SubtitleData ReadFile(String path)
    {
        // The second stream exists only for charset detection, so the stream being parsed still
        // starts at its first byte.
        InputStream in = null, inTemp = null;
        try {
            if(isSmbFile(path)) {
                SmbFile smbFile = new SmbFile(path);
                in = new SmbFileDashInputStream(smbFile, 1, 10);
                inTemp = new SmbFileInputStream(smbFile);
                PLog.d(TAG, "read smb file " + path);
            } else {
                in = new FileInputStream(path);
                inTemp = new FileInputStream(path);
                PLog.d(TAG, "read file " + path);
            }
            // Arguments are evaluated first, so getDecodeType reads and closes inTemp before
            // parsing starts; the private ReadFile also closes in, so the finally block closes
            // both streams a second time.
            return ReadFile(in, getDecodeType(inTemp));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if(inTemp != null) {
                try {
                    inTemp.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }


    /**
     * Two independent ByteArrayInputStreams over the same range let detection consume one without
     * moving the position of the other.
     */
    public static SubtitleUtils.SubtitleData ReadData(byte[] data, int offset, int length)
    {
        InputStream in = new ByteArrayInputStream(data, offset, length);
        InputStream inTemp = new ByteArrayInputStream(data, offset, length);
        return ReadFile(in, getDecodeType(inTemp));
    }


    /**
     * Returns null if any line fails to parse, including an unsupported decodeType, so a single
     * bad Dialogue line discards the whole file.
     */
    private static SubtitleUtils.SubtitleData ReadFile(InputStream in, String decodeType)
    {
        SubtitleUtils.SubtitleData SubData = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader inputBufferedReader = null;

        try
        {
            SubData = new SubtitleUtils.SubtitleData();
            SubData.beginTimes = new ArrayList<Integer>();
            SubData.endTimes = new ArrayList<Integer>();
            SubData.texts = new ArrayList<String>();
            inputStreamReader = new InputStreamReader(in, decodeType);
            inputBufferedReader = new BufferedReader(inputStreamReader);
            String readLine = null;
            int count = 0, tempPoint = 0;

            while ((readLine = inputBufferedReader.readLine()) != null)
            {
                // Fields are found by splitting on commas, so "Dialogue:
                // 0,0:00:01.00,0:00:03.50,Default,,0,0,0,,Hello, world" gives str[1] as the start,
                // str[2] as the end and str[9] onward as the text; a Dialogue line with fewer than
                // ten fields throws and ends the parse with null.
                String str[] = readLine.split(",");
                // The match is on "Dialogue" anywhere in the line, not only as a prefix.
                if (readLine.contains("Dialogue"))
                {
                    int beginIndex = GetSubtitleTimeASS(str[1]);
                    int endIndex = GetSubtitleTimeASS(str[2]);

                    if (SubData.beginTimes.size() == 0)
                    {
                        SubData.beginTimes.add(beginIndex);
                        SubData.endTimes.add(endIndex);
                        tempPoint = 0;
                    }
                    else if (beginIndex < SubData.beginTimes.get(SubData.beginTimes.size() - 1))
                    {
                        int len = SubData.beginTimes.size();
                        for (int i = 0; i < len; i++)
                        {
                            if (SubData.beginTimes.get(i) > beginIndex)
                            {
                                SubData.beginTimes.add(i, beginIndex);
                                SubData.endTimes.add(i, endIndex);
                                tempPoint = i;
                                break;
                            }
                            // Counts the entries skipped during each search; it is only logged.
                            count++;
                        }
                    }
                    else
                    {
                        SubData.beginTimes.add(beginIndex);
                        SubData.endTimes.add(endIndex);
                        // tempPoint records where the times went, so the text at 132 lands at the
                        // same index and the three lists stay aligned.
                        tempPoint = SubData.beginTimes.size() - 1;
                    }

                    //Read String
                    String tempLine = str[9];
                    // Re-joins the split pieces with commas, because commas inside the text are
                    // part of the dialogue.
                    for (int i = 10; i < str.length; i++)
                    {
                        tempLine += "," + str[i];
                    }

                    // remove ASS's command like "{\pos(51,174)\chr(241,128,190)}"
                    tempLine = tempLine.replaceAll("\\{.*?\\}", "");

                    // change new line that used in ASS file
                    tempLine = tempLine.replaceAll("\\\\N", "\n");

                    SubData.texts.add(tempPoint, tempLine);
                }
            }
            PLog.d(TAG, "zimu size=" + SubData.beginTimes.size() + " count=" + count);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (inputBufferedReader != null)
            {
                try
                {
                    inputBufferedReader.close();
                }
                catch (IOException e)
                {
                    PLog.d(TAG, "IOException occurred by close BufferedReader");
                }
            }
            if (inputStreamReader != null)
            {
                try
                {
                    inputStreamReader.close();
                }
                catch (IOException e)
                {
                    PLog.d(TAG, "IOException occurred by close InputStreamReader");
                }
            }
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    PLog.d(TAG, "IOException occurred by close FileInputStream");
                }
            }
        }

        return SubData;
    }


    /**
     * Case-insensitive check of the first three characters; paths shorter than three are treated
     * as local.
     */
    private static boolean isSmbFile(String path)
    {
        if(path.length() >= 3) {
            return ("smb".equals(path.substring(0, 3).toLowerCase()));
        }
        return false;
    }


    /**
     * Makes a single read() of up to 1000 bytes; bytes not filled stay zero and count as ASCII in
     * the scan.
     */
    private static String getDecodeType(InputStream in) {
        PLog.d(TAG, "getDecodeType");
        String type = "";
        byte head[] = new byte[1000];
        try {
            in.read(head);
            boolean hasBom = false;
            if(head[0] == (byte) 0xFF && head[1] == (byte) 0xFE)
            {
                type = "UTF-16LE";
                hasBom = true;
            }
            else if (head[0] == (byte) 0xFE && head[1] == (byte) 0xFF)
            {
                type = "UTF-16BE";
                hasBom = true;
            }
            else if (head[0] == (byte) 0xEF && head[1] == (byte) 0xBB)
            {
                type = "UTF-8";
                hasBom = true;
            }
            else
            {
                // Without a BOM, the buffer is walked as UTF-8 lead bytes, and each malformed
                // sequence or stray continuation byte adds one to gbknum.
                boolean utf8 = true;
                int gbknum = 0;
                int i = 0;
                // Stopping two short of the end keeps the reads of i+1 and i+2 in the two- and
                // three-byte branches inside the array.
                while (i < head.length - 2) {
                    if ((head[i] & 0xFF) < 0x80) {      // 0xxxxxxx
                        i++;
                    } else if ((head[i] & 0xFF) < 0xC0) { // 10xxxxxx
                        utf8 = false;
                        ++gbknum;
                        i++;
                    }  else if ((head[i] & 0xFF) < 0xE0) { // 110xxxxx
                        if ((head[i + 1] & 0xC0) != 0x80) { // 10xxxxxx
                            utf8 = false;
                            ++gbknum;
                        }
                        i += 2;
                    } else if ((head[i] & 0xFF) < 0xF0) { // 1110xxxx
                        if ((head[i + 1] & 0xC0) != 0x80
                         || (head[i + 2] & 0xC0) != 0x80 ) { // 10xxxxxx,10xxxxxx
                            utf8 = false;
                            ++gbknum;
                        }
                        i += 3;
                    } else if ((head[i] & 0xFF) < 0xF8 && i + 3 < head.length) { // 11110xxx
                        if ((head[i + 1] & 0xC0) != 0x80
                         || (head[i + 2] & 0xC0) != 0x80
                         || (head[i + 3] & 0xC0) != 0x80) { // 10xxxxxx,10xxxxxx,10xxxxxx
                            utf8 = false;
                            ++gbknum;
                        }
                        i += 4;
                    } else {
                        utf8 =  false;
                        ++gbknum;
                        i++;
                    }
                }
                // GBK is chosen only with at least 12 invalid sequences, so a few stray bytes
                // still give UTF-8; twelve lone 0x80–0xBF bytes would give GBK.
                if (utf8 == false && gbknum >= 12) {
                    type = "GBK";
                } else {
                    type = "UTF-8";
                }
                PLog.d(TAG, "gbkCount=" + gbknum);
            }
            PLog.d(TAG, "getDecodeType type=" + type + " hasBom=" + hasBom);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    PLog.d(TAG, "IOException occurred by close FileInputStream");
                }
            }
        }
        return type;
    }


    /**
     * Splits "H:MM:SS.cc" and turns the two-digit fraction into milliseconds by multiplying by 10;
     * "0:01:31.41" gives ((0*60+1)*60+31)*1000+41*10 = 91410.
     */
    private static int GetSubtitleTimeASS(String TimeStr)// "0:01:31.41"
    {
        String[] str = TimeStr.split(":");
        int hour = Integer.parseInt(str[0]);
        int min = Integer.parseInt(str[1]);
        String[] sec = str[2].split("\\.");
        int second = Integer.parseInt(sec[0]);
        int minSec = Integer.parseInt(sec[1]);

        return ((hour * 60 + min) * 60 + second) * 1000 + minSec * 10; // ms
    }
}
