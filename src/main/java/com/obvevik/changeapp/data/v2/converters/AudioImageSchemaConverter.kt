/*
 * Maps a list of AudioImageResponse records to ContractAudioImage objects by copying uuid,
 * timestamp and image field by field. convert delegates to convertMultiple, which calls convertOne
 * for each item.
 */
package com.obvevik.changeapp.data.v2.converters

import com.obvevik.changeapp.screens.module.lesson.processing.data.AudioImageResponse
import com.obvevik.changeapp.screens.module.lesson.processing.data.ContractAudioImage

import java.util.ArrayList

open class AudioImageSchemaConverter : ISchemaConverter<ArrayList<AudioImageResponse>, ArrayList<ContractAudioImage>>{

    override fun convert(v: ArrayList<AudioImageResponse>): ArrayList<ContractAudioImage> {
        return convertMultiple(v)
    }

    fun convertOne(v: AudioImageResponse): ContractAudioImage {
        return ContractAudioImage(
            v.uuid,
            v.timestamp,
            v.image
        )
    }

    /**
     * Builds a new list with one output per input, in input order. An empty input gives an empty
     * list, and the input list is not modified.
     */
    fun convertMultiple(v: ArrayList<AudioImageResponse>): ArrayList<ContractAudioImage> {
        val answer = ArrayList<ContractAudioImage>()
        for(item in v){
            answer.add(convertOne(item))
        }
        return answer
    }
}
