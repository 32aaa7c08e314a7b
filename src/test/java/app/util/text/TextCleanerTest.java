/*
 * Pins the plain text cleanText gives for quoted and unquoted JSON input, markup, entities and
 * white space.
 */
package app.util.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextCleanerTest {
	@Test
	public void jsonEscapesAndMarkupBecomeTheTextShown() {
		assertEquals("أحمد علي", TextCleaner.cleanText("\"\\u003Cspan class=\\\"user\\\">أحمد علي\\u003C/span>\""));
		// As the callers pass it: the JSON quotes already removed, escaped quotes and all.
		assertEquals("أحمد علي", TextCleaner.cleanText("\\u003Cspan class=\\user\\>أحمد علي\\u003C/span>"));
		// \n and \t become spaces and <br> becomes a space, and the runs collapse to single spaces
		// around the dash.
		assertEquals("الرياض - حي النور", TextCleaner.cleanText("\\u003Cb>الرياض\\u003C/b>\\u003Cbr>\\n-\\t\\u003Ci>حي\\u003C/i> النور"));
	}

	@Test
	public void entitiesAndWhiteSpaceAreReadAsAPersonSeesThem() {
		assertEquals("مدرسة النور & الثانوية م <1>", TextCleaner.cleanText("  مدرسة&nbsp;&nbsp;النور &amp; الثانوية &#1605; &lt;1&#x3E;  "));
		// Entities decode in one pass, so this stays &nbsp;.
		assertEquals("&nbsp;", TextCleaner.cleanText("&amp;nbsp;"));
		assertEquals("null", TextCleaner.cleanText("null"));
	}
}
