package dev.sollanix.watch;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host stand-in, not app code: Robolectric's SigningInfo answers only what setSignatures gave it;
 * this one falls back to the real signing data, which a parsed APK archive carries.
 */
@Implements(SigningInfo.class)
public class ShadowArchiveSigningInfo extends ShadowSigningInfo {
    @RealObject SigningInfo real;

    @Implementation @Override protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        return set != null ? set : reflector(Real.class, real).getApkContentsSigners();
    }

    @ForType(SigningInfo.class) interface Real { @Direct Signature[] getApkContentsSigners(); }
}
