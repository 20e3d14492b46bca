/*
 * Maps an AudioImageResponse to an InterfaceAudioImage by copying its uuid, timestamp and image
 * into a ContractAudioImage, with no checks or changes.
 */
package com.obvevik.changeapp.converter

import com.obvevik.changeapp.Models.SharedModels.InterfaceAudioImage
import com.obvevik.changeapp.screens.module.lesson.processing.data.AudioImageResponse
import com.obvevik.changeapp.screens.module.lesson.processing.data.ContractAudioImage

class ApiAudioImageConverter : IModelConverter<AudioImageResponse, InterfaceAudioImage> {
    override fun convert(data: AudioImageResponse): InterfaceAudioImage {
        return ContractAudioImage(
            data.uuid,
            data.timestamp,
            data.image
        )
    }
}
