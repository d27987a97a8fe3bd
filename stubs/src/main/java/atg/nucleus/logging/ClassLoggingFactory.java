// Stand-in for the host platform's class: hands out one logger a class.
package atg.nucleus.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Gives each class its logger. */
public class ClassLoggingFactory {

  private static final ClassLoggingFactory sFactory = new ClassLoggingFactory();

  private final Map<Class<?>, ApplicationLoggingImpl> mLoggers = new ConcurrentHashMap<>();

  public static ClassLoggingFactory getFactory() {
    return sFactory;
  }

  /** The logger of a class, named after it. */
  public ApplicationLoggingImpl getLoggerForClass(Class<?> pClass) {
    ApplicationLoggingImpl logger = mLoggers.get(pClass);
    if (logger == null) {
      logger = new ApplicationLoggingImpl() {
        @Override
        protected String getLoggingIdentifier() {
          return pClass.getName();
        }
      };
      mLoggers.put(pClass, logger);
    }
    return logger;
  }
}
