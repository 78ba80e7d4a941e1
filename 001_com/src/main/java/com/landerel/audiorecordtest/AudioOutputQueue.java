/*
 * Lazily created singleton that hands AudioData from producers to one background thread, which
 * sends each item through AudioDataSender.SendData in FIFO order. enqueue appends under the
 * queue's monitor and wakes the waiting worker. start clears the queue and launches the worker if
 * none exists. stop sets the closing flag and interrupts the worker.
 */
package com.landerel.audiorecordtest;

import java.util.LinkedList;

public class AudioOutputQueue {
	public static AudioOutputQueue mAudioOutputQueue = null;
	
	private String TAG = "AudioOutputQueue";
	private final LinkedList<AudioData> frameQueue = new LinkedList<AudioData>();
	private Thread queueThread = null;
	/**
	 * Volatile so the worker sees the write made by stop. The worker checks it only between items.
	 */
	private volatile boolean isClosing = false; 
	
	public static AudioOutputQueue getInstance()
	{
		if(mAudioOutputQueue == null)
		{
			mAudioOutputQueue = new  AudioOutputQueue();
		}
		return mAudioOutputQueue;
	} 
	
	public LinkedList<AudioData> getFrameQueue()
	{
		return frameQueue;
	}
	
	public int start() {
		
		frameQueue.clear();
		// Calling start again while a worker exists only clears pending frames and does not create
		// a second worker.
		if (queueThread==null) {
			LogUtil.i(TAG, "Create new queue thread...");
			isClosing = false; 
			queueThread = new Thread(new EnQueuer());			
			queueThread.setDaemon(true);
			queueThread.setName("Audio Output Enqueue Thread");
			queueThread.setPriority(Thread.MAX_PRIORITY);
			queueThread.start();			
		} else {
			LogUtil.i(TAG, "Enqueue thread already exists...isAlive="+queueThread.isAlive());
		}
		
		return 0;
	}
	
	public void stop() {
		isClosing = true;
		
		if (queueThread!=null) {
			// The interrupt is what ends a worker blocked in wait. The InterruptedException lands
			// in the catch below, and the thread finishes.
			queueThread.interrupt();
			queueThread = null;
			
		}
	}	
	
    public boolean enqueue(AudioData data) {
        synchronized (frameQueue) {
            frameQueue.addLast(data);
            frameQueue.notifyAll();
        }
        return true;
    }
    
	private class EnQueuer implements Runnable {

        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            LogUtil.i(TAG, "Set mirror output thread priority ["+android.os.Process.getThreadPriority(android.os.Process.myTid())+"]");
            
			try{
				LogUtil.i(TAG, "Mirror decode thread started....");	
				
				AudioData data = null;
				while (!isClosing) {
					
		            synchronized (frameQueue) {
		                // Looping on isEmpty guards against wakeups when nothing is queued.
		                // SendData runs after the lock is released, so enqueue is not blocked
		                // while a frame is being sent.
		                while (frameQueue.isEmpty()) {
		                    frameQueue.wait();
		                }
		                data = frameQueue.removeFirst();
		            }
		            
		    		LogUtil.d(TAG, "Output queue size "+frameQueue.size());            
		            
		            if (data != null) {
		            	AudioDataSender.SendData(data);
		            }
		            
				}

			}catch(Exception e){
				LogUtil.e(TAG, "Audio output thread exception:");
				e.printStackTrace();
			}finally{
				LogUtil.i(TAG, "Audio output thread stopped....");
			}  

        }   
    }	
}
