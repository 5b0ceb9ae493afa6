package base

/**
 * Common type of the device links (UsbCommManager is one).
 */
open class BaseComm
