/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.h5.shell

class ExternalSyntheticBackportWithForwarding0
