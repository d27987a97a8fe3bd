// Stand-in for the host platform's class: a property whose value is worked out from others.
package atg.repository.dp;

import atg.adapter.gsa.GSAPropertyDescriptor;

public class DerivedPropertyDescriptor extends GSAPropertyDescriptor {
}
