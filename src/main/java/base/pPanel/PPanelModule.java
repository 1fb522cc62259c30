/*
 * Empty subclass that makes the unnamed package's PPanelModule available under this package.
 */
package base.pPanel;

public class PPanelModule extends unnamed.PPanelModule
{
}
