// Stand-in for the native half of MclFileService (a first-commit class whose file access runs in
// native code): this subclass overrides only the public methods that reach those natives.
package com.evdazo;

import java.io.IOException;

class MclEngineFileService extends MclFileService {

    MclEngineFileService() {
        super(0);
    }

    @Override
    public String GetAliasLocation(String alias) {
        if (alias == null || !alias.startsWith("<") || !alias.endsWith(">")) {
            return null;
        }
        return MclEngineProxy.GetAliasLocation(alias.substring(1, alias.length() - 1));
    }

    @Override
    public MclLocationLock LockedLocation(String locationPath, boolean force) throws IOException {
        MclLocationLock locationLock = new MclLocationLock(locationPath);
        locationLock.AddRef(locationPath);
        return locationLock;
    }

    @Override
    public MclTable QueryTable(String columnSpec, String filePath) {
        return new MclTable();
    }

    @Override
    public MclFileTable GetTable(String filePath) {
        return new MclFileTable();
    }
}
