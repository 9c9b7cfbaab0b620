// Stand-in for the host platform: AppReader, skeleton (grp6).
package kd.bos.metadata.devportal;

public class AppReader {
}
