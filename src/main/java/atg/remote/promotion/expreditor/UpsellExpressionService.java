package atg.remote.promotion.expreditor;

import atg.beans.DynamicPropertyDescriptor;
import atg.servlet.ServletUtil;
import atg.ui.commerce.pricing.DescriptionBuilderService;
import atg.ui.commerce.pricing.DescriptionParserService;
import atg.ui.expreditor.Construct;
import atg.ui.expreditor.Expression;
import atg.web.expreditor.ExpressionModel;
import atg.xml.tools.DefaultXMLToolsFactory;
import atg.xml.tools.XMLToDOMParser;
import atg.xml.tools.XMLToolsFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * This class provides access to the upsell view and conditions properties
 * of an upsell promotion.
 */
public class UpsellExpressionService
     extends ExpressionModel {
    //-------------------------------------
    /**
     * CLASS_VERSION
     **/
    public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/UpsellExpressionService.java#3 $$Change: 1174377 $";

    public static final String UTF8 = "UTF-8";

    /**
     * Constant for the element in the expression representing the qualifier
    */
    public final static String QUALIFIER = "qualifier";

    /**
     * Constant for the element in the expression representing the target
    */
    public final static String TARGET = "target";

    /**
     * MappingsMap -- Stores mappings between propertyEditor class and construct Name
     * <P>Mapping Format: key=Property Editor class name, value=construct repository id
     */
    private Map mConstructNames = new HashMap();

    public void setConstructNames(Map pConstructNames) { mConstructNames =  pConstructNames; }
    public Map getConstructNames() { return mConstructNames; }

    protected Expression mExpression;

    private XMLToolsFactory mToolsFactory = DefaultXMLToolsFactory.getInstance();
    protected DescriptionBuilderService mDescriptionBuilderService;
    protected DescriptionParserService mDescriptionParserService;
    
    public void setToolsFactory(XMLToolsFactory pToolsFactory)
    {
        mToolsFactory = pToolsFactory;
    }

    public XMLToolsFactory getToolsFactory() {
        return mToolsFactory;
    }
    


    public DescriptionBuilderService getDescriptionBuilderService() {
        return mDescriptionBuilderService;
    }

    public void setDescriptionBuilderService(DescriptionBuilderService pDescriptionBuilderService) {
        mDescriptionBuilderService = pDescriptionBuilderService;
    }

    public DescriptionParserService getDescriptionParserService() {
        return mDescriptionParserService;
    }

         
    public void setDescriptionParserService(DescriptionParserService pDescriptionParserService) {
        mDescriptionParserService = pDescriptionParserService;
    }


    /**
     * getRootExpression -- overrides the method on the model
    */
    @Override
    public Expression getRootExpression() {
        return mExpression;
    }

    /**
     * Creates the root expression from the construct mapped to the
     * property editor class of the given descriptor.
     */
    public void createExpression(DynamicPropertyDescriptor pPropDesc) {
        // Any failure, such as an editor class with no mapped construct, is only logged; nothing
        // is thrown and the previous root expression stays in place.
        try {
            // Descriptors without a property editor class leave the root expression unchanged.
            if (pPropDesc.getPropertyEditorClass() == null) 
                return;
            String editorClass = pPropDesc.getPropertyEditorClass().getName();
            // The key is the editor's fully qualified class name, matching the key format of the
            // construct names map.
            String constructName = (String) getConstructNames().get(editorClass); 
            
            // The construct is looked up for the current user's locale, so one model can yield
            // different construct text per user.
            Locale locale = ServletUtil.getUserLocale();
            Construct construct = getConstructService().getGrammarConstruct(constructName,locale);
            mExpression = construct.createExpression(getJspExpressionContext());
        } catch (Exception e) {
            if (isLoggingError()) {
                logError(e);
            }
        }
    }

    public void setPricingModelText(String pText) throws Exception {
        // Null text, or a root expression not yet created by createExpression, makes this call a
        // no-op.
        if ((pText != null) && (getRootExpression() != null)) {            
            // Text is encoded as UTF-8 before parsing, so the XML must be readable in that
            // encoding.
            InputStream stream = new ByteArrayInputStream(pText.getBytes(UTF8));
            XMLToDOMParser parser = getToolsFactory().createXMLToDOMParser();
            Document doc = parser.parse(stream, false, null);
            getDescriptionParserService().parseDescription(getRootExpression(), doc);
            stream.close();
        }
    }

    public void setPricingModelQualifierText(String pText) throws Exception {
        Document doc = getDescriptionParserService().convertStringToDOM(pText);
        // Unlike setPricingModelText, there is no null check here, so createExpression must
        // already have built the root expression.
        getDescriptionParserService().parseQualifierExpression(getRootExpression().getElement(QUALIFIER), doc);
    }

    /**
     * Creates a DOM document and builds the qualifier condition in it.
     * 
     * @return a DOM representation of the qualifier condition.
     * @exception Exception
     */
    public Document getQualiferDocument() throws Exception {

        Document doc = null;
        
        // A document is always created, so callers get an empty document rather than null when no
        // root expression exists.
        doc = getToolsFactory().createDocument();
        Expression rootExp = getRootExpression();
        if (rootExp != null) {
           getDescriptionBuilderService().buildQualifierCondition(getRootExpression().getElement(QUALIFIER),doc);
        }
     
        return doc;
    }

}
