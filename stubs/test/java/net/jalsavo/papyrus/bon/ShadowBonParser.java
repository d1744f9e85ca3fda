// Stands in for the native library "sbml" (its BON parser), which is not in the repository.
package net.jalsavo.papyrus.bon;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * BON: maps { key: value, }, arrays [ a, b, ], strings quoted ("..." or '...') or bare; commas
 * between entries are optional and may trail. Every scalar is a String. Text that does not parse
 * gives null.
 */
@DoNotInstrument
@Implements(BonParser.class)
public class ShadowBonParser {

	@Implementation
	protected static BonValue nativeParseValue(String string) {
		if (string == null) return null;
		Reader r = new Reader(string);
		try {
			BonValue value = r.value();
			r.skipSpace();
			return r.pos == string.length() ? value : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static class Reader {
		final String s;
		int pos = 0;

		Reader(String s) {
			this.s = s;
		}

		void skipSpace() {
			while (pos < s.length()) {
				char c = s.charAt(pos);
				if (!Character.isWhitespace(c)) break;
				pos++;
			}
		}

		char peek() {
			skipSpace();
			if (pos >= s.length()) throw new IllegalArgumentException("end of text");
			return s.charAt(pos);
		}

		BonValue value() {
			char c = peek();
			if (c == '{') {
				pos++;
				BonMap map = new BonMap();
				while (peek() != '}') {
					String key = (peek() == '"' || peek() == '\'') ? quoted() : bare(":,{}[]\"'\n\r", true);
					if (peek() != ':') throw new IllegalArgumentException("':' expected");
					pos++;
					map.put(key, value());
					if (peek() == ',') pos++;
				}
				pos++;
				return new BonValue(map);
			} else if (c == '[') {
				pos++;
				BonArray array = new BonArray();
				while (peek() != ']') {
					array.add(value());
					if (peek() == ',') pos++;
				}
				pos++;
				return new BonValue(array);
			} else if (c == '"' || c == '\'') {
				return new BonValue(quoted());
			}
			return new BonValue(bare(",{}[]\n\r", false));
		}

		String bare(String stops, boolean key) {
			int start = pos;
			while (pos < s.length() && stops.indexOf(s.charAt(pos)) < 0) pos++;
			String text = s.substring(start, pos).trim();
			if (text.length() == 0 || (key && text.indexOf(' ') >= 0)) {
				throw new IllegalArgumentException("bad token at " + start);
			}
			return text;
		}

		String quoted() {
			char quote = s.charAt(pos++);
			StringBuilder b = new StringBuilder();
			while (true) {
				if (pos >= s.length()) throw new IllegalArgumentException("open string");
				char c = s.charAt(pos++);
				if (c == quote) return b.toString();
				if (c == '\\') {
					if (pos >= s.length()) throw new IllegalArgumentException("open escape");
					char e = s.charAt(pos++);
					switch (e) {
					case 'n': b.append('\n'); break;
					case 't': b.append('\t'); break;
					case 'r': b.append('\r'); break;
					case 'u':
						if (pos + 4 > s.length()) throw new IllegalArgumentException("bad escape");
						b.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
						pos += 4;
						break;
					default: b.append(e);
					}
				} else {
					b.append(c);
				}
			}
		}
	}
}
