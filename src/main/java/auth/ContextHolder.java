/*
 * A type created from a weak Context reference that keeps no state.
 */
package auth;

import android.content.Context;

import java.lang.ref.WeakReference;

public class ContextHolder {
    public ContextHolder(WeakReference<Context> appCtx) {
    }
}
