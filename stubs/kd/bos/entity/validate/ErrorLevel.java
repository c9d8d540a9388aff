/* Stand-in for the platform's level of a validation message; Error and FatalError stop the record. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Warning, Error, FatalError;

    public boolean stopsRecord() {
        return this == Error || this == FatalError;
    }
}
