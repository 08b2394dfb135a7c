/*
 * Maps keyword text in any letter case to symbol types 100 to 119 through a name lookup table.
 * toKeywordSymbolType returns 0 for any other text, so "where" gives 103 and "foo" gives 0. The
 * item must not be null, because toUpperCase is called on it.
 */
package xcnf.core.parser;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

enum Keyword {
	SELECT(100),
	FROM(101),
	AS(102),
	WHERE(103),
	ORDER(104),
	BY(105),
	TABLE(106),
	DISTINCT(107),
	NULL(108),
	AND(109),
	OR(110),
	WITH(111),
	JOIN(118),
	INNER(112),
	LEFT(113),
	RIGHT(114),
	OUTER(115),
	CROSS(116),
	NATURAL(117),
	ON(119);
	private final int symbolType;
	private static final Map<String, Keyword> KEYWORDS = Arrays.stream(Keyword.values()).collect(Collectors.toMap(Enum::toString, Function.identity()));
	Keyword(final int symbolType) {
		this.symbolType = symbolType;
	}
	public static int toKeywordSymbolType(String item) {
		Keyword keyword = KEYWORDS.get(item.toUpperCase());
		return keyword == null ? 0 : keyword.symbolType;
	}
}
