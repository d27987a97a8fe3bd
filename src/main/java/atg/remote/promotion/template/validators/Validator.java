/*
 * Declares the one operation every template validator provides: check one element's raw value,
 * record any failure in an error map keyed by element ID, and return whether it passed.
 */
package atg.remote.promotion.template.validators;

import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;

import java.util.ArrayList;
import java.util.Map;

public interface Validator {
    public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/validators/Validator.java#3 $$Change: 1174377 $";
    
    /**
     * The shown validators return true for a disabled element, add an error and return false for a
     * rejected value, and throw TemplateException when pElementID is absent from
     * pElementStateList.
     */
    public Boolean validate(String pElementID,
                            Map    pErrorMap,
                            String pElementType,
                            Object pRawValue,
                            ArrayList<ElementState> pElementStateList,
                            Object pItemPropertyInfo) throws TemplateException;
}
