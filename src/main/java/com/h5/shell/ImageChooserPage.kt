/*
 * Supplies the activity's communityImagePage as a deferred function that yields the chooser Page.
 */
package com.h5.shell

import com.h5.shell.runtime.CommunityImageChooserPolicy

internal fun MainActivity.imageChooserPage(): () -> CommunityImageChooserPolicy.Page =
    ::communityImagePage
