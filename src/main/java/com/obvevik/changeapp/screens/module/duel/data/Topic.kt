/*
 * Topic pairs a display name with a uuid. Both default to empty strings.
 */
package com.obvevik.changeapp.screens.module.duel.data

data class Topic(val name: String = "", val uuid: String = "")
