package atg.remote.promotion.template.translators;

import atg.core.i18n.LocaleTools;
import atg.core.util.NumberUtils;
import atg.nucleus.GenericService;
import atg.servlet.ServletUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;

/**
 * Base for translators that move numbers between strings formatted for the request user's locale
 * and locale-independent values.
 */
public abstract class BaseTranslator extends GenericService {
	/** Class version string. */
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/translators/BaseTranslator.java#2 $$Change: 1180345 $";

	/**
	 * The maximum number of digits allowed for the fraction.
	 * 
	 * Default value = Integer.MAX_VALUE.
	 */
	protected int mMaximumFractionDigits = Integer.MAX_VALUE;

	/**
	 * @return maximum number of digits to be used for the fraction portion.
	 */
	public int getMaximumFractionDigits() {
		return mMaximumFractionDigits;
	}

	/**
	 * Set the maximum number of digits to be used for the fraction portion.
	 * 
	 * @param pMaximumFractionDigits
	 *            Maximum number of digits.
	 * @beaninfo bound: true description: The default maximum number of digits
	 *           to be used for the fraction portion.
	 */
	public void setMaximumFractionDigits(int pMaximumFractionDigits) {
		// DecimalFormat uses at most 340 fraction digits when formatting doubles, so the default
		// of Integer.MAX_VALUE behaves as 340 there.
		mMaximumFractionDigits = pMaximumFractionDigits;
	}

	/**
	 * Flag indicating whether or not we should use maximum fraction digits for
	 * decimal formatting. Default is false.
	 */
	protected boolean mUseMaximumFractionDigits = false;

	/**
	 * Returns the flag indicating whether we should user maximum fraction
	 * digits for number formatting.
	 * 
	 * @return flag.
	 */
	public boolean isUseMaximumFractionDigits() {
		return mUseMaximumFractionDigits;
	}

	/**
	 * Sets the flag indicating whether we should user maximum fraction digits
	 * for number formatting.
	 * 
	 * @param pUseMaximumFractionDigits
	 *            flag.
	 * @beaninfo bound: true description: Should the maximum number of fraction
	 *           digits be used for decimal formatting?
	 */
	public void setUseMaximumFractionDigits(boolean pUseMaximumFractionDigits) {
		mUseMaximumFractionDigits = pUseMaximumFractionDigits;
	}

	/**
	 * A String containing the formatting pattern to be used by the default
	 * DecimalFormat (for non-localized request formatting). This is used in
	 * case pDecimalFormatString parameter is empty for
	 * localizeStringNumber.
	 * 
	 * Default value = ###,###,###,###.00.
	 */
	protected String mDecimalFormatString = "###,###,###,###.00";

	/**
	 * @return default string for decimal formatting.
	 */
	public String getDecimalFormatString() {
		return mDecimalFormatString;
	}

	/**
	 * Set default String containing the formatting pattern to be used by the
	 * default DecimalFormat (for non-localized request formatting). This is
	 * used in case pDecimalFormatString parameter is empty for
	 * localizeStringNumber.
	 * 
	 * @param pDecimalFormatString
	 *            Default string for decimal formatting.
	 * @beaninfo description: The default string for decimal formatting.
	 */
	public void setDecimalFormatString(String pDecimalFormatString) {
		mDecimalFormatString = pDecimalFormatString;
	}

	/**
	 * Localizes the input String (undoes algorithmic numeric rounding).
	 * 
	 * Important: Method does not remove spaces from the number string, so it
	 * should be done by the caller.
	 * 
	 * @param pValueToLocalize
	 *            Value to localize.
	 * @return Localized String.
	 */
	public String localizeStringNumber(String pValueToLocalize) {
		// Uses the configured flag and the configured default pattern.
		return localizeStringNumber(pValueToLocalize,
				isUseMaximumFractionDigits(), getDecimalFormatString());
	}

	/**
	 * Localizes the input String (undoes algorithmic numeric rounding).
	 * 
	 * Important: Method does not remove spaces from the number string, so it
	 * should be done by the caller.
	 * 
	 * @param pValueToLocalize
	 *            Value to localize.
	 * @param pUseMaximumFractionDigits
	 *            Use maximum fraction digits for the localization.
	 * @param pDecimalFormatString
	 *            Decimal format string (optional)
	 * @return Localized String.
	 */
	public String localizeStringNumber(String pValueToLocalize,
			Boolean pUseMaximumFractionDigits, String pDecimalFormatString) {
		String decimalFormatString;
		// pDecimalFormatString must be non-null because isEmpty is called on it directly. An empty
		// string falls back to the configured default pattern.
		if (pDecimalFormatString.isEmpty()) {
			decimalFormatString = getDecimalFormatString();
		} else {
			decimalFormatString = pDecimalFormatString;
		}

		// The symbols come from the current request's user locale. With the same pattern, grouping
		// and decimal separators are "," and "." for US English but "." and "," for German.
		DecimalFormat df = new DecimalFormat(decimalFormatString,
				new DecimalFormatSymbols(ServletUtil.getUserLocale()));

		return LocaleTools.getInstance().localizeNumberString(pValueToLocalize,
				pDecimalFormatString, null, df, pUseMaximumFractionDigits);
	}

	/**
	 * Parses the String into a Number.
	 * 
	 * @param pValueToConvert
	 *            number to be parsed.
	 * @return Number.
	 */
	public Number parseNumber(String pValueToConvert) {
		return parseNumber(pValueToConvert, isUseMaximumFractionDigits(),
				getDecimalFormatString());
	}

	/**
	 * Parses locale based String into a Number.
	 * 
	 * @param pValueToConvert
	 *            number to be parsed.
	 * @param pUseMaximumFractionDigits
	 *            Use maximum fraction digits for the localization.
	 * @param pDecimalFormatString
	 *            Decimal format string (optional)
	 * @return Number.
	 */
	public Number parseNumber(String pValueToConvert,
			Boolean pUseMaximumFractionDigits, String pDecimalFormatString) {
		String decimalFormatString;
		// pDecimalFormatString must be non-null here too. An empty string selects the configured
		// default pattern.
		if (pDecimalFormatString.isEmpty()) {
			decimalFormatString = getDecimalFormatString();
		} else {
			decimalFormatString = pDecimalFormatString;
		}

		DecimalFormat df = new DecimalFormat(decimalFormatString,
				new DecimalFormatSymbols(ServletUtil.getUserLocale()));
		if (pUseMaximumFractionDigits) {
			df.setMaximumFractionDigits(getMaximumFractionDigits());
		} else {
			df.setMaximumFractionDigits(getMaximumFractionDigits());
		}
		// Parsing starts at index 0. DecimalFormat.parse stops at the first character it cannot
		// use, so "12,5abc" under German symbols gives 12.5. It returns null when nothing at the
		// start can be parsed.
		ParsePosition pp = new ParsePosition(0);

		// need to remove spaces as comparison to the localized number
		// suffers otherwise. In order to leave spaces as part of the decimal
		// format those need to be quoted.
		Number number = df.parse(NumberUtils.removeSpaces(pValueToConvert), pp);

		// The result is a Long when the parsed value is integral and fits, otherwise a Double. It
		// is null when no leading number was found.
		return number;
	}
}
