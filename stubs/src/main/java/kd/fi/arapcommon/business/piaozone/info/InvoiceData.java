// Stand-in for the host platform: InvoiceData, skeleton (grp6).
package kd.fi.arapcommon.business.piaozone.info;

public class InvoiceData {
}
