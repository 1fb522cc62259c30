/*
 * Unchecked exception with no members of its own, which FontCache methods catch and then return a
 * default value.
 */
package base.module;

public class FontCacheFault extends RuntimeException
{
}
