// Stand-in for the host platform: ILicenseService, skeleton (grp6).
package kd.bos.license.api;

public interface ILicenseService {
}
