/*
 * Streams compressed Qiyi-format danmaku files into a DanmakuView in fixed time slices. start
 * builds the slice path from the video id, downloads and inflates the first slice, and returns a
 * parser for it. On success it registers as a player-property observer, so position updates from
 * onPositionChanged pick the slice index. continueLoadDanmaku then runs a LoadDanmakuTask on the
 * pool, which fetches that slice and pushes its items into the view through the weak references
 * that start set. All of this shares one singleton's state, and stop detaches the observer and
 * raises the stopped flag that every loop polls.
 */
package com.telledex.superplayer.video;

import android.util.Log;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telledex.multiscreen.qimo.LandeRelClient;
import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.superplayer.PlayerPropStaticAccesser;
import com.telledex.tvguotools.util.StateProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Inflater;

import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.android.DanmakuLoaderFactory;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakuIterator;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.IDataSource;
import master.flame.danmaku.danmaku.parser.android.QiyiDanmukuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

public class QiyiDanmakuLoader implements PlayerPropObserver {
    private static final String TAG = "QiyiDanmakuLoader";
    /**
     * Format arguments, in order: the two directory parts from start, the video id, and the slice
     * index formatted with %d.
     */
    private static final String QIYI_BASE_URL = "http://cmts.iqiyi.com/bullet/%s/%s/%s_300_%d.z";
    
    private WeakReference<DanmakuView> mDanmakuViewReference;
    private WeakReference<QiyiDanmukuParser> mParserReference;
    
    private static QiyiDanmakuLoader instance;
    private boolean hasContent = false;
    
    private String dir1;
    private String dir2;
    private String vid;
    
    /**
     * Shared across the caller thread, the observer callback and pool threads, so stop can
     * interrupt downloads, inflation and task work in flight.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    
    private QiyiDanmakuLoader() {}
    
    public static synchronized QiyiDanmakuLoader getInstance() {
        if (instance == null) {
            instance = new QiyiDanmakuLoader();
        }
        
        return instance;
    }
    
    /**
     * Resets the slice index to 1 and always returns a parser. If the download fails or is empty,
     * or inflation or loading throws, the parser yields an empty Danmakus and no observer is
     * registered.
     */
    public BaseDanmakuParser start(final String vid, final DanmakuView view) {
        stopped.set(false);
        mIndex =1;
        StringBuilder sb = new StringBuilder();
        // Left-pads short ids to four characters. The loop runs 4 - length times, so ids of four
        // or more characters get no padding.
        for (int i = 0; i < 4 - vid.length(); i++) {
            sb.append('0');
        }
        // Keeps the last four characters. For "12" the padded text is "0012", so dir1 is "00" and
        // dir2 is "12". For "123456" it is "3456", giving "34" and "56".
        String dir = vid.substring(vid.length() - 4 < 0 ? 0 : vid.length() - 4);
        sb.append(dir);
        
        final String dir1 = sb.substring(0, 2);
        final String dir2 = sb.substring(2, 4); 
        
         String url = String.format(Locale.getDefault(), QIYI_BASE_URL, dir1, dir2, vid, mIndex);
        byte[] zdata = downloadByteArray(url);
        
        BaseDanmakuParser parser;
        if (zdata == null || zdata.length < 1) {
            parser = new BaseDanmakuParser() {
                @Override
                protected Danmakus parse() {
                    return new Danmakus();
                }
            };
        } else {
            ByteArrayOutputStream baos = null;
            try {
                // Passing false means the data must carry a zlib header and checksum, not raw
                // deflate.
                Inflater decompresser = new Inflater(false);
                decompresser.setInput(zdata);
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                
                while (!decompresser.finished()) {
                    int res = decompresser.inflate(buffer);
                    // A zero-byte result while the inflater needs more input or a dictionary means
                    // the data is truncated or needs a preset dictionary. Breaking here avoids
                    // spinning forever, and the partial output is still used.
                    if (res == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                        break;
                    }
                    baos.write(buffer, 0, res);
                }
                
                decompresser.end();
                baos.flush();
                
                byte[] bytes = baos.toByteArray();
                Log.d(TAG, "decompress " + bytes.length + " bytes");
                baos.close();
                
                ILoader loader = DanmakuLoaderFactory.create("qiyi");
                loader.load(new ByteArrayInputStream(bytes));
                QiyiDanmukuParser p = new QiyiDanmukuParser();
                IDataSource<?> dataSource = loader.getDataSource();
                p.load(dataSource);
                parser = p;
                // This also records the view, id and directories that later slice loads depend on.
                // All of it is set only on this success path.
                hasContent = bytes != null && bytes.length > 0;
                mParserReference = new WeakReference<QiyiDanmukuParser>(p);
                mDanmakuViewReference = new WeakReference<DanmakuView>(view);
                this.vid = vid;
                this.dir1 = dir1;
                this.dir2 = dir2;
                // Registration comes last, so position updates only trigger slice loads after the
                // first slice has loaded.
                PlayerPropStaticAccesser.getProp().addObserver(this);
                
            } catch (Exception e) {
                Log.d(TAG, "decompress qiyi danmaku failed", e);
                parser = new BaseDanmakuParser() {
                    @Override
                    protected Danmakus parse() {
                        return new Danmakus();
                    }
                };
                
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        
        return parser;
    }
    
    public void stop() {
        // Clearing the weak references makes running tasks see null referents and return without
        // touching the parser or view.
        PlayerPropStaticAccesser.getProp().removeObserver(this);
        stopped.set(true);

        if(mParserReference!=null){
        	mParserReference.clear();
        }
        if(mDanmakuViewReference!=null){
        	mDanmakuViewReference.clear(); 
        }
        mIndex = 1;
    }
    private int  mIndex = 1;
    @StateProperties.PropObserver.BindProp("v_position")
    public void onPositionChanged(Long newProgress) {
        if (!stopped.get() && newProgress != null) {
            //update qiyi danmaku 
            // each file covers 300 s; the next one is fetched 20 s before its start
            long  progress = newProgress ;
            // The 20 s offset makes a slice load early. For 279999 ms, 299999 / 300000 = 0, so the
            // index is 1. For 280000 ms, 300000 / 300000 = 1, so the index is 2. Index 2 is
            // therefore requested from 280 s, 20 s before it begins at 300 s.
            int newIndex  = (int)((progress+20000L)/300000L+1L);
            // A load happens only when the index changes. Repeated position ticks inside one slice
            // do nothing, and seeking backward loads the earlier slice again.
            if(mIndex !=newIndex){
                Log.d(TAG, "index changed. old: " + mIndex + ", new: " + newIndex);
                mIndex = newIndex;
                continueLoadDanmaku();
            }
        }
    }
    LoadDanmakuTask mLoadDanmakuTask = null;
    /**
     * Two core threads, up to three threads, idle extra threads kept for 3 s, and at most 100
     * queued tasks. With the default policy, execute throws once the queue is full and all three
     * threads are busy.
     */
    ThreadPoolExecutor mThreadPoolExecutor = new ThreadPoolExecutor(2, 3, 3, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(100));;
    private void continueLoadDanmaku(){
        // Only the newest task stays current. An older task is flagged, and it returns at its next
        // check of canceled.
        if(mLoadDanmakuTask!=null){
            mLoadDanmakuTask.cancel();
            mLoadDanmakuTask = null;
        }
        
        mLoadDanmakuTask = new LoadDanmakuTask();
        mThreadPoolExecutor.execute(mLoadDanmakuTask);
    }
    private class LoadDanmakuTask implements Runnable{
        private boolean canceled = false;
        public void cancel(){
            this.canceled = true;
        }
        @Override
        public void run() {
            
            // A task may sit in the queue after a newer one replaced it. This skips the download
            // entirely in that case.
            if(canceled){
                Log.i(TAG, "task already cancled,so retrun directly.mIndex:"+mIndex);
                return;
            }
            Log.d(TAG, "continue load qiyi danmaku " + mIndex);
            // This reads mIndex when the task runs, not when it was queued, so it fetches whatever
            // slice is current at that moment.
            String url = String.format(Locale.getDefault(), QIYI_BASE_URL, dir1, dir2, vid, mIndex);
            byte[] data = downloadByteArray(url);
            if(data==null||data.length<1){
                Log.d(TAG, "index " + mIndex + " no data");
                return;
            }
            ByteArrayOutputStream baos = null;
            try {
                Inflater decompresser = new Inflater(false);
                decompresser.setInput(data);
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                
                while (!decompresser.finished()) {
                    int res = decompresser.inflate(buffer);
                    if (res == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                        break;
                    }
                    baos.write(buffer, 0, res);
                    // Stop and cancel are checked after every 512-byte chunk, so a long inflate
                    // can be abandoned part way.
                    if(stopped.get()||canceled){
                        Log.d(TAG, "stopped or canceled when decompress");
                        return;
                    }
                }
                
                decompresser.end();
                baos.flush();
                data = baos.toByteArray();
                Log.d(TAG, "decompress " + data.length + " bytes");
                baos.close();

                ILoader loader = DanmakuLoaderFactory.create("qiyi");
                loader.load(new ByteArrayInputStream(data));
                IDataSource<?> dataSource = loader.getDataSource();
                // A null reference means start never reached its success path, so there is no
                // parser to feed.
                if(mParserReference==null){
                    return;
                }
                QiyiDanmukuParser parser = mParserReference.get();
                if(parser==null){
                    Log.d(TAG, "the parser has recycled");
                  return;
                }
                if(canceled){
                    Log.i(TAG, "task already cancled,so retrun directly");
                    return;
                }
        
                // The parser instance from start is reused. It is loaded with the new slice's data
                // source before it is parsed again.
                parser.load(dataSource);
                Danmakus danmakus = parser.parse();
                if(danmakus==null||danmakus.size()<1){
                    return;
                }
                
                if(mDanmakuViewReference==null||stopped.get()||canceled){
                    return;
                }
                DanmakuView view = mDanmakuViewReference.get();
                if(view==null){
                    Log.d(TAG, "the danmakuView has recycled");
                    return;
                }
               
                IDanmakuIterator iterator = danmakus.iterator();
                while(iterator.hasNext()){
                   BaseDanmaku danmaku =  iterator.next();
                   // If the view rejects an item, it is retried every 100 ms. The wait ends only
                   // when the view accepts the item or the task is canceled. The sleep can throw
                   // InterruptedException, which the catch below handles.
                   while(!view.addDanmaku(danmaku)&&!canceled){
                       Log.i(TAG, "add danmu fail,retry after 100ms");
                       Thread.sleep(100L);
                   }
                }
            } catch (Exception e) {
                Log.d(TAG, "decompress qiyi danmaku failed", e);
                
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            
        }
       
    }

    /**
     * Set only by a successful start that inflated a non-empty first slice. stop leaves it
     * unchanged.
     */
    public boolean hasContent() {
        return hasContent;
    }
    
    /**
     * Returns null if the response is missing or unsuccessful, if any exception is thrown, or if
     * stopped is raised while reading. An empty body yields an empty array, which callers treat
     * the same as null.
     */
    private byte[] downloadByteArray(String url) {
        Response response = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            Request request = new Request.Builder().url(url).build();
            response = LandeRelClient.getHttpClient().newCall(request).execute();
            if (response == null || !response.isSuccessful()) {
                return null;
            }
            is = response.body().byteStream();
            baos = new ByteArrayOutputStream();
            byte[] byData = new byte[512];
            int iLen = 0;
            // The loop continues while read returns a positive count. A zero or -1 result ends it.
            while ((iLen = is.read(byData)) > 0) {
                baos.write(byData, 0, iLen);
                if (stopped.get()) {
                    return null;
                }
            }
            
            is.close();
            baos.flush();
            byte[] ret = baos.toByteArray();
            Log.d(TAG, "read " + ret.length + " bytes from " + url);
            baos.close();
            
            return ret;
        } catch (Exception e) {
            Log.e(TAG, "download danmaku failed " + url, e);
            
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This hands out the live flag itself, so a caller can read it or set it and affect running
     * loads.
     */
    public AtomicBoolean getStopped() {
        return stopped;
    }

}
