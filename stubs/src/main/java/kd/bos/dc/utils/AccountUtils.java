// Stand-in for the host platform: finds the account of a tenant (the given one, else a default).
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

public class AccountUtils {
    public static Account getCorrectAccount(String accountId, String tenantId) {
        String id = accountId == null || accountId.isEmpty() ? System.getProperty("stubs.account", "account") : accountId;
        return new Account(id, tenantId);
    }
}
