// Stand-in for the host platform: licence service. The stand-in always refuses.
package kd.bos.license.api;

public interface ILicenseService {
    int getModeType();

    /** The stand-in implementation: nothing is licensed. */
    class Refusing implements ILicenseService {
        /** 0: no licensed mode. */
        @Override
        public int getModeType() {
            return 0;
        }
    }
}
