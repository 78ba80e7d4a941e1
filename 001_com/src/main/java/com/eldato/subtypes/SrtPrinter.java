/*
 * Turns a subtitle line into a text block made of its number, its begin and end times as
 * hours:minutes:seconds,milliseconds joined by " --> ", and its text, each part ending in the
 * platform line separator.
 */
package com.eldato.subtypes;

import com.eldato.Subtitle;
import com.eldato.SubtitleLine;
import com.eldato.SubtitlePrinter;
import com.eldato.SubtitleTime;

public class SrtPrinter extends SubtitlePrinter {

	public SrtPrinter() {
		super();
	}

	@Override
	public String print(SubtitleLine sl) throws Exception{
		String newLine = System.getProperty("line.separator");
		String tmpText;

		if (sl.isTextEmpty()) {
			// Empty text is written as two separators, so the block ends in three line breaks.
			tmpText = (newLine + newLine);
		}else {
			tmpText = sl.getText();
		}

		return ( sl.getSubN() + newLine +
				this.print(sl.getBegin())	+ " --> " + this.print(sl.getEnd()) + newLine +
				tmpText + newLine );
	}

	@Override
	public String print(SubtitleTime st) throws Exception{

		// Throwing here stops this line and, through the base print(SubtitleFile), the whole file.
		if (st.getIsTimeSet() == false) {
			throw new Exception( "Time not set. I cannot write a correct .SRT subtitle.");
		}

		String h = Subtitle.format(st.getH(), 2);
		String min = Subtitle.format(st.getMin(), 2);
		String sec = Subtitle.format(st.getSec(), 2);
		String mil = Subtitle.format(st.getMil(), 3);

		return (h + ":" + min + ":" + sec + "," + mil);
	}


}
