package atg.remote.promotion.expreditor.psc;

import atg.adapter.gsa.GSARepository;
import atg.beans.DynamicPropertyDescriptor;
import atg.core.util.StringUtils;
import atg.remote.promotion.expreditor.PromotionProperty;
import atg.repository.Repository;
import atg.repository.RepositoryPropertyDescriptor;
import atg.ui.commerce.pricing.ListSupportUtils;
import atg.ui.expreditor.ChoiceExpression;
import atg.ui.expreditor.Expression;
import atg.ui.expreditor.ExpressionType;
import atg.ui.expreditor.PropertyType;
import atg.web.expreditor.targeting.RepositoryItemSetExpression;

/**
 * <p>
 * This class subclasses RepositoryItemSetExpression, in order to add some additional
 * asset picker functionality for the promotion site.
 * </p>
 */
public class PSCRepositoryItemSetExpression extends RepositoryItemSetExpression {
    /**
     * CLASS_VERSION
     */
    public static final String CLASS_VERSION = 
        "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/psc/PSCRepositoryItemSetExpression.java#3 $$Change: 1174377 $";

    /**
     * serial version id for java serializer
     */
    private static final long serialVersionUID = 1;
    
    /**
     * A property with this exact name switches the expression to display-text handling in getValue
     * and setValue.
     */
    protected static final String CONTENT_GROUP_PROPERTY_NAME = "contentGroup";
    private boolean isContentGroupProperty = false;
    
    /**
     * Used to check while the item-set property descriptor is a content group descriptor or not 

     */
    public void setIsContentGroupProperty(boolean pIsContentGroupProperty) {
        isContentGroupProperty = pIsContentGroupProperty;
    }
    public boolean isContentGroupProperty(){
        return isContentGroupProperty;
    }
    
    
    /**
     * Tells whether the content group value has been initialized; once set, values of a
     * content group property are held as display text instead of being passed to the superclass.
     */
    private boolean mContentGroupNameInitialized = false;
    public void setContentGroupNameInitialized(boolean pInitialized){
        mContentGroupNameInitialized = pInitialized;
    }
    public boolean getContentGroupInitializedFlag(){
        return mContentGroupNameInitialized;
    }
    /**
     * <p>
     * This method is called whenever the itemset needs to be coerced to a new type. Currently the function is
     * to get the name of the repository associated with the baseItemDescriptor given in the 
     * itemset property.
     * </p>
     * @param pType
     *            type to coerce to
     * @return coerced type
     */
    public ExpressionType coerceType(ExpressionType pType) {
        String assetPickerRepositoryName = null;
        String assetPickerType = null;
        String retrieverClassName = null;

        // Called around abstract syntax tree generation by coerce methods
        if (pType instanceof PropertyType) {
            PropertyType propType = (PropertyType) pType;
            if (propType.getPropertyDescriptor() instanceof PromotionProperty) {
                PromotionProperty property = (PromotionProperty) propType.getPropertyDescriptor();

                // An invalid property produces null, so no item picker is shown.
                if (!property.isValid())
                    return null;
                
                DynamicPropertyDescriptor desc = property.getPropertyDescriptor();                  
                
                retrieverClassName = property.getRetrieverClassName();
                
                // The content group flag is only ever set to true here, never cleared by coercion.
                if(property.getName().equals(CONTENT_GROUP_PROPERTY_NAME)){
                    isContentGroupProperty = true;
                }
                
                // For a RepositoryItemSetProperty, we have asset picker type and
                // name
                if (desc instanceof RepositoryPropertyDescriptor) {
                    RepositoryPropertyDescriptor repDesc = (RepositoryPropertyDescriptor) desc;
                    assetPickerType = property.getAssetPickerType();
                    if (assetPickerType != null) {
                        // An explicit asset picker repository name wins. Otherwise the name comes
                        // from the item descriptor's repository: the absolute component name for a
                        // GSARepository, the repository name for any other kind.
                        assetPickerRepositoryName = property.getAssetPickerRepositoryName();
                       
                        if(null != repDesc.getItemDescriptor()) {
                            Repository rep = repDesc.getItemDescriptor().getRepository();
                            if(assetPickerRepositoryName == null) {
                                if (rep instanceof GSARepository) {
                                    GSARepository gsaRep = (GSARepository) rep;                                    
                                    assetPickerRepositoryName = gsaRep.getAbsoluteName();
                                } else {
                                    assetPickerRepositoryName = rep.getRepositoryName();
                                }
                            }
                        }
                    }
                }
            }
        }//end - if (pType instanceof PropertyType)

        // Without an asset picker repository and type
        // don't show any repository item values
        if (assetPickerRepositoryName == null || assetPickerType == null) {
            // Both values are required. Any pType that is not a PropertyType for a
            // PromotionProperty also ends here with null.
            return null;
        }

        // The current repository and item type are captured before the coercable setters below
        // change them.
        String currentRepositoryPath = getItemSetRepository();
        String currentRepositoryItemType = getItemSetItemType();
        boolean operatorSupportsMultiValued = false;
        Expression expr = null;
        ChoiceExpression choice = null;

        // This expects the grandparent to hold a "binary-comparison-op" choice; the selected
        // operator decides whether several items are allowed.
        choice = (ChoiceExpression) getParent().getParent().getElement("binary-comparison-op");
        expr = choice.getCurrentChoice();        
        if (expr != null && expr instanceof PSCOperatorExpression) {
            PSCOperatorExpression operator = (PSCOperatorExpression) expr;
            if (operator.isRHSMultiValued()) {
                operatorSupportsMultiValued = true;
            }
        }
        
        //hold multivalued value already set
        boolean isCurrentlyMultiValued = isMultiValued();
        
        // Lets have this repository item set expression adjust itself
        setCoercableItemSetRepository(assetPickerRepositoryName);
        setCoercableItemSetItemType(assetPickerType);
        setCoercableRetrieverClass(retrieverClassName);
        // allowMulti is always set explicitly from the operator, never left as it was.
        if(operatorSupportsMultiValued){
            setCoercableAllowMulti(Boolean.TRUE);
        }else{
            setCoercableAllowMulti(Boolean.FALSE);
        }
        
        // The value is cleared when the repository or item type changed, or when it holds several
        // items but the operator now takes one. The first coercion, with no earlier repository or
        // type, never clears it.
        if( currentRepositoryPath != null && currentRepositoryItemType != null &&
                (!(assetPickerRepositoryName.equals(currentRepositoryPath)
                && ( assetPickerType.equals(currentRepositoryItemType)  ) ) 
                // If the old value is multivalued and the operator no longer supports it, clear the value
                 || (isCurrentlyMultiValued && !operatorSupportsMultiValued) ) ) {

            // This goes through the overridden setValue; for an initialized content group it only
            // blanks the display text.
            setValue("");
      }

        return pType;
    }//end - public ExpressionType coerceType(ExpressionType pType) {

  @Override
  public String getText() {
    // For a content group, the formatted value from getValue is the text whenever it is not null.
    if (isContentGroupProperty)
    {
        Object value = getValue();
        if (null != value)
            return (String) value;
    }

    // Falls back to the description, then to an empty string, so getText never returns null.
    String text = super.getText();
    if (text == null) {
      text = getDescription();
      if (text == null) {
        text = "";
      }
    }
    return text;
  }// end getText()

  @Override
  public String getDescription() {
    String description = super.getDescription();
    // A missing description becomes an empty string rather than null.
    if (description == null)
      description = "";
    return description;
  }// end getDescription()

  /**
   * Returns true if the current value holds more than one comma-separated entry.
   * @return true if the value is multivalued.
   */
  public boolean isMultiValued()
  {
      boolean isMultiValued = false;
      // This cast assumes the value is a String or null.
      String value  = (String) getValue();
      if(value != null){
          // For example, "a,b" gives two tokens and counts as multivalued, while "a" or "" give
          // one token and do not.
          String[] tokens = value.split(",");
          if(tokens != null && tokens.length > 1){ 
              isMultiValued = true;
          }
      }
      return isMultiValued;
  }// end - isMultiValued

  /**
   * Overrides the superclass method to set value
   * 
   * @param pValue
   *            value to be set
   */
  @Override
  public void setValue(Object pValue) {
      // Once the content group value is initialized, hold further values as display text
      if(isContentGroupProperty && mContentGroupNameInitialized){
          mDisplayText = (String)pValue;
      }else{

        super.setValue(pValue);
        // The flag is set on the first call whatever the property is, so a property marked as a
        // content group later goes straight to display-text mode.
        mContentGroupNameInitialized = true;
      }      
  }//end - public void setValue(Object pValue) 
  
  
  @Override
  public Object getValue(){      
      if(isContentGroupProperty && mContentGroupNameInitialized){
          // The value is rebuilt from the display text: each entry has its extension removed, and
          // entries are joined with ", ".
          String[] valueTokens =  ListSupportUtils.delimitedListToStringArray(mDisplayText);
          String value = "";
          if(null != valueTokens){
              for (String token : valueTokens) {
                  if(""!=value){
                      value += ", ";
                  }
                  value = value+(StringUtils.removeExtension(token));
              }
              return  value =="" ? null: value;
          }else{              
              return null;
          }
      }
      return super.getValue();      
  }//end - public Object getValue(){
}// end - class PSCRepositoryItemSetExpression
