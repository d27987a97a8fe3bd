// Stand-in for the host platform's class: the names of profile properties.
package atg.userprofiling;

import atg.nucleus.GenericService;

public class PropertyManager extends GenericService {

  private String mAccessRightsPropertyName = "accessRights";
  private String mAccessRightNamePropertyName = "name";

  public String getAccessRightsPropertyName() { return mAccessRightsPropertyName; }
  public String getAccessRightNamePropertyName() { return mAccessRightNamePropertyName; }
}
