package atg.remote.promotion.expreditor;

import atg.servlet.ServletUtil;
import atg.ui.expreditor.dynamo.NonDateLiteralExpression;

import java.text.NumberFormat;

/**
 * NonDateLiteralExpression with support for localization.  When the entered text parses to a number
 * whose formatting in the user's locale differs from the text, the text as entered is kept as the value.
 */
public class NonDateLiteralLocalizedExpression extends
		NonDateLiteralExpression {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/NonDateLiteralLocalizedExpression.java#4 $$Change: 1179550 $";

	@Override
	public void setValueAsText(String pText) {
		
		super.setValueAsText(pText);
		
		Object newVal = getValue();
		
		// If the parsed number formats as "1.5" but the user typed "1.50", the stored value
		// becomes the String "1.50" and is no longer a Number.
		if (null != newVal && newVal instanceof Number) {
			NumberFormat nf = NumberFormat.getInstance(ServletUtil.getUserLocale());
			String formattedValue = nf.format((Number) newVal);
			if (!formattedValue.equals(pText)) {
				mValue = pText;
			}
		}
	
	}
}
