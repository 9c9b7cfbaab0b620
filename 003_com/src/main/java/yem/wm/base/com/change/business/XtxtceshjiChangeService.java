/*
 * Adds no members and inherits all change handling from XBillChangeService.
 */
package yem.wm.base.com.change.business;

import yem.wm.base.com.change.business.service.XBillChangeService;

public class XtxtceshjiChangeService extends XBillChangeService {
}
