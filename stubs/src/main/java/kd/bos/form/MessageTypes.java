// Stand-in for the host platform: message box kinds.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Save, Delete, Error
}
