/*
 * Declares a module holding its lessons plus status, image and progress fields.
 */
package com.obvevik.changeapp.Models.SharedModels

interface InterfaceModule {
  var uuid: String
  var title: String
  var lessons: List<InterfaceLesson>
  var image: String
  var status: String
  var progress: Int
  var deleted: Boolean

  var progressIndicator: String
}
