/*
 * A single page-layout element in a column, with its type and payload.
 */
package com.obvevik.changeapp.screens.home.data

data class Block(val type: BlockType, val uuid:String, val data:Data)
