// Stand-in for com.sun.java.swing.plaf.windows.WindowsScrollBarUI (Windows look and feel, only in Windows JDKs): the basic scroll bar UI.
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicScrollBarUI;

public class WindowsScrollBarUI extends BasicScrollBarUI {
}
