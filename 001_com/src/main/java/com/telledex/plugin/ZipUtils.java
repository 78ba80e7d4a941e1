/*
 * Extracts a ZIP archive into a target directory, creating that directory and any missing parent
 * folders as it goes. The stream overload does the work and the File overload only opens the
 * archive and delegates to it. Before anything is created, each entry's resolved path is checked
 * against the target directory. Every failure is logged and turned into a false return instead of
 * being thrown, and entries written before a failure stay on disk.
 */
package com.telledex.plugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	private static final int BUFFEREDSIZE = 1024;

	/**
	 * Throws unless f resolves to outdir itself or lies below it; with outdir "/out", "/out/a.txt"
	 * passes, while "/outside/a.txt" fails because the prefix compared is "/out/" with the
	 * separator.
	 */
	private static void checkInside(File outdir, File f) throws IOException {
		String base = outdir.getCanonicalPath();
		String target = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target dir: " + f.getPath());
		}
	}

	/**
	 * Returns true only if every entry was read and written without an IOException; the caller's
	 * stream is closed through the wrapping ZipInputStream in the finally block.
	 */
	public static boolean unzip(InputStream inputStream, File outdir) {
		boolean result = true;
		if (!outdir.exists()) {
			outdir.mkdirs();
		}
		ZipInputStream in = null;
		try {
			byte[] buffer = new byte[BUFFEREDSIZE];
			int len = 0;
			in = new ZipInputStream(new BufferedInputStream(inputStream));
			while (true) {
				ZipEntry entry = in.getNextEntry();
				if (entry == null) {
					break;
				}
				if (entry.isDirectory()) {
					String name = entry.getName();
					// Directory entry names end with "/", so the last character is dropped before
					// the folder is created.
					name = name.substring(0, name.length() - 1);
					File f = new File(outdir.getPath() + File.separator + name);
					checkInside(outdir, f);
					f.mkdirs();
				} else {
					String strFilePath = outdir.getPath() + File.separator
							+ entry.getName();
					File f = new File(strFilePath);
					checkInside(outdir, f);
					if (!f.exists()) {
						// Rebuilds the entry's parent path from its "/"-separated parts; for
						// "a/b/c.txt" this yields "a" + separator + "b" + separator, created under
						// outdir.
						String[] arrFolderName = entry.getName().split("/");
						String strRealFolder = "";
						for (int i = 0; i < (arrFolderName.length - 1); i++) {
							strRealFolder += arrFolderName[i] + File.separator;
						}
						strRealFolder = outdir.getPath() + File.separator
								+ strRealFolder;
						File tempDir = new File(strRealFolder);
						tempDir.mkdirs();
					}

					OutputStream out = new FileOutputStream(f);

					try {
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
						out.flush();
					} catch (IOException e) {
						throw e;
					} finally {
						out.close();
					}
				}
				in.closeEntry();
			}

		} catch (IOException e) {
			// A rejected or unreadable entry stops extraction here, so later entries are not
			// processed.
			e.printStackTrace();
			result = false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Returns false when the file cannot be opened; otherwise the stream overload's result.
	 */
	public static boolean unzip(File file, File outdir) {
		boolean result = true;
		FileInputStream fileInputStream;
		try {
			fileInputStream = new FileInputStream(file);
			result = unzip(fileInputStream, outdir);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
}
