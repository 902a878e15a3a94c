/*
 * A video view built on DefaultControllerVideoView that is also its own IPlayerFactory, returning
 * a new MediaPlayerImp on each create call.
 */
package tech.velvivan.videoplayer

import android.content.Context
import android.util.AttributeSet

class MediaControllerVideoView: DefaultControllerVideoView, IPlayerFactory {

    constructor(context: Context): this(context, null)

    constructor(context: Context, attr: AttributeSet?): this(context, attr, 0)

    constructor(context: Context, attr: AttributeSet?, defStyle: Int): super(context, attr, defStyle)


    override fun create(): IPlayer {
        return MediaPlayerImp()
    }

}
