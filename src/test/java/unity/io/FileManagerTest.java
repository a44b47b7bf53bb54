/*
 * Checks how FileManager locates source-group and schema files. It covers a jar built during the
 * test, paths on disk and on the classpath, and the directory part used to find sibling files. It
 * also writes one byte through the temporary-file helpers and reads it back. JUnit gives each test
 * its own temporary directory for the files it creates.
 */
package unity.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.jdbc.UnityConnection;

/**
 * Locating sources and schema files, and the operators' temporary files.
 */
public class FileManagerTest {

	@TempDir
	Path dir;

	@Test
	public void sourceGroupInsideAJarFindsTheSchemaFilesBesideIt() throws Exception {
		Class.forName("unity.jdbc.UnityDriver");
		Path jar = dir.resolve("group.jar");
		// The jar holds the group file and both schema files under grp/, copied out of the test
		// directory through FileManager itself.
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			for (String name : new String[] {"UnityDemoJAR.xml", "OrderDB.xml", "PartDB.xml"}) {
				out.putNextEntry(new JarEntry("grp/" + name));
				try (InputStream in = FileManager.getStream("test/xspec/" + name)) {
					in.transferTo(out);
				}
			}
		}
		// A jar URL is returned unchanged. The PartDB schema file named by the group then resolves
		// to a sibling entry inside the same jar.
		String url = "jar:" + jar.toUri() + "!/grp/UnityDemoJAR.xml";
		assertEquals(url, FileManager.getXMLFile(url));
		UnityConnection con = (UnityConnection) DriverManager.getConnection("jdbc:unity://" + url);
		assertEquals(2, con.getDatabases().size());
		assertEquals("jar:" + jar.toUri() + "!/grp/PartDB.xml", con.getGlobalSchema().getDB("PartDB").getSchemaFile());
		con.close();
	}

	@Test
	public void filesResolveOnDiskThenInTheClasspath() throws Exception {
		assertTrue(FileManager.getXMLFile("test/xspec/UnityDemo.xml").endsWith("/test/xspec/UnityDemo.xml"));
		assertEquals("test/xspec", FileManager.getPath("test/xspec/UnityDemo.xml"));
		// A bare file name has the path "."; the dot segments in the next path still resolve to a
		// readable file.
		assertEquals(".", FileManager.getPath("UnityDemo.xml"));
		FileManager.getStream("./test/xspec/./OrderDB.xml").close();
		assertThrows(FileNotFoundException.class, () -> FileManager.getStream(dir.resolve("none.xml").toString()));

		Path local = dir.resolve("g.xml");
		Files.writeString(local, "<SOURCES>\n</SOURCES>\n");
		assertEquals(local.toString(), FileManager.getXMLFile(local.toString()));

		// Encrypted sources files are refused with the driver's own message.
		Class.forName("unity.jdbc.UnityDriver");
		// The .xme file exists, yet it is refused, and the message ends with the path exactly as
		// given.
		String xme = dir.resolve("g.xme").toString();
		Files.writeString(Path.of(xme), "x");
		assertEquals("Unable to retrieve connection information at: " + xme,
				assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:unity://" + xme)).getMessage());
	}

	@Test
	public void temporaryFilesTakeTheStartOfAnEarlierNameAsPrefix() throws Exception {
		String name = FileManager.createTempFileName("bucket_3");
		BufferedOutputStream out = FileManager.openOutputFile(name);
		out.write(42);
		FileManager.closeFile(out);
		BufferedInputStream in = FileManager.openInputFile(name);
		assertEquals(42, in.read());
		FileManager.closeFile(in);

		// The first six characters of the earlier name serve as the prefix. The new name is
		// different and lands in the same directory.
		String next = FileManager.createTempFileName(name.substring(0, 6));
		assertNotEquals(name, next);
		assertEquals(new File(name).getParent(), new File(next).getParent());
		FileManager.deleteFile(name);
		assertFalse(new File(name).exists());
	}
}
