// Stand-in for the host platform's class: an item mapping could not be read.
package atg.web.viewmapping;

public class ItemMappingException extends Exception {
  public ItemMappingException(String pMessage) { super(pMessage); }
}
