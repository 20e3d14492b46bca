/*
 * Declares three mutable String properties: identifier, app role and title.
 */
package com.obvevik.changeapp.Models.SharedModels

interface InterfaceCustomer {
  var uuid: String
  var appRole: String
  var title: String
}
