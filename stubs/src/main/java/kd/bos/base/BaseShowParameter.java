// Stand-in for the host platform: parameter to open a basedata form (a bill show parameter).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
