/*
 * Single-method contract for objects that report a String token name.
 */
package base.module;

public abstract interface TokenNameAware
{
    public abstract String getTokenName();
}
