package kd.fi.ap.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * The list plug-in base of the AP core bills (payable bill, invoice).
 */
public class ApCoreBillList extends AbstractListPlugin {
}
