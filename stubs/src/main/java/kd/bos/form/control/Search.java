// Stand-in for the host platform: Search, skeleton (grp4).
package kd.bos.form.control;

public class Search {
}
