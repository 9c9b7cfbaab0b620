// Stand-in for the host platform: ExpenseRelationService, skeleton (grp6).
package kd.imc.rim.common.invoice.fpzs;

public class ExpenseRelationService {
}
