/*
 * Declares a mutable contract pairing an identifier, an image and an integer timestamp.
 */
package com.obvevik.changeapp.Models.SharedModels

interface InterfaceAudioImage {
  var uuid: String
  var image: String
  var timestamp: Int
}
