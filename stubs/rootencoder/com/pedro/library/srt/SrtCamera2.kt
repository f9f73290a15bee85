// Stand-in for RootEncoder's SrtCamera2: see Camera2Base.
package com.pedro.library.srt

import com.pedro.common.ConnectChecker
import com.pedro.library.base.Camera2Base
import com.pedro.library.view.OpenGlView

class SrtCamera2(openGlView: OpenGlView, connectChecker: ConnectChecker) :
    Camera2Base("srt", connectChecker)
