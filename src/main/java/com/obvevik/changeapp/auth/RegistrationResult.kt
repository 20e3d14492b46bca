package com.obvevik.changeapp.auth

/**
 * code 200 means success, and msg then holds the token; otherwise msg is the error text.
 */
class RegistrationResult {
    var code: Int = 0
    var msg: String = ""
}
