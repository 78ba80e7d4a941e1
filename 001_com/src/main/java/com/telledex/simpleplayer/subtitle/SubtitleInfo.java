/*
 * Holds a subtitle source, either a path or a byte buffer, and parses it into data on the first
 * call to parse only.
 */
package com.telledex.simpleplayer.subtitle;

public class SubtitleInfo
{
    public final String name;

    public final String path;

    public final BytesInfo bytesInfo;

    private boolean parsed;

    public SubtitleUtils.SubtitleData data;


    public SubtitleInfo(String name, String path)
    {
        this.name = name;
        this.path = path;

        bytesInfo = null;

        parsed = false;
    }


    public SubtitleInfo(String name, BytesInfo bytesInfo)
    {
        this.name = name;
        this.bytesInfo = bytesInfo;

        path = null;

        parsed = false;
    }

    /**
     * Parse the Subtitle
     */
    public void parse()
    {
        if (!parsed)
        {
            // Set before parsing, so a failed parse that leaves data null is never retried.
            parsed = true;

            if (path != null)
            {
                data = SubtitleUtils.parseSubtitle(path, name);
            }
            else if (bytesInfo != null)
            {
                data = SubtitleUtils.parseSubtitle(bytesInfo.bytes(), bytesInfo.offset(), bytesInfo.length(), bytesInfo.type(), name);

                // The buffer is released after its single parse.
                bytesInfo.free();
            }
        }
    }

    /**
     * Boolean flag if the SubtitleInfo is parsed or not
     * @return true:already parsed; false:not parsed yet
     */
    public boolean isParsed()
    {
        return parsed;
    }
}
