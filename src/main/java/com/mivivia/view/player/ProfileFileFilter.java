/*
 * Accepts the names that PlayerProfile.profileFileName builds; the literal prefix must stay equal
 * to PROFILE_PREFIX.
 */
package com.mivivia.view.player;

import java.io.File;
import java.io.FilenameFilter;

final class ProfileFileFilter implements FilenameFilter {

    @Override
    public final boolean accept(File dir, String filename) {
        return filename.startsWith("profile_") && filename.endsWith(".dat");
    }

}
