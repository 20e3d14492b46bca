/*
 * Turns ChallengeResponse records into ContractChallenge objects by copying eleven fields by
 * position, one output per input in input order. convert passes straight to convertMultiple, which
 * loops over convertOne.
 */
package com.obvevik.changeapp.data.v2.converters

import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeResponse
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ContractChallenge

import java.util.ArrayList

open class ChallengeSchemaConverter : ISchemaConverter<ArrayList<ChallengeResponse>, ArrayList<ContractChallenge>>{

    override fun convert(v: ArrayList<ChallengeResponse>): ArrayList<ContractChallenge> {
        return convertMultiple(v)
    }

    /**
     * The arguments are positional, so their order must match the ContractChallenge constructor.
     * If that constructor were reordered, values of the same type would be swapped without a
     * compile error.
     */
    fun convertOne(v: ChallengeResponse): ContractChallenge {
        return ContractChallenge(
            v.uuid,
            v.title,
            v.subheadline,
            v.htmlContent,
            v.type,
            v.sortPosition,
            v.availableTime,
            v.points,
            v.completed,
            v.startedAt,
            v.deleted
        )
    }

    fun convertMultiple(v: ArrayList<ChallengeResponse>): ArrayList<ContractChallenge> {
        val answer = ArrayList<ContractChallenge>()
        for(item in v){
            answer.add(convertOne(item))
        }
        return answer
    }
}
