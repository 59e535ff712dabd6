/*
 * Empty abstract support-library DialogFragment that DialogMessage and DialogProgress extend.
 */
package com.talnemex.utils.dialogs;

import android.support.v4.app.DialogFragment;

public abstract class BaseDialog extends DialogFragment {
}
