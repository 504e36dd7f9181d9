package de.peldalor.fluxcards.language;

import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;

import java.text.Bidi;

/**
 * The engine draws text left to right only, glyph by glyph.
 */
public class TextDirection {

	/**
	 * Gives the text as it must be drawn left to right: Arabic letters in their joined forms and
	 * right-to-left runs in visual order, line by line. Other text comes back unchanged.
	 */
	public static String arabic(String text) {
		if (!Bidi.requiresBidi(text.toCharArray(), 0, text.length())) {
			return text;
		}
		StringBuilder visual = new StringBuilder();
		String[] lines = text.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				visual.append('\n');
			}
			visual.append(visualLine(shape(lines[i])));
		}
		return visual.toString();
	}

	private static String shape(String line) {
		try {
			return new ArabicShaping(ArabicShaping.LETTERS_SHAPE).shape(line);
		} catch (ArabicShapingException e) {
			return line;
		}
	}

	private static String visualLine(String line) {
		Bidi bidi = new Bidi(line, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		int runCount = bidi.getRunCount();
		byte[] levels = new byte[runCount];
		Integer[] runs = new Integer[runCount];
		for (int i = 0; i < runCount; i++) {
			levels[i] = (byte) bidi.getRunLevel(i);
			runs[i] = i;
		}
		Bidi.reorderVisually(levels, 0, runs, 0, runCount);
		StringBuilder visual = new StringBuilder();
		for (Integer run : runs) {
			StringBuilder part = new StringBuilder(line.substring(bidi.getRunStart(run), bidi.getRunLimit(run)));
			visual.append(bidi.getRunLevel(run) % 2 == 1 ? part.reverse() : part);
		}
		return visual.toString();
	}
}
