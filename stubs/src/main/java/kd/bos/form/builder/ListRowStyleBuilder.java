// Stand-in for the host platform: ListRowStyleBuilder, skeleton (grp4).
package kd.bos.form.builder;

public class ListRowStyleBuilder {
}
