/*
 * Part of the host stand-in: Robolectric's ParcelFileDescriptor cannot hand out its raw descriptor
 * (detachFd needs Android's own libcore), so this shadow does: the descriptor is the open file's,
 * and from then on it is the caller's to close.
 */
package engine.stub;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/** detachFd for Robolectric's ParcelFileDescriptor. */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
