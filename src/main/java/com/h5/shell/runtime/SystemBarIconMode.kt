/*
 * A two-valued choice between light and dark system bar icon styles.
 */
package com.h5.shell.runtime

internal enum class SystemBarIconMode {
    LIGHT,
    DARK,
}
