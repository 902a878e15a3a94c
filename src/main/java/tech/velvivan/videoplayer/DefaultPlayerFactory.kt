/*
 * Shared player source: a set tempFactory serves the next create() only, then clears; otherwise
 * factory is used.
 */
package tech.velvivan.videoplayer

object DefaultPlayerFactory : IPlayerFactory {
    var tempFactory: (() -> IPlayer)? = null

    var factory: () -> IPlayer = { ExoPlayerImp() }

    override fun create(): IPlayer {
        val temp = tempFactory
        return if (temp != null) {
            tempFactory = null
            temp.invoke()
        } else {
            factory.invoke()
        }
    }
}
