/*
 * Pairs a Status with optional data or error. The factories fill only the field that matches the
 * status: success carries data, error carries a throwable, and loading carries neither.
 */
package com.obvevik.changeapp.data.v2

data class StateResponse<T>(
    val status: Status,
    val data: T?,
    val error: Throwable?
) {
    companion object {
        fun <T> success(data: T?): StateResponse<T> {
            return StateResponse(Status.SUCCESS, data, null)
        }

        fun <T> error(error: Throwable?): StateResponse<T> {
            return StateResponse(Status.ERROR, null, error)
        }

        fun <T> loading(): StateResponse<T> {
            return StateResponse(Status.LOADING, null, null)
        }
    }

}
