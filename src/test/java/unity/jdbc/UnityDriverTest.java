package unity.jdbc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Driver;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

public class UnityDriverTest {

	@Test
	public void loadingTheClassRegistersTheDriver() throws Exception {
		Class.forName("unity.jdbc.UnityDriver");
		Driver driver = DriverManager.getDriver("jdbc:unity://x.xml");
		assertTrue(driver instanceof UnityDriver);
		assertTrue(driver.acceptsURL("jdbc:Unity://test/xspec/UnityDemo.xml"));
		assertFalse(driver.acceptsURL("jdbc:hsqldb:mem:x"));
	}
}
