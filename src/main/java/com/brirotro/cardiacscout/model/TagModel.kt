/*
 * Serializable ORMLite row pairing a tag id with its name.
 */
package com.brirotro.cardiacscout.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable(tableName = "TagModel")
class TagModel : Serializable {


    /**
     * Primary key supplied by the caller, not generated by ORMLite.
     */
    @DatabaseField(id = true)
    var id: Int? = null

    @DatabaseField
    var tagName: String? = null

    constructor() {}
    constructor(id: Int?, tagName: String) {
        this.id = id
        this.tagName = tagName
    }
}
