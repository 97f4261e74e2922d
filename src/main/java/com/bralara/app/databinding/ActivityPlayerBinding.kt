/*
 * Wraps the activity_player layout in a class whose constructor is private, so inflate is the only
 * way to get one. The caller gets the FrameLayout root and two views found in it by their ids.
 */
package com.bralara.app.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.media3.ui.PlayerView
import com.bralara.app.R

/** The view binding of res/layout/activity_player.xml, as the view-binding generator writes it. */
class ActivityPlayerBinding private constructor(
    val root: FrameLayout,
    val playerView: PlayerView,
    val loadingProgressBar: ProgressBar
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityPlayerBinding {
            // With a null parent and attachToRoot false, the root is returned detached and no
            // parent builds layout params for it.
            val root = inflater.inflate(R.layout.activity_player, null, false) as FrameLayout
            // If the layout lacks either id, findViewById returns null and the !! throws a
            // NullPointerException.
            return ActivityPlayerBinding(
                root, root.findViewById<PlayerView>(R.id.playerView)!!,
                root.findViewById<ProgressBar>(R.id.loadingProgressBar)!!
            )
        }
    }
}
