/*
 * Fully mutable implementation of InterfaceLesson, where every property is an overriding var
 * filled through the constructor, so any holder can change fields in place.
 */
package com.obvevik.changeapp.screens.module.lesson.data

import com.obvevik.changeapp.Models.SharedModels.InterfaceAudioImage
import com.obvevik.changeapp.Models.SharedModels.InterfaceChallenge
import com.obvevik.changeapp.Models.SharedModels.InterfaceLesson
import com.obvevik.changeapp.Models.SharedModels.InterfaceProcessing
import com.obvevik.changeapp.screens.module.questions.data.Question

/**
 * As a plain class rather than a data class, instances compare by identity, not by field values;
 * only htmlContent, processing, finishedInputAt and questions accept null.
 */
class ContractLesson(
    override var uuid: String,
    override var title: String,
    override var htmlContent: String?,
    override var audio: String,
    override var audioImages: List<InterfaceAudioImage>,
    override var contentZip: String,
    override var status: String,
    override var progressCurrent: Int,
    override var progressMax: Int,
    override var challenges: List<InterfaceChallenge>,
    override var processing: InterfaceProcessing?,
    override var deleted: Boolean,
    override var recommendedLessons: List<String>,
    override var finishedInput: Boolean,
    override var finishedInputAt: String?,
    override var questions: List<Question>?
) : InterfaceLesson
