/*
 * Raw audio-image record from the API; the repository converts it into InterfaceAudioImage.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.data

class AudioImageResponse (
    var uuid: String,
    var timestamp: Int,
    var image: String
) {
}
