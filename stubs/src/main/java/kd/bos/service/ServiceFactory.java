// Stand-in for the host platform: ServiceFactory, skeleton (grp5).
package kd.bos.service;

public class ServiceFactory {
}
