// Stand-in for the host platform: text with per-language values.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();

    String getLocaleValue_en();

    void setLocaleValue_zh_CN(String value);

    void setLocaleValue_en(String value);

    String getItem(String lang);

    void setItem(String lang, String value);
}
