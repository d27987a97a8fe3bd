// Stand-in for the host platform's class: an editor of values chosen from a list, shown by their tags.
package atg.beans;

import java.beans.PropertyEditorSupport;

/** Values shown as tags: the tag of a value at the same position. */
public class TaggedPropertyEditor extends PropertyEditorSupport {

  private final String[] mTags;
  private final String[] mValues;

  public TaggedPropertyEditor(String[] pTags, String[] pValues) {
    mTags = pTags;
    mValues = pValues;
  }

  @Override
  public String[] getTags() { return mTags; }

  @Override
  public String getAsText() {
    for (int i = 0; i < mValues.length; i++) {
      if (mValues[i].equals(getValue()))
        return mTags[i];
    }
    return getValue() == null ? null : getValue().toString();
  }

  @Override
  public void setAsText(String pText) {
    for (int i = 0; i < mTags.length; i++) {
      if (mTags[i].equals(pText)) {
        setValue(mValues[i]);
        return;
      }
    }
    setValue(pText);
  }
}
