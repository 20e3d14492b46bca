/*
 * Tags which StateResponse factory made a value.
 */
package com.obvevik.changeapp.data.v2

enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}
