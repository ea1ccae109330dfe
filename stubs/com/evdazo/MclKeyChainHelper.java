// Stand-in for the native engine's key-chain migration: the stand-in key chain has no older
// format to migrate, so no key is ever migrated.
package com.evdazo;

import com.evdazo.android.service.MclTerminalService;

public class MclKeyChainHelper {

    /** @return the number of keys migrated, or a negative number on failure. */
    public static int migrateIfRequired(MclTerminalService terminalService) {
        return 0;
    }
}
