// Stand-in for the pen SDK's drawn object (com.samsung.samm.common.SObject); used only as a type.
package com.samsung.samm.common;

public class SObject {
}
