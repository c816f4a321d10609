// Stand-in for Jetpack Credential Manager's androidx.credentials.Credential: a credential's type
// and the data bundle its type defines.
package androidx.credentials;

import android.os.Bundle;

public abstract class Credential {
    private final String mType;
    private final Bundle mData;

    protected Credential(String type, Bundle data) {
        mType = type;
        mData = data;
    }

    public String getType() {
        return mType;
    }

    public Bundle getData() {
        return mData;
    }
}
