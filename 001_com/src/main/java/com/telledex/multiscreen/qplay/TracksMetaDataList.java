/*
 * Holds a QPlay track queue in one list whose field name matches the TracksMetaData JSON key, so
 * Gson can fill it directly. Positions passed in are already 0-based, and out-of-range positions
 * leave the list unchanged and return 0. Lookups clamp their index into range, and getMediaInfo
 * and convertIntoInfos turn tracks into player MediaInfo items. The list field can be reassigned,
 * so a list returned by get may be a subList view of it.
 */
package com.telledex.multiscreen.qplay;

import android.util.Log;

import com.landerel.qplay.QPlayTrack;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.multiscreen.service.MediaManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TracksMetaDataList {
	private static final String TAG = "QPlay";

	/**
	 * Package-private so QPlayListenerImpl can test it for null after parsing JSON; it is null
	 * when the JSON lacks the key.
	 */
	List<QPlayTrack> TracksMetaData = new ArrayList<QPlayTrack>();

	public int insert(TracksMetaDataList data, int startPosition) {
		int len = TracksMetaData.size();
		int count = 0;
		// A position equal to the size appends at the end.
		if (startPosition >= 0 && startPosition <= len) {
			TracksMetaData.addAll(startPosition, data.TracksMetaData);
			count = len;
		}
		return count;
	}

	public int remove(int startPosition, int num) {
		int len = TracksMetaData.size();
		if (startPosition >= 0 && startPosition <= len) {
			if (num == -1) {
				// A count of -1 truncates everything from startPosition onward.
				TracksMetaData = TracksMetaData.subList(0, startPosition);
				return len - TracksMetaData.size();
			} else {
				// Removes at the same index repeatedly, since each removal shifts later tracks
				// down. With 5 tracks, start 3 and count 4 remove 2 tracks and return 2.
				for (int i = 0; i < num; i++) {
					if (startPosition < TracksMetaData.size()) {
						TracksMetaData.remove(startPosition);
					}
				}
				return len - TracksMetaData.size();
			}
		} else {
			return 0;
		}
	}

	public int set(TracksMetaDataList data, int startPosition, int nextPosition) {
		int countAfter;
		// -2 comes from a 1-based startIndex of -1 and replaces the whole list with the incoming
		// one.
		if (startPosition == -2) {
			TracksMetaData = data.TracksMetaData;
			countAfter = data.TracksMetaData.size();
		} else if (startPosition >= 0 && startPosition < TracksMetaData.size()) {
			// Replaces the single track at startPosition with all incoming tracks; the return is
			// the number of tracks inserted.
			TracksMetaData.remove(startPosition);
			TracksMetaData.addAll(startPosition, data.TracksMetaData);
			countAfter = data.TracksMetaData.size();
		} else {
			countAfter = 0;
		}
		return countAfter;
	}

	public void removeDuplicate() {
		List<QPlayTrack> cleanList = new ArrayList<QPlayTrack>();
		Set<Integer> map = new HashSet<Integer>();
		for (QPlayTrack item : TracksMetaData) {
			// Keeps the first track for each songID. The IDs are parsed as integers, so a
			// non-numeric songID throws NumberFormatException.
			if (!map.contains(Integer.parseInt(item.songID))) {
				map.add(Integer.parseInt(item.songID));
				cleanList.add(item);
			}
		}
		TracksMetaData = cleanList;
	}

	public TracksMetaDataList get(int startPosition, int num) {
		int len = TracksMetaData.size();
		if (startPosition >= 0 && startPosition < len) {
			TracksMetaDataList tmp = new TracksMetaDataList();
			if (num == -1) {
				// Both branches return a subList view, not a copy, so structural changes to this
				// list affect the returned one.
				tmp.TracksMetaData = TracksMetaData.subList(startPosition,
						TracksMetaData.size());
			} else {
				// Clamps the count to what remains and to at least 0; with 4 tracks, start 2 and
				// count 10 give 2 tracks.
				num = num > len - startPosition ? len - startPosition : (num < 0 ? 0 : num);
				tmp.TracksMetaData = TracksMetaData.subList(startPosition,
						startPosition + num);
			}
			return tmp;
		} else {
			return new TracksMetaDataList();
		}
	}

	/**
	 * Clamps a negative index to 0 and a too-large one to the last track; null only when the list
	 * is empty.
	 */
	public QPlayTrack get(int index) {
		int len = TracksMetaData.size();
		if (len == 0) {
			return null;
		}
		if (index < 0) {
			index = 0;
		}
		if (index > len - 1) {
			Log.e(TAG, "getMediaIndex outOfBounds, index: " + index + " of "
					+ TracksMetaData.size());
			index = len - 1;
		}
		return TracksMetaData.get(index);
	}

	public int indexOf(QPlayTrack track) {
		int len = TracksMetaData.size();
		for (int i = 0; i < len; i++) {
			// Matches by songID, not identity, so an equal track from a newly parsed list is
			// found.
			if (TracksMetaData.get(i).songID.equals(track.songID)) {
				return i;
			}
		}
		return -1;
	}

	public int size() {
		return TracksMetaData.size();
	}

	// 将 firstIndex 到队尾的歌曲转换为 MediaInfo 列表
	// 循环模式下再接上 0 到 firstIndex-1 的歌曲
	public List<MediaInfo> convertIntoInfos(int firstIndex, MediaManager.PlayMode mode) {
			List<MediaInfo> list = new ArrayList<MediaInfo>();
			int len = TracksMetaData.size();
			if(len==0){
				return list;
			}
			switch(mode){
			case NORMAL:
				for (int i = firstIndex; i < len; i++) {
					list.add(getMediaInfo(i));
				}
				break;
			// Shuffle is built the same way as list loop: an index past the end wraps, and the
			// tracks before it follow. With 4 tracks and firstIndex 5 the order is 1, 2, 3, 0.
			case SHUFFLE:
			case LIST_LOOP:
				if (firstIndex > len - 1) {
					firstIndex = firstIndex % len;
				}
				for (int i = firstIndex; i < len; i++) {
					list.add(getMediaInfo(i));
				}

				for (int i = 0; i < firstIndex; i++) {
					list.add(getMediaInfo(i));
				}
				break;
			// SINGLE_LOOP and any other mode produce an empty queue.
			default:
				break;
			}
		return list;
	}

	public MediaInfo getMediaInfo(int index) {
		MediaInfo mediaItem = null;
		int size = size();
		if (size == 0) {
			return mediaItem;
		}
		if (index < 0) {
			index = 0;
		}

		if (index > TracksMetaData.size() - 1) {
			Log.e(TAG, "getMediaIndex outOfBounds, index: " + index + " of "
					+ TracksMetaData.size());
			index = TracksMetaData.size() - 1;
		}
		// Always fills musicInfo from the clamped track, takes only the first track URI, and sets
		// a fixed source tag.
		mediaItem = new MediaInfo(1, 0);
		mediaItem.musicInfo.album = TracksMetaData.get(index).album;
		mediaItem.musicInfo.albumUri = TracksMetaData.get(index).albumArtURI;
		mediaItem.musicInfo.artist = TracksMetaData.get(index).creator;
		mediaItem.musicInfo.name = TracksMetaData.get(index).title;
		mediaItem.musicInfo.uri = TracksMetaData.get(index).trackURIs.get(0);
		mediaItem.musicInfo.source = "tencent";
		mediaItem.musicInfo.songId = TracksMetaData.get(index).songID;
		return mediaItem;
	}

}
