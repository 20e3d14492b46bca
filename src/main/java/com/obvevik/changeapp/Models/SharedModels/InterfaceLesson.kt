/*
 * Declares a lesson that groups audio images, questions, challenges and an optional processing
 * with progress counters and completion state. Only questions, htmlContent, finishedInputAt and
 * processing are nullable, so readers must handle null there, while the challenge, audio image and
 * recommendation lists are always non-null.
 */
package com.obvevik.changeapp.Models.SharedModels

import com.obvevik.changeapp.screens.module.questions.data.Question

interface InterfaceLesson {
  var uuid: String
  var audioImages: List<InterfaceAudioImage>
  var questions: List<Question>?
  var challenges: List<InterfaceChallenge>
  var htmlContent: String?
  var contentZip: String
  var title: String
  var finishedInput: Boolean
  var finishedInputAt: String?
  var audio: String
  var deleted: Boolean

  var processing: InterfaceProcessing?
  var recommendedLessons: List<String>
  var status: String
  var progressCurrent: Int
  var progressMax: Int
}
