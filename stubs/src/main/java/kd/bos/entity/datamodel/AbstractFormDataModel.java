// Stand-in for the host platform: AbstractFormDataModel, skeleton (grp3).
package kd.bos.entity.datamodel;

public class AbstractFormDataModel {
}
