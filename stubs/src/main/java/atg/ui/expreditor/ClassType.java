// Stand-in for the host platform's class: a type given by a Java class.
package atg.ui.expreditor;

import java.util.Collection;
import java.util.Objects;

public class ClassType implements ExpressionType {

  private final Class mTypeClass;
  private final boolean mMultiValued;

  public ClassType(Class pTypeClass) {
    this(pTypeClass, pTypeClass != null && (pTypeClass.isArray() || Collection.class.isAssignableFrom(pTypeClass)));
  }

  public ClassType(Class pTypeClass, boolean pMultiValued) {
    mTypeClass = pTypeClass;
    mMultiValued = pMultiValued;
  }

  public Class getTypeClass() { return mTypeClass; }
  public boolean isMultiValued() { return mMultiValued; }

  @Override
  public boolean equals(Object pOther) {
    return pOther != null && pOther.getClass() == getClass() && Objects.equals(((ClassType) pOther).mTypeClass, mTypeClass)
        && ((ClassType) pOther).mMultiValued == mMultiValued;
  }

  @Override
  public int hashCode() { return Objects.hashCode(mTypeClass); }
}
