// Stand-in for the host platform: Lang, skeleton (grp6).
package kd.bos.lang;

public class Lang {
}
