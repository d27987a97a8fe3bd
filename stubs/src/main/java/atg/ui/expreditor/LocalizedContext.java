// Stand-in for the host platform's interface: a context that edits values in the user's locale.
package atg.ui.expreditor;

import java.beans.PropertyEditor;

public interface LocalizedContext {
  PropertyEditor getLocalizedPropertyEditor(PropertyType pType);
}
