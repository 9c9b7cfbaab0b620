// Stand-in for the host platform: CardEntry, skeleton (grp4).
package kd.bos.form.cardentry;

public class CardEntry {
}
