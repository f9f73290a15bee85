// Stand-in for RootEncoder's RtmpCamera2: see Camera2Base.
package com.pedro.library.rtmp

import com.pedro.common.ConnectChecker
import com.pedro.library.base.Camera2Base
import com.pedro.library.view.OpenGlView

class RtmpCamera2(openGlView: OpenGlView, connectChecker: ConnectChecker) :
    Camera2Base("rtmp", connectChecker)
