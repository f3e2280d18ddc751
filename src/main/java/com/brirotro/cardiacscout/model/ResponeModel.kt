package com.brirotro.cardiacscout.model

/**
 * The envelope of every cloud answer without its data: the result code (200 is success) and the
 * server's message.
 */
open class ResponeModel {
    var code: Int = 0
    var message: String? = null
}
