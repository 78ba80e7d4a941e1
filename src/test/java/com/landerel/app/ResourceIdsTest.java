package com.landerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/** Every resource that res/ defines has, in the R that aapt generates, the id that the tracked R gives it. */
public class ResourceIdsTest {
    private static final Pattern CLASS = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL);
    private static final Pattern FIELD = Pattern.compile("public static final int (\\w+)=(0x[0-9a-f]+);");
    private static final String[] TRACKED = {"com.landerel.app.R", "com.telledex.mediacenter.R",
            "com.telledex.miscservice.R", "com.telledex.mediacenterutils.R", "com.telledex.simpleplayer.R",
            "com.telledex.pingback.R", "com.telledex.danmaku.R", "com.telledex.loguploadsdk.R",
            "com.telledex.tvguopal.R", "com.landerel.hydevicemanager.R", "com.landerel.audiorecordtest.R",
            "com.velreren.qyhotfix.R"};

    @Test
    public void generatedIdsMatchTheTrackedR() throws Exception {
        Path generated = Paths.get("target/aapt-r/com/landerel/app/R.java");
        String source = new String(Files.readAllBytes(generated), "UTF-8");
        List<String> mismatches = new ArrayList<>();
        int checked = 0;
        Matcher c = CLASS.matcher(source);
        while (c.find()) {
            Matcher f = FIELD.matcher(c.group(2));
            while (f.find()) {
                Integer tracked = trackedId(c.group(1), f.group(1));
                int id = Integer.decode(f.group(2));
                if (tracked == null || tracked != id) {
                    mismatches.add(c.group(1) + "." + f.group(1) + " aapt=" + f.group(2) + " tracked=" + tracked);
                }
                checked++;
            }
        }
        assertTrue("no resources checked", checked > 0);
        assertEquals(new ArrayList<String>(), mismatches);
    }

    private static Integer trackedId(String type, String name) {
        for (String r : TRACKED) {
            try {
                return Class.forName(r + "$" + type).getField(name).getInt(null);
            } catch (ReflectiveOperationException notThere) {
                // the next R class may hold it
            }
        }
        return null;
    }
}
