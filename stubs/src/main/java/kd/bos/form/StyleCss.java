// Stand-in for the host platform: StyleCss, skeleton (grp3).
package kd.bos.form;

public class StyleCss {
}
