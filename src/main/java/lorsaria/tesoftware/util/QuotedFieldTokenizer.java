/*
 * Splits a string at commas outside double quotes, giving one field per nextToken call with the
 * quotes kept in the text, and null once the string is used up.
 */
package lorsaria.tesoftware.util;

public class QuotedFieldTokenizer {

	String str;
	int stri;

	public QuotedFieldTokenizer(String str) {
		this.str = str;
		stri = 0;
	}

	public String nextToken() {
		if (stri >= str.length()) {
			return null;
		}
		boolean quoted = false;
		for (int i = stri; i < str.length(); i++) {
			char c = str.charAt(i);
			if (!quoted && ',' == c) {
				String rv = str.substring(stri, i);
				stri = i + 1;
				return rv;
			}
			if ('"' == c) {
				quoted = !quoted;
			}
		}

		String rv = str.substring(stri);
		stri = str.length();
		return rv;
	}

	public int countTokens() {
		if (stri >= str.length()) {
			return 0;
		}
		int tn = 0;
		boolean quoted = false;
		for (int i = stri; i < str.length(); i++) {
			char c = str.charAt(i);
			if (!quoted && ',' == c && i + 1 < str.length()) {
				tn++;
			}
			if ('"' == c) {
				quoted = !quoted;
			}
		}
		// Counts the fields left from the current position, as nextToken returns them: each comma
		// outside quotes with text after it, plus one.
		return tn + 1;
	}
}
