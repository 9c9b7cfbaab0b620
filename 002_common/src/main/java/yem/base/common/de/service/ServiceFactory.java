/*
 * Resolves service objects by class or class name. A lookup by class first checks a per-thread map
 * of instances keyed by the fully qualified class name. If that map is absent or has no entry, the
 * lookup falls back to a process-wide singleton that TypesContainer creates on first use.
 */
package yem.base.common.de.service;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ServiceFactory {

  private static Log log = LogFactory.getLog(ServiceFactory.class);

  private static final ThreadLocal<Map<String, Object>> serviceInstanceMap =
      new ThreadLocal<Map<String, Object>>();

  public static <T> T getService(Class<T> clazz) {
    String key = clazz.getName();
    Map<String, Object> serviceMap = serviceInstanceMap.get();
    // 优先从当前线程的服务映射中获取。
    if (serviceMap != null && serviceMap.containsKey(key)) {
      return (T) serviceMap.get(key);
    }
    // The fallback loads the class through the same name, so the shared singleton has the
    // requested type and the unchecked cast holds.
    return (T) getService(key);
  }

  public static Object getService(String className) {
    if (className == null) {
      throw new RuntimeException("failed to Get Service, ClassName is Null.");
    }
    return TypesContainer.getOrRegisterSingletonInstance(className);
  }
}
