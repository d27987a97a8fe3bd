// Stand-in for the host platform's class: the locale the platform runs in by default.
package atg.service.dynamo;

import java.util.Locale;

public class LangLicense {

  /** The default locale of this machine. */
  public static Locale getLicensedDefault() { return Locale.getDefault(); }
}
