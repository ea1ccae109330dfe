// Stand-in for the native engine's vector of variants, the parameters of an IO trigger event.
package com.evdazo;

import java.util.ArrayList;
import java.util.List;

public class MclVariantVectorMutable {

    private final List<MclVariant> items = new ArrayList<>();

    public static MclVariantVectorMutable Create() {
        return new MclVariantVectorMutable();
    }

    public void Append(MclReleasableVariant variant) {
        items.add(variant);
    }

    public void Release() {
    }

    public long Count() {
        return items.size();
    }

    public MclVariant Get(long index) {
        return items.get((int) index);
    }

}
