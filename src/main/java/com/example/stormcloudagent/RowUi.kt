/*
 * An immutable row value holding an id, a name, an item count and creation text.
 */
package com.example.stormcloudagent

data class RowUi(val id: Long, val name: String, val count: Int, val created: String)
