// Stand-in for the host platform: per-application cache.
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> cls);

    void put(String key, Object value);

    void remove(String key);
}
