package unity.jdbc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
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

	@Test
	public void theRegisteredDriverHandsConnectionsItsMapping() throws Exception {
		Class.forName("unity.jdbc.UnityDriver");
		Connection con = DriverManager.getConnection("jdbc:unity://test/xspec/UnityDemo.xml");
		Field mapper = UnityConnection.class.getDeclaredField("mapper");
		mapper.setAccessible(true);
		assertNotNull(mapper.get(con));
		con.close();
	}
}
