package atg.remote.promotion.expreditor;

import atg.beans.DynamicPropertyDescriptor;
import atg.servlet.ServletUtil;
import atg.ui.commerce.pricing.DescriptionBuilderService;
import atg.ui.commerce.pricing.DescriptionParserService;
import atg.ui.expreditor.Construct;
import atg.ui.expreditor.Expression;
import atg.web.expreditor.ExpressionModel;
import atg.xml.tools.DefaultXMLToolsFactory;
import atg.xml.tools.DocumentFormatter;
import atg.xml.tools.XMLToDOMParser;
import atg.xml.tools.XMLToolsFactory;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Holds a promotion expression tree and converts it to and from pricing model XML through the
 * builder and parser services. The root expression stays null until createExpression succeeds.
 */
public class PromotionExpressionService extends ExpressionModel {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/PromotionExpressionService.java#4 $$Change: 1179550 $";

	public static final String UTF8="UTF-8";
	public static final String QUALIFIER = "qualifier";
	public static final String TARGET = "target";

	// This map is used to map a property's editor class to its expression construct name
	private Map mConstructNames = new HashMap();

	// root expression of what we're working with
	protected Expression mExpression;

	/**
	 * Sets the map of property editor class names to construct names
	 *
	 * @param pConstructNames
	 */
	public void setConstructNames(Map pConstructNames) { mConstructNames = pConstructNames; }
	public Map getConstructNames() { return mConstructNames; }

	private XMLToolsFactory mToolsFactory = DefaultXMLToolsFactory.getInstance();

	/**
	 * Allow setting a custom tools factory
	 * @param pToolsFactory tools factory to use for operations
	 */
	public void setToolsFactory( XMLToolsFactory pToolsFactory) {

		mToolsFactory = pToolsFactory;
	}
	public XMLToolsFactory getToolsFactory() {
		return mToolsFactory;
	}

	/**
	 *  Injected bean that is used to build XML form of expression tree
	 */
	protected DescriptionBuilderService mDescriptionBuilderService;

	/**
	 * Gets the service that builds the DOM from the expression tree
	 */
	public DescriptionBuilderService getDescriptionBuilderService()
	  { return mDescriptionBuilderService; }

	/**
	 * Set the dynamo property that wires this guy to a descriptionBuilderService
	 * @param pDescriptionBuilderService a service instance that builds the DOM from our expression tree
	 */
	public void setDescriptionBuilderService(DescriptionBuilderService pDescriptionBuilderService)
	  { mDescriptionBuilderService = pDescriptionBuilderService; }

	protected DescriptionParserService mDescriptionParserService;

	public DescriptionParserService getDescriptionParserService()
	  { return mDescriptionParserService; }

	/**
	 * Set the dynamo property that wires this guy to a descriptionParserService
	 * @param pDescriptionParserService a service instance that parses a DOM and build the expressions
	 */
	public void setDescriptionParserService(DescriptionParserService pDescriptionParserService)
	  { mDescriptionParserService = pDescriptionParserService; }


    @Override
	public Expression getRootExpression() { return mExpression; }

    /**
     * This makes the root expression a concrete value based on the DynamicPropertyDescriptor
     * for the current bean. If the descriptor has no editor, the expression is left unchanged.
     *
     * @param pPropDesc
     */
    public void createExpression(DynamicPropertyDescriptor pPropDesc) {
        try {
            // Without an editor class, the root expression keeps whatever value it had before,
            // possibly one made for another property.
            if(pPropDesc.getPropertyEditorClass() == null){
                return;
            }
            String editorClass = pPropDesc.getPropertyEditorClass().getName();

            // Looks up the construct by the fully qualified editor class name. An unmapped class
            // yields a null construct name.
            String constructName = (String) getConstructNames().get(editorClass);

            Locale locale = ServletUtil.getUserLocale();

            Construct construct = getConstructService().getGrammarConstruct(constructName, locale);

            mExpression = construct.createExpression(getJspExpressionContext());
        } catch (Exception e) {
            if ( isLoggingError()) {
                logError(e);
            }
        }
    }

    /**
     * This parses a description and builds the various pieces in the expression tree.
     *
     * @param pText
     * @throws Exception
     */
	public void setPricingModelText(String pText) throws Exception {
		// Does nothing when either the text or the root expression is null.
		if ((pText != null) && ( getRootExpression() != null)) {
			// The text is encoded as UTF-8, matching the declaration written by
			// getPricingModelText.
			InputStream stream = new ByteArrayInputStream(pText.getBytes(UTF8));
			XMLToDOMParser parser = getToolsFactory().createXMLToDOMParser();
			Document doc = parser.parse( stream, false, null );
			getDescriptionParserService().parseDescription(getRootExpression(), doc);
			stream.close();
		}
	}

	/**
	 * Parses the qualifier portion of the XML
	 *
	 * @param pText
	 * @throws Exception
	 */
	public Map setPricingModelQualifierText(String pText) throws Exception {
		Document doc = getDescriptionParserService().convertStringToDOM( pText );
		// There is no null check here, so createExpression must already have set the root
		// expression.
		return getDescriptionParserService().parseQualifierExpression(
				getRootExpression().getElement(QUALIFIER), doc);
	}

	/**
	 * Parses the target portion of the XML
	 *
	 * @param pText
	 * @throws Exception
	 */
	public Map setPricingModelTargetText(String pText) throws Exception {
		// Uses the default "target" element.
		return setPricingModelTargetText(pText,TARGET);
	}

	/**
	 * Parses the XML that gives the target expression
	 *
	 * @param pText
	 * @param pElementName
	 * @throws Exception
	 */
	public Map setPricingModelTargetText(String pText, String pElementName) throws Exception {
		Document doc = getDescriptionParserService().convertStringToDOM( pText );
		return getDescriptionParserService().parseTargetExpression(
				getRootExpression().getElement(pElementName), doc);
	}

    /**
     * Generate the XML DOM for the pricing model and convert the result to a string
     * @return the XML generated from the expression tree.
     */
    public String getPricingModelText() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DocumentFormatter formatter = getToolsFactory().createDocumentFormatter();
        String text = null;
        try {
            Document doc = getToolsFactory().createDocument();
            // With no expression, the output still carries the header and DOCTYPE around an empty
            // document.
            if (mExpression != null) {
                getDescriptionBuilderService().buildDescription(getRootExpression(), doc);
            }
            OutputStreamWriter writer = new OutputStreamWriter(stream, UTF8);
            // The header and DOCTYPE are written to the same writer ahead of the formatted
            // document, so they come first in the text.
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n\n");
            writer.write("\n<!DOCTYPE pricing-model\n"
                + "  SYSTEM\n"
                + "  \"dynamosystemresource:/atg/dtds/pmdl/pmdl_1.0.dtd\">\n\n");
            formatter.formatToXML(doc, new PrintWriter(new BufferedWriter(writer)), null, true, true, 2);
            writer.close();
            text = stream.toString(UTF8);
            stream.close();
        } catch (Exception e) {
            if ( isLoggingError()) {
                logError(e);
            }
        }
        return text;
    }

    /**
     * Return a DOM document for the qualifier portion of the expression
     * @return a Document containing the qualifier DOM portion.
     * @throws Exception
     */
	public Document getQualiferDocument() throws Exception {
		Document doc = null;
		doc = getToolsFactory().createDocument();
		// Without a root expression, an empty document is returned.
		if (getRootExpression() != null) {
			getDescriptionBuilderService().buildQualifierCondition(
					getRootExpression().getElement(QUALIFIER), doc);
		}
		return doc;
	}

	/**
	 * Builds the target portion of the DOM.
	 *
	 * @param pNode
	 * @throws Exception
	 */
	public void getTargetDocument(Node pNode) throws Exception {
		getTargetDocument(pNode,TARGET);
	}

	/**
	 * Builds the portion of the DOM for the named target style element
	 *
	 * @param pNode
	 * @param pElementName
	 * @throws Exception
	 */
	public void getTargetDocument(Node pNode, String pElementName) throws Exception {

		if (pNode == null) {
			pNode = getToolsFactory().createDocument();
		}
		if (getRootExpression() != null) {
			getDescriptionBuilderService().buildTargetCondition(
					getRootExpression().getElement(pElementName), pNode);
		}
	}
}
