/*
 * Holds operation content parsed from a response: start and intro images, intro video paths,
 * tutorial entries and hot-picture positions.
 */
package com.landerel.app.model;

import java.io.File;
import java.util.List;

public class OperationData {
	private static final String FILE_SCHEME = "file://";

	public String startpic;
	public String introvideo;
	public String onlineintrovideo;
	public String intropic;
	public List<ScreenTutorial> course;
	public List<OperationPosition> hotpic;

	public OperationData() {

	}

	public String getIntroVideo() {
		// introvideo must be non-null here, since startsWith is called on it.
		if (introvideo.startsWith(FILE_SCHEME)) {
			// fall back to the online video when the local file is missing
			File file = new File(introvideo.substring(FILE_SCHEME.length()));
			if (!file.exists()) {
				return onlineintrovideo;
			}
		}
		return introvideo;
	}

}
