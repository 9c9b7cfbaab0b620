// Stand-in for the host platform: Collections, skeleton (grp6).
package com.kingdee.bos.util.backport;

public class Collections {
}
