package com.telledex.simpleplayer.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.telledex.simpleplayer.plugin.LandeRelPlayerPlugin;
import com.telledex.utils.ContextUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

/**
 * A download task of the LandeRel plugin (its stand-in downloads over HTTP): stored in the task
 * database, loaded again, resumed from the bytes already on disk and finished.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LandeRelDownloadTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] mContent = new byte[100 * 1024];
    private volatile String mRange;
    private NanoHTTPD mServer;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < mContent.length; i++) {
            mContent[i] = (byte) (i * 31);
        }
        ContextUtil.setContext(RuntimeEnvironment.getApplication());
        mServer = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                mRange = session.getHeaders().get("range");
                int from = mRange == null ? 0 : Integer.parseInt(mRange.replace("bytes=", "").split("-")[0]);
                Response r = newFixedLengthResponse(mRange == null ? Response.Status.OK : Response.Status.PARTIAL_CONTENT,
                        "video/mp4", new ByteArrayInputStream(mContent, from, mContent.length - from), mContent.length - from);
                return r;
            }
        };
        mServer.start(5000, true);
        LandeRelDownloadTask.config(new LandeRelPlayerPlugin(), Looper.getMainLooper(), tmp.newFolder("landerel").getAbsolutePath());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void storedTaskResumesAndFinishes() throws Exception {
        LandeRelDownloadTask.TrackInfo track = new LandeRelDownloadTask.TrackInfo();
        track.url = "http://127.0.0.1:" + mServer.getListeningPort() + "/movie.mp4";
        track.res = 4;
        LandeRelDownloadTask task = new LandeRelDownloadTask("movie", 1000L);
        task.setTracks(Collections.singletonList(track));
        TaskDB db = new TaskDB(RuntimeEnvironment.getApplication());
        assertTrue(db.saveTask(task));

        List<DownloadTask> loaded = new TaskDB(RuntimeEnvironment.getApplication()).loadAllTasks();
        assertEquals(1, loaded.size());
        LandeRelDownloadTask again = (LandeRelDownloadTask) loaded.get(0);
        assertEquals(track.url, again.getUrl());

        // Half of the file is on disk from an earlier run.
        File file = new File(again.getPath());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(mContent, 0, 40 * 1024);
        }
        final boolean[] finished = new boolean[1];
        again.setCallback((DownloadCallback) java.lang.reflect.Proxy.newProxyInstance(
                DownloadCallback.class.getClassLoader(), new Class<?>[]{DownloadCallback.class},
                (proxy, method, args) -> {
                    if ("onFinish".equals(method.getName())) {
                        finished[0] = true;
                    }
                    return null;
                }));
        assertTrue(again.start());
        long deadline = System.currentTimeMillis() + 10000;
        while (!finished[0] && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(finished[0]);
        assertEquals("bytes=" + (40 * 1024) + "-", mRange);
        assertEquals(DownloadState.FINISH, again.getState());
        assertArrayEquals(new long[]{mContent.length, mContent.length}, again.getProgress());
        assertTrue(Arrays.equals(mContent, Files.readAllBytes(file.toPath())));
    }
}
