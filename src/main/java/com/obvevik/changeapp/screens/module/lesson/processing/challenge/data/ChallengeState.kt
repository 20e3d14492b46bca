/*
 * Pairs a challenge uuid with its done flag within a lesson's progress.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.challenge.data

data class ChallengeState(
  val uuid: String,
  var done: Boolean
)
