/*
 * Bean info class that inherits every default from SimpleBeanInfo.
 */
package unnamed;

import java.beans.SimpleBeanInfo;

public class EffectBeanInfo extends SimpleBeanInfo {
}
