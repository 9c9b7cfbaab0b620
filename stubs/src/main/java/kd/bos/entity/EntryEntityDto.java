// Stand-in for the host platform: EntryEntityDto, skeleton (grp1).
package kd.bos.entity;

public class EntryEntityDto {
}
