package com.ralnevik.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

/**
 * Single-activity host. Enables edge-to-edge drawing and renders the app as Compose content.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the window draws behind system bars from the first composed
        // frame.
        enableEdgeToEdge()
        setContent { MojitoRoot() }
    }
}
