// Stand-in for the host platform: ConvertRuleReader, skeleton (grp6).
package kd.bos.metadata.botp;

public class ConvertRuleReader {
}
