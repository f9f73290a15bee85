// Stand-in for RootEncoder's OpenGlView, the camera preview: a plain surface that draws nothing.
package com.pedro.library.view

import android.content.Context
import android.view.SurfaceView

class OpenGlView(context: Context) : SurfaceView(context)
