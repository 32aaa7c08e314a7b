package app.util.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the text that evaluateJavascript returns for an element (a JSON string, with markup and
 * HTML entities in it) into the plain text a person reads on the page.
 */
public class TextCleaner {
	private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

	public static String cleanText(String text) {
		String s = text.trim();
		if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
			s = s.substring(1, s.length() - 1);
		}
		StringBuffer out = new StringBuffer();
		Matcher m = ESCAPE.matcher(s);
		while (m.find()) {
			String e = m.group(1);
			// Four hex digits give that code unit, so u003C gives '<'; n, r and t give a space;
			// any other escaped character stands for itself.
			char c = e.length() > 1 ? (char) Integer.parseInt(e.substring(1), 16)
					: e.equals("n") || e.equals("r") || e.equals("t") ? ' ' : e.charAt(0);
			m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(c)));
		}
		m.appendTail(out);
		s = out.toString().replaceAll("(?i)<(br|/?(p|div|tr|td|li))\\b[^>]*>", " ").replaceAll("<[^>]*>", "");
		out = new StringBuffer();
		m = ENTITY.matcher(s);
		while (m.find()) {
			String e = m.group(1);
			// Unknown names such as &copy; stay as they are, and there is one pass only, so
			// &amp;nbsp; yields &nbsp;.
			String r = e.startsWith("#x") || e.startsWith("#X") ? new String(Character.toChars(Integer.parseInt(e.substring(2), 16)))
					: e.startsWith("#") ? new String(Character.toChars(Integer.parseInt(e.substring(1))))
					: e.equals("nbsp") ? " " : e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">"
					: e.equals("quot") ? "\"" : e.equals("apos") ? "'" : m.group();
			m.appendReplacement(out, Matcher.quoteReplacement(r));
		}
		m.appendTail(out);
		return out.toString().replaceAll("[\\s\\u00A0]+", " ").trim();
	}
}
