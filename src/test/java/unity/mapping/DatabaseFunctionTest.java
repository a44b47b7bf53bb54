/*
 * Feeds function templates with argument strings to DatabaseFunction.generate and checks the
 * expanded SQL for switch sections, repeat sections and numbered references. The second argument
 * is always null here.
 */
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
		// The varargs become the argument list, so ?1 is replaced by the first string and ?2 by
		// the second.
		return DatabaseFunction.generate(exprText, null, new ArrayList<String>(Arrays.asList(param)));
	}

	@Test
	public void switchSectionsAfterTextAndCloseTogetherAreEachReplaced() {
		// Each switch section is replaced in place, whether it follows plain text or directly
		// follows another section.
		assertEquals("SOME_LONGER_FUNCTION_NAME(a, b) + TWO", generate("SOME_LONGER_FUNCTION_NAME(?1, ?2) + #SWITCH[?p][1 || 2][ONE || TWO]#", "a", "b"));
		assertEquals("TWO EVEN", generate("#SWITCH[?p][1 || 2][ONE || TWO]# #SWITCH[?o][0 || 1][EVEN || ODD]#", "a", "b"));
	}

	@Test
	public void repeatSectionsAfterADoubleHashOrAnotherSectionAreExpanded() {
		// A lone ## stays as text. The repeat section #, ?*# adds ", arg" for each argument after
		// the first, and nothing when only one was given.
		assertEquals("a ## , b, c", generate("?1 ## #, ?*#", "a", "b", "c"));
		assertEquals("a ##", generate("?1 ##", "a"));
		assertEquals("a-", generate("?1#, ?*#-#; ?*#", "a"));
		// The ?* inside the quoted first argument is copied as text and not expanded.
		assertEquals("CONCAT('a?*', b)", generate("CONCAT(?1#, ?*#)", "'a?*'", "b"));
	}

	@Test
	public void aModifiedReferenceBeyondTheArgumentsIsRemovedWithItsModifier() {
		// There is no third argument, so ?n3 is dropped along with its preceding ", ", while ?2 is
		// still filled.
		assertEquals("F(a) 'x'", generate("F(?1, ?n3) ?2", "a", "'x'"));
	}
}
