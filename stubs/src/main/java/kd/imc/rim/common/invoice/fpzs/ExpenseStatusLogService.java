// Stand-in for the host platform: ExpenseStatusLogService, skeleton (grp6).
package kd.imc.rim.common.invoice.fpzs;

public class ExpenseStatusLogService {
}
