package atg.remote.promotion.template.service;

import atg.commerce.pricing.CalculatorInfo;
import atg.commerce.pricing.PricingEngineService;
import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceMap;
import atg.repository.MutableRepository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryUtils;
import atg.repository.editingtemplate.TemplateException;
import atg.servlet.ServletUtil;

import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;

//-----------------------------------
/**
 * A service that provides frequently used methods for the Promotion Template Service.
 */
public class PromotionTemplateTools extends GenericService {
	public static final String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/service/PromotionTemplateTools.java#4 $$Change: 1179550 $";

	/** Property name promotion type identifier. */
	public static final String PROMOTION_TYPE_IDENTIFIER 	= "itemType";
	/** Property name for bulk calculator. */
	public static final String BULK_CALCULATOR_TYPE = "bulk";
	/** Property name for standard calculator. */
	public static final String STANDARD_CALCULATOR_TYPE = "standard";
	/** Property name for group calculator. */
	public static final String GROUP_CALCULATOR_TYPE = "group";

	/** Property name promotion type identifier. */
        public static final String PROMOTION_TYPE_ATTRIBUTE = PROMOTION_TYPE_IDENTIFIER;
        /** Property name discount type identifier. */
        public static final String DISCOUNT_TYPE_ATTRIBUTE = "discountType";
        /** Property name calculator type identifier. */
        public static final String CALCULATOR_TYPE_ATTRIBUTE = "calculatorType";

	/** Property name for the pricing engine map. */
	private ServiceMap mPricingEngineMap = null;
	/** Property name for the product catalog. */
	private MutableRepository mProductCatalog;

    /** MY_RESOURCE_NAME */
    static final String MY_RESOURCE_NAME = "atg.remote.promotion.template.Resources";

    //---------------------------------------
    /**
     * Map of promotion types (coupon, flat discount, gift link, etc)
     * to the corresponding PricingEngineService implementations for that type
     * (PricingDiscountManager, PricingCouponManager, PricingGiftLinkManager, etc).
     */
	public ServiceMap getPricingEngineMap() { return mPricingEngineMap; }
	public void setPricingEngineMap(ServiceMap pPricingEngineMap) { mPricingEngineMap = pPricingEngineMap; }

    //---------------------------------------
	/**
	 * Gets the repository for products.
	 */
	public MutableRepository getProductCatalog() {
		return mProductCatalog;
	}

	/**
	 * Sets the repository for products.
	 */
	public void setProductCatalog(MutableRepository mProductCatalog) {
		this.mProductCatalog = mProductCatalog;
	}

	//---------------------------------------
	/**
	 * Gets a CalculatorInfo object that matches all the passed-in parameters. Note: Loops through the list -
	 * could change in the future to do better, however, if there is only one CalculatorInfo for each request
	 * by pPromotionType and pCalculatorType then this could cause problems in finding the one we need.
	 *
	 * @param pPromotionType - the itemType for the promotion (example: couponDisc)
	 * @param pDiscountType - the discountType within an itemType (example: flat)
	 * @param pCalculatorType - the calculatorType to be used. (Example: standard, or bulk)
	 *
	 * @return a CalculatorInfo object describing information for the specified pPromotionType.
	 *
	 * @throws TemplateException description of error
	 */
	public CalculatorInfo getCalculatorInfo(String pPromotionType, String pDiscountType, String pCalculatorType)
		throws TemplateException
	{
	    // Check input data.
	    if (isLoggingDebug()) {
	        StringBuffer sb = new StringBuffer("Entered getCalculatorInfo(): ");
	        sb.append("[pPromotionType=").append(pPromotionType).append("]");
	        sb.append("[pDiscountType=").append(pDiscountType).append("]");
	        sb.append("[pCalculatorType=").append(pCalculatorType).append("]");
	        logDebug(sb.toString());
	    }
	    // All three parameters are required. Any null is logged and raised as TemplateException
	    // before any lookup.
	    if ((pPromotionType == null) || (pDiscountType == null) || (pCalculatorType == null)) {
	        StringBuffer sb = new StringBuffer("Null value in parameter list - ");
            sb.append("[pPromotionType=").append(pPromotionType).append("]");
            sb.append("[pDiscountType=").append(pDiscountType).append("]");
            sb.append("[pCalculatorType=").append(pCalculatorType).append("]");
            logError(sb.toString());
            throw new TemplateException(sb.toString());
        }

	    // Get PricingEngineService for pPromotionType (ex: couponDisc).
	    CalculatorInfo[] calcInfos = getCalculatorInfos(pPromotionType);
	    // getCalculatorInfos() only logs a null or empty result, so this check is what turns that
	    // result into an exception here.
	    if ((calcInfos == null) || (calcInfos.length == 0)) {
	        StringBuffer sb = new StringBuffer("calcInfos is null or empty.");
	        sb.append(" Unable to proceed further.");
	        logError(sb.toString());
	        throw new TemplateException(sb.toString());
	    }

	    // Get CalculatorInfo for pCalculatorType (ex: bulk).
	    CalculatorInfo calc = null;
	    // The first CalculatorInfo whose calculator type matches wins, and later entries with the
	    // same type are never examined.
	    for (int i=0; i < calcInfos.length; i++) {
	    	CalculatorInfo nextCalc = calcInfos[i];
	        // Calculator type matched.
	        if (nextCalc.getCalculatorType().equals(pCalculatorType)) {
	        	calc = nextCalc;
	        	break; // first match only
	        }
	    }
	    if (calc == null) {
	        StringBuffer sb = new StringBuffer("No CalculatorInfo for bulk calculatorType == ");
	        sb.append(pCalculatorType);
	        logError(sb.toString());
	        throw new TemplateException(sb.toString());
	    }

	    // Verify that pDiscountType is supported for this calculator.
	    boolean isDiscountTypeSupported = false;
	    // The discount type is checked only against that first match. If it is absent there, this
	    // throws even when a later calculator of the same type lists it.
	    String[] supportedDiscountTypes = calc.getDiscountTypes();
	    for (int i=0; i < supportedDiscountTypes.length; i++) {
	        if (pDiscountType.equals(supportedDiscountTypes[i])) {
	            isDiscountTypeSupported = true;
	            break;
	        }
	    }
	    if (!isDiscountTypeSupported) {
            StringBuffer sb = new StringBuffer("No CalculatorInfo for discountType=");
            sb.append(pDiscountType);
            logError(sb.toString());
            throw new TemplateException(sb.toString());
	    }

	    if (isLoggingDebug()) {
            StringBuffer sb = new StringBuffer("Leaving getCalculatorInfo(): ");
            sb.append(" calc == ").append(calc);
            logDebug(sb.toString());
	    }

	    return calc;
	}

	//---------------------------------------
    /**
     * Gets a CalculatorInfo object that matches all the passed-in parameters. Note: Loops through the list -
     * could change in the future to do better, however, if there is only one CalculatorInfo for each request
     * by pPromotionType and pCalculatorType then this could cause problems in finding the one we need.
     *
     * @param pPromotionType - the itemType for the promotion (example: couponDisc)
     * @param pCalculatorType - the calculatorType to be used. (Example: standard, group, bulk)
     * 
     * @return a CalculatorInfo object describing information for the specified pPromotionType.
     *
     * @throws TemplateException description of error
     */
	public CalculatorInfo getCalculatorInfo(String pPromotionType, String pCalculatorType)
        throws TemplateException
    {
	    // Check input data.
	    if (isLoggingDebug()) {
	        StringBuffer sb = new StringBuffer("Entered getCalculatorInfo(): ");
	        sb.append("[pPromotionType=").append(pPromotionType).append("]");
	        sb.append("[pCalculatorType=").append(pCalculatorType).append("]");
	        logDebug(sb.toString());
	    }
	    if ((pPromotionType == null) || (pCalculatorType == null)) {
	        StringBuffer sb = new StringBuffer("Null value in parameter list - ");
	        sb.append("[pPromotionType=").append(pPromotionType).append("]");
	        sb.append("[pCalculatorType=").append(pCalculatorType).append("]");
	        logError(sb.toString());
	        throw new TemplateException(sb.toString());
	    }

	    // Get PricingEngineService for pPromotionType (ex: couponDisc).
	    CalculatorInfo[] calcInfos = getCalculatorInfos(pPromotionType);
	    // An empty or null list still throws here, but a missing calculator type below does not.
	    if ((calcInfos == null) || (calcInfos.length == 0)) {
	        StringBuffer sb = new StringBuffer("calcInfos is null or empty.");
	        sb.append(" Unable to proceed further.");
	        logError(sb.toString());
	        throw new TemplateException(sb.toString());
	    }

	    // Get CalculatorInfo for pCalculatorType (ex: standard).
	    CalculatorInfo calculatorInfo = null;
	    for (int i=0; i < calcInfos.length; i++) {
	        CalculatorInfo nextCalc = calcInfos[i];
	        // Calculator type matched.
	        if (nextCalc.getCalculatorType().equals(pCalculatorType)) {
	            calculatorInfo = nextCalc;
	            break; // allow only one match
	        }
	    }
	    // Unlike the three-argument overload, no match only logs a warning and returns null, so
	    // callers must check for null.
	    if (calculatorInfo == null) {
            StringBuffer sb = new StringBuffer("No CalculatorInfo for ");
            sb.append("[pPromotionType == ").append(pPromotionType).append("]");
            sb.append("[pCalculatorType == ").append(pCalculatorType).append("]");
            logWarning(sb.toString());
	    }

	    if (isLoggingDebug()) {
	        StringBuffer sb = new StringBuffer("Leaving getCalculatorInfo(): ");
	        sb.append(" calculatorInfo == ").append(calculatorInfo);
	        logDebug(sb.toString());
	    }

	    return calculatorInfo;
	}

	//---------------------------------------
    /**
     * Get all calculator information for promotion type.
     * @param pPromotionType
     * @return all calculator information available for promotion type.
     * @throws TemplateException description of error
     */
    public CalculatorInfo[] getCalculatorInfos(String pPromotionType)
        throws TemplateException
    {
        if (isLoggingDebug()) {
            StringBuffer sb = new StringBuffer("Entered getCalculatorInfos(): ");
            sb.append("[pPromotionType=").append(pPromotionType).append("]");
            logDebug(sb.toString());
        }

        // Check input data.
        if (pPromotionType == null) {
            StringBuffer sb = new StringBuffer("pPromotionType is null");
            logError(sb.toString());
            throw new TemplateException(sb.toString());
        }

        // Get PricingEngineService for pPromotionType (ex: couponDisc).
        PricingEngineService pricingEngineService = getPricingEngineService(pPromotionType);
        if (pricingEngineService == null) {
            StringBuffer sb = new StringBuffer("No PricingEngineService available for ");
            sb.append("pPromotionType == ").append(pPromotionType);
            logError(sb.toString());
            throw new TemplateException(sb.toString());
        }
        // The result is returned as is, even when null or empty, after an error log. Each caller
        // decides whether that is fatal.
        CalculatorInfo[] calcInfos = pricingEngineService.getCalculatorTypes();

        if ((calcInfos == null) || (calcInfos.length == 0)) {
            StringBuffer sb = new StringBuffer("PricingEngineService [");
            sb.append(pricingEngineService);
            sb.append("] returned 0 CalculatorInfo's");
            logError(sb.toString());
        }

        if (isLoggingDebug()) {
            StringBuffer sb = new StringBuffer("Leaving getCalculatorInfos(): ");
            sb.append(" calcInfos == ").append(calcInfos);
            logDebug(sb.toString());
        }

        return calcInfos;
    }

	//---------------------------------------
	/**
	 * Retrieve the string resource for pKey and perform a format substitution (if
	 * pArgs is not null) and return that string.
	 *
	 * @param pKey - String key to be used to retrieve string from resource bundle.
	 * @param pArgs - Any arguments that are needed if the message is to be used
	 *   for pagination or something else that needs to be passed into the
	 *   retrieved string. Format is {0} or {1}, starting at 0 index.
	 *
	 * @return The formatted string.
	 */
	public String retrieveAndFormatResourceBundleString(String pKey, Object[] pArgs) {
		String displayText = pKey;
		// The bundle is reloaded on every call so the text follows the current request locale.
		// Otherwise it would keep the locale that was active when the class was first loaded.
		ResourceBundle resourceBundle = LayeredResourceBundle.getBundle(MY_RESOURCE_NAME, ServletUtil.getUserLocale());
		
		// When the key is missing, the key itself is used as the text and is still formatted if
		// arguments are given.
		if (resourceBundle.containsKey(pKey)) {
			displayText = resourceBundle.getString(pKey);
		}

		// Formatting runs only when arguments are given, so with null the text comes back raw,
		// apostrophes included. With arguments, MessageFormat treats single quotes as quoting, so
		// "Page {0} of {1}" with {2, 5} gives "Page 2 of 5".
		if (pArgs != null) {
			displayText = MessageFormat.format(displayText, pArgs);
		}

		return displayText;
	}
	
	//---------------------------------------
    /**
     * Retrieve the lower-cased promotion ID that corresponds to the name requested.
     * 
     * @param pPromoName - promotion name
     * 
     * @return promotion ID
     */
	public String getPromotionIdFromDisplayName(String pPromoName) {
	    // A null name is returned as null. When no map key matches, the name is only lower-cased.
	    String promoId = pPromoName;
	    
	    if(promoId != null) {
	        ServiceMap pricingEngineMap = this.getPricingEngineMap();
	        if(pricingEngineMap != null) {
	            for(Object obj : pricingEngineMap.entrySet()) { 
	                Map.Entry entry = (Map.Entry) obj;
	                // Every matching key overwrites promoId, so the last match in the map's
	                // iteration order wins.
	                if(this.isTypeOfItemDesc(pPromoName, (String) entry.getKey())) {
	                    promoId = (String)entry.getKey();                    
	                    // The key is cut at its first space, so "couponDisc x" becomes
	                    // "couponDisc" and then "coupondisc". A space at position 0 is not cut
	                    // because the test is > 0.
	                    if(promoId.indexOf(" ")>0) {
	                        promoId = promoId.substring(0, promoId.indexOf(" "));
	                    }
	                }
	            }
	        }
	        // toLowerCase() with no argument uses the default locale.
	        promoId = promoId.toLowerCase();
	    }
	    
	    return promoId;
	}
	
    //---------------------------------------
    /**
     * Get the attribute name for band.
     * 
     * @return band attribute name
     */
    public String getBandingAttribute() {
        return "band";
    }

    //---------------------------------------
    /**
     * Get the attribute name for adjuster.
     * 
     * @return adjuster attribute name
     */
    public String getAdjusterAttribute() {
        return "adjuster";
    }

    //---------------------------------------
	/**
	 * Get the PricingEngineService implementation for the specified promotion type.
	 *
	 * @param pPromoType - promotion type - ex: "couponDisc"
	 *
	 * @return The PricingEngineService implementation (PricingDiscountManager,
	 * PricingCouponManager, PricingGiftLinkManager, etc) for the specified type
	 * or <code>null</code>.
	 */
	public PricingEngineService getPricingEngineService(String pPromoType) {
	    if (isLoggingDebug()) {
	        StringBuffer sb = new StringBuffer("Entered getPricingEngineService(): ");
	        sb.append("[pPromoType=").append(pPromoType).append("]");
	        logDebug(sb.toString());
	    }

        // Get PricingEngineService for pPromoType.
        ServiceMap pricingEngineMap = getPricingEngineMap();
        Map.Entry entry = null;
        PricingEngineService provider = null;
        // A null map, or no matching key, yields null. Entries whose value is not a
        // PricingEngineService are skipped.
        if (pricingEngineMap != null && pricingEngineMap.entrySet() != null) {
            for(Object obj : pricingEngineMap.entrySet()) {
                entry = (Map.Entry) obj;
                // A map key that is the requested type or any type it derives from counts as a
                // match. The loop does not stop, so the last matching entry wins.
                if (this.isTypeOfItemDesc(pPromoType, (String) entry.getKey())) {
                    if (entry.getValue() instanceof PricingEngineService) {
                        provider = (PricingEngineService) entry.getValue();
                    }
                }
            }
        }

        if (isLoggingDebug()) {
            StringBuffer sb = new StringBuffer("Leaving getPricingEngineService(): ");
            sb.append(" provider == ").append(provider);
            logDebug(sb.toString());
        }

	    return provider;
	}

	//---------------------------------------
	/**
	 *  Split the end tag from the given XML string and return an array of strings containing
	 *  the start/single tag as the first element and the end tag as the second element. For a
	 *  single tag, the second element is a generated end tag; otherwise it is the last tag of
	 *  the string.
	 */
	public static String[] splitOutEndTag(String pXML) throws TemplateException {

		// Null input returns null rather than throwing.
		if (pXML == null) {
			return null;
		}

		// Strategy is to find the last > of pXML and if there is a / preceeding it,
		// then take the tag name immediately before the /, if not, then we need to
		// grab the tag name before the next >.
		String[] xmlParts = new String[2];
		char[] chars = pXML.toCharArray();
		int index;

		// Go backwards and look for the first > and if we never find it, throw an exception.
		// Find the last > character, which should be just at the end of the start tag.
		for (index = chars.length-1; index >= 0; index--) {
			if (chars[index] == '>') {
				break;
			}
		}
		// This also covers the case where no '>' was found, since index then ends at -1.
		if (index < 3) { // smallest it could be is "<a/>" or <">
			throw new TemplateException("No valid > character in XML. "+pXML);
		}

		boolean singleTag = false; // type of tag found.
		// Step back from the '>' to see whether it closes a self-closing tag.
		index--;
		if (chars[index] == '/') { // single tag (ex: <abc/> or <xyz ef="gh" />)
			singleTag = true;
		}

		if (singleTag) {
			// index = position of the "/".
			int mainPartIndex = index; // position of "/".
			// Now backup just before whitespace (any type) and mark that spot,
			// so that we can extract a substring of just the name.
			index--;
			// Scanning backward, every whitespace moves endIndex left, so it finally sits just
			// after the tag name.
			int endIndex = index; // mark this position just before the / or whitespace
			for (; index >= 0; index--) {
				char nextChar = chars[index];
				if (nextChar == '<') { // found the beginning angle bracket - now we have the tag name
					// For "<abc/>", '/' is at 4 and endIndex is 3, so endIndex becomes 4 and the
					// name is "abc". The result is then "<abc>" and "</abc>".
					if ((mainPartIndex == endIndex+1)) {
						// No white space between <name/>. Drop it out further. This is the case when
						// the template DTD's only allow for a start tag type in the file: ex: <abc/>
						endIndex++;
					}
					if (index+2 >= endIndex) {
						// Abort if the tag name is not valid. Need 2 characters minimum.
						throw new TemplateException("Failed to parse a valid start tag name. "+pXML);
					}
					// now we have the start and end position of the tag name to make a substring:
					String tagName = pXML.substring(index+1, endIndex);
					// For "<xyz ef=\"gh\" />", the first part is "<xyz ef=\"gh\" >" and the name
					// "xyz" ends at the first space.
					xmlParts[0] = pXML.substring(0,mainPartIndex)+">"; // /> ---> >
					xmlParts[1] = "</"+tagName.trim()+">";
					return xmlParts;
				} else if (Character.isWhitespace(nextChar)) {
					endIndex = index; // mark position just before whitespace
				}
			}
			// No match for some reason
			throw new TemplateException("No < character in XML matching the />. "+pXML);

		} else {
			// find the preceeding < and we have all we need.
			for (; index >= 0; index--) {
				if (chars[index] == '<') {
					// For "<abc>text</abc>", the parts are "<abc>text" and "</abc>", split at the
					// '<' of the last tag.
					xmlParts[0] = pXML.substring(0, index); // start tag
					xmlParts[1] = pXML.substring(index);
					return xmlParts;
				}
			}
			// no match for some reason
			throw new TemplateException("No < character in XML matching the >. "+pXML);
		}
	}

	//---------------------------------------
	/**
    *  Method that determines if pType item descriptor is equal or derived from pCompareToType
    * @param pType descriptor
    * @param pCompareToType descriptor
    * @return {@code true} if pType descriptor is equal or derived from pCompareToType descriptor type
    */
   public boolean isTypeOfItemDesc(String pType, String pCompareToType){     
       try {
           // The argument order matters: true means pType is the same as or derived from
           // pCompareToType. The product catalog must be set. Only RepositoryException is caught,
           // for example an unknown descriptor name, and it gives false with a debug-level log
           // only.
           if (!RepositoryUtils.isTypeOfItemDesc(this.getProductCatalog().getItemDescriptor(pType), this.getProductCatalog().getItemDescriptor(pCompareToType))) {
               return false;
           }
       } catch (RepositoryException exception) {
           if(isLoggingDebug()){
               logDebug("Unable to compare type "+pType+", to " +pCompareToType);
           }          
           return false;
       }      
       
       return true;
   }   
}
