package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.commerce.pricing.PricingModelProperties;
import atg.core.i18n.LayeredResourceBundle;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.remote.promotion.expreditor.UpsellExpressionService;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.ui.commerce.pricing.DescriptionBuilderException;
import atg.ui.expreditor.ExpressionValidationException;
import atg.ui.expreditor.dom.DOMUtils;
import atg.web.viewmapping.MappedPropertyView;

import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Custom property service to generate a promotion pmdl rule from the contents of
 * an expression editor.
 *
 * To update the pmdl property, first create a new expression editor from the pmdl
 * XML for this promotion.  To generate the pmdl from the editor, replace the
 * qualifier PMDL in <qualifier> ... </qualifier> and add the pricing-model
 * XML elements around the new qulifier string and place the result in the bean.
 *
 * To validate the qualifier contents, first check the expression editor's own
 * validation, then retrieve the qualifier document from the expression editor.
 * This will cause the qualifier to be re-parsed and will report any validation
 * errors encountered.
 *
 */
public class ClosenessQualifierPMDLPropertyService extends RepositoryAssetPropertyServiceImpl {

  /**
   * These are keys into the resource bundle, not message texts.
   */
  public final static String NO_PROPERTY_DESCRIPTOR="merchandising.closenessQualifier.noPropertyDescriptor";
  public final static String PMDL_GENERATE_ERROR="merchandising.closenessQualifier.pmdlGenerateError";
  public final static String EXPRESSION_CREATE_ERROR="merchandising.closenessQualifier.expressionCreateError";
  public final static String INVALID_EXPRESSION="merchandising.closenessQualifier.invalidExpression";

  //-------------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/ClosenessQualifierPMDLPropertyService.java#3 $$Change: 1174377 $";

	private static final String PRICING_MODEL_PROPERTIES_SERVICE =
    "/atg/commerce/pricing/PricingModelProperties";

  private final static String PMDL_PROPERTY_NAME = "pmdlRule";
  private static final String EXPRESSION_SERVICE_PATH =
    "/atg/remote/promotion/expreditor/UpsellExpressionService";

  //XML constants for the pmdl property.  Only need to prepend the pricing-model
  // element to the pmdl xml string extracted from the editor.
  private final static String QUALIFIER = "qualifier";
  /**
   * generatePMDL returns only the serialized qualifier element, so the XML declaration, doctype
   * and pricing-model root have to be wrapped around it before it is stored.
   */
  private static final String XML_TO_PREPEND =
    "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"+
    "<!DOCTYPE pricing-model SYSTEM \"dynamosystemresource:/atg/dtds/pmdl/pmdl_1.0.dtd\">\n"+
    "<pricing-model>\n";
  private static final String XML_TO_APPEND = "\n</pricing-model>";

  /**
   * The name of the resource bundle to use to look up resource strings.
   */
  protected String mResourceBundleName = "atg.remote.commerce.Resources";

//-------------------------------------
    /**
     * The name of the resource bundle to use to look up resource strings.
     */
    public String getResourceBundleName() {
        return mResourceBundleName;
    }

    //-------------------------------------
    /**
     * Set the name of the resource bundle to use to look up resource strings.
     *
     * @param pResourceBundleName - the name of the bundle
     */
    public void setResourceBundleName(String pResourceBundleName) {
        mResourceBundleName = pResourceBundleName;
    }

    /**
     * Resource bundle.
     */
    protected ResourceBundle mResourceBundle = null;

    //-------------------------------------
    /**
     * The locale-specific resource bundle used by this service.
     *
     * @return - The locale-specific resource bundle.
     */
    public ResourceBundle getResourceBundle() {
        return mResourceBundle;
    }

    //-------------------------------------
    /**
     * Set the locale-specific resource bundle for this service.
     *
     * @param pResourceBundle - The locale-specific resource bundle for this
     * service.
     */
    public void setResourceBundle(ResourceBundle pResourceBundle) {
        mResourceBundle = pResourceBundle;
    }

  /**
   * Constructor, create a new resource bundle for this service.
   */
  public ClosenessQualifierPMDLPropertyService () {
    // resource bundle is needed for logging error messages
    String resourceBundleName = getResourceBundleName();
    // The bundle is loaded here, so a bundle name set later through setResourceBundleName does not
    // reload it. The locale is also fixed at construction.
    if (resourceBundleName != null) {
        mResourceBundle = LayeredResourceBundle.getBundle(resourceBundleName,
        		ServletUtil.getUserLocale());
    }
  }


  /**
   * Create a new state instance for the specified property at service creation time.
   */
  public PropertyState createPropertyState(AssetEditorInfo pEditorInfo,
                                              DynamicPropertyDescriptor pPropertyDescriptor,
                                              MappedPropertyView pPropertyView) {
    //Find the pmdl property name from the PricingModelProperties component.
    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
    // The property name is read from PricingModelProperties rather than from PMDL_PROPERTY_NAME,
    // so it follows the configured name.
    PricingModelProperties promoProperties =
      (PricingModelProperties) request.resolveName("/atg/commerce/pricing/PricingModelProperties");
    String pmdlPropName = promoProperties.getPMDLRule();

    //Get the descriptor for the pmdl property.
    RepositoryItem repositoryAsset = (RepositoryItem) pEditorInfo.getAssetWrapper().getAsset();
    DynamicPropertyDescriptor pmdlDescriptor = null;
    // A lookup failure is only logged; pmdlDescriptor then stays null.
    try {
      pmdlDescriptor = repositoryAsset.getItemDescriptor().getPropertyDescriptor(pmdlPropName);
    } catch (RepositoryException e) {
      if (isLoggingError()) {
        this.logError(this.mResourceBundle.getString(NO_PROPERTY_DESCRIPTOR) + "\n" +
                      e.getMessage());
      }
    }

    //Set up the expression editor for the current PMDL.
    if (!pEditorInfo.getAssetService().hasErrors()) {
      String pmdl = ((String) repositoryAsset.getPropertyValue(pmdlPropName));
      // A missing rule becomes an empty string, and createExpression then leaves the new
      // expression empty instead of parsing it.
      pmdl = pmdl == null ? "" : pmdl;
      this.createExpression(pEditorInfo, pmdlDescriptor, pmdl);
    }

    // The expression is set up before the default state is built, so it is ready when the editor
    // is rendered.
    return super.createPropertyState(pEditorInfo,pPropertyDescriptor, pPropertyView);
  }

   //-------------------------------------
  /**
   *Before persisting the updates, generate the PMDL from the expeditor
   */
  public void applyPropertyUpdate(AssetEditorInfo pEditorInfo,
                                  PropertyUpdate pUpdate) {

    //Get the PMDL from the expeditor
    String pmdl = this.generatePMDL();
    if (pmdl == null) {
      pEditorInfo.getAssetService().addError(pUpdate.getPropertyName(),
              this.mResourceBundle.getString(PMDL_GENERATE_ERROR));
      return;
    }

    //Set the xml string back onto the property, with the required xml around it.
    pUpdate.setPropertyValue(XML_TO_PREPEND + pmdl + XML_TO_APPEND);

    //Update the bean.
        super.applyPropertyUpdate(pEditorInfo, pUpdate);

    }

  //-------------------------------------
  protected String generatePMDL() {
      //Get the active expression from the expression editor
    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();

    // This reads the expression that createExpression set up on the component at the same path.
    // Both methods must resolve the same instance for the generated PMDL to reflect the editor.
    UpsellExpressionService upsellExpServ = (UpsellExpressionService)
      request.resolveName(EXPRESSION_SERVICE_PATH);

      String pmdl = null;
      try {
        Document qualifierDoc = upsellExpServ.getQualiferDocument();
        // Only the qualifier child of the document element is serialized. Anything else in the
        // document is dropped.
        Element qualifierWrapperElement =
          DOMUtils.getChildElement(qualifierDoc.getDocumentElement(),
                                   QUALIFIER);
        pmdl =
          upsellExpServ.getDescriptionBuilderService().convertElementToString(qualifierWrapperElement);
      } catch (Exception e) {
           if (isLoggingError()) {
          this.logError(this.mResourceBundle.getString(PMDL_GENERATE_ERROR) + "\n" + e.getMessage());
        }
      }

      // This is null whenever any step above throws; the failure is only logged.
      return pmdl;
  }

  //-------------------------------------
  protected void createExpression(AssetEditorInfo pEditorInfo,
                                  DynamicPropertyDescriptor pPropertyDescriptor,
                                  String pPMDL) {
    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();

    UpsellExpressionService upsellExpServ = (UpsellExpressionService)
      request.resolveName(EXPRESSION_SERVICE_PATH);

    // The reset clears the previous asset's expression so that it cannot carry over into this one.
    upsellExpServ.reset();
    upsellExpServ.createExpression(pPropertyDescriptor);

    if (pPMDL.length() > 0) {
      try {
        // A rule that cannot be parsed is logged together with its text, and reported to the
        // asset service.
        upsellExpServ.setPricingModelQualifierText(pPMDL);
      } catch (Exception e) {
           if (isLoggingError()) {
          this.logError(this.mResourceBundle.getString(EXPRESSION_CREATE_ERROR) + " " +
                        pPMDL + "\n" +  e.getMessage());
        }
        pEditorInfo.getAssetService().addError(this.mResourceBundle.getString(EXPRESSION_CREATE_ERROR) +
                                               " " + e.getMessage());
      }
    }
  }


  //-------------------------------------
  /**
   * Validate the expression in the expression editor.
   */
  public void validatePropertyUpdate(AssetEditorInfo pEditorInfo,
                                    PropertyUpdate pUpdate) {

      DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
      UpsellExpressionService upsellExpServ = (UpsellExpressionService)
        request.resolveName(EXPRESSION_SERVICE_PATH);

      //First check if the expression editor validation has an error
      ExpressionValidationException[] exceptions = upsellExpServ.validate();
      // One error is added for each exception, all with the same message. An empty array adds
      // nothing and also skips the re-parse below.
      if(exceptions != null) {
          for(int i = 0; i < exceptions.length; i++) {
              pEditorInfo.getAssetService().addError(pUpdate.getPropertyName(),
                      this.mResourceBundle.getString(INVALID_EXPRESSION));
          }
      }
      //Now, check for a legacy pmdl parsing/validation problem
      else {
          // The qualifier document is only requested to force a re-parse; the returned document is
          // not used.
          try {
            upsellExpServ.getQualiferDocument();
          } catch (Exception e) {               
              // DescriptionBuilderException is not logged, but it is still reported to the user as
              // an invalid expression.
              if (isLoggingError() && !(e instanceof DescriptionBuilderException)) {
                  this.logError(e.getMessage());
              }
              pEditorInfo.getAssetService().addError(pUpdate.getPropertyName(),
                      mResourceBundle.getString(INVALID_EXPRESSION)); 
          }
      }
  }
}
