// Stand-in for the host platform: ConvertRuleMetadata, skeleton (grp6).
package kd.bos.metadata.botp;

public class ConvertRuleMetadata {
}
