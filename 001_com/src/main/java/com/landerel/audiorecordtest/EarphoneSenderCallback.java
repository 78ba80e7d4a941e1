/*
 * Receives session, underrun, sync and video-delay events through AudioDataSender.mSenderCallback.
 */
package com.landerel.audiorecordtest;

public interface EarphoneSenderCallback {
	public void Started();
	public void Stopped(boolean isNormal, String reason);
	public void ForceSync();
	public void FinishUnderRun();
	public void BeginUnderRun();
	public void StartAudioPlay();
	public void SetVideoDelay(long video_delay_ms); // ok, +.- 7 seconds
}
