// Stand-in for the host platform's class: the import's markers in exported files.
package atg.remote.assetmanager.transfer.service;

public class ValidationEngine {
  /** The ID of a row that an import skips. */
  public static String IGNORE = "ignore";
}
