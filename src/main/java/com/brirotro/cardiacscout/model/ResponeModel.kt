package com.brirotro.cardiacscout.model

/**
 * The cloud's reply envelope: a status code (200 on success) and a message.
 */
open class ResponeModel {
    var code: Int = 0
    var message: String? = null
}
