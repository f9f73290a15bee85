// Stand-in for RootEncoder's ConnectChecker (the streaming library is served by no registry here):
// only the events that the stand-in Camera2Base reports.
package com.pedro.common

interface ConnectChecker {
    fun onConnectionStarted(url: String)
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onDisconnect()
}
