/*
 * Static helpers that quote SQL identifiers and string literals by doubling the quote character,
 * and that escape LIKE patterns; all of them rely on prefix, which inserts an escape character
 * before each occurrence of one character.
 */
package com.sap.cds.impl.sql;

public class SQLHelper {
	private static final char DQ = '"'; /* double quote */
	private static final char SQ = '\''; /* single quote */

	private SQLHelper() {
	}

	public static String delimited(String undelimited) {
		return DQ + prefix(undelimited, DQ, DQ) + DQ;
	}

	public static String literal(String text) {
		// A null text becomes the unquoted keyword NULL; O'Neil becomes 'O''Neil'.
		return (text == null) ? "NULL" : SQ + prefix(text, SQ, SQ) + SQ;
	}

	public static String literal(char c) {
		return SQ + prefix(String.valueOf(c), SQ, SQ) + SQ;
	}
	
	/**
	 * Puts escapeChar before every escapeChar, '_' and '%'. With '\' as escapeChar, 10%_x becomes
	 * 10\%\_x and a\b becomes a\\b.
	 */
	public static String escapeLikePattern(char escapeChar, String text) {
		// The escape character is doubled first, so the escape characters added later for '_' and
		// '%' are not doubled again.
		text = prefix(text, escapeChar, escapeChar);
		text = prefix(text, escapeChar, '_');
		text = prefix(text, escapeChar, '%');
		return text;
	}
	
	/**
	 * Returns the input itself when the character never occurs, and only copies from the first
	 * match onward.
	 */
	private static String prefix(String text, char escapeChar, char toBeEscaped) {
		for(int i = 0; i < text.length(); i++) {
			if(text.charAt(i) == toBeEscaped) {
				return prefixFrom(text, i, escapeChar, text.length(), toBeEscaped);
			}
		}
		return text;
	}
	
	private static String prefixFrom(String text, int from, char escapeChar, int length, char toBeEscaped) {
		// Twice the length is always enough, since each input character yields at most two output
		// characters.
		char[] buffer = new char[length * 2];
		text.getChars(0, from, buffer, 0);
		int j = from;
		for(int i = from; i < length; i++) {
			char c = text.charAt(i);
			if(c == toBeEscaped) {
				buffer[j++] = escapeChar;
			}
			buffer[j++] = c;
		}
		return String.copyValueOf(buffer, 0, j);
	}
}
