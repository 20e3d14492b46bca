/*
 * Converts FeedItemResponse records to ContractFeedItem objects, one per input in input order,
 * through convert, convertMultiple and convertOne.
 */
package com.obvevik.changeapp.data.v2.converters

import com.obvevik.changeapp.converter.TypeConverters.DateConverter
import com.obvevik.changeapp.screens.home.data.ContractFeedItem
import com.obvevik.changeapp.screens.home.data.FeedItemResponse

import java.util.ArrayList
import java.util.Date

class FeedSchemaConverter : ISchemaConverter<ArrayList<FeedItemResponse>, ArrayList<ContractFeedItem>>{

    override fun convert(v: ArrayList<FeedItemResponse>): ArrayList<ContractFeedItem> {
        return convertMultiple(v)
    }

    private fun convertOne(v: FeedItemResponse): ContractFeedItem {
        // createdAt is parsed through DateConverter and stored as epoch milliseconds via
        // Date.time, so the feed item holds a number rather than a Date.
        val date: Date = DateConverter.toDate(v.createdAt)
        // The two empty strings and the trailing null are fixed fillers, because the response
        // supplies no values for those positions.
        return ContractFeedItem(
            v.uuid,
            v.type,
            "",
            "",
            date.time,
            v.description,
            v.detailsUuid,
            null
        )
    }

    private fun convertMultiple(v: ArrayList<FeedItemResponse>): ArrayList<ContractFeedItem> {
        val answer = ArrayList<ContractFeedItem>()
        for(item in v){
            answer.add(convertOne(item))
        }
        return answer
    }
}
