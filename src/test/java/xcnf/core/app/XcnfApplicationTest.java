package xcnf.core.app;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import yaxub.build.Builder;

class XcnfApplicationTest {

	/** Each menu entry of the application properties names a public job of the model. */
	@Test
	void menuEntriesCallJobsOfTheModel() throws Exception {
		Builder builder = new Builder("/xcnf.properties");
		// menu.items is a comma-separated list, and each name is trimmed before its entry is read.
		for (String item : builder.getProperty("menu.items").split(",")) {
			String[] entry = builder.getProperty("menu." + item.trim()).split("\\|", -1);
			// The entry is parsed as MenuJobsTest.menu parses it. getMethod finds only public
			// methods, so a non-public job fails here.
			Class<?>[] types = new Class<?>[entry.length - 2];
			Arrays.fill(types, String.class);
			assertDoesNotThrow(() -> XcnfApplication.class.getMethod(entry[1], types), item);
		}
	}

}
