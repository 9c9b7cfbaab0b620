/*
 * Loads classes by name and keeps one lazily created instance per loaded class in a concurrent map
 * shared by the whole process. getOrRegisterSingletonInstance resolves the name, returns the
 * cached object, and only constructs and stores a new one on a miss. createInstance builds a fresh
 * object through the no-argument constructor each time, with nothing cached.
 */
package yem.base.common.de.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.instance.Instance;

public class TypesContainer {


  private static final Map<Class<?>, Object> instancesDict = new ConcurrentHashMap<>();


  public static Object getOrRegisterSingletonInstance(String type) {
    Class<?> t = doClassForName(type);
    Object ret = instancesDict.get(t);
    if (ret == null) {
      // This is a double-checked miss. The second get inside the lock stops two threads that both
      // missed from each building an instance. Interning makes callers that pass equal name
      // strings share one monitor.
      synchronized (type.intern()) {
        ret = instancesDict.get(t);
        if (ret == null) {
          ret = createInstance(t);
          instancesDict.put(t, ret);
        }
      }
    }

    return ret;
  }

  public static Class<?> getOrRegister(String type) {
    return doClassForName(type);
  }

  private static Class<?> doClassForName(String type) {
    if (type == null || type.isEmpty()) {
      throw new IllegalArgumentException("type");
    }
    try {

      // Load the class by name.
      return Class.forName(type.trim());
    } catch (ClassNotFoundException ex) {
      throw new RuntimeException(String.format("%s: %s not find.", Instance.getAppName(), type), ex);
    }
  }

  public static <T> T createInstance(String className) {
    return createInstance(getOrRegister(className));
  }


  public static <T> T createInstance(Class<?> cls) {
    if (cls == null) {
      throw new RuntimeException("failed to Create Instance,Class is Null.");
    }
    try {
      // This needs an accessible no-argument constructor. Any failure, including an exception
      // thrown by the constructor, is rethrown as a RuntimeException carrying the class name and
      // the cause's message.
      return (T) cls.newInstance();
    } catch (Exception e) {
      throw new RuntimeException(
          String.format("%1$s failed to Create Instance:" + e.getMessage(),
              cls.getName()), e);
    }
  }
}
