/*
 * Response envelope adding a typed data payload, null until set.
 */
package com.brirotro.cardiacscout.model

class BaseResponeModel<T> : ResponeModel() {
    var data: T? = null
}
