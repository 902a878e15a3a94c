package config

/** Start-up work that waits for the user's consent to the privacy policy. */
object ConfigInitializer {
    var isPolicyGranted = false
        private set

    fun onPolicyGranted() {
        isPolicyGranted = true
    }
}
