// Stand-in for the host platform: severity of a validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning, Info;

    /** Errors stop the operation; warnings and infos are only reported. */
    public boolean isError() {
        return this == FatalError || this == Error;
    }
}
