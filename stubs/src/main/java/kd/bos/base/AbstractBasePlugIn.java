// Stand-in for the host platform: form plug-in base for basedata forms (a bill plug-in).
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
