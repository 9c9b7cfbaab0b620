// Stand-in for the host platform: Account, skeleton (grp6).
package kd.bos.dc.api.model;

public class Account {
}
