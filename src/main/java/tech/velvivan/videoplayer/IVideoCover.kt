/*
 * Callback that is handed an IPlayer through onFetchPlayer.
 */
package tech.velvivan.videoplayer

interface IVideoCover {

    fun onFetchPlayer(player: IPlayer)

}
