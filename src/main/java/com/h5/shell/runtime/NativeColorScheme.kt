/*
 * Two-valued enum naming a dark or light native color scheme.
 */
package com.h5.shell.runtime

enum class NativeColorScheme { DARK, LIGHT }
