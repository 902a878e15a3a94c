/*
 * Holds a configured headband's name, MAC, IP and type, stored in SP as Gson JSON.
 */
package tech.velvivan.headband

data class ConfigureHeadband(val name: String, val mac: String, val ip: String, val type: String)
