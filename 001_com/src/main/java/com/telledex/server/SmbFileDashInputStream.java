/*
 * Reads an SMB file through a bounded, ordered queue of fixed-size packets that a pool of worker
 * threads fills ahead of the reader. The first read or readBlock call connects, reads the file
 * length and starts the workers. Each worker, under the queue lock, appends the next packet id, or
 * the id of the packet holding the read position when the queue is empty. It then fetches that
 * packet's byte range over its own SMB stream outside the lock and marks the packet READY. Readers
 * consume packets from the head and drop any whose id does not match the current position, and
 * skip aborts packets left behind. The queue object is both the lock and the wait/notify signal
 * for all shared state, and an END packet at the tail marks the end of data.
 */
package com.telledex.server;

import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * Input stream over an SMB file that prefetches fixed-size packets with
 * several worker threads and hands them out in order.
 */
public class SmbFileDashInputStream extends InputStream {
    private static final String TAG = "SFDIS";
    private static final boolean DEBUG_LOG = false;

    /**
     * Bytes per packet: packet n covers file bytes from n*65465 up to (n+1)*65465.
     */
    private static final int PACKET_BUFF_SIZE = 65465;
    private static final int OFFER_THREAD_DEFAULT_NUM = 25;
    /**
     * Queue bound in packets; with the defaults up to 200 packets, about 13 MB of buffers, can be
     * held at once.
     */
    private static final int PACKET_QUEUE_DEFAULT_SIZE = 200;

    /**
     * FETCH while a worker fills the packet, READY once filled, ABORT when a reader or skip drops
     * it, and END for a data-less marker at or past the file end.
     */
    private enum PacketState {
        FETCH,
        READY,
        ABORT,
        END,
    }

    /**
     * id is the packet index in the file and length the bytes filled so far in buff; the fetch
     * loop checks state without the queue lock to notice an abort.
     */
    private class DataPacket {
        long id;
        byte[] buff;
        int length;
        PacketState state;
    }

    private class OfferThread extends Thread {
        @Override
        public void run() {
            // Nice value 1 runs workers just below Android's default priority of 0.
            Process.setThreadPriority(1);
            logd(TAG, "OfferThread(" + Process.myTid() + ")");
            try {
                while (mThreadFlag) {
                    DataPacket dp;
                    long skip;
                    synchronized (mPacketQueue) {
                        logd(TAG, "offer status pos: " + mPosition + ", qsize: " + mPacketQueue.size());
                        // A full queue blocks the worker until a reader or skip removes packets
                        // and notifies; continue then re-checks mThreadFlag and the queue.
                        if (mPacketQueue.size() >= mQueueSize) {
                            try {
                                mPacketQueue.wait();
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            continue;
                        }
                        dp = new DataPacket();
                        // Ids follow the tail, so concurrent workers each claim a distinct packet;
                        // with an empty queue the worker restarts at the packet holding the read
                        // position, e.g. position 130000 gives id 1.
                        DataPacket last = mPacketQueue.peekLast();
                        if (last != null) {
                            // With END at the tail there is nothing left to offer, so the worker
                            // idles until a skip removes the marker or close interrupts it.
                            if (last.state == PacketState.END) {
                                logd(TAG, "offer already eof");
                                try {
                                    mPacketQueue.wait();
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                }
                                continue;
                            }
                            dp.id = last.id + 1;
                        } else {
                            dp.id = packetId();
                        }
                        skip = dp.id * PACKET_BUFF_SIZE;
                        logd(TAG, "offer pid: " + dp.id + ", skip: " + skip);
                        // A packet starting at or past the file length becomes the END marker
                        // instead of a fetch, e.g. with length 100000, id 2 starts at 130930.
                        if (skip >= mLength) {
                            dp.state = PacketState.END;
                        } else {
                            dp.state = PacketState.FETCH;
                        }
                        mPacketQueue.offer(dp);
                        mPacketQueue.notifyAll();
                    }
                    // Looping back makes this worker wait on the END tail it just added.
                    if (dp.state == PacketState.END) {
                        logd(TAG, "offer eof");
                        continue;
                    } else if (dp.state != PacketState.FETCH) {
                        logd(TAG, "offer abort");
                        return;
                    }
                    // The last packet is sized to what remains, e.g. length 100000 and id 1 give
                    // 34535 bytes.
                    dp.buff = new byte[(int) Math.min(PACKET_BUFF_SIZE, mLength - skip)];
                    dp.length = 0;
                    SmbFileInputStream is;
                    // Each packet opens its own stream on the shared SmbFile; stream creation is
                    // serialized on the file object.
                    synchronized (mFile) {
                        is = new SmbFileInputStream(mFile);
                    }
                    is.skip(skip);
                    int offset = dp.length;
                    int pengding = dp.buff.length;
                    boolean isEof = false;
                    logd(TAG, "offer read start, len: " + dp.buff.length);
                    // Fill the packet until it is complete, the file ends or the packet is aborted
                    while (dp.state == PacketState.FETCH) {
                        int read = is.read(dp.buff, offset, pengding);
                        if (read < 0) {
                            logd(TAG, "offer read eof");
                            isEof = true;
                            break;
                        } else {
                            dp.length += read;
                            if (dp.length == dp.buff.length) {
                                break;
                            } else {
                                offset = dp.length;
                                pengding = dp.buff.length - dp.length;
                            }
                        }
                    }
                    is.close();
                    logd(TAG, "offer read done");
                    synchronized (mPacketQueue) {
                        // Only a packet still in FETCH becomes READY; an aborted one was already
                        // removed from the queue and is never read.
                        if (dp.state == PacketState.FETCH) {
                            dp.state = PacketState.READY;
                            logd(TAG, "offer id: " + dp.id + ", len: " + dp.length);
                        }
                        mPacketQueue.notifyAll();
                        // A short read at end of file ends this worker, and its finally appends
                        // the END marker.
                        if (isEof) {
                            return;
                        }
                    }
                }
            } catch (IOException e) {
                // The failure is kept in mOfferError so a reader reaching the END marker rethrows
                // it.
                logd(TAG, Log.getStackTraceString(e));
                mOfferError = e;
            } finally {
                // Make sure readers see an end marker once offering stops
                mThreadFlag = false;
                synchronized (mPacketQueue) {
                    DataPacket last = mPacketQueue.peekLast();
                    // Clearing mThreadFlag stops the loop of every worker, not just this one; the
                    // marker is not appended again when the tail already is END.
                    if (last == null || last.state != PacketState.END) {
                        logd(TAG, "offer eof");
                        DataPacket edp = new DataPacket();
                        // Readers test for END before comparing ids, so the id -1 never has to
                        // match a position.
                        edp.id = -1;
                        edp.state = PacketState.END;
                        mPacketQueue.offer(edp);
                    }
                    mPacketQueue.notifyAll();
                }
            }
        }
    }

    /**
     * Set by the first read or readBlock so initOffer runs once.
     */
    private final AtomicBoolean mReadStart;
    /**
     * Packets in id order; also the monitor guarding mPosition and packet states and carrying the
     * wait/notify between workers and readers.
     */
    private final LinkedList<DataPacket> mPacketQueue;

    /**
     * Entries stay null until initOffer starts them.
     */
    private final OfferThread[] mThreads;
    /**
     * Cleared by close or by any worker that stops; workers check it before claiming each packet.
     */
    private volatile boolean mThreadFlag;
    private volatile IOException mOfferError;

    private final SmbFile mFile;
    /**
     * Opened in the constructor and only closed in close; the workers read through streams of
     * their own.
     */
    private final SmbFileInputStream mFileInputStream;
    private final int mQueueSize;
    /**
     * Offset of the next byte a reader gets; read, readBlock and skip change it under the queue
     * lock.
     */
    private long mPosition;
    /**
     * -1 until initOffer reads the file length.
     */
    private long mLength;

    private boolean mIgnoreFileClose;
    private volatile boolean mIsClose;
    /**
     * Read calls and total nanoseconds spent waiting; close logs their quotient as the average
     * wait.
     */
    private long mReadCount;
    private long mSumWait;

    private static void logd(String tag, String message) {
        if (DEBUG_LOG)
            Log.d(tag, message);
    }

    public SmbFileDashInputStream(SmbFile file) throws MalformedURLException, UnknownHostException,
            SmbException {
        this(file, OFFER_THREAD_DEFAULT_NUM, PACKET_QUEUE_DEFAULT_SIZE);
    }

    public SmbFileDashInputStream(SmbFile file, int threadNumber, int queueSize)
            throws MalformedURLException, UnknownHostException, SmbException {
        logd(TAG, "constructed");
        mFile = file;
        // Opening the stream here lets the declared SMB exceptions surface before any worker
        // starts.
        mFileInputStream = new SmbFileInputStream(mFile);
        mPacketQueue = new LinkedList<DataPacket>();
        mReadStart = new AtomicBoolean(false);
        mQueueSize = queueSize;
        mPosition = 0;
        mLength = -1;
        mThreads = new OfferThread[threadNumber];
        mThreadFlag = true;
        mIgnoreFileClose = false;
        mIsClose = false;
        mReadCount = 0;
        mSumWait = 0;
        logd(TAG, "constructed");
    }

    private long packetId() {
        // Example: position 130000 gives 130000 / 65465 = packet 1.
        return mPosition / PACKET_BUFF_SIZE;
    }

    private int packetPos() {
        // Example: position 130000 gives offset 130000 - 65465 = 64535 in packet 1.
        return (int) (mPosition % PACKET_BUFF_SIZE);
    }

    @Override
    public int available() {
        logd(TAG, "available()");
        // Sums READY packets from the head, counting only the unread part of the packet at the
        // position, and stops at the first packet not READY or behind the position, so it never
        // waits. Example: position 65565 gives id 1 offset 100; READY packets 1 and 2 of 65465
        // bytes give 65365 + 65465.
        int available = 0;
        synchronized (mPacketQueue) {
            long packetId = packetId();
            int packetPos = packetPos();
            int size = mPacketQueue.size();
            for (int i = 0; i < size; i++) {
                DataPacket dp = mPacketQueue.get(i);
                if (dp.state != PacketState.READY || dp.id < packetId) {
                    break;
                } else if (dp.id == packetId) {
                    available += dp.length - packetPos;
                } else {
                    available += dp.length;
                }
            }
            logd(TAG, "pos: " + mPosition + ", pid: " + packetId + ", ppos: " + packetPos
                    + ", qsize: " + size + ", avai:" + available);
        }
        return available;
    }

    public void ignoreFileClose() {
        logd(TAG, "ignoreFileClose()");
        // Keeps mFileInputStream open when this stream closes; the workers are stopped either way.
        mIgnoreFileClose = true;
    }

    @Override
    public void close() throws IOException {
        logd(TAG, "close()");
        // Calls after the first do nothing.
        if (!mIsClose) {
            mIsClose = true;
            Log.d("perfstat", "read avg wait: " + (mReadCount > 0 ? mSumWait / mReadCount : 0));
            // Clearing the flag and interrupting each worker wakes any waiting on the queue so it
            // sees the flag and leaves; join waits for each worker's current fetch to end.
            mThreadFlag = false;
            for (OfferThread t : mThreads) {
                // Workers are null when no read ever started them.
                if (t == null) {
                    continue;
                }
                while (true) {
                    try {
                        t.interrupt();
                        t.join();
                        break;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            logd(TAG, "threads closed");
            if (!mIgnoreFileClose) {
                mFileInputStream.close();
                logd(TAG, "file closed");
            }
        }
    }

    @Override
    public long skip(long byteCount) {
        logd(TAG, "skip(" + byteCount + ")");
        synchronized (mPacketQueue) {
            // byteCount may be negative; the position moves by exactly that amount and the same
            // value is returned. Example: from 0, skip(200000) gives position 200000 and id 3, so
            // packets 0 to 2 are aborted and removed.
            mPosition += byteCount;
            long packetId = packetId();
            logd(TAG, "pos: " + mPosition + ", pid: " + packetId);
            for (Iterator<DataPacket> iter = mPacketQueue.iterator(); iter.hasNext();) {
                DataPacket dp = iter.next();
                // Packets behind the new position are aborted so their fetch loop stops; packets
                // ahead are kept for later reads, except the end marker on a backward skip while
                // offering goes on.
                if (dp.id < packetId || (byteCount < 0 && mThreadFlag && dp.state == PacketState.END)) {
                    dp.state = PacketState.ABORT;
                    iter.remove();
                }
            }
            // Waiting workers refill from the new position and readers re-check the head; after a
            // backward skip the remaining packets lie ahead of the position and read drops them by
            // id.
            mPacketQueue.notifyAll();
        }
        return byteCount;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int read = read(b, 0, 1);
        // Masking to 0..255 keeps byte 0xFF apart from the -1 end result.
        return read < 0 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        logd(TAG, "read(" + byteCount + ")");
        // The first call on either reader path connects and starts the workers.
        if (mReadStart.compareAndSet(false, true)) {
            initOffer();
        }
        int pending = byteCount;
        int offset = byteOffset;
        boolean isEof = false;
        synchronized (mPacketQueue) {
            mReadCount++;
            while (pending > 0) {
                long readId = packetId();
                int readPos = packetPos();
                logd(TAG, "read status pos: " + mPosition + ", rid: " + readId + ", rpos: "
                        + readPos + ", qsize: " + mPacketQueue.size());
                // Only the head is examined, so packets are consumed strictly in id order.
                DataPacket dp = mPacketQueue.peek();
                if (dp == null) {
                    try {
                        logd(TAG, "peek wait...");
                        long time = System.nanoTime();
                        mPacketQueue.wait();
                        time = System.nanoTime() - time;
                        mSumWait += time;
                        logd(TAG, "peek wait done");
                    } catch (InterruptedException e) {
                        logd(TAG, "peek wait error");
                        Thread.currentThread().interrupt();
                        // Interruption ends the call with whatever was copied and keeps the
                        // interrupt status.
                        break;
                    }
                } else if (dp.state == PacketState.END) {
                    logd(TAG, "read eof");
                    // A worker error is thrown only when this call copied nothing, so bytes
                    // already copied are returned first and the next call throws.
                    if (mOfferError != null && pending == byteCount) {
                        throw new IOException(mOfferError);
                    }
                    isEof = true;
                    break;
                } else if (dp.id != readId) {
                    // Drop packets that no longer match the read position
                    logd(TAG, "read abort pid: " + dp.id);
                    // A fully read packet also leaves here: after its last byte is copied the
                    // position belongs to the next id. Aborting stops a worker still fetching it.
                    dp.state = PacketState.ABORT;
                    mPacketQueue.poll();
                    mPacketQueue.notifyAll();
                } else if (dp.state == PacketState.READY) {
                    // Example: offset 64535 in a full packet with 8192 requested copies min(930,
                    // 8192) = 930 bytes.
                    int read = Math.min(dp.length - readPos, pending);
                    if (read <= 0) {
                        // Nothing is left in the last packet
                        mPacketQueue.poll();
                        mPacketQueue.notifyAll();
                        continue;
                    }
                    System.arraycopy(dp.buff, readPos, buffer, offset, read);
                    pending -= read;
                    mPosition += read;
                    offset += read;
                    mPacketQueue.notifyAll();
                    logd(TAG, "read: " + read + ", pending: " + pending);
                } else {
                    // The head is still being fetched, so wait for a worker's notify.
                    try {
                        logd(TAG, "read wait...");
                        long time = System.nanoTime();
                        mPacketQueue.wait();
                        time = System.nanoTime() - time;
                        mSumWait += time;
                        logd(TAG, "read wait done");
                    } catch (InterruptedException e) {
                        logd(TAG, "read wait error");
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        final int read = byteCount - pending;
        logd(TAG, "total read: " + read);
        // -1 only when nothing was copied and END was reached; an interrupt with nothing copied
        // returns 0.
        return read == 0 && isEof ? -1 : read;
    }

    /**
     * Returns the buffer of the next packet; info[0] receives the start offset
     * in it and info[1] the byte count, or -1 at end of stream.
     */
    public byte[] readBlock(int[] info) throws IOException {
        // The returned array is the packet's own buffer and the packet leaves the queue, so the
        // whole rest of the packet is consumed in one call.
        logd(TAG, "readBlock()");
        if (mReadStart.compareAndSet(false, true)) {
            initOffer();
        }
        info[0] = 0;
        info[1] = 0;
        byte[] rev = null;
        boolean isEof = false;
        synchronized (mPacketQueue) {
            mReadCount++;
            while (true) {
                long readId = packetId();
                int readPos = packetPos();
                logd(TAG, "read status pos: " + mPosition + ", rid: " + readId + ", rpos: "
                        + readPos + ", qsize: " + mPacketQueue.size());
                DataPacket dp = mPacketQueue.peek();
                if (dp == null) {
                    try {
                        logd(TAG, "peek wait...");
                        long time = System.nanoTime();
                        mPacketQueue.wait();
                        time = System.nanoTime() - time;
                        mSumWait += time;
                        logd(TAG, "peek wait done");
                    } catch (InterruptedException e) {
                        logd(TAG, "peek wait error");
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else if (dp.state == PacketState.END) {
                    logd(TAG, "read eof");
                    // Unlike read, the worker error is thrown whenever END is reached.
                    if (mOfferError != null) {
                        throw new IOException(mOfferError);
                    }
                    isEof = true;
                    break;
                } else if (dp.id != readId) {
                    logd(TAG, "read abort pid: " + dp.id);
                    dp.state = PacketState.ABORT;
                    mPacketQueue.poll();
                    mPacketQueue.notifyAll();
                } else if (dp.state == PacketState.READY) {
                    // Example: offset 100 in a full packet gives info 100 and 65365, and the
                    // position lands on the next packet boundary.
                    int read = dp.length - readPos;
                    mPosition += read;
                    info[0] = readPos;
                    info[1] = read;
                    rev = dp.buff;
                    mPacketQueue.poll();
                    mPacketQueue.notifyAll();
                    logd(TAG, "read: " + read);
                    break;
                } else {
                    try {
                        logd(TAG, "read wait...");
                        long time = System.nanoTime();
                        mPacketQueue.wait();
                        time = System.nanoTime() - time;
                        mSumWait += time;
                        logd(TAG, "read wait done");
                    } catch (InterruptedException e) {
                        logd(TAG, "read wait error");
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        // -1 marks the end when nothing was returned and END was reached or offering has stopped;
        // an interrupt while workers still run returns 0 with a null array.
        if (info[1] == 0 && (!mThreadFlag || isEof)) {
            logd(TAG, "total eof");
            info[1] = -1;
        }
        return rev;
    }

    private void initOffer() throws IOException {
        logd(TAG, "initOffer()");
        // The length is read before any worker starts, since workers compare each packet offset
        // with mLength.
        mFile.connect();
        mLength = mFile.length();
        logd(TAG, "file length: " + mLength);
        for (int i = 0; i < mThreads.length; i++) {
            mThreads[i] = new OfferThread();
            mThreads[i].start();
        }
    }

}
