/*
 * Declares an empty class named text, with no members.
 */
package yem.wm.lc.common;

public class text
{
}
