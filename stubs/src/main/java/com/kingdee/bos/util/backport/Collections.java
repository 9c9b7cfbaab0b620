// Stand-in for the host platform: backport collection helpers (delegates to java.util.Collections).
package com.kingdee.bos.util.backport;

import java.util.List;

public class Collections {
    public static void reverse(List<?> list) {
        java.util.Collections.reverse(list);
    }
}
