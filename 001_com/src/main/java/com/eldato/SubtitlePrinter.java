package com.eldato;

/**
 * This class represents a subtitle printer.
 *
 */
public abstract class SubtitlePrinter {


	/**
	 * Print a subtitle file.
	 * @param sf a SubtitleFile object
	 * @return a string of the subtitle file
	 * @throws Exception in case of error
	 */
	public String print(SubtitleFile sf) throws Exception{

		StringBuilder res = new StringBuilder();
		// Each element is cast to SubtitleLine, so any other element type fails with
		// ClassCastException.
		for (int i=0;i<sf.size();i++) {
			SubtitleLine st = (SubtitleLine)sf.get(i);
			// Every line is followed by the platform separator, so an empty file prints as an
			// empty string.
			res.append(this.print(st) + System.getProperty("line.separator"));
		}
		return res.toString();
	}



	/**
	 * Print a subtitle line.
	 * @param sl a SubtitleLine object
	 * @return a subtitle line in subrip format.
	 * @throws Exception in case of error
	 */
	public abstract String print(SubtitleLine sl) throws Exception;


	/**
	 * Print a subtitle time.
	 * @param st a SubtitleTime object
	 * @return a subtitle time in subrip format.
	 * @throws Exception in case of error
	 */
	public abstract String print(SubtitleTime st) throws Exception;

}
