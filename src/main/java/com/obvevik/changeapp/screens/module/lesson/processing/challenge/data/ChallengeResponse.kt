/*
 * Mutable holder for a challenge's fields, the same set ContractChallenge stores, without Room
 * annotations or InterfaceChallenge.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.challenge.data

class ChallengeResponse(
  var uuid: String,
  var title: String,
  var subheadline: String,
  var htmlContent: String,
  var type: String,
  var sortPosition: Int,
  var points: Int,
  var availableTime: Int,
  var completed: Boolean,
  var startedAt: String,
  var deleted: Boolean
)
