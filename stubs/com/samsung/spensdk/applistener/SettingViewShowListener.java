// Stand-in for the pen SDK's settings-panel visibility listener
// (com.samsung.spensdk.applistener.SettingViewShowListener); used only as a type.
package com.samsung.spensdk.applistener;

public interface SettingViewShowListener {
}
