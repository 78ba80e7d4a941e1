package com.landerel.qplay;

import android.util.Log;


import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped track queue with 0-based indices. The field name TracksMetaData has to match the
 * JSON key. The host is told of the queue by its length and an index, and reads tracks back through
 * getQPlayTrack.
 */
public class TracksMetaDataList {
	private static final String TAG = "QPlay";

	List<QPlayTrack> TracksMetaData = new ArrayList<QPlayTrack>();

	public int insert(TracksMetaDataList data, int startPosition) {
		int len = TracksMetaData.size();
		int count = 0;
		// startPosition equal to the size appends. The return value is the old length.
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
				// Keeps a subList view of the former list.
				TracksMetaData = TracksMetaData.subList(0, startPosition);
				return len - TracksMetaData.size();
			} else {
				// Removes at the same index repeatedly, since later tracks shift down.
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
		// -2 is the 1-based "-1" shifted. The argument's list is taken over whole. Otherwise one
		// track is replaced by all of data.
		if (startPosition == -2) {
			TracksMetaData = data.TracksMetaData;
			countAfter = data.TracksMetaData.size();
		} else if (startPosition >= 0 && startPosition < TracksMetaData.size()) {
			TracksMetaData.remove(startPosition);
			TracksMetaData.addAll(startPosition, data.TracksMetaData);
			countAfter = data.TracksMetaData.size();
		} else {
			countAfter = 0;
		}
		return countAfter;
	}

	public TracksMetaDataList get(int startPosition, int num) {
		int len = TracksMetaData.size();
		if (startPosition >= 0 && startPosition < len) {
			TracksMetaDataList tmp = new TracksMetaDataList();
			if (num == -1) {
				// Returned lists are subList views backed by this list.
				tmp.TracksMetaData = TracksMetaData.subList(startPosition,
						TracksMetaData.size());
			} else {
				// With len 10, start 8 and num 5, num becomes 2.
				num = num > len - startPosition ? len - startPosition : (num < 0 ? 0 : num);
				tmp.TracksMetaData = TracksMetaData.subList(startPosition,
						startPosition + num);
			}
			return tmp;
		} else {
			return new TracksMetaDataList();
		}
	}

	public QPlayTrack get(int index) {
		int len = TracksMetaData.size();
		// Out-of-range indices clamp to the first or last track.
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
			// Matches by songID, not object identity.
			if (TracksMetaData.get(i).songID.equals(track.songID)) {
				return i;
			}
		}
		return -1;
	}

	public int size() {
		return TracksMetaData.size();
	}
}
