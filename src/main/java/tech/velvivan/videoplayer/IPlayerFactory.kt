/*
 * Supplies an IPlayer through create, so a view can choose its backend.
 */
package tech.velvivan.videoplayer

interface IPlayerFactory {

    fun create(): IPlayer
}
