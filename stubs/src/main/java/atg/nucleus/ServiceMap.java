// Stand-in for the host platform's class: a map property whose values are components.
package atg.nucleus;

import java.util.HashMap;

/**
 * Keys map to components. In a component's configuration it is written
 * <code>key=/component/Path,key=/other/Path</code>; the container resolves each path.
 */
public class ServiceMap extends HashMap<String, Object> {
}
