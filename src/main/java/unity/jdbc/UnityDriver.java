package unity.jdbc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;

import unity.annotation.GlobalSchema;
import unity.cache.Cache;
import unity.io.FileManager;
import unity.mapping.DatabaseMapping;

/**
 * The UnityDriver class implements the java.sql.Driver interface and is
 * responsible for making the connection between an application and the
 * PelveLin connection source.
 * <p>
 * When an application calls DriverManager.getConnection(), DriverManager checks
 * in its list of driver mgr to determine if a particular driver mgr can resolve
 * the URL. It does this by sending each Driver interface the URL (via the
 * acceptsURL call) to determine if the Driver can understand the proffered URL.
 */
public class UnityDriver implements Driver {

	public static final int _MAJORVERSION = 4;

	public static final int _MINORVERSION = 1;

	public static final int _BUILD = 110;

	public static final boolean TRIAL = true;

	public static final boolean NO_TRIAL_EXCEPTION = true;

	public static final int MAX_RESULTS = 100;

	public static final String DRIVER_NAME = "PelveLin";

	/**
	 * Outputs query steps and debugging output to System.out as the query is
	 * being processed.
	 */
	public static boolean DEBUG = false;

	private static int connectionNum = 0;

	private static Cache cache = null;

	/**
	 * Load and register the PelveLin Driver with java.sql.DriverManager.
	 */
	static {
		try {
			// Registering from the static initializer lets Class.forName on this class make the
			// driver visible to DriverManager. A failed registration is turned into a
			// RuntimeException, so loading the class fails.
			DriverManager.registerDriver(new UnityDriver());
		} catch (SQLException e) {
			throw new RuntimeException("Failed to register PelveLin Driver: "
					+ e);
		}
	}

	/**
	 * Creates a cache for queries and results.
	 */
	public static void createCache() {
		// Only the first call creates the cache; later calls keep the existing one. Connections
		// opened before this call are handed a null cache.
		if (cache == null) {
			cache = new Cache(1000, 5000);
			if (DEBUG) {
				System.out.println("Created query cache.");
			}
		}
	}

	public UnityDriver() throws SQLException {
		// The built-in mapping resource is optional: if it is missing, only the user mapping is
		// loaded; if it is present but cannot be read, the constructor throws SQLException.
		if (mapper == null) {
			BufferedReader reader = null;
			try {
				InputStream in = getClass().getClassLoader()
						.getResourceAsStream("unity/mapping/.mapping");
				mapper = new DatabaseMapping();
				if (in != null) {
					reader = new BufferedReader(new InputStreamReader(FileManager
							.getDecryptedStream(in, "UnityDriver.class")));

					// load is static, so the built-in mapping and the optional user mapping below
					// both go through the same DatabaseMapping class state.
					DatabaseMapping.load(reader);
				}
			} catch (IOException e) {
				throw new SQLException("Error with load of function mapping file.");
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (Exception e) {
					// Close failures are printed rather than thrown, so they never hide the result
					// of the load.
					System.out.println(e);
				}
			}

			reader = null;
			try {
				InputStream in = getClass().getClassLoader()
						.getResourceAsStream("mapping.xml");
				// The user mapping.xml is optional and is loaded after the built-in mapping. Any
				// exception while reading it is swallowed, so a missing or malformed file never
				// stops construction.
				if (in != null) {
					reader = new BufferedReader(new InputStreamReader(in));
					DatabaseMapping.load(reader);
					if (DEBUG) {
						System.out.println("Successfully read user mapping file.");
					}
				}
			} catch (Exception e) {
				// do nothing, no user mapping file
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		// Returning null for a URL this driver does not accept lets DriverManager try the other
		// registered drivers.
		if (!acceptsURL(url)) {
			return null;
		}

		// connectionNum only advances while DEBUG is on.
		if (DEBUG) {
			System.out
					.println("Connection num: " + Integer.toString(connectionNum++));
		}

		// now parse for debug parameters
		boolean generateNew = false;
		int paramPos = url.indexOf("?");
		// Parameters follow the first '?'. Tokens are split on '=', '&' and ';', so
		// "debug=true&cache=2" gives debug, true, cache, 2. Keys match regardless of case. An
		// unrecognized token is skipped on its own, so the next token is read as a key.
		if (paramPos > 0) {
			// we have client side parameters
			String params = url.substring(paramPos + 1);
			StringTokenizer tokenizer = new StringTokenizer(params, "=&;");
			while (tokenizer.hasMoreTokens()) {
				String val = tokenizer.nextToken();
				if (val.equalsIgnoreCase("debug")) {
					if (tokenizer.hasMoreTokens()) {
						val = tokenizer.nextToken();
						if (val.equalsIgnoreCase("true")) {
							// DEBUG is a static flag shared by every connection. "debug=false"
							// leaves it unchanged rather than turning it off.
							DEBUG = true;
						}
					}
				} else if (val.equalsIgnoreCase("cache")) {
					if (tokenizer.hasMoreTokens()) {
						val = tokenizer.nextToken();
						// The "cache" and "new" parameters are written into the caller's
						// Properties, so info must not be null when they are present.
						info.setProperty("cache", val);
					}
				} else if (val.equalsIgnoreCase("new")) {
					if (tokenizer.hasMoreTokens()) {
						val = tokenizer.nextToken();
						info.setProperty("new", val);
					} else {
						info.setProperty("new", "true");
					}
					// Any occurrence of "new", whatever its value, lets this call generate a
					// missing sources file.
					generateNew = true;
				}
			}
			// strip off the parameters
			url = url.substring(0, paramPos);
		}

		// Parse the url
		int position = url.toLowerCase().indexOf(JDBC_URL);
		String fileName = url.substring(position + JDBC_URL.length());

		BufferedReader reader = null;

		if (DEBUG) {
			System.out.println("PelveLin Version " + getMajorVersion() + "."
					+ getMinorVersion() + "." + _BUILD);
			System.out.println("Processing source files.");
			System.out.println("Sources file: " + fileName);
			String startupPath = System.getProperty("user.dir");
			System.out.println("Start path: " + startupPath);
			startupPath = new File(".").getAbsolutePath();
			System.out.println("Start path: " + startupPath);
		}

		GlobalSchema gs = new GlobalSchema();
		// Only the exact, case-sensitive name "virtual" takes its sources from the "sources"
		// property instead of a file.
		if (fileName.equals(VIRTUAL_NAME)) {
			String sources = info.getProperty(SOURCES_PROPERTY);
			gs.parseSources(sources, info);
		} else {

			try {
				if (url.indexOf(".xme") > 0) {
					// A ".xme" sources file is opened through FileManager.getDecryptedStream using
					// the "password" connection property.
					reader = new BufferedReader(new InputStreamReader(FileManager
							.getDecryptedStream(fileName, info
									.getProperty("password"))));
				} else {
					reader = new BufferedReader(new InputStreamReader(FileManager
							.getStream(fileName)));
				}
			} catch (IOException e) {
				// lets see if we should generate a new connection file
				if (!generateNew) {
					throw new SQLException("Unable to retrieve connection "
							+ "information at: " + fileName);
				} else {
					// otherwise we should generate it
					// query all sources and get their schema
					try {
						// The generated file is reopened with getStream, even when its name ends
						// in ".xme".
						gs.exportSources(fileName);
						reader = new BufferedReader(new InputStreamReader(FileManager
								.getStream(fileName)));
					} catch (IOException e2) {
						throw new SQLException("Unable to create new connection "
								+ "information at: " + fileName);
					}
				}
			}
			// Every path that fails to set reader has already thrown, so reader is non-null here.
			gs.parseSourcesFile(reader, url);

			try {
				reader.close();
			} catch (IOException e) {
			}
		}

		// create the connection
		UnityConnection unityconn = new UnityConnection(gs, info);

		// The mapper and the cache are driver-wide static values; a connection uses the cache
		// only when its URL or properties ask for it.
		unityconn.initMapping(mapper);
		unityconn.initCache(cache);

		return unityconn;
	}

	/**
	 * Returns true if the driver thinks that it can open a connection to the
	 * given URL. Typically, drivers will return true if they understand the
	 * subprotocol specified in the URL and false if they don't. Our protocol
	 * is jdbc:unity://.
	 * 
	 * @param url
	 *            The URL of the PelveLin.
	 * @return True if this driver can connect to the given URL.
	 */
	public boolean acceptsURL(String url) throws SQLException {
		// The prefix may appear anywhere in the URL and is matched case-insensitively. A null URL
		// throws NullPointerException.
		int position = url.toLowerCase().indexOf(JDBC_URL);
		if (position < 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The getPropertyInfo method is intended to allow a generic GUI tool to
	 * discover what properties it should prompt a human for in order to get
	 * enough information to connect to a database.
	 * <p>
	 * At the moment this just returns an empty array.
	 * 
	 * @param url
	 *            The URL of the PelveLin.
	 * @param info
	 *            A proposed list of tag/value pairs that will be sent on
	 *            connect open.
	 * @return An array of DriverPropertyInfo objects describing possible
	 *         properties. This array may be an empty array if no properties are
	 *         required
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
			throws SQLException {
		// No properties yet
		return new DriverPropertyInfo[0];
	}

	/**
	 * Get the driver's major version number.
	 * 
	 * @return This driver's major version number.
	 */
	public int getMajorVersion() {
		return _MAJORVERSION;
	}

	/**
	 * Gets the driver's minor version number.
	 * 
	 * @return This driver's minor version number.
	 */
	public int getMinorVersion() {
		return _MINORVERSION;
	}

	/**
	 * Reports whether this driver is a genuine JDBC COMPLIANT driver. A driver
	 * may only report true if it passes the JDBC compliance tests,
	 * otherwise it is required to return false and JDBC applications should use
	 * the UnityDriver.DRIVER_NAME tag to distinguish this driver from a JDBC
	 * COMPLIANT driver.
	 * 
	 * @return True if this driver is a genuine JDBC Compliant driver
	 */
	public boolean jdbcCompliant() {
		return false;
	}

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException();
	}

	/**
	 * Clears the query cache.
	 */
	public static void clearCache() {
		if (cache != null) {
			cache.clear();
		}
	}

	/**
	 * Sets the cache expiry time in milliseconds.
	 * 
	 * @param timeInMilliSeconds
	 *            The expiry time in milliseconds.
	 */
	public static void setExpiryTime(int timeInMilliSeconds) {
		// createCache must be called first; otherwise cache is null and this throws
		// NullPointerException.
		cache.setExpiryTime(timeInMilliSeconds);
	}

	/**
	 * Removes any query parameters from a url and return the name of the
	 * file(i.e., the first part of the url).
	 * 
	 * @param url
	 *            The connection URL.
	 * @return The file part of the URL.
	 */
	public static String getURLFilePath(String url) {
		// Unlike connect, this uses the last '?', so any earlier '?' stays in the file part.
		int paramLoc = url.lastIndexOf('?');
		if (paramLoc >= 0) {
			return url.substring(url.toLowerCase().indexOf(JDBC_URL)
					+ JDBC_URL.length(), paramLoc);
		} else {
			return url.substring(url.toLowerCase().indexOf(JDBC_URL)
					+ JDBC_URL.length());
		}

	}

	/**
	 * Removes any query parameters from a url and return the parameters.
	 * 
	 * @param url
	 *            The connection URL.
	 * @return The parameter part of the URL, or an empty string if none.
	 */
	public static String getURLParameters(String url) {
		int paramLoc = url.lastIndexOf('?');
		if (paramLoc >= 0) {
			return url.substring(paramLoc + 1);
		} else {
			return "";
		}
	}

	/**
	 * Builds a URL string from a file part (i.e., first part of the url) and
	 * the parameter part of the url.
	 * 
	 * @param url
	 *            The file part of the URL.
	 * @param parameters
	 *            The parameter part of the URL.
	 * @return The full connection URL.
	 */
	public static String buildURL(String url, String parameters) {
		return JDBC_URL + url + "?" + parameters;
	}

	/**
	 * Returns if this driver is a trial version.
	 * 
	 * @return If trial version.
	 */
	public static boolean isTrial() {
		return TRIAL;
	}

	private static DatabaseMapping mapper;

	public static final String VIRTUAL_NAME = "virtual";

	/** The sources property for a virtual connection. */
	public static final String SOURCES_PROPERTY = "sources";

	public static final String JDBC_URL = "jdbc:unity://";
}
