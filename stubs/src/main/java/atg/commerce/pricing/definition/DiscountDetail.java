// Stand-in for the host platform's class: one detail of a discount (a band, a gift), as named attributes.
package atg.commerce.pricing.definition;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named detail whose attributes keep their order; an attribute added again takes the new value. */
public class DiscountDetail {

  private String mName;
  private final Map<String, Object> mAttributes = new LinkedHashMap<>();

  public String getName() { return mName; }
  public void setName(String pName) { mName = pName; }
  public void addAttribute(String pName, Object pValue) { mAttributes.put(pName, pValue); }
  public Object getAttribute(String pName) { return mAttributes.get(pName); }
  public Map<String, Object> getAttributes() { return mAttributes; }

  @Override
  public String toString() { return mName + mAttributes; }
}
