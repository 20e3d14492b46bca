/*
 * Room entity for one challenge in tb_challenge, keyed by uuid and usable wherever
 * InterfaceChallenge is expected.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.challenge.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.obvevik.changeapp.Models.SharedModels.InterfaceChallenge

/**
 * SQL against this table must use the column names given here, such as uuid_chal for uuid, not the
 * property names. points is the one field without override, so it lies outside InterfaceChallenge.
 */
@Entity(tableName = "tb_challenge")
class ContractChallenge(
  @PrimaryKey
  @ColumnInfo(name = "uuid_chal")
  override var uuid: String,
  @ColumnInfo(name = "title")
  override var title: String,
  @ColumnInfo(name = "subheadline")
  override var subheadline: String,
  @ColumnInfo(name = "htmlContent")
  override var htmlContent: String,
  @ColumnInfo(name = "type")
  override var type: String,
  @ColumnInfo(name = "sort_position")
  override var sortPosition: Int,
  @ColumnInfo(name = "available_time")
  override var availableTime: Int,
  @ColumnInfo(name = "points")
  var points: Int,
  @ColumnInfo(name = "completed")
  override var completed: Boolean,
  @ColumnInfo(name = "started_at")
  override var startedAt: String,
  @ColumnInfo(name = "deleted")
  override var deleted: Boolean
): InterfaceChallenge
