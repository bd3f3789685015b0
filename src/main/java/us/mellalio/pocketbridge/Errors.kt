package us.mellalio.pocketbridge

import java.io.IOException

/** The recorder can't be reached or used now; the message says why. */
class DeviceUnavailable(message: String) : IOException(message)

/** One transfer went wrong; the recording is tried again on a later run. */
class BadTransfer(message: String) : Exception(message)
