// Stand-in for the host platform: XHUpdateInvoiceStatusParam, skeleton (grp6).
package kd.fi.arapcommon.business.piaozone.info;

public class XHUpdateInvoiceStatusParam {
}
