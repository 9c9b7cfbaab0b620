// Stand-in for the host platform: ExpenseService, skeleton (grp6).
package kd.imc.rim.common.expense.service;

public class ExpenseService {
}
