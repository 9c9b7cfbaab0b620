// Stand-in for the host platform: confirmation kinds.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Fail, Success
}
