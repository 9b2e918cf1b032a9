package com.taptap.sdk.license.widget

import android.graphics.drawable.Drawable

/** A store client's icon and label, as the region chooser shows them. */
class TapIconTitle(val drawable: Drawable?, val label: String?)
