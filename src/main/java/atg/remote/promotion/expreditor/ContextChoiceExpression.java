package atg.remote.promotion.expreditor;

import atg.ui.expreditor.ChoiceExpression;
import atg.ui.expreditor.ChoiceRule;
import atg.ui.expreditor.Construct;
import atg.ui.expreditor.TokenConstruct;

import java.util.HashMap;
import java.util.Map;

/**
 * This ChoiceExpression overrides the createChoiceData method to get the context data from the
 * Expression Context by using the contextDataKey we get from the Construct.  The data is set as
 * the Construct by building up a ChoiceRule from the data in the Expression context.
 * 
 */
public class ContextChoiceExpression extends ChoiceExpression {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/ContextChoiceExpression.java#3 $$Change: 1174377 $";
	
	String mContextDataKey;

	@Override
	public void initialize() {
		super.initialize();
		// The key must be read before createChoiceData, which looks up the context data with it.
		mContextDataKey = (String)getConstruct().getAttribute("contextDataKey");
		createChoiceData();
	}
	
	@SuppressWarnings("unchecked")
	protected void createChoiceData() {
		// The context must be a PromotionExpressionContext. The data maps each choice name to its
		// attribute map.
		HashMap<String,Map> data = (HashMap<String, Map>) ((PromotionExpressionContext)getContext()).getContextData(mContextDataKey);
		ChoiceRule choiceRule = new ChoiceRule();
		
		if (data != null){
			for (Map.Entry<String, Map> entry : data.entrySet()){
				TokenConstruct construct = new TokenConstruct(entry.getKey());
				construct.setName(entry.getKey());
				Map<String,Object> attributes = entry.getValue();
				if (attributes.containsKey("localizedName")) {
					construct.setDescription((String) attributes.get("localizedName"));
				}
				if (attributes.containsKey("propertyType")) {
					construct.setAttribute("propertyType", attributes.get("propertyType"));	
				}

				// Push any attributes passed into this construct onto this new construct
				Construct constr = getConstruct();
				// Attributes of the original construct are copied after localizedName and
				// propertyType are set, so a same-named attribute from the construct wins.
				// getConstruct() still returns the original here, because it is only replaced
				// after the loop.
				if (null != constr && constr instanceof ChoiceRule){
					ChoiceRule tempChoiceRule = (ChoiceRule)constr;
					Map<String, Object> atts = tempChoiceRule.getAttributes();
					for (String attribute : atts.keySet()){
						construct.setAttribute(attribute, atts.get(attribute));
					}
				}				

				choiceRule.addConstruct(construct);				
			}
		}
		
		// Replaces the original construct. With no context data, the result is an empty
		// ChoiceRule.
		setConstruct(choiceRule);
	}
}
