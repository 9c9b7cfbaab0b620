// Stand-in for the host platform: Markdown, skeleton (grp4).
package kd.bos.ext.form.control;

public class Markdown {
}
