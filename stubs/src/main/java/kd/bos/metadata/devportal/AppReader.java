// Stand-in for the host platform: app number of an app id (from stubs.host.Metadata, else the id).
package kd.bos.metadata.devportal;

import stubs.host.Metadata;

public class AppReader {
    public static String getAppNumberById(String appId) {
        String n = Metadata.appNumber(appId);
        return n == null ? appId : n;
    }
}
