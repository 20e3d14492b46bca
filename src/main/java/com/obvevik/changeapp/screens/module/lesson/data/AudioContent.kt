/*
 * Immutable value that pairs an audio string and HTML content with a ContractAudioImage list.
 */
package com.obvevik.changeapp.screens.module.lesson.data

import com.obvevik.changeapp.screens.module.lesson.processing.data.ContractAudioImage

data class AudioContent(
    val audio: String,
    val htmlContent: String,
    val audioObjects: List<ContractAudioImage>
)
