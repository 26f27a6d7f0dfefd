// Stand-in for the pen SDK's text settings listener
// (com.samsung.spensdk.applistener.SettingTextChangeListener); used only as a type.
package com.samsung.spensdk.applistener;

public interface SettingTextChangeListener {
}
