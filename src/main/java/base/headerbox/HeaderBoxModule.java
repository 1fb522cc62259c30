/*
 * Empty subclass that makes the unnamed package's HeaderBoxModule available under this package.
 */
package base.headerbox;

public class HeaderBoxModule extends unnamed.HeaderBoxModule {

}
