/*
 * Holds at most one Focus1Headband and replaces it when a different address is bound,
 * disconnecting the old one first. The shared instance is created once, when the companion object
 * is initialized. The delegate must be set before bind, because bind hands it to each new headband
 * it creates.
 */
package tech.velvivan.libfusi

class Focus1Manager {

    companion object {
        private var instance: Focus1Manager? = null

        private fun getInstance(): Focus1Manager {
            if (instance == null) {
                instance = Focus1Manager()
            }
            return instance!!
        }

        val shared: Focus1Manager = getInstance()
    }

    var headband: Focus1Headband? = null
    var delegate: Focus1HeadbandDelegate? = null

    fun bind(mac: String, name: String, ip: String) {
        // Rebinding with the same mac and ip keeps the current headband and its connection; a
        // different name alone does not cause a rebind.
        if (this.headband?.mac == mac && this.headband?.ip == ip) {
            return
        }

        // The headband bound before is disconnected first. The delegate must already be set, or
        // this throws.
        this.headband?.disconnect()
        this.headband = Focus1Headband(mac, name, ip, this.delegate!!)
    }

    fun unbind() {
        if (this.headband == null) { return }

        this.headband!!.disconnect()
        this.headband = null
    }
}
