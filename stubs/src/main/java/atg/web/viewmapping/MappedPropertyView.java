// Stand-in for the host platform's class: a property of a view, as shown.
package atg.web.viewmapping;

/** A shown property and the path of its property service (null: the default one). */
public class MappedPropertyView {

  private final String mPropertyName;
  private final String mPropertyServicePath;

  public MappedPropertyView(String pPropertyName, String pPropertyServicePath) {
    mPropertyName = pPropertyName;
    mPropertyServicePath = pPropertyServicePath == null || pPropertyServicePath.isEmpty() ? null : pPropertyServicePath;
  }

  public String getPropertyName() { return mPropertyName; }
  public String getPropertyServicePath() { return mPropertyServicePath; }
}
