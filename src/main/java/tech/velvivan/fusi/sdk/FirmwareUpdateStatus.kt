package tech.velvivan.fusi.sdk

/**
 * stage 3: writing the firmware, progress 0..100; stage 4: finished.
 */
class FirmwareUpdateStatus(val stage: Int, val progress: Float)
