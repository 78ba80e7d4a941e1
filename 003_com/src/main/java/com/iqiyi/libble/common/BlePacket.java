/*
 * Cuts outgoing byte arrays into fixed-size chunks and rebuilds incoming chunks into whole
 * messages. splitData returns the chunks in send order. reassembleData appends each full-size
 * chunk it receives to a receive buffer. When a shorter chunk or the end flag arrives, it copies
 * the collected bytes out for getReassembleBuffer.
 */
package com.iqiyi.libble.common;

import com.iqiyi.libble.LibBle;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class BlePacket {

    // Sent after data whose length is a multiple of the split length, to mark its end
    private static final byte[] SPLIT_END_FLAG = {0x34, 0x43, 0x5D, (byte) 0xBD, (byte) 0xEC, 0x34, 0x7A, (byte) 0x8B};
    private int splitLength;
    private byte[] receiveBuffer;
    private byte[] reassembleBuffer;
    private int bufferIndex;

    public BlePacket() {
        splitLength = LibBle.getInstance().getBleConfig().getSplitLength();
        receiveBuffer = new byte[LibBle.getInstance().getBleConfig().getPacketMaxLength()];
        bufferIndex = 0;
    }

    /**
     * With splitLength 20, 45 bytes give chunks of 20, 20 and 5. 40 bytes give 20, 20 and then
     * SPLIT_END_FLAG, because a full-size last chunk would not end the message on its own. Null
     * yields an empty queue.
     */
    public Queue<byte[]> splitData(byte[] buffer) {
        Queue<byte[]> queue = new LinkedList<>();
        if (buffer != null) {
            int splitLengthValue = 0;
            do {
                byte[] desBuffer = new byte[buffer.length - splitLengthValue];
                System.arraycopy(buffer, splitLengthValue, desBuffer, 0, buffer.length - splitLengthValue);
                byte[] splitBuffer;
                if (desBuffer.length <= splitLength) {
                    splitBuffer = new byte[desBuffer.length];
                    System.arraycopy(desBuffer, 0, splitBuffer, 0, desBuffer.length);
                    splitLengthValue += desBuffer.length;
                }
                else {
                    splitBuffer = new byte[splitLength];
                    System.arraycopy(buffer, splitLengthValue, splitBuffer, 0, splitLength);
                    splitLengthValue += splitLength;
                }
                queue.offer(splitBuffer);
            } while (splitLengthValue < buffer.length);
            if (buffer.length % splitLength == 0) {
                // An empty buffer passes once through the loop and queues one empty chunk. That
                // chunk is removed here, so the queue holds only the end flag.
                if (buffer.length == 0) {
                    queue.poll();
                }
                queue.offer(SPLIT_END_FLAG);
            }
        }
        return queue;
    }

    /**
     * Returns true only when a message completes. A chunk longer than splitLength is ignored. A
     * chunk that would overflow the receive buffer discards everything collected so far and
     * returns false.
     */
    public boolean reassembleData(byte[] buffer) {
        boolean ok = false;
        if (buffer != null) {
            synchronized (receiveBuffer) {
                if (buffer.length < splitLength) {
                    // When splitLength exceeds 8, the 8-byte end flag lands in this branch; it
                    // finishes the message without being appended.
                    if (!Arrays.equals(buffer, SPLIT_END_FLAG)) {
                        if (buffer.length > receiveBuffer.length - bufferIndex) {
                            bufferIndex = 0;
                            return false;
                        }
                        System.arraycopy(buffer, 0, receiveBuffer, bufferIndex, buffer.length);
                        bufferIndex += buffer.length;
                    }
                    // Receiving 20, 20 and then 5 bytes yields a 45-byte message here, and
                    // bufferIndex is reset for the next message.
                    reassembleBuffer = new byte[bufferIndex];
                    System.arraycopy(receiveBuffer, 0, reassembleBuffer, 0, bufferIndex);
                    bufferIndex = 0;
                    ok = true;
                }
                else if (buffer.length == splitLength) {
                    if (splitLength > receiveBuffer.length - bufferIndex) {
                        bufferIndex = 0;
                        return false;
                    }
                    System.arraycopy(buffer, 0, receiveBuffer, bufferIndex, splitLength);
                    bufferIndex += splitLength;
                }
            }
        }
        return ok;
    }

    /**
     * This is null until the first message completes, and each completion replaces it with a new
     * array.
     */
    public byte[] getReassembleBuffer() {
        return reassembleBuffer;
    }
}
