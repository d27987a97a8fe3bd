// Stand-in for the host platform's class: a list.
package atg.core.util;

import java.util.ArrayList;

public class FastContainsArrayList<E> extends ArrayList<E> {
}
