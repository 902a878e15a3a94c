/*
 * Starts the headband-related modules in one call at startup and keeps a callback that returns the
 * UI to its root screen.
 */
package tech.velvivan

import android.content.Context
import tech.velvivan.commonlib.util.Utils
import tech.velvivan.headband.HeadbandTool
import tech.velvivan.videoplayer.PlayerInject
import timber.log.Timber

object HeadbandSetup {

    /**
     * Until init replaces it, backToRoot runs this empty lambda and does nothing.
     */
    var onBackToRootCallback: (context: Context) -> Unit = { }
    var useFusiSDK = true

    fun init(
        context: Context,
        useFusiSDK: Boolean = true,
        backToRoot: (context: Context) -> Unit
    ) {
        Utils.init(context)
        // Stored before the modules below are initialised.
        this.useFusiSDK = useFusiSDK
        HeadbandTool.init(context)
        PlayerInject.init(context)
        onBackToRootCallback = backToRoot
    }

    fun backToRoot(context: Context) {
        Timber.d("HeadbandSetup backToRoot")
        onBackToRootCallback(context)
    }

}
