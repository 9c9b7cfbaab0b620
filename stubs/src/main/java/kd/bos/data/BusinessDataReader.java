// Stand-in for the host platform: BusinessDataReader, skeleton (grp6).
package kd.bos.data;

public class BusinessDataReader {
}
