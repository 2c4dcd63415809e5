/*
 * Scrambles text with a shift cipher over a randomly shuffled alphabet. Each char found in the
 * alphabet is replaced by the char a fixed distance further on, wrapping round; other chars pass
 * through unchanged. scramble shuffles the alphabet and emits four parts in order: an 11-char
 * header holding the alphabet length, an 11-char header holding a random shift, the shuffled
 * alphabet itself, and the shifted text. unscramble reads these back in that order, so the two
 * must keep the same layout.
 */
package com.drabetec.common.crypto.symmetric;

import com.drabetec.common.util.RandomGUID;

public class IESUtil {
	/** Returns the characters of the source in random order. */
	public static String shuffle(String source) {
		String copyState = new String(source);
		String result = "";
		while (copyState.length() > 0) {
			int charPosition = (Math.abs(RandomGUID.getRandomInt())) % (copyState.length());
			result += copyState.substring(charPosition, charPosition + 1);
			copyState = copyState.substring(0, charPosition) + copyState.substring(charPosition + 1);
		}

		return result;
	}

	private static String padRight(String value, int newLength) {
		String result = new String(value);
		while (result.length() < newLength) {
			result += "0";
		}

		return result;
	}

	private static String padLeft(String value, int newLength) {
		String result = new String(value);
		while (result.length() < newLength) {
			result = "0" + result;
		}

		return result;
	}

	public static char shiftChar(char inputChar, int shift, String shuffledBase) {
		if (shuffledBase.indexOf(inputChar) == -1) {
			// skip char -> not in base
		} else {
			// Adding the length before the modulo keeps negative shifts from decode in range. With
			// base "abc", 'a' shifted by -1 gives (0-1+3)%3 = 2, so 'c'.
			inputChar = shuffledBase.charAt(((shuffledBase.indexOf(inputChar) + shift + shuffledBase.length()) % (shuffledBase.length())));
		}

		return inputChar;
	}

	public static final String base = "0123456789abcdefghijklmnopqrstuvwxyz " + "ABCDEFGHIJKLMNOPQRSTUVWXYZ.,!?-<>|$%&/\\*_=()[]{}:;";

	public static String scramble(String input) {
		return IESUtil.scramble(input, base);
	}

	private static String shiftString(int shift, String input, String shuffledBase) {
		StringBuffer output = new StringBuffer();
		for (int i = 0; i < input.length(); i++) {
			output.append(IESUtil.shiftChar(input.charAt(i), shift, shuffledBase));
		}

		return output.toString();
	}

	public static String encode(int shift, String input, String shuffledBase) {
		return IESUtil.shiftString(shift, input, shuffledBase);
	}

	public static String decode(int shift, String input, String shuffledBase) {
		return IESUtil.shiftString(-1 * shift, input, shuffledBase);
	}

	public static String encodeWithRandomShift(String input, String shuffledBase) {
		int rand = Math.abs(RandomGUID.getRandomInt());
		String workParam = "" + Integer.parseInt(IESUtil.padRight("" + rand, 8).substring(0, 8));
		int posParam = rand % 9;
		// The shift lies between 1 and length-2, so it is never 0 and fits two digits for the
		// 87-char base.
		int encodeShift = (rand % (shuffledBase.length() - 2)) + 1;
		// Header layout: eight digits of rand, with the two-digit value inserted at posParam (0 to
		// 8), then posParam as the last digit. Example: rand 12345 gives "12345000", posParam 6
		// and shift 7, so the header is "12345007006".
		workParam = workParam.substring(0, posParam) + IESUtil.padLeft("" + encodeShift, 2) + workParam.substring(posParam) + posParam;

		return workParam + IESUtil.encode(encodeShift, input, shuffledBase);
	}

	public static String unscramble(String input) {
		String params = input.substring(0, 11);

		// The last header digit locates the two-digit value. In the outer header that value is the
		// alphabet length, which says how many chars after the inner header form the shuffled
		// alphabet.
		int posParam = Integer.parseInt(params.substring(10, 11));
		int decodeShift = Integer.parseInt(params.substring(posParam, posParam + 2));
		String shuffledBase = input.substring(22, 22 + decodeShift);
		String encodeStr = input.substring(22 + decodeShift, input.length());
		// Rejoins the inner header with the shifted text so that decodeWithRandomShift sees the
		// layout encodeWithRandomShift produced.
		String encodedSegment = input.substring(11, 22) + encodeStr;

		return IESUtil.decodeWithRandomShift(encodedSegment, shuffledBase);
	}

	public static String decodeWithRandomShift(String input, String shuffledBase) {
		String params = input.substring(0, 11);
		String encodeStr = input.substring(params.length(), input.length());
		int posParam = Integer.parseInt(params.substring(10, 11));
		int decodeShift = Integer.parseInt(params.substring(posParam, posParam + 2));
		return IESUtil.decode(decodeShift, encodeStr, shuffledBase);
	}

	public static String scramble(String input, String alphabet) {
		String shuffledBase = IESUtil.shuffle(alphabet);
		int rand = Math.abs(RandomGUID.getRandomInt());
		String workParam = "" + Integer.parseInt(IESUtil.padRight("" + rand, 8).substring(0, 8));
		int posParam = rand % 9;
		// The alphabet length goes into the two-digit slot, so an alphabet longer than 99 chars
		// would break the fixed 11-char header.
		int encodeShift = shuffledBase.length();
		workParam = workParam.substring(0, posParam) + IESUtil.padLeft("" + encodeShift, 2) + workParam.substring(posParam) + posParam;

		String segment = IESUtil.encodeWithRandomShift(input, shuffledBase);
		return workParam + segment.substring(0, 11) + shuffledBase + segment.substring(11);
	}
}
