package unity.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Opens, creates and deletes the files the driver and the operators use. Sources and schema
 * files are looked up on disk (relative to the working folder) first and then in the classpath,
 * so they can also be read from inside a jar through their jar: URL.
 */
public class FileManager {

	/** Numbers the temporary files of this process. */
	private static final AtomicLong tempFileCount = new AtomicLong();

	/**
	 * Opens a file for buffered binary reading. The stream supports mark and reset.
	 */
	public static BufferedInputStream openInputFile(String fileName) throws IOException {
		return new BufferedInputStream(new FileInputStream(fileName));
	}

	/**
	 * Creates (or overwrites) a file for buffered binary writing.
	 */
	public static BufferedOutputStream openOutputFile(String fileName) throws IOException {
		return new BufferedOutputStream(new FileOutputStream(fileName));
	}

	/**
	 * Creates (or overwrites) a text file. The name may also be a file: URL.
	 */
	public static PrintWriter openTextOutputFile(String fileName) throws IOException {
		// FileWriter takes only paths, so a file: URL is turned into one first. URI.create throws
		// IllegalArgumentException for a malformed URL.
		if (fileName.regionMatches(true, 0, "file:", 0, 5))
			fileName = new File(URI.create(fileName)).getPath();
		return new PrintWriter(new FileWriter(fileName));
	}

	public static void closeFile(BufferedInputStream in) throws IOException {
		if (in != null)
			in.close();
	}

	/**
	 * Flushes and closes the stream.
	 */
	public static void closeFile(BufferedOutputStream out) throws IOException {
		if (out != null) {
			out.flush();
			out.close();
		}
	}

	/**
	 * Returns a new file name in the temporary folder that starts with the prefix. A folder part
	 * of the prefix is dropped, so the first characters of an earlier temporary name can serve as
	 * the prefix of a new one.
	 */
	public static String createTempFileName(String prefix) {
		// The process id keeps names apart across processes that share the temporary folder, and
		// the counter keeps them apart within this one. For example, the prefix "out/sort" gives
		// "sort_4321_1.tmp" in process 4321.
		String name = new File(prefix).getName() + "_" + ProcessHandle.current().pid() + "_"
				+ tempFileCount.incrementAndGet() + ".tmp";
		return new File(System.getProperty("java.io.tmpdir"), name).getPath();
	}

	/**
	 * Deletes the file if it exists.
	 */
	public static void deleteFile(String fileName) {
		// The result of delete is ignored, so a missing file or one that cannot be deleted raises
		// no error.
		new File(fileName).delete();
	}

	/**
	 * Opens a file given as a jar: or file: URL, a path relative to the working folder or an
	 * absolute path, or else as a classpath resource.
	 * 
	 * @throws FileNotFoundException
	 *             when the file is found nowhere
	 */
	public static InputStream getStream(String fileName) throws IOException {
		if (isURL(fileName))
			return new URL(fileName.replace('\\', '/')).openStream();
		File f = new File(fileName);
		// This uses isFile, not exists, so a folder with this name falls through to the classpath
		// lookup.
		if (f.isFile())
			return new FileInputStream(f);
		URL url = getResource(fileName);
		if (url == null)
			throw new FileNotFoundException(fileName);
		return url.openStream();
	}

	/**
	 * Encrypted files are not supported.
	 * 
	 * @throws IOException
	 *             always
	 */
	public static InputStream getDecryptedStream(String fileName, String password) throws IOException {
		throw new IOException("Encrypted files are not supported: " + fileName);
	}

	/**
	 * Encrypted files are not supported.
	 * 
	 * @throws IOException
	 *             always
	 */
	public static InputStream getDecryptedStream(InputStream in, String password) throws IOException {
		throw new IOException("Encrypted files are not supported.");
	}

	/**
	 * Returns the folder part of a path or URL, without the trailing separator, or "." for a bare
	 * file name.
	 */
	public static String getPath(String fileName) {
		// Both separators are tried so that Windows paths and URLs work. "a/b/c.xml" gives "a/b",
		// "a\\c.xml" gives "a" and "c.xml" gives ".".
		int pos = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		if (pos < 0)
			return ".";
		// This keeps the root, so "/c.xml" gives "/" rather than an empty string.
		if (pos == 0)
			return fileName.substring(0, 1);
		return fileName.substring(0, pos);
	}

	/**
	 * Resolves the location of a sources file: a URL or an existing path is returned as it is, a
	 * classpath resource as its URL (a jar: URL inside a jar). A name found nowhere is returned
	 * unchanged, so that opening it reports the error.
	 */
	public static String getXMLFile(String url) {
		// Unlike getStream, this uses exists, so a folder name is also returned as it is.
		if (isURL(url) || new File(url).exists())
			return url;
		URL res = getResource(url);
		if (res == null)
			return url;
		return res.toString();
	}

	/**
	 * Returns true for jar: and file: URLs.
	 */
	private static boolean isURL(String name) {
		// The true argument makes the match ignore case, so "JAR:" and "File:" also count.
		return name.regionMatches(true, 0, "jar:", 0, 4) || name.regionMatches(true, 0, "file:", 0, 5);
	}

	/**
	 * Finds a classpath resource by a relative path, ignoring "./" parts and a leading '/'.
	 */
	private static URL getResource(String name) {
		name = name.replace('\\', '/');
		// A single replace leaves one "/./" behind when two overlap. For example, "a/././b"
		// becomes "a/./b", so the loop runs until none are left.
		while (name.contains("/./"))
			name = name.replace("/./", "/");
		// Class loader resource names take no leading '/', so every leading "/" and "./" is
		// removed: "./conf/x.xml" becomes "conf/x.xml". ".." parts are kept.
		while (name.startsWith("./") || name.startsWith("/"))
			name = name.substring(name.charAt(0) == '/' ? 1 : 2);
		return FileManager.class.getClassLoader().getResource(name);
	}
}
