package com.galnemex.javascriptprocessor.product;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Checks of input received from API callers, made before the input is used.
 */
public class VerifyBasicInput {

	private static final Pattern FILE_OR_DIRECTORY_NAME = Pattern.compile("[A-Za-z0-9._+\\-]{1,255}");
	private static final Pattern JAVASCRIPT_IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");
	private static final Set<String> JAVASCRIPT_RESERVED_WORDS = new HashSet<String>(Arrays.asList(
			"await", "break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete", "do",
			"else", "enum", "export", "extends", "false", "finally", "for", "function", "if", "implements", "import",
			"in", "instanceof", "interface", "let", "new", "null", "package", "private", "protected", "public",
			"return", "static", "super", "switch", "this", "throw", "true", "try", "typeof", "var", "void", "while",
			"with", "yield"));
	private static final Pattern IPV4_ADDRESS = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	private static final Pattern IPV6_GROUP = Pattern.compile("[0-9A-Fa-f]{1,4}");

	private VerifyBasicInput() {
		// Static helper methods only
	}

	/**
	 * A name that can be joined to a directory path without leaving it: letters, digits and . _ + - only,
	 * and not "." or "..".
	 */
	public static boolean verifyFileOrDirectoryName(String name) {
		return (name != null) && FILE_OR_DIRECTORY_NAME.matcher(name).matches() && !name.equals(".") && !name.equals("..");
	}

	/**
	 * A JavaScript identifier that is not a reserved word.
	 */
	public static boolean verifyJavaScriptVariableName(String name) {
		return (name != null) && JAVASCRIPT_IDENTIFIER.matcher(name).matches() && !JAVASCRIPT_RESERVED_WORDS.contains(name);
	}

	/**
	 * An IPv4 or IPv6 address literal. Decided from the text alone, without any DNS lookup.
	 */
	public static boolean verifyIPAddress(String address) {
		if (address == null) {
			return false;
		}
		if (IPV4_ADDRESS.matcher(address).matches()) {
			return true;
		}
		// IPv6: at most one "::", groups of 1 to 4 hex digits, the last may be an IPv4 address
		String[] halves = address.split("::", -1);
		if (!address.contains(":") || halves.length > 2) {
			return false;
		}
		int groups = 0;
		for (int h = 0; h < halves.length; h++) {
			if (halves[h].isEmpty()) {
				continue;
			}
			String[] halfGroups = halves[h].split(":", -1);
			for (int g = 0; g < halfGroups.length; g++) {
				boolean lastGroup = (h == halves.length - 1) && (g == halfGroups.length - 1);
				if (lastGroup && IPV4_ADDRESS.matcher(halfGroups[g]).matches()) {
					groups += 2;
				}
				else if (IPV6_GROUP.matcher(halfGroups[g]).matches()) {
					groups++;
				}
				else {
					return false;
				}
			}
		}
		return (halves.length == 2) ? (groups < 8) : (groups == 8);
	}
}
