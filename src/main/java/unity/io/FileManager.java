package unity.io;

import java.io.*;
import java.util.*;
import java.sql.SQLException;
import unity.annotation.*;
import unity.cache.*;
import unity.functions.*;
import unity.io.*;
import unity.jdbc.*;
import unity.operators.*;
import unity.parser.*;
import unity.predicates.*;
import unity.query.*;
import unity.relational.*;
import unity.util.*;

/**
 * Placeholder: filled by a later issue.
 */
public class FileManager {

	public static BufferedInputStream openInputFile(String fileName) throws IOException {
		throw new UnsupportedOperationException();
	}

	public static BufferedOutputStream openOutputFile(String fileName) throws IOException {
		throw new UnsupportedOperationException();
	}

	public static PrintWriter openTextOutputFile(String fileName) throws IOException {
		throw new UnsupportedOperationException();
	}

	public static void closeFile(BufferedInputStream in) throws IOException {
		throw new UnsupportedOperationException();
	}

	public static void closeFile(BufferedOutputStream out) throws IOException {
		throw new UnsupportedOperationException();
	}

	public static String createTempFileName(String prefix) {
		throw new UnsupportedOperationException();
	}

	public static void deleteFile(String fileName) {
		throw new UnsupportedOperationException();
	}

	public static InputStream getStream(String fileName) throws IOException {
		throw new UnsupportedOperationException();
	}

	public static InputStream getDecryptedStream(String fileName, String password) throws IOException {
		throw new UnsupportedOperationException();
	}

	public static InputStream getDecryptedStream(InputStream in, String password) throws IOException {
		throw new UnsupportedOperationException();
	}

	public static String getPath(String fileName) {
		throw new UnsupportedOperationException();
	}

	public static String getXMLFile(String url) {
		throw new UnsupportedOperationException();
	}
}
