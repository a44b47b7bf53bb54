package unity.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Function templates expanded by DatabaseFunction.generate with the argument SQL, as
 * DatabaseMapping.convert calls it.
 */
public class DatabaseFunctionTest {

	private static String generate(String exprText, String... param) {
		return DatabaseFunction.generate(exprText, null, new ArrayList<String>(Arrays.asList(param)));
	}

	@Test
	public void aModifiedReferenceBeyondTheArgumentsIsRemovedWithItsModifier() {
		assertEquals("F(a) 'x'", generate("F(?1, ?n3) ?2", "a", "'x'"));
	}
}
