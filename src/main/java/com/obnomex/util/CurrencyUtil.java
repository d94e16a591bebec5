package com.obnomex.util;

import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses display prices of the store such as "4,99 €", "$4.99" or "CHF 5.00".
 */
public final class CurrencyUtil {

	public static final String UNKNOWN_CODE = "---";

	private static final Pattern NUMBER = Pattern.compile("\\d[\\d.,\\s\\u00a0\\u202f']*");

	private CurrencyUtil() {
	}

	public static class Price {
		public double value;
		/** the symbol as shown in the price, e.g. "€" */
		public String currencySign;
		/** the ISO 4217 code, or "---" when the symbol is not known */
		public String currencyCode;
	}

	/**
	 * @return the price, or null when displayPrice holds no number
	 */
	public static Price parsePriceWithSymbol(String displayPrice) {
		if (displayPrice == null) return null;
		Matcher m = NUMBER.matcher(displayPrice);
		if (!m.find()) return null;
		String number = m.group().trim();
		Double value = parseNumber(number);
		if (value == null) return null;

		String sign = (displayPrice.substring(0, m.start()) + displayPrice.substring(m.end())).trim();
		Price p = new Price();
		p.value = value;
		p.currencySign = sign;
		p.currencyCode = codeForSymbol(sign);
		return p;
	}

	/**
	 * Reads "1.234,56", "1,234.56", "4,99" and "4.99": the last separator followed by one or two
	 * digits is the decimal separator.
	 */
	private static Double parseNumber(String s) {
		String digits = s.replaceAll("[\\s\\u00a0\\u202f']", "");
		int lastDot = digits.lastIndexOf('.');
		int lastComma = digits.lastIndexOf(',');
		int sep = Math.max(lastDot, lastComma);
		String intPart = digits;
		String fracPart = "";
		if (sep >= 0 && digits.length() - sep - 1 <= 2 && digits.length() - sep - 1 > 0) {
			intPart = digits.substring(0, sep);
			fracPart = digits.substring(sep + 1);
		}
		intPart = intPart.replaceAll("[.,]", "");
		if (intPart.length() == 0) intPart = "0";
		try {
			return Double.parseDouble(intPart + (fracPart.length() > 0 ? "." + fracPart : ""));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String codeForSymbol(String sign) {
		if (sign == null || sign.length() == 0) return UNKNOWN_CODE;
		switch (sign) {
			case "€":
				return "EUR";
			case "$":
			case "US$":
				return "USD";
			case "£":
				return "GBP";
			case "¥":
				return "JPY";
			case "Fr.":
			case "CHF":
				return "CHF";
		}
		String upper = sign.toUpperCase(Locale.US);
		if (upper.length() == 3) {
			try {
				return Currency.getInstance(upper).getCurrencyCode();
			} catch (IllegalArgumentException ignored) {
			}
		}
		for (Currency c : Currency.getAvailableCurrencies()) {
			if (sign.equals(c.getSymbol(Locale.GERMANY)) || sign.equals(c.getSymbol(Locale.US))) return c.getCurrencyCode();
		}
		return UNKNOWN_CODE;
	}
}
