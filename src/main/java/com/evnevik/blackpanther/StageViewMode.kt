/*
 * Choice of diagnostics view projection, each with its label resource.
 */
package com.evnevik.blackpanther

import androidx.annotation.StringRes

internal enum class StageViewMode(@StringRes val labelRes: Int) {
    Perspective3D(R.string.diagnostics_mode_3d),
    Orthographic2D(R.string.diagnostics_mode_2d)
}
