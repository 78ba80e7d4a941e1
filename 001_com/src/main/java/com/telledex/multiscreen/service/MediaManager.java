/*
 * A singleton play list that lets the TV side step to the next or previous item under the current
 * play mode. mMediaList holds the items, mCurrentHEAD indexes the one playing, and poll records a
 * pending move in mNextPlayHEADDelta that onVideoContinued applies later. After each move a
 * background thread fetches more items through OldQimoController when HEAD is near either end.
 * Every list belongs to one session, and batches or requests from another session are rejected.
 * Public methods synchronize on the instance, and the background task takes the same lock before
 * merging pages.
 */
package com.telledex.multiscreen.service;

import android.util.Log;

import com.landerel.IPluginEntry;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.multiscreen.qimo.OldQimoController;
import com.telledex.multiscreen.qimo.LandeRelMediaController;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MediaManager {
	private static final String TAG = "MediaManager";
	
	/**
	 * The paging task started by the last onVideoContinued; setting its isCancel flag stops its
	 * pages from being merged after a reset, a clear or a newer move.
	 */
	private LandeRelMediaController.ThreadRunable mExtendListRunnable;

	public enum FetchMode {
		ASC, DESC, HEAD
	}

	private static MediaManager mInstance;

	/**
	 * Starts as NORMAL; reset restores it, but clear keeps it.
	 */
	private IPluginEntry.PlayMode mPlayMode = IPluginEntry.PlayMode.NORMAL;

	/**
	 * Index in mMediaList of the item now playing.
	 */
	private int mCurrentHEAD = 0;
	
	/**
	 * Offset from HEAD chosen by the latest ASC or DESC poll and applied only in onVideoContinued;
	 * 0 means staying on the same item.
	 */
	private int mNextPlayHEADDelta = 0;

	private ArrayList<MediaInfo> mMediaList;

	/**
	 * It stores the current playing media info. In playlist status. if tv-side
	 * previous or next twice, the last media info can't get from app-side,
	 * otherwise it is a big problem.
	 */
	private MediaInfo mCurrentMedia;

	/**
	 * A batch of items together with the index that should become HEAD, or -1 for the rebuild case
	 * in pushList.
	 */
	public static class MediaListClip {
		public List<MediaInfo> list;
		public int startPos;

		public MediaListClip(List<MediaInfo> list, int startPos) {
			this.list = list;
			this.startPos = startPos;
		}
	}

	private MediaManager() {
		mMediaList = new ArrayList<MediaInfo>();
	}

	public synchronized static MediaManager getInstance() {
		if (mInstance == null)
			mInstance = new MediaManager();
		return mInstance;
	}

	public synchronized void pushList(MediaListClip listClip) {
		Log.d(TAG, "pushList size: " + listClip.list.size() + " start from " +
				listClip.startPos);

		// An empty batch is ignored. The session check compares only the first item of the batch
		// with the first item of the list.
		if (listClip.list.size() == 0)
			return;

		if (mMediaList.size() != 0) {
			if (listClip.list.get(0).session != mMediaList.get(0).session) {
				Log.d(TAG, "push list session is different from mediaInfo in the list");
				return;
			}
		}

		int startPos = listClip.startPos;
		// With -1 the batch is appended and mCurrentMedia is inserted at index 0, so the current
		// item becomes HEAD 0 and the batch follows it.
		if (startPos == -1) {
			mMediaList.addAll(listClip.list);
			mMediaList.add(0, mCurrentMedia);
			startPos = 0;
		} else if (mMediaList.size() == 0) {
			mMediaList.addAll(listClip.list);
		} else {
			// Otherwise the batch is treated as starting right after HEAD: items already held
			// after HEAD are skipped and only the rest are appended. For example, size 10 and HEAD
			// 7 leave 2 items after HEAD, so a batch of 5 appends its last 3.
			if (mMediaList.size() - mCurrentHEAD - 1 < listClip.list.size()) {
				mMediaList.addAll(listClip.list.subList(
						mMediaList.size() - mCurrentHEAD - 1,
						listClip.list.size()));
			}
		}
		// HEAD moves to startPos, or to 0 in the -1 case, even when nothing was appended.
		mCurrentHEAD = startPos;
	}

	public synchronized void prependList(MediaListClip listClip) {
		Log.d(TAG, "prepend size: " + listClip.list.size() + " start from " +
				listClip.startPos);

		if (listClip.list.size() == 0)
			return;

		if (mMediaList.size() != 0) {
			if (listClip.list.get(0).session != mMediaList.get(0).session) {
				Log.d(TAG, "push list session is different from mediaInfo in the list");
				return;
			}
		}

		// The batch is treated as ending at HEAD: its last HEAD items count as already held, so
		// only the first size-HEAD items are prepended and HEAD moves by that many. For example, a
		// batch of 5 with HEAD 2 prepends 3 items and HEAD becomes 5.
		if (listClip.list.size() - mCurrentHEAD > 0) {
			List<MediaInfo> spentList = listClip.list.subList(0, 
					listClip.list.size() - mCurrentHEAD);
			mMediaList.addAll(0, spentList);
			mCurrentHEAD += spentList.size();
		}
	}

	/**
	 * Unlike clear, this also resets the play mode. mCurrentMedia is kept, so a later pushList
	 * with startPos -1 still puts it in front.
	 */
	public synchronized MediaManager reset() {
		Log.d(TAG, "reset");
		mMediaList.clear();
		mPlayMode = IPluginEntry.PlayMode.NORMAL;
		mCurrentHEAD = 0;
		mNextPlayHEADDelta = 0;
		if (mExtendListRunnable != null) {
			mExtendListRunnable.isCancel = true;
			mExtendListRunnable = null;
		}
		return this;
	}
	
	/**
	 * Same as reset, except the play mode is kept.
	 */
	public synchronized MediaManager clear() {
		Log.d(TAG, "clear");
		mMediaList.clear();
		mCurrentHEAD = 0;
		mNextPlayHEADDelta = 0;
		if (mExtendListRunnable != null) {
			mExtendListRunnable.isCancel = true;
			mExtendListRunnable = null;
		}
		return this;
	}

	public synchronized int size() {
		return mMediaList.size();
	}

	/**
	 * Returns a new list holding the same items, so callers can iterate it without holding the
	 * lock.
	 */
	public synchronized LinkedList<MediaInfo> cloneList() {
		return new LinkedList<MediaInfo>(mMediaList);
	}

	public synchronized void setPlayMode(int playMode) {
		Log.d(TAG, "setPlayMode: " + playMode);
		// playMode is an ordinal of IPluginEntry.PlayMode; a value outside its range throws
		// ArrayIndexOutOfBoundsException.
		mPlayMode = IPluginEntry.PlayMode.values()[playMode];
	}

	public synchronized int getPlayMode() {
		return mPlayMode.ordinal();
	}
	
	/**
	 * Applies the move chosen by the last poll and then rereads mCurrentMedia; if the new HEAD is
	 * out of range, mCurrentMedia becomes null and no paging starts.
	 */
	public synchronized void onVideoContinued() {
		mCurrentHEAD += mNextPlayHEADDelta;
		Log.d(TAG, "onVideoContinued, set HEAD to " + mCurrentHEAD);
		mCurrentMedia = get(mCurrentHEAD);
		mNextPlayHEADDelta = 0;
		
		// The previous paging task is cancelled so that its late pages are not merged against the
		// new HEAD.
		if (this.mExtendListRunnable != null) {
			this.mExtendListRunnable.isCancel = true;
		}
		
		if (this.mCurrentMedia != null) {
			// HEAD and the item are captured so the thread decides whether to page based on the
			// position at the time of the move, while the merge reads the live mCurrentHEAD under
			// the lock.
			final MediaInfo currentMedia = this.mCurrentMedia;
			final int currentHead = this.mCurrentHEAD;
			this.mExtendListRunnable = new LandeRelMediaController.ThreadRunable() {
				@Override
				public void run() {
					// Within two items of the start, the page before the current item is fetched
					// and given the current session, so prependList accepts it.
					if (currentHead <= 2) {
						List<MediaInfo> list = OldQimoController.getLastPageMedia(currentMedia);
						if (list != null) {
							for (MediaInfo info : list) {
								info.session = currentMedia.session;
							}
							synchronized (MediaManager.this) {
								// isCancel is checked while holding the lock, so a reset or newer
								// move that ran first throws this page away.
								if (!isCancel) prependList(new MediaListClip(list, mCurrentHEAD + list.size()));
							}
						}
					}
					// size() is read live; for example, with size 10 and the captured HEAD 7 or
					// higher, the next page is fetched and pushList appends only the part not
					// already held.
					if (currentHead >= size() - 3) {
						List<MediaInfo> list = OldQimoController.getNextPageMedia(currentMedia);
						if (list != null) {
							for (MediaInfo info : list) {
								info.session = currentMedia.session;
							}
							synchronized (MediaManager.this) {
								if (!isCancel) pushList(new MediaListClip(list, mCurrentHEAD));
							}
						}
					}
				}
			};
			new Thread(this.mExtendListRunnable).start();

		}
		
	}

	/**
	 * Returns null for an empty list; otherwise poll chooses the item and, for ASC or DESC,
	 * records a delta without moving HEAD.
	 */
	public synchronized MediaInfo fetchMediaInfo(int session, FetchMode step) {
		return mMediaList.size() == 0 ? null : poll(session, step);
	}

	/**
	 * Request a media action from the media play list.
	 * 
	 * @param session
	 *            session ID to check whether data consistent or not.
	 * @param step
	 *            request Action
	 * @return request mediaInfo
	 */
	private MediaInfo poll(int session, FetchMode step) {
		// Stays null when the target is out of range, its session differs from the request, or the
		// mode is SHUFFLE, which neither direction handles.
		MediaInfo mediaInfo = null;

		switch (step) {
		case ASC:
			switch (mPlayMode) {
			case NORMAL:
				MediaInfo nextMediaInfo = get(mCurrentHEAD + 1);
				if (nextMediaInfo != null) {
					if (nextMediaInfo.session == session) {
						mNextPlayHEADDelta = 1;
						mediaInfo = nextMediaInfo;
					} else {
						Log.w(TAG, "media session is wrong");
					}
				}
				break;
			case SINGLE_LOOP:
				MediaInfo curMediaInfo = get(mCurrentHEAD);
				if (curMediaInfo != null) {
					if (curMediaInfo.session == session) {
						mNextPlayHEADDelta = 0;
						mediaInfo = curMediaInfo;
					} else {
						Log.w(TAG, "media session is wrong");
					}
				}
				break;
			case LIST_LOOP:
				nextMediaInfo = get((mCurrentHEAD + 1) >= size() ? 0
						: mCurrentHEAD + 1);
				if (nextMediaInfo != null) {
					if (nextMediaInfo.session == session) {
						// Wrapping from the last item to index 0 needs a delta of -HEAD; for
						// example, size 5 and HEAD 4 give delta -4.
						mNextPlayHEADDelta = ((mCurrentHEAD + 1) >= size() ? -mCurrentHEAD : 1);
						mediaInfo = nextMediaInfo;
					} else {
						Log.w(TAG, "media session is wrong");
					}
				}
				break;
			case SHUFFLE:
				break;
			}
			break;
		case DESC:
			switch (mPlayMode) {
			case NORMAL:
				MediaInfo prevMediaInfo = get(mCurrentHEAD - 1);
				if (prevMediaInfo != null) {
					if (prevMediaInfo.session == session) {
						mNextPlayHEADDelta = -1;
						mediaInfo = prevMediaInfo;
					} else {
						Log.w(TAG, "media session is wrong");
					}
				}
				break;
			case SINGLE_LOOP:
				MediaInfo curMediaInfo = get(mCurrentHEAD);
				if (curMediaInfo != null) {
					if (curMediaInfo.session == session) {
						mNextPlayHEADDelta = 0;
						mediaInfo = curMediaInfo;
					} else {
						Log.w(TAG, "media session is wrong");
					}
				}
				break;
			case LIST_LOOP:
				prevMediaInfo = get(mCurrentHEAD - 1 >= 0 ?
						mCurrentHEAD - 1 : size() - 1);
				if (prevMediaInfo != null) {
					if (prevMediaInfo.session == session) {
						// Wrapping from index 0 to the last item: size 5 and HEAD 0 give delta 4.
						mNextPlayHEADDelta = (mCurrentHEAD - 1) >= 0 ? 
								-1 : size() - 1 - mCurrentHEAD;
						mediaInfo = prevMediaInfo;
					} else {
						Log.w(TAG, "media session is wrong");
					}
				}
				break;
			case SHUFFLE:
				break;
			}
			break;
		case HEAD:
			// HEAD rereads the current item and stores it as mCurrentMedia without changing the
			// pending delta.
			MediaInfo curMediaInfo = get(mCurrentHEAD);
			if (curMediaInfo != null) {
				if (curMediaInfo.session == session) {
					mCurrentMedia = curMediaInfo;
					mediaInfo = curMediaInfo;
				} else {
					Log.w(TAG, "media session is wrong");
				}
			}
			break;
		default:
			break;
		}

		return mediaInfo;
	}

	/**
	 * Get the nth media in the play list
	 * 
	 * @param index index in the play list.
	 * @return the media at index, or null if index is out of bounds
	 */
	private MediaInfo get(int index) {
		if (index >= 0 && index < mMediaList.size()) {
			Log.d(TAG, "getIndex " + index);
			return mMediaList.get(index);
		} else {
			Log.w(TAG, "MediaList getIndex " + index + " out of bounds");
			return null;
		}
	}

	/**
	 * Reads the current item directly, returning null only when the list is empty.
	 */
	public MediaInfo getHEAD() {
		return mMediaList.size() == 0 ? null : mMediaList.get(mCurrentHEAD);
	}

	/**
	 * get the previous media title according to current tv media action status.
	 * 
	 * @return: previous media title
	 */
	public synchronized String getPreviousTitle() {
		// Follows the DESC rules of poll without recording a delta; the title prefers
		// qiyiInfo.name over videoInfo.name, and SHUFFLE or a missing item gives null.
		String prevTitle = null;
		switch (mPlayMode) {
		case NORMAL:
			MediaInfo prevMediaInfo = get(mCurrentHEAD - 1);
			
			if (prevMediaInfo != null && prevMediaInfo.qiyiInfo != null) {
				prevTitle = prevMediaInfo.qiyiInfo.name;
			} else if (prevMediaInfo != null && prevMediaInfo.videoInfo != null) {
				prevTitle = prevMediaInfo.videoInfo.name;
			}
			break;
		case SINGLE_LOOP:
			MediaInfo curMediaInfo = get(mCurrentHEAD);
			if (curMediaInfo != null && curMediaInfo.qiyiInfo != null) {
				prevTitle = curMediaInfo.qiyiInfo.name;
			} else if (curMediaInfo != null && curMediaInfo.videoInfo != null) {
				prevTitle = curMediaInfo.videoInfo.name;
			}
			break;
		case LIST_LOOP:
			prevMediaInfo = get(mCurrentHEAD - 1 >= 0 ?
					mCurrentHEAD - 1 : size() - 1);
			if (prevMediaInfo != null && prevMediaInfo.qiyiInfo != null) {
				prevTitle = prevMediaInfo.qiyiInfo.name;
			} else if (prevMediaInfo != null && prevMediaInfo.videoInfo != null) {
				prevTitle = prevMediaInfo.videoInfo.name;
			}
			break;
		}
		return prevTitle;
		
	}
}
