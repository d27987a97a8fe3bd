// Stand-in for the host platform's class: the logging members that components inherit.
package atg.nucleus.logging;

import java.io.PrintStream;
import java.text.MessageFormat;

/**
 * Logging with one switch a level. Messages go to standard error, so that standard output
 * carries only the results of remote calls.
 */
public class ApplicationLoggingImpl {

  private boolean mLoggingDebug = false;
  private boolean mLoggingWarning = true;
  private boolean mLoggingError = true;

  /** The name written in front of each message. */
  protected String getLoggingIdentifier() {
    return getClass().getName();
  }

  public boolean isLoggingDebug() { return mLoggingDebug; }
  public boolean isLoggingWarning() { return mLoggingWarning; }
  public boolean isLoggingError() { return mLoggingError; }

  private void log(String pLevel, String pMessage, Throwable pError) {
    PrintStream err = System.err;
    err.println("**** " + pLevel + "\t" + getLoggingIdentifier() + "\t" + (pMessage == null ? "" : pMessage));
    if (pError != null)
      pError.printStackTrace(err);
  }

  public void logDebug(String pMessage) { log("debug", pMessage, null); }
  public void logDebug(String pMessage, Throwable pError) { log("debug", pMessage, pError); }
  public void logDebug(Throwable pError) { log("debug", null, pError); }
  public void logInfo(String pMessage) { log("info", pMessage, null); }
  public void logInfo(String pMessage, Throwable pError) { log("info", pMessage, pError); }
  public void logInfo(Throwable pError) { log("info", null, pError); }
  public void logWarning(String pMessage) { log("Warning", pMessage, null); }
  public void logWarning(String pMessage, Throwable pError) { log("Warning", pMessage, pError); }
  public void logWarning(Throwable pError) { log("Warning", null, pError); }
  public void logError(String pMessage) { log("Error", pMessage, null); }
  public void logError(String pMessage, Throwable pError) { log("Error", pMessage, pError); }
  public void logError(Throwable pError) { log("Error", null, pError); }

  /** Logs an error whose message is a MessageFormat pattern filled with the arguments. */
  public void vlogError(String pPattern, Object... pArgs) {
    if (isLoggingError())
      logError(pArgs.length == 0 ? pPattern : MessageFormat.format(pPattern, pArgs));
  }
}
